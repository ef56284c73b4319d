package cross;

import static cross.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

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
		// Slot 8 is read as the stage's time limit.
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
		waitUntil(() -> (Boolean) get(race(), "racing"), 8000);
	}

	/** Holds a key until the results open. */
	static void rideToResults(int key) throws Exception {
		// Released in finally, so a timeout does not leave the key down for the next test.
		display().keyPressed(key);
		try {
			waitUntil(() -> on(4), 40000);
		} finally {
			display().keyReleased(key);
		}
	}

	/** Moves a rider by (dx, dy) pixels, its speed set to vy pixels a frame up (the rider's objects, as a respawn sets them). */
	static void shift(int i, int dx, int dy, int vy) {
		// Positions are fixed point with 10 fraction bits, so 1 px = 1024. The speed comes from
		// the gap between the current and the previous positions.
		call(bike(i), "shift", dx << 10, dy << 10);
		for (Object joint : (Object[]) get(bike(i), "joints")) {
			set(joint, "prevX", get(joint, "x"));
			set(joint, "prevY", (Integer) get(joint, "y") + (vy << 10));
		}
	}

	/** Reads what() into the answer on the frame that when() turns true, while a ride goes on. */
	static Object[] watch(Check when, Callable<Object> what) {
		// A one-slot array, so the thread can hand back its answer. It is read with no join, so
		// null means when() never turned true. The thread is a daemon so it cannot keep the JVM
		// alive.
		Object[] answer = new Object[1];
		Thread t = new Thread(() -> {
			try {
				while (!when.ok()) {
					Thread.sleep(1);
				}
				answer[0] = what.call();
			} catch (Exception e) {
				// the race was left before when() turned true: the answer stays null
			}
		});
		t.setDaemon(true);
		t.start();
		return answer;
	}

	/** The bike's pitch in degrees, nose up positive. */
	static int pitch() {
		Object back = get(bike(0), "frontHub"), front = get(bike(0), "rearHub");
		return (int) Math.round(Math.toDegrees(Math.atan2((Integer) get(back, "y") - (Integer) get(front, "y"), x(front) - x(back))));
	}

	static final int LEAN_BACK = '4', LEAN_FORWARD = '6';
	static final Set<Integer> held = new HashSet<>();

	static void keys(int... wanted) {
		// Releases the keys no longer wanted before pressing new ones, and sends events only on a
		// change, so a held key stays held across frames. keys() with no arguments releases
		// everything.
		Set<Integer> next = new HashSet<>();
		for (int k : wanted) {
			next.add(k);
		}
		for (Integer k : new ArrayList<>(held)) {
			if (!next.contains(k)) {
				display().keyReleased(k);
			}
		}
		for (int k : wanted) {
			if (!held.contains(k)) {
				display().keyPressed(k);
			}
		}
		held.clear();
		held.addAll(next);
	}

	/**
	 * Rides to the results as a player would, by keys, a frame at a time: UP held, and the lean (4
	 * back, 6 forward) set from the bike's pitch, on the ground against a wheelie and in the air to
	 * land level. On the flight that leaves the ground between from and to (pixels), trickKey (0 for
	 * none) is tapped on the 11th frame in the air, or the bike is turned once over backwards.
	 */
	static void ride(int from, int to, int trickKey, boolean backflip) throws Exception {
		Object r = rider(0);
		Object track = get(race(), "track");
		long end = System.currentTimeMillis() + 60000;
		long time = -1;
		int last = pitch(), turned = 0, takeoffPitch = 0, takeoffX = 0;
		try {
			while (!on(4)) {
				assertTrue("rides to the results", System.currentTimeMillis() < end);
				// A new timeOffset marks a new frame; until it changes, poll in 3 ms steps.
				long t = (Long) get(r, "timeOffset");
				if (t == time) {
					Thread.sleep(3);
					continue;
				}
				time = t;
				Thread.sleep(10); // the frame's physics is done
				int pitch = pitch(), turn = pitch - last;
				// Unwraps atan2's -180..180 range, so a step from 170 to -170 reads as 20, not
				// -340.
				turn += turn > 180 ? -360 : turn < -180 ? 360 : 0;
				last = pitch;
				int lean = (Integer) get(r, "throttle"), steady = (Integer) get(r, "steadyTicks");
				int wanted = 16384;
				// A countdown of zero or more means the rider is down or not yet racing. Throttle
				// alone is held then.
				boolean air = (Integer) get(r, "contacts") == 0, down = (Integer) get(r, "countdown") >= 0;
				if (down) {
					turned = 0;
				} else if (!air) {
					turned = 0;
					int hx = x(get(bike(0), "frontHub"));
					// The ground slope under the front hub is taken from heights 20 px either
					// side, 40960 fixed-point units apart. A nose more than 15° above it is a
					// wheelie.
					int slope = (int) Math.round(Math.toDegrees(Math.atan2((Integer) call(track, "heightAt", hx - 20480, false)
							- (Integer) call(track, "heightAt", hx + 20480, false), 40960)));
					// Only set on the ground, so in the air this names where the flight began, in
					// pixels.
					takeoffX = hx >> 10;
					takeoffPitch = pitch;
					wanted = pitch - slope > 15 ? 8192 : 16384;
				} else {
					turned += turn;
					boolean mine = takeoffX >= from && takeoffX < to;
					int pose = (Integer) get(bike(0), "pose");
					// level at landing, a turn further for a flip, and nose down while a pose runs
					int remaining = (mine && backflip ? 360 : 0) - 12 - takeoffPitch - turned + (pose >= 0 && pose < 4 ? -60 : 0);
					int dir = Integer.signum(remaining);
					if (Math.abs(remaining) < 25) {
						// Near the target, lean in proportion: 300 per degree left, damped by 1500
						// per degree turned this frame, and clamped to 8192..24576. With 10° left
						// at 2° a frame the result is 16384, the middle.
						wanted = Math.max(8192, Math.min(24576, 16384 + 300 * remaining - 1500 * turn));
					} else {
						// Far from the target, lean fully toward it until what is left falls under
						// the stopping distance turn²·10/8 + 4·|turn|. At 8° a frame that is 80 +
						// 32 = 112°.
						boolean speedUp = dir * turn <= 0 || Math.abs(remaining) > turn * turn * 10 / 8 + Math.abs(turn) * 4;
						wanted = dir > 0 == speedUp ? 24576 : 8192;
					}
					if (mine && trickKey != 0 && steady == 11) {
						display().keyPressed(trickKey);
						display().keyReleased(trickKey);
					}
				}
				if (down) {
					keys(UP);
				} else if (lean > wanted + 1800) {
					keys(UP, LEAN_FORWARD);
				} else if (lean < wanted - 1800) {
					keys(UP, LEAN_BACK);
				} else if (air) {
					keys(UP, LEAN_BACK, LEAN_FORWARD);
				} else {
					keys(UP);
				}
			}
		} finally {
			// Nothing stays held after the ride, even when an assertion fails.
			keys();
		}
	}

	@Test
	public void a_raceFromFlyOverToResults() throws Exception {
		// A new, empty home directory, so this run starts as a first run.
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
		// Still 32 means the held FIRE was not taken as the start, so it is pressed again.
		if ((Integer) get(race(), "countdown") == 32) {
			press(FIRE);
		}
		// 3, 2, 1 in turn, then GO starts the race
		Object count = get(race(), "countdownSprite");
		for (int f = 0; f < 3; f++) {
			int frame = f;
			waitUntil(() -> (Boolean) call(count, "isVisible") && (Integer) call(count, "getFrame") == frame, 3000);
		}
		waitUntil(() -> (Boolean) get(race(), "racing"), 3000);
		assertEquals(0L, get(rider(0), "timeOffset"));
		display().keyPressed(UP);
		// timeOffset counts milliseconds: 3000 shows as at least 3 on the seconds digit.
		waitUntil(() -> (Long) get(rider(0), "timeOffset") >= 3000, 6000);
		display().keyReleased(UP);
		// the timer shows the seconds, the marker has left the start of the progress line
		Object hud = get(race(), "hud");
		frames(2);
		assertTrue((Integer) call(Array.get(get(hud, "digits"), 1), "getValue") >= 3);
		assertTrue((Integer) call(get(race(), "markerSprite"), "getX") > 10);
		// Start points are in pixels. Shifting by 10 compares against 100 px past the start in
		// fixed point.
		assertTrue(x((get(bike(0), "frontHub"))) > ((Short) Array.get(get(stage(), "startPoints"), 0) + 100) << 10);
		rideToResults(UP);
		String results = (String) get(current(), "title");
		assertEquals(1, get(current(), "level")); // the medal of the first place
		assertTrue(results, results.contains(string(66) + string(53)) && results.contains(string(22) + " 0:")
				&& results.contains(string(71)) && results.contains(string(65) + "\nDune Run"));
		// Setting 3 holds a bit for each stage done. Bit 0 is set by the first stage.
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
	public void b_crashTheGoalNotMetThenAPoseAndAirTime() throws Exception {
		menu(0);
		press(RIGHT); // Dune Run, opened by the first finish
		play(26);
		String goals = (String) get(current(), "title");
		assertTrue(goals, goals.contains("\n1x " + string(40))); // Lay-back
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
		// to the finish with no trick: the time is met, the Lay-back is missing
		ride(0, 0, 0, false);
		String results = (String) get(current(), "title");
		assertTrue(results, results.contains(string(78) + "\n1x " + string(40)) && !results.contains(string(50)));
		assertEquals(0, setting(3) & 2);
		press(FIRE);
		menu(14);
		press(FIRE); // Retry: the goals again
		waitUntil(() -> on(26), 20000);
		press(FIRE);
		waitUntil(() -> on(2), 2000);
		go();
		// the big jump: '*' in the air, landed on both wheels after 50 frames in the air
		Object[] seen = watch(() -> totals[5] > 0, () -> get(((Object[]) get(race(), "particleLists"))[2], "next"));
		Object hud = get(race(), "hud");
		Object[] boost = watch(() -> totals[5] > 0 && (Integer) get(hud, "value") > 0, () -> get(r, "boost"));
		ride(2000, 2300, '*', false);
		assertEquals(1, totals[5]);
		assertTrue(totals[2] >= 1);
		assertTrue("the trick icons fly up", seen[0] != null);
		assertTrue("the boost bar grows", (Integer) boost[0] >= 60);
		metAndQuit("Snow Drift", 3);
	}

	/** The results say the stage is complete and name the stage it opens; then Quit race. */
	static void metAndQuit(String opened, int done) throws Exception {
		String results = (String) get(current(), "title");
		assertTrue(results, results.contains(string(71)) && results.contains(string(65) + "\n" + opened));
		// Every bit of done must be set in setting 3. For example, 3 needs the first two stages
		// done.
		assertEquals(done, setting(3) & done);
		press(FIRE);
		menu(14);
		press(DOWN);
		press(FIRE); // Quit race
		menu(0);
	}

	@Test
	public void c_aBackflipMeetsTheNextGoal() throws Exception {
		menu(0);
		press(RIGHT); // Snow Drift, opened by Dune Run
		play(26);
		String goals = (String) get(current(), "title");
		assertTrue(goals, goals.contains("\n1x " + string(34))); // Backflip
		go();
		int[] totals = (int[]) get(rider(0), "totals");
		Object hud = get(race(), "hud");
		// the boost that the landing banks: 150 for the flip, 100 for the air time
		Object[] boost = watch(() -> totals[0] > 0 && (Integer) get(hud, "value") > 0, () -> get(rider(0), "boost"));
		ride(1600, 1900, 0, true);
		assertEquals(1, totals[0]);
		assertTrue("the boost bar grows", (Integer) boost[0] >= 150);
		metAndQuit("Frost Night", 7);
	}

	static int records(int stage) {
		Object d = call(get(gameClass("GameData"), "instance"), "getLevel", stage);
		return (Integer) call(get(d, "records"), "getCount");
	}

	@Test
	public void d_progressSurvivesARestartUntilReset() throws Exception {
		menu(0);
		press(RIGHT);
		press(RIGHT); // Moonlight wants Frost Night done
		menu(0);
		press(FIRE);
		waitUntil(() -> on(24), 3000);
		String needed = (String) get(current(), "title");
		assertTrue(needed, needed.startsWith(string(48)) && needed.endsWith("\nFrost Night"));
		press(FIRE);
		menu(0);
		// The same record stores, so progress and records must come back as they were.
		StartTest.restart();
		menu(0);
		// 7 means the first three stages are done. Stage 1 holds two records: the crash run and
		// the jump run.
		assertEquals(7, setting(3));
		assertEquals(1, records(0));
		assertEquals(2, records(1));
		assertEquals(1, records(2));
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
