import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world: the map nodes and tiles read from r1:0, the shared drawing and random helpers, the
 * results and rank screens of the two level modes, and the lane battle of state 1004.
 */
public class GameWorld {
	/**
	 * Per node: x, y, level setting (1001), setting of the second part (1002, 0 none), type,
	 * chapter, and the linked nodes up, right, down and left. Node 39 is home.
	 */
	public static int[][] mapData;
	// Read before the map stream is, by DCTuxedo.loadGameState; loadTiles checks it.
	public static int mapCount = 40;
	public static int maxX;
	public static int maxY;
	public static int minY;
	public static int[] drawOrder;
	public static int[] decorations;
	public static byte[] mapTiles;
	public static Sprite[] unitSprites;
	public static String[] cachedLabels;
	public static int[] playerUnits;
	public static short[] extraData;
	public static boolean chapterCompleted;
	public static boolean unlockMenuShown;
	public static int[] skyColors;
	public static Sprite[] parallaxLayers = new Sprite[2];
	public static Sprite frameSprite;
	public static Sprite hudIcon;
	public static Sprite hintIcon;
	public static Sprite infoIcon;

	public static Form resultsForm;
	public static Form rankForm;
	public static int[] resultRows;
	public static int scoreTarget;
	public static int resultStep;
	public static int lastScore;
	public static int bonusA;
	public static int bonusB;
	public static int bonusC;
	public static int bonusD;
	public static Point focusPoint = new Point();

	public static int menuState;
	public static Form menuForm;

	public static class Point {
		public int x;
		public int y;
	}

	private static Random random = new Random();
	private static int tileSize;
	private static int columns;
	// Units collected (1002) or sent (1004) and the units still out there.
	private static int unitsTaken;
	private static int unitsLeft;
	private static int runGood;
	private static int runBad;
	private static int scrollX;
	private static int scrollY;
	private static int scrollSpeedX;
	private static int scrollSpeedY;
	private static int scrollTime;
	private static int timer;

	// Sky top, horizon, ground and ground bottom colours for themes 0-2 (chapters) and 3 (levels).
	private static final int[][] SKIES = { { 0x4f8fd8, 0xbfe4ff, 0xf4fbff, 0xc8dcef }, { 0x27457a, 0x9db8e8, 0xe8eef9, 0xa9b9d6 },
			{ 0x3d2a6b, 0xe8a07a, 0xfff0e0, 0xd6c0c0 }, { 0x5aa0e6, 0xd9efff, 0xffffff, 0xd0e6f5 } };
	private static final int[] TILE_COLOURS = { 0xf4fbff, 0xd8ecfa, 0x7fb8e8, 0xb0b8c0 };

	public static void initLevel() {
		frameSprite = new Sprite(Sprite.loadFrames(65549), false);
	}

	/**
	 * Reads the map stream: the node count, ten shorts per node, the decorations (sprite 1-4, x,
	 * y), then the tile grid of `kinds` tile kinds.
	 */
	public static void loadTiles(DataInputStream in, int size, boolean cached, int kinds) throws IOException {
		// Node 0 is never read and stays null, which lets a link of 0 mean no link.
		mapCount = in.readShort();
		mapData = new int[mapCount][];
		for (int node = 1; node < mapCount; node++) {
			mapData[node] = new int[10];
			for (int field = 0; field < 10; field++) {
				mapData[node][field] = in.readShort();
			}
		}
		int count = in.readShort();
		// This holds 20 decorations, the number drawOrder reserves; unused slots read as y 0.
		decorations = new int[60];
		for (int i = 0; i < count * 3; i++) {
			decorations[i] = in.readShort();
		}
		columns = in.readShort();
		int rows = in.readShort();
		tileSize = size;
		mapTiles = new byte[columns * rows];
		for (int i = 0; i < mapTiles.length; i++) {
			// kinds must not exceed the four TILE_COLOURS entries that drawMap indexes.
			mapTiles[i] = (byte) (in.readByte() % kinds);
		}
		in.close();
		maxX = columns * size;
		maxY = rows * size;
		minY = 0;
		// Nodes and decorations in one list, sorted by y so that lower objects are drawn last.
		drawOrder = new int[mapCount + 20];
		// Slot 0 stays unused. Entries 1..mapCount-1 are nodes, and 256 + k is decoration k: with
		// mapCount 40, slot 45 holds 261, decoration 5.
		for (int i = 1; i < drawOrder.length; i++) {
			drawOrder[i] = i < mapCount ? i : 256 + i - mapCount;
		}
		// The insertion sort starts at slot 2 to keep slot 0 out. It is stable, so at equal y
		// nodes draw before decorations.
		for (int i = 2; i < drawOrder.length; i++) {
			for (int j = i; j > 1 && orderY(drawOrder[j]) < orderY(drawOrder[j - 1]); j--) {
				int swap = drawOrder[j];
				drawOrder[j] = drawOrder[j - 1];
				drawOrder[j - 1] = swap;
			}
		}
		updateProgress();
	}

