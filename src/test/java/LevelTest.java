import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level play: the penguin moves, catches fish and takes icicles, the run ends when the time is up,
 * the results count up and continue scores the level; a worse replay keeps the stars, and the
 * first unlock threshold opens the unlock dialog.
 */
public class LevelTest {
	@Test
	public void levelsAreScoredAndUnlockAbilities() throws Exception {
		GameHarness.toMap();
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.waitForNode(1);

		play(GameHarness.FIRE, true);
		assertEquals(4, DCTuxedo.scLevelStars[1]);
		assertEquals(3, DCTuxedo.totalPassedSmallLevels);
		// The best score is 5 per fish, counted from the fish count that play forces to target +
		// 4.
		assertEquals((GameWorld.scoreTarget + 4) * 5, DCTuxedo.smBestScore[1]);

		// A done level shows its info panel first; a worse run keeps the stars.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(21);
		GameHarness.press(GameHarness.LEFT_SOFT);
		// -1 is used because the left soft key on the info panel has already entered the level.
		play(-1, false);
		assertEquals(4, DCTuxedo.scLevelStars[1]);
		assertEquals(3, DCTuxedo.totalPassedSmallLevels);

		// Level 2 takes the total past 5 stars: the unlock dialog offers abilities, the text box
		// follows the focus, fire takes the focused one.
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.waitForNode(2);
		play(GameHarness.FIRE, true);
		GameHarness.waitForState(20);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(13);
		assertEquals(2, DCTuxedo.smNextAbility);
		assertEquals(10, DCTuxedo.getPassedToSmallLevelsLimit());
		byte[] saved = MainCanvas.readRecord("g");
		assertEquals(2, saved[9]);
	}

	/**
	 * Enters the selected level (fire, or straight from the info panel with -1) and plays one run.
	 */
	private static void play(int enterKey, boolean good) throws Exception {
		if (enterKey != -1) {
			GameHarness.press(enterKey);
		}
		GameHarness.waitFor("the level intro", () -> DCTuxedo.smCurrState == 1001 && LinkWorldCalculations.gameState == 2);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor("the run", () -> LinkWorldCalculations.gameState == 1);
		int start = LinkWorldCalculations.runData[0];
		GameHarness.hold(GameHarness.RIGHT, 400);
		assertTrue(LinkWorldCalculations.runData[0] > start);

		// This is the same formula as LinkWorldCalculations.floorY.
		int floor = DCTuxedo.smScreenHeight - MainCanvas.getFontHeight() - 24;
		int[] objects = LinkWorldCalculations.objectData;
		if (good) {
			// A fish falling onto the penguin is caught, an icicle costs a life.
			drop(objects, 1, floor);
			GameHarness.waitFor("the catch", () -> LinkWorldCalculations.runData[3] == 1);
			drop(objects, 2, floor);
			GameHarness.waitFor("the hit", () -> LinkWorldCalculations.runData[4] == 1 && LinkWorldCalculations.runData[2] == 2);
			// The fish count is forced past the target so the run earns stars.
			LinkWorldCalculations.runData[3] = GameWorld.scoreTarget + 4;
		}
		// With no time left, the run ends on the next frame.
		LinkWorldCalculations.runData[1] = 0;
		GameHarness.waitFor("the results", () -> LinkWorldCalculations.gameState == 4 || LinkWorldCalculations.gameState == 5);
		// Fire during the counting brings the results to state 5.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the counted results", () -> LinkWorldCalculations.gameState == 5);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor("the rank", () -> LinkWorldCalculations.gameState == 6);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor("the map or the unlock dialog", () -> DCTuxedo.smCurrState == 13 || DCTuxedo.smCurrState == 20);
	}

	private static void drop(int[] objects, int kind, int floor) {
		// The last two of the eight slots are used because spawn fills the first free slot.
		int slot = kind == 1 ? 28 : 24;
		objects[slot + 1] = LinkWorldCalculations.runData[0];
		// One pixel inside the 20 px catch band, at the penguin's x, so the next update catches
		// the object whatever its speed.
		objects[slot + 2] = floor - 19 << 8;
		objects[slot + 3] = 1;
		// The kind is written last so that the game thread never sees a live slot with a stale
		// position.
		objects[slot] = kind;
	}
}
