import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing operations behind the frame-drawing code; the default comes from
 * GameMidlet.createRenderer.
 */
public interface Renderer {
	public abstract void setColor(int r, int g, int b);

	public abstract void moveTo(int x, int y);

	public abstract void clear();

	public abstract void setSize(int w, int h);

	public abstract void drawLabel(String label, Image image, int style);

	public abstract void drawMenuItem(int topY, int refX, String str,
			Image[] images, int imageIdx);

	/**
	 * refX and refY give the point the output is drawn at.
	 */
	public abstract void paintAt(Graphics g, int refX, int refY);

	/**
	 * Returns an int array for the given row index.
	 */
	public abstract int[] getRowBounds(int index);

	public abstract void setOffset(int ox, int oy);
}