	private static int orderY(int entry) {
		return entry >= 256 ? decorations[(entry - 256) * 3 + 2] : mapData[entry][1];
	}

	/**
	 * Home is always walkable, nodes next to a done node are open (1), and a chapter whose levels
	 * are all done shows the next one.
	 */
	private static void updateProgress() {
		// stars: 0 locked, 1 open, 2 and up done. Only a done node opens a neighbour, and only a
		// locked one, so opening spreads one link per call.
		byte[] stars = DCTuxedo.scLevelStars;
		if (stars[39] < 2) {
			stars[39] = 5;
		}
		// The chapter counts as done unless a node of chapter sDifficulty - 1, other than home, is
		// below 2. From 4 on it never advances.
		boolean done = DCTuxedo.sDifficulty < 4;
		for (int node = 1; node < mapCount; node++) {
			for (int link = 6; link <= 9; link++) {
				if (stars[node] >= 2 && mapData[node][link] > 0 && stars[mapData[node][link]] == 0) {
					stars[mapData[node][link]] = 1;
				}
			}
			if (node != 39 && mapData[node][5] == DCTuxedo.sDifficulty - 1 && stars[node] < 2) {
				done = false;
			}
		}
		if (done) {
			DCTuxedo.sDifficulty++;
			chapterCompleted = true;
		}
	}

	public static void drawMap(Graphics g, int x, int y, int w, int h, int camX, int camY) {
		g.setClip(x, y, w, h);
		g.setColor(skyColors[3]);
		g.fillRect(x, y, w, h);
		if (mapTiles == null) {
			return;
		}
		// Only the tiles under the view are drawn, and row * columns stops at the end of the grid.
		for (int row = Math.max(0, camY / tileSize); row * tileSize < camY + h && row * columns < mapTiles.length; row++) {
			for (int col = Math.max(0, camX / tileSize); col < columns && col * tileSize < camX + w; col++) {
				g.setColor(TILE_COLOURS[mapTiles[row * columns + col]]);
				g.fillRect(x + col * tileSize - camX, y + row * tileSize - camY, tileSize, tileSize);
			}
		}
	}

	public static void resetLevel() {
		if (extraData != null) {
			for (int i = 0; i < extraData.length; i++) {
				extraData[i] = 0;
			}
		}
		resultStep = 0;
		resultRows = null;
	}

	public static void clearLevelData() {
		resultsForm = null;
		rankForm = null;
		resultRows = null;
	}

	public static void finishLevel() {
		menuForm = null;
		menuState = 0;
		playerUnits = null;
	}

	public static void clearCache() {
		unitSprites = null;
		cachedLabels = null;
	}

	public static int randomInt(int range) {
		return random.nextInt(range);
	}

	/**
	 * 256 steps to a turn; 1024 is one.
	 */
	public static int sin(int phase) {
		// Example: 64 gives 1024, 128 gives 0.
		return (int) (Math.sin(phase * Math.PI / 128) * 1024);
	}

	public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Edges that only touch do not count: (0, 0, 10, 10) and (10, 0, 5, 5) do not intersect.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static boolean isSpriteVisible(int x, int y, int w, int h, int spriteX, int spriteY, Sprite sprite) {
		short[] data = sprite.getFrameData();
		if (data == null) {
			return false;
		}
		int offset = sprite.getFrameOffset();
		// Frame data + 2 to + 5 are anchor x, anchor y, width and height. The box is placed so the
		// anchor lands on (spriteX, spriteY).
		return rectsIntersect(x, y, w, h, spriteX - data[offset + 2], spriteY - data[offset + 3], data[offset + 4], data[offset + 5]);
	}

