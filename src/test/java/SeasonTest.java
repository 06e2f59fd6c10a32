import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A season as a player starts it from the menus: the day's other matches are played out. */
public class SeasonTest {
	/**
	 * The test polls this value as the current menu screen and compares it with screen numbers.
	 */
	static int menuState() throws Exception {
		return Emulator.value("inputDelay");
	}

	/**
	 * The loop below has no bound of its own; this four-minute limit ends the test if the listed
	 * screens never appear.
	 */
	@Test(timeout = 240000)
	public void theDaysOtherMatchesAreRecorded() throws Exception {
		// The main menu opens on the first entry.
		Emulator.awaitMainMenu();
		Emulator.press(-2);
		Emulator.press(-5);
		// The season's options, its teams and its schedule, to the season's own menu.
		Emulator.pressUntil(-5, "inputDelay", 25);
		// The menu loads its strings (an entry the loader could not serve is empty).
		assertFalse(((String[]) Emulator.get("GameCanvas", "saveNames"))[0].isEmpty());
		Emulator.press(-2);
		Emulator.press(-5);
		// The player's own match is left for him to play (the choice is declined); the others
		// are simulated one by one, and a key leaves the list.
		while (menuState() != 24 && menuState() != 25) {
			// Screen 58 is the choice about the player's own match, which -7 declines.
			Emulator.press(menuState() == 58 ? -7 : 53);
			Thread.sleep(500);
		}
		byte[][] day = ((byte[][][]) Emulator.get("GameCanvas", "squadStats"))[0];
		int tableSize = ((Number) Emulator.get("GameCanvas", "tableSize")).intValue();
		for (byte[] match : day) {
			// A team index equal to tableSize marks the player's match. Its result byte must stay
			// 0, and every other match must be 1.
			boolean own = match[0] == tableSize || match[1] == tableSize;
			assertEquals(own ? 0 : 1, match[2]);
		}
		// Back to the main menus for the other tests.
		Emulator.pressUntil(-7, "inputDelay", 2);
	}
}
