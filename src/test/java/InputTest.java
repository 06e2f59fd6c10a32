/*
 * Checks readInput with the frame loop paused, sending key events straight to the canvas and
 * reading GameCanvas bit masks: a press and a release within one read both show, in cornerCount
 * and wallLeft, while a held key drops out of cornerCount after its first read and stays in
 * wallRight until released.
 */
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Key events reach the frame as press edges, release edges and held keys. */
public class InputTest {
	/**
	 * Bit 22 (1 << 22), the bit these tests expect for key code -5.
	 */
	static final int FIRE = 4194304;
	static final int KEY_2 = 8;

	@BeforeClass
	public static void pauseGame() throws Exception {
		// The frame loop is stopped first, so its own reads cannot take the edges before the
		// test's readInput call does.
		Emulator.pause(true);
		Emulator.call("resetInputFlags");
	}

	@AfterClass
	public static void resumeGame() throws Exception {
		Emulator.pause(false);
	}

	static int mask(String name) throws Exception {
		return ((Integer) Emulator.get("GameCanvas", name)).intValue();
	}

	@Test(timeout = 120000)
	public void pressAndReleaseInOneFrameBothShow() throws Exception {
		Emulator.key("keyPressed", -5);
		Emulator.key("keyReleased", -5);
		Emulator.call("readInput");
		assertEquals(FIRE, mask("cornerCount") & FIRE);
		assertEquals(FIRE, mask("wallLeft") & FIRE);
		assertEquals(0, mask("wallRight") & FIRE);
	}

	@Test(timeout = 120000)
	public void heldKeyCarriesOverFrames() throws Exception {
		Emulator.key("keyPressed", 50);
		Emulator.call("readInput");
		Emulator.call("readInput");
		assertEquals(0, mask("cornerCount") & KEY_2);
		assertEquals(KEY_2, mask("wallRight") & KEY_2);
		Emulator.key("keyReleased", 50);
		Emulator.call("readInput");
		assertEquals(0, mask("wallRight") & KEY_2);
	}
}
