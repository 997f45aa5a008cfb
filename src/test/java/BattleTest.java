import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The lane battle of main-menu item 112: its unit menu, units that march, winning, and pause with
 * its quit question.
 */
public class BattleTest {
	@Test
	public void battleRunsAndQuits() throws Exception {
		GameHarness.toMainMenu();
		// DOWN then FIRE picks the second main-menu item.
		GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
		GameHarness.waitForState(1004);

		// Fire opens the unit menu; choosing a unit pays for it and sends it out; back closes it.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the unit menu", () -> GameWorld.menuState == 13);
		int coins = DCTuxedo.smWalletMoney;
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the unit", () -> GameWorld.playerUnits[2] > 0);
		assertTrue(DCTuxedo.smWalletMoney < coins);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor("the closed menu", () -> GameWorld.menuState == 0);
		int x = GameWorld.playerUnits[1];
		GameHarness.waitFor("the march", () -> GameWorld.playerUnits[1] > x);

		// Pause and resume keep the battle; quit asks, "no" returns to the pause menu.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		// Screen 4 is the pause menu. Fire on it resumes the battle.
		GameHarness.waitForScreen(4);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(1004);
		assertTrue(GameWorld.playerUnits[2] > 0);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(4);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		// Screen 25 is the quit question. The right soft key answers no and returns to screen 4.
		GameHarness.waitForScreen(25);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(4);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(1004);

		// The enemy base falls: the battle is won, and fire returns to the main menu.
		((int[]) GameHarness.get(GameWorld.class, "baseHp"))[1] = 0;
		GameHarness.waitFor("the win", () -> GameWorld.menuState == 1);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(2);
		assertEquals(0, GameWorld.menuState);

		// A new battle; quit and "yes" tear it down to the main menu.
		GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
		GameHarness.waitForState(1004);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(4);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(25);
		// The left soft key answers yes, which ends on main-menu screen 2 with the battle's form
		// released.
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForScreen(2);
		assertEquals(null, GameWorld.menuForm);
	}
}
