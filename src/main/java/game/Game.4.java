/*
 * Runs a MIDP canvas game as a state machine kept in static fields. updateGame advances a fixed 40
 * ms clock and applies any queued state change, calling exitState for the old state and enterState
 * for the new one. It then runs the update for the current state, while the draw helpers paint
 * panels from the same shared data. States are byte codes in currentKey, and inside play state 3
 * the phase lives in gameState3, which only setPhase assigns. checkSize watches the canvas size
 * and, on a change, recomputes the layout and rebuilds the current screen, while the intro steps
 * through animStep to fade a buffer, grow two rings and then call restartLevel.
 */
package game;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import z.playw.pang.InfoPage;
import z.playw.pang.Mid;

public final class Game extends Canvas {
    public static Script gameState = null;
    public static GameData gameData = null;

    /**
     * Used by updatePhase as the level's total seconds: dragCount is frameCounter minus the whole
     * seconds in elapsedMs, so 90 with 12500 ms played gives 78.
     */
    public static int frameCounter = 0;

    public static Level currentLevel;

    public static Vector bubbles;
    public static Vector effects;

    public static Vector cachedScenes = null;

    public static Animator hud = null;

    public static Animator[] ballFxSprites = null;

    public static Animator backSprite = null;

    public static Animator extraSprite = null;

    public static int menuIndex = 0;

    public static int difficulty2 = 1;

    public static int lives2;

    public static int lastLives;

    // 0 in portrait, 1 in landscape.
    public static int currentFrame;

    public static PlayScreen dialogBox = null;
    public static PlayScreen activeScreen = null;

    // Current state; lastMode holds the state to switch to on the next update.
    public static byte currentKey = -1;
    public static byte mode = -1;
    public static byte lastMode = -1;

    public static int subState = 0;
    /**
     * Phase inside state 3. setPhase writes it last, so its side effects still see the previous
     * phase; 1 and 4 run the play updates and 5 runs the bonus count-down.
     */
    public static byte gameState3 = 0;
    /**
     * Holds the phase that was active when setPhase(2) was called.
     */
    public static byte nextMode = -1;

    // Ring diameters of the two intro circles.
    private int[] touchPos = new int[2];
    /**
     * Second ring diameter per circle; it stays 0 until 150 ms into that circle's growth, and
     * drawRing skips the second arc while it is 0.
     */
    private int[] dirtyY = new int[2];

    public static int highlightColor = 0xFF00FF00;
    // Two 70x70 glow tiles for the intro circles.
    public static int[][] frameBuffers = new int[2][];

    /**
     * Row-major ARGB pixels, bufferWidth per row and bufferHeight rows; allocBuffer must run
     * before fillBuffer touches it.
     */
    public static int[] frameBuffer;

    public static int centerX;
    public static int centerY;

    public static int bufferHeight;
    public static int bufferWidth;

    public static int cursorRow;
    public static int fadeOffsetY;

    /**
     * Clock value at the start of the current intro step; every intro timing is measured as now
     * minus this.
     */
    public static long animStart;
    /**
     * Index of the intro step run by updateIntro; startAnim moves it on and restarts animStart.
     */
    public static int animStep = 0;
    public static int bgColor = 0xFF000000;
    public static int colorText = 0xFF95ED03;

    public static String[] strings = null;

    public static int currentLevel2 = 0;

    public static int cursorIndex = 0;

    public static int tally = 0;

    public static int bonus = 0;

    public static int hoverIndex = -1;

    /**
     * Points still to move into bonus during phase 5, in steps of 100.
     */
    public static int hitCount = 0;

    /**
     * Seconds left when the level ended, copied from dragCount; drawResult shows it times 100,
     * floored at 0.
     */
    public static int lostBalls = 0;

    public static int bonusCount = 0;

    /**
     * Play time in milliseconds added up from clock deltas; elapsedTime is the clock value up to
     * which it has been counted.
     */
    public static long elapsedMs = 0;
    public static long elapsedTime = 0L;

    public static int lastHover = -1;

    // Seconds left in the current level.
    public static int dragCount = 0;

    public static int lives;

    public static byte gameMusic;
    public static int ammo, health;

    public static int cameraX, cameraY, targetY;

    public static GridEffect assets = null;
    public static TextFont[] fonts = null;

