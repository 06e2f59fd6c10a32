import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** A match quit with saving from the in-game menu and continued from the main menu. */
public class ContinueTest {
	@Test(timeout = 300000)
	public void aRunnerOnBaseIsOnThatBaseWhenTheMatchIsContinued() throws Exception {
		MatchMenuTest.inMatch();
		Object runner = MatchMenuTest.runnerOnFirst(1024);
		int player = ((byte[][]) Emulator.get("GameCanvas", "teamStats"))[0][4];
		runner.getClass().getField("playerId").setInt(runner, player);
		Emulator.set("GloftBB08", "paused", Boolean.FALSE);
		// Quit, yes (the match is saved), and from the main menu the exhibition's first entry,
		// continue, to the match's intro and its next batter.
		MatchMenuTest.quitToMainMenu();
		Emulator.press(-5);
		Emulator.pressUntil(0, "inputDelay", 10);
		Emulator.press(-5);
		while (Emulator.value("inputDelay") != 17 || Emulator.value("ballSpeedX") != 16) {
			Emulator.press(-5);
			Thread.sleep(200);
		}
		// The loader rebuilt him, the only runner, in the runners' first slot.
		Object continued = ((Object[]) Emulator.get("GameCanvas", "drawList"))[10];
		assertNotNull(continued);
		assertEquals(player, continued.getClass().getField("playerId").getInt(continued));
		assertEquals(1, continued.getClass().getField("base").getInt(continued));
		assertEquals(128, continued.getClass().getField("progress").getInt(continued));
	}
}
