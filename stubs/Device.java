import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the operator link service ("more games") that the game was built with, which no
 * registry serves and which is not rebuilt here. The game asks it at start-up whether it has a
 * link to offer. If it has one, the main menu lists its entry (entry 4). Choosing that entry
 * sets exitUrl, and the frame loop then ends the game. This stand-in has no link to offer:
 * supported stays false, so the entry is never listed, and exitUrl stays null.
 */
public class Device {
	/** True when there is a link to offer. The main menu lists its entry only then. */
	public static boolean supported;
	/** The link chosen in the main menu. It is null until then, and a non-null value ends the game. */
	public static String exitUrl;

	/** Called once at start-up (loadDeviceState). The stand-in has nothing to read. */
	public static void init(MIDlet midlet) {
		supported = false;
		exitUrl = null;
	}
}
