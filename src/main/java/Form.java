/*
 * A scrolling list panel drawn through Graphics. Builders add items and set the title, fonts,
 * bounds and soft keys. handleKey moves the focus or slider values at once and leaves one pending
 * event in the static keyState, which processInput returns and clears. drawContent lays out the
 * title and items, wrapping text items through height(), which caches the wrapped lines until
 * setBounds clears them. Because keyState is shared, only the form currently taking keys should
 * call handleKey, and reset clears any old event.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu, dialog or text panel: a title, then items that are lines of text, images, choices and
 * sliders. Keys move the focus at once; a chosen item or a pressed soft key waits in keyState for
 * processInput.
 */
public class Form implements Renderer {
	/**
	 * The pending input: 0 none, else (1 << 16 | soft key) or (2 << 16 | item action).
	 */
	public static int keyState;

	/**
	 * Defaults copied into each new form by the constructor.
	 */
	private static Font titleFontDefault;
	private static Font itemFontDefault;
	private static Font textFontDefault;
	private static Sprite arrowSprite;
	private static Sprite barSprite;

	/**
	 * Fill colour of the form's bounds; -1 leaves what is under the form.
	 */
	public int bgColor = -1;

	/**
	 * 1 centres text-item lines; any other value aligns them left.
	 */
	private int align;
	/**
	 * Only style 3 matters: draw fills the default colour when bgColor is -1.
	 */
	private int style;
	/**
	 * Mode 2 draws a white bordered panel. Modes 2 and 8 draw dark text without a shadow, and mode
	 * 8 left-aligns the title.
	 */
	private int mode;
	private String title;
	private Image titleImage;
	private Vector items = new Vector();
	/**
	 * Index of the focused item, or -1 when no item can take focus.
	 */
	private int focus = -1;
	/**
	 * Index of the first item shown; drawContent moves it to keep the focus in view.
	 */
	private int first;
	private int leftKey = -1;
	private int rightKey = -1;
	private int x;
	private int y;
	private int width;
	private int height;
	private Font titleFont;
	private Font itemFont;
	private Font textFont;

	// An item: {id, type (0 choice, 1 text, 2 slider), action, value, min, max}, text, images,
	// sprite and the wrapped lines.
	private static class Item {
		int[] data;
		String text;
		Image[] images;
		Sprite sprite;
		String[] lines;
	}

	/**
	 * Fonts are copied at construction, so a later setDefaultFonts call does not change existing
	 * forms.
	 */
	public Form() {
		titleFont = titleFontDefault;
		itemFont = itemFontDefault;
		textFont = textFontDefault;
	}

	public static void setDefaultFonts(Font title, Font item, Font text) {
		titleFontDefault = title;
		itemFontDefault = item;
		textFontDefault = text;
	}

	public static void setOptionSprites(Sprite arrows, Sprite bar) {
		arrowSprite = arrows;
		barSprite = bar;
	}

