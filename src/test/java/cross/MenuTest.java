package cross;

import static cross.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu jobs, played with keys on the game's canvas; file record stores in a temp home. */
public class MenuTest {
	@BeforeClass
	public static void startGame() throws Exception {
		// Set before start, so the file record stores go in a fresh directory and each run starts
		// empty.
		System.setProperty("user.home", Files.createTempDirectory("menus").toString());
		start("file");
		waitUntil(() -> on(19), 5000);
		// Closes the language list with the left soft key.
		press(SOFT_LEFT);
	}

	@Before
	public void onMainMenu() throws Exception {
		try {
			waitUntil(() -> on(0), 2500);
		} catch (AssertionError e) {
			// screens[0] is always the bottom of the stack, so openScreen can always return to it.
			call(engine(), "openScreen", 0); // a failed test left another screen open
			waitUntil(() -> on(0), 2500);
		}
		idle();
	}

	/** Waits until the current list has finished its opening animation. */
	static void idle() throws Exception {
		frames(2);
		// A screen without animRemaining counts as idle.
		waitUntil(() -> fieldOr(current(), "animRemaining") == null || (Integer) get(current(), "animRemaining") < 0, 2000);
	}

	static Object fieldOr(Object o, String name) {
		try {
			return get(o, name);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Moves the current list's selection to row with the up and down keys and fires it; waits for screen n. */
	static void choose(int row, int n) throws Exception {
		idle();
		// At most 8 presses; the assert then reports a row that could not be reached.
		for (int i = 0; i < 8 && (Integer) get(current(), "selected") != row; i++) {
			press((Integer) get(current(), "selected") < row ? DOWN : UP);
		}
		assertEquals(row, get(current(), "selected"));
		press(FIRE);
		waitUntil(() -> on(n), 3000);
		idle();
	}

	static String label(int row) {
		return (String) call(current(), "getLabel", row);
	}

	static boolean enabled(int row) {
		return (Boolean) call(current(), "isEnabled", row);
	}

	static int setting(int id) {
		return (Integer) call(engine(), "getSetting", id);
	}

	@Test
	public void mainMenuItemsReachTheirScreensAndBackReturns() throws Exception {
		assertFalse("Records stays shut while the stage has no record", enabled(1));
		// a record of the selected stage, as a finished race leaves it, opens Records
		Class<?> timeline = gameClass("Timeline");
		Object entry = gameClass("ScoreEntry").getConstructor(String.class, int.class, timeline).newInstance("A", 60000, timeline.newInstance());
		Object records = get(call(get(gameClass("GameData"), "instance"), "getDescription"), "records");
		call(records, "insert", entry);
		call(records, "save");
		// Pairs of main-menu row and the screen it opens.
		int[][] items = { { 0, 13 }, { 2, 1 }, { 3, 6 }, { 4, 18 }, { 1, 10 }, { 5, 12 } };
		for (int[] item : items) {
			choose(item[0], item[1]);
			press(SOFT_RIGHT);
			waitUntil(() -> on(0), 3000);
			idle();
		}
		// Back on the main menu asks to quit; No returns
		press(SOFT_RIGHT);
		waitUntil(() -> on(12), 3000);
		assertEquals(string(29), string((Integer) get(current(), "titleId")));
		choose(1, 0);
	}

	@Test
	public void optionsChangeAndSurviveRestart() throws Exception {
		choose(2, 1);
		press(FIRE);
		assertEquals(string(9) + ": " + string(14), label(0));
		press(DOWN);
		press(LEFT);
		assertEquals(string(25) + ": " + string(14), label(1));
		press(RIGHT);
		press(RIGHT);
		press(RIGHT);
		assertEquals(string(25) + ": 60%", label(1));
		press(DOWN);
		for (int i = 0; i < 6; i++) {
			press(RIGHT);
		}
		assertEquals(string(8) + ": 100%", label(2));
		assertFalse("Reset progress needs progress", enabled(5));
		press(SOFT_RIGHT);
		waitUntil(() -> on(0), 3000);
		// The values checked next are read back from the file stores by the new start.
		StartTest.restart();
		waitUntil(() -> on(0), 3000);
		assertEquals(0, setting(0));
		assertEquals(60, setting(1));
		assertEquals(100, setting(2));
		// with progress, Reset progress opens its question and Yes clears it
		call(engine(), "setSetting", 3, 5);
		choose(2, 1);
		assertTrue(enabled(5));
		assertEquals(string(8) + ": 100%", label(2));
		choose(5, 27);
		press(FIRE);
		waitUntil(() -> on(1), 3000);
		assertEquals(0, setting(3));
		assertFalse(enabled(5));
		press(SOFT_RIGHT);
	}

	@Test
	public void helpScrollsAndAboutShowsVersion() throws Exception {
		choose(3, 6);
		Object help = current();
		// the text and its down arrow end inside the box, below the title
		Object arrow = get(help, "downArrow");
		int bottom = (Integer) get(help, "y") + (Integer) get(help, "height");
		assertTrue((Integer) get(arrow, "posY") + (Integer) get(arrow, "cellHeight") <= bottom);
		int top = (Integer) get(help, "targetOffset");
		hold(DOWN, 6);
		assertTrue("down scrolls", (Integer) get(help, "targetOffset") < top);
		hold(UP, 12);
		assertEquals(top, get(help, "targetOffset"));
		frames(3);
		press(FIRE);
		waitUntil(() -> on(0), 3000);
		choose(4, 18);
		assertTrue(string(31).contains("1.5.0") && string(31).indexOf('#') < 0);
		press(SOFT_RIGHT);
	}

	@Test
	public void cheatsOnAbout() throws Exception {
		choose(4, 18);
		int mask = setting(3);
		// Code "27943" plus 1 toggles cheat 1, bit 0x01 of setting 3.
		type("279431");
		assertEquals("CHEAT1:  activated", get(engine(), "statusMessage"));
		assertEquals(mask | 1, setting(3));
		type("279431");
		assertEquals("CHEAT1:  cleared", get(engine(), "statusMessage"));
		assertEquals(mask & ~1, setting(3));
		int last = (Integer) call(get(gameClass("GameData"), "instance"), "getCount") - 1;
		// Cheat 4 flags the last stage.
		type("279434");
		assertEquals("CHEAT4:  activated", get(engine(), "statusMessage"));
		assertTrue((Boolean) call(engine(), "hasFlag", last));
		// A wrong fifth key restarts the code, so the single "1" typed after it changes nothing.
		type("27944");
		type("1");
		assertEquals("a wrong key starts the code again", mask & ~1, setting(3));
		type("279434");
		assertFalse((Boolean) call(engine(), "hasFlag", last));
		press(SOFT_RIGHT);
	}

	@Test
	public void pauseDuringRace() throws Exception {
		choose(0, 13);
		press(FIRE);
		waitUntil(() -> on(5), 5000); // the name entry comes before the first race
		frames(3);
		press(SOFT_RIGHT);
		waitUntil(() -> on(26), 8000); // the stage's goals, then the race
		frames(3);
		press(FIRE);
		waitUntil(() -> on(2) && (Boolean) get(current(), "updatePending"), 3000);
		press(SOFT_LEFT);
		waitUntil(() -> on(3), 3000);
		choose(1, 1);
		assertFalse("no reset during a race", enabled(5));
		assertFalse(enabled(1));
		press(SOFT_RIGHT);
		waitUntil(() -> on(3), 3000);
		choose(0, 2);
		// the host pausing the MIDlet opens Pause; startApp shows the game again
		MIDletBridge.getMIDletAccess().pauseApp();
		waitUntil(() -> on(3), 3000);
		MIDletBridge.getMIDletAccess().startApp();
		// After startApp, the game's canvas is the current displayable again.
		assertEquals(call(engine(), "getDisplayable"), call(get(midlet(), "display"), "getCurrent"));
		choose(3, 23);
		press(FIRE);
		waitUntil(() -> on(0), 3000);
	}

	/** The engine's rules the menus rest on. */
	@Test
	public void screenChangeRules() throws Exception {
		Object e = engine();
		// a second request while one is pending is dropped
		synchronized (e) {
			call(e, "navigateTo", 18);
			call(e, "navigateTo", -2);
		}
		waitUntil(() -> on(18), 2000);
		frames(3);
		assertTrue(on(18));
		// a screen of status 1 is drawn over the screen below: the main menu's background moves
		java.util.Set<Object> counters = new java.util.HashSet<>();
		// Several distinct values show the main menu keeps animating under screen 18.
		for (int i = 0; i < 6; i++, Thread.sleep(30)) {
			counters.add(get(gameClass("TitleScreen"), "frameCounter"));
		}
		assertTrue(counters.size() > 1);
		// openScreen pops back to a screen on the stack, and answers false for one that is not
		assertFalse((Boolean) call(e, "openScreen", 2));
		call(e, "navigateTo", 1);
		waitUntil(() -> on(1), 2000);
		call(e, "navigateTo", 27);
		waitUntil(() -> on(27), 2000);
		assertTrue((Boolean) call(e, "openScreen", 0));
		waitUntil(() -> on(0), 2000);
		// Only the main menu is left.
		assertEquals(1, get(e, "stackSize"));
	}
}
