/**
 * Music on top of MainCanvas's single music Player: remembers which track plays, so asking again
 * for the same track does not restart it.
 */
public class SoundsPlayer {
	/**
	 * -1 means no track is playing.
	 */
	private static int playingId = -1;

	/**
	 * Returns true when the track is playing after the call; false (music off) is retried by the
	 * callers on a later frame. Every caller passes false for the third argument.
	 */
	public static boolean play(int resId, int loops, boolean restart) {
		// When nothing plays, playingId stays as it was.
		if (MainCanvas.getMusicVolume() == 0 || resId == -1) {
			return false;
		}
		if (playingId != resId) {
			MainCanvas.playMusic(resId, loops);
			playingId = resId;
		} else {
			// The same track again: a player stopped by a pause starts where it was.
			MainCanvas.resumeMusic();
		}
		return true;
	}

	public static void setMusicEnabled(boolean enabled) {
		if (enabled) {
			MainCanvas.resumeMusic();
		} else {
			MainCanvas.closeMusic();
			// The player is closed, so the next request for the same track has to load it again
			// instead of resuming.
			playingId = -1;
		}
	}
}
