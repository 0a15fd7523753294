/*
 * Draws every frame of the game onto a MIDP Canvas from static state that other classes fill in
 * and change. paint delegates to paintScene, then adds debug markers and a counter that refreshes
 * once per second. paintScene picks exactly one painter through a priority chain: black until
 * canvasReady, then a progress bar while loading, then activeScreen, then dialogBox, then a switch
 * on currentKey. That switch only runs once lastMode equals currentKey. List screens go through
 * paintItemList, which hands each visible row to a painter chosen by PageList.type. updateLoading
 * is separate from painting and starts the one-time preload.
 */
package z;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.pang.Mid;

public final class GameCanvas extends Canvas {

	public static Script gameState = null;

	public static LevelData gameState2 = null;

	public static int frameCounter = 0;

	public static Player currentLevel;

	public static Vector bubbles;

	public static Vector commands;

	public static Vector items;

	public static Vector items2;

	public static Vector cachedScenes = null;

	public static Vector effectList;

	public static Vector effects;

	public static Animator achievementSprite = null;

	public static Animator hud = null;

	public static Animator[] ballFxSprites = null;

	public static Animator backSprite = null;

	public static Animator hudSprite = null;

	public static int difficulty2 = 1;

	public static int currentFrame;

	public static PlayScreen dialogBox = null;

	public static PlayScreen activeScreen = null;

	/**
	 * Selects which painter the switch in paintScene uses; it is only honoured when lastMode holds
	 * the same value.
	 */
	public static byte currentKey = -1;

	public static byte lastMode = -1;

	public static int subState = 0;

	public static byte difficulty3 = 0;

	public static byte gameState3 = 0;

	private int[] touchPos = new int[2];

	private int[] dirtyY = new int[2];

	/**
	 * Two buffers, each drawn as a 70 by 70 ARGB block in transition step 3: index 0 during the
	 * first 150 ms, index 1 during the following 100 ms.
	 */
	public static int[][] frameBuffers = new int[2][];

	/**
	 * Drawn as bufferWidth by bufferHeight pixels at centerX, centerY in transition steps 1 and 5.
	 */
	public static int[] frameBuffer;

	public static Image background;

	public static int centerX;

	public static int centerY;

	public static int bufferHeight;

	public static int bufferWidth;

	public static int cursorRow;

	public static int fadeOffsetY;

	public static long animStart;

	public static int animStep = 0;

	public static int bgColor = 0xff000000;

	public static String[] strings = null;

	public static final byte[] levelBreaks = { 1, 3, 7, 11, 15, 17, 18 };

	public static int currentLevel2 = 0;

	public static int cursorIndex = 0;

	public static GridEffect assets = null;

	public static TextFont[] fonts = null;

	public static int levelType;

	public static KeyQueue loader;

	public static byte cursorX2;

	public static byte cheatMode2;

	public static short[] iconIds;

	public static short[][] levelData;

	public static short[] codes;

	public static Image[] icons;

	public static int fadeStep;

	public static int fadeTarget;

	public static boolean loading;

	/**
	 * Added to elsewhere; paint shows it, copies it to frameCount and zeroes it each time a
	 * one-second window closes.
	 */
	public static int currentScore;

	public static int frameCount;

	public static int bonusA;

	public static int bonusB;

	public static long lastFrameTime;

	public static long frameStartTime;

	public static long accumulatedClock;

	private static int bestScore;

	/**
	 * False while paintTransition is drawing and true once it has finished a full pass.
	 */
	public boolean animating;

	public static long now;

	public static boolean loadRequested;

	public static boolean cheatMode;

	public static boolean rightHeld;

	public static boolean showGrid;

	public static boolean easyMode;

	public static boolean traceMode;

	public static boolean autoPlay;

	public static boolean fastMode;

	public static int coinCount;

	public static int lastItem;

	public static int displayedCount;

	public static int displayedIndex;

	public static boolean exitRequested;

	public static boolean canvasReady;

	public static boolean creditsShown;

