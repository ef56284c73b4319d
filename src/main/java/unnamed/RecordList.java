/*
 * Entries are loaded lazily by getCount or load, and reloaded after setSlot changes the slot.
 * insert and remove change the in-memory array, remove also saving at once while insert does not
 * save. save rebuilds the store from scratch: it deletes the old store and writes one record
 * holding the count and then each entry's writeTo output. load reads the first record back,
 * capping the count at the array length.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Holds up to five ScoreEntry entries sorted by ascending score and persists them in a record
 * store named keyPrefix followed by the slot number.
 */
public class RecordList
{
	public String keyPrefix;

	private int slot;
	/**
	 * Number of filled entries, which always sit at the front of the array.
	 */
	private int count;
	public ScoreEntry[] entries;
	/**
	 * Cleared by setSlot so the next getCount or load reads the new slot's store.
	 */
	private boolean loaded;

	public RecordList(String keyPrefix)
	{
		this.keyPrefix = keyPrefix;
		this.entries = new ScoreEntry[5];
	}

	public int getCount()
	{
		if (!this.loaded)
		{
			this.load();
		}

		return this.count;
	}

	public void setSlot(int slot)
	{
		// Only a real change clears memory; the old table is not saved here.
		if (slot != this.slot)
		{
			this.slot = slot;

			this.clear();

			this.loaded = false;
		}
	}

	/**
	 * A match needs both the timestamp and the score to be equal.
	 */
	public boolean contains(long timestamp, int score)
	{
		for (int index = 0; index < this.entries.length; index++)
		{
			ScoreEntry entry = this.entries[index];

			if (entry != null && entry.timestamp == timestamp && entry.score == score)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the first empty position or the first entry with a strictly higher score, so equal
	 * scores go after existing ones. Example: scores 10, 20, 20, 30, 40 with a new 20 gives 3; a
	 * new 50 gives -1.
	 */
	public int findInsertIndex(long score)
	{
		int insertIndex = -1;

		for (int index = 0; index < 5; index++)
		{
			ScoreEntry entry = this.entries[index];

			if (entry == null)
			{
				insertIndex = index;
				break;
			}
			else if (entry.score > score)
			{
				insertIndex = index;
				break;
			}
		}

		return insertIndex;
	}

	public boolean insert(ScoreEntry record)
	{
		// Check for duplicated time
		boolean duplicated = this.contains(record.timestamp, record.score);

		if (!duplicated)
		{
			int insertIndex = this.findInsertIndex(record.score);

			if (insertIndex >= 0)
			{
				// Shifts entries from insertIndex down by one; whatever sat at index 4 drops off.
				for (int index = 3; index >= insertIndex; --index)
				{
					this.entries[index + 1] = this.entries[index];
				}

				this.entries[insertIndex] = record;

				this.count++;
				// Inserting into a full table drops the last entry, so the count stays 5.
				this.count = Math.min(this.count, 5);

				return true;
			}
		}

		return false;
	}

	/**
	 * Writes a scratch store and requires more than 1536 bytes free; any failure counts as no
	 * space, and the scratch store is closed and deleted in every case.
	 */
	public static boolean hasSpaceAvailable()
	{
		RecordStore store = null;

		try
		{
			store = RecordStore.openRecordStore("xxx", true);

			return store.getSizeAvailable() > 1536;
		}
		catch (Exception exception)
		{
			return false;
		}
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (Exception exception)
				{
				}
			}

			RecordList.deleteStore("xxx");
		}
	}

	public ScoreEntry getEntry(int index)
	{
		return this.entries[index];
	}

	/**
	 * Matches by identity, shifts the later entries up, blanks the last position and saves; a null
	 * record empties the table, and its save then leaves no store.
	 */
	public void remove(ScoreEntry record)
	{
		if (record != null)
		{
			int length = this.entries.length;
			int index = 0;

			while (index < length)
			{
				if (this.entries[index] == record)
				{
					int k = index;

					while (k < length - 1)
					{
						this.entries[k] = this.entries[k + 1];

						k++;
					}

					this.entries[length - 1] = null;
					this.count--;

					this.save();

					break;
				}
				else
				{
					index++;
				}
			}
		}
		else
		{
			this.clear();

			this.save();
		}
	}

