/*
 * Checks how the game starts: a first run on a fresh home directory shows screen 19 above the main
 * menu, and a run on the same stores shows the main menu alone. A daemon thread samples one
 * back-buffer pixel while the engine is not ready, to see the loading bar painted. restart() exits
 * through the confirm screen, waits for the old run's data to clear, then starts again.
 */
package cross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class StartTest {
	/** The loading screen's bar colour, seen in the canvas's back buffer while loading runs. */
	static volatile boolean barSeen;

	/** Exits through Exit → Yes, then starts the MIDlet again on the same record stores. */
	static Object restart() throws Exception {
		Object old = Game.midlet();
		Game.press(Game.SOFT_RIGHT);
		Game.waitUntil(() -> Game.on(12), 3000);
		Game.frames(10);
		Game.press(Game.FIRE);
		// Loaded through the old MIDlet's class loader, so the wait watches the run being exited.
		Class<?> data = Class.forName("unnamed.GameData", true, old.getClass().getClassLoader());
		Game.waitUntil(() -> Game.get(data, "instance") == null, 5000);
		Game.frames(5);
		Game.start("file");
		// The midlet check stops the wait from passing on the old engine, which was already ready.
		Game.waitUntil(() -> Game.midlet() != old && (Boolean) Game.get(Game.engine(), "ready"), 20000);
		return Game.engine();
	}

	@Test
	public void loadingThenLanguageMenuOnFirstRunElseMainMenu() throws Exception {
		// An empty temporary home gives empty file stores, so this start counts as a first run.
		System.setProperty("user.home", Files.createTempDirectory("start").toString());
		Thread watch = new Thread(() -> {
			int[] px = new int[1];
			while (!barSeen) {
				try {
					Object e = Game.engine();
					if (e != null && !(Boolean) Game.get(e, "ready")) {
						Object img = Game.get(Game.gameClass("GameCanvas2"), "backBuffer");
						// One pixel is read, six in from the left and eight above the bottom edge.
						Game.call(img, "getRGB", px, 0, 1, 6, (Integer) Game.get(e, "height") - 8, 1, 1);
						barSeen = px[0] == 0xFF50337D;
					}
					Thread.sleep(20);
				} catch (Exception x) {
					// not started yet
				}
			}
		});
		watch.setDaemon(true);
		watch.start();
		Game.start("file");
		assertTrue("progress bar painted while loading", barSeen);
		Game.waitUntil(() -> Game.on(19), 5000);
		assertEquals(2, Game.get(Game.engine(), "stackSize"));
		Game.press(Game.SOFT_LEFT);
		Game.waitUntil(() -> Game.on(0), 3000);
		restart();
		Game.frames(10);
		assertTrue(Game.on(0));
		assertEquals(1, Game.get(Game.engine(), "stackSize"));
	}
}