	/**
	 * Runs the preload at most once: loadRequested latches after Preloader.init, Preloader.load
	 * and loader.start. The preload needs no active screen, loaded strings, and a currentKey other
	 * than 0 or 10. In mode 1 it also builds hudSprite from the "ui" resource.
	 */
	private static void updateLoading() {
		if (activeScreen == null && strings != null && !loadRequested
				&& currentKey != 10
				&& currentKey != 0) {
			Preloader.init();
			Preloader.load();
			loader.start();
			loadRequested = true;

			if (currentKey == 1) {
				hudSprite = new Animator(ResourcePool.getInstance()
						.get("ui", false), 0, 1, true, false,
						"ui");

			}
		}
		// Checked on every call, whether or not loading started.
		if (exitRequested) {
			Mid.instance.exit();
		}

	}

	/**
	 * w and h are one scaled 512-unit cell. The clip is reset after paintScene so that a clip left
	 * behind by a scene painter does not cut off the overlays. In cheatMode a red 2 by 2 cell
	 * block goes at the top left, and a green 3-cell strip goes at the top right while items is
	 * non-empty.
	 */
	public final void paint(Graphics g) {
		paintScene(g);
		int w = Script.scale(512);
		int h = Script.scale(512);
		g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);
		if (cheatMode) {
			g.setColor(0xff0000);
			g.fillRect(0, 0, w << 1, h << 1);
			if (items != null && items.size() > 0) {
				g.setColor(0xff00);
				g.fillRect(Mid.screenWidth - w * 3, 0, w * 3, h);
			}
		}
		if (rightHeld) {
			g.setColor(0xff00);
			g.fillRect(0, 0, w, h);
		}

