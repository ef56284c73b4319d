package cross;

import static cross.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import javax.sound.sampled.Clip;

import org.junit.Test;

import unnamed.CommandQueue;

/**
 * The game's sounds through MicroEmulator's media players, which play on Java Sound: a machine
 * without a sound card needs ALSA's null device (ALSA_CONFIG_PATH, see the surefire settings).
 * These players close themselves at the end of their media, so each slot is heard once here.
 */
public class SoundTest {
	private static Object sound() {
		return get(gameClass("TitleScreen"), "soundPlayer");
	}

	private static Object player(int slot) {
		return ((Object[]) get(sound(), "players"))[slot];
	}

	/** Started: a MIDI player left PREFETCHED (300); a WAV player's clip ran or closed after running. */
	private static boolean started(int slot) {
		Object p = player(slot);
		if (p.getClass().getName().endsWith("MidiAudioPlayer")) {
			return (Integer) call(p, "getState") != 300;
		}
		Clip clip = (Clip) get(p, "clip");
		// A closed clip counts as started, since these players close at the end of their media.
		return clip.isRunning() || !clip.isOpen();
	}

	private static void signal(int slot) throws Exception {
		call(gameClass("TitleScreen"), "playSignal", Integer.valueOf(slot));
		// Gives the queue's thread frames to act on the signal.
		frames(3);
	}

	@Test
	public void musicOnMenuAndRaceSoundsAtTheirVolumes() throws Exception {
		start("memory");
		waitUntil(() -> on(19), 5000);
		press(FIRE);
		// the title music (slot 0) plays on the main menu, at the music volume (setting 1)
		menu(0);
		waitUntil(() -> started(0), 5000);
		assertEquals(20, get(sound(), "musicVolume"));
		// Options, Music to 0: the music stops; the sound volume (setting 2) stays 20
		press(DOWN);
		press(FIRE);
		menu(1);
		press(DOWN);
		press(LEFT);
		assertEquals(0, call(engine(), "getSetting", 1));
		assertEquals(0, get(sound(), "musicVolume"));
		assertEquals(20, get(sound(), "soundVolume"));
		// MIDP's STARTED state is 400.
		assertTrue((Integer) call(player(0), "getState") != 400);
		// back, Play, Race; the name entry opens before the first race: leave it
		press(SOFT_RIGHT);
		menu(0);
		press(UP);
		press(FIRE);
		menu(13);
		press(FIRE);
		waitUntil(() -> on(5), 20000);
		press(SOFT_RIGHT);
		// the countdown plays COUNT and GO (slots 1, 2): the queue outlives stopMusic
		waitUntil(() -> {
			press('5');
			return started(1);
		}, 30000);
		waitUntil(() -> started(2), 10000);
		// CRASH and TRICK (WAV slots 3, 4) play; at sound volume 0 COMBO (5) does not, at 20 it does
		signal(3);
		signal(4);
		waitUntil(() -> started(3) && started(4), 3000);
		call(engine(), "setSetting", 2, 0);
		call(engine(), "onMenuChanged", 2);
		signal(5);
		// Read right after the signal's three frames, with no wait.
		assertFalse(started(5));
		call(engine(), "setSetting", 2, 20);
		call(engine(), "onMenuChanged", 2);
		signal(5);
		waitUntil(() -> started(5), 3000);
	}

	/** A stop() that comes after the queue's thread has found no stop, but before it waits, still ends it. */
	@Test
	public void stopBeforeTheWaitEndsTheQueueThread() throws Exception {
		// inTask tells the test the worker is in onPlay; goOn lets it finish.
		CountDownLatch inTask = new CountDownLatch(1), goOn = new CountDownLatch(1);
		Thread[] worker = new Thread[1];
		// Every handler is stubbed. Only onPlay blocks, so the worker can be caught between its
		// task and its wait.
		CommandQueue queue = new CommandQueue(1) {
			public void onPlay(int slot) {
				worker[0] = Thread.currentThread();
				inTask.countDown();
				try {
					goOn.await();
				} catch (InterruptedException e) {
					// ends the task
				}
			}

			public void onLoad(int slot, String path, int type) {
			}

			public void onLoadAll(int firstSlot, String path, Integer[] types) {
			}

			public void onVolumeChanged() {
			}

			public void onStopPlaying() {
			}

			public void onUnload(int slot) {
			}
		};
		queue.play(Integer.valueOf(1));
		inTask.await();
		// Holding the queue's lock keeps the worker out of its wait. stop() then lands between the
		// worker's check for a stop and its wait.
		synchronized (queue) {
			goOn.countDown();
			// the thread ends its task, finds no stop and is held at the lock that its wait takes
			waitUntil(() -> worker[0].getState() == Thread.State.BLOCKED, 3000);
			queue.stop();
		}
		worker[0].join(2000);
		assertFalse(worker[0].isAlive());
	}
}
