import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A level (state 1001): the penguin walks the ice with the arrows and catches the fish that fall,
 * while icicles fall too. The run ends when the time is up or the lives are gone; the fish caught
 * against the icicles taken give the stars.
 */
public class LinkWorldCalculations {
	/**
	 * 0 loading, 1 playing, 2 intro form, 3 run over, 4 results counting up, 5 results, 6 rank.
	 */
	public static int gameState;
	public static Form introForm;
	public static boolean fireHeld;
	public static int score;
	/**
	 * The level's setting, run time (ms), spawn interval (ms), fall speed (px/s) and icicle share
	 * (%).
	 */
	public static int[] levelData;
	/**
	 * Penguin x (8-bit fixed point), time left, lives, fish caught, icicles taken, spawn timer.
	 */
	public static int[] runData;
	/**
	 * Falling objects, four ints each: kind (0 none, 1 fish, 2 icicle), x, y (8-bit fixed point)
	 * and speed.
	 */
	public static int[] objectData;
	public static Sprite[] objectSprites;

	private static boolean shieldUsed;

	private static final int X = 0;
	private static final int TIME = 1;
	private static final int LIVES = 2;
	private static final int FISH = 3;
	private static final int HITS = 4;
	private static final int SPAWN = 5;

	public static void load(int step) {
		int width = DCTuxedo.smScreenWidth;
		if (step == 0) {
			gameState = 0;
			int setting = DCTuxedo.getLevelStat();
			boolean moreTime = AchievementController.hasFlag(DCTuxedo.smNextAbility, 4);
			// With setting 10: a 30000 ms run, a spawn every 1200 - 220 = 980 ms, a fall speed of
			// 75 px/s and 20 % icicles. The interval stops at 380 ms from setting 38, and the
			// icicle share stops at 45 % from setting 35.
			levelData = new int[] { setting, 30000 + (moreTime ? 10000 : 0), Math.max(380, 1200 - setting * 22), 45 + setting * 3,
					Math.min(45, 10 + setting) };
			// The target is two thirds of the fish that the run lets fall.
			GameWorld.scoreTarget = Math.max(3, levelData[1] / levelData[2] * (100 - levelData[4]) / 150);
		} else if (step == 1) {
			// width << 7 is the screen centre in 8-bit fixed point, since (width / 2) * 256 =
			// width * 128. The run has 3 lives, or 4 with ability flag 128.
			runData = new int[] { width << 7, levelData[1], AchievementController.hasFlag(DCTuxedo.smNextAbility, 128) ? 4 : 3, 0, 0, 0 };
			// This gives eight object slots of four ints each. When all eight are busy, spawn adds
			// nothing.
			objectData = new int[32];
			score = 0;
			fireHeld = false;
			shieldUsed = false;
			GameWorld.setRun(0, 0);
		} else if (step == 2) {
			objectSprites = new Sprite[4];
			// The penguin's animations are 0 for walking left, 1 for walking right and 2 for
			// standing. Indices 1 and 2 match the object kinds, because draw picks the sprite by
			// kind. Index 3 is the life icon.
			objectSprites[0] = new Sprite(new short[][] { DCTuxedo.smLoadedSprites[72], DCTuxedo.smLoadedSprites[73], DCTuxedo.smLoadedSprites[50] }, true);
			objectSprites[1] = new Sprite(DCTuxedo.smLoadedSprites[56], true);
			objectSprites[2] = new Sprite(DCTuxedo.smLoadedSprites[59], true);
			objectSprites[3] = new Sprite(DCTuxedo.smLoadedSprites[148], false);
		} else if (step == 11) {
			introForm = new Form();
			introForm.setLayout(1, 4, 0);
			introForm.setTitle(MainCanvas.formatString(MainCanvas.getText(117), new String[] { Integer.toString(DCTuxedo.smSelectedLevel) }), null, 1);
			introForm.addItem(0, 1, MainCanvas.formatString(MainCanvas.getText(118), new String[] { Integer.toString(GameWorld.scoreTarget) }), null, -1);
			introForm.addItem(1, 1, MainCanvas.getText(109) + " " + DCTuxedo.smBestScore[DCTuxedo.smSelectedLevel], null, -1);
			introForm.setMode(2);
			introForm.setFlag(202, 0);
			introForm.setFlag(203, 1);
			DCTuxedo.layoutScreen(introForm, 10, DCTuxedo.smScreenHeight >> 3, width - 20, DCTuxedo.smScreenHeight >> 1);
			gameState = 2;
		}
	}

