/*
 * Plays a hit ball through Sprite2.update by hand, with the frame loop paused and the GameCanvas
 * fields the flight reads replaced, to show that the swing's frame within the timing window 20..23
 * decides the hit: at 21 the ball leaves play with the camera locked, at 23 it stays in the park.
 * Each replaced field is saved before a test and put back after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The hit ball leaves home plate as the swing sends it (Sprite2.update, state 9, as GameCanvas.updateHitTransition sets it). */
public class LaunchTest {
	/**
	 * Every GameCanvas field that hit() or the assertions change; pauseGame saves each one and
	 * resumeGame puts each back by the same index.
	 */
	private static final String[] KEPT = { "drawList", "textOffsets", "leadObject", "eventObject", "thirdObject", "cameraYPath",
			"pathFlags", "soundEnabled", "cameraLocked" };
	private final Object[] saved = new Object[KEPT.length];
	private Class<?> unit;

	@Before
	public void pauseGame() throws Exception {
		Emulator.pause(true);
		unit = Emulator.start().getClass().getClassLoader().loadClass("Sprite2");
		for (int i = 0; i < KEPT.length; i++) {
			saved[i] = Emulator.get("GameCanvas", KEPT[i]);
		}
	}

	@After
	public void resumeGame() throws Exception {
		for (int i = 0; i < KEPT.length; i++) {
			Emulator.set("GameCanvas", KEPT[i], saved[i]);
		}
		Emulator.pause(false);
	}

	/** A strong batter's hit (ratings 11 and 12 at their top, 31) off a swing at frame swingAt of the window 20..23. */
	private Object hit(int swingAt) throws Exception {
		Constructor<?> make = unit.getConstructor(int.class, int.class, int.class, int.class, int.class, boolean.class, boolean.class);
		Emulator.set("GameCanvas", "drawList", Array.newInstance(unit, 16));
		// One object of each kind from 1 to 9 is built at one point, ahead of the batter (kind 14)
		// and the ball (kind 0).
		for (int kind = 1; kind <= 9; kind++) {
			make.newInstance(kind, 80640, 40000, 0, 0, false, true);
		}
		short[][] ratings = new short[40][29];
		// Only player 0's ratings 11 and 12 are nonzero; every other entry of the 40 by 29 table
		// is 0.
		ratings[0][11] = ratings[0][12] = 31;
		Emulator.set("GameCanvas", "textOffsets", ratings);
		Object batter = make.newInstance(14, 4480, 19840, 0, 0, false, false);
		Emulator.set("GameCanvas", "leadObject", batter);
		Emulator.set("GameCanvas", "eventObject", batter);
		Emulator.set("GameCanvas", "cameraYPath", new int[14]);
		Emulator.set("GameCanvas", "pathFlags", new byte[2]);
		Emulator.set("GameCanvas", "soundEnabled", Boolean.FALSE);
		Emulator.set("Sprite2", "timingStart", Integer.valueOf(20));
		Emulator.set("Sprite2", "timingEnd", Integer.valueOf(23));
		Emulator.set("Sprite2", "swingAt", Integer.valueOf(swingAt));
		// 240 << 3 is 1920.
		Emulator.set("Sprite2", "scrollStep", Integer.valueOf(240 << 3));
		Object ball = make.newInstance(0, 80640, 57600, 0, 0, true, true);
		Emulator.set("GameCanvas", "thirdObject", ball);
		// Made ready as the pitch makes it (Sprite2.pitch), then hit.
		unit.getMethod("reset").invoke(ball);
		unit.getField("state").setInt(ball, 9);
		// Played until it comes down in the park or GameCanvas.startHomeRun takes it off (a home run).
		for (int i = 0; i < 200 && unit.getField("distance").getInt(ball) == 0 && unit.getField("visible").getBoolean(ball); i++) {
			unit.getMethod("update").invoke(ball);
		}
		return ball;
	}

	@Test(timeout = 120000)
	public void aWellTimedSwingClearsTheFenceAndALateOneDoesNot() throws Exception {
		Object middle = hit(21);
		assertFalse(unit.getField("visible").getBoolean(middle));
		assertTrue(((Boolean) Emulator.get("GameCanvas", "cameraLocked")).booleanValue());
		Emulator.set("GameCanvas", "cameraLocked", Boolean.FALSE);
		Object late = hit(23);
		assertTrue(unit.getField("visible").getBoolean(late));
		// Beyond staying visible, the late ball's resting point must scale to 127 through
		// GameCanvas.scaleValue.
		assertEquals(127, ((Integer) Emulator.call("scaleValue", unit.getField("x").getInt(late), unit.getField("y").getInt(late))).intValue());
	}
}
