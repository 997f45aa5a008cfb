/*
 * Checks game rules without the harness: the stars calcScore gives, the timing of Sprite playback
 * on a hand-built frame array, and how Form moves focus, clamps a slider and reports choices once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules under the jobs, without the host: stars of a run, sprite timing and form input.
 */
public class RulesTest {
	@Test
	public void starsFollowTheRun() {
		// Meeting the target gives 3 and two thirds of it 2; a third of 12 is 1 and one point less
		// is 0.
		assertEquals(3, GameWorld.calcScore(12, 12, 0));
		assertEquals(2, GameWorld.calcScore(14, 12, 3));
		assertEquals(2, GameWorld.calcScore(8, 12, 0));
		assertEquals(1, GameWorld.calcScore(4, 12, 0));
		assertEquals(0, GameWorld.calcScore(3, 12, 0));
		assertEquals(0, GameWorld.calcScore(2, 3, 1));
	}

	// Two frames of 100 ms.
	private static short[] frames() {
		// getWidth reads 4 on the first frame and 6 on the second.
		return new short[] { 2, 100, 0, 0, 0, 4, 4, 100, 0, 0, 0, 6, 6 };
	}

	@Test
	public void spritesPlayOnceLoopOrHold() {
		Sprite once = new Sprite(frames(), false);
		// At 150 ms the second frame shows; adding 60 passes the 200 ms of both frames, so the
		// sprite finishes and keeps showing width 6.
		once.update(150);
		assertEquals(6, once.getWidth());
		assertFalse(once.isFinished());
		once.update(60);
		assertTrue(once.isFinished());
		assertEquals(6, once.getWidth());

		Sprite loop = new Sprite(frames(), true);
		// 1050 ms is ten and a half frame periods; an even index wraps to the first frame, width
		// 4.
		loop.update(1050);
		assertFalse(loop.isFinished());
		assertEquals(4, loop.getWidth());

		Sprite twice = new Sprite(new short[][] { frames(), null }, false);
		// Two plays need 400 ms, so 399 is not finished and one more millisecond finishes it.
		twice.play(0, 2, false);
		twice.update(399);
		assertFalse(twice.isFinished());
		twice.update(1);
		assertTrue(twice.isFinished());
		// With a count of 0 the sprite still shows width 4 after 500 ms.
		twice.play(0, 0, false);
		twice.update(500);
		assertEquals(4, twice.getWidth());
		twice.setFrame(9);
		assertEquals(6, twice.getWidth());
		// Entry 1 of the frame sets is null, and playing it reports width 0.
		twice.play(1, -1, false);
		assertEquals(0, twice.getWidth());
	}

	@Test
	public void formsReportChoicesSlidersAndSoftKeys() {
		Form form = new Form();
		form.addItem(0, 1, "text", null, -1);
		form.addItem(1, 0, "first", null, 11);
		form.addOption(3, "volume", null, 0, 5, 106);
		form.addItem(4, 0, "last", null, 12);
		// A value of 9 is held to the slider's maximum of 5.
		form.setValue(3, 9);
		assertEquals(5, form.getValue(3));
		assertEquals(1, form.getSelected());

		form.handleKey('5', 0);
		assertArrayEquals(new int[] { 1, 11 }, form.processInput(0));
		// A choice is reported once; the next call returns null.
		assertNull(form.processInput(0));

		// Down skips nothing selectable; on the slider right at the top reports nothing, left does.
		form.handleKey('8', 0);
		assertEquals(3, form.getSelected());
		form.handleKey('6', 0);
		assertNull(form.processInput(0));
		form.handleKey('4', 2);
		assertArrayEquals(new int[] { 1, 106 }, form.processInput(0));
		assertEquals(4, form.getValue(3));
		form.handleKey('5', 0);
		assertNull(form.processInput(0));

		form.handleKey('8', 0);
		form.handleKey('8', 0);
		assertEquals(4, form.getSelected());
		form.handleKey('2', 0);
		form.handleKey('2', 0);
		form.handleKey('2', 0);
		// Up stops at 1 because item 0 was added with -1 and is passed over.
		assertEquals(1, form.getSelected());
		form.setFocus(2);
		assertEquals(3, form.getSelected());

		form.handleKey(7, 3);
		form.handleKey('5', 1);
		assertArrayEquals(new int[] { 0, 7 }, form.processInput(0));
	}
}
