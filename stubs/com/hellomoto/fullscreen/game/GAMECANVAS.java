/*
 * Stand-in for the handset vendor's full-screen GameCanvas, which is not published. It is a MIDP 2.0
 * GameCanvas that passes every key event on unchanged to the KEYPRESSED, KEYRELEASED and
 * KEYREPEATED hooks that MainCanvas overrides.
 */
package com.hellomoto.fullscreen.game;

import javax.microedition.lcdui.game.GameCanvas;

import com.hellomoto.fullscreen.FullCn;

public abstract class GAMECANVAS extends GameCanvas implements FullCn {
	protected GAMECANVAS(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
	}

	protected void keyPressed(int keyCode) {
		KEYPRESSED(keyCode);
	}

	protected void keyReleased(int keyCode) {
		KEYRELEASED(keyCode);
	}

	protected void keyRepeated(int keyCode) {
		KEYREPEATED(keyCode);
	}

	protected abstract void KEYPRESSED(int keyCode);

	protected abstract void KEYRELEASED(int keyCode);

	protected abstract void KEYREPEATED(int keyCode);
}
