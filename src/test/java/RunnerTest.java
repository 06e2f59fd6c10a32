/*
 * Builds runners as Sprite2 objects in a fresh 16-slot drawList with the frame loop paused. It
 * drives their setStat, setDirection and update calls, and GameCanvas methods such as
 * saveBestSlots, resetSprites, drawWipeIn and advanceRound, directly, then checks bases, progress,
 * flags and counters. Each test sets the GameCanvas fields it needs; drawList and soundEnabled are
 * saved and restored around every test, and some tests put back other fields they replace
 * themselves. In these assertions progress counts 128 per base: 128 on first, 256 on second, 384
 * on third.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runners on the bases, as a hit's play keeps them: the game object and the play code together. */
public class RunnerTest {
	/**
	 * drawList and soundEnabled as the game had them, put back by resumeGame after each test.
	 */
	private Object savedList;
	private Object savedSide;
	private Class<?> unit;

	@Before
	public void pauseGame() throws Exception {
		Emulator.pause(true);
		unit = Emulator.start().getClass().getClassLoader().loadClass("Sprite2");
		savedList = Emulator.get("GameCanvas", "drawList");
		savedSide = Emulator.get("GameCanvas", "soundEnabled");
		// Every test starts from an empty list, so only the objects it builds are in it.
		Emulator.set("GameCanvas", "drawList", Array.newInstance(unit, 16));
		Emulator.set("GameCanvas", "soundEnabled", Boolean.TRUE);
	}

	@After
	public void resumeGame() throws Exception {
		Emulator.set("GameCanvas", "drawList", savedList);
		Emulator.set("GameCanvas", "soundEnabled", savedSide);
		Emulator.pause(false);
	}

	/**
	 * Every runner in these tests is kind 10, with the fifth argument 0 and both flags true; only
	 * the position and base vary.
	 */
	private Object runner(int x, int y, int base) throws Exception {
		Constructor<?> make = unit.getConstructor(int.class, int.class, int.class, int.class, int.class, boolean.class,
				boolean.class);
		return make.newInstance(10, x, y, base, 0, true, true);
	}

	private int value(Object runner, String name) throws Exception {
		return unit.getField(name).getInt(runner);
	}

	/**
	 * A new match's counters (resetTurnState), the players' tables a run or an out writes, and
	 * the animation of the safe/out call.
	 */
	private void newMatch() throws Exception {
		// resetTurnState resets the match counters, and the replaced tables are all zero: 14 ints,
		// 40 rows of 29 shorts and 18 rows of 27 shorts, with only pitcher row 0, entry 6 set to
		// 1.
		Emulator.call("resetTurnState");
		Emulator.set("GameCanvas", "scrollOffsets", new int[14]);
		Emulator.set("GameCanvas", "textOffsets", new short[40][29]);
		short[][] pitchers = new short[18][27];
		pitchers[0][6] = 1;
		Emulator.set("GameCanvas", "textLengths", pitchers);
		Emulator.set("GameCanvas", "teamNames", new String[2]);
		Emulator.set("GameCanvas", "lineupOrder", new byte[2]);
	}

	@Test(timeout = 120000)
	public void theBatterAtHomeIsNotSavedWithTheRunnersOnBase() throws Exception {
		// eventTeams and eventPlayers are swapped for three-byte arrays and restored at the end,
		// so saveBestSlots writes into the test's arrays.
		Object teams = Emulator.get("GameCanvas", "eventTeams");
		Object players = Emulator.get("GameCanvas", "eventPlayers");
		Emulator.set("GameCanvas", "eventTeams", new byte[3]);
		Emulator.set("GameCanvas", "eventPlayers", new byte[3]);
		Object second = runner(0, 0, 2);
		Object batter = runner(80640, 57600, 0);
		// A runner built at the home position with base 0 reads base 4, the batter.
		assertEquals(4, value(batter, "base"));
		// saveBestSlots fills eventTeams by base, index base minus 1: 0 for the empty first and
		// third, the runner's slot for second, and nothing for the batter at home.
		Emulator.call("saveBestSlots");
		byte[] saved = (byte[]) Emulator.get("GameCanvas", "eventTeams");
		assertEquals(0, saved[0]);
		assertEquals(value(second, "slot"), saved[1]);
		assertEquals(0, saved[2]);
		// runnerCount is 2, counting both objects built, the batter included.
		assertEquals(2, ((Number) Emulator.get("Sprite2", "runnerCount")).intValue());
		Emulator.set("GameCanvas", "eventTeams", teams);
		Emulator.set("GameCanvas", "eventPlayers", players);
	}