	/**
	 * Themes 0-2 follow the chapters and bring that chapter's second background layer; 3 is the
	 * sky of the levels.
	 */
	public static void setTheme(int theme) {
		skyColors = SKIES[theme];
		short[] layer = theme < 3 ? DCTuxedo.smLoadedSprites[theme == 0 ? 126 : theme == 1 ? 128 : 129] : null;
		parallaxLayers[1] = layer == null ? null : new Sprite(layer, true);
	}

	public static void setBackground(Sprite background) {
		parallaxLayers[0] = background;
	}

	public static void drawHudLabel(Graphics g, int value, int limit, boolean left, Sprite icon) {
		String text = value + "/" + limit;
		Font font = DCTuxedo.smFonts[2];
		int width = font.stringWidth(text) + (icon != null ? icon.getWidth() + 4 : 0);
		int x = left ? 4 : DCTuxedo.smScreenWidth - width - 4;
		g.setClip(0, 0, DCTuxedo.smScreenWidth, DCTuxedo.smScreenHeight);
		if (icon != null) {
			icon.drawAt(g, x + icon.getSpan(), 4 + icon.getFrameData()[icon.getFrameOffset() + 3]);
			x += icon.getWidth() + 4;
		}
		g.setFont(font);
		g.setColor(0);
		g.drawString(text, x + 1, 5, 20);
		g.setColor(16777215);
		g.drawString(text, x, 4, 20);
	}

	/**
	 * Slides the panel in from the right over the first 1000 ms.
	 */
	public static void drawScreenPanel(Graphics g, Form panel, int time) {
		// At 500 ms on a 240-wide screen, the panel sits 120 px to the right.
		panel.draw(g, time < 1000 ? DCTuxedo.smScreenWidth * (1000 - time) / 1000 : 0, 0);
	}

	/**
	 * Stars of a run: 3 when good less twice bad reaches the target, 2 and 1 at two thirds and one
	 * third of it, else 0.
	 */
	public static byte calcScore(int good, int target, int bad) {
		// The first test wins, so with target 0 any points of 0 or more give 3. With target 9,
		// good 8 and bad 1 give 6 points, and 18 reaches 18 for 2 stars.
		int points = good - 2 * bad;
		if (points >= target) {
			return 3;
		}
		if (points * 3 >= target * 2) {
			return 2;
		}
		return (byte) (points * 3 >= target && points > 0 ? 1 : 0);
	}

	/**
	 * The rows that the results screen counts up (good, bad, stars); with `rebuild` the results
	 * form shows the first `step` of them and the rank form is made anew.
	 */
	public static int[] buildResults(int good, int target, int bad, int step, boolean rebuild) {
		int[] rows = { good, bad, calcScore(good, target, bad) };
		if (rebuild) {
			resultsForm = panel(MainCanvas.getText(100), 1, 200);
			for (int i = 0; i < step && i < rows.length; i++) {
				// rows[2] is 0-3 from calcScore, so 2 stars shows "**-".
				String value = i < 2 ? Integer.toString(rows[i]) : "***".substring(0, rows[2]) + "---".substring(rows[2]);
				resultsForm.addItem(i, 1, MainCanvas.getText(101 + i) + " " + value, null, -1);
			}
			rankForm = panel(MainCanvas.getText(104), 1, 5);
			// Rank texts 105-108 follow stars 0-3.
			rankForm.addItem(0, 1, MainCanvas.getText(105 + rows[2]), null, -1);
			rankForm.addItem(1, 1, MainCanvas.getText(120) + " " + lastScore, null, -1);
		}
		return rows;
	}

	private static Form panel(String title, int left, int right) {
		Form form = new Form();
		form.setLayout(1, 4, 0);
		form.setTitle(title, null, 1);
		form.setMode(2);
		form.setFlag(left, 0);
		form.setFlag(right, 1);
		DCTuxedo.layoutScreen(form, 10, DCTuxedo.smScreenHeight >> 3, DCTuxedo.smScreenWidth - 20, DCTuxedo.smScreenHeight >> 1);
		return form;
	}

