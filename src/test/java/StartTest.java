import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * Start with sound off, the splash, the main menu and exit.
 */
public class StartTest {
	@Test
	public void soundOffIsSavedAndExitEndsTheMidlet() throws Exception {
		// The right soft key at start turns sound off, and the settings record starts with 0.
		GameHarness.start(GameHarness.RIGHT_SOFT);
		assertEquals(0, MainCanvas.getMusicVolume());
		assertEquals(0, MainCanvas.getEffectVolume());
		byte[] settings = MainCanvas.readRecord("s");
		assertEquals(0, new DataInputStream(new ByteArrayInputStream(settings)).readInt());

		// Any key skips the logos, a second one the warning.
		GameHarness.press(GameHarness.FIRE, GameHarness.FIRE);
		GameHarness.waitForScreen(2);
		assertTrue(MainCanvas.getText(5).length() > 0);

		// Exit asks first; "no" comes back, "yes" tears the MIDlet down.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(3);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(2);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(3);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor("the teardown", () -> GameMidlet.getInstance().stopped);
	}
}