	@Test(timeout = 120000)
	public void aRunnerSentOnStopsAtTheNextBase() throws Exception {
		Object first = runner(0, 0, 1);
		// The top rating, 31, makes him as fast as a runner can be.
		unit.getMethod("setStat", int.class).invoke(first, 31);
		// Direction 1 sends him forward, so targetBase becomes his base plus 1: 1 to 2.
		unit.getMethod("setDirection", int.class).invoke(first, 1);
		assertEquals(2, value(first, "targetBase"));
		Method update = unit.getMethod("update");
		// Up to 200 updates until progress reaches 256, second base; the cap ends the test if he
		// never gets there.
		for (int i = 0; i < 200 && value(first, "progress") < 256; i++) {
			update.invoke(first);
		}
		assertEquals(256, value(first, "progress"));
		assertEquals(2, value(first, "base"));
		// Arrived, he stops: state is 0, and one more update leaves progress at 256 rather than
		// carrying him on toward third.
		assertEquals(0, value(first, "state"));
		update.invoke(first);
		assertEquals(256, value(first, "progress"));
	}

	@Test(timeout = 120000)
	public void aForcedRunScoresOnceTheRunnersBehindItAreSafe() throws Exception {
		newMatch();
		// Bases loaded, two out: the batter's ball is down and he and the three runners he forces
		// run; the runner from third is home before the slow batter is safe at first.
		Emulator.set("GameCanvas", "pageIndex", Integer.valueOf(2));
		// The batter at the home position, then runners on first, second and third.
		Object[] runners = { runner(80640, 57600, 0), runner(0, 0, 1), runner(0, 0, 2), runner(0, 0, 3) };
		// The batter is both eventObject and leadObject, as in LaunchTest's hit.
		Emulator.set("GameCanvas", "eventObject", runners[0]);
		Emulator.set("GameCanvas", "leadObject", runners[0]);
		Emulator.set("Sprite2", "roundActive", Boolean.TRUE);
		Method update = unit.getMethod("update");
		for (Object r : runners) {
			// A rating of 0 for the batter against 31 for each forced runner makes the batter the
			// last to be safe.
			unit.getMethod("setStat", int.class).invoke(r, r == runners[0] ? 0 : 31);
			unit.getMethod("setDirection", int.class).invoke(r, 1);
		}
		// A fixed 300 rounds, each updating all four in list order, with no early stop.
		for (int i = 0; i < 300; i++) {
			for (Object r : runners) {
				update.invoke(r);
			}
		}
		// The value of awayScore indexes eventTimes, which must hold the one run; runners[3], the
		// runner from third, must also carry flag 0x2000.
		int side = ((Number) Emulator.get("GameCanvas", "awayScore")).intValue();
		assertEquals(1, ((short[]) Emulator.get("GameCanvas", "eventTimes"))[side]);
		assertEquals(0x2000, value(runners[3], "flags") & 0x2000);
		// leadObject still points at this test's batter, so it is nulled rather than restored.
		Emulator.set("GameCanvas", "leadObject", null);
	}

	/** With the given outs, a runner running from first to second and the ball thrown to second ahead of him. */
	private Object throwToSecondAheadOfARunner(int outs) throws Exception {
		newMatch();
		Emulator.set("GameCanvas", "pageIndex", Integer.valueOf(outs));
		// The pitcher (the ball goes back to him) and a runner running from first to second.
		unit.getConstructor(int.class, int.class, int.class, int.class, int.class, boolean.class, boolean.class)
				.newInstance(1, 80640, 48256, 0, 0, true, true);
		Object first = runner(0, 0, 1);
		unit.getMethod("setStat", int.class).invoke(first, 31);
		unit.getMethod("setDirection", int.class).invoke(first, 1);
		// One update sets him running before the ball is thrown.
		unit.getMethod("update").invoke(first);
		Object ball = Emulator.get("GameCanvas", "thirdObject");
		unit.getMethod("spawnAt", int.class, int.class).invoke(ball, 80640, 39040);
		unit.getField("state").setInt(ball, 10);
		unit.getField("flags").setInt(ball, 0x100);
		Emulator.set("Sprite2", "throwBase", Integer.valueOf(2));
		// One ball update, state 10 with flag 0x100 and throwBase 2, plays the throw to second
		// while the runner, updated only once, is still between bases; reset then readies the ball
		// again.
		unit.getMethod("update").invoke(ball);
		unit.getMethod("reset").invoke(ball);
		return first;
	}

	@Test(timeout = 120000)
	public void noOneIsPutOutAfterTheThirdOut() throws Exception {
		// With three outs already, pageIndex stays at 3 and the runner gets no 0x2000 flag.
		Object first = throwToSecondAheadOfARunner(3);
		assertEquals(3, ((Number) Emulator.get("GameCanvas", "pageIndex")).intValue());
		assertEquals(0, value(first, "flags") & 0x2000);
	}

