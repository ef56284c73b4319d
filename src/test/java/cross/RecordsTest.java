package cross;

import static cross.Game.*;
import static cross.RaceTest.race;
import static cross.RaceTest.rider;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Records, the ghost rider, the storage warning, and the rules the race rests on. */
public class RecordsTest {
	/**
	 * One game is shared by every test in the class, so each test ends back on menu 0 for the
	 * next.
	 */
	@BeforeClass
	public static void startGame() throws Exception {
		start("memory");
		waitUntil(() -> on(19), 5000);
		press(SOFT_LEFT);
		menu(0);
		call(engine(), "setString", "HSLAST", "ME");
	}

	static Object records() {
		return get(RaceTest.stage(), "records");
	}

	/** A record whose run holds drive from the first frame. */
	static Object entry(String name, int time) throws Exception {
		Class<?> timeline = gameClass("Timeline");
		Object run = timeline.newInstance();
		call(run, "addKeyframe", 2);
		return gameClass("ScoreEntry").getConstructor(String.class, int.class, timeline).newInstance(name, time, run);
	}

	static void row(int row) throws Exception {
		// Lets the menu settle before "selected" is read.
		frames(8);
		// The loop is capped at 8 presses, so a row never reached cannot loop forever; FIRE is
		// pressed wherever it stops.
		for (int i = 0; i < 8 && (Integer) get(current(), "selected") != row; i++) {
			press((Integer) get(current(), "selected") < row ? DOWN : UP);
		}
		press(FIRE);
	}

	@Test
	public void recordsRaceWatchAndDelete() throws Exception {
		Object list = records();
		// Inserted slowest first; the list must still put FAST at the top.
		call(list, "insert", entry("SLOW", 60000));
		call(list, "insert", entry("FAST", 50000));
		call(list, "save");
		press(RIGHT);
		press(LEFT); // the main menu sees the stage's records again
		row(1); // Records
		menu(10);
		assertEquals("FAST|0:50.000", call(current(), "getLabel", 0));
		assertEquals("SLOW|1:00.000", call(current(), "getLabel", 1));
		assertFalse((Boolean) call(current(), "isEnabled", 2));
		row(1);
		menu(22);
		row(0); // Race it: the ghost replays its run beside the player
		waitUntil(() -> on(26), 20000);
		press(FIRE);
		waitUntil(() -> (Boolean) get(race(), "racing"), 8000);
		assertTrue((Boolean) get(rider(0), "active") && (Boolean) get(rider(1), "active"));
		int x0 = RaceTest.x(get(RaceTest.bike(1), "frontHub"));
		frames(20);
		// At least 40 px in 20 frames.
		assertTrue("the ghost rides", RaceTest.x(get(RaceTest.bike(1), "frontHub")) > x0 + (40 << 10));
		call(engine(), "navigateTo", -3); // Quit race (its path is MenuTest's)
		menu(0);
		row(1);
		menu(10);
		row(1);
		menu(22);
		row(1); // Watch it alone; near the goal through its objects
		// the player sits out: only the ghost rides
		waitUntil(() -> on(2) && (Boolean) get(race(), "racing") && !(Boolean) get(rider(0), "active"), 20000);
		Object track = get(race(), "track");
		int from = RaceTest.x(get(RaceTest.bike(1), "frontHub")), to = (Integer) get(race(), "finishLine") - (100 << 10);
		int dy = (Integer) call(track, "heightAt", to, true) - (Integer) call(track, "heightAt", from, true);
		// shift takes pixels, so the fixed-point gaps are shifted down by 10. vy 0 sets the ghost
		// down at rest.
		RaceTest.shift(1, (to - from) >> 10, dy >> 10, 0);
		menu(25);
		assertEquals(string(39), call(current(), "getLabel", 0)); // Watch again
		assertEquals(2, call(list, "getCount")); // watching saves nothing
		row(1); // Quit
		menu(0);
		row(1);
		menu(10);
		row(1);
		menu(22);
		row(2); // Delete, after a confirm
		waitUntil(() -> on(20), 3000);
		frames(8);
		press(FIRE);
		menu(10);
		assertEquals(1, call(records(), "getCount"));
		row(5); // Delete all
		waitUntil(() -> on(21), 3000);
		frames(8);
		press(FIRE);
		waitUntil(() -> !on(21), 3000);
		assertEquals(0, call(records(), "getCount"));
		// Switching the slot away and back makes the list read the store again, proving the
		// deletion was saved.
		call(records(), "setSlot", 1);
		call(records(), "setSlot", 0); // read again from the store
		assertEquals(0, call(records(), "getCount"));
		call(engine(), "openScreen", 0);
		menu(0);
	}

