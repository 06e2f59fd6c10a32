import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** The in-game menu of an exhibition match started from the main menu, the player batting first. */
public class MatchMenuTest {
	@ClassRule
	public static final Timeout CLASS_TIMEOUT = Timeout.seconds(600);
	/**
	 * Shared by every test in the JVM, ContinueTest's too, so a test runs in the match the earlier
	 * ones left.
	 */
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
		// Read once the menu is open: ballSpeedY then holds the state the menu returns to.
		int left = Emulator.value("ballSpeedY");
		String[] entries = (String[]) Emulator.get("GameCanvas", "saveNames");
		// The row is found by the entry's text, so a reordered menu still works; a text not listed
		// gives -1, no step is made and the first entry is taken.
		int row = Arrays.asList(entries).indexOf(Emulator.call("getString", stringId));
		for (int i = 0; i < row; i++) {
			Emulator.press(-2);
		}
		Emulator.press(-5);
		return left;
	}

	/**
	 * Pauses the game and puts a runner of the batting side on first (the only one on base),
	 * standing there as the loader rebuilds a saved runner, running at the given speed.
	 */
	static Object runnerOnFirst(int speed) throws Exception {
		Emulator.set("GloftBB08", "paused", Boolean.TRUE);
		Thread.sleep(200);
		// Flyers are cleared first, so the runner made here is the only one on base.
		Emulator.call("clearFlyers");
		Class<?> unit = Emulator.start().getClass().getClassLoader().loadClass("Sprite2");
		Object runner = unit.getConstructor(int.class, int.class, int.class, int.class, int.class, boolean.class, boolean.class)
				.newInstance(10, 0, 0, 1, speed, true, true);
		// Flag 4 makes him stand on base as a rebuilt runner does; RunnerTest's walked batter at
		// first has it too.
		unit.getField("flags").setInt(runner, 4);
		return runner;
	}

	/** Unpauses the game and waits for the runners' menu before the computer's pitch. */
	static void awaitRunnersMenu() throws Exception {
		Emulator.set("GloftBB08", "paused", Boolean.FALSE);
		// Past the line-up screen (34) that a substitution leaves.
		while (Emulator.value("ballSpeedX") != 6) {
			if (Emulator.value("ballSpeedX") == 34) {
				Emulator.press(-5);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * From the in-game menu, puts the first bench player in for the first runner listed: the
	 * runner, the bench player, and yes; waits for the line-up screen.
	 */
	static void pinchRunForTheFirstRunner() throws Exception {
		openEntry(15532040);
		// Fire picks the runner, fire the first bench player, then one step down to yes and fire.
		Emulator.pressUntil(0, "ballSpeedX", 29);
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.press(-2);
		Emulator.press(-5);
		Emulator.pressUntil(0, "ballSpeedX", 34);
	}

	static int pitcherState() throws Exception {
		Object pitcher = Emulator.get("GameCanvas", "secondObject");
		return pitcher.getClass().getField("state").getInt(pitcher);
	}

	@AfterClass
	public static void quitToMainMenu() throws Exception {
		if (started) {
			// Quit, one step down to yes, which saves, and fire; then the wait for the main menu,
			// state 2.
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
		// The menu goes back to the state read when it opened.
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
		// pathFlags[0] is the batter's slot; his entry in the saved line-up must not change.
		int batter = ((byte[]) Emulator.get("GameCanvas", "pathFlags"))[0];
		int bench = ((byte[][]) Emulator.get("GameCanvas", "teamSkills"))[0][0];
		Emulator.set("GloftBB08", "paused", Boolean.FALSE);
		pinchRunForTheFirstRunner();
		byte[] saved = (byte[]) Emulator.get("GameCanvas", "penaltyOrder");
		assertEquals(bench, saved[4]);
		assertEquals(lineUp[batter], saved[batter]);
	}

	@Test(timeout = 240000)
	public void aRunnerSentFromTheRunnersMenuStealsOnThePitch() throws Exception {
		inMatch();
		// A slow runner: still running when the pitch is settled.
		Object runner = runnerOnFirst(256);
		// pageIndex counts outs; each out test waits for it to rise by one.
		int outs = Emulator.value("pageIndex");
		awaitRunnersMenu();
		// # sends the runner on first, fire confirms; the pitch is taken. He stays on first
		// through the wait and goes on the pitch; the catcher throws to second ahead of him: out,
		// and the out call.
		Emulator.press(35);
		Emulator.press(-5);
		// Until the pitcher reaches state 2 the runner must stay at progress 128, on first.
		for (int progress = 128; pitcherState() != 2; progress = runner.getClass().getField("progress").getInt(runner)) {
			assertEquals(128, progress);
			Thread.sleep(10);
		}
		Emulator.pressUntil(0, "pageIndex", outs + 1);
		assertEquals(2, Emulator.value("scrollY"));
		assertEquals(2, runner.getClass().getField("base").getInt(runner));
	}

	@Test(timeout = 240000)
	public void aRunnerRunningEarlyInTheWaitIsPickedOff() throws Exception {
		inMatch();
		Object runner = runnerOnFirst(1024);
		int outs = Emulator.value("pageIndex");
		awaitRunnersMenu();
		Emulator.press(-5);
		// He runs for second at the start of the pitch wait: the computer's pitcher throws there
		// ahead of him before the pitch.
		while (Emulator.value("ballSpeedX") != 7) {
			Thread.sleep(5);
		}
		runner.getClass().getMethod("setDirection", int.class).invoke(runner, 1);
		while (Emulator.value("pageIndex") == outs) {
			// The pickoff must come before the pitcher reaches state 2.
			assertNotEquals(2, pitcherState());
			Thread.sleep(10);
		}
		assertEquals(2, Emulator.value("scrollY"));
	}

	@Test(timeout = 300000)
	public void aNewMatchStartsAfterAMatchQuitWithARunnerChosen() throws Exception {
		inMatch();
		runnerOnFirst(1024);
		awaitRunnersMenu();
		// # chooses the runner on first; the match is quit before the pitch, and a new one started.
		Emulator.press(35);
		quitToMainMenu();
		// Cleared so that inMatch starts a new match, taking the new game over the saved one.
		started = false;
		inMatch();
	}

	@Test(timeout = 240000)
	public void theCardBeforeThePitchEndsByItselfWithNoRunnerOn() throws Exception {
		inMatch();
		Emulator.set("GloftBB08", "paused", Boolean.TRUE);
		Thread.sleep(200);
		Emulator.call("clearFlyers");
		Emulator.set("GameCanvas", "spawnIndex", Integer.valueOf(0));
		// Come from a state that counted on (the derby's result, 22): the runners' menu with no
		// runner goes to the 40-tick card, and the card to the pitch wait, with no key.
		Emulator.set("GameCanvas", "ballX", Integer.valueOf(596));
		Emulator.set("GameCanvas", "ballSpeedX", Integer.valueOf(6));
		Emulator.set("GloftBB08", "paused", Boolean.FALSE);
		// Up to 100 × 100 ms = 10 s for the card to end by itself; no key is pressed.
		for (int i = 0; i < 100 && Emulator.value("ballSpeedX") != 7; i++) {
			Thread.sleep(100);
		}
		assertEquals(7, Emulator.value("ballSpeedX"));
	}
}