	@Test(timeout = 120000)
	public void aRunnerPutOutBetweenBasesIsNotBroughtBackByTheNextBatter() throws Exception {
		// With no outs the throw puts him out, and flag 0x2000 is set.
		Object first = throwToSecondAheadOfARunner(0);
		assertEquals(0x2000, value(first, "flags") & 0x2000);
		// The next batter's reset (a walk's) forces on only runners still in play.
		Emulator.call("resetSprites");
		// After resetSprites he keeps 0x2000 and sits in state 0 instead of being forced on, and
		// runnerCount reads 1.
		assertEquals(0x2000, value(first, "flags") & 0x2000);
		assertEquals(0, value(first, "state"));
		assertEquals(1, ((Number) Emulator.get("Sprite2", "runnerCount")).intValue());
	}

	@Test(timeout = 120000)
	public void aRunnerPutOutLeavesTheFieldWhenThePlayEnds() throws Exception {
		Object out = throwToSecondAheadOfARunner(1);
		// A second runner on first, built after the out, who must still be in the list after the
		// wipe.
		Object first = runner(0, 0, 1);
		// The result's wipe (state 63) ends the play: the runner put out leaves his slot (the
		// pinch runner's list and a home run's runs read the slots), the runner on first stays.
		Object state = Emulator.get("GameCanvas", "ballSpeedX");
		Emulator.set("GameCanvas", "heldObject", null);
		Emulator.set("GameCanvas", "pendingState", Integer.valueOf(0));
		Emulator.set("GameCanvas", "ballX", Integer.valueOf(2));
		Emulator.call("drawWipeIn");
		Object[] list = (Object[]) Emulator.get("GameCanvas", "drawList");
		// The slot read from the runner put out now holds null, while first's slot still holds
		// first.
		assertEquals(null, list[value(out, "slot")]);
		assertEquals(first, list[value(first, "slot")]);
		Emulator.set("GameCanvas", "ballSpeedX", state);
	}

	@Test(timeout = 120000)
	public void aOneInningMatchEndsWithTheVisitorsAheadAfterTheBottomHalf() throws Exception {
		newMatch();
		// The innings setting, lineHeight as OptionsTest reads it, is set to 1 and restored at the
		// end.
		Object innings = Emulator.get("GameCanvas", "lineHeight");
		Emulator.set("GameCanvas", "lineHeight", Integer.valueOf(1));
		Emulator.set("GameCanvas", "pageCount", Integer.valueOf(2));
		Emulator.set("GameCanvas", "pageIndex", Integer.valueOf(2));
		// The visitors (fielding in the bottom half, homeScore) lead 1-0 when its third out is made.
		Emulator.set("GameCanvas", "homeScore", Integer.valueOf(0));
		Emulator.set("GameCanvas", "awayScore", Integer.valueOf(1));
		((short[]) Emulator.get("GameCanvas", "eventTimes"))[0] = 1;
		// Reached through getMethod, so advanceRound must be public; formationChanged turning TRUE
		// is the end the test expects, and it is reset to FALSE afterwards.
		Emulator.start().getClass().getClassLoader().loadClass("GameCanvas").getMethod("advanceRound", boolean.class)
				.invoke(null, Boolean.FALSE);
		assertEquals(Boolean.TRUE, Emulator.get("GameCanvas", "formationChanged"));
		Emulator.set("GameCanvas", "lineHeight", innings);
		Emulator.set("GameCanvas", "formationChanged", Boolean.FALSE);
	}

	@Test(timeout = 120000)
	public void aWalkForcesOnOnlyTheRunnersBehindIt() throws Exception {
		// eventObject is saved because resetSprites puts the walked batter there; pathFlags is
		// swapped for a zeroed two-byte array, and MatchMenuTest reads its byte 0 as the batter.
		Object batter = Emulator.get("GameCanvas", "eventObject");
		Object order = Emulator.get("GameCanvas", "pathFlags");
		Emulator.set("GameCanvas", "pathFlags", new byte[2]);
		Object first = runner(0, 0, 1);
		Object third = runner(0, 0, 3);
		// Only the runner on first gets the top rating; the runner on third keeps 0.
		unit.getMethod("setStat", int.class).invoke(first, 31);
		Emulator.call("resetSprites");
		Object walked = Emulator.get("GameCanvas", "eventObject");
		Emulator.set("Sprite2", "roundReset", Boolean.TRUE);
		Method update = unit.getMethod("update");
		for (int i = 0; i < 300; i++) {
			for (Object r : new Object[] { walked, first, third }) {
				// Objects whose enabled field is false are skipped.
				if (unit.getField("enabled").getBoolean(r)) {
					update.invoke(r);
				}
			}
		}
		// The walk puts the batter on first (128, with flag 4) and forces the runner on first to
		// second (256); the runner on third is not forced, with second empty, and stays at 384.
		assertEquals(128, value(walked, "progress"));
		assertEquals(4, value(walked, "flags") & 4);
		assertEquals(256, value(first, "progress"));
		assertEquals(384, value(third, "progress"));
		Emulator.set("GameCanvas", "eventObject", batter);
		Emulator.set("GameCanvas", "pathFlags", order);
	}
}
