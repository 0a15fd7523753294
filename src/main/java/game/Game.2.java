/*
 * Runs a round of an arcade game on a MIDP Canvas, with nearly all of its state held in static
 * fields that the rest of the program reads and writes directly. startGame rebuilds the per-round
 * actor vectors and counters, and addSprite keeps the bubbles vector ordered by level as it spawns
 * actors. drawHud paints the side panel from score, lives, counters and cursor state, and
 * drawEffects plays short sprite animations on grid cells until they end. Five numbered save slots
 * go through loadData, resetData and saveData, which must read and write the same fields in the
 * same order. Text comes from a language file that loadStrings splits into lines.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.playw.pang.Mid;

public final class Game extends Canvas {
	public static Script gameState = null;

	public static LevelData gameState2 = null;

	public static int frameCounter = 0;

	public static Player currentLevel;

	/** Active actors, kept sorted by level. */
	public static Vector bubbles;

	public static Vector commands;

	public static Vector items;

	public static Vector items2;

	public static Vector effectList;

	public static Vector effects;

	public static Vector messageList;

	public static Animator hud = null;

	public static Animator[] hudSprites = null;

	public static Animator blocksSprite = null;

	public static int difficulty2 = 1;

	public static int ballCount;

	public static int lives2;

	public static int lastLives;

	public static int comboLevel;

	public static int currentFrame;

	public static byte gameState3 = 0;

	private int[] touchPos = new int[2];

	private int[] dirtyY = new int[2];

	public static int cursorRow;

	public static int bgColor = -16777216;

	public static String[] strings = null;

	/**
	 * resetData uses the entry at index creditBalance as the number of leading stateBuffer entries
	 * set to 1; with creditBalance 0 the value is 1, so only the first entry is set.
	 */
	public static final byte[] levelBreaks = {1, 3, 7, 11, 15, 17, 18};

	/**
	 * Stored in save slot 1 as 18 raw bytes after the achievement ints.
	 */
	public static final byte[] stateBuffer = new byte[18];

	public static int[] achievementProgress = new int[11];

	public static int currentLevel2 = 0;

	public static int creditBalance = 0;

	public static int bonus = 0;

	public static boolean musicOn = false;

	public static boolean forceAdvance = false;

	/** Score shown in the HUD. */
	public static int score = 0;

	public static int hoverIndex = -1;

	public static int bonusCount = 0;

	public static long elapsedMs = 0L;

	public static int lastHover = -1;

	public static int dragCount = 0;

	/**
	 * Thirty-six entries that repeat 2, 5, 10; initFrameDelays replaces the whole array.
	 */
	public static int[] costs = {2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10,
			2, 5, 10, 2, 5, 10, 2, 5, 10};

	/**
	 * Ten counters persisted as save slot 2.
	 */
	public static int[] ballCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	public static GridEffect assets = null;

	public static TextFont[] fonts = null;

	public static int levelType;

	/** High score tables: three tables of five entries each. */
	public static int[][] highScores = (int[][]) null;

	/**
	 * Indexed by actor level in addSprite, so levels must lie in 0..4; a level-0 actor adds 31 to
	 * ballCount there, a level-4 actor adds 1.
	 */
	public static final int[] shiftMasks = {31, 15, 7, 3, 1};

	public static int difficulty;

	public static int bonusTicks;

	public static int fireTicks;

	public static int enemyLeft;

	public static KeyQueue loader;

	public static final char[] defaultChars;

	public static char[] digitBuffer;

	/** Pending effects drawn by drawEffects. */
	private Vector effects2 = null;

	public static int cursorX;

	/**
	 * Indexed by save slot number 0..4 when opening and saving streams.
	 */
	public static final String[] dataFileNames;

	public static int hideCount;

	public static int flashTicks;

	public static long now;

	public static long elapsedTicks;

	/**
	 * Rebuilds costs as twelve repeats of a triple chosen by difficulty2: 0 gives 5, 10, 15 and 1
	 * gives 2, 5, 10. Any other value returns early and leaves costs unchanged.
	 */
	private static void initFrameDelays() {
		int[] arr;
		int idx;
		int val;
		if (difficulty2 == 0) {
			arr = new int[36];
			arr[0] = 5; arr[1] = 10; arr[2] = 15;
			arr[3] = 5; arr[4] = 10; arr[5] = 15;
			arr[6] = 5; arr[7] = 10; arr[8] = 15;
			arr[9] = 5; arr[10] = 10; arr[11] = 15;
			arr[12] = 5; arr[13] = 10; arr[14] = 15;
			arr[15] = 5; arr[16] = 10; arr[17] = 15;
			arr[18] = 5; arr[19] = 10; arr[20] = 15;
			arr[21] = 5; arr[22] = 10; arr[23] = 15;
			arr[24] = 5; arr[25] = 10; arr[26] = 15;
			arr[27] = 5; arr[28] = 10; arr[29] = 15;
			arr[30] = 5; arr[31] = 10; arr[32] = 15;
			arr[33] = 5; arr[34] = 10; idx = 35; val = 15;
		} else if (difficulty2 == 1) {
			arr = new int[36];
			arr[0] = 2; arr[1] = 5; arr[2] = 10;
			arr[3] = 2; arr[4] = 5; arr[5] = 10;
			arr[6] = 2; arr[7] = 5; arr[8] = 10;
			arr[9] = 2; arr[10] = 5; arr[11] = 10;
			arr[12] = 2; arr[13] = 5; arr[14] = 10;
			arr[15] = 2; arr[16] = 5; arr[17] = 10;
			arr[18] = 2; arr[19] = 5; arr[20] = 10;
			arr[21] = 2; arr[22] = 5; arr[23] = 10;
			arr[24] = 2; arr[25] = 5; arr[26] = 10;
			arr[27] = 2; arr[28] = 5; arr[29] = 10;
			arr[30] = 2; arr[31] = 5; arr[32] = 10;
			arr[33] = 2; arr[34] = 5; idx = 35; val = 10;
		} else {
			return;
		}
		// Both branches leave the last index and value pending, so the final entry is written
		// here, after the branch.
		arr[idx] = val;
		costs = arr;
	}

	/**
	 * The cost table is rebuilt before queueState(3) and resetSelection run, so both see the costs
	 * for the current difficulty2.
	 */
	private final void reset() {
		initFrameDelays();
		byte b = 3;
		queueState(b);
		resetSelection();
	}

	/**
	 * Writes a message to standard output.
	 */
	public static void log(final String text) {
		System.out.println(text);
	}

	/**
	 * Register effect.
	 *
	 * @param x     horizontal grid position of the element
	 * @param y     vertical grid position of the element
	 */
	public final void addEffect(long time, final int x, final int y) {
		if (effects2 == null) {
			effects2 = new Vector();
		}

		effects2.addElement(new Effect(time, x, y));
	}

	/**
	 * Draws queued effects and drops the finished ones.
	 *
	 * @param g     graphics context
	 */
	private void drawEffects(final Graphics g) {
		if (effects2 != null && effects2.size() > 0) {
			final int blockX = Script.scale(512);
			final int blockY = Script.scale(512);

			for (int i = 0; i < effects2.size(); i++) {
				final Effect e = (Effect) effects2.elementAt(i);
				if (blocksSprite.drawAnimated(g, 0, now - e.time, e.x * blockX + GameConfig.dropOffset, e.y * blockY + GameConfig.dropIndex, 0, false) == -1) {
					// Stepping the index back keeps the element that slides into this position
					// from being skipped.
					effects2.removeElementAt(i--);
				}
			}
		}
	}

	/**
	 * Render hud.
	 *
	 * @param g
	 *            rendering context
	 */
	private void drawHud(final Graphics g) {
		int locktime = 5;

		g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);
		fillColorRect(g, GameConfig.panelTopY, GameConfig.panelBottomY, Mid.screenWidth - GameConfig.panelTopY + 1, Mid.screenHeight - GameConfig.panelBottomY + 1, 1118515);

		fillColorRect(g, 0, 0, GameConfig.dropOffset, Mid.screenHeight, 1118515);
		fillColorRect(g, 0, GameConfig.dropIndex + GameConfig.panelShadow, GameConfig.dropOffset + GameConfig.panelHeight, GameConfig.dropIndex, 1118515);
		fillColorRect(g, GameConfig.panelHeight + GameConfig.dropOffset, 0, GameConfig.dropOffset, GameConfig.panelShadow, 1118515);

		g.setClip(GameConfig.panelTopY, GameConfig.panelBottomY, Mid.screenWidth - GameConfig.panelTopY + 1, Mid.screenHeight - GameConfig.panelBottomY + 1);

		g.setColor(0x595971);

		// Diagonal stripes across the panel background.
		for (int i = 5 - Mid.screenHeight; i < Mid.screenWidth; i += 10) {
			g.drawLine(Math.max(0, i), Math.max(0, -i), Math.min(Mid.screenWidth, locktime), Math.min(Mid.screenHeight, Mid.screenHeight - (locktime - Mid.screenWidth)));
			locktime += 10;
		}

		if (levelType != 1) {
			// locktime is reused as the sprite frame index: 15 while play is active (gameState3
			// not 0 or 5), dragCount is at most 10 and tryCooldown(100, 1) passes; otherwise 0.
			if (Game.gameState3 != 0 && Game.gameState3 != 5 && Game.dragCount <= 10 && Game.tryCooldown(100, 1)) {
				locktime = 15;
			} else {
				locktime = 0;
			}

			final String data = Game.formatDigits(Game.dragCount, 3);

			int ox;
			int oy;
			ox = GameConfig.panelTopY + GameConfig.sizeTable[0];
			oy = GameConfig.panelBottomY + GameConfig.sizeTable[1];
			Game.hudSprites[Game.currentFrame].drawFrame(g, locktime, ox, oy, 0);

			ox = GameConfig.panelTopY + GameConfig.sizeTable[2];
			oy = GameConfig.panelBottomY + GameConfig.sizeTable[3];
			Game.fonts[1].drawText(g, data, ox, oy, 36);

			// Records the value just drawn.
			Game.lastHover = Game.dragCount;
		} else {
			int ox;
			int oy;

			ox = GameConfig.panelTopY + GameConfig.sizeTable[16];
			oy = GameConfig.panelBottomY + GameConfig.sizeTable[17];

			final String data = new StringBuffer().append(Game.strings[122]).append(" ").append(Game.formatDigits(Game.difficulty + 1, 2)).toString();
			// Frame set 0 draws label and level on one line; other sets stack them, using
			// fonts[0].lineHeight as the row height.
			if (Game.currentFrame == 0) {
				Game.fonts[1].drawText(g, data, ox, oy, 36);
			} else {
				Game.fonts[1].drawTextBox(g, Game.strings[122], ox, oy, Mid.screenWidth - ox, Game.fonts[0].lineHeight, 3);
				Game.fonts[1].drawTextBox(g, Game.formatDigits(Game.difficulty + 1, 2), ox, oy + Game.fonts[0].lineHeight, Mid.screenWidth - ox, Game.fonts[0].lineHeight, 3);
			}

			Game.bonusTicks = Game.hoverIndex;
			ox = GameConfig.panelTopY + GameConfig.sizeTable[14];
			oy = GameConfig.panelBottomY + GameConfig.sizeTable[15];
			Game.hudSprites[Game.currentFrame].drawFrame(g, 16, ox, oy, 0);

			ox += GameConfig.spriteFrameCount;
			oy -= Game.hudSprites[Game.currentFrame].anchorY(16);

			// h and locktime (reused here) are the bar's inner width and height, the frame minus
			// spriteFrameCount on each side.
			final int h = Game.hudSprites[Game.currentFrame].frameWidth(16) - (GameConfig.spriteFrameCount << 1);
			locktime = Game.hudSprites[Game.currentFrame].frameHeight(16) - (GameConfig.spriteFrameCount << 1);

			// The covered part grows with enemyLeft as a share of fireTicks, and the fill starts
			// at the right edge. Example: h = 100, enemyLeft = 25, fireTicks = 100 gives a 25 px
			// block starting at ox + 75.
			int size = h * Game.enemyLeft / Game.fireTicks;
			// At difficulty 99 the whole bar is covered.
			if (Game.difficulty == 99) {
				size = h;
			}

			g.setColor(1118515);
			g.fillRect(ox + h - size, oy + GameConfig.spriteFrameCount, size, locktime);
		}

		int ox;
		int oy;
		String data = Game.formatDigits(Game.score, 8);

		ox = GameConfig.panelTopY + GameConfig.sizeTable[10];
		oy = GameConfig.panelBottomY + GameConfig.sizeTable[11];

		if (Game.currentFrame == 0) {
			Game.fonts[1].drawText(g, data, ox, oy, 40);
		} else {
			Game.fonts[1].drawText(g, data, ox, oy, 40);
		}

		ox = GameConfig.panelTopY + GameConfig.sizeTable[12];
		oy = GameConfig.panelBottomY + GameConfig.sizeTable[13];

		final int w = Game.hudSprites[Game.currentFrame].frameWidth(4);
		data = new StringBuffer().append("x").append(Game.lives2).toString();

		// The life icon animates by time since elapsedTicks.
		Game.hudSprites[Game.currentFrame].drawAnimated(g, 2, Game.now - Game.elapsedTicks, ox, oy, 0, true);
		// The count text is left out when lives2 is negative.
		if (Game.lives2 >= 0) {
			Game.fonts[0].drawText(g, data, ox + w, oy - 1, 6);
		}

		Game.lastLives = Game.lives2;

		g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);

		ox = GameConfig.panelTopY + GameConfig.sizeTable[4];
		oy = GameConfig.panelBottomY + GameConfig.sizeTable[5];
		// The frame uses cursorX before the update below, so the drawn frame is one step behind
		// the stored counter.
		Game.hudSprites[Game.currentFrame].drawFrame(g, Game.cursorX + 1, ox, oy, 0);

		// While the player has pending actions the counter cycles 0, 1, 2, showing frames 1 to 3;
		// otherwise it returns to 0.
		Game.cursorX = Game.currentLevel.hasPendingActions() ? (Game.cursorX + 1) % 3 : 0;
		// Slot 0 draws no overlay; slot n draws hud frame n - 1.
		if (Game.currentLevel.slot != 0) {
			Game.hud.drawFrame(g, Game.currentLevel.slot - 1, ox, oy, 0);
		}
	}

	/**
	 * Clears the drag counter, elapsed time and actor vectors, sets comboLevel to 1 and resets the
	 * Bonus state. It then resets the phase, loader and timers and builds the grid effect for the
	 * new round. tickFrame is called between groups of steps, so its position in the order
	 * matters.
	 */
	private void startGame() {
		elapsedMs = 0;
		Game.dragCount = 0;
		Game.comboLevel = 1;

		Game.commands = new Vector();
		Trap.setActive(true);
		Game.items = new Vector();
		Tether.setDebugEnabled(true);
		Game.items2 = new Vector();
		Enemy.setPaused(Game.levelType == 0);

		tickFrame();

		Game.effects = new Vector();
		Game.messageList = new Vector();
		bubbles = new Vector();
		ballCount = 0;

		Bonus.reset();
		Bonus.setLocked(true);
		Bonus.setVisible(true);

		Bonus.setState(1);

		tickFrame();

		Game.effectList = new Vector();

		Game.gameState2.clear();
		// In level type 1, bubbles and ballCount are cleared again after the Bonus setup. Slot 2
		// is then set before setDifficulty runs.
		if (Game.levelType == 1) {
			bubbles.removeAllElements();
			ballCount = 0;
			Game.currentLevel.slot = 2;

			setDifficulty(Game.difficulty);
		}

		tickFrame();

		Game.setPhase((byte) 0);
		Game.loader.clear();
		Game.clearTimers();

		System.currentTimeMillis();

		int fieldW, fieldH;
		int specialAtX, specialAtY;
		fieldW = GameConfig.panelHeight;
		fieldH = GameConfig.panelShadow;

		// The effect is centred horizontally, sits 46% of the way down the field and is 60% as
		// tall. Example: field 240 by 300 gives centre dropOffset + 120, dropIndex + 138 and
		// height 180.
		specialAtX = GameConfig.dropOffset + (fieldW >> 1);
		specialAtY = GameConfig.dropIndex + (fieldH * 46 / 100);
		fieldH = fieldH * 6 / 10;

		Game.assets = new GridEffect(specialAtX, specialAtY, fieldW, fieldH, true);
	}

	/**
	 * When reset is true the index is stored and the language reloaded before the file "lang" +
	 * code + ".dat" is read.
	 */
	private static void loadLanguage(int languageIndex, boolean reset) {
		if (reset) {
			Mid.languageIndex = languageIndex;
			Mid.reloadLanguage();
		}
		strings = loadStrings("lang" + Mid.LANGUAGES[languageIndex] + ".dat");
	}

	/**
	 * Replace.
	 *
	 * @param str     source string
	 * @param literal substring to find
	 * @param search  replacement text
	 */
	public static final String replace(String str, String literal, String search) {
		if (str.length() == 0) {
			return str;
		}

		String pattern = literal;
		int patternLen = pattern.length();
		if (patternLen == 0) {
			return str;
		}

		StringBuffer buffer = new StringBuffer();

		int i;
		while ((i = str.indexOf(pattern)) != -1) {
			if (i != 0) {
				// The two length terms cancel, so this is the prefix before the match.
				buffer.append(new StringBuffer().append(str.substring(0, i - patternLen + pattern.length())).append(search).toString());
			} else {
				buffer.append(search);
			}

			str = str.substring(i + patternLen);
		}

		buffer.append(str);
		return buffer.toString();
	}

	/**
	 * Load strings.
	 *
	 * @param filename     file name of the resource
	 */
	private static String[] loadStrings(final String filename) {
		return loadStrings(filename, true);
	}

	/**
	 * Inserts each new actor before the first actor whose level is greater or equal, keeping
	 * bubbles in ascending level order. For a front actor of type 0, velocityY is used as the
	 * number of extra copies and then zeroed, so velocityY 3 spawns four stationary copies. Each
	 * copy is advanced by frameStep updates so the copies start spread apart. Only the last one
	 * created is returned.
	 */
	public static Bonus addSprite(final int x, final int y, final int type, final int level, final int velocityX, int velocityY, final int duration, final boolean front) {
		Bonus result = null;
		int count = 1;
		if (front && type == 0) {
			count = velocityY > 0 ? velocityY + 1 : 1;
			velocityY = 0;
		}

		for (int i = 0; i < count; i++) {
			int insertIndex = bubbles.size();

			// The search runs again for each copy because the previous insert changed the vector.
			for (int j = 0; j < bubbles.size(); j++) {
				final Bonus bb = (Bonus) bubbles.elementAt(j);
				if (bb.level >= level) {
					insertIndex = j;

					break;
				}
			}

			result = new Bonus(x, y, type, level, velocityX, velocityY, duration, ballCount + 1);

			final int steps = frameStep(i, count);
			for (int j = 0; j < steps; j++) {
				result.update();
			}

			bubbles.insertElementAt(result, insertIndex);

			// In level type 1, types 0 and 1 add their shiftMasks weight; everything else adds 1.
			ballCount += levelType == 1 && (type == 1 || type == 0) ? shiftMasks[level] : 1;
		}

		return result;
	}

	/**
	 * Number of updates the n-th of total spawned actors is advanced by, so they start spread apart.
	 */
	private static int frameStep(int n, int total) {
		if (total > 9) {
			switch (n) {
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			case 4:
				return 4;
			case 5:
				return 5;
			case 6:
				return 6;
			case 7:
				return 7;
			case 8:
				return 8;
			case 9:
				return 9;
			case 10:
				return 10;
			default:
				return 0;
			}
		} else if (total == 7 || total == 8 || total == 9) {
			switch (n) {
			case 0:
				return 0;
			case 1:
				return 5;
			case 2:
				return 10;
			case 3:
				return 15;
			case 4:
				return 20;
			case 5:
				return 25;
			case 6:
				return 30;
			case 7:
				return 35;
			case 8:
				return 40;
			default:
				return 0;
			}
		} else if (total == 5 || total == 6) {
			switch (n) {
			case 0:
				return 0;
			case 1:
				return 10;
			case 2:
				return 20;
			case 3:
				return 30;
			case 4:
				return 40;
			case 5:
				return 50;
			default:
				return 0;
			}
		} else if (total == 4) {
			switch (n) {
			case 0:
				return 0;
			case 1:
				return 3;
			case 2:
				return 6;
			case 3:
				return 9;
			default:
				return 0;
			}
		} else if (total <= 3) {
			switch (n) {
			case 0:
				return 0;
			case 1:
				return 3;
			case 2:
				return 6;
			case 3:
				return 9;
			default:
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Splits the resource on byte 10 and decodes each line as UTF-8, newline included. A trailing
	 * "\r\n" is stripped and "^" becomes a newline. Bytes after the last newline never reach the
	 * result. Any exception returns null.
	 */
	private static String[] loadStrings(final String fileName, final boolean raw) {
		String backup[] = null;
		byte[] bytes;
		try {
			bytes = ResourceLoader.instance().loadBytes(fileName, true, raw);

			String data[] = null;

			final Vector strings = new Vector();
			final ByteArrayInputStream bs = new ByteArrayInputStream(bytes);
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			int b;
			while ((b = bs.read()) != -1) {
				stream.write(b);
				if (b == 10) {
					strings.addElement(new String(stream.toByteArray(), "UTF-8"));
					stream.reset();
				}
			}

			data = new String[strings.size()];
			for (int i = 0; i < strings.size(); i++) {
				data[i] = (String) strings.elementAt(i);

				if (data[i].endsWith("\r\n")) {
					data[i] = data[i].substring(0, data[i].length() - 2);
				}

				data[i] = replace(data[i], "^", "\n");
			}

			return data;
		} catch (final Exception e) {
			return backup;
		}
	}

	/**
	 * A missing stream or an IOException writes defaults through resetData and returns false.
	 * Field order must match saveData for the same slot.
	 */
	private static boolean loadData(final int slotIndex) {
		DataInputStream dis;
		if ((dis = Mid.openStream(dataFileNames[slotIndex])) == null) {
			// No saved data yet.
			resetData(slotIndex);
			return false;
		}

		boolean result = true;

		try {
			int i, j;
			switch (slotIndex) {
			case 0:
				// Leaderboard scores read.
				if (highScores == null) {
					highScores = new int[3][5];
				}

				for (i = 0; i < 3; i++) {
					for (j = 0; j < highScores[i].length; j++) {
						highScores[i][j] = dis.readInt();
					}
				}

				break;

			case 1:
				// Game progression read.
				creditBalance = dis.readInt();
				bonus = dis.readInt();
				lives2 = dis.readInt();
				musicOn = dis.readBoolean();
				forceAdvance = dis.readBoolean();
				score = dis.readInt();
				bonusCount = dis.readInt();
				difficulty2 = dis.readInt();
				for (i = 0; i < achievementProgress.length; i++) {
					achievementProgress[i] = dis.readInt();
				}

				for (i = 0; i < stateBuffer.length; i++) {
					stateBuffer[i] = dis.readByte();
				}

				break;

			case 2:
				// Ball counter read.
				for (i = 0; i < 10; i++) {
					ballCounts[i] = dis.readInt();
				}

				break;

			case 3:
				// Upgrade table read.
				for (i = 0; i < 12; i++) {
					upgradeTable[i][0] = dis.readInt();
					upgradeTable[i][1] = dis.readInt();
				}

				break;

			case 4:
				// Digit buffer read.
				digitBuffer = new char[dis.readInt()];

				for (i = 0; i < digitBuffer.length; i++) {
					digitBuffer[i] = dis.readChar();
				}

				break;
			}
		} catch (IOException e) {
			result = false;
		}

		if (!result) {
			// If loading failed, restore defaults.
			resetData(slotIndex);
		}

		return result;
	}

	/**
	 * Sets one slot's defaults and saves them right away, so the next loadData finds a stream.
	 */
	private static void resetData(final int slotIndex) {
		int i, j;

		switch (slotIndex) {
		case 0:
			// Setup leaderboard.
			if (highScores == null) {
				highScores = new int[3][5];
			}

			for (i = 0; i < 3; i++) {
				for (j = 0; j < highScores[i].length; j++) {
					// Each table descends from 2500000 down to 500000 in steps of 500000.
					highScores[i][j] = (5 - j) * 500000;
				}
			}

			break;

		case 1:
			// Setup game progression.
			creditBalance = 0;
			bonus = 0;
			lives2 = 2;
			musicOn = false;
			forceAdvance = false;
			score = 0;
			bonusCount = 0;
			for (i = 0; i < achievementProgress.length; i++) {
				achievementProgress[i] = 0;
			}

			for (i = 0; i < stateBuffer.length; i++) {
				stateBuffer[i] = (i < levelBreaks[creditBalance]) ? (byte) 1 : (byte) 0;
			}

			break;

		case 2:
			// Setup ball counter.
			for (i = 0; i < 10; i++) {
				ballCounts[i] = 0;
			}

			break;

		case 3:
			// Setup upgrade table.
			for (i = 0; i < 12; i++) {
				upgradeTable[i][0] = upgradeTable[i][1] = 0;
			}

			break;

		case 4:
			// Setup digit buffer.
			digitBuffer = new char[defaultChars.length];
			System.arraycopy(defaultChars, 0, digitBuffer, 0, defaultChars.length);

			break;
		}

		saveData(slotIndex);
	}

	/**
	 * Writes the slot's fields into memory and hands the bytes to Mid.saveStream. Exceptions are
	 * printed, not rethrown, so callers cannot tell whether saving failed.
	 */
	public static void saveData(final int slotIndex) {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(baos);

			int i, j;

			switch (slotIndex) {
			case 0:
				// Leaderboard scores write.
				for (i = 0; i < 3; i++) {
					for (j = 0; j < highScores[i].length; j++) {
						dos.writeInt(highScores[i][j]);
					}
				}

				break;

			case 1:
				// Game progression write.
				dos.writeInt(creditBalance);
				dos.writeInt(bonus);
				dos.writeInt(lives2);
				dos.writeBoolean(musicOn);
				dos.writeBoolean(forceAdvance);
				dos.writeInt(score);
				dos.writeInt(bonusCount);
				dos.writeInt(difficulty2);
				for (i = 0; i < achievementProgress.length; i++) {
					dos.writeInt(achievementProgress[i]);
				}

				for (i = 0; i < stateBuffer.length; i++) {
					dos.writeByte(stateBuffer[i]);
				}

				break;

			case 2:
				// Ball counter write.
				for (i = 0; i < 10; i++) {
					dos.writeInt(ballCounts[i]);
				}

				break;

			case 3:
				// Upgrade table write.
				for (i = 0; i < 12; i++) {
					dos.writeInt(upgradeTable[i][0]);
					dos.writeInt(upgradeTable[i][1]);
				}

				break;

			case 4:
				// Digit buffer write.
				dos.writeInt(digitBuffer.length);

				for (i = 0; i < digitBuffer.length; i++) {
					dos.writeChar(digitBuffer[i]);
				}

				break;
			}

			Mid.saveStream(dataFileNames[slotIndex], baos);

			dos.close();
			baos.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by the platform when the canvas becomes visible; hideNotify is the matching call when
	 * it is hidden.
	 */
	public final void showNotify() {
		flashTicks++;

		updateLoading();
	}

	public final void hideNotify() {
		hideCount++;

		updateLoading();
	}

	/**
	 * One queued animation: its start time and the grid cell it plays on.
	 */
	private static class Effect {
		public long time;

		public int y;
		public int x;

		Effect(long time, int x, int y) {
			this.time = time;
			this.x = x;
			this.y = y;
		}
	}
}
