/*
 * A screen that draws itself and answers key queries, and whose select GameMidlet.run calls with
 * each frame's duration.
 */
import javax.microedition.lcdui.Graphics;

public interface Pane {
	public boolean isEnabled(int key);

	public int getWeight(int selection);

	public void draw(Graphics g);

	public void setPosition(int centerX, int topY);

	public void select(int pointerY);

	public String getLabel();
}