	/**
	 * Opens the results of a run, to count up from the first row.
	 */
	static void showResults(int good, int bad) {
		resultStep = 0;
		resultRows = buildResults(good, scoreTarget, bad, 0, true);
		resultsForm.reset();
	}

	/**
	 * Counts the results rows up, one every 400 ms; returns true once all are shown.
	 */
	static boolean countResults(int deltaTime, boolean skip, int good, int bad) {
		timer += deltaTime;
		if (resultStep < 3 && (skip || timer > 400)) {
			timer = 0;
			// skip shows all three rows at once. Each step rebuilds the forms with one more row.
			resultStep = skip ? 3 : resultStep + 1;
			resultRows = buildResults(good, scoreTarget, bad, resultStep, true);
		}
		return resultStep >= 3;
	}

	public static int getRunGood() {
		return runGood;
	}

	public static int getRunBad() {
		return runBad;
	}

	static void setRun(int good, int bad) {
		runGood = good;
		runBad = bad;
	}

	public static int getUnitsTaken() {
		return unitsTaken;
	}

	public static int getUnitsLeft() {
		return unitsLeft;
	}

	/**
	 * Adds units to the player's side: collected in the second part of a level (types 0-3 count
	 * as bonus A-D), sent out in the lane battle.
	 */
	public static void addUnit(int type, int count) {
		if (DCTuxedo.smCurrState == 1004) {
			// There are ten slots of three ints. A unit takes the first slot with no hit points
			// left, and units beyond the free slots are dropped.
			for (int i = 0; i < playerUnits.length && count > 0; i += 3) {
				if (playerUnits[i + 2] <= 0) {
					playerUnits[i] = type;
					// New player units start 8 px into the lane.
					playerUnits[i + 1] = 8 << 8;
					playerUnits[i + 2] = UNIT_HP[type];
					count--;
				}
			}
			return;
		}
		unitsTaken += count;
		unitsLeft = Math.max(0, unitsLeft - count);
		if (type == 0) {
			bonusA += count;
		} else if (type == 1) {
			bonusB += count;
		} else if (type == 2) {
			bonusC += count;
		} else if (type == 3) {
			bonusD += count;
		}
	}

	static void setUnits(int left) {
		unitsTaken = 0;
		unitsLeft = left;
		bonusA = bonusB = bonusC = bonusD = 0;
	}

	/**
	 * Moves the view to (x, y) over `time` ms.
	 */
	public static void startScroll(int x, int y, int time) {
		// Speed is fixed point per ms and truncates: 100 px over 300 ms gives 85 per ms, 99.6 px
		// in all. With time 1 the view arrives on the next update.
		scrollSpeedX = ((x << 8) - scrollX) / Math.max(time, 1);
		scrollSpeedY = ((y << 8) - scrollY) / Math.max(time, 1);
		scrollTime = time;
	}

	/**
	 * Runs the scroll; returns true while it moves. Coordinates are 8-bit fixed point.
	 */
	static boolean updateScroll(int deltaTime, int width, int height) {
		if (scrollTime > 0) {
			int step = Math.min(deltaTime, scrollTime);
			scrollX += scrollSpeedX * step;
			scrollY += scrollSpeedY * step;
			scrollTime -= step;
		}
		// The view stays inside the field. A field narrower than the screen pins it to 0, since
		// max is taken last.
		scrollX = Math.max(0, Math.min(scrollX, (width - DCTuxedo.smScreenWidth) << 8));
		scrollY = Math.max(0, Math.min(scrollY, (height - DCTuxedo.smScreenHeight) << 8));
		return scrollTime > 0;
	}

	static int scrollX() {
		return scrollX >> 8;
	}

	static int scrollY() {
		return scrollY >> 8;
	}

	// The lane battle (state 1004). playerUnits holds the player's units and enemyUnits the
	// enemy's, three ints each: type, x (8-bit fixed point) and hit points.
	private static final int LANE = 720;
	private static final int[] UNIT_COST = { 20, 45, 80 };
	private static final int[] UNIT_HP = { 30, 50, 120 };
	private static final int[] UNIT_POWER = { 8, 16, 20 };
	private static final int[] UNIT_SPEED = { 30, 22, 12 };
	private static int[] enemyUnits;
	private static int[] baseHp = new int[2];
	private static int enemyTimer;

