/*
 * Starts the game once with in-memory record stores and checks the language list, screen 19, shown
 * on the first start. A choice changes the strings at once, is saved as LOCALE in store "cohe",
 * and is the selected row when the list opens again from Options. Loading an unknown language code
 * leaves the current strings in place.
 */
package cross;

import static cross.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LanguageTest {
	@BeforeClass
	public static void firstRun() throws Exception {
		start("memory");
	}

	@Test
	public void chosenLanguageAppliesAtOnceAndIsKept() throws Exception {
		waitUntil(() -> on(19), 5000);
		// the five rows fit on the screen
		assertTrue(5 * (Integer) get(current(), "itemSpacing") <= (Integer) get(engine(), "height"));
		press(DOWN);
		press(DOWN);
		press(FIRE);
		menu(0);
		assertEquals("Jouer", string(2));
		// kept in record store "cohe", which the next start reads
		Object store = gameClass("SettingsStore").getConstructor(String.class).newInstance("cohe");
		call(store, "load");
		assertEquals("FR", call(store, "getString", "LOCALE"));
		// Options, Language opens it again on the chosen row
		press(DOWN);
		press(FIRE);
		menu(1);
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		press(FIRE);
		waitUntil(() -> on(19), 3000);
		assertEquals(2, get(current(), "selectedIndex"));
		press(UP);
		press(FIRE);
		menu(1);
		assertEquals("Spielen", string(2));
	}

	@Test
	public void unknownLanguageLeavesTheStrings() {
		Class<?> names = gameClass("ItemNames");
		// Loads German first, so the unknown code has known strings to leave in place. The call
		// with the unknown code still answers true.
		call(names, "loadStrings", "/cross/res/text.lng", "DE");
		assertEquals(true, call(names, "loadStrings", "/cross/res/text.lng", "XX"));
		assertEquals("Spielen", string(2));
		assertEquals("DE", get(names, "languageCode"));
	}
}
