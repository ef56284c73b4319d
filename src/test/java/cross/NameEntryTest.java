package cross;

import static cross.Game.*;
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The second test goes on from the name the first one saved. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NameEntryTest {
	/**
	 * The letter in slot i of the name on the current screen.
	 */
	private static char slot(int i) {
		return ((char[]) get(current(), "name"))[i];
	}

	@Test
	public void firstRaceAsksForTheName() throws Exception {
		start("memory");
		waitUntil(() -> on(19), 5000);
		press(FIRE);
		menu(0);
		press(FIRE);
		menu(13);
		press(FIRE);
		waitUntil(() -> on(5), 20000);
		press(DOWN);
		press(RIGHT);
		press(DOWN);
		press(DOWN);
		press(SOFT_RIGHT);
		waitUntil(() -> !on(5), 3000);
		// The saved name is eight characters wide, padded with spaces: one DOWN in slot 0 gave
		// 'A', two DOWNs in slot 1 gave 'B'.
		assertEquals("AB      ", call(engine(), "getString", "HSLAST"));
	}

	@Test
	public void wheelWrapsAndABlankNameSavesTheDefault() throws Exception {
		// Retried each poll until menu 0 comes up.
		waitUntil(() -> { // back to the main menu once the race has settled
			call(engine(), "navigateTo", -3);
			frames(3);
			return on(0);
		}, 10000);
		menu(0);
		press(DOWN);
		press(FIRE);
		menu(1);
		for (int i = 0; i < 3; i++) {
			press(DOWN);
		}
		press(FIRE);
		waitUntil(() -> on(5), 3000);
		// the saved name comes back; 'A' is the last letter of the wheel and '_' (blank) the first
		assertEquals('A', slot(0));
		press(UP);
		assertEquals('_', slot(0));
		press(DOWN);
		assertEquals('A', slot(0));
		press(UP);
		press(RIGHT);
		press(UP);
		press(UP);
		assertEquals('_', slot(1));
		press(SOFT_RIGHT);
		menu(1);
		// A name left all blank is saved as string 26, not as spaces.
		assertEquals(string(26), call(engine(), "getString", "HSLAST"));
	}
}