	public static void deleteStore(String keyPrefix)
	{
		// Keeps deleting until the store can no longer be opened; gives up after five failed open attempts
		boolean keepTrying = true;
		int maxTries = 5;

		while (keepTrying)
		{
			try
			{
				RecordStore.deleteRecordStore(keyPrefix);
			}
			catch (Exception exception)
			{
			}

			RecordStore store = null;

			try
			{
				// Opening without create shows whether the store still exists; not found ends the
				// loop.
				store = RecordStore.openRecordStore(keyPrefix, false);
			}
			catch (RecordStoreNotFoundException exception)
			{
				keepTrying = false;
			}
			catch (Exception exception)
			{
				// Any other failure uses up one of the five attempts.
				keepTrying = --maxTries != 0;
			}
			finally
			{
				try
				{
					if (store != null)
					{
						store.closeRecordStore();

						store = null;
					}
				}
				catch (Exception exception)
				{
				}
			}
		}
	}

	private void clear()
	{
		// Clear current list
		for (int index = 0; index < this.entries.length; index++)
		{
			this.entries[index] = null;
		}

		this.count = 0;
	}

	public void save()
	{
		// Without space nothing is written, and the previously stored table stays.
		if (!RecordList.hasSpaceAvailable())
		{
			return;
		}

		RecordStore store = null;

		try
		{
			String keyPrefix = this.keyPrefix + String.valueOf(this.slot);

			// Deleting first leaves exactly one record after the write; an empty table leaves no
			// store at all.
			RecordList.deleteStore(keyPrefix);

			if (this.count == 0)
			{
				return;
			}

			store = RecordStore.openRecordStore(keyPrefix, true);

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(output);
			byte[] data = null;

			try
			{
				dataOutput.writeInt(this.count);

				for (int index = 0; index < this.count; index++)
				{
					this.entries[index].writeTo(dataOutput);
				}

				dataOutput.flush();

				data = output.toByteArray();

				dataOutput.close();
			}
			catch (IOException exception)
			{
			}

			try
			{
				store.addRecord(data, 0, data.length);
			}
			catch (Exception exception)
			{
			}
		}
		catch (RecordStoreException exception)
		{
		}
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (Exception exception)
				{
				}
			}
		}
	}

	public void load()
	{
		if (this.loaded)
		{
			return;
		}

		RecordStore store = null;

		try
		{
			// Reset first, so a missing store or a failed read yields an empty table.
			this.count = 0;

			String storeName = this.keyPrefix + String.valueOf(this.slot);

			try
			{
				store = RecordStore.openRecordStore(storeName, false);
			}
			catch (RecordStoreNotFoundException exception)
			{
				this.loaded = true;

				return;
			}

			// An empty store is closed and removed, and the table stays empty.
			if (store.getNumRecords() == 0)
			{
				this.loaded = true;

				store.closeRecordStore();

				RecordList.deleteStore(storeName);
			}
			else
			{
				byte[] data = null;

				try
				{
					RecordEnumeration items = store.enumerateRecords(null, null, false);

					data = items.nextRecord();
				}
				catch (NoSuchElementException exception)
				{
					this.loaded = true;

					store.closeRecordStore();

					RecordList.deleteStore(storeName);

					return;
				}

				DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(data));

				try
				{
					// At most five entries are read, even if the stored count is larger.
					int scoreCount = Math.min(this.entries.length, dataInput.readInt());

					for (int scoreIndex = 0; scoreIndex < scoreCount; scoreIndex++)
					{
						ScoreEntry record = new ScoreEntry();
						record.readFrom(dataInput);

						this.entries[scoreIndex] = record;
					}

					dataInput.close();

					this.count = scoreCount;
				}
				catch (Exception exception)
				{
				}

				// Set even when reading failed, so the store is not read again until setSlot
				// changes the slot.
				this.loaded = true;
			}
		}
		catch (RecordStoreException exception)
		{
		}
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (Exception exception)
				{
				}
			}
		}
	}
}
