import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Test helper: starts the game once in MicroEmulator's headless display, as the README's headless
 * start does, and reaches the game's classes through the class loader the emulator gave them.
 */
final class Emulator {
	private static MIDlet midlet;

	/**
	 * Synchronized with the null check, so the emulator is started once per JVM and later calls
	 * return the same MIDlet.
	 */
	static synchronized MIDlet start() throws Exception {
		if (midlet == null) {
			Thread emulator = new Thread(new Runnable() {
				public void run() {
					org.microemu.app.Headless.main(new String[] { "GloftBB08" });
				}
			});
			// A daemon thread, so the emulator does not keep the JVM alive when the tests end.
			emulator.setDaemon(true);
			emulator.start();
			// Polls until the emulator has made the MIDlet; field and call rely on midlet being
			// set, so start returns only then.
			while ((midlet = MIDletBridge.getCurrentMIDlet()) == null) {
				Thread.sleep(50);
			}
		}
		return midlet;
	}

	/** Waits until the first frames have loaded the game and handed on to the menus. */
	static void awaitMenus() throws Exception {
		start();
		while (((Number) get("GameCanvas", "inputMode")).intValue() != 2) {
			Thread.sleep(50);
		}
	}

	/** Stops the frame loop's updates, so that a test can call the game's code alone. */
	static void pause(boolean paused) throws Exception {
		awaitMenus();
		set("GloftBB08", "paused", Boolean.valueOf(paused));
		// Lets a frame already under way finish before the caller touches the game's state.
		Thread.sleep(200);
	}

	private static Field field(String className, String name) throws Exception {
		// Looked up through the MIDlet's class loader, so the statics read and written are those
		// of the running game.
		Field field = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static Object get(String className, String name) throws Exception {
		return field(className, name).get(null);
	}

	static void set(String className, String name, Object value) throws Exception {
		field(className, name).set(null, value);
	}

	/** Sends a key event ("keyPressed" or "keyReleased") to the game's canvas. */
	static void key(String event, int keyCode) throws Exception {
		// The canvas is the display's current screen; keyPressed and keyReleased may be protected
		// there, hence setAccessible.
		Object canvas = javax.microedition.lcdui.Display.getDisplay(start()).getCurrent();
		Method method = canvas.getClass().getDeclaredMethod(event, int.class);
		method.setAccessible(true);
		method.invoke(canvas, Integer.valueOf(keyCode));
	}

	/** Presses and releases a key as a player does. */
	static void press(int keyCode) throws Exception {
		for (String event : new String[] { "keyPressed", "keyReleased" }) {
			key(event, keyCode);
			Thread.sleep(100);
		}
	}

	static int value(String name) throws Exception {
		return ((Number) get("GameCanvas", name)).intValue();
	}

	/** Presses the key (none for 0) until the field of GameCanvas holds the value. */
	static void pressUntil(int keyCode, String name, int target) throws Exception {
		while (value(name) != target) {
			// A key code of 0 only waits, for states the game reaches by itself.
			if (keyCode != 0) {
				press(keyCode);
			}
			Thread.sleep(200);
		}
	}

	/** Waits for the main menu (state 2), leaving the title with a key. */
	static void awaitMainMenu() throws Exception {
		awaitMenus();
		// While inputDelay is 0, fire is pressed to leave the title; the wait for 2 then lets any
		// screens in between pass.
		while (value("inputDelay") == 0) {
			press(-5);
			Thread.sleep(500);
		}
		pressUntil(0, "inputDelay", 2);
		Thread.sleep(500);
	}

	/** Calls a static method of GameCanvas that takes only ints. */
	static Object call(String name, int... args) throws Exception {
		// Only int parameters are matched; a method with any other parameter type is not found and
		// getDeclaredMethod throws.
		Class[] types = new Class[args.length];
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = int.class;
			values[i] = Integer.valueOf(args[i]);
		}
		Method method = midlet.getClass().getClassLoader().loadClass("GameCanvas").getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(null, values);
	}
}
