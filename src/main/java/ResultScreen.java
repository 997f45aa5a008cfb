/*
 * Shows a limited-play notice screen driven by three JAD strings: a link target, a time limit in
 * seconds and a maximum play count. Construction counts this launch in the one-byte "pc" record
 * and starts in state 1 once the count passes the maximum. Each frame getWeight builds three menus
 * once, switches to menus[state] and maps the chosen command to continue (return 4), open the link
 * or quit. select advances a play timer that forces state 1 when it runs out.
 */
import javax.microedition.lcdui.Graphics;

public class ResultScreen implements Pane, Runnable {
	private Renderer currentMenu;

	private Renderer[] menus;

	private String linkUrl;

	/**
	 * Index into menus: 0 is the start notice, 1 the link or exit screen, 2 the last screen.
	 */
	private int state = 0;

	private int elapsed;

	/**
	 * Milliseconds; 0 disables the timer in select.
	 */
	private int timeLimit;

	private boolean timing;

	private int playCount;

	private int maxPlays;

	private boolean linkEnabled;

	private boolean enabled;

	private boolean finished;

	public ResultScreen() {
		this.linkUrl = MainCanvas.getAppString(10);
		this.enabled = (this.linkUrl != null);
		// A missing link string keeps linkEnabled true, but enabled is then false and the screen
		// does nothing.
		this.linkEnabled = !"nolink".equals(this.linkUrl);
		final String limitText = MainCanvas.getAppString(11);
		if (limitText != null) {
			this.timeLimit = Integer.parseInt(limitText) * 1000;
		}
		final String maxText = MainCanvas.getAppString(12);
		if (maxText != null) {
			this.maxPlays = Integer.parseInt(maxText);
			if (this.maxPlays != 0) {
				byte[] data = MainCanvas.readRecord("pc");
				if (data != null) {
					this.playCount = data[0];
				} else {
					data = new byte[1];
				}
				++this.playCount;
				data[0] = (byte) this.playCount;
				// Mode 1 writes even when record writes are locked.
				MainCanvas.writeRecord("pc", data, 1);
				if (this.playCount > this.maxPlays) {
					this.state = 1;
				}
			}
		}
	}

	/**
	 * Code 2 locks record saves and picks state 1 or 0 from the play count; code 4 stops the timer
	 * and shows the last screen. Returns whether the code was handled.
	 */
	public boolean isEnabled(final int code) {
		if (!this.enabled) {
			return false;
		}
		if (code == 2) {
			MainCanvas.setRecordLock(false);
			if (this.playCount > this.maxPlays) {
				this.state = 1;
			} else {
				this.state = 0;
			}
			return true;
		}
		if (code == 4) {
			this.timing = false;
			this.state = 2;
			return true;
		}
		return false;
	}

	/**
	 * Per-frame update: 2 when disabled, 0 once finished, otherwise 4 when a continue command was
	 * chosen. The frame after a state change only resets the new menu and reads no input.
	 */
	public int getWeight(final int key) {
		if (!this.enabled) {
			return 2;
		}
		if (this.finished) {
			return 0;
		}
		int result = 0;
		if (this.menus == null) {
			this.buildMenus();
		}
		if (this.currentMenu == null || this.currentMenu != this.menus[this.state]) {
			this.currentMenu = this.menus[this.state];
			this.currentMenu.reset();
		} else {
			final int[] bounds = this.currentMenu.processInput(key);
			if (bounds != null) {
				// bounds[1] is the chosen command id: 1 or 5 continues and starts the timer, 24
				// opens the link and quits, 6 quits.
				if (bounds[1] == 1) {
					this.timing = true;
					result = 4;
				} else if (bounds[1] == 24) {
					GameMidlet.openUrl(this.linkUrl);
					this.finished = true;
				} else if (bounds[1] == 5) {
					this.timing = true;
					result = 4;
				} else if (bounds[1] == 6) {
					this.finished = true;
				}
			}
		}
		if (result != 0) {
			// After a continue, menus are dropped and rebuilt on the next call, so the
			// remaining-play text stays current.
			this.state = 0;
			MainCanvas.clearSoftKeys();
			this.currentMenu = null;
			this.menus = null;
		}
		if (this.finished) {
			try {
				GameMidlet.getInstance().destroyApp(false);
			} catch (Exception ex) {
			}
		}
		return result;
	}