	@Test
	public void storageWarningBeforeTheRace() throws Exception {
		menu(0);
		set(gameClass("TitleScreen"), "cheatActive", true); // cheat 4 (its keys are MenuTest's)
		try {
			press(FIRE);
			menu(13);
			press(FIRE);
			waitUntil(() -> on(28), 3000);
			assertEquals(82, get(current(), "titleId")); // the storage warning
			press(SOFT_RIGHT); // Back
			menu(0);
			press(FIRE);
			menu(13);
			press(FIRE);
			waitUntil(() -> on(28), 3000);
			press(SOFT_LEFT); // Continue
			waitUntil(() -> on(26), 20000);
		} finally {
			set(gameClass("TitleScreen"), "cheatActive", false);
		}
		call(engine(), "openScreen", 0);
		menu(0);
	}

	@Test
	public void rules() throws Exception {
		// RecordList keeps the five fastest, sorted by time
		Object list = gameClass("RecordList").getConstructor(String.class).newInstance("rule");
		// Six times into five places: 9000, the slowest, is dropped.
		for (int t : new int[] { 5000, 3000, 9000, 1000, 7000, 4000 }) {
			call(list, "insert", entry("X", t));
		}
		int[] times = new int[5];
		for (int i = 0; i < 5; i++) {
			times[i] = (Integer) get(call(list, "getEntry", i), "score");
		}
		assertArrayEquals(new int[] { 1000, 3000, 4000, 5000, 7000 }, times);
		// 8000 is slower than all five in a full list, so there is no place for it.
		assertEquals(-1, call(list, "findInsertIndex", 8000L));
		assertEquals(2, call(list, "findInsertIndex", 3000L)); // a tie goes after
		// a slot read while it has no store keeps what is added after, and saves it
		Object fresh = gameClass("RecordList").getConstructor(String.class).newInstance("fresh");
		assertEquals(0, call(fresh, "getCount"));
		call(fresh, "insert", entry("X", 2000));
		assertEquals(1, call(fresh, "getCount"));
		call(fresh, "save");
		// A new list on the same name reads back the saved entry.
		assertEquals(1, call(gameClass("RecordList").getConstructor(String.class).newInstance("fresh"), "getCount"));
		// a record's name gives way to "..." when its time fills the row
		Object font = get(gameClass("ListView"), "normalFont");
		// The row is only the time's width plus 10, leaving no room for the name.
		int row = (Integer) call(font, "stringWidth", "0:50.000") + 10;
		Object label = gameClass("TextLabel").getConstructors()[0].newInstance("NAME|0:50.000", 0, font, row, 17);
		assertEquals("...", get(label, "leftText"));
		// canUnlock wants every trick goal and the time limit
		Class<?> data = gameClass("GameData");
		int[] goals = ((int[][]) get(data, "stageScores"))[0];
		Object r = gameClass("Stats").getConstructor(boolean.class).newInstance(false);
		int[] totals = (int[]) get(r, "totals");
		// goals is the live stageScores[0], changed in place. It is set back to 0 below, so later
		// tests see the stage as before.
		goals[3] = 2;
		totals[3] = 2;
		set(r, "timeOffset", (long) goals[8]);
		assertTrue((Boolean) call(data, "canUnlock", r));
		totals[3] = 1;
		assertFalse((Boolean) call(data, "canUnlock", r));
		totals[3] = 2;
		set(r, "timeOffset", goals[8] + 50L);
		assertFalse((Boolean) call(data, "canUnlock", r));
		// the results list what is still missing
		Object info = screen(4);
		call(info, "buildText", engine(), 0, RaceTest.stage(), goals[8] + 50, false, 0, 0, r);
		String text = (String) get(info, "title");
		assertTrue(text, text.contains(string(78)) && text.contains(string(50)) && !text.contains("x " + string(37)));
		totals[3] = 0;
		call(info, "buildText", engine(), 6, RaceTest.stage(), 1000, false, 0, 0, r);
		text = (String) get(info, "title");
		assertTrue(text, text.contains("2x " + string(37)) && !text.contains(string(50)) && !text.contains(string(53)));
		goals[3] = 0;
		// the wheel spin: the 2-D cross product in fixed point
		Class<?> fm = gameClass("FixedMath");
		// cross(ax, ay, bx, by) is (ax·by − ay·bx) >> 10. 1024·1024 >> 10 = 1024, and −2048·1024
		// >> 10 = −2048.
		assertEquals(1024, call(fm, "cross", 1024, 0, 0, 1024));
		assertEquals(-2048, call(fm, "cross", 0, 2048, 1024, 0));
		// a stage opens only when the ones before it are done; the last one never counts as done
		Object e = engine();
		assertFalse((Boolean) call(e, "matchesFlag", 1, 0));
		assertTrue((Boolean) call(e, "matchesFlag", 1, 1));
		assertFalse((Boolean) call(e, "matchesFlag", 2, 1));
		int last = (Integer) call(get(data, "instance"), "getCount") - 1;
		// All bits set, yet the last stage still reads as not done. The setting is cleared after
		// so the progress is not kept.
		call(e, "setSetting", 3, 0x7FFFFFFF);
		assertFalse((Boolean) call(e, "isStageDone", last));
		assertTrue((Boolean) call(e, "isStageDone", 0));
		call(e, "setSetting", 3, 0);
	}
}
