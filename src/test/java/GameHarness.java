import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Runs the MIDlet in MicroEmulator's headless host (no window, records in memory), as the host
 * starts it, and presses keys on its canvas as the host does. Each test class gets a JVM and so a
 * game of its own.
 */
public class GameHarness {
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;
	public static final int FIRE = -5;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;

	/**
	 * The host is started once per JVM. Later calls reuse the running game.
	 */
	private static boolean started;

	/**
	 * Starts the MIDlet once; the host arguments follow the class name (--propertiesjad FILE).
	 */
	public static synchronized void launch(String... hostArguments) throws Exception {
		if (!started) {
			String[] arguments = new String[hostArguments.length + 3];
			// The system class loader is used so that the game's statics are the same ones the
			// test reads.
			arguments[0] = "--appclassloader";
			arguments[1] = "system";
			arguments[2] = "DCTuxedo";
			System.arraycopy(hostArguments, 0, arguments, 3, hostArguments.length);
			org.microemu.app.Headless.main(arguments);
			started = true;
		}
	}

	/**
	 * Starts the game and answers the sound question with the given soft key.
	 */
	public static void start(int soundAnswer) throws Exception {
		launch();
		// The sound question is screen 1 of state 0.
		waitFor("the sound question", () -> DCTuxedo.smCurrState == 0 && screen() == 1);
		press(soundAnswer);
		waitFor("the splash", () -> DCTuxedo.smCurrState == 2);
	}

	/**
	 * Starts the game with sound and skips the splash to the main menu.
	 */
	public static void toMainMenu() throws Exception {
		start(LEFT_SOFT);
		// Two fires are needed to get past the splash.
		press(FIRE);
		press(FIRE);
		waitForScreen(2);
	}

	/**
	 * Plays for the first time: the intro and the map pan are skipped to the map.
	 */
	public static void toMap() throws Exception {
		toMainMenu();
		press(FIRE);
		// First play goes through state 3, then the map pan (22), then the map (13).
		waitForState(3);
		press(FIRE);
		waitForState(22);
		press(FIRE);
		waitForState(13);
	}

	public static Object get(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	public static int screen() throws Exception {
		return ((Integer) get(DCTuxedo.class, "smCurrScreen")).intValue();
	}

	public static void waitForScreen(int screen) throws Exception {
		waitFor("menu screen " + screen, () -> DCTuxedo.smCurrState == 0 && screen() == screen);
	}

	/**
	 * Waits until the penguin stands on the given map node.
	 */
	public static void waitForNode(int node) throws Exception {
		// smHeroState -1 means the penguin has stopped walking.
		waitFor("the penguin on node " + node, () -> DCTuxedo.smSelectedLevel == node
				&& ((Integer) get(DCTuxedo.class, "smHeroState")).intValue() == -1);
	}

	public static void waitForState(int state) throws Exception {
		waitFor("state " + state, () -> DCTuxedo.smCurrState == state);
	}

	public static void press(int... keyCodes) throws Exception {
		for (int keyCode : keyCodes) {
			key("keyPressed", keyCode);
			key("keyReleased", keyCode);
		}
	}

	public static void hold(int keyCode, int millis) throws Exception {
		key("keyPressed", keyCode);
		// Holding the key lets the game see it down for several frames.
		Thread.sleep(millis);
		key("keyReleased", keyCode);
	}

	private static void key(String event, int keyCode) throws Exception {
		Object canvas = get(MainCanvas.class, "instance");
		Method method = MainCanvas.class.getDeclaredMethod(event, int.class);
		method.setAccessible(true);
		method.invoke(canvas, keyCode);
		// The pause after each event gives the frame loop time to see a press before its release.
		Thread.sleep(150);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition) throws Exception {
		// The wait polls every 40 ms for up to 30 s. On failure the message reports the game
		// state.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (state " + DCTuxedo.smCurrState + ")");
			}
			Thread.sleep(40);
		}
	}
}
