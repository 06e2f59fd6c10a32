import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** The in-game menu of an exhibition match started from the main menu, the player batting first. */
public class MatchMenuTest {
	@ClassRule
	public static final Timeout CLASS_TIMEOUT = Timeout.seconds(600);
	private static boolean started;

	/** Starts the match once: the teams, uniforms, match menu and loading, to the first batter. */
	static void inMatch() throws Exception {
		if (!started) {
			OptionsTest.openExhibitionOptions();
			while (Emulator.value("inputDelay") != 17 || Emulator.value("ballSpeedX") != 16) {
				Emulator.press(-5);
				Thread.sleep(200);
			}
			started = true;
		}
	}

	/** Opens the in-game menu (left soft key) and the entry of the given string; gives the state left. */
	static int openEntry(int stringId) throws Exception {
		Emulator.pressUntil(-6, "ballSpeedX", 26);
		int left = Emulator.value("ballSpeedY");
		String[] entries = (String[]) Emulator.get("GameCanvas", "saveNames");
		int row = Arrays.asList(entries).indexOf(Emulator.call("getString", stringId));
		for (int i = 0; i < row; i++) {
			Emulator.press(-2);
		}
		Emulator.press(-5);
		return left;
	}

	/** Puts a runner of the batting side on first, running at the given speed, and pauses the game. */
	static Object runnerOnFirst(int speed) throws Exception {
		Emulator.set("GloftBB08", "paused", Boolean.TRUE);
		Thread.sleep(200);
		Class<?> unit = Emulator.start().getClass().getClassLoader().loadClass("Sprite2");
		return unit.getConstructor(int.class, int.class, int.class, int.class, int.class, boolean.class, boolean.class)
				.newInstance(10, 0, 0, 1, speed, true, true);
	}

	@AfterClass
	public static void quitToMainMenu() throws Exception {
		if (started) {
			openEntry(15532041);
			Emulator.press(-2);
			Emulator.press(-5);
			Emulator.pressUntil(0, "inputDelay", 2);
		}
	}

	@Test(timeout = 240000)
	public void theInGameOptionsReturnToTheMenu() throws Exception {
		inMatch();
		int left = openEntry(15466496);
		Emulator.pressUntil(0, "ballSpeedX", 31);
		Emulator.press(-7);
		Emulator.pressUntil(0, "ballSpeedX", 26);
		// The first entry goes back to play.
		Emulator.press(-5);
		Emulator.pressUntil(0, "ballSpeedX", left);
	}

	@Test(timeout = 240000)
	public void aPinchRunnerIsSavedAtTheRunnersLineUpSlot() throws Exception {
		inMatch();
		// A runner on first, the fifth in the batting order.
		Object runner = runnerOnFirst(0);
		Class<?> unit = runner.getClass();
		byte[] order = ((byte[][]) Emulator.get("GameCanvas", "teamStats"))[0];
		unit.getField("order").setInt(runner, 4);
		unit.getField("playerId").setInt(runner, order[4]);
		byte[] lineUp = ((byte[]) Emulator.get("GameCanvas", "penaltyOrder")).clone();
		int batter = ((byte[]) Emulator.get("GameCanvas", "pathFlags"))[0];
		int bench = ((byte[][]) Emulator.get("GameCanvas", "teamSkills"))[0][0];
		Emulator.set("GloftBB08", "paused", Boolean.FALSE);
		// The runner, the first bench player, and yes.
		openEntry(15532040);
		Emulator.pressUntil(0, "ballSpeedX", 29);
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.press(-2);
		Emulator.press(-5);
		Emulator.pressUntil(0, "ballSpeedX", 34);
		byte[] saved = (byte[]) Emulator.get("GameCanvas", "penaltyOrder");
		assertEquals(bench, saved[4]);
		assertEquals(lineUp[batter], saved[batter]);
	}

	@Test(timeout = 240000)
	public void aRunnerSentFromTheRunnersMenuIsPickedOff() throws Exception {
		inMatch();
		runnerOnFirst(1024);
		int outs = Emulator.value("pageIndex");
		Emulator.set("GloftBB08", "paused", Boolean.FALSE);
		// Before the pitch (past the line-up screen, 34, that a substitution leaves) the runners'
		// menu: # sends the runner on first, fire confirms. The computer's pitcher throws to
		// second ahead of him: out, and the out call.
		while (Emulator.value("ballSpeedX") != 6) {
			if (Emulator.value("ballSpeedX") == 34) {
				Emulator.press(-5);
			}
			Thread.sleep(50);
		}
		Emulator.press(35);
		Emulator.press(-5);
		Emulator.pressUntil(0, "pageIndex", outs + 1);
		assertEquals(2, Emulator.value("scrollY"));
	}
}
