import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * The pause menu in a level (resume, restart, quit with its question), the host pausing the
 * MIDlet, the level cheat, and Play again after quitting.
 */
public class PauseTest {
	@Test
	public void pauseResumeRestartAndQuit() throws Exception {
		GameHarness.toMap();
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.waitForNode(1);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the level intro", () -> DCTuxedo.smCurrState == 1001 && LinkWorldCalculations.gameState == 2);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor("the run", () -> LinkWorldCalculations.gameState == 1);

		// The host pauses the MIDlet between two frames: it comes back on the pause menu, and
		// Resume continues the run.
		DCTuxedo midlet = (DCTuxedo) GameMidlet.getInstance();
		// Queued with callSerially, pauseApp and startApp run back to back on the event thread. No
		// frame falls between them.
		Display.getDisplay(midlet).callSerially(() -> {
			midlet.pauseApp();
			midlet.startApp();
		});
		GameHarness.waitForScreen(4);
		// runData[1] is the time left. It must fall once Resume is chosen, which shows the clock
		// runs again.
		int timeLeft = LinkWorldCalculations.runData[1];
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(1001);
		GameHarness.waitFor("the clock", () -> LinkWorldCalculations.runData[1] < timeLeft);
		assertEquals(1, LinkWorldCalculations.gameState);

		// Restart is the fourth item of the pause menu: the level starts again at its intro.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(4);
		// Three steps down from Resume reach Restart.
		GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
		GameHarness.waitFor("the level intro", () -> DCTuxedo.smCurrState == 1001 && LinkWorldCalculations.gameState == 2);

		// With the hidden sequence entered, * ends the run with its score.
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor("the run", () -> LinkWorldCalculations.gameState == 1);
		DCTuxedo.cheatsEnabled = true;
		// The score is set directly, so '*' must carry exactly 35 into both the last score and the
		// first-part score.
		LinkWorldCalculations.score = 35;
		GameHarness.press('*');
		GameHarness.waitFor("the results", () -> LinkWorldCalculations.gameState >= 4);
		assertEquals(35, GameWorld.lastScore);
		assertEquals(35, AchievementController.firstPartScore);

		// Fire and then the left soft key take the results back to the map.
		GameHarness.press(GameHarness.FIRE, GameHarness.LEFT_SOFT);
		GameHarness.waitForState(13);

		// Quit asks; "no" returns to the pause menu, "yes" tears the world down to the main menu.
		DCTuxedo.cheatsEnabled = false;
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the level intro", () -> DCTuxedo.smCurrState == 1001 && LinkWorldCalculations.gameState == 2);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor("the run", () -> LinkWorldCalculations.gameState == 1);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(4);
		// On the pause menu the right soft key is Quit. On its question the right key means no and
		// the left yes.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(24);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(4);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(24);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForScreen(2);
		// Quitting drops the map data. Play must build it again.
		assertTrue(GameWorld.mapData == null);

		// Play again rebuilds the map, without the intro this time.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(13);
		// Forty entries, the same as GameWorld.mapCount.
		assertEquals(40, GameWorld.mapData.length);
	}
}