		// frame rate display, refreshed once per second
		if (fonts != null && cheatMode
				&& fonts[1] != null) {

			// The elapsed time uses the lastFrameTime stored on the previous call, so it trails by
			// one frame. The box width scales with the screen: 40 * 240 / 240 gives 40 px on a
			// 240-wide screen, centred at x = 100.
			accumulatedClock = lastFrameTime - frameStartTime;
			lastFrameTime = System.currentTimeMillis();
			int a = 40 * Mid.screenWidth / 240;
			int b = fonts[1].height;
			g.setColor(0xff0000);
			g.fillRect((Mid.screenWidth - a) >> 1, 0, a, b);
			// When a window closes, the count gathered during it is drawn once and saved in
			// frameCount, and bonusA moves to bonusB. Until the next window closes, the saved pair
			// is drawn instead.
			if (accumulatedClock >= 1000) {
				g.setColor(0xff00ff);
				g.fillRect((Mid.screenWidth - a) >> 1, 0, a, b);
				fonts[1].drawString(g, new StringBuffer().append(currentScore)
						.append("").toString(), (Mid.screenWidth >> 1) - 20,
						b, 33);
				bonusB = bonusA;
				frameCount = currentScore;
				currentScore = 0;
				bonusA = 0;

				frameStartTime = lastFrameTime;
			} else {
				fonts[1].drawString(g, new StringBuffer().append(frameCount).append(
						"").toString(), (Mid.screenWidth >> 1) - 20, b,
						33);

				fonts[1].drawString(g, new StringBuffer().append(bonusB)
						.append("").toString(), (Mid.screenWidth >> 1) + 20,
						b, 33);

			}
		}
	}

	/**
	 * Each branch returns, so only one source paints per frame. drawButtons is reached only from
	 * the currentKey switch, and never for mode 12.
	 */
	private void paintScene(Graphics g) {
		if (!canvasReady) {
			fillColorRect(g, 0, 0, Mid.screenWidth, Mid.screenHeight, 0xff000000);
			return;
		}
		if (loading) {
			if (fadeTarget > 0 && fadeStep <= fadeTarget && fadeStep >= 0) {

				drawProgressBar(g);

			}

			return;
		}
		if (activeScreen != null) {
			activeScreen.paint(g);

			return;
		}
		if (dialogBox != null) {
			dialogBox.paint(g);

			return;
		}
		// Nothing is drawn while a mode change has not yet been mirrored into lastMode, so a
		// half-set-up mode never paints.
		if (currentKey != lastMode) {

			return;
		}

		if (creditsShown) {
			return;
		}

		switch (currentKey) {
		case 0:
			paintTransition(g);
			break;
		case 1:
			paintLoading(g);
			break;
		case 2:
		case 11:
			paintMessage(g);
			break;
		case 3:
			paintGameplay(g);
			break;
		case 5:
			drawTitleScreen(g);
			break;
		case 6:
			drawMessage(g);
			break;
		case 8:
			drawMenu(g);
			break;
		case 9:
			drawStageIntro(g);
			break;
		case 12:
			{
				// Mode 12 clears to black and fills the whole screen with strings[3]. It returns
				// early, so no buttons are drawn over it.
				g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);
				g.setColor(0x000000);
				g.fillRect(0, 0, Mid.screenWidth, Mid.screenHeight);
				fonts[0].drawBoxed(g, strings[3],
						0, 0, Mid.screenWidth, Mid.screenHeight,
						3);
				return;
			}
		default:
			break;
		}
		drawButtons(g, cursorX2, cheatMode2);

	}

	/**
	 * Fills the screen with a colour built from bestScore, centres icons[currentFrame] (anchor 3
	 * is HCENTER|VCENTER), and places strings[1] three quarters of the way down.
	 */
	private static void paintLoading(Graphics g) {
		g.setColor(MathUtil.color(bestScore, 100,
				100));
		g.fillRect(0, 0, Mid.screenWidth, Mid.screenHeight);
		g.drawImage(icons[currentFrame],
				Mid.screenWidth >> 1, Mid.screenHeight >> 1, 3);
		fonts[0].drawBoxed(g,
				strings[1], 0, Mid.screenHeight * 3 / 4,
				Mid.screenWidth, Mid.screenHeight, 17);
	}

	/**
	 * A full-width band GameConfig.barHeight tall, used both behind titles and behind highlighted
	 * list rows.
	 */
	public static final void drawStatusBar(Graphics g, int y) {
		g.setColor(0x4c4db8);
		g.fillRect(0, y, Mid.screenWidth, GameConfig.barHeight);
	}

	/**
	 * The title text depends on subState: 5 uses the string index stored at
	 * levelData[16][levelType], 2 uses Mid.titles, and any other value indexes strings through
	 * iconIds. The list is painted only when assets is absent or scrolling.
	 */
	private final void paintMessage(Graphics g) {
		drawBoard(g);

		g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);
		if (subState == 5) {
			drawStatusBar(g,
					GameConfig.titleY);
			fonts[0].drawString(g,
					strings[levelData[16][levelType]],
					Mid.screenWidth >> 1, GameConfig.titleY,
					17);
		} else if (subState == 2) {
			drawStatusBar(g,
					GameConfig.titleY);
			// A negative selection falls back to the first title instead of indexing out of range.
			int index = PageList.selected >= 0 ? PageList.selected : 0;
			fonts[0].drawString(g,
					Mid.titles[index],
					Mid.screenWidth >> 1, GameConfig.titleY,
					17);
		} else {
			drawStatusBar(g,
					GameConfig.titleY);
			fonts[0].drawString(g,
					strings[iconIds[subState]],
					Mid.screenWidth >> 1, GameConfig.titleY,
					17);
		}
		if (assets == null || assets.isScrolling()) {
			paintItemList(g);
		}
	}

	/**
	 * The Script buffer is drawn first as the backdrop; every gameState3 branch paints on top of
	 * it.
	 */
	private void paintGameplay(Graphics g) {
		Script.drawBuffer(g, 0, 0);

		switch (gameState3) {
		case 0: {
			int dialogWidth = GameConfig.dialogWidth;
			int dialogHeight = GameConfig.dialogHeight;
			// Mode 0 shows the intro panel. The page is currentLevel2 % 3 + 1, so currentLevel2 =
			// 4 gives "(2/3)". The heading is strings[86 + 2 * cursorIndex], so cursorIndex 5
			// reads strings[96]. Index 17 only has two pages.
			int pageCount = 3;
			if (cursorIndex == 17) {
				pageCount = 2;
			}
			if (assets != null) {
				assets.paint(g);
				if (assets.isScrolling()) {
					if (levelType == 0) {
						// A side effect of painting: while page 3 of entry 16 is on screen, the
						// player's mode is set to 1 on every frame.
						if (cursorIndex == 16 && currentLevel2 % 3 + 1 == 3) {
							currentLevel.mode = 1;
						}
						fonts[0].drawString(g, strings[86 + (cursorIndex << 1)],
								GameConfig.dialogX + (dialogWidth >> 1),
								GameConfig.dialogY + dialogHeight * 3 / 10, 3);
						int page = currentLevel2 % 3 + 1;
						fonts[0].drawString(g,
								new StringBuffer().append("(").append(page).append("/").append(pageCount)
										.append(")").toString(),
								GameConfig.dialogX + (dialogWidth >> 1),
								GameConfig.dialogY + dialogHeight * 4 / 10, 3);
					} else {
						fonts[0].drawString(g, strings[59],
								GameConfig.dialogX + (dialogWidth >> 1),
								GameConfig.dialogY + dialogHeight * 3 / 10, 3);
						fonts[1].drawBoxed(g, strings[85],
								GameConfig.dialogX + dialogWidth * 5 / 100,
								GameConfig.dialogY + dialogHeight * 3 / 10,
								dialogWidth * 9 / 10, dialogHeight * 3 / 10, 3);
					}
					if (showGrid) {
						int fontHeight = fonts[0].height;
						g.drawRect(GameConfig.dialogX,
								GameConfig.dialogY + dialogHeight * 65 / 100 - fontHeight,
								GameConfig.dialogWidth, fontHeight << 1);
					}
					// blinking prompt
					if (now / 200L % 2L == 0L) {
						int fontHeight = fonts[0].height;
						fonts[0].drawBoxed(g, strings[1], GameConfig.dialogX,
								GameConfig.dialogY + dialogHeight * 65 / 100 - fontHeight,
								GameConfig.dialogWidth, fontHeight << 1, 3);
					}
				}
			}
			drawHud(g);
			return;
		}
		case 1:
		case 2:
		case 4:
		{
			// Draw order is back to front: effects, spawns, blocks, the player, bubbles, grid
			// outlines, traps, enemies, floating numbers, countdowns, then the HUD on top.
			drawEffects(g);

			drawSpawns(g);

			int a = 0;
			CollisionBlock i = null;
			// items holds one Vector per group. Each element is cast both to CollisionBlock and to
			// GameObject, so it must be both. Hidden ones are skipped.
			for (int m = 0; m < items.size(); m++) {
				Vector vector = (Vector) items.elementAt(m);
				for (int j = 0; j < vector.size(); j++) {

					i = (CollisionBlock) vector.elementAt(j);

					if (((GameObject) i).visible) {

						i.paint(g);
					}

				}
			}

			currentLevel.paint(g);

			if (Bonus.isActive()) {

				for (int j = 0; j < bubbles.size(); j++) {

					((Bonus) bubbles.elementAt(j)).paint(g);

				}
			}
			if (showGrid) {
				TerrainAnalyzer o = null;
				for (int m = 0; m < effectList.size(); m++) {

					o = (TerrainAnalyzer) effectList.elementAt(m);

					g.setColor(0xff00ff);
					// Each analysed cell is outlined one pixel short of a scaled 512-unit cell, so
					// the outlines of neighbouring cells do not overlap.
					g.drawRect(Script.scale(o.column * 512),
							Script.scale(o.row * 512),
							Script.scale(512) - 1,
							Script.scale(512) - 1);

				}
			}

			for (int j = 0; j < commands.size(); j++) {

				((Trap) commands.elementAt(j)).draw(g);

			}

			// The clip is reset so enemies are not cut off by a clip left by trap drawing.
			g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);
			for (int j = 0; j < items2.size(); j++) {

				((Enemy) items2.elementAt(j)).draw(g);

			}
			{

				// Each entry is an int array: [0] is the number drawn, [1] and [2] are world
				// coordinates mapped through scaledX and scaledY, and [3] is checked.
				int[] effect = null;
				for (int j = 0; j < effects.size(); j++) {
					effect = (int[]) effects.elementAt(j);
					if (effect[3] == 0) {
						fonts[1].drawString(g,
								new StringBuffer().append(effect[0]).append(
										"").toString(),
								Script.scaledX(effect[1]),
								Script.scaledY(effect[2]),
								33);
					} else {
						fonts[1]
								.drawString(g, new StringBuffer()
										.append(effect[0]).append("")
										.toString(), Script
										.scaledX(effect[1]), Script
										.scaledY(effect[2]),
										33);
					}
				}
			}
			Vector events = currentLevel.events;
			if (null != events) {

				long[] event;
				for (int j = 0; j < events.size(); j++) {
					event = (long[]) events.elementAt(j);
					a = (int) event[0];
					switch (a) {
					// event[1] is an end time on the same clock as now. Integer division
					// truncates, so 2500 ms remaining shows 2. While more than 2 seconds remain,
					// the bonus is shown; after that, tryCooldown(100, 2) decides.
					case 9: {
						// seconds left until the event ends
						a = (int) ((event[1] - now) / 1000L);

						fonts[0].drawString(g,
								new StringBuffer().append(a).append(
										"").toString(),
								GameConfig.dialogX + (GameConfig.dialogWidth >> 1),
								GameConfig.dialogY + (GameConfig.dialogHeight >> 1),
								3);

						Bonus.setShown(
								a > 2 || tryCooldown(100, 2));

						break;
					}
					}

				}
			}
			drawHud(g);

			break;
		}
		// The result is drawn last so it sits over the level and the HUD.
		case 5: {
			currentLevel.paint(g);
			drawHud(g);

			drawResult(g);

			break;

		}
		default: {
			break;
		}
		}
	}

	/**
	 * MIDP setColor ignores the top byte, so 0xff000000 paints black just like 0.
	 */
	public static void fillColorRect(Graphics g, int x,
			int y, int width, int height, int color) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	private void paintTransition(Graphics g) {
		// The flag is cleared before drawing and set only at the end.
		animating = false;
		fillColorRect(g, 0, 0, Mid.screenWidth, Mid.screenHeight, 0);
		// Step 5 has no break, so it draws the same as step 1.
		switch (animStep) {
		case 5: {
		}
		case 1: {
			g.drawImage(background, Mid.screenWidth >> 1,
					Mid.screenHeight >> 1, 3);
			g.drawRGB(frameBuffer, 0, bufferWidth, centerX,
					centerY, bufferWidth, bufferHeight, true);
			break;
		}
		case 2:
		case 4: {
			g.drawImage(background, Mid.screenWidth >> 1,
					Mid.screenHeight >> 1, 3);
			break;
		}
		case 3: {
			g.drawImage(background, Mid.screenWidth >> 1,
					Mid.screenHeight >> 1, 3);
			// Two rings are drawn: the second starts 150 ms after animStart with a -10 argument.
			// The 70-pixel overlays are offset by 35 so they are centred on centerX + cursorRow,
			// centerY + fadeOffsetY. For example, at 200 ms elapsed the first overlay is gone and
			// the second shows, because 50 < 100.
			drawRing(g, 0, now, 0);

			if (now - animStart < 150) {
				g.drawRGB(frameBuffers[0], 0, 70, centerX
						+ cursorRow - 35, centerY + fadeOffsetY - 35,
						70, 70, true);
			}
			if (now - animStart > 150) {

				drawRing(g, 1, now - 150, -10);

				if (now - 150 - animStart < 100) {
					g.drawRGB(frameBuffers[1], 0, 70, centerX
							+ cursorRow - 35, centerY + fadeOffsetY - 35,
							70, 70, true);
				}

			}
			break;
		}
		}

		animating = true;

	}

	/**
	 * Rows run from PageList.first to last, starting at getCursorY and advancing by each row's
	 * height. Modes 1 and 100 clip to the list box; the others clip only horizontally, with a
	 * one-pixel inset. A row is highlighted only when the list is paged.
	 */
	private void paintItemList(Graphics g) {

		int y = PageList.getCursorY();
		if (PageList.mode == 1
				|| PageList.mode == 100) {
			g.setClip(PageList.x + 1, PageList.y,
					PageList.width - 2, PageList.height);
		} else {

			g.setClip(PageList.x + 1, 0, PageList.width - 2,
					Mid.screenHeight);
		}
		for (int i = PageList.first; i <= PageList.last; i++) {
			paintListItem(g, i, y, PageList.paged ? (i == PageList.selected) : false);
			if (showGrid) {
				g.drawRect(0, y, Mid.screenWidth, PageList.rowHeights[i]);
			}
			y += PageList.getItemHeight(i);
		}
		if (showGrid) {
			g.setColor(0xff0000);
			g.drawRect(PageList.x, PageList.y, PageList.width,
					PageList.height);
		}
		paintListOverlay(g);
		// subState 7 restores the full clip before the arrows are drawn.
		if (subState == 7) {
			g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);
		}
		if (PageList.overflows) {
			if (subState != 8) {
				PageList.paint(g, GameConfig.arrowSize);
			} else {
				// In subState 8 the arrows become left and right wipes tied to the codes range.
				// With 5 codes and selection 4, only the left one appears.
				if (PageList.selected > 0) {
					fillWipe(g, GameConfig.arrowX,
							Mid.screenHeight >> 1, GameConfig.arrowSize,
							(byte) 1, GameConfig.arrowColor);
				}
				if (PageList.selected < codes.length - 1) {
					fillWipe(g, Mid.screenWidth
							- GameConfig.arrowX, Mid.screenHeight >> 1,
							GameConfig.arrowSize, (byte) 0,
							GameConfig.arrowColor);
				}
			}
		}
	}

	private void paintListOverlay(Graphics g) {
		// Only list type 12 draws an overlay.
		switch (PageList.type) {
		case 12: {
			paintHint(g);
			break;
		}
		}
	}

	private void paintHint(Graphics g) {
		g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);
		if (showGrid) {
			g.setColor(0xffff00);
			g.drawRect(GameConfig.hintX, GameConfig.hintY
					+ GameConfig.hintOffset, Mid.screenWidth
					- (GameConfig.hintX << 1), GameConfig.hintHeight);
		}
		// 0 draws no hint. 1 draws strings[78] followed by the selected option's label, and only
		// when tryCooldown(200, 1) allows it. 2 always draws strings[80].
		switch (difficulty3) {
		case 0: {
			break;
		}
		case 1: {
			if (tryCooldown(200, 1)) {
				fonts[1].drawBoxed(g,
						new StringBuffer().append(strings[78]).append(
								strings[codes[PageList.selected]]).toString(),
						GameConfig.hintX, GameConfig.hintY
								+ GameConfig.hintOffset, Mid.screenWidth
								- (GameConfig.hintX << 1),
						GameConfig.hintHeight, 3);
			}
			break;
		}
		case 2: {

			fonts[1].drawBoxed(g,
					strings[80], GameConfig.hintX,
					GameConfig.hintY + GameConfig.hintOffset, Mid.screenWidth
							- (GameConfig.hintX << 1),
					GameConfig.hintHeight, 3);
			break;
		}
		}

	}

	private void paintListItem(Graphics g, int index, int y,
			boolean highlighted) {
		// Type 13 has no break and draws exactly like type 7. Types not listed draw nothing.
		switch (PageList.type) {
		case 8: {
			drawTitleRow(g, index, y);
			break;
		}
		case 11: {
			drawItemBox(g, index, y);
			break;
		}
		case 13: {
		}
		case 7: {
			drawItemRow(g, index, y);
			break;
		}
		case 10: {
			drawStatRow(g, index, y, highlighted);
			break;
		}
		case 9: {
			drawRoundSlot(g, index, highlighted);
			if (highlighted) {
				// The label index counts down from 67, so row 0 reads strings[67] and row 1 reads
				// strings[66].
				fonts[0].drawString(g,
						strings[67 - index], Mid.screenWidth >> 1,
						Mid.screenHeight - 90, 3);
			}
			break;
		}
		case 0: {
			drawLevelLabel(g, index, y, highlighted);
			break;
		}
		case 12: {
			drawListItem(g, index, y, highlighted);
			break;
		}
		case 14: {
			drawStageItem(g, index, y);
			break;
		}
		case 3: {
			drawRankLine(g, index, y);
			break;
		}
		case 4: {
			drawBoardTile(g, index, highlighted);
			break;
		}
		case 15: {

			paintItemIcon(g, index, y, highlighted);

			break;
		}
		}

	}

	/**
	 * Row indices 0 to 9 map to cases 48 to 57. Values are right-aligned at listWidth - listWidth
	 * / 16, which is 225 for a width of 240, using anchor 24, the value of TOP|RIGHT in Graphics.
	 * A flag is shown as a square half a font height wide, green when on and red when off.
	 */
	private static void paintItemIcon(Graphics g, int index, int y,
			boolean highlighted) {
		int height = 0, width = 0;
		if (highlighted) {
			drawStatusBar(g, y);
		}
		// each row shows its option's current value at the right edge
		switch (index + 48) {
		case 48: {

			g.setColor(rightHeld ? 0xff00 : 0xff0000);
			height = fonts[0].height >> 1;
			g
					.fillRect(
							(GameConfig.listWidth - (GameConfig.listWidth >> 4))
									- height, y + (height >> 1), height, height);

			break;
		}
		case 49: {

			fonts[0].drawString(g, new StringBuffer()
					.append(coinCount).append("").toString(),
					(GameConfig.listWidth - (GameConfig.listWidth >> 4)), y, 24);

			break;
		}
		case 50: {

			g.setColor(autoPlay ? 0xff00 : 0xff0000);
			height = fonts[0].height >> 1;
			g
					.fillRect(
							(GameConfig.listWidth - (GameConfig.listWidth >> 4))
									- height, y + (height >> 1), height, height);

			break;
		}
		case 51: {

			g.setColor(fastMode ? 0xff00 : 0xff0000);
			height = fonts[0].height >> 1;
			g
					.fillRect(
							(GameConfig.listWidth - (GameConfig.listWidth >> 4))
									- height, y + (height >> 1), height, height);

			break;
		}
		case 52: {

			g.setColor(easyMode ? 0xff00 : 0xff0000);
			height = fonts[0].height >> 1;
			g
					.fillRect(
							(GameConfig.listWidth - (GameConfig.listWidth >> 4))
									- height, y + (height >> 1), height, height);

			break;
		}
		case 53: {

			// A negative lastItem prints "-1" rather than drawing a hud frame.
			if (lastItem >= 0) {
				width = (GameConfig.listWidth - (GameConfig.listWidth >> 4))
						- (hud.getWidth(lastItem) >> 1);
				hud.draw(g, lastItem, now, width, y
						+ (hud.getHeight(lastItem) * 3 >> 1), 0,
						true);
			} else {
				fonts[0].drawString(g, "-1",
						(GameConfig.listWidth - (GameConfig.listWidth >> 4)),
						y, 24);
			}

			break;
		}
		case 54: {

			String name = Mid.names
					[displayedIndex];

			fonts[0].drawString(g, name,
					(GameConfig.listWidth - (GameConfig.listWidth >> 4)),
					y, 24);

			break;
		}
		case 55: {

			fonts[0]
					.drawString(g, new StringBuffer().append(displayedCount).append("")
							.toString(),
							(GameConfig.listWidth - (GameConfig.listWidth >> 4)),
							y, 24);

			break;
		}
		case 56: {

			g.setColor(traceMode ? 0xff00 : 0xff0000);
			height = fonts[0].height >> 1;
			g
					.fillRect(
							(GameConfig.listWidth - (GameConfig.listWidth >> 4))
									- height, y + (height >> 1), height, height);

			break;
		}
		case 57: {

			g
					.setColor(showGrid ? 0xff00
							: 0xff0000);
			height = fonts[0].height >> 1;
			g
					.fillRect(
							(GameConfig.listWidth - (GameConfig.listWidth >> 4))
									- height, y + (height >> 1), height, height);

			break;
		}
		default: {
			break;
		}
		}

		// The label is drawn for every row, including indices outside 0 to 9, starting at
		// listWidth / 16 from the left.
		fonts[0].drawString(g, strings[codes[index]],
				GameConfig.listWidth >> 4, y, 20);

	}

}