    public static int levelType;
    public static long spawnInterval;
    public static int difficulty, bonusTicks,
            fireTicks, enemyLeft, maxBalls;
    public static KeyQueue loader;
    public static byte musicState;

    public static byte cursorX2;
    public static byte cheatMode2;

    public static int ballSpeed;
    public static boolean returnFlag;

    public static int activeBlock;
    public static int fadeStep, fadeTarget;

    public static boolean loading;
    public static int cursorX;

    public static int currentScore;

    public static int hideCount;

    /**
     * Value that the state-1 update moves by bestLevel each tick, turning back at bounceMin and
     * bounceMax.
     */
    private static int bestScore;
    private static int bestLevel;
    private static int bounceMin, bounceMax;
    /**
     * Every timed intro step checks this flag, so while it is false updateIntro stays on the same
     * step.
     */
    public boolean animating;
    /**
     * Game clock in milliseconds, moved forward by 40 on each updateGame call rather than read
     * from the system clock.
     */
    public static long now;
    public static long stateTime;
    public static boolean loadRequested;

    public boolean confirmed;

    public static InfoPage[] infoPages;
    public static int infoPageIndex;
    /**
     * When set, updates run only while cheatProgress is positive, one update per unit, so play can
     * be stepped frame by frame.
     */
    public static boolean cheatArmed;
    public static boolean showGrid;
    public static int cheatProgress;

    // Info page: title, optional picture and wrapped text, with paging arrows on touch devices.
    private void drawStageIntro(Graphics g) {
        // drawBoard is called first so the page draws over it, and the clip is opened to the full
        // screen so that no narrower clip cuts off the overlay.
        drawBoard(g);
        g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);

        drawStatusBar(g, GameConfig.infoTitleY);
        fonts[0].drawText(g, infoPages[infoPageIndex].title, (Mid.screenWidth >> 1), GameConfig.infoTitleY, 17);

        // When an assets panel exists it is painted, and the page text is drawn only while
        // assets.isScrolling() is true; otherwise the method stops after the panel.
        if (assets != null) {
            assets.paint(g);
            if (!assets.isScrolling()) {
                return;
            }
        }

        int paraY, paraH;
        // With a picture the text uses the configured area under it; without one it starts a
        // quarter of the way down and is half the screen tall.
        if (infoPages[infoPageIndex].image != null) {
            g.drawImage(infoPages[infoPageIndex].image, (Mid.screenWidth >> 1), GameConfig.infoImageY, 3);
            paraY = GameConfig.infoTextY;
            paraH = GameConfig.infoTextHeight;
        } else {
            paraY = Mid.screenHeight >> 2;
            paraH = (Mid.screenHeight >> 1);
        }

        // The box starts 5% in and is 90% wide, so a 240 px screen gives x 12 and width 216.
        fonts[1].drawTextBox(g, infoPages[infoPageIndex].text, (Mid.screenWidth * 5) / 100, paraY, ((Mid.screenWidth * 90) / 100), paraH, 17 - 14);

