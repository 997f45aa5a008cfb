/*
 * Draws text in its own colour over four shadow-coloured copies offset one pixel up, left, right
 * and down, which outlines it. With the shadow on, both measurements grow by 2 pixels. The LEFT,
 * RIGHT, TOP and BOTTOM anchor bits (4, 8, 16, 32) move the text one pixel inward so the outline
 * stays inside the measured box.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class OutlinedText {
	Font font;
	private int textColor;
	private int shadowColor;
	private boolean shadowEnabled;

	public OutlinedText(Font font, int textColor, int shadowColor, boolean shadowEnabled) {
		this.font = font;
		this.textColor = textColor;
		this.shadowColor = shadowColor;
		this.shadowEnabled = shadowEnabled;
	}

	public final int measureWidth(String text) {
		return font.stringWidth(text) + (shadowEnabled ? 2 : 0);
	}

	public final int measureHeight() {
		return font.getHeight() + (shadowEnabled ? 2 : 0);
	}

	public void drawText(Graphics g, String text, int x, int y, int flags) {
		g.setFont(font);
		int savedColor = g.getColor();
		if (shadowEnabled) {
			if ((flags & 4) != 0)
				x++;
			else if ((flags & 8) != 0)
				x--;

			if ((flags & 16) != 0)
				y++;
			else if ((flags & 32) != 0)
				y--;

			g.setColor(shadowColor);
			g.drawString(text, x, y - 1, flags);
			g.drawString(text, x - 1, y, flags);
			g.drawString(text, x + 1, y, flags);
			g.drawString(text, x, y + 1, flags);
		}
		g.setColor(textColor);
		g.drawString(text, x, y, flags);
		// Only the colour is restored; the font set above stays on the Graphics.
		g.setColor(savedColor);
	}
}
