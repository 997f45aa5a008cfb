/**
 * Starts the game on the first startApp and answers the host-facing questions of the frame loop.
 */
public class Platform {
	private GameMidlet midlet;

	public Platform(GameMidlet midlet) {
		this.midlet = midlet;
	}

	public void launch() {
		// init must come before onStart. The cast requires the MIDlet to be a DCTuxedo.
		midlet.init();
		((DCTuxedo) midlet).onStart();
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * True once the MIDlet is stopping, as it is while the host shows a platform request that
	 * GameMidlet.openUrl made.
	 */
	public static boolean isBusy() {
		GameMidlet midlet = GameMidlet.getInstance();
		// Before any MIDlet exists, this is false.
		return midlet != null && midlet.stopped;
	}
}
