import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The trial under the JAD properties DCHOC-10 (link), -11 (seconds of play) and -12 (starts): the
 * promo screen at start, its main-menu item, nothing saved, the time running out in play, and the
 * play count over the limit.
 */
public class TrialTest {
	@Test
	public void trialLimitsHold() throws Exception {
		File jad = File.createTempFile("trial", ".jad");
		jad.deleteOnExit();
		try (FileWriter out = new FileWriter(jad)) {
			// DCHOC-11 allows 3 seconds of play and DCHOC-12 one start.
			out.write("MIDlet-1: DCTuxedo, , DCTuxedo\nMIDlet-Name: DCTuxedo\nMIDlet-Vendor: DCTuxedo\nMIDlet-Version: 1.0.0\n"
					+ "DCHOC-10: http://localhost/\nDCHOC-11: 3\nDCHOC-12: 1\n");
		}
		GameHarness.launch("--propertiesjad", jad.getPath());
		GameHarness.waitForState(18);
		// The first start is counted at once in the "pc" record.
		assertEquals(1, MainCanvas.readRecord("pc")[0]);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.start(GameHarness.LEFT_SOFT);
		GameHarness.press(GameHarness.FIRE, GameHarness.FIRE);
		GameHarness.waitForScreen(2);

		// The promo item heads the main menu and opens the promo again; its right soft key goes back.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(18);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(2);

		// In play the time runs out: the over-limit screen offers only the link and exit.
		GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
		GameHarness.waitForState(3);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(22);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(13);
		// The map has opened, yet a trial never writes the saved game.
		assertNull(MainCanvas.readRecord("g"));
		// The 3 seconds run out on the map, and the promo opens in its over-limit state 1.
		GameHarness.waitForState(18);
		Field state = ResultScreen.class.getDeclaredField("state");
		state.setAccessible(true);
		assertEquals(1, state.getInt(MainCanvas.getScreen()));

		// A start past the play limit opens over the limit too.
		Pane next = new ResultScreen();
		assertTrue(next.isEnabled(2));
		assertEquals(1, state.getInt(next));
		assertEquals(2, MainCanvas.readRecord("pc")[0]);

		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor("the exit", () -> GameMidlet.getInstance().stopped);
	}
}
