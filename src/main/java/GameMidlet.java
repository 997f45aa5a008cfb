/*
 * Runs a MIDlet game loop by queuing run on the display thread with callSerially instead of
 * keeping its own loop thread. Each pass times the frame, passes the last frame's duration to the
 * current screen's select, calls the subclass update with the averaged frame time, and repaints.
 * startApp launches a Platform on its first call and resumes on later calls. pauseApp, stopGame
 * and destroyApp set flags that run checks, and init must run first because the static helpers use
 * instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {

	private long lastFrameTime;
	private int frameIndex;
	private int[] frameTimes;
	private int frameBudget;
	private boolean started;
	private boolean initialized;
	protected boolean stopped;
	private boolean destroyed;
	private boolean paused;
	private boolean resumePending;
	private static GameMidlet instance;
	private static Thread gameThread;
	private static boolean skipTiming;

	protected GameMidlet() {
	}

	public static GameMidlet getInstance() {
		return instance;
	}

	/**
	 * One pass of the loop: the finally block queues the next pass only while neither stopped nor
	 * paused, so a pause ends the chain until resume queues it again.
	 */
	public void run() {
		try {
			// One-time initialization
			if (!initialized) {
				frameTimes = new int[8];
				initTiming();
				MainCanvas.loadStrings();
				onLifecycle(2);
				initialized = true;
			}

			// resume sets this after a pause and has already reset lastFrameTime, so the paused
			// gap is not timed as one long frame.
			if (resumePending) {
				onLifecycle(1);
				MainCanvas.releaseHeldKeys(1);
				paused = false;
				resumePending = false;
				MainCanvas.repaintNow();
			}

			if (!paused && !stopped) {
				int ticks = getFrameRate();
				// requestSkipTiming skips the screen's select for exactly one pass, because the
				// flag is cleared straight after.
				if (!skipTiming) {
					int lastFrame = getLastFrameTime();
					Pane scr = MainCanvas.getScreen();
					scr.select(lastFrame);
				}
				skipTiming = false;
				update(ticks);
				MainCanvas.releaseHeldKeys(2);
				MainCanvas.repaintNow();
			}
			Thread.sleep(3L);
		} catch (Exception _ex) {
		} finally {
			if (!stopped && !paused)
				Display.getDisplay(this).callSerially(this);
		}
		// This sits outside the finally block, so a stopped pass releases audio and notifies
		// destruction unless destroyApp(true) has already done so.
		if (stopped && !destroyed) {
			MainCanvas.closeEffect();
			MainCanvas.closeMusic();
			onLifecycle(3);
			notifyDestroyed();
		}
	}

	protected void destroyApp(boolean unconditional) {
		MainCanvas.closeEffect();
		MainCanvas.closeMusic();
		// With unconditional false only stopped is set, and run finishes the shutdown on its next
		// pass.
		destroyed = unconditional;
		stopped = true;
		if (unconditional) {
			onLifecycle(3);
			try {
				if (gameThread != null) {
					gameThread.join();
					gameThread = null;
				}
			} catch (Exception _ex) {
			}
		}
	}

	protected void pauseApp() {
		if (!paused) {
			MainCanvas.pauseMusic();
			MainCanvas.closeEffect();
			onLifecycle(0);
			MainCanvas.releaseHeldKeys(0);
			paused = true;
		}
	}



	public static int launchCount = 0;

	protected void startApp() {
		// Only the first start launches the Platform; every later startApp call goes to resume.
		if (launchCount == 0) {
			Platform platform = new Platform(this);
			platform.launch();
			launchCount++;
		} else {
			resume();
		}
	}

	public abstract void paint(Graphics g);

	public abstract void update(int frames);

	public abstract void handleKey(int key, int action);

	public abstract void onLifecycle(int state);

	public Renderer createRenderer() {
		return new Form();
	}

	protected void initTiming() {
		lastFrameTime = Platform.currentTime();
		frameIndex = 0;
		for (int i = 0; i < 8; i++)
			frameTimes[i] = 40;
		// Eight 40 ms slots sum to 320, so the first getFrameRate result starts from 320 >> 3 =
		// 40.
		frameBudget = 320;
	}

	// Rolling average of the last eight frame durations, each capped at 500 ms
	protected int getFrameRate() {
		long currentTime = Platform.currentTime();
		int elapsed = (int) (currentTime - lastFrameTime);
		lastFrameTime = currentTime;
		// Swaps the oldest slot out of the running sum and adds the new time, both capped at 500.
		// For example, with every slot at 40 and an elapsed time of 100, the sum is 320 - 40 + 100
		// = 380 and the result is 47.
		frameBudget -= Math.min(frameTimes[frameIndex], 500);
		frameBudget += Math.min(elapsed, 500);
		frameTimes[frameIndex] = elapsed;
		// The + binds before the &, so the index wraps from 7 back to 0.
		frameIndex = frameIndex + 1 & 7;
		return frameBudget >> 3;
	}

	public int getLastFrameTime() {
		// frameIndex already points one past the newest slot, so step back one and wrap to 7.
		int index = frameIndex - 1;
		if (index < 0)
			index = 7;
		return frameTimes[index];
	}

	public static void showScreen(Displayable screen) {
		Display.getDisplay(instance).setCurrent(screen);
	}

	public static boolean openUrl(String url) {
		boolean success = true;
		try {
			// If the request succeeds the app is marked stopped; if it throws, the method returns
			// false and nothing is stopped.
			instance.platformRequest(url);
			instance.destroyApp(false);
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	public static void requestSkipTiming() {
		skipTiming = true;
	}

	@SuppressWarnings("unused")
	private int tickCount;
	@SuppressWarnings("unused")
	private int maxTicks;

	public void init() {
		tickCount = 0;
		maxTicks = 10;
		instance = this;
		MainCanvas.setApp(this);
	}

	public void startGame() {
		resume();
	}

	public void stopGame() {
		stopped = true;
	}

	public void resume() {
		// On the first call this activates the canvas and queues the first pass; after a pause it
		// sets resumePending so that run restores state.
		if (started && paused) {
			lastFrameTime = System.currentTimeMillis();
			resumePending = true;
			Display.getDisplay(this).callSerially(this);
		} else if (!started) {
			MainCanvas.setActive(true);
			Display.getDisplay(this).callSerially(this);
			started = true;
		}
	}
}
