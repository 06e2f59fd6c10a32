import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A season as a player starts it from the menus: the day's other matches are played out. */
public class SeasonTest {
	static void press(int keyCode) throws Exception {
		for (String event : new String[] { "keyPressed", "keyReleased" }) {
			Emulator.key(event, keyCode);
			Thread.sleep(100);
		}
	}

	static int menuState() throws Exception {
		return ((Number) Emulator.get("GameCanvas", "inputDelay")).intValue();
	}

	/** Presses the key until the menu state is reached. */
	static void pressUntil(int keyCode, int state) throws Exception {
		while (menuState() != state) {
			press(keyCode);
			Thread.sleep(200);
		}
	}

	@Test(timeout = 240000)
	public void theDaysOtherMatchesAreRecorded() throws Exception {
		Emulator.awaitMenus();
		Thread.sleep(1000);
		// The title waits for a key; the main menu (state 2) opens on the first entry.
		if (menuState() == 0) {
			press(-5);
		}
		while (menuState() != 2) {
			Thread.sleep(50);
		}
		Thread.sleep(500);
		press(-2);
		press(-5);
		// The season's options, its teams and its schedule, to the season's own menu.
		pressUntil(-5, 25);
		// The menu loads its strings (an entry the loader could not serve is empty).
		assertFalse(((String[]) Emulator.get("GameCanvas", "saveNames"))[0].isEmpty());
		press(-2);
		press(-5);
		// The player's own match is left for him to play (the choice is declined); the others
		// are simulated one by one, and a key leaves the list.
		while (menuState() != 24 && menuState() != 25) {
			press(menuState() == 58 ? -7 : 53);
			Thread.sleep(500);
		}
		byte[][] day = ((byte[][][]) Emulator.get("GameCanvas", "squadStats"))[0];
		int tableSize = ((Number) Emulator.get("GameCanvas", "tableSize")).intValue();
		for (byte[] match : day) {
			boolean own = match[0] == tableSize || match[1] == tableSize;
			assertEquals(own ? 0 : 1, match[2]);
		}
		// Back to the main menus for the other tests.
		pressUntil(-7, 2);
	}
}