	public static void loadStage(int step) {
		if (step == 0) {
			playerUnits = new int[30];
			enemyUnits = new int[30];
			baseHp[0] = 300;
			baseHp[1] = 300;
			enemyTimer = 0;
			menuState = 0;
			// The wallet is in hundredths: 3000 shows as 30, and UNIT_COST is multiplied by 100 to
			// match.
			DCTuxedo.smWalletMoney = 3000;
			scrollX = 0;
			scrollTime = 0;
		} else if (step == 5) {
			unitSprites = new Sprite[6];
			int[] slots = { 97, 98, 99, 100, 101, 102 };
			for (int i = 0; i < 6; i++) {
				unitSprites[i] = new Sprite(DCTuxedo.smLoadedSprites[slots[i]], true);
			}
		} else if (step == 11) {
			menuForm = new Form();
			menuForm.setLayout(0, 4, 0);
			menuForm.setTitle(MainCanvas.getText(110), null, 1);
			for (int i = 0; i < 3; i++) {
				menuForm.addSpriteItem(i, 0, MainCanvas.getText(111 + i) + " " + UNIT_COST[i], unitSprites[i], i);
			}
			menuForm.setMode(2);
			menuForm.setFlag(0, 0);
			menuForm.setFlag(5, 1);
			DCTuxedo.layoutScreen(menuForm, 10, DCTuxedo.smScreenHeight >> 3, DCTuxedo.smScreenWidth - 20, DCTuxedo.smScreenHeight >> 1);
		}
	}

	public static void resetMap() {
		MainCanvas.clearSoftKeys();
		MainCanvas.setSoftKey(9, 0);
		Form.keyState = 0;
	}

	/**
	 * Left and right move the view, up jumps it to the front line, fire opens the unit menu, the
	 * pause soft key pauses; the menu takes the keys while it is open.
	 */
	public static void handleKey(int keyCode, int action) {
		// The pause soft key works in every menu state.
		if (action == 3 && keyCode == 9) {
			DCTuxedo.gotoState(4);
			return;
		}
		if (menuState == 13) {
			menuForm.handleKey(keyCode, action);
			return;
		}
		int key = MainCanvas.mapGameKey(keyCode);
		if (action == 0 && menuState == 0) {
			if (key == 52 || key == 54) {
				startScroll(scrollX() + (key == 52 ? -120 : 120), 0, 300);
			} else if (key == 50) {
				startScroll(focusPoint.x - (DCTuxedo.smScreenWidth >> 1), 0, 500);
			} else if (key == 53) {
				menuState = 13;
				menuForm.reset();
			}
		} else if (action == 0 && key == 53) {
			DCTuxedo.setNextState(5);
		}
	}

	public static void update(int deltaTime) {
		updateScroll(deltaTime, LANE, DCTuxedo.smScreenHeight);
		if (menuState == 13) {
			int[] result = menuForm.processInput(deltaTime);
			// A kind of 1 is a menu item, and its action is the unit type.
			if (result != null && result[0] == 1 && DCTuxedo.smWalletMoney >= UNIT_COST[result[1]] * 100) {
				DCTuxedo.smWalletMoney -= UNIT_COST[result[1]] * 100;
				addUnit(result[1], 1);
			}
			// Either soft key closes the menu.
			if (result != null && result[0] == 0) {
				menuState = 0;
				resetMap();
			}
		}
		// After a win or loss (menuState 1 or 2), only the scroll keeps running.
		if (menuState != 0 && menuState != 13) {
			return;
		}
		// The wallet gains one hundredth per ms, so the shown money grows by 10 each second.
		DCTuxedo.smWalletMoney += deltaTime;
		enemyTimer += deltaTime;
		// Enemies come every 6000 ms, less 1 ms per 40 ms of play, down to 3000 ms after two
		// minutes.
		if (enemyTimer > 6000 - Math.min(3000, DCTuxedo.smTick / 40)) {
			enemyTimer = 0;
			int type = randomInt(3);
			for (int i = 0; i < enemyUnits.length; i += 3) {
				if (enemyUnits[i + 2] <= 0) {
					enemyUnits[i] = type;
					// If every enemy slot is taken, this spawn is lost.
					enemyUnits[i + 1] = LANE - 8 << 8;
					enemyUnits[i + 2] = UNIT_HP[type];
					break;
				}
			}
		}
		// focusPoint.x becomes the front-most living player unit, or 0 when there is none.
		focusPoint.x = 0;
		// Player units move and strike first each frame.
		march(playerUnits, enemyUnits, 1, deltaTime);
		march(enemyUnits, playerUnits, -1, deltaTime);
		for (int i = 0; i < playerUnits.length; i += 3) {
			if (playerUnits[i + 2] > 0) {
				focusPoint.x = Math.max(focusPoint.x, playerUnits[i + 1] >> 8);
			}
		}
		focusPoint.y = DCTuxedo.smScreenHeight >> 1;
		if (baseHp[1] <= 0 || baseHp[0] <= 0) {
			// The enemy base is checked first, so if both fall together the player wins.
			menuState = baseHp[1] <= 0 ? 1 : 2;
			MainCanvas.clearSoftKeys();
		}
		DCTuxedo.smTick += deltaTime;
	}

