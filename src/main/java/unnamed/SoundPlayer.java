/*
 * Loads and plays sounds through the MIDP media API, keeping one Player per slot. Sounds come
 * either one resource per slot through onLoad or from a packed resource through onLoadAll. Each
 * new Player is realized and prefetched, and a slot that already holds one is left as it is. One
 * Player at a time is tracked as current: starting a different one stops it, while volume changes,
 * stop and unload act on it. Media errors are swallowed, so a sound that fails to load leaves its
 * slot null and later plays are skipped.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer extends CommandQueue implements PlayerListener {
	/**
	 * Indexed by the type argument of createPlayer and by each entry of the onLoadAll type array.
	 */
	private static final String[] mediaTypes = {"device://tone","audio/midi","audio/x-wav","audio/amr","audio/sp-midi",""};
	private static final Integer ONE = new Integer(1);
	private static final Integer THREE = new Integer(3);
	private static final Integer FOUR = new Integer(4);
	private static final Integer FIVE = new Integer(5);
	private static final Integer SIX = new Integer(6);
	private static final Integer SEVEN = new Integer(7);
	private Player[] players;
	private Player currentPlayer;
	public SoundPlayer(final int n) {
		super(n);
		players = new Player[n];
	}
	/**
	 * Returns the Player cached for slot n, or creates one from the stream using media type index
	 * n2. A failed creation stores null, so the next call tries again.
	 */
	private final Player createPlayer(final int n, final InputStream inputStream, final int n2) {
		Player player = players[n];
		if (player == null) {
			try {
				player = Manager.createPlayer(inputStream, mediaTypes[n2]);
				player.realize();
				player.prefetch();
			} catch (Exception ex) {
				player = null;
			}
			players[n] = player;
		}
		return player;
	}
	private final void setVolume(final Player player, final int level) {
		try {
			((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
		} catch (Exception ex) {}
	}
	/**
	 * Player events are ignored; playback state is polled in onVolumeChanged instead.
	 */
	public void playerUpdate(final Player player, final String s, final Object o) {
	}
	public void onLoad(final int n, final String s, final int n2) {
		final InputStream resourceAsStream = s.getClass().getResourceAsStream(s);
		createPlayer(n, resourceAsStream, n2);
		try {
			resourceAsStream.close();
		} catch (Exception ex) {}
	}
	/**
	 * Reads an unsigned short count, then for each sound an int length followed by that many
	 * bytes. Sound i goes to slot n + i with media type array[i].
	 */
	public void onLoadAll(int n, final String s, final Integer[] array) {
		final InputStream resourceAsStream = getClass().getResourceAsStream(s);
		final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
		try {
			final int count = dataInputStream.readUnsignedShort();
			for (int i = 0; i < count; ++i) {
				int n4 = 0;
				final byte[] array2 = new byte[dataInputStream.readInt()];
				int read;
				// read may return fewer bytes than asked, so it loops until the buffer is full or
				// the stream ends.
				do {
					read = dataInputStream.read(array2, n4, array2.length - n4);
					n4 += read;
				} while (read != -1 && n4 < array2.length);
				final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array2);
				createPlayer(n++, byteArrayInputStream, array[i].intValue());
			}
			dataInputStream.close();
		} catch (IOException ex) {}
	}
	/**
	 * Slot 0 takes its volume from musicVolume, every other slot from soundVolume; a volume of zero
	 * or less leaves the sound unstarted.
	 */
	public void onPlay(final int n) {
		final Player currentPlayer = players[n];
		if (this.currentPlayer != null && this.currentPlayer != currentPlayer) {
			try {
				this.currentPlayer.stop();
			} catch (Exception ex) {}
			this.currentPlayer = null;
		}
		// The same player is restarted only when it has stopped.
		if (currentPlayer != null && (currentPlayer != this.currentPlayer || currentPlayer.getState() != Player.STARTED)) {
			// Slot 0 plays at the music volume and every other slot at the sound volume.
			final int volume = (n == 0) ? musicVolume : soundVolume;
			if (volume > 0) {
				try {
					try {
						// Rewinding is tried separately so a player that cannot seek still starts.
						currentPlayer.setMediaTime(0L);
					} catch (Exception ex2) {}
					// Each start plays the sound once rather than looping.
					currentPlayer.setLoopCount(1);
					setVolume(currentPlayer, volume);
					currentPlayer.start();
					this.currentPlayer = currentPlayer;
					setVolumes(musicVolume, soundVolume);
				} catch (Exception ex3) {}
			}
		}
	}
	public void onVolumeChanged() {
		if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
			final int n;
			// Reapplies the matching volume to a running sound, or stops it when that volume has
			// dropped to zero or below.
			if ((n = ((currentPlayer == players[0]) ? musicVolume : soundVolume)) > 0) {
				setVolume(currentPlayer, n);
			} else {
				onStopPlaying();
			}
		}
	}
	public void onStopPlaying() {
		if (currentPlayer != null) {
			try {
				currentPlayer.stop();
			} catch (Exception ex) {}
			currentPlayer = null;
		}
	}
	/**
	 * Stops, deallocates and closes the slot's Player, forgetting it as current if it was. The
	 * finally block empties the slot even when a step fails.
	 */
	public void onUnload(final int n) {
		final Player currentPlayer = players[n];
		if (currentPlayer != null) {
			try {
				if (currentPlayer.getState() == Player.STARTED) {
					try {
						currentPlayer.stop();
					} catch (Exception ex) {}
				}
				if (this.currentPlayer == currentPlayer) {
					this.currentPlayer = null;
				}
				try {
					currentPlayer.deallocate();
				} catch (Exception ex2) {}
				try {
					currentPlayer.close();
				} catch (Exception ex3) {}
			} catch (Exception ex4) {} finally {
				players[n] = null;
			}
		}
	}
}
