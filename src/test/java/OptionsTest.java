import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** The exhibition's options as a player sets them from the main menu. */
public class OptionsTest {
	/** From the main menu to the exhibition's options; a saved exhibition is left for a new one. */
	static void openExhibitionOptions() throws Exception {
		Emulator.awaitMainMenu();
		Emulator.press(-5);
		while (Emulator.value("inputMode") != 3) {
			int state = Emulator.value("inputDelay");
			// The continue / new game list (10) and the overwrite prompt (17): the second entry.
			if (state == 10 || state == 17) {
				Emulator.press(-2);
				Emulator.press(-5);
				// Waits for the state to change, so one step and fire are not taken twice on the
				// same screen.
				while (Emulator.value("inputDelay") == state) {
					Thread.sleep(50);
				}
			}
			Thread.sleep(50);
		}
		Emulator.pressUntil(0, "inputDelay", 9);
	}

	@Test(timeout = 240000)
	public void theInningsRowShowsTheInningsInForce() throws Exception {
		openExhibitionOptions();
		for (int i = 0; i < 4; i++) {
			// Confirmed unchanged, the options keep the innings in force: each of the four values.
			int innings = Emulator.value("lineHeight");
			Emulator.press(-5);
			Emulator.pressUntil(0, "inputDelay", 11);
			assertEquals(innings, Emulator.value("lineHeight"));
			// Back to the options: the innings row's next value is put in force.
			Emulator.pressUntil(-7, "inputDelay", 9);
			// Two rows down to the innings row, -4 to move its value, fire to put it in force.
			Emulator.press(-2);
			Emulator.press(-2);
			Emulator.press(-4);
			Emulator.press(-5);
			Emulator.pressUntil(0, "inputDelay", 11);
			Emulator.pressUntil(-7, "inputDelay", 9);
		}
		Emulator.pressUntil(-7, "inputDelay", 2);
	}

	/** A track (the music row's 21) stopped, as a quit match stops the music, plays when asked again. */
	@Test(timeout = 240000)
	public void aTrackStoppedAndAskedForAgainPlays() throws Exception {
		Emulator.pause(true);
		Method playTrack = Emulator.start().getClass().getClassLoader().loadClass("GameCanvas")
				.getDeclaredMethod("playTrack", int.class, boolean.class);
		playTrack.setAccessible(true);
		// gameState holds the music volume here; it is put back at the end.
		int music = Emulator.value("gameState");
		Emulator.call("setMusicVolume", 100);
		playTrack.invoke(null, Integer.valueOf(21), Boolean.TRUE);
		Emulator.call("stopPlayersSafely");
		playTrack.invoke(null, Integer.valueOf(21), Boolean.TRUE);
		// The second request must play although the same track was just stopped.
		assertEquals(Boolean.TRUE, Emulator.call("isTrackPlaying", 21));
		Emulator.call("stopPlayersSafely");
		Emulator.call("setMusicVolume", music);
		Emulator.pause(false);
	}
}
