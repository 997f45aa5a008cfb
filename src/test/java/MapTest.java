import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * Play for the first time: the intro, the map pan, then walking the map under the star rule, the
 * pause menu and entering a level; progress is saved when the map opens.
 */
public class MapTest {
	@Test
	public void firstPlayWalksTheMap() throws Exception {
		GameHarness.toMap();
		// The map opens on home, node 39, and the saved game's last byte already holds that node.
		assertEquals(39, DCTuxedo.smSelectedLevel);
		byte[] saved = MainCanvas.readRecord("g");
		assertNotNull(saved);
		assertEquals(39, saved[saved.length - 1]);

		// Home is walkable, so the penguin reaches level 1; level 2 stays shut while 1 is undone.
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.waitForNode(1);
		GameHarness.press(GameHarness.RIGHT);
		// The sleep gives a wrongly allowed walk time to start. The selected level must still be 1
		// afterwards.
		Thread.sleep(300);
		assertEquals(1, DCTuxedo.smSelectedLevel);
		GameHarness.waitForNode(1);
		// Walking back home works from the open level, since home counts as done.
		GameHarness.press(GameHarness.LEFT);
		GameHarness.waitForNode(39);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.waitForNode(1);

		// The pause soft key opens the pause menu; Resume returns to the map.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(4);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(13);

		// Fire on an undone level loads it straight away, at its intro panel.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the level intro", () -> DCTuxedo.smCurrState == 1001 && LinkWorldCalculations.gameState == 2);

		// With every level of the first chapter done, the next map shows the second chapter,
		// panning to its last level first.
		for (int level = 1; level <= 12; level++) {
			// Two stars mark a level done here, and levels 1 to 12 form the first chapter.
			DCTuxedo.scLevelStars[level] = 2;
		}
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForState(22);
		// Opening the second chapter raises the difficulty to 2 and gives level 13 one star.
		assertEquals(2, DCTuxedo.sDifficulty);
		assertEquals(1, DCTuxedo.scLevelStars[13]);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(13);
		// The saved game's first byte now matches the new difficulty, written when this map
		// opened.
		assertEquals(2, MainCanvas.readRecord("g")[0]);
	}
}
