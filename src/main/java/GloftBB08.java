import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: it makes the game canvas and hands the frame loop to the display. */
public final class GloftBB08 extends MIDlet {
	public static GloftBB08 instance;
	public static Display display;
	public static boolean paused;
	// Set while the application manager has paused the game; no sound starts meanwhile.
	public static boolean interrupted;
	private static GameCanvas canvas;

	public GloftBB08() {
		instance = this;
	}

	protected void startApp() {
		// Cleared on every start or resume so sounds can start again.
		interrupted = false;
		display = Display.getDisplay(this);
		// The canvas starts its frame loop when it is made; a resume restarts it.
		if (canvas == null) {
			canvas = new GameCanvas();
		} else {
			canvas.startFrameLoop();
		}
	}

	// The run loop goes on while paused: it saves the game on its next pass.
	protected void pauseApp() {
		paused = true;
		interrupted = true;
		GameCanvas.softKeysSwapped = true;
	}

	public void destroyApp(boolean unconditional) {
		// notifyDestroyed tells the application manager the MIDlet is finished; destroyApp's
		// unconditional flag is not consulted.
		instance = null;
		notifyDestroyed();
	}
}