	// Units walk toward the other base and stop to fight the first enemy in reach.
	private static void march(int[] units, int[] enemies, int direction, int deltaTime) {
		for (int i = 0; i < units.length; i += 3) {
			if (units[i + 2] <= 0) {
				continue;
			}
			int x = units[i + 1] >> 8;
			int target = -1;
			for (int j = 0; j < enemies.length && target == -1; j += 3) {
				// This picks the first living enemy within 20 px in slot order, not the nearest.
				if (enemies[j + 2] > 0 && Math.abs((enemies[j + 1] >> 8) - x) < 20) {
					target = j;
				}
			}
			// UNIT_POWER is hit points per second, and the fraction becomes a chance: power 8 over
			// 50 ms is 400, so one hit point 40% of the time.
			int damage = UNIT_POWER[units[i]] * deltaTime;
			if (target != -1) {
				enemies[target + 2] -= damage / 1000 + (randomInt(1000) < damage % 1000 ? 1 : 0);
			} else if (direction > 0 ? x >= LANE - 20 : x <= 20) {
				baseHp[direction > 0 ? 1 : 0] -= damage / 1000 + (randomInt(1000) < damage % 1000 ? 1 : 0);
			} else {
				// UNIT_SPEED is px/s in 8-bit fixed point: 30 px/s over 50 ms adds 384, 1.5 px.
				units[i + 1] += direction * UNIT_SPEED[units[i]] * deltaTime * 256 / 1000;
			}
		}
	}

	public static void draw(Graphics g) {
		int width = DCTuxedo.smScreenWidth;
		int height = DCTuxedo.smScreenHeight;
		int camX = scrollX();
		int ground = height * 2 / 3;
		g.setClip(0, 0, width, height);
		Form.fillGradient(g, 0, 0, width, ground, skyColors[0], skyColors[1], 8);
		g.setColor(skyColors[2]);
		g.fillRect(0, ground, width, height - ground);
		for (int side = 0; side < 2; side++) {
			int x = (side == 0 ? 0 : LANE - 24) - camX;
			// unitSprites 0-2 are the player types, 3 and 4 the bases, and 5 every enemy.
			unitSprites[3 + side].drawAt(g, x + 12, ground);
			g.setColor(side == 0 ? 0x2060c0 : 0xc03020);
			// The bar is 24 px at 300 hit points and never goes negative.
			g.fillRect(x, ground - 60, 24 * Math.max(baseHp[side], 0) / 300, 4);
		}
		for (int side = 0; side < 2; side++) {
			int[] units = side == 0 ? playerUnits : enemyUnits;
			for (int i = 0; i < units.length; i += 3) {
				if (units[i + 2] > 0) {
					unitSprites[side == 0 ? units[i] : 5].drawAt(g, (units[i + 1] >> 8) - camX, ground - units[i] * 4);
				}
			}
		}
		g.setFont(DCTuxedo.smFonts[2]);
		g.setColor(0);
		g.drawString(MainCanvas.getText(114) + " " + DCTuxedo.smWalletMoney / 100, 4, 4, 20);
		if (menuState == 13) {
			menuForm.draw(g, 0, 0);
		} else if (menuState != 0) {
			g.setColor(0);
			g.drawString(MainCanvas.getText(menuState == 1 ? 115 : 116), width >> 1, height >> 2, 17);
		}
	}
}