	public static void initWorldValues() {
		gameState = 1;
		// Restarting the standing animation from frame 0 puts the penguin in its idle pose at the
		// start of the run.
		objectSprites[0].play(2, -1, false);
	}

	public static void update(int deltaTime) {
		int width = DCTuxedo.smScreenWidth;
		int floor = floorY();
		switch (gameState) {
		case 1:
			int buttons = DCTuxedo.smButtonStatus;
			// Speed is in px/s: 90, or 150 with fire held, and half again with ability flag 1,
			// giving 135 or 225.
			int speed = (fireHeld ? 150 : 90) * (AchievementController.hasFlag(DCTuxedo.smNextAbility, 1) ? 3 : 2) / 2;
			if ((buttons & 1) != 0 || (buttons & 2) != 0) {
				// The move goes from px/s and ms to 8-bit fixed point. For example, 90 px/s over
				// 40 ms gives 90 * 40 * 256 / 1000 = 921, about 3.6 px. When both arrows are down,
				// left wins.
				runData[X] += ((buttons & 1) != 0 ? -speed : speed) * deltaTime * 256 / 1000;
				// This keeps the penguin 10 px from either edge. The subtraction binds before the
				// shift.
				runData[X] = Math.max(10 << 8, Math.min(runData[X], width - 10 << 8));
				// keepFrame is true so that a held arrow does not restart the walk animation on
				// every frame.
				objectSprites[0].play((buttons & 1) != 0 ? 0 : 1, -1, true);
			} else {
				objectSprites[0].play(2, -1, true);
			}
			objectSprites[0].update(deltaTime);
			runData[SPAWN] += deltaTime;
			// The timer goes back to 0 instead of subtracting the interval, so the overshoot is
			// lost and at most one object spawns per frame.
			if (runData[SPAWN] >= levelData[2]) {
				runData[SPAWN] = 0;
				spawn(width);
			}
			int reach = AchievementController.hasFlag(DCTuxedo.smNextAbility, 2) ? 20 : 14;
			// With slowing, icicles fall at 3/4 of their speed. Fish are never slowed.
			int slow = DCTuxedo.smSlowBoss || AchievementController.hasFlag(DCTuxedo.smNextAbility, 32) ? 3 : 4;
			for (int i = 0; i < objectData.length; i += 4) {
				if (objectData[i] == 0) {
					continue;
				}
				int fall = objectData[i + 3] * deltaTime * 256 / 1000;
				objectData[i + 2] += objectData[i] == 2 ? fall * slow / 4 : fall;
				if (objectData[i] == 1 && AchievementController.hasFlag(DCTuxedo.smNextAbility, 16)) {
					// The magnet pulls a fish toward the penguin by dt / 2000 of the gap. For
					// example, 40 ms closes 2 % of the gap.
					objectData[i + 1] += (runData[X] - objectData[i + 1]) * deltaTime / 2000;
				}
				// The catch band is the last 20 px above the floor. The x difference is taken
				// before the shift, so the reach test is in whole pixels.
				if (objectData[i + 2] >> 8 >= floor - 20 && Math.abs(objectData[i + 1] - runData[X] >> 8) < reach) {
					catchObject(objectData[i]);
					// Clearing the kind frees the slot for spawn.
					objectData[i] = 0;
				} else if (objectData[i + 2] >> 8 >= floor) {
					objectData[i] = 0;
				}
			}
			runData[TIME] -= deltaTime;
			GameWorld.setRun(runData[FISH], runData[HITS]);
			// The time may go below zero on the last frame. draw clamps the shown seconds to 0.
			if (runData[TIME] <= 0 || runData[LIVES] <= 0) {
				AchievementController.firstPartScore = GameWorld.lastScore = score;
				gameState = 3;
			}
			break;
		case 3:
			// This state lasts a single frame: it sets up the results, then drops a held fire so
			// the fire from play does not carry into the counting.
			GameWorld.showResults(GameWorld.getRunGood(), GameWorld.getRunBad());
			fireHeld = false;
			gameState = 4;
			break;
		case 4:
			// countResults returns true once the count is done, and only then do the results wait
			// for continue.
			if (GameWorld.countResults(deltaTime, fireHeld, GameWorld.getRunGood(), GameWorld.getRunBad())) {
				fireHeld = false;
				gameState = 5;
			}
			break;
		case 5:
			GameWorld.countResults(deltaTime, false, GameWorld.getRunGood(), GameWorld.getRunBad());
			// falls through: continue works on the results and on the rank
		case 6:
			if (fireHeld) {
				fireHeld = false;
				// A level whose data has a second part goes on to it after a run that earned stars.
				int selected = DCTuxedo.smSelectedLevel;
				if (GameWorld.mapData[selected][3] > 0 && GameWorld.resultRows[2] > 0) {
					DCTuxedo.loadStateResources(1002);
				} else {
					DCTuxedo.endLevel(0);
				}
			}
			break;
		default:
			break;
		}
	}

