import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite. An animation is a short array: the frame count, then six shorts per frame:
 * duration in ms, colour (RGB 5-5-5), anchor x, anchor y, width and height. A frame draws as a
 * plain box of its size in its colour, the placeholder for the missing art.
 */
public class Sprite {
	public int life;
	public int posX;
	public int posY;
	public int velX;
	public int velY;

	private static Hashtable frameCache;

	private short[][] animations;
	private short[] frames;
	private int frame;
	private int frameTime;
	private int loops;
	private boolean finished;

	public Sprite(short[] frames, boolean loop) {
		this(new short[][] { frames }, loop);
	}

	public Sprite(short[][] animations, boolean loop) {
		this.animations = animations;
		play(0, loop ? -1 : 1, false);
	}

	public static void initFrames() {
		frameCache = new Hashtable();
	}

	public static short[] loadFrames(int resId) {
		Integer key = new Integer(resId);
		// Before initFrames has run, nothing is cached and every call reads the resource again.
		if (frameCache != null && frameCache.containsKey(key)) {
			return (short[]) frameCache.get(key);
		}
		byte[] data = MainCanvas.readResourceBytes(resId);
		// The shorts are big-endian. An odd trailing byte is dropped.
		short[] frames = new short[data.length >> 1];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = (short) ((data[i << 1] << 8) | (data[(i << 1) + 1] & 0xFF));
		}
		if (frameCache != null) {
			// Callers with the same resId get the same array.
			frameCache.put(key, frames);
		}
		return frames;
	}

	public static short[][] loadFrameSet(int[] resIds) {
		short[][] set = new short[resIds.length][];
		for (int i = 0; i < resIds.length; i++) {
			set[i] = loadFrames(resIds[i]);
		}
		return set;
	}

	public static Image loadImage(int resId, int frame, int scale) {
		return MainCanvas.loadImage(resId);
	}

	/**
	 * loops -1 repeats forever, 0 holds the first frame, n plays n times and then finishes.
	 * keepFrame leaves the frame where it is when the same animation is asked for again.
	 */
	public void play(int animation, int loops, boolean keepFrame) {
		// The animations are compared by reference. keepFrame has effect only when the animation
		// stays the same.
		boolean same = frames == animations[animation];
		frames = animations[animation];
		this.loops = loops;
		finished = false;
		if (!keepFrame || !same) {
			frame = 0;
			frameTime = 0;
		}
	}

	public void update(int deltaTime) {
		// With loops at 0 the first frame holds. A finished sprite stays on its last frame.
		if (frames == null || finished || loops == 0) {
			return;
		}
		frameTime += deltaTime;
		int duration;
		// The duration is at least 1 ms, so a zero-length frame cannot stall this loop. A long
		// delta can step over several frames at once.
		while (frameTime >= (duration = Math.max(frames[getFrameOffset()], 1))) {
			frameTime -= duration;
			if (++frame >= frames[0]) {
				// With loops at -1 the count never reaches 0, so the animation repeats.
				if (loops > 0 && --loops == 0) {
					frame = frames[0] - 1;
					finished = true;
					return;
				}
				frame = 0;
			}
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFrame(int frame) {
		this.frame = frames == null ? 0 : Math.min(frame, frames[0] - 1);
		frameTime = 0;
	}

	public void drawAt(Graphics g, int x, int y) {
		if (frames == null) {
			return;
		}
		int offset = getFrameOffset();
		int colour = frames[offset + 1];
		int left = x - frames[offset + 2];
		int top = y - frames[offset + 3];
		// Each 5-bit channel moves to the top of its 8-bit byte. For example, 0x7FFF gives
		// 0xF8F8F8.
		g.setColor(((colour >> 10) & 31) << 19 | ((colour >> 5) & 31) << 11 | (colour & 31) << 3);
		g.fillRect(left, top, frames[offset + 4], frames[offset + 5]);
		g.setColor(0);
		// drawRect covers width + 1 pixels, so the outline sits inside the filled box.
		g.drawRect(left, top, frames[offset + 4] - 1, frames[offset + 5] - 1);
	}

	public int getWidth() {
		return frames == null ? 0 : frames[getFrameOffset() + 4];
	}

	public int getHeight() {
		return frames == null ? 0 : frames[getFrameOffset() + 5];
	}

	/**
	 * How far the frame reaches left of the point it is drawn at.
	 */
	public int getSpan() {
		return frames == null ? 0 : frames[getFrameOffset() + 2];
	}

	public short[] getFrameData() {
		return frames;
	}

	public int getFrameOffset() {
		// Frame 2 takes shorts 13 to 18.
		return 1 + frame * 6;
	}
}
