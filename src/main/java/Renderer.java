import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing operations behind the frame-drawing code; the default comes from
 * GameMidlet.createRenderer.
 */
public interface Renderer {
	public abstract void setLayout(int r, int g, int b);

	public abstract void setSize(int x, int y);

	public abstract void reset();

	public abstract void setFlag(int w, int h);

	public abstract void setTitle(String label, Image image, int style);

	public abstract void addItem(int topY, int refX, String str,
			Image[] images, int imageIdx);

	/**
	 * refX and refY give the point the output is drawn at.
	 */
	public abstract void draw(Graphics g, int refX, int refY);

	/**
	 * Returns an int array for the given row index.
	 */
	public abstract int[] processInput(int index);

	public abstract void handleKey(int ox, int oy);
}
