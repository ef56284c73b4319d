/*
 * Keeps numbered settings and named strings in memory and stores them as one record in the record
 * store named storeName. Ranged items go into itemsById, while addSimpleItem items get type 2 and
 * go into simpleItemsById; visible items of both kinds are also listed in the order added. Value
 * changes made here pass through setClamped. save writes the values of ids 0 upward and then the
 * string pairs, and load reads them back, applying values by position as ids.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class SettingsStore
{
	public String storeName;
	public Hashtable itemsById;
	public Hashtable simpleItemsById;
	public Hashtable strings;
	public Vector visibleItems;

	public SettingsStore(String storeName)
	{
		this.itemsById = new Hashtable();
		this.simpleItemsById = new Hashtable();
		this.strings = new Hashtable();
		this.visibleItems = new Vector();
		this.storeName = storeName;
	}

	/**
	 * A duplicate id replaces the map entry, but a visible duplicate is listed twice.
	 */
	public void addItem(int id, int textId, int type, int value, int stepValue, int minValue, int maxValue, boolean visible)
	{
		SettingItem item = new SettingItem(id, type, value, textId, minValue, maxValue, stepValue, visible);
		if (visible) this.visibleItems.addElement(item);
		this.itemsById.put(new Integer(id), item);
	}

	public void addSimpleItem(int id, int textId, int value, boolean visible)
	{
		// Type 2 with a range of 0 to 0.
		SettingItem item = new SettingItem(id, 2, value, textId, 0, 0, 0, visible);
		if (visible) this.visibleItems.addElement(item);
		this.simpleItemsById.put(new Integer(id), item);
	}

	public Vector getVisibleItems()
	{
		return this.visibleItems;
	}

	public void putString(String key, String value)
	{
		this.strings.put(key, value);
	}

	public String getString(String key)
	{
		return (String)this.strings.get(key);
	}

	/**
	 * Ranged items are searched first, then simple ones; returns null if neither map holds the id.
	 */
	public SettingItem getItem(int id)
	{
		SettingItem item = (SettingItem)this.itemsById.get(new Integer(id));

		if (item == null)
		{
			item = (SettingItem)this.simpleItemsById.get(new Integer(id));
		}

		return item;
	}

	public int getItemValue(int id)
	{
		return this.getItem(id).value;
	}

	/**
	 * Clamps to the maximum and then the minimum, so the minimum wins if they cross. Example:
	 * range 0 to 100, value 120 stores 100; returns true only if the stored value changed.
	 */
	public boolean setClamped(SettingItem item, int value)
	{
		value = Math.min(item.maxValue, value);
		value = Math.max(item.minValue, value);
		boolean changed = item.value != value;

		item.value = value;

		return changed;
	}

	public boolean setItemValue(int id, int value)
	{
		return this.setClamped(this.getItem(id), value);
	}

	public boolean stepValue(SettingItem item, int count)
	{
		// Moves by count steps, clamped: step 10 from 95 by 1 gives 105, stored as 100.
		return this.setClamped(item, item.value + count * item.step);
	}

	public void load()
	{
		RecordStore store = null;

		try
		{
			store = RecordStore.openRecordStore(this.storeName, false);

			// Without a record the current values stay as they are.
			if (store == null || store.getNumRecords() == 0)
			{
				return;
			}

			byte[] data = store.enumerateRecords(null, null, false).nextRecord();
			ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
			DataInputStream dataInput = new DataInputStream(inputStream);
			// The value count is one unsigned byte; values beyond the known item count are read
			// and dropped so the strings that follow stay aligned.
			int valueCount = dataInput.readUnsignedByte();

			for (int valueIndex = 0; valueIndex < valueCount; valueIndex++)
			{
				if (valueIndex < this.itemsById.size())
				{
					this.setItemValue(valueIndex, dataInput.readInt());
				}
				else
				{
					dataInput.readInt();
				}
			}

			int stringCount = dataInput.readUnsignedByte();

			for (int stringIndex = 0; stringIndex < stringCount; stringIndex++)
			{
				String key = dataInput.readUTF();
				String value = dataInput.readUTF();

				this.strings.put(key, value);
			}

			dataInput.close();
		}
		catch (Exception exception)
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
				catch (Exception closeException)
				{
				}
			}
		}
	}

	public void save()
	{
		RecordStore store = null;

		try
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(output);
			byte[] data = null;
			int itemCount = this.itemsById.size();

			// Writes the count as one byte and the values of ids 0 to count minus 1, so ids are
			// taken to run consecutively from 0.
			dataOutput.writeByte(itemCount);

			for (int itemIndex = 0; itemIndex < itemCount; itemIndex++)
			{
				dataOutput.writeInt(this.getItem(itemIndex).value);
			}

			dataOutput.writeByte(this.strings.size());

			Enumeration keys = this.strings.keys();

			while (keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				String value = (String)this.strings.get(key);

				dataOutput.writeUTF(key);
				dataOutput.writeUTF(value);
			}

			dataOutput.flush();

			data = output.toByteArray();

			dataOutput.close();

			try
			{
				RecordStore.deleteRecordStore(this.storeName);
			}
			catch (Exception deleteException)
			{
			}

			try
			{
				RecordStore.deleteRecordStore(this.storeName);
			}
			catch (Exception deleteException)
			{
			}

			// The store is recreated holding a single record; any exception abandons the save with
			// no report.
			store = RecordStore.openRecordStore(this.storeName, true);

			store.addRecord(data, 0, data.length);
		}
		catch (Exception exception)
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
				catch (Exception closeException)
				{
				}
			}
		}
	}
}
