/*
 * Serves as the single full-screen canvas and static service hub for the game. It turns key and
 * touch input into handleKey calls on the GameMidlet, paints the game and then the two soft-key
 * labels, plays one sound at a time through MMAPI players, reads text and binary assets from
 * packed resource files, and stores byte records in RMS. setApp must create the shared instance,
 * and loadStrings must run before most other statics because it fills the string table, item
 * cache, font and soft-key state. Asset and text ids keep a pack group in the high 16 bits and an
 * entry index in the low 16 bits, and only one pack is held in memory at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements PlayerListener {
	/**
	 * Receives every forwarded key event and paint call; set by setApp.
	 */
	private static GameMidlet app;

	/**
	 * True while setActive(false) is in force; hideNotify skips pauseApp when already paused.
	 */
	private static boolean paused;

	/**
	 * Lets the showNotify that follows setActive(true) pass without calling startApp again.
	 */
	private static boolean skipResume;

	/**
	 * Id of the item bound to the left soft key, or -1 when the left slot is empty.
	 */
	private static int leftKey;

	private static String leftLabel;

	private static Image leftImage;

	/**
	 * Flags value stored with the left item; setSoftKey compares it when deciding placement.
	 */
	private static int leftValue;

	private static int rightKey;

	private static String rightLabel;

	private static Image rightImage;

	private static int rightValue;

	/**
	 * Maps Integer keys to texts, images and flags; registerItem fills it and setSoftKey reads it.
	 * Created in loadStrings.
	 */
	private static Hashtable itemCache;

	private static Font font;

	/**
	 * Set only inside repaintNow so that paint draws only during a repaint requested there.
	 */
	private static boolean repainting;

	private static MainCanvas instance;

	private static OutlinedText textRenderer;

	/**
	 * Key codes currently held, in press order; valid entries are 0..queueSize, and queueSize -1
	 * means none.
	 */
	private static int[] keyQueue;

	private static int queueSize;

	private static int[] timerQueue;

	private static int pressCursor;

	private static int[] keyQueue3;

	private static int releaseCursor;

	private static int[] keyQueue2;

	private static int repeatCursor;

	public static boolean soundFlag = false;

	public static boolean vibraFlag = false;

	public static boolean fullFlag = false;

	private static int fontHeight;

	/**
	 * Indexed by getMimeIndex, which returns 0, so players are created as MIDI.
	 */
	private static final String[] mimeTypes = { "audio/midi", "audio/wav",
			"audio/amr", "audio/mpeg" };

	private static final String[] fileExtensions = { ".mid", ".wav", ".amr",
			".mp3" };

	private static Player effectPlayer;

	private static Player musicPlayer;

	/**
	 * Id of the current music, kept so resumeMusic can rebuild a closed player; -1 after
	 * closeMusic.
	 */
	private static int musicResId;

	/**
	 * Volume step; startPlayer multiplies it by 20 for VolumeControl, so 5 gives full level 100,
	 * and 0 disables playback.
	 */
	private static int effectVolume;

	private static int musicVolume;

	private static int musicLoops;

	/**
	 * loadResource only handles format 0; any other value loads nothing.
	 */
	private static int resourceFormat;

	/**
	 * Name of the pack held in resourceData, or null when none is loaded.
	 */
	private static String loadedResource;

	/**
	 * Whole pack file; readInt and readEntry index into it with absolute file offsets.
	 */
	private static byte[] resourceData;

	private static int languageIndex;

	private static String[] languageNames;

	private static String[] appStrings;

	/**
	 * While true, saveRecord writes nothing and writeRecord writes only with mode 1.
	 */
	private static boolean recordLocked;

	private static Pane taskScreen;

	public MainCanvas() {
		// false keeps keyPressed, keyReleased and keyRepeated receiving events.
		super(false);
		setFullScreenMode(true);
		// Queues start with five slots; keyPressed grows keyQueue by one slot when it fills.
		MainCanvas.keyQueue = new int[5];
		MainCanvas.timerQueue = new int[5];
		MainCanvas.keyQueue3 = new int[5];
		MainCanvas.keyQueue2 = new int[5];
		// -1 marks each queue as empty, so the first push lands at index 0.
		MainCanvas.queueSize = -1;
		MainCanvas.pressCursor = -1;
		MainCanvas.releaseCursor = -1;
		MainCanvas.repeatCursor = -1;
	}

	// Pack layout: entry count at offset 4, entry offsets from offset 8
	private static byte[] readEntry(final int index) {
		// Reads entry index from the loaded pack; loadResource must have filled resourceData
		// first.
		final int length = MainCanvas.resourceData.length;
		final int count = readInt(4);
		final int offset = readInt(8 + index * 4);
		int size;
		// The last entry runs to the end of the buffer, and every other entry ends where the next
		// begins. With offsets 20, 50, 90 and a 120-byte pack, entry 1 is 40 bytes and entry 2 is
		// 30.
		if (index == count - 1) {
			size = length - offset;
		} else {
			size = readInt(8 + index * 4 + 4) - offset;
		}
		final byte[] entry = new byte[size];
		System.arraycopy(MainCanvas.resourceData, offset, entry, 0, size);
		return entry;
	}

	/**
	 * Stops without closing, so resumeMusic can start the same player again.
	 */
	public static void pauseMusic() {
		if (MainCanvas.musicPlayer != null) {
			try {
				MainCanvas.musicPlayer.stop();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Only mode 0 acts: it sends a release event (type 1) for each held key and empties the queue.
	 * Other modes leave the queue unchanged.
	 */
	public static void releaseHeldKeys(final int mode) {
		if (mode == 0) {
			for (int index = 0; index <= MainCanvas.queueSize; ++index) {
				MainCanvas.app.handleKey(
						MainCanvas.keyQueue[index], 1);
			}
			MainCanvas.queueSize = -1;
		}
	}

	/**
	 * Binds registered item key to a soft key. Mode 1 forces the left slot and any other nonzero
	 * mode forces the right. Mode 0 places by flags value: 0 and 1 prefer left, others prefer
	 * right. When the new item outranks the occupant, both slots are cleared and the old item is
	 * moved to the other side. For example, with a value-1 item on the left, adding a value-0 item
	 * moves the old one right.
	 */
	public static void setSoftKey(final int key, final int mode) {
		final String label = (String) MainCanvas.itemCache
				.get(new Integer((1 << 24) | key));
		final Image image = (Image) MainCanvas.itemCache
				.get(new Integer((2 << 24) | key));
		// Unboxing needs a flags entry, so key must have gone through registerItem before this
		// call.
		final int value = (int) MainCanvas.itemCache
				.get(new Integer((3 << 24) | key));
		int isLeft = 1;
		int target = -1;
		if (mode == 0) {
			if (value == 0 || value == 1) {
				if (MainCanvas.leftKey != -1) {
					if (value < MainCanvas.leftValue) {
						target = MainCanvas.leftKey;
					} else {
						isLeft = 0;
					}
				}
			} else if (MainCanvas.rightKey == -1) {
				isLeft = 0;
			} else if (value > MainCanvas.rightValue) {
				target = MainCanvas.rightKey;
				isLeft = 0;
			}
			if (target != -1) {
				// clearSoftKeys empties both slots, so an item in the other slot is dropped before
				// the displaced one is reinserted there.
				clearSoftKeys();
				if (isLeft != 0) {
					setSoftKey(target, 3);
				} else {
					setSoftKey(target, 1);
				}
			}
		} else if (mode != 1) {
			isLeft = 0;
		}
		if (isLeft != 0) {
			MainCanvas.leftKey = key;
			MainCanvas.leftImage = image;
			MainCanvas.leftLabel = label;
			MainCanvas.leftValue = value;
		} else {
			MainCanvas.rightKey = key;
			MainCanvas.rightImage = image;
			MainCanvas.rightLabel = label;
			MainCanvas.rightValue = value;
		}
	}

	/**
	 * Keeps one pack in memory and returns true at once when path is already loaded. On a new path
	 * the old pack is dropped first, so a failed load leaves nothing cached and returns false.
	 */
	public static boolean loadResource(final String path) {
		boolean loaded = false;
		if (path.equals(MainCanvas.loadedResource)) {
			loaded = true;
		} else {
			GameMidlet.requestSkipTiming();
			MainCanvas.loadedResource = null;
			MainCanvas.resourceData = null;
			try {
				switch (MainCanvas.resourceFormat) {
				case 0: {
					MainCanvas.resourceData = new byte[4];
					final InputStream resourceAsStream = MainCanvas.instance
							.getClass().getResourceAsStream(path);
					if (resourceAsStream != null) {
						// The first four bytes give the total file size, header included. The
						// buffer is reallocated at that size and filled from offset 4, so bytes 0
						// to 3 stay zero and the stored entry offsets count from the file start.
						resourceAsStream.read(MainCanvas.resourceData, 0, 4);
						final int count = readInt(0);
						int pos = 4;
						MainCanvas.resourceData = new byte[count];
						// read may return fewer bytes than asked, so the loop continues until
						// count bytes are in.
						for (; pos < count; pos += resourceAsStream.read(
								MainCanvas.resourceData, pos, count - pos)) {
						}
						resourceAsStream.close();
						MainCanvas.loadedResource = path;
						loaded = true;
						break;
					}
					break;
				}
				}
			} catch (Exception ex) {
			}
		}
		return loaded;
	}

	public static void closeMusic() {
		closePlayer(MainCanvas.musicPlayer);
		MainCanvas.musicResId = -1;
		MainCanvas.musicPlayer = null;
	}

	protected void hideNotify() {
		// Platform.isBusy suppresses the pause triggered by the canvas being hidden.
		if (Platform.isBusy()) {
			return;
		}
		try {
			if (!MainCanvas.paused) {
				MainCanvas.app.pauseApp();
			}
		} catch (Throwable ex) {
		}
	}

	/**
	 * Removes every queued copy of keyCode and shifts later entries down. Releasing 5 from [5, 7,
	 * 5] leaves [7] with queueSize 0.
	 */
	protected void keyReleased(final int keyCode) {
		int removed = 0;
		for (int index = 0; index <= MainCanvas.queueSize; ++index) {
			while (index + removed <= MainCanvas.queueSize
					&& MainCanvas.keyQueue[index + removed] == keyCode) {
				++removed;
			}
			if (index + removed <= MainCanvas.queueSize) {
				MainCanvas.keyQueue[index] = MainCanvas.keyQueue[index
						+ removed];
			}
		}
		MainCanvas.queueSize -= removed;
		// Soft keys send their command on press, so their release is not forwarded.
		if (keyCode == -6 || keyCode == -7) {
		} else {
			MainCanvas.app.handleKey(keyCode, 1);
		}
	}

	public static void closeEffect() {
		closePlayer(MainCanvas.effectPlayer);
		MainCanvas.effectPlayer = null;
	}

	public void playerUpdate(final Player player, final String event,
			final Object data) {
	}

	/**
	 * One argument replaces "%U"; several replace "%0U", "%1U" and so on. Only the first match of
	 * each marker is replaced, and any exception returns the text as substituted so far.
	 */
	public static String formatString(final String text, final String[] args) {
		String result = text;
		try {
			if (args.length == 1) {
				result = replace(result, "%U", args[0]);
			} else {
				for (int index = 0; index < args.length; ++index) {
					result = replace(result, "%" + index + "U", args[index]);
				}
			}
		} catch (Exception ex) {
		}
		return result;
	}

	public static void clearSoftKeys() {
		MainCanvas.leftKey = -1;
		MainCanvas.leftImage = null;
		MainCanvas.leftLabel = null;
		MainCanvas.rightKey = -1;
		MainCanvas.rightImage = null;
		MainCanvas.rightLabel = null;
	}

	/**
	 * Touch emulation of the soft keys uses fixed screen regions: below y 290, left of x 70 acts
	 * as the left soft key and right of x 170 as the right one.
	 */
	public void pointerReleased(final int x, final int y) {
		if (y > 290) {
			if (x < 70) {
				this.keyReleased(-6);
			} else if (x > 170) {
				this.keyReleased(-7);
			}
		}
	}

	public static void clearResource() {
		MainCanvas.loadedResource = null;
		MainCanvas.resourceData = null;
	}

	public static int screenWidth() {
		return MainCanvas.instance.getWidth();
	}

	public static int getEffectVolume() {
		return MainCanvas.effectVolume;
	}

	/**
	 * Returns record 1 of the named store, or null when the store is missing or unreadable.
	 * writeRecord recreates the store, so its single record is always id 1.
	 */
	public static byte[] readRecord(final String name) {
		GameMidlet.requestSkipTiming();
		byte[] data = null;
		try {
			final RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				data = store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		return data;
	}

	/**
	 * Reads (one-byte 1-based index, UTF string) pairs from resource "p" until end of file, then
	 * lets JAD properties named DCHOC-1 to DCHOC-22 override them. It also creates the item cache
	 * and font and empties both soft keys, so it must run before registerItem, setSoftKey or
	 * painting.
	 */
	public static void loadStrings() {
		GameMidlet.requestSkipTiming();
		MainCanvas.appStrings = new String[22];
		try {
			final InputStream resourceAsStream = MainCanvas.instance.getClass()
					.getResourceAsStream("p");
			if (resourceAsStream != null) {
				final DataInputStream stream = new DataInputStream(
						resourceAsStream);
				try {
					while (true) {
						final byte index = stream.readByte();
						MainCanvas.appStrings[index - 1] = stream.readUTF();
					}
				} catch (EOFException ex2) {
					stream.close();
				}
			}
		} catch (Exception ex3) {
		}
		for (int i = 1; i <= 22; ++i) {
			final String appProperty = GameMidlet.getInstance().getAppProperty("DCHOC-" + i);
			if (appProperty != null) {
				MainCanvas.appStrings[i - 1] = appProperty;
			}
		}
		MainCanvas.languageNames = new String[1];
		MainCanvas.languageNames[0] = getText(1);
		MainCanvas.itemCache = new Hashtable<>();
		MainCanvas.leftKey = -1;
		MainCanvas.rightKey = -1;
		// Monospace face, bold style, small size under the lcdui Font constants.
		MainCanvas.font = Font.getFont(32, 1, 8);
		// Adds 6 pixels of padding to the font height.
		MainCanvas.fontHeight = MainCanvas.font.getHeight() + 2 + 2 + 2;
	}

	public static void skipFrame(final int ticks) {
	}

	/**
	 * Decodes image bytes from a resource pack entry; -1 gives null.
	 */
	public static Image loadImage(final int resId) {
		Image image = null;
		if (resId != -1) {
			final byte[] data = readResourceBytes(resId);
			image = Image.createImage(data, 0, data.length);
		}
		return image;
	}

	/**
	 * The flag is raised around serviceRepaints so the paint call made synchronously inside it
	 * draws; repaints the system starts on its own draw nothing.
	 */
	public static void repaintNow() {
		MainCanvas.repainting = true;
		MainCanvas.instance.repaint();
		MainCanvas.instance.serviceRepaints();
		MainCanvas.repainting = false;
	}

	/**
	 * Only one player exists at a time, so any effect is closed before music starts. Volume 0 or
	 * id -1 plays nothing.
	 */
	public static void playMusic(final int resId, final int loops) {
		if (MainCanvas.musicVolume != 0 && resId != -1) {
			closeEffect();
			closeMusic();
			MainCanvas.musicLoops = loops;
			MainCanvas.musicPlayer = startPlayer(resId, loops,
					MainCanvas.musicVolume);
			MainCanvas.musicResId = resId;
		}
	}

	protected void keyRepeated(final int keyCode) {
		if (keyCode == -6 || keyCode == -7) {
		} else {
			// Type 2 marks an auto-repeat event.
			MainCanvas.app.handleKey(keyCode, 2);
		}
	}

	/**
	 * Ids -1, -2, 67 and 84 return fixed values; others are read as a UTF string from pack
	 * "l<language>_<group>". Id 0x00020005 reads entry 5 of "l0_2" for language 0. Any failure
	 * returns null.
	 */
	public static String getText(final int resId) {
		String text = null;
		if (resId == -1) {
			return null;
		}
		if (resId == 84) {
			return "再获取%U星升级";
		}
		if (resId == 67) {
			return "你必须按照顺序完成所有游戏任务。用方向键步行穿过所有可见的任务；用确认键开始企鹅当前位置任务。你可以反复重玩完成的任务，改进你获得的星级和高分记录。你可以按下右软键暂停游戏。";
		}
		if (resId == -2) {
			return "";
		}
		if (text == null) {
			try {
				// This load replaces the single cached pack, so alternating text and "r" asset
				// lookups reread files.
				final int group = resId >>> 16;
				final int index = resId & 0xFFFF;
				loadResource(new StringBuffer().append("l")
						.append(MainCanvas.languageIndex).append("_").append(group)
						.toString());
				final byte[] data = readEntry(index);
				final DataInputStream stream = new DataInputStream(
						new ByteArrayInputStream(data));
				text = stream.readUTF();
				stream.close();
			} catch (Exception ex) {
			}
		}
		return text;
	}

	public void paint(final Graphics graphics) {
		// Draws the game first and the soft keys on top.
		if (MainCanvas.repainting) {
			MainCanvas.app.paint(graphics);
			drawSoftKeys(graphics);
		}
	}

	// Cache keys: high byte 0 = text id, 1 = label, 2 = image, 3 = flags
	public static void registerItem(final int key, final int value,
			final Image image, final int flags) {
		// The plain key maps to the text id, and the shifted keys hold the label, the optional
		// image and the flags. For key 24, the label sits under 0x01000018.
		MainCanvas.itemCache.put(new Integer(key), new Integer(value));
		MainCanvas.itemCache.put(new Integer((1 << 24) | key),
				getText(value));
		if (image != null) {
			MainCanvas.itemCache.put(new Integer((2 << 24) | key), image);
		}
		MainCanvas.itemCache.put(new Integer((3 << 24) | key), new Integer(
				flags));
	}

	/**
	 * Returns null when the resource or player cannot be created.
	 */
	private static Player createPlayer(final int resId) {
		try {
			final Player player = Manager
					.createPlayer(new ByteArrayInputStream(
							readResourceBytes(resId)), MainCanvas.mimeTypes[getMimeIndex(resId)]);
			player.addPlayerListener(MainCanvas.instance);
			return player;
		} catch (Exception ex) {
			return null;
		}
	}

	private static Player startPlayer(final int resId, final int loops,
			final int volume) {
		Player player = null;
		try {
			player = createPlayer(resId);
			// 300 is PREFETCHED in MMAPI; prefetching first gets the media ready before start.
			if (player.getState() != 300) {
				player.prefetch();
			}
			player.setLoopCount(loops);
			final VolumeControl control = (VolumeControl) player
					.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume * 20);
			}
			player.start();
		} catch (Exception ex) {
		}
		// Exceptions are swallowed, so the caller gets null when creation failed, or the player as
		// far as it got.
		return player;
	}

	public static int getMusicVolume() {
		return MainCanvas.musicVolume;
	}

	/**
	 * Replaces only the first occurrence of target; text is returned unchanged when target is
	 * absent.
	 */
	private static String replace(final String text, final String target,
			final String replacement) {
		final int indexOf = text.indexOf(target);
		return (indexOf >= 0) ? new StringBuffer()
				.append(text.substring(0, indexOf)).append(replacement)
				.append(text.substring(indexOf + target.length())).toString()
				: text;
	}

	public static int getFontHeight() {
		return MainCanvas.fontHeight;
	}

	/**
	 * Digits, * and # pass through as keypad codes. Game actions map onto keypad digits: FIRE to
	 * 5, UP to 2, DOWN to 8, LEFT to 4, RIGHT to 6. Everything else returns 0.
	 */
	public static int mapGameKey(final int keyCode) {
		if ((keyCode >= 48 && keyCode <= 57) || keyCode == 42
				|| keyCode == 35) {
			return keyCode;
		}
		int action = 0;
		try {
			action = MainCanvas.instance.getGameAction(keyCode);
		} catch (Exception ex) {
		}
		if (action != 0) {
			int mapped;
			if (action == 8) {
				mapped = 53;
			} else if (action == 1) {
				mapped = 50;
			} else if (action == 6) {
				mapped = 56;
			} else if (action == 2) {
				mapped = 52;
			} else if (action == 5) {
				mapped = 54;
			} else {
				mapped = 0;
			}
			return mapped;
		}
		return 0;
	}

	/**
	 * Activation clears paused and sets skipResume before showing the canvas, so the resulting
	 * showNotify does not call startApp.
	 */
	public static void setActive(final boolean active) {
		if (active) {
			MainCanvas.paused = false;
			MainCanvas.skipResume = true;
			GameMidlet.showScreen(MainCanvas.instance);
		} else {
			MainCanvas.paused = true;
		}
	}

	/**
	 * Index is 1-based; entries stay null when neither the "p" resource nor the JAD supplies them.
	 */
	public static String getAppString(final int index) {
		return MainCanvas.appStrings[index - 1];
	}

	public static void skipEvent(final int event) {
	}

	/**
	 * Closes any music first, since only one player is kept alive.
	 */
	public static void playEffect(final int resId, final int loops) {
		if (MainCanvas.effectVolume != 0 && resId != -1) {
			closeMusic();
			closeEffect();
			MainCanvas.effectPlayer = startPlayer(resId, loops,
					MainCanvas.effectVolume);
		}
	}

	public static void resumeMusic() {
		if (MainCanvas.musicVolume != 0 && MainCanvas.musicPlayer != null) {
			try {
				// State 0 is CLOSED in MMAPI; a closed player cannot restart, so a new one is
				// built from the saved id, loops and volume.
				if (MainCanvas.musicPlayer.getState() == 0) {
					MainCanvas.musicPlayer = startPlayer(
							MainCanvas.musicResId, MainCanvas.musicLoops,
							MainCanvas.musicVolume);
				} else {
					MainCanvas.musicPlayer.start();
				}
			} catch (Exception ex) {
			}
		}
	}

	private static void closePlayer(final Player player) {
		if (player != null) {
			try {
				player.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Big-endian 32-bit read from the loaded pack.
	 */
	private static int readInt(final int offset) {
		return ((MainCanvas.resourceData[offset] & 0xFF) << 24)
				| ((MainCanvas.resourceData[offset + 1] & 0xFF) << 16)
				| ((MainCanvas.resourceData[offset + 2] & 0xFF) << 8)
				| (MainCanvas.resourceData[offset + 3] & 0xFF);
	}

	/**
	 * Loads pack "r<group>" and returns entry low-16-bits; -1 gives null.
	 */
	public static byte[] readResourceBytes(final int resId) {
		byte[] data = null;
		if (resId != -1) {
			final int group = resId >>> 16;
			final int index = resId & 0xFFFF;
			loadResource("r" + group);
			data = readEntry(index);
		}
		return data;
	}

	public static int screenHeight() {
		return MainCanvas.instance.getHeight();
	}

	public static void setMusicVolume(final int volume) {
		MainCanvas.musicVolume = volume;
		if (MainCanvas.musicVolume == 0) {
			closeMusic();
		} else {
			// Closing without clearing the reference makes resumeMusic see state CLOSED and
			// rebuild the player at the new volume.
			closePlayer(MainCanvas.musicPlayer);
			resumeMusic();
		}
	}

	public static void invalidateResource(final int flags) {
		// Only bit 0x4 drops the cached pack.
		if ((flags & 0x4) != 0x0) {
			MainCanvas.loadedResource = null;
			MainCanvas.resourceData = null;
		}
	}

	private static void drawSoftKeys(final Graphics graphics) {
		// Resets the clip in case the game's paint narrowed it.
		graphics.setClip(0, 0, screenWidth(), screenHeight());
		final int width = screenWidth();
		final int bottom = screenHeight() - 2;
		graphics.setFont(MainCanvas.font);
		if (MainCanvas.leftKey != -1) {
			if (MainCanvas.leftImage != null) {
				// Anchor 20 is TOP|LEFT, so the image bottom rests at bottom.
				graphics.drawImage(MainCanvas.leftImage, 2,
						bottom - MainCanvas.leftImage.getHeight(), 20);
			} else if (MainCanvas.textRenderer != null) {
				MainCanvas.textRenderer.drawText(graphics,
						MainCanvas.leftLabel, 2, bottom, 36);
			} else {
				// Fallback outline: four black copies offset one pixel each way, then white on
				// top. Anchor 36 is BOTTOM|LEFT.
				final int x = 3;
				final int y = bottom - 1;
				graphics.setColor(0);
				graphics.drawString(MainCanvas.leftLabel, x - 1, y, 36);
				graphics.drawString(MainCanvas.leftLabel, x, y - 1, 36);
				graphics.drawString(MainCanvas.leftLabel, x + 1, y, 36);
				graphics.drawString(MainCanvas.leftLabel, x, y + 1, 36);
				graphics.setColor(16777215);
				graphics.drawString(MainCanvas.leftLabel, x, y, 36);
			}
		}
		if (MainCanvas.rightKey != -1) {
			if (MainCanvas.rightImage != null) {
				graphics.drawImage(MainCanvas.rightImage, width - 2
						- MainCanvas.rightImage.getWidth(),
						bottom - MainCanvas.rightImage.getHeight(), 20);
			} else if (MainCanvas.textRenderer != null) {
				MainCanvas.textRenderer.drawText(graphics,
						MainCanvas.rightLabel, width - 2
								- MainCanvas.textRenderer
										.measureWidth(MainCanvas.rightLabel),
						bottom, 36);
			} else {
				final int x = width - 2;
				final int y = bottom - 1;
				graphics.setColor(0);
				// Anchor 40 is BOTTOM|RIGHT, so the label ends 2 pixels from the right edge.
				graphics.drawString(MainCanvas.rightLabel, x - 1, y, 40);
				graphics.drawString(MainCanvas.rightLabel, x, y - 1, 40);
				graphics.drawString(MainCanvas.rightLabel, x + 1, y, 40);
				graphics.drawString(MainCanvas.rightLabel, x, y + 1, 40);
				graphics.setColor(16777215);
				graphics.drawString(MainCanvas.rightLabel, x, y, 40);
			}
		}
	}

	public static String getLanguageName() {
		return MainCanvas.languageNames[MainCanvas.languageIndex];
	}

	protected void showNotify() {
		// Consumes the one pass granted by setActive(true); any later showNotify resumes the app.
		if (MainCanvas.skipResume) {
			MainCanvas.skipResume = false;
		} else {
			try {
				MainCanvas.app.startApp();
			} catch (Throwable ex) {
			}
		}
	}

	/**
	 * Creates the canvas once; later calls only swap the midlet that receives events.
	 */
	public static void setApp(final GameMidlet newApp) {
		if (MainCanvas.instance == null) {
			MainCanvas.instance = new MainCanvas();
		}
		MainCanvas.app = newApp;
	}

	/**
	 * Replaces the whole store with one record holding data; null data just deletes the store.
	 * Mode 1 writes even while recordLocked.
	 */
	public static void writeRecord(final String name, final byte[] data,
			final int mode) {
		GameMidlet.requestSkipTiming();
		if (MainCanvas.recordLocked && mode != 1) {
			return;
		}
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception ex) {
		}
		if (data != null) {
			try {
				final RecordStore store = RecordStore
						.openRecordStore(name, true);
				try {
					store.addRecord(data, 0, data.length);
				} finally {
					store.closeRecordStore();
				}
			} catch (Exception ex2) {
			}
		}
	}

	public static void setRecordLock(final boolean locked) {
		// Stores the negation, so setRecordLock(false) locks writes.
		MainCanvas.recordLocked = !locked;
	}

	public static DataInputStream openDataStream(final int resId) {
		if (resId != -1) {
			return new DataInputStream(new ByteArrayInputStream(
					readResourceBytes(resId)));
		}
		return null;
	}

	/**
	 * Pushes the code onto the held-key queue, growing the array by one when full. The soft keys
	 * send their bound item with type 3, or nothing when unbound; other keys send a press (type
	 * 0).
	 */
	protected void keyPressed(final int keyCode) {
		releaseHeldKeys(3);
		++MainCanvas.queueSize;
		if (MainCanvas.queueSize >= MainCanvas.keyQueue.length) {
			final int[] keyQueue = MainCanvas.keyQueue;
			MainCanvas.keyQueue = new int[keyQueue.length + 1];
			System.arraycopy(keyQueue, 0, MainCanvas.keyQueue, 0,
					keyQueue.length);
		}
		MainCanvas.keyQueue[MainCanvas.queueSize] = keyCode;
		if (keyCode == -6) {
			if (MainCanvas.leftKey != -1) {
				MainCanvas.app.handleKey(
						MainCanvas.leftKey, 3);
			}
		} else if (keyCode != -7) {
			MainCanvas.app.handleKey(keyCode, 0);
		} else if (MainCanvas.rightKey != -1) {
			MainCanvas.app.handleKey(
					MainCanvas.rightKey, 3);
		}
	}

	public void pointerPressed(final int x, final int y) {
		if (y > 290) {
			if (x < 70) {
				this.keyPressed(-6);
			} else if (x > 170) {
				this.keyPressed(-7);
			}
		}
	}

	/**
	 * Like writeRecord but gives up whenever recordLocked is set.
	 */
	public static void saveRecord(final String name, final byte[] data) {
		GameMidlet.requestSkipTiming();
		if (MainCanvas.recordLocked) {
			return;
		}
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception ex) {
		}
		if (data != null) {
			try {
				final RecordStore store = RecordStore
						.openRecordStore(name, true);
				try {
					store.addRecord(data, 0, data.length);
				} finally {
					store.closeRecordStore();
				}
			} catch (Exception ex2) {
			}
		}
	}

	public static void setEffectVolume(final int volume) {
		// Only a zero volume closes the current effect; a new level applies to the next effect.
		MainCanvas.effectVolume = volume;
		if (MainCanvas.effectVolume == 0) {
			closeEffect();
		}
	}

	public static void preloadSound(final int resId) {
		// Loads the sound's pack, so the first play reads it from memory.
		if (resId != -1) {
			readResourceBytes(resId);
		}
	}

	public static int getVibration() {
		return MainCanvas.vibraFlag ? 1 : 0;
	}

	/**
	 * Created lazily; the constructor reads app strings and the "pc" record, so loadStrings must
	 * have run.
	 */
	public static Pane getScreen() {
		if (MainCanvas.taskScreen == null) {
			MainCanvas.taskScreen = new ResultScreen();
		}
		return MainCanvas.taskScreen;
	}

	private static int getMimeIndex(final int resId) {
		return 0;
	}
}
