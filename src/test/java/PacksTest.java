/*
 * Opens the main menu first, then checks that every text id returns a string, every resource id
 * yields bytes, every sprite slot loads frames, and that wrapText splits at the literal
 * backslash-n marker. A missing entry fails with its id in the message. The counts asserted here,
 * 148 slots and 40 maps, must change with the packs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * The packs read in the host: every text the code asks for, every resource it names, every sprite
 * slot, and text wrapping at the two-character line markers.
 */
public class PacksTest {
	private static final int[] TEXTS = { 1, 3, 4, 5, 6, 7, 8, 9, 10, 13, 14, 15, 16, 17, 18, 19, 20, 21, 23, 24, 25, 27, 28, 30, 33,
			34, 35, 36, 38, 39, 40, 41, 42, 43, 44, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65,
			66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 82, 83, 84, 93, 97, 100, 101, 102, 103, 104, 105, 106, 107, 108,
			109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 122, 123, 124, 126, 129, 130, 131, 132, 133, 134, 135, 136 };

	private static final int[] RESOURCES = { 65536, 65537, 65538, 65539, 65540, 65541, 65542, 65543, 65544, 65545, 65546, 65547,
			65548, 65549, 65550, 65560, 65562, 131074, 131108, 131110, 131114, 131125, 131129, 131131, 131147, 131150, 131166,
			131187, 131197, 131199, 131201, 131206, 131247, 131253, 131255, 131257, 131265, 131266, 131271, 131273, 131277, 131291,
			131300, 131302, 196616, 196703, 196705, 196749, 196751, 262236, 393297, 393299, 393301, 393303, 393305, 393307, 393309,
			393311, 393313, 393358 };

	@Test
	public void everythingTheCodeNamesIsThere() throws Exception {
		// The packs are read on the way to the main menu, so every lookup below needs this call
		// first.
		GameHarness.toMainMenu();
		for (int id : TEXTS) {
			assertNotNull("text " + id, MainCanvas.getText(id));
		}
		for (int id : RESOURCES) {
			assertTrue("resource " + id, MainCanvas.readResourceBytes(id).length > 0);
		}
		// Slot 0 is not checked; the bound of 149 covers slots 1 to 148.
		for (int slot = 1; slot < 149; slot++) {
			assertTrue("slot " + slot, Sprite.loadFrames(DCTuxedo.smSpriteIds[slot])[0] > 0);
		}
		// This resource's length matches 148 entries of four bytes, the same count as the slots
		// checked above.
		assertEquals(148 * 4, MainCanvas.readResourceBytes(393358).length);
		assertEquals(40, GameWorld.mapCount);

		Font font = Font.getDefaultFont();
		// The Java string holds a backslash and n twice, so two markers in a row give "ab", an
		// empty line, then "cd".
		String[] lines = DCTuxedo.wrapText("ab\\n\\ncd", 200, font);
		assertEquals(3, lines.length);
		assertEquals("", lines[1]);
		assertEquals("cd", lines[2]);
		// A width that fits only two words forces the four words onto at least two lines.
		assertTrue(DCTuxedo.wrapText("aaaa bbbb cccc dddd", font.stringWidth("aaaa bbbb"), font).length >= 2);
	}
}