	private static void spawn(int width) {
		// The new object takes the first free slot.
		for (int i = 0; i < objectData.length; i += 4) {
			if (objectData[i] == 0) {
				objectData[i] = GameWorld.randomInt(100) < levelData[4] ? 2 : 1;
				// x runs from 10 px up to randomInt(width - 20) further, then goes to fixed point.
				// The shift binds last.
				objectData[i + 1] = 10 + GameWorld.randomInt(width - 20) << 8;
				// Objects start 30 px down, below the two status lines.
				objectData[i + 2] = 30 << 8;
				objectData[i + 3] = levelData[3] + GameWorld.randomInt(20);
				return;
			}
		}
	}

	private static void catchObject(int kind) {
		if (kind == 1) {
			runData[FISH]++;
			// Each fish gives 5 points, or 10 with ability flag 64. Icicles never take points
			// away.
			score += AchievementController.hasFlag(DCTuxedo.smNextAbility, 64) ? 10 : 5;
		} else if (AchievementController.hasFlag(DCTuxedo.smNextAbility, 8) && !shieldUsed) {
			// The shield ability takes the first icicle of a run.
			shieldUsed = true;
		} else {
			runData[HITS]++;
			runData[LIVES]--;
		}
	}

	private static int floorY() {
		// LevelTest works out the floor with this same formula. The two must stay in step.
		return DCTuxedo.smScreenHeight - MainCanvas.getFontHeight() - 24;
	}

	public static void draw(Graphics g) {
		int width = DCTuxedo.smScreenWidth;
		int height = DCTuxedo.smScreenHeight;
		int floor = floorY();
		g.setClip(0, 0, width, height);
		Form.fillGradient(g, 0, 0, width, floor, GameWorld.skyColors[0], GameWorld.skyColors[1], 8);
		g.setColor(GameWorld.skyColors[2]);
		g.fillRect(0, floor, width, height - floor);
		// Until load step 1 has run, only the sky and ice are drawn.
		if (runData == null) {
			return;
		}
		for (int i = 0; i < objectData.length; i += 4) {
			if (objectData[i] != 0) {
				int x = objectData[i + 1] >> 8;
				if (DCTuxedo.smDisplayPathInLife) {
					g.setColor(0x7fb8e8);
					g.drawLine(x, objectData[i + 2] >> 8, x, floor);
				}
				// The object's kind is its sprite index.
				objectSprites[objectData[i]].drawAt(g, x, objectData[i + 2] >> 8);
			}
		}
		objectSprites[0].drawAt(g, runData[X] >> 8, floor);
		g.setFont(DCTuxedo.smFonts[2]);
		g.setColor(0);
		g.drawString(MainCanvas.getText(119) + " " + Math.max(0, runData[TIME] / 1000), 4, 4, 20);
		g.drawString(MainCanvas.getText(101) + " " + runData[FISH] + "/" + GameWorld.scoreTarget, 4, 4 + DCTuxedo.smFonts[2].getHeight(), 20);
		// Life icons run right to left, 14 px apart.
		for (int i = 0; i < runData[LIVES]; i++) {
			objectSprites[3].drawAt(g, width - 10 - i * 14, 12);
		}
		if (gameState == 2) {
			GameWorld.drawScreenPanel(g, introForm, 1001);
		} else if (gameState == 4 || gameState == 5) {
			GameWorld.drawScreenPanel(g, GameWorld.resultsForm, 1001);
		} else if (gameState == 6) {
			GameWorld.drawScreenPanel(g, GameWorld.rankForm, 1001);
		}
	}
}
