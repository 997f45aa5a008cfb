/*
 * Stand-in for the handset vendor's full-screen canvas type, which is not published. It names only
 * the Canvas calls that MainCanvas makes through a cast to it; GAMECANVAS gets them from
 * javax.microedition.lcdui.Canvas.
 */
package com.hellomoto.fullscreen;

public interface FullCn {
	public void setFullScreenMode(boolean mode);

	public void repaint();

	public void serviceRepaints();

	public int getGameAction(int keyCode);
}
