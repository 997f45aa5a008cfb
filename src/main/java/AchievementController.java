/*
 * Runs the second part of a level: a penguin crosses an ice field twice the screen size in each
 * direction, collecting randomly placed fish before a countdown ends. updateScreen sets up the
 * field over load steps 0, 1 and 11. update then moves the hero, picks up fish through
 * GameWorld.addUnit and aims GameWorld's scroll at the hero, and drawScreen paints the field
 * through the same scroll. All state is static, so only one field exists at a time, and the
 * results and rank panels come from GameWorld.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The ability bits, and the second part of a level (state 1002): on an ice field larger than the
 * screen the penguin gathers the fish of four kinds before the time runs out.
 */
public class AchievementController {
	/**
	 * 0 loading, 1 playing, 2 run over, 3 results, 4 rank, 5 scroll to the focus point.
	 */
	public static int state;
	/**
	 * Time in the current state (ms).
	 */
	public static int phase;
	/**
	 * Set from outside. States 3 and 4 treat it as a continue press, and state 2 clears it.
	 */
	public static boolean actionHeld;
	public static int firstPartScore;
	/**
	 * Index 0 is the hero. Indexes 1-4 are fish kinds 0-3.
	 */
	public static Sprite[] fieldSprites;
	/**
	 * The fish on the field, three ints each: kind (-1 taken), x and y.
	 */
	public static int[] fishData;

	/**
	 * Hero position in 8-bit fixed point, ranging from 0 to the field size shifted left by 8.
	 */
	private static int heroX;
	private static int heroY;
	/**
	 * Milliseconds left, counted down only in state 1.
	 */
	private static int timeLeft;

	public static int setFlag(int bits, int flag) {
		return bits | flag;
	}

	public static boolean hasFlag(int bits, int flag) {
		return (bits & flag) != 0;
	}

	public static void clearState() {
		state = 0;
		phase = 0;
		actionHeld = false;
	}

	private static int fieldWidth() {
		return DCTuxedo.smScreenWidth * 2;
	}

	private static int fieldHeight() {
		return DCTuxedo.smScreenHeight * 2;
	}

	/**
	 * Load steps: 0 places the fish and the hero, 1 builds the sprites, and 11 centres the view
	 * and starts play.
	 */
	public static void updateScreen(int step) {
		if (step == 0) {
			clearState();
			int setting = DCTuxedo.getLevelStat();
			// For example, a setting of 3 gives 8 fish and 20000 + 8 * 1500 = 32000 ms.
			int count = 5 + setting;
			fishData = new int[count * 3];
			for (int i = 0; i < fishData.length; i += 3) {
				fishData[i] = GameWorld.randomInt(4);
				// Fish are kept 16 px away from the field edges.
				fishData[i + 1] = 16 + GameWorld.randomInt(fieldWidth() - 32);
				fishData[i + 2] = 16 + GameWorld.randomInt(fieldHeight() - 32);
			}
			GameWorld.setUnits(count);
			GameWorld.scoreTarget = count;
			// Shifting by 7 instead of 8 halves the size, so on a 240-wide screen heroX becomes
			// 240 << 8, the centre of the 480-wide field.
			heroX = fieldWidth() << 7;
			heroY = fieldHeight() << 7;
			timeLeft = 20000 + count * 1500;
		} else if (step == 1) {
			short[][] loaded = DCTuxedo.smLoadedSprites;
			fieldSprites = new Sprite[5];
			// The hero has four animations, one per direction; update plays them by index 0-3.
			fieldSprites[0] = new Sprite(new short[][] { loaded[4], loaded[3], loaded[7], loaded[6] }, true);
			fieldSprites[1] = new Sprite(loaded[10], true);
			fieldSprites[2] = new Sprite(loaded[9], true);
			fieldSprites[3] = new Sprite(loaded[38], true);
			fieldSprites[4] = new Sprite(loaded[146], true);
		} else if (step == 11) {
			// A time of 1 ms makes the first scroll jump straight to the hero.
			GameWorld.startScroll((heroX >> 8) - (DCTuxedo.smScreenWidth >> 1), (heroY >> 8) - (DCTuxedo.smScreenHeight >> 1), 1);
			state = 1;
		}
	}

