import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** A match quit with saving from the in-game menu and continued from the main menu. */
public class ContinueTest {
	/**
	 * Puts the player at the given line-up slot on first, quits with saving, continues the match to
	 * its next batter and gives the runner the loader rebuilt in the runners' first slot.
	 */
	private static Object continueWithARunnerOnFirst(int slot) throws Exception {
		MatchMenuTest.inMatch();
		Object runner = MatchMenuTest.runnerOnFirst(1024);
		// Row 0 of teamStats, indexed by line-up slot, gives the player id the runner is given, so
		// the rebuilt runner can be matched to him by id.
		int player = ((byte[][]) Emulator.get("GameCanvas", "teamStats"))[0][slot];
		runner.getClass().getField("playerId").setInt(runner, player);
		// Unpaused before quitting, because the menus are driven by key presses that only the
		// running frame loop handles.
		Emulator.set("GloftBB08", "paused", Boolean.FALSE);
		// Quit, yes (the match is saved), and from the main menu the exhibition's first entry,
		// continue, to the match's intro and its next batter.
		MatchMenuTest.quitToMainMenu();
		Emulator.press(-5);
		Emulator.pressUntil(0, "inputDelay", 10);
		Emulator.press(-5);
		// Same end condition as MatchMenuTest.inMatch: both values at once mark the match's next
		// batter.
		while (Emulator.value("inputDelay") != 17 || Emulator.value("ballSpeedX") != 16) {
			Emulator.press(-5);
			Thread.sleep(200);
		}
		// Slot 10 of drawList is where the loader rebuilds the first runner; the playerId check
		// shows it is the one saved.
		Object continued = ((Object[]) Emulator.get("GameCanvas", "drawList"))[10];
		assertNotNull(continued);
		assertEquals(player, continued.getClass().getField("playerId").getInt(continued));
		return continued;
	}

	@Test(timeout = 300000)
	public void aRunnerOnBaseIsOnThatBaseWhenTheMatchIsContinued() throws Exception {
		// The loader rebuilt him, the only runner, in the runners' first slot.
		Object continued = continueWithARunnerOnFirst(4);
		assertEquals(1, continued.getClass().getField("base").getInt(continued));
		// Progress runs 128 per base, as in RunnerTest: base 1 is 128, so he stands on first and
		// is not running.
		assertEquals(128, continued.getClass().getField("progress").getInt(continued));
	}

	@Test(timeout = 300000)
	public void aPinchRunnerForARunnerRebuiltByAContinueTakesHisSlot() throws Exception {
		continueWithARunnerOnFirst(4);
		byte[] lineUp = ((byte[]) Emulator.get("GameCanvas", "penaltyOrder")).clone();
		byte[] order = ((byte[][]) Emulator.get("GameCanvas", "teamStats"))[0].clone();
		int bench = ((byte[][]) Emulator.get("GameCanvas", "teamSkills"))[0][0];
		MatchMenuTest.pinchRunForTheFirstRunner();
		// Bench player 0 takes slot 4 in both the saved line-up and the batting order; every other
		// byte must match the copies taken before.
		lineUp[4] = order[4] = (byte) bench;
		assertArrayEquals(lineUp, (byte[]) Emulator.get("GameCanvas", "penaltyOrder"));
		assertArrayEquals(order, ((byte[][]) Emulator.get("GameCanvas", "teamStats"))[0]);
	}
}
