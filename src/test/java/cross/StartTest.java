package cross;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstRunOpensLanguageMenu() throws Exception {
		Game.start("memory");
		Game.waitUntil(() -> Game.on(19), 5000);
		System.out.println("stack " + Game.get(Game.engine(), "stackSize"));
		assertTrue(Game.on(19));
	}
}
