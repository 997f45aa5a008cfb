import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Runs the MIDlet once per test JVM in MicroEmulator's headless host (no window, records in
 * memory) and presses keys on its canvas as the host does.
 */
public class GameHarness {
	private static boolean started;

	public static synchronized void start() throws Exception {
		if (!started) {
			org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "DCTuxedo" });
			started = true;
		}
		waitFor("the sound question", () -> DCTuxedo.smCurrState == 0 && screen() >= 1);
	}

	public static int screen() throws Exception {
		Field field = DCTuxedo.class.getDeclaredField("smCurrScreen");
		field.setAccessible(true);
		return field.getInt(null);
	}

	public static void press(int keyCode) throws Exception {
		Field field = MainCanvas.class.getDeclaredField("instance");
		field.setAccessible(true);
		Object canvas = field.get(null);
		for (String name : new String[] { "KEYPRESSED", "KEYRELEASED" }) {
			Method method = MainCanvas.class.getDeclaredMethod(name, int.class);
			method.setAccessible(true);
			synchronized (canvas) {
				method.invoke(canvas, keyCode);
			}
			Thread.sleep(120);
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (state " + DCTuxedo.smCurrState + ")");
			}
			Thread.sleep(50);
		}
	}
}