        if (Mid.touchEnabled) {
            // Arrows appear on touch screens only: the left one from the second page on, the right
            // one until the last page.
            if (infoPageIndex > 0) {
                fillWipe(g, GameConfig.arrowInset, GameConfig.arrowY, GameConfig.arrowWidth, (byte) 1, GameConfig.arrowHeight);
            }
            if (infoPageIndex < (infoPages.length - 1)) {
                fillWipe(g, Mid.screenWidth - GameConfig.arrowInset, GameConfig.arrowY, GameConfig.arrowWidth, (byte) 0, GameConfig.arrowHeight);
            }
        }

    }

    /**
     * Clears to black and shows a titled help page, where menuIndex picks both the sprite frame
     * and the text string.
     */
    private static void drawMenu(Graphics g) {
        fillColorRect(g, 0, 0, Mid.screenWidth, Mid.screenHeight, 0x000000);
        fonts[0].drawText(g, strings[255], Mid.screenWidth >> 1, GameConfig.helpTitleY, 17 - 14);

        extraSprite.drawFrame(g, menuIndex, Mid.screenWidth >> 1, Mid.screenHeight / 3, 0);

        // Texts follow each other from index 257, so menuIndex 2 reads strings[259].
        int i = 257 + menuIndex;
        fonts[1].drawTextBox(g, strings[i], GameConfig.helpTextX, GameConfig.helpTextY, Mid.screenWidth - (GameConfig.helpTextX << 1), GameConfig.helpTextHeight, 17 - 14);

        // Outlines the text box in red so its bounds can be seen, and leaves the colour set to
        // green afterwards.
        if (showGrid) {
            g.setColor(0xff0000);
            g.drawRect(GameConfig.helpTextX, GameConfig.helpTextY, Mid.screenWidth - (GameConfig.helpTextX << 1), GameConfig.helpTextHeight);
            g.setColor(0x00ff00);
        }

    }

    /**
     * Paints the level result panel over the assets panel, with all positions given as fractions
     * of the configured panel size.
     */
    private static void drawResult(Graphics g) {
        if (assets != null) {
            assets.paint(g);
            if (!assets.isScrolling()) {
                return;
            }
        }

        int i = GameConfig.panelWidth;
        int i2 = GameConfig.panelHeight;

        fonts[0].drawText(g, strings[123], GameConfig.panelX + (i >> 1), GameConfig.panelY + i2 * 3 / 10, 17 - 14);
        String s = strings[1];

        if (gameState3 == 5) {
            // The box is two font heights tall and starts one height above the 70% line, so the
            // prompt is centred on that line.
            int n = GameConfig.panelX, m = fonts[0].height, l = GameConfig.panelY + i2 * 70 / 100 - m, k = GameConfig.panelWidth, j = m << 1;
            // While updatePhase is still counting hitCount down, the prompt is steady; once the
            // count ends it blinks.
            if (assets.isScrolling() && hitCount > 0) {
                fonts[0].drawTextBox(g, s, n, l, k, j, 17 - 14);
            } else {
                // Blink every 200 ms.
                if ((now / 200L) % 2L == 0L) {
                    fonts[0].drawTextBox(g, s, n, l, k, j, 17 - 14);
                }
            }
        } else {
            // now / 200 flips parity every 200 ms, and with 40 ms per update that gives 5 updates
            // shown, then 5 hidden.
            if ((now / 200L) % 2L == 0L) {
                fonts[0].drawText(g, s, GameConfig.panelX + (i >> 1), GameConfig.panelY + i2 * 7 / 10, 17 - 14);
            }
        }

        // The time bonus line is left out for level type 1, which also gets no hitCount in
        // setPhase.
        if (levelType != 1) {
            fonts[1].drawText(g, strings[83] + ": " + Math.max(0, lostBalls * 100), GameConfig.panelX + (i >> 1), GameConfig.panelY + i2 * 45 / 100, 17 - 14);
        }

        int m = GameConfig.panelX + (i >> 1), l = GameConfig.panelY + i2 * 55 / 100;
        String s2 = strings[84] + ": " + bonusCount;

        // The icon is placed right of the centred text: with text 60 px and frame 18 at 10 px
        // wide, width is 80 and x is the centre plus 40, and y is 5/8 of frame 18's height below
        // the line.
        int width = (fonts[1].stringWidth(s2.toCharArray()));
        width += hud.getWidth(18) << 1;
        int h = hud.getHeight(18);
        h = 5 * h >> 3;
        int x = m + (width >> 1);
        int y = l + h;
        hud.draw(g, 12, now, x, y, 0, false);
        fonts[1].drawText(g, s2, m, GameConfig.panelY + i2 * 55 / 100, 17 - 14);

    }

    /**
     * Fills the screen black and centres two message strings, joined by a line break, over the
     * whole screen.
     */
    private static void drawMessage(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Mid.screenWidth, Mid.screenHeight);

        fonts[0].drawTextBox(g, strings[126] + "\n" + strings[137], 0, 0, Mid.screenWidth, Mid.screenHeight, 17 - 14);
    }

    /**
     * Runs one fixed step: apply any queued state change, drain input, move the clock, handle a
     * resize and pending requests, then run the current state's update.
     */
    private void updateGame() {
        applyPendingState();

        processKeyQueue();

        // The clock stands still in state 2 at subState 7 and in states 11 and 12, and also while
        // stepping is armed but has no steps left.
        if ((currentKey != 2 || subState != 7) && currentKey != 11 && currentKey != 12) {
            if (!cheatArmed || cheatProgress > 0) {
                now += 40;
            }
        }

        // With stepping armed and no steps left, the update stops here; each step lets exactly one
        // full update through.
        if (cheatArmed) {
            if (cheatProgress <= 0) {
                return;
            }
            cheatProgress--;

        }

        checkSize();

        // A modal dialog is shown, then elapsedTime is set to the current clock value so the time
        // spent there is not counted as play time.
        if (loadRequested) {
            PlayScreen.runModal(1, 3, strings[24].toCharArray(), null, fonts[0], Mid.dialogFrame, (byte) 1, (byte) 0);
            loadRequested = false;
            System.currentTimeMillis();
            elapsedTime = now;
            resetSelection();
            return;
        }

        // Values 3 and 4 are one-shot requests: they are cleared before being passed to
        // handleSceneKey as 0 or 1.
        if (musicState == 3) {
            musicState = 0;
            handleSceneKey((char) 0);
        } else if (musicState == 4) {
            musicState = 0;
            handleSceneKey((char) 1);
        }

        switch (currentKey) {
            case 0:
                updateIntro();
                break;

            case 1:
                // Bounce the value between the two limits.
                bestScore += bestLevel;
                // With limits 0 and 20, a start at 10 and step 5, the value goes 15, 20; at 20 the
                // step becomes -5 and it goes back down to 0, where the step turns round again.
                if (bestScore > bounceMin && bestScore < bounceMax) {
                    break;
                }
                bestLevel = -bestLevel;
                break;

            case 2:
            case 11:
                if (assets != null) {
                    assets.update();
                    if (!assets.isScrolling()) {
                        break;
                    }
                }

                if (subState == 8) {
                    PageList.clearKey();
                }

                // Only these subStates pass PageList.pendingKey on as a key, 1 as 5 and 0 as 6;
                // all others stop here.
                if ((subState != 12 && subState != 10)
                        && (subState != 19 && subState != 20 && subState != 5)) {
                    break;
                }

                if ((PageList.pendingKey == 1)) {
                    PageList.handleKey((char) 5, now);
                } else if (PageList.pendingKey == 0) {
                    PageList.handleKey((char) 6, now);
                }
                break;

            case 3:
                updatePhase();
                break;

            case 4:
                // There is no break here, so after reset() state 4 also runs the assets update of
                // state 9.
                reset();
            case 9:
                if (assets != null) {
                    assets.update();
                }
                break;

            default:
                break;

        }

    }

    /**
     * Sets the hover and tracking values back to -1, meaning none, so no earlier selection carries
     * over.
     */
    private static void resetSelection() {
        lastLives = -1;
        hoverIndex = lastHover = -1;
        bonusTicks = -1;
    }

    /**
     * Must run on the update thread before drawing, because it rewrites the shared screen size and
     * layout.
     */
    public final void checkSize() {
        {
            if (getWidth() != Mid.screenWidth || getHeight() != Mid.screenHeight) {
                Mid.screenWidth = getWidth();
                Mid.screenHeight = getHeight();
                // A square screen counts as landscape, since portrait needs height strictly
                // greater than width.
                currentFrame = (Mid.screenHeight > Mid.screenWidth ? 0 : 1);
                GameConfig.applyLayout();
                onStateChange();
            }
        }
    }

    // Rebuilds the current screen after a size change.
    private void onStateChange() {
        switch (currentKey) {
            case 3:
                loading = true;
                fadeStep = 0;
                fadeTarget = -1;
                // Leaves fadeTarget at 1 with fadeStep at 0, a one-step load progress for the
                // origin update.
                fadeTarget += 2;

                Script.updateOrigin();
                tickFrame();
                break;
        }

        if (dialogBox != null) {
            dialogBox.reset();
        }

        if (activeScreen != null) {
            activeScreen.reset();
        }

        // setScene is given the same arguments it last received, and the PageList selection is
        // saved before it and restored after, so the highlighted entry survives the rebuild.
        int selection = 0;
        if (currentKey != 0) {
            selection = PageList.selected;
            setScene((subState < 0 ? 0 : subState), cursorX2, cheatMode2, ballSpeed, returnFlag, false);

            PageList.setSelected(selection);

            // The result panel is sized from the panel layout, so in phases 0, 5 and 6 it is
            // rebuilt to fit the new screen.
            if (currentKey == 3 && (gameState3 == 0 || gameState3 == 5 || gameState3 == 6)) {
                assets = new GridEffect(GameConfig.panelX + (GameConfig.panelWidth >> 1), GameConfig.panelY + (GameConfig.panelHeight * 5) / 10, GameConfig.panelWidth, (GameConfig.panelHeight * 6) / 10, true);
            }

        }

        resetSelection();

        loading = false;

    }

    /**
     * Adds the play time since elapsedTime to elapsedMs, switches to phase 2 unless already there,
     * and queues state 2 for the next update.
     */
    private void pauseGame2() {
        elapsedMs += now - elapsedTime;

        if (gameState3 != 2) {
            setPhase((byte) 2);

        }

        confirmed = true;
        queueState((byte) 2);

    }

    /**
     * Phase 5 ends a level: the seconds left become lostBalls and the countdown total, the level
     * number goes up and timers are cleared. Phase 1 reloads resources and restarts the stage.
     */
    public static void setPhase(byte n) {
        if (n == 2) {
            nextMode = gameState3;
        } else if (n == 5) {

            int width = GameConfig.panelWidth, height = GameConfig.panelHeight;

            assets = new GridEffect(GameConfig.panelX + (width >> 1), GameConfig.panelY + (height * 5) / 10, width, (height * 6) / 10, true);
            stateTime = now;

            lostBalls = dragCount;
            // Seven seconds left gives hitCount 700, which updatePhase then moves into bonus over
            // seven updates.
            hitCount = ((levelType != 1) ? (dragCount * 100) : 0);
            currentLevel2++;

            clearTimers();

        } else if (n == 1) {
            Resources.releaseAll();
            Resources.loadAll();

            startStage(gameMusic, true, true, false);

        }

        gameState3 = n;
    }

    /**
     * Nothing changes right away: applyPendingState sees lastMode differ from currentKey at the
     * start of the next update and runs the switch then.
     */
    private static void queueState(byte v) {
        mode = currentKey;
        lastMode = v;
    }

    /**
     * exitState still sees the old currentKey and enterState sets the new one last, so each hook
     * reads the right state.
     */
    private void applyPendingState() {
        if (currentKey == lastMode) {
            return;
        }

        musicState = 0;
        exitState();
        enterState(lastMode);
    }

    private void exitState() {
        // Queued input is dropped so keys pressed in the old state don't reach the new one.
        loader.clear();

        switch (currentKey) {
            case 0:
                releaseImages2();
                break;

            case 1:
                setScene(0, (byte) 1, (byte) 0, 0, true, false);

                releaseSplash();
                break;

            case 2:
                // Game images are kept for subState 7 and when the next state is 9.
                if ((subState != 7) && lastMode != 9) {
                    unloadGameImages();
                }
                break;

            case 3:
                // In phases 2 and 3 the level stays loaded, so it can go on where it stopped.
                if (gameState3 != 2 && gameState3 != 3) {
                    releaseLevel();
                }
                break;

            case 4:
                break;

            case 5:
                releaseSettingsMenu();
                break;

            case 6:
                break;

            case 8:
                releaseTutorialMenu();
                break;

        }

    }

    /**
     * Loads what state n needs and only then makes n current. State 7 is a reload that ends in
     * state 3 by setting lastMode too, so no further change is queued.
     */
    private void enterState(byte n) {
        switch (n) {
            case 0:
                loadZedImage();
                break;

            case 1:
                setScene(subState, (byte) 0, (byte) 0, 5, false, false);

                loadSplash();
                bestScore = bounceMin + ((bounceMax - bounceMin) >> 1);
                bestLevel = 5;

                break;

            case 2:
                // When coming from phase 2, flags and timers are cleared and scene 7 is shown;
                // game images are not loaded again.
                if (gameState3 == 2) {
                    clearKeyFlags();
                    clearTimers();

                    setScene(7, (byte) 1, (byte) 0, 0, true, false);
                    break;

                } else {
                    loadGameImages();
                }
                break;

            case 3:
                // A full level load runs unless subState is 7. loading stays true throughout and
                // tickFrame runs between steps, with fadeTarget 16 as the step count.
                if (subState != 7) {
                    loading = true;
                    fadeStep = 0;
                    fadeTarget = 16;

                    tickFrame();

                    setScene(subState, (byte) 0, (byte) 0, 5, false, false);

                    loadLevel(true);

                    tickFrame();

                    startGame();

                    tickFrame();

                    loadBlockSprites();

                    tickFrame();

                    loading = false;
                }

                // Phases 1 and 4 and phase 5 set the scene again with the current ballSpeed, using
                // different arguments.
                if (gameState3 == 1 || gameState3 == 4) {
                    setScene(subState, (byte) 0, (byte) 4, ballSpeed, false, false);

                } else if (gameState3 == 5) {
                    setScene(subState, (byte) 0, (byte) 0, ballSpeed, false, false);
                }
                break;

            case 4:
                resetProgress();
                break;

            case 5:
                insertHighScore();

                clearKeyFlags();

                setScene(subState, (byte) 5, (byte) 6, 5, false, false);

                break;

            case 6:
                insertHighScore();
                setScene(subState, (byte) 1, (byte) 0, 5, false, false);

                break;

            case 7: {

                loading = true;
                fadeStep = 0;
                fadeTarget = 9;

                tickFrame();

                loadLevel(false);

                tickFrame();

                startGame();
                resetSelection();

                setScene(subState, (byte) 0, (byte) 0, 5, false, false);

                // lastMode is set too, so that currentKey equals lastMode and applyPendingState
                // does not leave state 3 again on the next update.
                lastMode = 3;
                n = (byte) 3;

                tickFrame();

                loading = false;

                break;
            }

            case 8:
                initTutorial();
                menuIndex = 0;
                break;

            case 9:
                initInfoPages();
                break;

            default:
                break;

        }

        currentKey = n;
    }

    /**
     * Starting an intro step means moving animStep by changeBy and taking the current clock as
     * that step's zero.
     */
    private static void startAnim(int changeBy) {
        animStart = now;
        animStep += changeBy;

    }

    /**
     * Draws one or two circles centred on centerX + cursorRow and centerY + fadeOffsetY. The
     * colour darkens as time goes on, and the diameters come from touchPos and dirtyY.
     */
    private void drawRing(Graphics g, int index, long t, int radiusBonus) {
        // radius here is only a darkening amount: 200 ms in, it is 10 + 160 = 170, so the colour
        // 0x95ED03 loses 170 per channel and becomes 0x004300.
        int radius = 10 + (int) ((320L * (t - animStart)) / 400L) + radiusBonus;

        g.setColor(blendColor(colorText, -radius));
        // The loop runs once, with an offset of 1, so the arc is drawn one pixel outside the
        // stored diameter, two pixels wider.
        for (int i = 0; i < (2 - 1); i++) {
            g.drawArc((game.Game.centerX + game.Game.cursorRow) - (touchPos[index] >> 1) - (2 - 1 - i),
                    (game.Game.centerY + game.Game.fadeOffsetY) - (touchPos[index] >> 1) - (2 - 1 - i),
                    touchPos[index] + ((2 - 1 - i) << 1), touchPos[index] + ((2 - 1 - i) << 1), 0, 360);

        }

        if (dirtyY[index] > 0) {
            radius = 50 + (int) ((350L * (t - animStart - 150)) / 200L) + radiusBonus;
            g.setColor(blendColor(colorText, -radius));
            for (int i = 0; i < (2 - 1); i++) {
                g.drawArc((game.Game.centerX + game.Game.cursorRow) - (dirtyY[index] >> 1) - (2 - 1 - i),
                        (game.Game.centerY + game.Game.fadeOffsetY) - (dirtyY[index] >> 1) - (2 - 1 - i),
                        dirtyY[index] + ((2 - 1 - i) << 1), dirtyY[index] + ((2 - 1 - i) << 1), 0, 360);

            }

        }

    }

    // Adds delta to each RGB channel, clamped to 0..255; alpha is kept.
    private static int blendColor(int color, int delta) {
        int b = color & 0xFF;
        b += delta;
        int g = (color & 0xFF00) >> 8;
        g += delta;
        int r = (color & 0xFF0000) >> 16;
        r += delta;
        // Shifting right keeps the sign, so alpha can come out negative, but the & 0xFF in the
        // return takes back its low byte.
        int a = (color & 0xFF000000) >> 24;

        if (b > 0xFF) {
            b = 0xFF;
        }
        if (b < 0) {
            b = 0;
        }
        if (g > 0xFF) {
            g = 0xFF;
        }
        if (g < 0) {
            g = 0;
        }
        if (r > 0xFF) {
            r = 0xFF;
        }
        if (r < 0) {
            r = 0;
        }

        return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);

    }

    // Fills a 70x70 tile with a radial glow that grows with time.
    private static void buildGlow(int index, long t) {
        // Both values grow with time since animStart. radius reaches 35, the tile's half width, at
        // 150 ms, and updateIntro calls this only up to that point.
        int alpha = (int) ((150L * (t - animStart)) / 150L);
        int radius = (int) ((35L * (t - animStart)) / 150L);

        if (alpha > 0xFF) {
            alpha = 255;
        }
        int color = blendColor(highlightColor, alpha);
        alpha = 200 - alpha;

        for (int y = 0; y < 70; y++) {
            for (int x = 0; x < 70; x++) {
                int d;
                // A pixel is written only inside the radius, and pixels outside keep their old
                // values. At time 0 the radius is 0 and no pixel passes the test, so the division
                // below never sees 0.
                if ((d = ((x - 35) * (x - 35) + (y - 35) * (y - 35))) < (radius * radius)) {
                    // At 100 ms alpha is 100 and radius 23, so the centre pixel gets (255 + 100) /
                    // 2 = 177, and brightness falls toward the edge.
                    int brightness = 255 - (255 * (d)) / (radius * radius);
                    brightness += alpha;
                    brightness /= 2;
                    if (brightness > 0xFF) {
                        brightness = 0xFF;
                    }

                    frameBuffers[index][(y * 70) + x] = ((brightness & 0xFF) << 24) | (color & 0xFFFFFF);

                }
            }

        }

    }

    /**
     * Needs bufferWidth and bufferHeight to be set first, and starts the buffer filled with
     * bgColor.
     */
    private void allocBuffer() {
        game.Game.frameBuffer = new int[(game.Game.bufferHeight * game.Game.bufferWidth)];
        fillBuffer(bgColor);
    }

    private static void fillBuffer(int color) {
        for (int x = 0; x < game.Game.bufferWidth; x++) {
            game.Game.frameBuffer[x] = color;
        }
        // The first row is filled pixel by pixel, then copied into every later row with arraycopy;
        // a zero height or width writes nothing.
        for (int y = 1; y < game.Game.bufferHeight; y++) {
            System.arraycopy(game.Game.frameBuffer, 0, game.Game.frameBuffer, y * game.Game.bufferWidth, game.Game.bufferWidth);

        }

    }

    /**
     * Must run before buildGlow, which writes into these 70 x 70 tiles.
     */
    private static void allocTiles() {
        frameBuffers[0] = new int[(70) * (70)];
        frameBuffers[1] = new int[(70) * (70)];

    }

    /**
     * Runs one intro step per call. Each timed step waits on now - animStart and calls
     * startAnim(1) to move on, and step 7 hands over to restartLevel.
     */
    private void updateIntro() {
        switch (animStep) {
            case 0:
                initGame();

                allocBuffer();
                allocTiles();

                for (int i = 0; i < 2; i++) {
                    touchPos[i] = 4;
                }

                startAnim(1);

                break;

            case 1: // fade the background out over one second.

                // The clock moves in 40 ms steps, so the step time lands on exactly 1000, where
                // neither branch runs; the switch happens one update later at 1040.
                if (animating && (now - animStart) < 1000) {
                    int alpha = (int) ((255 * (now - animStart) / 1000));

                    if (alpha > 0xff) {
                        alpha = 0xff;
                    }

                    fillBuffer(((0xFF - alpha) << 24) | (bgColor & 0x00FFFFFF));

                } else if (animating && (now - animStart) > 1000) {

                    startAnim(1);
                    break;

                }

                break;

            case 2: // 100 ms pause.

                if (animating && (now - animStart) > 100) {

                    startAnim(1);
                    break;

                }

                break;

            case 3: // two circles expand, the second 150 ms after the first.

                if ((animating) && (now - animStart) < 400 + 150) {

                    if (animating && (now - animStart) < 400) {

                        // With a 240 px screen, at 200 ms the first diameter is 4 + 230 * 200 /
                        // 400 = 119 and its second ring is 4 + 240 * 50 / 250 = 52.
                        int radius = 4 + (int) (((Mid.screenWidth - 10) * (now - animStart)) / 400L);
                        touchPos[0] = radius;

                        if ((now - animStart) > 150) {

                            dirtyY[0] = 4 + (int) ((Mid.screenWidth * (now - animStart - 150)) / 250L);

                        } else {
                            buildGlow(0, now);

                        }
                    }

                    if (animating && (now - animStart) > 150) {

                        int radius = 4 + (int) (((Mid.screenWidth - 10) * (now - animStart - 150)) / 400L);
                        touchPos[1] = radius;

                        if ((now - 150 - animStart) > 150) {

                            dirtyY[1] = 4 + (int) ((Mid.screenWidth * (now - animStart - 150 - 150)) / 250L);

                        } else {

                            // The second circle runs 150 ms behind the first, so its glow is built
                            // as if the clock were 150 ms earlier.
                            buildGlow(1, now - 150);
                        }
                    } else {
                        break;
                    }

                } else if (animating && (now - animStart) > 400) {

                    startAnim(1);
                    break;

                }

                break;

            case 4: // 1-second hold after expansion.

                if (animating && (now - animStart) > 1000) {
                    startAnim(1);
                    break;

                }

                break;

            case 5: // buffer alpha ramps 0→255 over 100ms.

                if (animating && (now - animStart) < 100) {
                    int alpha = (int) ((255 * (now - animStart) / 100));

                    if (alpha > 0xff) {
                        alpha = 0xff;
                    }

                    fillBuffer((alpha << 24) | (bgColor & 0x00FFFFFF));

                } else if (animating && (now - animStart) > 100) {

                    startAnim(1);
                    break;

                }

                break;

            case 6: // final 1-second hold.

                if (animating && (now - animStart) > 1000) {
                    startAnim(1);
                    break;

                }

                break;

            case 7: {

                restartLevel();
                break;

            }
        }
    }

    /**
     * Updates the current phase of state 3. Phases 1 and 4 run the play systems in a fixed order
     * each tick, and phase 5 runs the bonus count-down.
     */
    private void updatePhase() {

        switch (gameState3) {

            case 0:
                if (assets != null) {
                    assets.update();
                }
                break;

            case 1:
            case 4:
                if (!currentLevel.scripted) {
                    // Timing is skipped for scripted levels, so dragCount does not change there.
                    elapsedMs += now - elapsedTime;
                    elapsedTime = now;
                    dragCount = (int) ((frameCounter - elapsedMs / 1000L));

                }

                updateGameFlow();
                currentLevel.tick();

                updateGroups();
                updateItems();
                updateProjectiles();
                Bonus.update();

                updateBubbles();
                pruneEffects();

                updateSpawns();

                // New waves are started only for level type 1 and only in phase 1, not in phase 4.
                if (levelType == 1 && gameState3 == 1) {
                    spawnWave();

                }
                break;

            case 5:

                if (assets != null) {
                    assets.update();

                    // Each update moves 100 points from hitCount to bonus and takes one second off
                    // dragCount, until hitCount is 0 or the panel stops scrolling.
                    if (assets.isScrolling() && hitCount > 0) {
                        hitCount -= 100;
                        bonus += 100;
                        dragCount--;

                    }
                }
                break;

        }
    }

    /**
     * Sets the level number, level type, difficulty, bonus and lives2 to fixed start values.
     */
    private static void resetGame() {
        currentLevel2 = 53;
        levelType = 1;
        difficulty = 0;
        bonus = 0;
        lives2 = 2;

    }

    /**
     * Level 5 gives enemyLeft and fireTicks 20, spawnInterval 3500 and maxBalls 20. The interval
     * reaches its 1000 floor at level 30, and maxBalls rises above 20 after level 10, up to 100 at
     * level 50.
     */
    private static void setDifficulty(int level) {
        difficulty = level;

        enemyLeft = 10 + level * 2;

        fireTicks = enemyLeft;
        spawnInterval = Math.max(4000 - (difficulty * 100), 1000);
        maxBalls = Math.max(20, Math.min(100, difficulty * 2));

    }

}