	/**
	 * Draws steps bands, each blending the two colours linearly per channel. For black to 0xFF0000
	 * over 4 steps, red is 0, 85, 170 and 255. Band edges come from h * i / steps, so the bands
	 * fill exactly h pixels.
	 */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int steps) {
		for (int i = 0; i < steps; i++) {
			// Math.max keeps a single step from dividing by zero.
			int r = ((top >> 16 & 255) * (steps - 1 - i) + (bottom >> 16 & 255) * i) / Math.max(steps - 1, 1);
			int gr = ((top >> 8 & 255) * (steps - 1 - i) + (bottom >> 8 & 255) * i) / Math.max(steps - 1, 1);
			int b = ((top & 255) * (steps - 1 - i) + (bottom & 255) * i) / Math.max(steps - 1, 1);
			g.setColor(r, gr, b);
			int top1 = y + h * i / steps;
			g.fillRect(x, top1, w, y + h * (i + 1) / steps - top1);
		}
	}

	/**
	 * Wraps the text to two pixels narrower than width, using the renderer's font.
	 */
	public static String[] wrapOutlinedText(String text, OutlinedText renderer, int width) {
		return DCTuxedo.wrapText(text, width - 2, renderer.font);
	}

	public void setLayout(int align, int rows, int style) {
		this.align = align;
		this.style = style;
	}

	public void setTitle(String title, Image image, int style) {
		this.title = title;
		this.titleImage = image;
	}

	public void addItem(int id, int type, String text, Image[] images, int action) {
		add(id, type, text, images, null, action, 0, 0);
	}

	public void addSpriteItem(int id, int type, String text, Sprite sprite, int action) {
		add(id, type, text, null, sprite, action, 0, 0);
	}

	public void addOption(int id, String text, Sprite sprite, int min, int max, int action) {
		add(id, 2, text, null, sprite, action, min, max);
	}

	private void add(int id, int type, String text, Image[] images, Sprite sprite, int action, int min, int max) {
		Item item = new Item();
		// The value starts at min. Choice and text items have min and max 0, so their value stays
		// 0.
		item.data = new int[] { id, type, action, min, min, max };
		item.text = text;
		item.images = images;
		item.sprite = sprite;
		items.addElement(item);
		// The first non-text item added takes the focus.
		if (focus == -1 && type != 1) {
			focus = items.size() - 1;
		}
	}

	/**
	 * Out-of-range indexes, including a focus of -1, give null.
	 */
	private Item item(int index) {
		return index < 0 || index >= items.size() ? null : (Item) items.elementAt(index);
	}

	/**
	 * With duplicate ids, the first match wins.
	 */
	private Item find(int id) {
		for (int i = 0; i < items.size(); i++) {
			if (item(i).data[0] == id) {
				return item(i);
			}
		}
		return null;
	}

	public void setValue(int id, int value) {
		Item item = find(id);
		if (item != null) {
			// The value is clamped to min..max, so a slider of 0-3 set to 5 stores 3.
			item.data[3] = Math.max(item.data[4], Math.min(item.data[5], value));
		}
	}

	public int getValue(int id) {
		Item item = find(id);
		return item == null ? 0 : item.data[3];
	}

	/**
	 * side 0 is the left soft key, 1 the right; key -1 leaves that side empty.
	 */
	public void setFlag(int key, int side) {
		if (side == 0) {
			leftKey = key;
		} else {
			rightKey = key;
		}
	}

	public void setSize(int width, int height) {
		setBounds(0, 0, width, height);
	}

	/**
	 * Clearing the wrapped lines makes height() rewrap them at the new width.
	 */
	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		for (int i = 0; i < items.size(); i++) {
			item(i).lines = null;
		}
	}

	/**
	 * A null title font makes drawContent use the current Graphics font. A null item or text font
	 * keeps the old one.
	 */
	public void setFonts(Font title, Font item, Font text) {
		titleFont = title;
		if (item != null) {
			itemFont = item;
		}
		if (text != null) {
			textFont = text;
		}
	}

	/**
	 * Shows the content from row `row` on.
	 */
	public void setSelectable(int row) {
		first = row;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setFocus(int index) {
		focus = -1;
		// Focus moves to the first non-text item at or after index, or to -1 if there is none.
		for (int i = index; i < items.size() && focus == -1; i++) {
			if (item(i).data[1] != 1) {
				focus = i;
			}
		}
		first = 0;
	}

	public int getSelected() {
		Item item = item(focus);
		return item == null ? -1 : item.data[0];
	}

	/**
	 * Drops any pending event and installs this form's soft keys, so call it when the form starts
	 * taking input.
	 */
	public void reset() {
		keyState = 0;
		MainCanvas.clearSoftKeys();
		if (leftKey != -1) {
			MainCanvas.setSoftKey(leftKey, 1);
		}
		if (rightKey != -1) {
			MainCanvas.setSoftKey(rightKey, 3);
		}
	}

	public void update(int deltaTime) {
		Item item = item(focus);
		if (item != null && item.sprite != null) {
			item.sprite.update(deltaTime);
		}
	}

	public int[] processInput(int deltaTime) {
		if (keyState == 0) {
			return null;
		}
		// A soft key gives {0, key} and an item action gives {1, action}, so callers test
		// result[0].
		int[] result = { (keyState >> 16) - 1, keyState & 0xFFFF };
		keyState = 0;
		return result;
	}

	/**
	 * action 0 press, 2 repeat, 3 soft key (keyCode is the item key; key 0, select, acts as fire);
	 * releases change nothing.
	 */
	public void handleKey(int keyCode, int action) {
		// Any soft key other than 0 is stored as an event. Soft key 0 falls through and acts as
		// key 53.
		if (action == 3 && keyCode != 0) {
			keyState = 1 << 16 | keyCode;
			return;
		}
		// Other actions, such as releases, are ignored. Each new event overwrites any that has not
		// been read yet.
		if (action != 0 && action != 2 && action != 3) {
			return;
		}
		int key = action == 3 ? 53 : MainCanvas.mapGameKey(keyCode);
		Item item = item(focus);
		if (key == 50 || key == 56) {
			int step = key == 50 ? -1 : 1;
			// With no focusable item, up and down scroll the rows instead.
			if (focus == -1) {
				first = Math.max(0, first + step);
			}
			// Skips text items, and leaves the focus where it is if none is found in that
			// direction.
			for (int i = focus + step; focus != -1 && i >= 0 && i < items.size(); i += step) {
				if (item(i).data[1] != 1) {
					focus = i;
					break;
				}
			}
		} else if ((key == 52 || key == 54) && item != null && item.data[1] == 2) {
			int old = item.data[3];
			setValue(item.data[0], old + (key == 52 ? -1 : 1));
			// An event is queued only when the value changed, so pressing at either end does
			// nothing.
			if (old != item.data[3]) {
				keyState = 2 << 16 | item.data[2];
			}
		} else if (key == 53 && item != null && item.data[1] == 0 && item.data[2] >= 0) {
			keyState = 2 << 16 | item.data[2];
		}
	}

	public void draw(Graphics g, int dx, int dy) {
		g.translate(dx, dy);
		g.setClip(x, y, width, height);
		// With bgColor -1 and any style but 3, whatever lies under the form shows through.
		if (bgColor != -1 || style == 3) {
			g.setColor(bgColor != -1 ? bgColor : 5226992);
			g.fillRect(x, y, width, height);
		}
		if (mode == 2) {
			g.setColor(16777215);
			g.fillRect(x, y, width, height);
			g.setColor(0);
			g.drawRect(x, y, width - 1, height - 1);
		}
		drawContent(g);
		// Undoes the translation and resets the clip to the whole screen for the next drawer.
		g.translate(-dx, -dy);
		g.setClip(0, 0, MainCanvas.screenWidth(), MainCanvas.screenHeight());
	}

	public void drawContent(Graphics g) {
		boolean light = mode == 2 || mode == 8;
		int left = x + 4;
		int inner = width - 8;
		int top = y + (mode == 8 ? 1 : 4);
		// Modes 2 and 8 leave a 2-pixel bottom margin; other modes leave one font height.
		int bottom = y + height - (mode == 2 || mode == 8 ? 2 : MainCanvas.getFontHeight());
		if (titleImage != null) {
			g.drawImage(titleImage, x + (width >> 1), top, 17);
			top += titleImage.getHeight() + 4;
		} else if (title != null) {
			Font font = titleFont != null ? titleFont : g.getFont();
			String[] lines = DCTuxedo.wrapText(title, inner, font);
			g.setFont(font);
			for (int i = 0; i < lines.length; i++) {
				drawLine(g, lines[i], mode == 8 ? left : x + (width >> 1), top, mode == 8 ? 20 : 17, light);
				top += font.getHeight();
			}
			top += 4;
		}
		// Rows before `first` stay hidden; the focused row is brought into view.
		if (focus != -1 && focus < first) {
			first = focus;
		}
		// Scrolls until the rows from first to focus fit. For example, with top 30, bottom 100 and
		// rows of 30 px, focus 3 moves first to 1.
		while (focus > first && top + height(first, focus + 1, inner) > bottom) {
			first++;
		}
		// The last row may run past bottom and is cut by the clip.
		for (int i = first; i < items.size() && top < bottom; i++) {
			Item item = item(i);
			// This call fills item.lines, which drawText then reads, so it must run first.
			int rowHeight = height(i, i + 1, inner);
			if (item.data[1] == 1) {
				drawText(g, item, left, inner, top, light);
			} else {
				g.setColor(i == focus ? 16552004 : 16777215);
				g.fillRect(left, top, inner, rowHeight - 2);
				g.setColor(0);
				g.drawRect(left, top, inner - 1, rowHeight - 3);
				int textX = left + 4;
				if (item.sprite != null) {
					// The frame's y anchor (frame data offset + 3, as in
					// GameWorld.isSpriteVisible) keeps the sprite's top one pixel below the row.
					item.sprite.drawAt(g, textX + item.sprite.getSpan(), top + 1 + item.sprite.getFrameData()[item.sprite.getFrameOffset() + 3]);
					textX += item.sprite.getWidth() + 4;
				}
				Font font = itemFont != null ? itemFont : g.getFont();
				g.setFont(font);
				if (item.text != null) {
					g.drawString(item.text, textX, top + 1, 20);
				}
				if (item.data[1] == 2) {
					drawSlider(g, item, left + inner - 8, top + (rowHeight >> 1));
				}
			}
			top += rowHeight;
		}
	}

	// Black on a light panel; white with a shadow on the sky.
	private void drawLine(Graphics g, String text, int lineX, int lineY, int anchor, boolean light) {
		if (!light) {
			g.setColor(0);
			g.drawString(text, lineX + 1, lineY + 1, anchor);
		}
		g.setColor(light ? 0 : 16777215);
		g.drawString(text, lineX, lineY, anchor);
	}

	private void drawText(Graphics g, Item item, int left, int inner, int top, boolean light) {
		if (item.images != null) {
			g.drawImage(item.images[0], x + (width >> 1), top, 17);
			top += item.images[0].getHeight() + 2;
		}
		if (item.text != null) {
			Font font = textFont != null ? textFont : g.getFont();
			g.setFont(font);
			// Uses the lines wrapped by height(), and draws one line per font height.
			for (int i = 0; i < item.lines.length; i++) {
				drawLine(g, item.lines[i], align == 1 ? x + (width >> 1) : left, top, align == 1 ? 17 : 20, light);
				top += font.getHeight();
			}
		}
	}

	private void drawSlider(Graphics g, Item item, int right, int middle) {
		int steps = item.data[5] - item.data[4];
		// One 8-pixel box per step, ending at right; for min 0 and max 5 the bar starts 40 px left
		// of right.
		int left = right - steps * 8;
		if (arrowSprite != null) {
			arrowSprite.play(0, 0, false);
			arrowSprite.drawAt(g, left - 6, middle);
			arrowSprite.play(1, 0, false);
			arrowSprite.drawAt(g, right + 4, middle);
		}
		for (int i = 0; i < steps; i++) {
			// Boxes below value - min are lit, so value 2 lights the first two.
			g.setColor(i < item.data[3] - item.data[4] ? 3381759 : 13421772);
			g.fillRect(left + i * 8, middle - 4, 6, 8);
		}
	}

	// Height of the rows from `from` up to `to`, wrapping text items to the width.
	private int height(int from, int to, int inner) {
		int total = 0;
		for (int i = from; i < to && i < items.size(); i++) {
			Item item = item(i);
			// A text row is its optional first image plus 2 px, then its wrapped lines; the lines
			// are cached in the item.
			if (item.data[1] == 1) {
				if (item.images != null) {
					total += item.images[0].getHeight() + 2;
				}
				if (item.text != null) {
					Font font = textFont != null ? textFont : Font.getDefaultFont();
					if (item.lines == null) {
						item.lines = DCTuxedo.wrapText(item.text, inner, font);
					}
					total += item.lines.length * font.getHeight();
				}
			} else {
				Font font = itemFont != null ? itemFont : Font.getDefaultFont();
				// Choice and slider rows are the taller of font and sprite plus 6; the drawn box
				// uses all but the last 2 px.
				total += Math.max(font.getHeight(), item.sprite != null ? item.sprite.getHeight() : 0) + 6;
			}
		}
		return total;
	}

	public int getWidth() {
		return width;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
