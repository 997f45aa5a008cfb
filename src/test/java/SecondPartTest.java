import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A level whose data has a second part goes on into state 1002 after a run with stars: the
 * penguin gathers fish, the cheat finishes the field, and continue scores it through endLevel(1).
 */
public class SecondPartTest {
	@Test
	public void secondPartFollowsTheRunAndIsScored() throws Exception {
		GameHarness.toMainMenu();
		// Stars on levels 1 to 3 open level 4, which is selected before Play builds the map.
		for (int level = 1; level <= 3; level++) {
			DCTuxedo.scLevelStars[level] = 4;
		}
		DCTuxedo.smSelectedLevel = 4;
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(13);
		// A positive value here marks level 4 as having a second part.
		assertTrue(GameWorld.mapData[4][3] > 0);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the level intro", () -> DCTuxedo.smCurrState == 1001 && LinkWorldCalculations.gameState == 2);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor("the run", () -> LinkWorldCalculations.gameState == 1);
		LinkWorldCalculations.score = 40;
		// Meeting the target earns stars, and the second part follows only a run with stars. Time
		// left at 0 ends the run.
		LinkWorldCalculations.runData[3] = GameWorld.scoreTarget;
		LinkWorldCalculations.runData[1] = 0;
		GameHarness.waitFor("the results", () -> LinkWorldCalculations.gameState == 5);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitFor("the second part", () -> DCTuxedo.smCurrState == 1002 && AchievementController.state == 1);
		assertEquals(40, AchievementController.firstPartScore);

		// The arrows move the penguin; a fish under it is gathered.
		int x = (Integer) GameHarness.get(AchievementController.class, "heroX");
		GameHarness.hold(GameHarness.RIGHT, 300);
		assertTrue((Integer) GameHarness.get(AchievementController.class, "heroX") > x);
		// The walk may have gathered a fish on its way, so one still in the field is moved under it.
		int left = GameWorld.getUnitsLeft();
		int taken = GameWorld.getUnitsTaken();
		int[] fish = AchievementController.fishData;
		int i = 0;
		// fishData holds three ints per fish. A negative first one marks a fish already gone.
		while (fish[i] < 0) {
			i += 3;
		}
		// Hero coordinates carry eight fraction bits, so 0x1A00 >> 8 puts the fish at 26.
		fish[i + 2] = (Integer) GameHarness.get(AchievementController.class, "heroY") >> 8;
		fish[i + 1] = (Integer) GameHarness.get(AchievementController.class, "heroX") >> 8;
		GameHarness.waitFor("the gathered fish", () -> GameWorld.getUnitsTaken() == taken + 1);
		GameHarness.waitFor("one fish fewer left", () -> GameWorld.getUnitsLeft() == left - 1);

		// Pause offers Restart here as in a level; Resume goes on.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(4);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(1002);

		// The cheat gathers the rest; the results show and continue scores the level.
		DCTuxedo.cheatsEnabled = true;
		GameHarness.press('*');
		GameHarness.waitFor("the results", () -> AchievementController.state == 3);
		assertEquals(0, GameWorld.getUnitsLeft());
		DCTuxedo.cheatsEnabled = false;
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(13);
		assertEquals(4, DCTuxedo.scLevelStars[4]);
		// Level 4 keeps four stars. Only the three levels before it count as passed.
		assertEquals(3, DCTuxedo.totalPassedSmallLevels);
		// At least 400 plus 5 per fish gathered: 20 fish give at least 500.
		assertTrue(DCTuxedo.smBestScore[4] >= 400 + GameWorld.getUnitsTaken() * 5);
	}
}
