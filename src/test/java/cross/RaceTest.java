package cross;

import static cross.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The race, its tricks and the stage progress, played by keys; each test goes on from the one before. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
	static Object race() {
		return screen(2);
	}

	static Object rider(int i) {
		return Array.get(get(race(), "riders"), i);
	}

	static Object bike(int i) {
		return get(rider(i), "skeleton");
	}

	static int x(Object body) {
		return (Integer) get(body, "x");
	}

	static int setting(int id) {
		return (Integer) call(engine(), "getSetting", id);
	}

	static int goal(int stage, int slot) {
		return ((int[][]) get(gameClass("GameData"), "stageScores"))[stage][slot];
	}

	static Object stage() {
		return call(get(gameClass("GameData"), "instance"), "getDescription");
	}

	static int records() {
		return (Integer) call(get(stage(), "records"), "getCount");
	}

	/** From the main menu: Play → Race; waits for screen n (the race, name entry or goals on top of it). */
	static void play(int n) throws Exception {
		menu(0);
		press(FIRE);
		menu(13);
		press(FIRE);
		waitUntil(() -> on(n), 20000);
	}

	/** Starts the race and waits for GO. */
	static void go() throws Exception {
		frames(3);
		press(FIRE);
		waitUntil(() -> (Boolean) get(race(), "crashed"), 8000);
	}

	/** Holds a key until the results open. */
	static void rideToResults(int key) throws Exception {
		display().keyPressed(key);
		try {
			waitUntil(() -> on(4), 40000);
		} finally {
			display().keyReleased(key);
		}
	}

	/** Moves a rider by (dx, dy) pixels, its speed set to vy pixels a frame up (the rider's objects, as a respawn sets them). */
	static void shift(int i, int dx, int dy, int vy) {
		call(bike(i), "shift", dx << 10, dy << 10);
		for (Object joint : (Object[]) get(bike(i), "joints")) {
			set(joint, "prevX", get(joint, "x"));
			set(joint, "prevY", (Integer) get(joint, "y") + (vy << 10));
		}
	}

	@Test
	public void a_raceFromFlyOverToResults() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("race").toString());
		start("file");
		waitUntil(() -> on(19), 5000);
		press(SOFT_LEFT);
		play(5);
		press(SOFT_RIGHT); // the name entry before the first race
		waitUntil(() -> on(26), 20000); // the goals of a stage not yet done
		String goals = (String) get(current(), "title");
		assertTrue(goals, goals.startsWith(string(49)) && goals.contains(string(50) + " " + call(gameClass("GameData"), "formatTime", goal(0, 8))));
		int x0 = (Integer) get(race(), "scrollX");
		frames(4);
		assertTrue("the camera flies over the track", (Integer) get(race(), "scrollX") < x0);
		press(FIRE); // closes the goals; the key still held starts the race
		waitUntil(() -> on(2), 2000);
		if ((Integer) get(race(), "countdown") == 32) {
			press(FIRE);
		}
		// 3, 2, 1 in turn, then GO starts the race
		Object count = get(race(), "countdownSprite");
		for (int f = 0; f < 3; f++) {
			int frame = f;
			waitUntil(() -> (Boolean) call(count, "isVisible") && (Integer) call(count, "getFrame") == frame, 3000);
		}
		waitUntil(() -> (Boolean) get(race(), "crashed"), 3000);
		assertEquals(0L, get(rider(0), "timeOffset"));
		display().keyPressed(UP);
		waitUntil(() -> (Long) get(rider(0), "timeOffset") >= 3000, 6000);
		display().keyReleased(UP);
		// the timer shows the seconds, the marker has left the start of the progress line
		Object hud = get(race(), "hud");
		frames(2);
		assertTrue((Integer) call(Array.get(get(hud, "digits"), 1), "getValue") >= 3);
		assertTrue((Integer) call(get(race(), "markerSprite"), "getX") > 10);
		assertTrue(x((get(bike(0), "frontHub"))) > ((Short) Array.get(get(stage(), "startPoints"), 0) + 100) << 10);
		rideToResults(UP);
		String results = (String) get(current(), "title");
		assertEquals(1, get(current(), "level")); // the medal of the first place
		assertTrue(results, results.contains(string(66) + string(53)) && results.contains(string(22) + " 0:")
				&& results.contains(string(71)) && results.contains(string(65) + "\nDune Run"));
		assertEquals(1, setting(3) & 1);
		assertEquals(1, records());
		press(FIRE);
		menu(14);
		assertEquals(string(72), call(current(), "getLabel", 0));
		press(FIRE); // Retry: the stage again, now without its goals
		waitUntil(() -> on(2) && (Integer) get(race(), "countdown") == 32, 10000);
		press(SOFT_LEFT);
		menu(3);
		call(engine(), "navigateTo", -3); // Quit race (its path is MenuTest's)
		menu(0);
	}

	@Test
	public void b_crashTricksAndTheGoal() throws Exception {
		menu(0);
		press(RIGHT); // Dune Run, opened by the first finish
		play(26);
		go();
		Object r = rider(0);
		int[] totals = (int[]) get(r, "totals");
		// weight back for too long: the rider goes over, crashes and comes back after the delay
		display().keyPressed('1');
		waitUntil(() -> (Integer) get(r, "countdown") > 0, 5000);
		display().keyReleased('1');
		assertEquals(4, get(bike(0), "pose"));
		waitUntil(() -> (Integer) get(r, "runCount") == 1 && (Integer) get(r, "countdown") < 0, 3000);
		assertEquals(-1, get(bike(0), "pose"));
		// thrown high from a stop (through the rider's objects), a pose ('*') in the air, and air time
		waitUntil(() -> (Integer) get(r, "contacts") == 3 && (Integer) get(r, "countdown") < 0, 5000);
		int boost = (Integer) get(r, "boost");
		shift(0, 0, -280, 4);
		waitUntil(() -> (Integer) get(r, "steadyTicks") >= 11, 3000);
		press('*');
		waitUntil(() -> totals[5] == 1, 5000);
		assertEquals(1, totals[2]);
		assertTrue("the icons fly up", get(((Object[]) get(race(), "particleLists"))[2], "next") != null);
		assertEquals(boost + 60 + 100, get(r, "boost")); // the pose's and the air time's weights
		assertTrue((Integer) get(get(race(), "hud"), "value") > 0);
		// near the goal (through the rider's objects), the last part ridden by keys
		Object track = get(race(), "tileMap");
		int from = x(get(bike(0), "frontHub")), to = (Integer) get(race(), "finishLine") - (150 << 10);
		int dy = (Integer) call(track, "heightAt", to, true) - (Integer) call(track, "heightAt", from, true);
		shift(0, (to - from) >> 10, dy >> 10, 0);
		rideToResults(UP);
		String results = (String) get(current(), "title");
		assertTrue(results, results.contains(string(71)) && results.contains(string(65) + "\nSnow Drift"));
		assertEquals(3, setting(3) & 3);
		press(FIRE);
		menu(14);
		press(DOWN);
		press(FIRE); // Quit race
		menu(0);
	}

	static int records(int stage) {
		Object d = call(get(gameClass("GameData"), "instance"), "getLevel", stage);
		return (Integer) call(get(d, "records"), "getCount");
	}

	@Test
	public void c_progressSurvivesARestartUntilReset() throws Exception {
		menu(0);
		press(RIGHT);
		press(RIGHT); // Frost Night wants Snow Drift done
		menu(0);
		press(FIRE);
		waitUntil(() -> on(24), 3000);
		String needed = (String) get(current(), "title");
		assertTrue(needed, needed.startsWith(string(48)) && needed.endsWith("\nSnow Drift"));
		press(FIRE);
		menu(0);
		StartTest.restart();
		menu(0);
		assertEquals(3, setting(3));
		assertEquals(1, records(0));
		assertEquals(1, records(1));
		assertTrue(enabled(1)); // Records
		RecordsTest.row(2);
		menu(1);
		for (int i = 0; i < 5; i++) {
			press(DOWN);
		}
		press(FIRE);
		waitUntil(() -> on(27), 3000);
		frames(8);
		press(FIRE); // Yes
		menu(1);
		press(SOFT_RIGHT);
		menu(0);
		assertEquals(0, setting(3));
		assertEquals(0, records(0));
		assertEquals(0, records(1));
		assertFalse("Records shut", enabled(1));
	}

	static boolean enabled(int row) {
		return (Boolean) call(current(), "isEnabled", row);
	}
}