	public static void update(int deltaTime) {
		phase += deltaTime;
		GameWorld.updateScroll(deltaTime, fieldWidth(), fieldHeight());
		switch (state) {
		case 1:
			int buttons = DCTuxedo.smButtonStatus;
			// Speed is in pixels per second, in fixed point. At deltaTime 50, 80 px/s gives 1024
			// (4 px), and with action held 140 px/s gives 1792 (7 px).
			int step = (actionHeld ? 140 : 80) * deltaTime * 256 / 1000;
			// Groups of four: button bit, dx, dy and animation. Several held buttons add their
			// moves together, and the last one's animation wins.
			int[] move = { 1, -step, 0, 0, 2, step, 0, 1, 4, 0, -step, 2, 8, 0, step, 3 };
			for (int i = 0; i < move.length; i += 4) {
				if ((buttons & move[i]) != 0) {
					heroX = Math.max(0, Math.min(heroX + move[i + 1], fieldWidth() << 8));
					heroY = Math.max(0, Math.min(heroY + move[i + 2], fieldHeight() << 8));
					fieldSprites[0].play(move[i + 3], -1, true);
				}
			}
			fieldSprites[0].update(deltaTime);
			int nearest = -1;
			for (int i = 0; i < fishData.length; i += 3) {
				if (fishData[i] >= 0) {
					// Uses Manhattan distance in pixels.
					int distance = Math.abs(fishData[i + 1] - (heroX >> 8)) + Math.abs(fishData[i + 2] - (heroY >> 8));
					if (distance < 16) {
						GameWorld.addUnit(fishData[i], 1);
						fishData[i] = -1;
					} else if (nearest == -1 || distance < nearest) {
						// nearest holds the distance, so the closest fish still on the field
						// becomes the focus point.
						nearest = distance;
						GameWorld.focusPoint.x = fishData[i + 1];
						GameWorld.focusPoint.y = fishData[i + 2];
					}
				}
			}
			// Follows the hero over 150 ms, and updateScroll clamps the view to the field.
			GameWorld.startScroll((heroX >> 8) - (DCTuxedo.smScreenWidth >> 1), (heroY >> 8) - (DCTuxedo.smScreenHeight >> 1), 150);
			timeLeft -= deltaTime;
			// The run ends on timeout or once every fish is taken.
			if (timeLeft <= 0 || GameWorld.getUnitsLeft() == 0) {
				state = 2;
			}
			break;
		case 2:
			// This runs once, then the state moves on to counting.
			GameWorld.showResults(GameWorld.getUnitsTaken(), GameWorld.getUnitsLeft());
			actionHeld = false;
			state = 3;
			break;
		case 3:
			GameWorld.countResults(deltaTime, false, GameWorld.getUnitsTaken(), GameWorld.getUnitsLeft());
			// falls through: continue works on the results and on the rank
		case 4:
			if (actionHeld) {
				actionHeld = false;
				DCTuxedo.endLevel(1);
			}
			break;
		case 5:
			// Waits 3.5 s of phase, then opens the results.
			if (phase > 3500) {
				state = 2;
			}
			break;
		default:
			break;
		}
	}

	public static void drawScreen(Graphics g) {
		int width = DCTuxedo.smScreenWidth;
		int height = DCTuxedo.smScreenHeight;
		int camX = GameWorld.scrollX();
		int camY = GameWorld.scrollY();
		g.setClip(0, 0, width, height);
		g.setColor(GameWorld.skyColors[2]);
		g.fillRect(0, 0, width, height);
		g.setColor(GameWorld.skyColors[3]);
		// The grid scrolls with the view: with camX 95, vertical lines fall at -15, 25, 65 and so
		// on.
		for (int x = -camX % 40; x < width; x += 40) {
			g.drawLine(x, 0, x, height);
		}
		for (int y = -camY % 40; y < height; y += 40) {
			g.drawLine(0, y, width, y);
		}
		// Before load steps 0 and 1, only the grid is drawn.
		if (fishData == null || fieldSprites == null) {
			return;
		}
		for (int i = 0; i < fishData.length; i += 3) {
			if (fishData[i] >= 0) {
				fieldSprites[1 + fishData[i]].drawAt(g, fishData[i + 1] - camX, fishData[i + 2] - camY);
			}
		}
		// The hero is drawn after the fish, so it is on top.
		fieldSprites[0].drawAt(g, (heroX >> 8) - camX, (heroY >> 8) - camY);
		g.setFont(DCTuxedo.smFonts[2]);
		g.setColor(0);
		// Shows whole seconds, never below zero.
		g.drawString(MainCanvas.getText(119) + " " + Math.max(0, timeLeft / 1000), 4, 4, 20);
		g.drawString(MainCanvas.getText(101) + " " + GameWorld.getUnitsTaken() + "/" + GameWorld.scoreTarget, 4, 4 + DCTuxedo.smFonts[2].getHeight(), 20);
		// A time of 1001 draws the panel without drawScreenPanel's slide-in.
		if (state == 3) {
			GameWorld.drawScreenPanel(g, GameWorld.resultsForm, 1001);
		} else if (state == 4) {
			GameWorld.drawScreenPanel(g, GameWorld.rankForm, 1001);
		}
	}
}