	public void draw(final Graphics graphics) {
		if (this.enabled && !this.finished && this.currentMenu != null) {
			this.currentMenu.draw(graphics, 0, 0);
		}
	}

	public void setPosition(final int x, final int y) {
		if (this.enabled && !this.finished && this.currentMenu != null) {
			this.currentMenu.handleKey(x, y);
		}
	}

	public void run() {
	}

	public void buildMenus() {
		String message = MainCanvas.getText(129);
		String info;
		// The remaining-play count is maxPlays - playCount + 1, so with maxPlays 5 and playCount 3
		// the text shows 3. "\\n" is a literal backslash-n pair left for the renderer, not a
		// newline.
		if (this.maxPlays > 0) {
			message = message + "\\n"
					+ MainCanvas.formatString(MainCanvas.getText(130),
							new String[] { new StringBuffer().append("")
									.append(this.maxPlays - this.playCount + 1).toString() });
			if (this.playCount > this.maxPlays) {
				info = MainCanvas.getText(131);
			} else {
				info = MainCanvas.getText(-2);
			}
		} else {
			info = MainCanvas.getText(-2);
		}
		String middle = null;
		String last = null;
		if (this.linkEnabled) {
			// Registers command 24 with text 35 before menus reference it.
			MainCanvas.registerItem(24, 35, null, 0);
			middle = new StringBuffer().append(info).append("\\n")
					.append(MainCanvas.getText(132)).toString();
			last = MainCanvas.getText(133);
		} else {
			last = MainCanvas.getText(134);
			middle = new StringBuffer().append(info).append("\\n").append(last).toString();
		}
		this.menus = new Renderer[3];
		final int color = 0;
		final String title = MainCanvas.getText(135);
		this.menus[0] = GameMidlet.getInstance().createRenderer();
		this.menus[0].setLayout(1, 2, color);
		this.menus[0].setTitle(title, null, 1);
		this.menus[0].addItem(1, 1, message, null, 0);
		this.menus[0].setFlag(1, 0);
		this.menus[0].setSize(MainCanvas.screenWidth(),
				MainCanvas.screenHeight());
		this.menus[1] = GameMidlet.getInstance().createRenderer();
		this.menus[1].setLayout(1, 2, color);
		this.menus[1].setTitle(title, null, 1);
		this.menus[1].addItem(1, 1, middle, null, 0);
		if (this.linkEnabled) {
			this.menus[1].setFlag(24, 0);
		}
		this.menus[1].setFlag(6, 1);
		this.menus[1].setSize(MainCanvas.screenWidth(),
				MainCanvas.screenHeight());
		this.menus[2] = GameMidlet.getInstance().createRenderer();
		this.menus[2].setLayout(1, 2, color);
		this.menus[2].setTitle(title, null, 1);
		this.menus[2].addItem(1, 1, last, null, 0);
		if (this.linkEnabled) {
			this.menus[2].setFlag(24, 0);
		}
		// Over the limit the last screen only offers quitting; otherwise it offers continue (5).
		if (this.playCount > this.maxPlays) {
			this.menus[2].setFlag(6, 1);
		} else {
			this.menus[2].setFlag(5, 1);
		}
		this.menus[2].setSize(MainCanvas.screenWidth(),
				MainCanvas.screenHeight());
	}

	/**
	 * delta is added as milliseconds; with a 60 s limit, state 1 is forced once 60000 has passed
	 * while timing.
	 */
	public void select(final int delta) {
		if (this.timing && this.timeLimit != 0) {
			this.elapsed += delta;
			if (this.elapsed > this.timeLimit) {
				this.state = 1;
				this.timing = false;
				GameMidlet.getInstance().onLifecycle(5);
			}
		}
	}

	public String getLabel() {
		if (!this.enabled) {
			return null;
		}
		return MainCanvas.getText(136);
	}
}
