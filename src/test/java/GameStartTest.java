import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in MicroEmulator's headless display, as the README's headless start does. The
 * emulator loads the game's classes through its own class loader, so the game's state is read
 * from the classes that the running MIDlet uses.
 */
public class GameStartTest {
	static Object gameField(MIDlet midlet, String name) throws Exception {
		Field field = midlet.getClass().getClassLoader().loadClass("GameCanvas").getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	@Test(timeout = 120000)
	public void frameLoopMovesOnFromLoading() throws Exception {
		Thread emulator = new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "GloftBB08" });
			}
		});
		emulator.setDaemon(true);
		emulator.start();
		MIDlet midlet;
		while ((midlet = MIDletBridge.getCurrentMIDlet()) == null) {
			Thread.sleep(50);
		}
		// Screen type 1 runs loadResources on the first frame, which hands on to type 2, the menus.
		while (((Number) gameField(midlet, "inputMode")).intValue() != 2) {
			Thread.sleep(50);
		}
		assertNotNull(((Object[]) gameField(midlet, "resources"))[231]);
	}
}
