import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * The menus: help and its topics, options (volume slider, reset progress), about and the hidden
 * key sequence.
 */
public class MenuTest {
	@Test
	public void menusOpenAndReturn() throws Exception {
		GameHarness.toMainMenu();
		// Help is the third item; its first topic opens, back returns to the list, then the menu.
		GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
		GameHarness.waitForScreen(10);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(11);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(10);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(2);

		// Options: the slider sets both volumes, and leaving saves the setting.
		GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
		GameHarness.waitForScreen(5);
		GameHarness.press(GameHarness.RIGHT);
		// The volume changes off the test thread, so it is polled. Both volumes follow the one
		// slider.
		GameHarness.waitFor("the new volume", () -> MainCanvas.getMusicVolume() == 4);
		assertEquals(4, MainCanvas.getEffectVolume());
		// Five steps down from 4 would pass 0. The slider stops at its floor.
		GameHarness.press(GameHarness.LEFT, GameHarness.LEFT, GameHarness.LEFT, GameHarness.LEFT, GameHarness.LEFT);
		GameHarness.waitFor("the slider's floor", () -> MainCanvas.getMusicVolume() == 0);
		// Two steps up from 0 leave 2, which the settings record must start with.
		GameHarness.press(GameHarness.RIGHT, GameHarness.RIGHT);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(2);
		// The settings record begins with the volume as an int.
		assertEquals(2, new DataInputStream(new ByteArrayInputStream(MainCanvas.readRecord("s"))).readInt());

		// Reset progress asks; "no" keeps the stars, "yes" clears them and the saved game.
		DCTuxedo.scLevelStars[1] = 3;
		// The main menu's cursor stays on Options, so fire opens it again. Reset is one item down.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(5);
		GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
		GameHarness.waitForScreen(20);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(5);
		assertEquals(3, DCTuxedo.scLevelStars[1]);
		// After "no" the focus is still on reset, so fire asks again.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(20);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForScreen(2);
		assertEquals(0, DCTuxedo.scLevelStars[1]);
		assertNull(MainCanvas.readRecord("g"));

		// About, chosen with the left soft key as fire would, then the hidden sequence opens the
		// cheat screen.
		GameHarness.press(GameHarness.DOWN, GameHarness.LEFT_SOFT);
		GameHarness.waitForScreen(22);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(2);
		assertFalse(DCTuxedo.cheatsEnabled);
		// The sequence is typed on the main menu. It sets the cheat flag as well as opening screen
		// 9.
		GameHarness.press('2', '6', '8', '2', '7', '2', '8', '4', '2');
		GameHarness.waitForScreen(9);
		assertTrue(DCTuxedo.cheatsEnabled);
	}
}
