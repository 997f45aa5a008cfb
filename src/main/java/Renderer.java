import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu or text screen: its items, soft keys, input and drawing. Form is the one kind, and
 * GameMidlet.createRenderer returns it.
 */
public interface Renderer {
	public abstract void setLayout(int align, int rows, int style);

	public abstract void setSize(int width, int height);

	public abstract void reset();

	public abstract void setFlag(int softKey, int side);

	public abstract void setTitle(String label, Image image, int style);

	public abstract void addItem(int id, int type, String str,
			Image[] images, int action);

	/**
	 * refX and refY give the point the output is drawn at.
	 */
	public abstract void draw(Graphics g, int refX, int refY);

	/**
	 * Returns {1, action} for a chosen item, {0, key} for a soft key, or null.
	 */
	public abstract int[] processInput(int deltaTime);

	public abstract void handleKey(int keyCode, int action);
}
