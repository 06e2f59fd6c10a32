import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The resource loader's rules: slots are wanted, loaded from their file, and dropped again. */
public class ResourceLoaderTest {
	@BeforeClass
	public static void pauseGame() throws Exception {
		Emulator.pause(true);
	}

	@AfterClass
	public static void resumeGame() throws Exception {
		Emulator.pause(false);
	}

	static Object[] resources() throws Exception {
		return (Object[]) Emulator.get("GameCanvas", "resources");
	}

	@Test(timeout = 120000)
	public void stringIdsPickSlotAndEntry() throws Exception {
		// A string id is slot << 16 | entry: 231 << 16 | 5 is entry 5 of slot 231.
		assertEquals("231.5", Emulator.call("getString", 231 << 16 | 5));
		// Past the end of a table, and a slot that holds no table: an empty string.
		assertEquals("", Emulator.call("getString", 231 << 16 | 4000));
		assertNull(resources()[133]);
		assertEquals("", Emulator.call("getString", 133 << 16));
	}

	@Test(timeout = 120000)
	public void slotIsLoadedFromItsFileAndDropped() throws Exception {
		// Slot 133 is the 31st entry of file 55: the entries before it are skipped, not read.
		assertNull(resources()[133]);
		// 0 when queued, -2 when the slot is already asked for; finishLoad gives 0 as it loads, -1
		// with nothing queued.
		assertEquals(0, Emulator.call("loadUnit", 133));
		assertEquals(-2, Emulator.call("loadUnit", 133));
		assertEquals(0, Emulator.call("finishLoad"));
		assertTrue(resources()[133] instanceof String[]);
		// The entries before slot 133 in its file stay unloaded.
		assertNull(resources()[132]);
		assertEquals(-1, Emulator.call("finishLoad"));

		// loadHint queues the slot to be dropped, -3 if already asked; the next finishLoad frees
		// it.
		assertEquals(0, Emulator.call("loadHint", 133));
		assertEquals(-3, Emulator.call("loadHint", 133));
		assertEquals(0, Emulator.call("finishLoad"));
		assertNull(resources()[133]);
		assertEquals(-9, Emulator.call("loadUnit", 259));
	}
}
