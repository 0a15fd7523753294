/*
 * Holds the game's shared state and its full-screen drawing surface, with almost every field
 * static so other classes read and write the same values directly. The constructor measures the
 * screen, derives the orientation and layout, resets the held-key slots and enters the first state.
 * Asset handling comes in load and release pairs: menu-side images (loadGameImages /
 * unloadGameImages, guarded by assetsLoaded), fonts, and per-level data and sprites (loadLevel and
 * loadLevelSprites, undone by releaseLevel). While loading is true, tickFrame advances loadProgress
 * and forces a synchronous repaint, so long loads redraw between steps. A small set of held-key slots
 * keeps a recency order: the newest slot ranks 1 and older slots count upward.
 */
package game;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.pang.Mid;

public final class Game extends Canvas {
    public static Script levelScript = null;
    public static Script gameState = null;
    public static int counter = 0;
    public static Script script = null;
    public static LevelData sceneData = null;
    public static int menuSelection = 0;
    public static Vector objectList;
    public static Vector itemList;
    public static Vector shotList;
    public static Vector particleList;
    public static Vector bonusList;
    public static Vector removeList;
    /**
     * Used by updatePhase as the level's total seconds: secondsLeft is timeLimitSeconds minus the whole
     * seconds in elapsedMs, so 90 with 12500 ms played gives 78.
     */
    public static int timeLimitSeconds = 0;
    public static Player player;
    /** Active actors, kept sorted by level. */
    /*
     * Every entry is cast to Bonus; a dead entry is removed and its weight is subtracted from
     * ballCount.
     */
    public static Vector bubbles;
    public static Vector droppedItems;
    public static Vector entities;
    // Game state
    /**
     * A vector of groups, where each group is itself a Vector of Tether objects; a group is
     * dropped once none of its members is alive.
     */
    public static Vector shotGroups;           // active spawn groups, each a Vector of Tether
    /**
     * Holds Enemy objects created by spawnEnemy and by type-7 balls in updateBubbles.
     */
    public static Vector enemies;
    public static Vector cachedScenes = null;  // pre-rendered scene tiles
    public static Vector hiddenItems;          // the level's hidden items, each an EffectEntry
    /**
     * Each entry is an int[5] laid out as {def, x, y, value, endY}, filled by addEffect and
     * counted down by pruneEffects.
     */
    public static Vector effects;
    public static Vector platforms;            // temporary platforms, runs of animated tiles
    public static Animator[] creatureSprites = null;
    public static Animator gunSprite = null;
    public static Animator achievementSprite = null;
    public static Animator itemSprite = null;
    public static Animator playerSprite = null;
    public static Animator shieldSprite = null;
    public static Animator[] hudSprites = null;
    public static Animator backgroundSprite = null;
    public static Animator blocksSprite = null;
    public static Animator frameSprite = null;
    public static Animator tileAnimator = null;
    public static Animator[] ballSprites = null;
    public static Animator specialBallSprite = null;
    public static Animator[] ballFxSprites = null;
    public static Animator[] hexagonSprites = null;
    public static Animator characterSprite = null;
    public static int mode2 = 0;
    public static Animator starSprite = null;
    public static Animator buttonSprite = null;
    public static Animator overlaySprite = null;
    public static int playMode = 0;
    public static Animator tutorialSprite = null;
    public static int tutorialPage = 0;
    // Game options
    public static int characterIndex = 1;
    public static int combo;
    public static int ballCount;
    public static int lives;
    public static int lastLives;
    public static int comboLevel;
    // 0 when the screen is taller than wide, 1 otherwise
    // 0 in portrait, 1 in landscape.
    public static int orientation;
    /**
     * Per-level counters. allocateArrays replaces these with zeroed arrays; loadLevelSprites sizes
     * its creatureSprites array from enemyWeights.
     * Per-type weights that spawnEnemy adds up for the five enemy types.
     */
    public static int[] enemyWeights;
    /**
     * Per-type thresholds in whole seconds of elapsedMs; a type with a count of 0 is never chosen
     * by spawnEnemy.
     */
    public static int[] enemyUnlockSeconds;
    /**
     * Fifteen weights that rollItemType adds up against a roll from 0 to 100.
     */
    public static int[] itemDropWeights;
    public static byte previousScreen = -1;
    public static byte nextScreen = -1;
    public static PlayScreen dialogBox = null;
    public static PlayScreen activeScreen = null;
    // Current state; queuedState holds the state to switch to on the next update.
    /**
     * Selects which painter the switch in paintScene uses; it is only honoured when queuedState holds
     * the same value.
     */
    public static byte currentState = -1;
    public static byte previousState = -1;
    public static byte queuedState = -1;
    public static int subState = 0;
    public static byte keyEditMode = 0;
    public static boolean askLanguage = false;
    public static byte menuState = 0;
    public static byte pendingState = -1;
    // Rendering
    private int[] frameSlots = new int[2];
    /**
     * Phase inside state 3. setPhase writes it last, so its side effects still see the previous
     * phase; 1 and 4 run the play updates and 5 runs the bonus count-down.
     */
    public static byte playPhase = 0;
    /**
     * Holds the phase that was active when setPhase(2) was called.
     */
    public static byte phaseBeforePause = -1;
    // Ring diameters of the two intro circles.
    private int[] ringDiameters = new int[2];
    /**
     * Second ring diameter per circle; it stays 0 until 150 ms into that circle's growth, and
     * drawRing skips the second arc while it is 0.
     */
    private int[] innerRingDiameters = new int[2];
    public static int glowColor = -16711936;
    public static int tint;
    // Two 70x70 glow tiles for the intro circles.
    /**
     * Two buffer slots; releaseZedImage drops the whole array together with frameBuffer and
     * background.
     * Two buffers, each drawn as a 70 by 70 ARGB block in transition step 3: index 0 during the
     * first 150 ms, index 1 during the following 100 ms.
     */
    public static int[][] glowTiles = new int[2][];
    /**
     * Row-major ARGB pixels, bufferWidth per row and bufferHeight rows; allocBuffer must run
     * before fillBuffer touches it.
     * Drawn as bufferWidth by bufferHeight pixels at bufferLeft, bufferTop in transition steps 1 and 5.
     */
    public static int[] frameBuffer;
    public static Image background;
    public static int bufferLeft;
    public static int bufferTop;
    public static int bufferHeight;
    public static int bufferWidth;
    public static int halfBufferWidth;
    public static int halfBufferHeight;
    /**
     * Clock value at the start of the current intro step; every intro timing is measured as now
     * minus this.
     */
    public static long animStart;
    /**
     * Index of the intro step run by updateIntro; startAnim moves it on and restarts animStart.
     */
    public static int animStep = 0;
    public static int bgColor = -16777216;
    public static String[] textLines = null;
    public static final byte[] milestones = {1, 3, 7, 11, 15, 17, 18};
    public static int ringColor = -6951677;
    public static String[] texts = null;
    public static final byte[] levelMarks = {1, 3, 7, 11, 15, 17, 18};
    public static String[] strings = null;
    /**
     * Seven ascending level indices between 1 and 18; stageStatus below holds one byte for each of
     * 18 levels.
     * resetData uses the entry at index breakIndex as the number of leading stageStatus entries
     * set to 1; with breakIndex 0 the value is 1, so only the first entry is set.
     * Ascending counts of board markers shown per level: `drawBoard` draws
     * `levelBreaks[breakIndex]` markers, and `breakIndex` equal to the last index (6) also
     * shows the finish image; the last value, 18, matches the length of `stageStatus`.
     * Ascending thresholds for stagesCleared; breakIndex indexes this array, and the gap between two
     * neighbours is the range of stageStatus entries unlocked at once. The last value, 18, equals
     * the length of stageStatus, so the unlock loop stays in bounds.
     */
    public static final byte[] levelBreaks = {1, 3, 7, 11, 15, 17, 18};
    /**
     * Stored in save slot 1 as 18 raw bytes after the achievement ints.
     * Per-slot status read by the board and level list: 2 shows `pointImage` (and drops the "(*) "
     * prefix), 1 shows `lockedImage`, 0 shows nothing unless `fastMode` is set.
     * One byte per stage, indexed by cursorIndex: 2 marks a stage already counted toward stagesCleared,
     * and 1 is written when its range is unlocked.
     */
    public static final byte[] stageStatus = new byte[18];
    /**
     * Per-row counts passed to `drawStars`, which shows three slots, so values 0..3 fill that many
     * of them.
     * Index 7 selects the split chance in updateBubbles; dropItem passes entry objType only
     * when objType is below the length of 11.
     * Upgrade level per spawn type, read by spawnPattern as upgradeLevels[type - 1]; the
     * spawn switches map levels 0 to 3, and any other value falls back to each case's default.
     */
    public static int[] upgradeLevels = new int[11];
    public static int tick = 0;
    public static int phase = 0;
    public static int step = 0;
    public static int currentLevel = 0;
    public static int maxLevel = 0;
    public static int unlockedLevel = 0;
    public static int selectedLevel = 0;
    public static boolean levelCompleted = false;
    public static boolean gameOver = false;
    public static int cursorIndex = 0;
    public static int tally = 0;
    public static int breakIndex = 0;
    public static int stagesCleared = 0;
    public static boolean tutorialSeen = false;
    public static boolean forceAdvance = false;
    /** Score shown in the HUD. */
    public static int score = 0;
    public static int highlightIndex = -1;
    public static int shopIndex = 0;
    public static int itemIndex = 0;
    public static long levelTime = 0L;
    public static long bestTime = 0L;
    public static int selectedItem = -1;
    public static int itemCount;
    public static int hoverIndex = -1;
    /**
     * Points still to move into score during phase 5, in steps of 100.
     */
    public static int timeBonusLeft = 0;
    /**
     * Seconds left when the level ended, copied from secondsLeft; drawResult shows it times 100,
     * floored at 0.
     */
    public static int secondsLeftAtEnd = 0;
    public static int credits = 0;
    /**
     * Play time in milliseconds added up from clock deltas; lastCountTime is the clock value up to
     * which it has been counted.
     * elapsedMs collects now - lastCountTime when the clock runs out, and spawnEnemy compares it in
     * seconds (divided by 1000).
     */
    public static long elapsedMs = 0L;
    public static long lastCountTime = 0L;
    public static int pendingSelection = -1;
    public static long nextEnemyTime = 0L;
    public static int lastSecondsDrawn = -1;
    // Seconds left in the current level.
    public static int secondsLeft = 0;
    public static int upgradeIndex;
    /**
     * The price triple 2, 5, 10 repeated twelve times, giving 36 entries.
     * Thirty-six entries that repeat 2, 5, 10; initCosts replaces the whole array.
     */
    public static int[] costs = {2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10,
            2, 5, 10, 2, 5, 10, 2, 5, 10};
    /**
     * Ten counters persisted as save slot 2.
     */
    public static int[] ballCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static byte achievementIndex = -1;
    public static byte soundMode;
    public static byte musicMode;
    public static byte vibrationMode;
    public static boolean[] unlockedFlags = new boolean[6];
    /**
     * Each row is {done flag, progress, target, fourth value}; advanceAchievement moves progress
     * toward target and sets the flag once they match. Rows 6 to 8 have score targets that are
     * reached in one jump.
     */
    public static int[][] achievementTable = {
        { 0, 0, 5, 5 },
        { 0, 0, 11, 6 },
        { 0, 0, 18, 7 },
        { 0, 0, 1, 9 },
        { 0, 0, 3, 10 },
        { 0, 0, 5, 11 },
        { 0, 0, 50000, 1 },
        { 0, 0, 100000, 2 },
        { 0, 0, 200000, 3 },
        { 0, 0, 20, 13 },
        { 0, 0, 50, 14 },
        { 0, 0, 100, 15 }
    };
    public static byte noTrack = -1;
    public static byte menuMusic;
    public static byte gameMusic;
    public static byte confirmMusic;
    public static byte deathSound;
    public static boolean[] loopingTracks = new boolean[6];
    public static Image boardImage = null;
    public static int boardWidth;
    public static int boardHeight;
    public static Image pointImage = null;
    public static Image lockedImage = null;
    public static Image finishImage = null;
    public static Image cursorImage = null;
    public static int mapX;
    public static int mapY;
    public static int mapScrollX;
    public static int mapScrollY;
    public static Animator popupSprite = null;
    public static int cameraX;
    public static int cameraY;
    /**
     * -1 in either target coordinate marks it unset; `drawBoard` then takes the selected slot's
     * offset pair from `GameConfig.offsetTable`.
     */
    public static int targetX;
    public static int targetY;
    public static Animator backdropSprite = null;
    public static GridEffect gridPanel = null;
    public static final String[] fontNames = {"bigfont", "smallfont"};
    public static final int[] fontIndices = {0, 1};
    public static TextFont[] fonts = null;
    public static int levelType;
    public static int[][] levelLayouts = null;
    public static final int[] bitMasks = {31, 15, 7, 3, 1};
    public static long pauseStart;
    public static long pauseTotal;
    public static int textCursor;
    public static int lastKeyCode;
    public static int keyPressCount;
    public static int inputX;
    public static int inputY;
    public static int inputWidth;
    public static int inputHeight;
    public static int pageIndex;
    public static int pageCount;
    /** High score tables: three tables of five entries each. */
    /*
     * One score array per levelType, kept in descending order by insertHighScore.
     */
    public static int[][] highScores = null;
    /**
     * One entry per level index, read with currentLevel; the values 0 to 2 pick which slot of the
     * ball, ball-effect and hexagon arrays loadLevelSprites fills.
     */
    public static final int[] ballTypes = {1, 0, 2, 0, 2, 1, 1, 2, 2, 0, 1, 2, 0, 1, 2, 1, 2, 1, 0, 2, 1, 1, 2, 2, 1, 2, 2, 0,
            1, 2, 1, 2, 1, 2, 2, 1, 0, 2, 1, 0, 2, 1, 0, 1, 2, 0, 1, 2, 1, 0, 2, 0, 1, 1};
    /**
     * Per-level frame number for the "blocks2" sheet, also indexed by currentLevel.
     */
    public static final int[] blockStyles = {1, 0, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 2, 0, 1, 0, 1, 2, 2, 1, 2, 0, 1, 2, 1,
            2, 0, 2, 1, 0, 1, 2, 0, 2, 1, 0, 1, 0, 2, 0, 1, 2, 0, 2, 2, 2, 1, 0, 0, 0, 0};
    public static final int[] levelFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0};
    /**
     * Each entry is 2^n - 1 for n from 5 down to 1, so it keeps the lowest n bits of a value.
     * Indexed by actor level in addBall, so levels must lie in 0..4; a level-0 actor adds 31 to
     * ballCount there, a level-4 actor adds 1.
     * Each value equals twice the next value plus one (31 = 2*15 + 1). This matches one ball plus
     * every ball its splits can make, because a split yields two balls of the next id and id 4
     * never splits.
     */
    public static final int[] shiftMasks = {31, 15, 7, 3, 1};
    public static long lastSpawnTime;
    public static long spawnInterval;
    public static int difficulty;
    public static int bonusTicks;
    public static int popsNeeded;
    public static int popsLeft;
    public static int spawnStep;
    public static int spawnRoll;
    public static int maxBalls;
    public static KeyQueue keyQueue;
    public static boolean keysEnabled;
    /**
     * Recency ranks for five slots: 0 means inactive, 1 is the most recently marked and larger
     * numbers are older. releaseAllKeys, pressKey and releaseKey keep the active ranks contiguous
     * from 1.
     */
    public static int[] heldKeys;
    public static final char[] defaultBindings;
    public static char[] keyBindings;
    public static char[] editedBindings;
    public static byte inputMode;
    public static long lastKeyTime;
    public static byte softKeyState;
    public static long softKeyTime;
    /**
     * Set only by loadGameImages and cleared only by unloadGameImages, so repeated loads do no
     * work until an unload happens.
     */
    private boolean assetsLoaded;
    public static byte activeColor;
    public static byte colorIndex;
    public static int textOffset;
    public static byte leftSoftKey;
    public static byte rightSoftKey;
    public static int sceneLayout;
    public static boolean sceneWithPanel;
    public static short[] sceneTitleIds;
    public static short[][] sceneRowCodes;
    public static short[] codes;
    public static int[] sceneStack;
    public static int sceneStackTop;
    public static Image[] splashImages;
    public static int[] bounds;
    /**
     * `drawProgressBar` fills `loadProgress / loadTotal` of its bar, so `loadTotal` must be nonzero
     * when it runs.
     */
    public static int loadProgress;
    public static int loadTotal;
    public static boolean loading;
    public static int posX;
    public static int posY;
    private Vector pendingEvents = null;
    /** Pending effects drawn by drawEffects. */
    private Vector cellEffects = null;
    public static int cursorX;
    public static int scrollX;
    public static int scrollY;
    /**
     * Indexed by save slot number 0..4 when opening and saving streams.
     */
    public static final String[] dataFileNames;
    /**
     * Added to elsewhere; paint shows it, copies it to frameCount and zeroes it each time a
     * one-second window closes.
     */
    public static int paintCount;
    public static int frameCount;
    public static int updateCount;
    public static int lastUpdateCount;
    public static long frameTime;
    public static long frameStartTime;
    private static int storedIndex;
    private static int storedCount;
    public static long accumulatedClock;
    public static int hideCount;
    public static int showCount;
    /**
     * Value that the state-1 update moves by splashHueStep each tick, turning back at bounceMin and
     * bounceMax.
     */
    private static int splashHue;
    private static int splashHueStep;
    private static int bounceMin, bounceMax;
    /**
     * Every timed intro step checks this flag, so while it is false updateIntro stays on the same
     * step.
     * False while paintTransition is drawing and true once it has finished a full pass.
     */
    public boolean animating;
    /**
     * Flipped by every selected `drawBoardTile` call, so the point image on a status-2 tile appears
     * on every other repaint.
     */
    public static boolean blinkFlag;
    public static boolean flashEnabled;
    /**
     * Game clock in milliseconds, moved forward by 40 on each updateGame call rather than read
     * from the system clock.
     * Clock read by the cooldowns and the tile animation queue.
     */
    public static long now;
    public static long cooldown1;
    public static long cooldown2;
    public static long stateTime;
    public static long deathTime;
    public static long pauseTime;
    public static long resumeTime;
    public static long exitDeadline;
    public static long bonusTime;
    public static long endTime;
    public static long timeLimit;
    public static boolean loadRequested;
    public boolean confirmed;
    public static int tieIndex;
    public static Mid.InfoPage[] infoPages;
    public static int infoPageIndex;
    private static PageList listener;
    public int savedCursor;
    public static boolean cheatMode;
    public static boolean godMode;
    /**
     * When set, updates run only while stepsLeft is positive, one update per unit, so play can
     * be stepped frame by frame.
     */
    public static boolean stepMode;
    public static boolean showGrid;
    public static boolean fastMode;
    public static boolean easyMode;
    public static boolean debugSkipLevel;
    public static boolean debugSwitchHero;
    public static int debugOption;
    public static int stepsLeft;
    public static int touchStartX;
    public static int touchStartY;
    public static int touchEndX;
    public static int touchEndY;
    public static boolean touchActive;
    public static boolean dragging;
    public static boolean tapped;
    public static long touchTime;
    public static long releaseTime;
    public static int dragDistance;
    public static int debugUpgradeLevel;
    public static int debugItem;
    public static int debugCredits;
    public static int languageChoice;
    /**
     * Set when a platform request should end the game instead of resuming; the loop itself only
     * watches loopRunning.
     */
    public static boolean exitRequested;
    /**
     * Keeps run()'s outer and inner loops going; clearing it from anywhere stops the loop after
     * the current step and leads to shutdown().
     */
    public static boolean loopRunning;
    public static int pendingAction;
    public static boolean creditsShown;
    public static boolean shouldRepaint;
    public static boolean inputPending;
    /**
     * Sum of the real, uncapped frame gaps, unlike accumulated, which only receives capped ones.
     */
    public static long totalTime;
    public static long lastFrameTime;
    public static int fps;
    private static int areaX;
    private static int areaY;
    /**
     * Milliseconds not yet consumed by 40 ms updates; after each pass of the inner loop it is
     * below 40.
     */
    public static int accumulated;


    static {
        int[] offsets = {0, 5, 6, 10, 13, 17, 20, 21, 24, 28, 32, 35, 38, 41, 43, 46, 48, 52};
        lastSpawnTime = 0L;
        spawnInterval = 0L;
        difficulty = 0;
        bonusTicks = -1;
        popsNeeded = 0;
        popsLeft = 0;
        spawnStep = 0;
        spawnRoll = 0;
        maxBalls = 0;
        pauseStart = 0L;
        pauseTotal = 0L;
        textCursor = 0;
        lastKeyCode = -1;
        keyPressCount = 0;
        inputX = 0;
        inputY = 0;
        inputWidth = 0;
        inputHeight = 0;
        // Keypad map: groups separated by ^ list the characters each key cycles through, ending
        // with the key's digit.
        keyQueue = new KeyQueue( "0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#", false, 0 );
        keysEnabled = true;
        heldKeys = new int[]{0, 0, 0, 0, 0};
        defaultBindings = new char[]{'2', '8', '4', '6', '5'};
        softKeyState = 0;
        softKeyTime = 0L;
        leftSoftKey = 0;
        rightSoftKey = 0;
        sceneTitleIds = new short[]{0, 7, 9, 8, 19, 11, 6, 24, 70, 140, 166, 141, 151, 63, 68, 6, 11, 69, 43, 234, 243, 47};
        inputMode = 0;
        lastKeyTime = 0L;
        activeColor = 0;
        colorIndex = 0;
        // One sprite-id list per group, indexed by group number; empty arrays mark groups with no
        // ids, and group 2 reuses the menu list held by Mid.
        sceneRowCodes = new short[][]{{6, 7, 140, 12, 19, 22, 34}, {8, 9, 138}, Mid.menuSpriteIds, {29, 30}, {20, 21, 166, 234, 243},
                new short[0], {58, 59}, {25, 26, 19, 8, 27}, new short[0], {11, 151}, new short[0], new short[0],
                new short[0], {65, 64}, new short[0], {62, 61}, {58, 59}, {72, 73, 74, 75, 76, 77}, new short[0]};
        sceneStack = new int[66];
        sceneStackTop = -1;
        splashImages = null;
        bounds = new int[4];
        loadProgress = 0;
        loadTotal = 0;
        loading = false;
        cursorX = 0;
        dataFileNames = new String[]{"hs197", "gd197", "st197", "ac197", "kb197"};
        paintCount = 0;
        frameCount = 0;
        updateCount = 0;
        lastUpdateCount = 0;
        scrollX = 0;
        scrollY = 0;
        frameTime = 0L;
        hideCount = 0;
        showCount = 0;
        bounceMin = 180;
        bounceMax = 240;
        fps = 0;
        blinkFlag = false;
        flashEnabled = false;
        now = 0L;
        pauseTime = 0L;
        resumeTime = 0L;
        exitDeadline = 0L;
        bonusTime = 0L;
        timeLimit = 3000L;
        loadRequested = false;
        infoPages = null;
        infoPageIndex = 0;
        tieIndex = 0;
        cheatMode = false;
        godMode = false;
        stepMode = false;
        showGrid = false;
        fastMode = false;
        easyMode = false;
        debugSkipLevel = false;
        debugSwitchHero = false;
        stepsLeft = 0;
        debugUpgradeLevel = -1;
        debugItem = -1;
        debugCredits = -1;
        languageChoice = -1;
        exitRequested = false;
        loopRunning = false;
        shouldRepaint = false;
        inputPending = false;
        totalTime = 0L;
        touchStartX = -1;
        touchStartY = -1;
        touchEndX = -1;
        touchEndY = -1;
        touchActive = false;
        dragging = false;
        tapped = false;
        touchTime = 0L;
    }

    /**
     * Only acts while the row's done flag (column 0) is 0. For rows 6, 7 and 8, a score at or
     * above that row's target sets progress straight to it. Otherwise progress goes up by one,
     * capped at the target. Example: row 0 with progress 4 and target 5 goes to 5, equals the
     * target and sets the flag. Row 6 with score 30000 takes the else branch and goes from 0 to 1.
     * Once flagged, later calls change nothing.
     */
    public static void advanceAchievement( int index ) {
        if ( achievementTable[index][0] == 0 ) {
            if ( index == 6 && score >= 50000 ){
                achievementTable[index][1] = 50000;
            }else if ( index == 7 && score >= 100000 ){
                achievementTable[index][1] = 100000;
            }else if ( index == 8 && score >= 200000 ){
                achievementTable[index][1] = 200000;
            }else{
                achievementTable[index][1] = Math.min( achievementTable[index][1] + 1, achievementTable[index][2] );
            }
            if ( achievementTable[index][1] == achievementTable[index][2] )
                achievementTable[index][0] = 1;
        }
    }

    public Game(){
        new Random();
        animating = false;
        confirmed = false;
        savedCursor = 0;
        // Full-screen mode is set before reading getWidth and getHeight, because a Canvas can
        // report a different size once it covers the whole display.
        setFullScreen( true );

        Mid.screenWidth = getWidth();
        Mid.screenHeight = getHeight();

        // Example: a 240x320 screen gives 0 and a 320x240 screen gives 1; a square screen also
        // gives 1.
        orientation = Mid.screenHeight > Mid.screenWidth ? 0 : 1;

        // Layout is applied after the screen size and orientation are stored in Mid and here,
        // since both are set just above.
        GameConfig.applyLayout();

        releaseAllKeys();

        queueState( (byte) 0 );
        applyPendingState();
    }

    private void setFullScreen( boolean fullScreen ) {
        super.setFullScreenMode( fullScreen );
    }

    /**
     * Makes every slot inactive; findHeldKey then returns -1.
     */
    public static final void releaseAllKeys() {
        for ( int i = 0; i < heldKeys.length; i++ )
            heldKeys[i] = 0;
    }

    // Marks the slot as most recent (1) and ages every other active slot
    private static void pressKey( byte index ) {
        // Example: ranks {1, 2, 0, 0, 0} with index 2 become {2, 3, 1, 0, 0}. If the marked slot
        // was already active, it is aged with the rest and then reset to 1, which can leave a gap
        // in the ranks.
        for ( int i = 0; i < heldKeys.length; i++ ) {
            if ( heldKeys[i] > 0 )
                ++heldKeys[i];
        }
        heldKeys[index] = 1;
    }

    public static final void releaseKey( byte index ) {
        int order;
        // Only an active slot is removed. Each slot ranked older than it moves up one so the ranks
        // stay contiguous. Example: {2, 3, 1, 0, 0} stopping index 0 (rank 2) gives {0, 2, 1, 0,
        // 0}.
        if ( ( order = heldKeys[index] ) > 0 ) {
            heldKeys[index] = 0;
            for ( int i = 0; i < heldKeys.length; i++ ) {
                if ( heldKeys[i] > order )
                    --heldKeys[i];
            }
        }
    }

    // Slot 4 takes priority; otherwise the most recently marked active slot
    public static final int findHeldKey() {
        // The limit of 100 assumes ranks stay below 100, which holds with five slots. Returns -1
        // when no slot is active.
        int index = -1, minRank = 100;
        if (heldKeys[4] > 0)
            return 4;
        for ( int i = 0; i < heldKeys.length; i++ ) {
            if ( heldKeys[i] < minRank && heldKeys[i] > 0 ) {
                minRank = heldKeys[i];
                index = i;
            }
        }

        return index;
    }

    private void tickFrame() {
        // Only repaints during loading. serviceRepaints blocks until the paint finishes, so each
        // step of a long load appears on screen before the next resource is read.
        if ( loading ) {
            loadProgress++;
            repaint();
            serviceRepaints();
        }

        System.currentTimeMillis();
    }

    private static void loadZedImage() {
        // Sets loading, loadTotal and loadProgress like the other loaders, but calls no tickFrame, so
        // no repaint happens during this load.
        loading = true;
        loadTotal = 2;
        loadProgress = 0;

        background = ResourceLoader.instance().loadImage( "zed.png" );

        bufferHeight = background.getHeight();
        bufferWidth = background.getWidth();

        // Half the image width and half its height, kept for centring work elsewhere.
        halfBufferWidth = bufferWidth >> 1;
        halfBufferHeight = bufferHeight >> 1;

        // Top-left corner that centres the image on screen. Example: a 240-wide screen and a
        // 100-wide image give 120 - 50 = 70; an image wider than the screen gives a negative
        // offset.
        bufferLeft = ( Mid.screenWidth >> 1 ) - ( bufferWidth >> 1 );
        bufferTop = ( Mid.screenHeight >> 1 ) - ( bufferHeight >> 1 );
        loading = false;
    }

    private static void releaseZedImage() {
        background = null;
        glowTiles = null;
        frameBuffer = null;
    }

    /**
     * Returns early when already loaded, so unloadGameImages must run before the images can be
     * read again.
     */
    private void loadGameImages() {
        if ( assetsLoaded )
            return;
        loading = true;
        // loadTotal is set to 13 and loadProgress is reset, and every tickFrame below advances
        // loadProgress by one while loading is true.
        loadTotal = 13;
        loadProgress = 0;
        tickFrame();
        achievementSprite = new Animator( ResourceLoader.instance().loadFrames( "achievements", false ), 0, 1, true, false, "achievements" );
        tickFrame();
        tickFrame();
        buttonSprite = new Animator( ResourceLoader.instance().loadFrames( "ui", false ), 0, 1, true, false, "ui" );

        GridEffect.loadResources();

        boardImage = ResourceLoader.instance().loadImage( "map.png" );
        // The board image's width and height are stored in boardWidth and boardHeight.
        boardWidth = boardImage.getWidth();
        boardHeight = boardImage.getHeight();
        tickFrame();
        pointImage = ResourceLoader.instance().loadImage( "point.png" );
        tickFrame();

        cursorImage= ResourceLoader.instance().loadImage( "shop.png" );
        tickFrame();
        lockedImage = ResourceLoader.instance().loadImage( "locked.png" );
        tickFrame();
        finishImage = ResourceLoader.instance().loadImage( "sship.png" );
        tickFrame();
        ballSprites = new Animator[2];
        hexagonSprites = new Animator[1];
        // Two animators over the same "balls" sheet, fixed on frames 1 and 3. load() is called
        // once the frame is chosen.
        ballSprites[0] = new Animator( ResourceLoader.instance().loadFrames( "balls", false ), 0, 1, true, false );
        ballSprites[0].setVariant( 1 );
        ballSprites[0].load();
        ballSprites[1] = new Animator( ResourceLoader.instance().loadFrames( "balls", false ), 0, 1, true, false );
        ballSprites[1].setVariant( 3 );
        ballSprites[1].load();
        tickFrame();
        hexagonSprites[0] = new Animator( ResourceLoader.instance().loadFrames( "hexagon", false ), 0, 1, true, false );
        hexagonSprites[0].setVariant( 1 );
        hexagonSprites[0].load();
        tickFrame();
        specialBallSprite = new Animator( ResourceLoader.instance().loadFrames( "eballs", false ), 0, 1, true, false, "eballs" );
        tickFrame();

        creatureSprites = new Animator[4];
        for ( int i = 0; i < creatureSprites.length; i++ ) {
            // One animator per entry of GameConfig.creatureNames, for indices 0 to 3.
            creatureSprites[i] = new Animator( ResourceLoader.instance().loadFrames( GameConfig.creatureNames[i], false ), 0, 1, true, false, GameConfig.creatureNames[i] );
        }
        tickFrame();
        itemSprite = new Animator( ResourceLoader.instance().loadFrames( "items", false ), 0, 1, true, false, "items" );
        tickFrame();
        playerSprite = new Animator( ResourceLoader.instance().loadFrames( "player", false ), 0, 1, true, false, "player" );
        starSprite = new Animator( ResourceLoader.instance().loadFrames( "shop", false ), 0, 1, true, false, "shop" );
        tickFrame();

        // Set only after every resource is read, so a load that throws part way leaves
        // assetsLoaded false and a later call starts over.
        assetsLoaded = true;
        loading = false;
    }

    /**
     * Drops the references loadGameImages created and asks GridEffect to release its resources.
     * System.gc then gives the runtime a chance to reclaim the images before the next load. itemSprite
     * and buttonSprite are not cleared here.
     */
    private void unloadGameImages() {
        if ( assetsLoaded ) {
            boardImage = pointImage = lockedImage = finishImage = cursorImage = null;
            playerSprite = starSprite = achievementSprite = null;
            ballSprites = null;
            specialBallSprite = null;
            hexagonSprites = null;
            creatureSprites = null;
            gridPanel = null;
            GridEffect.releaseResources();
            System.gc();
            assetsLoaded = false;
        }
    }

    private void loadFonts() {
        // Two fonts built from fontNames, with size indices taken from fontIndices. A tickFrame
        // after each font keeps the loading screen updated.
        fonts = new TextFont[2];
        for ( int i = 0; i < fonts.length; i++ ) {
            fonts[i] = new TextFont( ResourceLoader.instance().loadFrames( fontNames[i], false ), 0, fontNames[i] );
            fonts[i].setColor( fontIndices[i] );
            fonts[i].load();
            tickFrame();
        }
        // The big font gets a line offset of -1 and the small font 0.
        fonts[0].lineSpacing = -1;
        fonts[0].lineSpacing = -1;
        fonts[1].lineSpacing = 0;
        fonts[1].lineSpacing = 0;
    }

    /**
     * Fresh zeroed arrays each time, so counts from an earlier level never carry over. Sizes: 15
     * block states and 5 entries for each count array.
     */
    private static void allocateArrays() {
        itemDropWeights = new int[15];
        enemyWeights = new int[5];
        enemyUnlockSeconds = new int[5];
    }

    private static void loadBackground( int backgroundIndex ) {
        backgroundSprite = null;
        // Three backgrounds share one sheet. Index / 3 + 1 picks the sheet name and index % 3
        // picks the frame. Example: index 7 loads "bg3" at frame 1, and index 0 loads "bg1" at
        // frame 0.
        backgroundSprite = new Animator( ResourceLoader.instance().loadFrames( "bg" + ( ( backgroundIndex / 3 ) + 1 ), false ), 0, 1, true, false );
        backgroundSprite.setVariant( backgroundIndex % 3 );
    }

    /**
     * Resets the counters, then describes the level for LevelData: the "level" section for
     * currentLevel, the "blocks" resource and "codes.bin". Next it loads the background and lets
     * a new Script render with the loadResources flag.
     */
    private void loadLevel( boolean loadResources ) {
        allocateArrays();
        sceneData = null;
        sceneData = new LevelData( (byte) 1, (byte) 1 );
        sceneData.addSection( "level", currentLevel );
        tickFrame();
        sceneData.addResource( 0, "blocks" );
        sceneData.addFile( 0, "codes.bin" );
        tickFrame();
        // Levels of type 1 always use background 0; other types use the current level number.
        loadBackground(levelType==1?0:currentLevel);
        tickFrame();
        levelScript = new Script();
        levelScript.render( loadResources );
        // The background sprite is released right after Script.render, so it is held only while
        // the scene is built.
        backgroundSprite = null;
    }

    private void loadLevelSprites() {
        blocksSprite = new Animator( ResourceLoader.instance().loadFrames( "blocks2", false ), 0, 1, true, false );
        // The block frame comes from blockStyles for the current level.
        blocksSprite.setVariant( blockStyles[currentLevel] );
        frameSprite = new Animator( ResourceLoader.instance().loadFrames( "frame", false ), 0, 1, true, false );

        tileAnimator = new Animator( ResourceLoader.instance().loadFrames( "blocks3", false ), 0, 1, true, false );
        // Only the slot for this level's ball type (0 to 2) is filled in the three arrays below.
        // The other slots stay null, except ballSprites[3], which always holds the frame-3 ball.
        // Code that reads these arrays must index them with ballTypes[currentLevel] or 3.
        int ballType = ballTypes[currentLevel];

        ballSprites = new Animator[4];
        ballFxSprites = new Animator[3];
        hexagonSprites = new Animator[3];

        ballSprites[ballType] = new Animator( ResourceLoader.instance().loadFrames( "balls", false ), 0, 1, true, false );
        ballSprites[ballType].setVariant( ballType );
        ballSprites[ballType].load();
        ballFxSprites[ballType] = new Animator( ResourceLoader.instance().loadFrames( "ballsfx", false ), 0, 1, true, false );
        ballFxSprites[ballType].setVariant( ballType );
        ballFxSprites[ballType].load();
        hexagonSprites[ballType] = new Animator( ResourceLoader.instance().loadFrames( "hexagon", false ), 0, 1, true, false );
        hexagonSprites[ballType].setVariant( ballType );
        hexagonSprites[ballType].load();

        ballSprites[3] = new Animator( ResourceLoader.instance().loadFrames( "balls", false ), 0, 1, true, false );
        ballSprites[3].setVariant( 3 );
        ballSprites[3].load();
        tickFrame();

        specialBallSprite = new Animator( ResourceLoader.instance().loadFrames( "eballs", false ), 0, 1, true, false, "eballs" );
        tickFrame();
        hudSprites = new Animator[2];
        hudSprites[0] = new Animator( ResourceLoader.instance().loadFrames( "hud", false ), 0, 1, true, false, "hud" );
        hudSprites[1] = new Animator( ResourceLoader.instance().loadFrames( "hud_ls", false ), 0, 1, true, false, "hud_ls" );
        tickFrame();
        // Sized from enemyWeights (5 entries). Index 4 is never filled because the loop stops
        // there.
        creatureSprites = new Animator[enemyWeights.length];

        for ( int i = 0; i < enemyWeights.length; i++ ) {
            if ( i == 4 )
                break;
            // Creature 1 is always loaded. Other creatures are loaded only when their unlock count
            // is above zero, and their entries stay null otherwise.
            if ( enemyWeights[i] > 0 || i == 1)
                creatureSprites[i] = new Animator( ResourceLoader.instance().loadFrames( GameConfig.creatureNames[i], false ), 0, 1, true, false, GameConfig.creatureNames[i] );
        }

        tickFrame();
        gunSprite = new Animator( ResourceLoader.instance().loadFrames( "guns", false ), 0, 1, true, false, "guns" );
        tickFrame();
        shieldSprite = new Animator( ResourceLoader.instance().loadFrames( "shield", false ), 0, 1, true, false, "shield" );
        tickFrame();
        // The dialog avatar is chosen by characterIndex, which starts at 1, and is shown from frame
        // 0.
        characterSprite = new Animator( ResourceLoader.instance().loadFrames( GameConfig.characterNames[characterIndex], false ), 0, 1, true, false, GameConfig.characterNames[characterIndex] );
        characterSprite.setVariant( 0 );
    }

    /**
     * Reverses the per-level loads: empties and drops cachedScenes, clears the level sprites and
     * scene data, and releases the Script buffer before dropping the Script. Sprites created by
     * loadGameImages are left in place except where the same fields are reused.
     */
    private static void releaseLevel() {
        if ( cachedScenes != null ) {
            cachedScenes.removeAllElements();
            cachedScenes = null;
        }

        sceneData = null;
        creatureSprites = null;
        gunSprite = shieldSprite = characterSprite = null;
        hudSprites = null;
        ballSprites = null;
        specialBallSprite = null;
        ballFxSprites = null;
        hexagonSprites = null;
        Script.releaseBuffer();
        levelScript = null;

        // Sub-state 7 is turned into -1 when the level is released; other sub-states are kept.
        if ( subState == 7 )
            subState = -1;
        System.gc();
    }

    /*
     * Runs a round of an arcade game on a MIDP Canvas, with nearly all of its state held in static
     * fields that the rest of the program reads and writes directly. startGame rebuilds the per-round
     * actor vectors and counters, and addBall keeps the bubbles vector ordered by level as it spawns
     * actors. drawHud paints the side panel from score, lives, counters and cursor state, and
     * drawEffects plays short sprite animations on grid cells until they end. Five numbered save slots
     * go through loadData, resetData and saveData, which must read and write the same fields in the
     * same order. Text comes from a language file that loadStrings splits into lines.
     */

    /**
     * Rebuilds costs as twelve repeats of a triple chosen by characterIndex: 0 gives 5, 10, 15 and 1
     * gives 2, 5, 10. Any other value returns early and leaves costs unchanged.
     */
    private static void initCosts() {
        int[] arr;
        int idx;
        int val;
        if (characterIndex == 0) {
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
        } else if (characterIndex == 1) {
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
     * for the current characterIndex.
     */
    private final void reset() {
        initCosts();
        queueState((byte) 3);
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
    public final void addTileEffect(long time, final int x, final int y) {
        if (cellEffects == null) {
            cellEffects = new Vector();
        }

        cellEffects.addElement(new Effect(time, x, y));
    }

    /**
     * Draws queued effects and drops the finished ones.
     *
     * @param g     graphics context
     */
    private void drawEffects(final Graphics g) {
        if (cellEffects != null && cellEffects.size() > 0) {
            final int blockX = Script.scale(512);
            final int blockY = Script.scale(512);

            for (int i = 0; i < cellEffects.size(); i++) {
                final Effect e = (Effect) cellEffects.elementAt(i);
                if (blocksSprite.drawAnimated(g, 0, now - e.time, e.x * blockX + GameConfig.fieldX, e.y * blockY + GameConfig.fieldY, 0, false) == -1) {
                    // Stepping the index back keeps the element that slides into this position
                    // from being skipped.
                    cellEffects.removeElementAt(i--);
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
        fillColorRect(g, GameConfig.hudX, GameConfig.hudY, Mid.screenWidth - GameConfig.hudX + 1, Mid.screenHeight - GameConfig.hudY + 1, 1118515);

        fillColorRect(g, 0, 0, GameConfig.fieldX, Mid.screenHeight, 1118515);
        fillColorRect(g, 0, GameConfig.fieldY + GameConfig.fieldHeight, GameConfig.fieldX + GameConfig.fieldWidth, GameConfig.fieldY, 1118515);
        fillColorRect(g, GameConfig.fieldWidth + GameConfig.fieldX, 0, GameConfig.fieldX, GameConfig.fieldHeight, 1118515);

        g.setClip(GameConfig.hudX, GameConfig.hudY, Mid.screenWidth - GameConfig.hudX + 1, Mid.screenHeight - GameConfig.hudY + 1);

        g.setColor(0x595971);

        // Diagonal stripes across the panel background.
        for (int i = 5 - Mid.screenHeight; i < Mid.screenWidth; i += 10) {
            g.drawLine(Math.max(0, i), Math.max(0, -i), Math.min(Mid.screenWidth, locktime), Math.min(Mid.screenHeight, Mid.screenHeight - (locktime - Mid.screenWidth)));
            locktime += 10;
        }

        if (levelType != 1) {
            // locktime is reused as the sprite frame index: 15 while play is active (playPhase
            // not 0 or 5), secondsLeft is at most 10 and tryCooldown(100, 1) passes; otherwise 0.
            if (Game.playPhase != 0 && Game.playPhase != 5 && Game.secondsLeft <= 10 && Game.tryCooldown(100, 1)) {
                locktime = 15;
            } else {
                locktime = 0;
            }

            final String text = Game.formatDigits(Game.secondsLeft, 3);

            int ox;
            int oy;
            ox = GameConfig.hudX + GameConfig.hudOffsets[0];
            oy = GameConfig.hudY + GameConfig.hudOffsets[1];
            Game.hudSprites[Game.orientation].drawFrame(g, locktime, ox, oy, 0);

            ox = GameConfig.hudX + GameConfig.hudOffsets[2];
            oy = GameConfig.hudY + GameConfig.hudOffsets[3];
            Game.fonts[1].drawString(g, text, ox, oy, Graphics.BOTTOM | Graphics.LEFT);

            // Records the value just drawn.
            Game.lastSecondsDrawn = Game.secondsLeft;
        } else {
            int ox;
            int oy;

            ox = GameConfig.hudX + GameConfig.hudOffsets[16];
            oy = GameConfig.hudY + GameConfig.hudOffsets[17];

            final String text = new StringBuffer().append(Game.strings[122]).append(" ").append(Game.formatDigits(Game.difficulty + 1, 2)).toString();
            // Frame set 0 draws label and level on one line; other sets stack them, using
            // fonts[0].lineHeight as the row height.
            if (Game.orientation == 0) {
                Game.fonts[1].drawString(g, text, ox, oy, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                Game.fonts[1].drawTextBox(g, Game.strings[122], ox, oy, Mid.screenWidth - ox, Game.fonts[0].lineHeight, Graphics.HCENTER | Graphics.VCENTER);
                Game.fonts[1].drawTextBox(g, Game.formatDigits(Game.difficulty + 1, 2), ox, oy + Game.fonts[0].lineHeight, Mid.screenWidth - ox, Game.fonts[0].lineHeight, Graphics.HCENTER | Graphics.VCENTER);
            }

            Game.bonusTicks = Game.hoverIndex;
            ox = GameConfig.hudX + GameConfig.hudOffsets[14];
            oy = GameConfig.hudY + GameConfig.hudOffsets[15];
            Game.hudSprites[Game.orientation].drawFrame(g, 16, ox, oy, 0);

            ox += GameConfig.hudBarInset;
            oy -= Game.hudSprites[Game.orientation].anchorY(16);

            // barWidth and locktime (reused here) are the bar's inner width and height, the frame minus
            // hudBarInset on each side.
            final int barWidth = Game.hudSprites[Game.orientation].frameWidth(16) - (GameConfig.hudBarInset << 1);
            locktime = Game.hudSprites[Game.orientation].frameHeight(16) - (GameConfig.hudBarInset << 1);

            // The covered part grows with popsLeft as a share of popsNeeded, and the fill starts
            // at the right edge. Example: barWidth = 100, popsLeft = 25, popsNeeded = 100 gives a 25 px
            // block starting at ox + 75.
            int size = barWidth * Game.popsLeft / Game.popsNeeded;
            // At difficulty 99 the whole bar is covered.
            if (Game.difficulty == 99) {
                size = barWidth;
            }

            g.setColor(1118515);
            g.fillRect(ox + barWidth - size, oy + GameConfig.hudBarInset, size, locktime);
        }

        int ox;
        int oy;
        String text = Game.formatDigits(Game.score, 8);

        ox = GameConfig.hudX + GameConfig.hudOffsets[10];
        oy = GameConfig.hudY + GameConfig.hudOffsets[11];

        if (Game.orientation == 0) {
            Game.fonts[1].drawString(g, text, ox, oy, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            Game.fonts[1].drawString(g, text, ox, oy, Graphics.BOTTOM | Graphics.RIGHT);
        }

        ox = GameConfig.hudX + GameConfig.hudOffsets[12];
        oy = GameConfig.hudY + GameConfig.hudOffsets[13];

        final int w = Game.hudSprites[Game.orientation].frameWidth(4);
        text = new StringBuffer().append("x").append(Game.lives).toString();

        // The life icon animates by time since deathTime.
        Game.hudSprites[Game.orientation].drawAnimated(g, 2, Game.now - Game.deathTime, ox, oy, 0, true);
        // The count text is left out when lives is negative.
        if (Game.lives >= 0) {
            Game.fonts[0].drawString(g, text, ox + w, oy - 1, Graphics.VCENTER | Graphics.LEFT);
        }

        Game.lastLives = Game.lives;

        g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);

        ox = GameConfig.hudX + GameConfig.hudOffsets[4];
        oy = GameConfig.hudY + GameConfig.hudOffsets[5];
        // The frame uses cursorX before the update below, so the drawn frame is one step behind
        // the stored counter.
        Game.hudSprites[Game.orientation].drawFrame(g, Game.cursorX + 1, ox, oy, 0);

        // While the player has super shots the counter cycles 0, 1, 2, showing frames 1 to 3;
        // otherwise it returns to 0.
        Game.cursorX = Game.player.hasSuperShots() ? (Game.cursorX + 1) % 3 : 0;
        // Slot 0 draws no overlay; slot n draws itemSprite frame n - 1.
        if (Game.player.slot != 0) {
            Game.itemSprite.drawFrame(g, Game.player.slot - 1, ox, oy, 0);
        }
    }

    /**
     * Clears the drag counter, elapsed time and actor vectors, sets comboLevel to 1 and resets the
     * Bonus state. It then resets the phase, keyQueue and held keys and builds the grid effect for the
     * new round. tickFrame is called between groups of steps, so its position in the order
     * matters.
     */
    private void startGame() {
        elapsedMs = 0;
        Game.secondsLeft = 0;
        Game.comboLevel = 1;

        Game.droppedItems = new Vector();
        Trap.setActive(true);
        Game.shotGroups = new Vector();
        Tether.setActive(true);
        Game.enemies = new Vector();
        Enemy.setActive(Game.levelType == 0);

        tickFrame();

        Game.effects = new Vector();
        Game.platforms = new Vector();
        bubbles = new Vector();
        ballCount = 0;

        Bonus.reset();
        Bonus.setActive(true);
        Bonus.setVisible(true);

        Bonus.setSpeed(1);

        tickFrame();

        Game.hiddenItems = new Vector();

        Game.sceneData.placeLevelStart();
        // In level type 1, bubbles and ballCount are cleared again after the Bonus setup. Slot 2
        // is then set before setDifficulty runs.
        if (Game.levelType == 1) {
            bubbles.removeAllElements();
            ballCount = 0;
            Game.player.slot = 2;

            setDifficulty(Game.difficulty);
        }

        tickFrame();

        Game.setPhase((byte) 0);
        Game.keyQueue.clear();
        Game.releaseAllKeys();

        System.currentTimeMillis();

        int fieldW, fieldH;
        int panelX, panelY;
        fieldW = GameConfig.fieldWidth;
        fieldH = GameConfig.fieldHeight;

        // The effect is centred horizontally, sits 46% of the way down the field and is 60% as
        // tall. Example: field 240 by 300 gives centre fieldX + 120, fieldY + 138 and
        // height 180.
        panelX = GameConfig.fieldX + (fieldW >> 1);
        panelY = GameConfig.fieldY + (fieldH * 46 / 100);
        fieldH = fieldH * 6 / 10;

        Game.gridPanel = new GridEffect(panelX, panelY, fieldW, fieldH, true);
    }

    /**
     * When reset is true the index is stored and the language reloaded before the file "lang" +
     * code + ".dat" is read.
     */
    private static void loadLanguage(int languageIndex, boolean reset) {
        if (reset) {
            Mid.languageIndex = languageIndex;
            Mid.saveLanguage();
        }
        strings = loadStrings("lang" + Mid.LANGUAGES[languageIndex] + ".dat");
    }

    /**
     * Replace.
     *
     * @param str     source string
     * @param target  substring to find
     * @param replacement replacement text
     */
    public static final String replace(String str, String target, String replacement) {
        if (str.length() == 0) {
            return str;
        }

        String pattern = target;
        int patternLen = pattern.length();
        if (patternLen == 0) {
            return str;
        }

        StringBuffer buffer = new StringBuffer();

        int i;
        while ((i = str.indexOf(pattern)) != -1) {
            if (i != 0) {
                // The two length terms cancel, so this is the prefix before the match.
                buffer.append(new StringBuffer().append(str.substring(0, i - patternLen + pattern.length())).append(replacement).toString());
            } else {
                buffer.append(replacement);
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
     * bubbles in ascending level order. For a fromLevel actor of type 0, velocityY is used as the
     * number of extra copies and then zeroed, so velocityY 3 spawns four stationary copies. Each
     * copy is advanced by frameStep updates so the copies start spread apart. Only the last one
     * created is returned.
     */
    public static Bonus addBall(final int x, final int y, final int type, final int level, final int velocityX, int velocityY, final int speed, final boolean fromLevel) {
        Bonus result = null;
        int count = 1;
        if (fromLevel && type == 0) {
            count = velocityY > 0 ? velocityY + 1 : 1;
            velocityY = 0;
        }

        for (int i = 0; i < count; i++) {
            int insertIndex = bubbles.size();

            // The search runs again for each copy because the previous insert changed the vector.
            for (int j = 0; j < bubbles.size(); j++) {
                final Bonus bb = (Bonus) bubbles.elementAt(j);
                if (bb.size >= level) {
                    insertIndex = j;

                    break;
                }
            }

            result = new Bonus(x, y, type, level, velocityX, velocityY, speed, ballCount + 1);

            final int steps = frameStep(i, count);
            for (int j = 0; j < steps; j++) {
                result.updateState();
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
        byte[] bytes;
        try {
            bytes = ResourceLoader.instance().loadBytes(fileName, true, raw);

            String data[] = null;

            final Vector lines = new Vector();
            final ByteArrayInputStream bs = new ByteArrayInputStream(bytes);
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            int b;
            while ((b = bs.read()) != -1) {
                stream.write(b);
                if (b == 10) {
                    lines.addElement(new String(stream.toByteArray(), "UTF-8"));
                    stream.reset();
                }
            }

            data = new String[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                data[i] = (String) lines.elementAt(i);

                if (data[i].endsWith("\r\n")) {
                    data[i] = data[i].substring(0, data[i].length() - 2);
                }

                data[i] = replace(data[i], "^", "\n");
            }

            return data;
        } catch (final Exception e) {
            return null;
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
                breakIndex = dis.readInt();
                stagesCleared = dis.readInt();
                lives = dis.readInt();
                tutorialSeen = dis.readBoolean();
                forceAdvance = dis.readBoolean();
                score = dis.readInt();
                credits = dis.readInt();
                characterIndex = dis.readInt();
                for (i = 0; i < upgradeLevels.length; i++) {
                    upgradeLevels[i] = dis.readInt();
                }

                for (i = 0; i < stageStatus.length; i++) {
                    stageStatus[i] = dis.readByte();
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
                    achievementTable[i][0] = dis.readInt();
                    achievementTable[i][1] = dis.readInt();
                }

                break;

            case 4:
                // Digit buffer read.
                keyBindings = new char[dis.readInt()];

                for (i = 0; i < keyBindings.length; i++) {
                    keyBindings[i] = dis.readChar();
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
            breakIndex = 0;
            stagesCleared = 0;
            lives = 2;
            tutorialSeen = false;
            forceAdvance = false;
            score = 0;
            credits = 0;
            for (i = 0; i < upgradeLevels.length; i++) {
                upgradeLevels[i] = 0;
            }

            for (i = 0; i < stageStatus.length; i++) {
                stageStatus[i] = (i < levelBreaks[breakIndex]) ? (byte) 1 : (byte) 0;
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
                achievementTable[i][0] = achievementTable[i][1] = 0;
            }

            break;

        case 4:
            // Setup digit buffer.
            keyBindings = new char[defaultBindings.length];
            System.arraycopy(defaultBindings, 0, keyBindings, 0, defaultBindings.length);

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
                dos.writeInt(breakIndex);
                dos.writeInt(stagesCleared);
                dos.writeInt(lives);
                dos.writeBoolean(tutorialSeen);
                dos.writeBoolean(forceAdvance);
                dos.writeInt(score);
                dos.writeInt(credits);
                dos.writeInt(characterIndex);
                for (i = 0; i < upgradeLevels.length; i++) {
                    dos.writeInt(upgradeLevels[i]);
                }

                for (i = 0; i < stageStatus.length; i++) {
                    dos.writeByte(stageStatus[i]);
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
                    dos.writeInt(achievementTable[i][0]);
                    dos.writeInt(achievementTable[i][1]);
                }

                break;

            case 4:
                // Digit buffer write.
                dos.writeInt(keyBindings.length);

                for (i = 0; i < keyBindings.length; i++) {
                    dos.writeChar(keyBindings[i]);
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
        showCount++;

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

    /*
     * Shared static state for a game screen (sprites, fonts, the `strings` table, per-slot progress,
     * camera) plus the routines that paint menu rows, the level board and the soft-key buttons. Most
     * row painters turn a row index into text through `strings[codes[idx]]` and take positions from
     * `GameConfig`, so `codes` must have an entry for every row drawn. `drawBoard` and `drawButtons`
     * both advance state as they paint: the camera moves toward its target, `softKeyTime` grows by 40
     * and a button state can move from 1 or 2 to 3 or 4. For that reason they are meant to be called
     * once per repaint.
     */

    /**
     * Chooses the row text: in subState 2 from `Mid.menuLabels`; in subState 7 an entry whose code
     * is 8 gets the text of `strings[29]` or `strings[30]` appended, depending on
     * `Mid.soundOn`; otherwise plain `strings[codes[idx]]`.
     */
    private static void drawLevelLabel(Graphics g, int idx, int y, boolean selected) {
        short[] levelLabels = codes;
        String name = null;
        if (subState == 2) {
            name = Mid.menuLabels[idx];
        } else if (levelLabels[idx] != 8 || subState != 7) {
            name = strings[levelLabels[idx]];
        } else {
            String base = strings[levelLabels[idx]] + " ";
            name = (Mid.soundOn ? base + strings[29] : base + strings[30]);
        }
        // In layout 4, rows other than 18 whose slot status is not 2 and whose text is not
        // `strings[68]` get a "(*) " prefix, and the `stagesCleared`/18 counter is drawn below the list's
        // bottom edge.
        if (PageList.layout == 4) {
            if (idx != 18 && Game.stageStatus[idx] != 2 && !name.equals(strings[68])) {
                name = "(*) " + name;
            }
            fonts[1].drawString(g, stagesCleared + "/" + 18, Mid.screenWidth - 4,
                    PageList.top + PageList.viewHeight + 20, Graphics.BOTTOM | Graphics.RIGHT);
        }
        int dx = Mid.screenWidth >> 1;
        if (selected) {
            // The status bar is painted before the text so that the label appears on top of it;
            // apart from the bar, selected and unselected rows are drawn the same way.
            drawStatusBar(g, y);
            fonts[0].drawString(g, name, dx, y, Graphics.TOP | Graphics.HCENTER);
        } else {
            fonts[0].drawString(g, name, dx, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Unless `confirmed`, draws an icon centred above the text and pushes the text down by the
     * scaled `ballDiameters[0]`. Rows 0 to 2 use fixed sprites, and row 3 and up use `specialBallSprite`
     * frame `idx - 3` centred on its own height, e.g. idx 4 uses frame 1 and
     * `ballDiameters[Actor.sizeIndex[1]]`.
     */
    private void drawItemRow(Graphics g, int idx, int y) {
        int y2 = y;
        if (!confirmed) {
            if (idx == 0) {
                ballSprites[0].drawFrame(g, 2, Mid.screenWidth >> 1,
                        y2 + (Script.scale(GameConfig.ballDiameters[0]) >> 1), 0);
            } else if (idx == 1) {
                hexagonSprites[0].drawAnimated(g, 2, now, Mid.screenWidth >> 1,
                        y2 + (Script.scale(GameConfig.ballDiameters[0]) >> 1), 0, true);
            } else if (idx == 2) {
                ballSprites[1].drawFrame(g, 2, Mid.screenWidth >> 1,
                        y2 + (Script.scale(GameConfig.ballDiameters[0]) >> 1), 0);
            } else {
                specialBallSprite.drawFrame(g, idx - 3, Mid.screenWidth >> 1,
                        y2 + (Script.scale(GameConfig.ballDiameters[Actor.sizeIndex[idx - 3]]) >> 1), 0);
            }
            y2 += Script.scale(GameConfig.ballDiameters[0]);
        }
        fonts[1].drawTextBox(g, strings[codes[idx]], GameConfig.listX + GameConfig.panelPadding, y2,
                GameConfig.listWidth - (GameConfig.panelPadding << 1), GameConfig.rowTextHeight, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The scaled height from `creatureSizes[idx][1]` places the button at `y + h` and starts the
     * text below it. Row 2's button is drawn as a static frame, the others animated. The text is a
     * title from `strings[244 + idx]`, a newline, then the body text.
     */
    private void drawStageItem(Graphics g, int idx, int y) {
        int y2 = y;
        int h = Script.scale(GameConfig.creatureSizes[idx][1]);
        if (!confirmed) {
            if (idx != 2) {
                creatureSprites[idx].drawAnimated(g, 0, now, Mid.screenWidth >> 1, y2 + h, 0, true);
            } else {
                creatureSprites[idx].drawFrame(g, 0, Mid.screenWidth >> 1, y2 + h, 0);
            }
            y2 += h;
        }
        fonts[1].drawTextBox(g, strings[244 + idx] + "\n" + strings[codes[idx]], GameConfig.listX, y2,
                GameConfig.listWidth, GameConfig.rowTextHeight, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Always draws three slots spaced `starSpacing` apart: the first `filled` use frame `starFullAnim`,
     * the rest use `starEmptyAnim`. For example, filled 1 gives one filled slot and two empty
     * ones, and 3 or more gives no empty slots.
     */
    public static void drawStars(Graphics g, int filled, int x, int y) {
        for (int i = 0; i < filled; i++) {
            starSprite.drawAnimated(g, GameConfig.starFullAnim, 0L, x + GameConfig.starSpacing * i, y, 0, false);
        }
        for (int i = filled; i < 3; i++) {
            starSprite.drawAnimated(g, GameConfig.starEmptyAnim, 0L, x + GameConfig.starSpacing * i, y, 0, false);
        }
    }

    private static void drawRoundSlot(Graphics g, int idx, boolean selected) {
        // `idx * w >> 1` parses as `(idx * w) >> 1`, so slot 0 centres at a quarter of the width
        // and slot 1 at three quarters, e.g. 60 and 180 on a 240-pixel screen.
        int w = Mid.screenWidth, cx = (w >> 2) + (idx * w >> 1), cy = GameConfig.roundSlotY,
                lbl = GameConfig.baseCounts[idx];
        g.setColor(0x00ffff);
        g.drawRoundRect(cx - GameConfig.roundSlotHalfSize, cy - GameConfig.roundSlotHalfSize, GameConfig.roundSlotHalfSize << 1,
                GameConfig.roundSlotHalfSize << 1, 1, 1);
        // A selected slot draws frame 0 underneath and then the frame after its normal label
        // frame.
        if (selected) {
            lbl++;
            playerSprite.drawAnimated(g, 0, now, cx, cy, 0, true);
        }
        playerSprite.drawAnimated(g, lbl, now, cx, cy, 0, true);
        fonts[0].drawString(g, strings[codes[idx]], cx, cy + GameConfig.roundSlotLabelDy, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void drawStatRow(Graphics g, int idx, int y, boolean selected) {
        String name = strings[codes[idx]];
        // Half the row height, used to centre the text vertically; `y + (h << 1)` is the row's
        // bottom edge, one pixel short for odd heights.
        int h = PageList.itemHeights[idx] >> 1;
        if (selected) {
            drawStatusBar(g, y);
            fonts[1].drawString(g, name, GameConfig.statRowNameX, y + h, Graphics.VCENTER | Graphics.LEFT);
        } else {
            fonts[1].drawString(g, name, GameConfig.statRowNameX, y + h, Graphics.VCENTER | Graphics.LEFT);
        }
        itemSprite.drawAnimated(g, idx, 0L, GameConfig.statRowIconX, y + (h << 1), 0, false);
        drawStars(g, upgradeLevels[idx], GameConfig.statRowStarsX, y + h);
    }

    private void drawListItem(Graphics g, int idx, int y, boolean selected) {
        String itemName = strings[codes[idx]];
        int h = PageList.itemHeights[idx] >> 1;
        // Clips to the list interior, one pixel in from each side; the clip is left in place after
        // this method returns.
        g.setClip(PageList.left + 1, PageList.top, PageList.width - 2, PageList.viewHeight);
        if (showGrid) {
            g.setColor(0xfffff0);
            g.drawRect(GameConfig.selectionSize, y, Mid.screenWidth - GameConfig.selectionSize,
                    PageList.itemHeights[idx]);
        }
        if (selected) {
            drawStatusBar(g, y + GameConfig.titleOffset);
        }
        fonts[1].drawString(g, itemName, GameConfig.selectionGap, y + h, Graphics.VCENTER | Graphics.LEFT);
        String suffix = "";
        // The last row has no character column; the other rows read `editedBindings` at `codes[idx] -
        // 72`, so their codes must be at least 72.
        if (idx < codes.length - 1) {
            suffix = formatChar(editedBindings[codes[idx] - 72]);
        }
        switch (keyEditMode) {
            case 0:
            case 2:
                fonts[1].drawString(g, suffix, Mid.screenWidth - GameConfig.selectionGap, y + h, Graphics.VCENTER | Graphics.RIGHT);
                break;
            case 1:
                // the row being edited shows a cursor instead of its character
                if (selected) {
                    fonts[1].drawString(g, "_", Mid.screenWidth - GameConfig.selectionGap, y + h, Graphics.VCENTER | Graphics.RIGHT);
                } else {
                    fonts[1].drawString(g, suffix, Mid.screenWidth - GameConfig.selectionGap, y + h, Graphics.VCENTER | Graphics.RIGHT);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns `ch` as a one-character string whether or not it lies in the ASCII digit range
     * 48..57.
     */
    private static String formatChar(char ch) {
        return ch < 48 || ch > 57 ? "" + ch : "" + ch;
    }

    private static void drawItemBox(Graphics g, int idx, int y) {
        // When column 0 is 1, column 3 is used as the frame directly; otherwise it is rounded down
        // to a multiple of 4, e.g. 7 becomes frame 4. The icon sits at 5% of the screen width.
        if (achievementTable[idx][0] == 1) {
            achievementSprite.drawFrame(g, achievementTable[idx][3], Mid.screenWidth * 5 / 100, y, 0);
        } else {
            achievementSprite.drawFrame(g, 4 * (achievementTable[idx][3] / 4), Mid.screenWidth * 5 / 100, y, 0);
        }
        if (showGrid) {
            g.drawRect(GameConfig.itemBoxX, y, GameConfig.itemBoxWidth, PageList.itemHeights[idx]);
        }
        fonts[1].drawTextBox(g, strings[codes[idx]], GameConfig.itemBoxX, y, GameConfig.itemBoxWidth,
                PageList.itemHeights[idx], Graphics.TOP | Graphics.LEFT);
    }

    private static void drawTitleRow(Graphics g, int idx, int y) {
        itemSprite.drawAnimated(g, idx, now, GameConfig.titleRowIconX, y + GameConfig.titleRowIconDy, 0, true);
        // The two strings are joined with no separator, so any spacing must be in the table
        // entries themselves.
        fonts[1].drawTextBox(g, strings[171 + idx] + strings[186 + idx], GameConfig.titleRowTextX, y, GameConfig.titleRowTextWidth,
                GameConfig.titleRowHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws nothing unless `selected`. It resets the clip to the full screen, because list rows
     * leave a narrower clip set.
     */
    private static void drawBoardTile(Graphics g, int idx, boolean selected) {
        if (selected) {
            g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);
            int ox = Mid.screenWidth - boardImage.getWidth() >> 1;
            // The board image is centred on screen, so this is its bottom edge; the label sits
            // just below it.
            int oy = ((Mid.screenHeight - boardImage.getHeight()) >> 1) + boardImage.getHeight();
            fonts[1].drawString(g, strings[codes[idx]], ox + 4, oy + 14, Graphics.BOTTOM | Graphics.LEFT);
            // The last code entry is a label-only row with no board position or description.
            if (idx == codes.length - 1) {
                return;
            }
            // Slot positions are stored as x,y pairs at `2*idx` and `2*idx+1`, relative to the
            // screen centre.
            int x = GameConfig.offsetTable[idx << 1] + (Mid.screenWidth >> 1);
            int y = GameConfig.offsetTable[(idx << 1) + 1] + (Mid.screenHeight >> 1);
            if (blinkFlag && stageStatus[idx] == 2) {
                g.drawImage(pointImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
            blinkFlag = !blinkFlag;
            fonts[1].drawString(g, strings[codes[idx] + 1], Mid.screenWidth >> 1, GameConfig.buttonY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void drawRankLine(Graphics g, int rank, int y) {
        // Ranks are shown 1-based; scores come from the `highScores` row for the current
        // `levelType`.
        fonts[0].drawString(g, (rank + 1) + ".", GameConfig.rankX,
                y, Graphics.TOP | Graphics.LEFT);
        fonts[0].drawString(g, highScores[levelType][rank] + "", GameConfig.rankScoreX,
                y, Graphics.TOP | Graphics.RIGHT);
    }

    public static void drawBackground(Graphics g) {
        // With no background sprite the screen is cleared to black instead.
        if (backdropSprite == null) {
            g.setColor(0);
            g.fillRect(0, 0, Mid.screenWidth, Mid.screenHeight);
            return;
        }
        // Tiles frame 0 across the width in steps of its own width; each tile is drawn twice at
        // the same spot, with last argument 0 and then 1.
        for (int i = 0, w = backdropSprite.frameWidth(0); i < Mid.screenWidth; i += w) {
            backdropSprite.drawFrame(g, 0, i, Mid.screenHeight >> 1, 0);
            backdropSprite.drawFrame(g, 0, i, Mid.screenHeight >> 1, 1);
        }
    }

    public static void drawCredits(Graphics g) {
        itemSprite.drawAnimated(g, 12, 0L, GameConfig.coinIconX, GameConfig.coinIconY, 0, false);
        fonts[0].drawString(g, String.valueOf(credits),
                GameConfig.coinTextX, GameConfig.coinTextY, Graphics.VCENTER | Graphics.RIGHT);
    }

    private static void drawBoard(Graphics g) {
        drawBackground(g);
        // When `gridPanel` exists and is not scrolling, only the background and gridPanel are painted.
        // The board itself is drawn only in subState 8 while `gridPanel` scrolls.
        if (gridPanel != null) {
            gridPanel.paint(g);
            if (!gridPanel.isScrolling()) {
                return;
            }
        }
        if (subState != 8 || gridPanel == null) {
            return;
        }
        // `boardWidth` and `boardHeight` serve here as the board's width and height for centring and
        // clipping.
        int boardX = (Mid.screenWidth - boardWidth) >> 1;
        int boardY = (Mid.screenHeight - boardHeight) >> 1;
        g.setClip(boardX + 1, boardY + 1, boardWidth - 2, boardHeight - 2);
        g.drawImage(boardImage, Mid.screenWidth >> 1, (Mid.screenHeight >> 1) + 1, Graphics.HCENTER | Graphics.VCENTER);
        // The finish image uses the offset pair at 34/35, the same pair as slot 17.
        if (breakIndex == levelBreaks.length - 1) {
            g.drawImage(finishImage, GameConfig.offsetTable[34] + (Mid.screenWidth >> 1),
                    GameConfig.offsetTable[35] + (Mid.screenHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
        fonts[1].drawString(g, stagesCleared + "/" + 18, ((Mid.screenWidth + boardWidth) >> 1) - 4, boardY + boardHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
        g.setColor(0x00ffff);
        int dy = cameraY + (Mid.screenHeight >> 1), dx = cameraX + (Mid.screenWidth >> 1);
        g.drawLine(0, dy, Mid.screenWidth, dy);
        g.drawLine(dx, 0, dx, Mid.screenHeight);
        // `fastMode` or `easyMode` show all 18 slots; otherwise the count comes from the current
        // level, e.g. level 2 shows 7.
        int portCount = fastMode || easyMode ? levelBreaks.length - 1 : breakIndex;
        for (int i = 0; i < levelBreaks[portCount]; ++i) {
            int ox = GameConfig.offsetTable[i << 1] + (Mid.screenWidth >> 1),
                    oy = GameConfig.offsetTable[(i << 1) + 1] + (Mid.screenHeight >> 1);
            // Slots with status 2 (or every slot in `easyMode`) show `pointImage`, except the
            // selected slot. Other slots show `lockedImage` only with status 1 or in `fastMode`.
            if ((stageStatus[i] != 2 && !easyMode) || i == PageList.selected) {
                if (stageStatus[i] == 1 || fastMode) {
                    g.drawImage(lockedImage, ox, oy, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else {
                g.drawImage(pointImage, ox, oy, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // `18 + breakIndex << 1` is `(18 + breakIndex) * 2`, so per-level cursor positions
        // follow the 18 slot pairs in `offsetTable`.
        g.drawImage(cursorImage, GameConfig.offsetTable[18 + breakIndex << 1] + (Mid.screenWidth >> 1),
                GameConfig.offsetTable[(18 + breakIndex << 1) + 1] + (Mid.screenHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
        if (targetX == -1 || targetY == -1) {
            targetX = GameConfig.offsetTable[PageList.selected << 1];
            targetY = GameConfig.offsetTable[(PageList.selected << 1) + 1];
        }
        // move the camera a quarter of the remaining distance, at least one pixel
        if (cameraX > targetX) {
            cameraX -= Math.max(1, (cameraX - targetX) >> 2);
        } else if (cameraX < targetX) {
            cameraX += Math.max(1, (targetX - cameraX) >> 2);
        }
        if (cameraY > targetY) {
            cameraY -= Math.max(1, (cameraY - targetY) >> 2);
        } else if (cameraY < targetY) {
            cameraY += Math.max(1, (targetY - cameraY) >> 2);
        }
    }

    /**
     * Paints two soft-key buttons: `id1` on the left and `id2` on the right, or both on the right
     * edge when `orientation` is 1, with `id1` at the bottom. An id of 0 leaves that side empty.
     */
    public static void drawButtons(Graphics g, byte id1, byte id2) {
        if (buttonSprite == null) {
            return;
        }
        int w = buttonSprite.frameWidth(0), h = buttonSprite.frameHeight(0);
        // Animation clock, advanced by 40 per call.
        softKeyTime += 40L;
        long t1, t2;
        // Only the button whose state is 1 (first) or 2 (second) animates; the other gets time 0.
        // That state is `softKeyState` normally, or `PlayScreen.pendingKey` while a dialog or screen
        // is open.
        if (dialogBox == null && activeScreen == null) {
            t1 = softKeyState == 1 ? softKeyTime : 0L;
            t2 = softKeyState == 2 ? softKeyTime : 0L;
        } else {
            t1 = PlayScreen.pendingKey == 1 ? softKeyTime : 0L;
            t2 = PlayScreen.pendingKey == 2 ? softKeyTime : 0L;
        }
        boolean clipped = false;
        if (showGrid) {
            g.drawRect(GameConfig.hudMarginX, Mid.screenHeight - GameConfig.hudMarginY, Mid.screenWidth
                    - (GameConfig.hudMarginX << 1), h);
        }
        g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);
        int x1 = GameConfig.hudMarginX + (w >> 1);
        int x2 = Mid.screenWidth - GameConfig.hudMarginX - (w >> 1);
        int y2;
        int y1 = y2 = Mid.screenHeight - GameConfig.hudMarginY + (h >> 1);
        if (orientation == 1) {
            x1 = Mid.screenWidth - GameConfig.hudMarginX - (w >> 1);
            x2 = Mid.screenWidth - GameConfig.hudMarginX - (w >> 1);
            y2 = GameConfig.hudMarginY + (h >> 1);
            y1 = Mid.screenHeight - GameConfig.hudMarginY - (h >> 1);
        }
        // Declared outside the loop, so an id with no case reuses the frame chosen for the
        // previous button, or 0.
        int illus = 0;
        for (byte variant = 0; variant < 2; ++variant) {
            String hint = "";
            byte btnId = variant == 0 ? id1 : id2;
            int btnY = variant == 0 ? y1 : y2;
            int btnX = variant == 0 ? x1 : x2;
            long time = variant == 0 ? t1 : t2;
            if (btnId == 0) {
                continue;
            }
            // ids 5 and 6 show a text label, the others a sprite frame
            switch (btnId) {
                case 1:
                    illus = 1;
                    break;
                case 2:
                    illus = 0;
                    break;
                case 3:
                    illus = 2;
                    break;
                case 4:
                    illus = 3;
                    break;
                case 5:
                    hint = strings[29];
                    break;
                case 6:
                    hint = strings[30];
                    break;
                case 7:
                    illus = 6;
                    break;
                case 8:
                    illus = 7;
                    break;
                case 9:
                    illus = 5;
                    break;
                default:
                    break;
            }
            // Reference comparison: true only while `hint` still holds its initial literal, i.e.
            // for ids other than 5 and 6.
            if (hint == "") {
                if (buttonSprite.drawAnimated(g, illus, time, btnX, btnY, 0, false) == -1) {
                    clipped = true;
                }
            } else {
                int adjust = 0;
                // When the frame at group 8 for this time is 50, the text moves 2 pixels left and
                // 2 down to follow it.
                if (buttonSprite.frameAt(8, time, false) == 50) {
                    adjust = 2;
                }
                if (buttonSprite.drawAnimated(g, 8, time, btnX, btnY, 0, false) == -1) {
                    clipped = true;
                }
                fonts[0].drawTextBox(g, hint, btnX - (w >> 1) - adjust,
                        btnY - GameConfig.hudOffsetY - (h >> 1) + adjust, w, fonts[0].lineHeight, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // A draw that returned -1 moves state 1 to 3 and 2 to 4, in whichever state variable drove
        // the timing above.
        if (dialogBox == null && activeScreen == null) {
            if (clipped && (softKeyState == 1 || softKeyState == 2)) {
                softKeyState = softKeyState == 1 ? (byte) 3 : (byte) 4;
            }
        } else if (clipped && (PlayScreen.pendingKey == 1 || PlayScreen.pendingKey == 2)) {
            PlayScreen.pendingKey = (PlayScreen.pendingKey == 1 ? ((byte) 3)
                    : ((byte) 4));
        }
    }

    private static void drawBackdrop(Graphics g) {
        // Covers the whole screen with colour 0 through `fillColorRect`.
        fillColorRect(g, 0, 0, Mid.screenWidth, Mid.screenHeight, 0);
    }

    private void drawProgressBar(Graphics g) {
        int w = GameConfig.loadingBarWidth - 4;
        drawBackdrop(g);
        g.setColor(GameConfig.textColor);
        g.drawRect(5, GameConfig.loadingBarY, GameConfig.loadingBarWidth - 1, GameConfig.loadingBarHeight - 1);
        // Multiplies before dividing so small ratios are kept. For example, `loadingBarWidth` 104
        // gives w 100, and `loadProgress` 3 of 4 fills 75 pixels inside the 2-pixel inset.
        g.fillRect(7, GameConfig.loadingBarY + 2, loadProgress * w / loadTotal, GameConfig.loadingBarHeight - 4);
    }

    /**
     * Clears to black and shows two strings centred at one quarter and three quarters of the
     * height.
     */
    private static void drawGameOver(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Mid.screenWidth, Mid.screenHeight);
        fonts[0].drawString(g, strings[124], Mid.screenWidth >> 1, Mid.screenHeight >> 2, Graphics.HCENTER | Graphics.VCENTER);
        fonts[0].drawString(g, strings[125], Mid.screenWidth >> 1, 3 * Mid.screenHeight >> 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws a triangle of lines with odd lengths from `2*span - 1` down to 1. Each line is shifted
     * one pixel along itself and one step across, with the step -1 in modes 1 and 2.
     */
    private static void fillArrow(Graphics g, int x, int y, int color, byte mode, int span) {
        byte dir = 1;
        int len = (span << 1) - 1;
        g.setColor(color);
        g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);
        if (mode == 1 || mode == 2) {
            dir = -1;
        }
        // Modes 2 and 3 stack horizontal lines. For example, span 3 at x=10 draws 5..10, 6..9 and
        // 7..8 on successive rows. Horizontal lines run to `x + len`, one pixel longer than the
        // vertical ones.
        if (mode == 2 || mode == 3) {
            x -= len;
            while (len > 0) {
                g.drawLine(x, y, x + len, y);
                len -= 2;
                ++x;
                y += dir;
            }
            return;
        }
        // The other modes stack vertical lines starting `len` above `y`, each `len` pixels tall.
        y -= len;
        while (len > 0) {
            g.drawLine(x, y, x, y + len - 1);
            len -= 2;
            ++y;
            x += dir;
        }
    }

    /*
     * Runs a MIDP canvas game as a state machine kept in static fields. updateGame advances a fixed 40
     * ms clock and applies any queued state change, calling exitState for the old state and enterState
     * for the new one. It then runs the update for the current state, while the draw helpers paint
     * panels from the same shared data. States are byte codes in currentState, and inside play state 3
     * the phase lives in playPhase, which only setPhase assigns. checkSize watches the canvas size
     * and, on a change, recomputes the layout and rebuilds the current screen, while the intro steps
     * through animStep to fade a buffer, grow two rings and then call showStartupMenu.
     */

    // Info page: title, optional picture and wrapped text, with paging arrows on touch devices.
    private void drawInfoPage(Graphics g) {
        // drawBoard is called first so the page draws over it, and the clip is opened to the full
        // screen so that no narrower clip cuts off the overlay.
        drawBoard(g);
        g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);

        drawStatusBar(g, GameConfig.titleY);
        fonts[0].drawString(g, infoPages[infoPageIndex].title, (Mid.screenWidth >> 1), GameConfig.titleY, Graphics.TOP | Graphics.HCENTER);

        // When a gridPanel exists it is painted, and the page text is drawn only while
        // gridPanel.isScrolling() is true; otherwise the method stops after the panel.
        if (gridPanel != null) {
            gridPanel.paint(g);
            if (!gridPanel.isScrolling()) {
                return;
            }
        }

        int paraY, paraH;
        // With a picture the text uses the configured area under it; without one it starts a
        // quarter of the way down and is half the screen tall.
        if (infoPages[infoPageIndex].image != null) {
            g.drawImage(infoPages[infoPageIndex].image, (Mid.screenWidth >> 1), GameConfig.infoImageY, Graphics.HCENTER | Graphics.VCENTER);
            paraY = GameConfig.infoTextY;
            paraH = GameConfig.infoTextHeight;
        } else {
            paraY = Mid.screenHeight >> 2;
            paraH = (Mid.screenHeight >> 1);
        }

        // The box starts 5% in and is 90% wide, so a 240 px screen gives x 12 and width 216.
        fonts[1].drawTextBox(g, infoPages[infoPageIndex].body, (Mid.screenWidth * 5) / 100, paraY, ((Mid.screenWidth * 90) / 100), paraH, Graphics.HCENTER | Graphics.VCENTER);

        if (Mid.touchEnabled) {
            // Arrows appear on touch screens only: the left one from the second page on, the right
            // one until the last page.
            if (infoPageIndex > 0) {
                fillArrow(g, GameConfig.arrowInset, GameConfig.arrowY, GameConfig.arrowColor, (byte) 1, GameConfig.arrowHeight);
            }
            if (infoPageIndex < (infoPages.length - 1)) {
                fillArrow(g, Mid.screenWidth - GameConfig.arrowInset, GameConfig.arrowY, GameConfig.arrowColor, (byte) 0, GameConfig.arrowHeight);
            }
        }

    }

    /**
     * Clears to black and shows a titled help page, where tutorialPage picks both the sprite frame
     * and the text string.
     */
    private static void drawTutorialPage(Graphics g) {
        fillColorRect(g, 0, 0, Mid.screenWidth, Mid.screenHeight, 0x000000);
        fonts[0].drawString(g, strings[255], Mid.screenWidth >> 1, GameConfig.helpTitleY, Graphics.HCENTER | Graphics.VCENTER);

        tutorialSprite.drawFrame(g, tutorialPage, Mid.screenWidth >> 1, Mid.screenHeight / 3, 0);

        // Texts follow each other from index 257, so tutorialPage 2 reads strings[259].
        fonts[1].drawTextBox(g, strings[257 + tutorialPage], GameConfig.helpTextX, GameConfig.helpTextY, Mid.screenWidth - (GameConfig.helpTextX << 1), GameConfig.helpTextHeight, Graphics.HCENTER | Graphics.VCENTER);

        // Outlines the text box in red so its bounds can be seen, and leaves the colour set to
        // green afterwards.
        if (showGrid) {
            g.setColor(0xff0000);
            g.drawRect(GameConfig.helpTextX, GameConfig.helpTextY, Mid.screenWidth - (GameConfig.helpTextX << 1), GameConfig.helpTextHeight);
            g.setColor(0x00ff00);
        }

    }

    /**
     * Paints the level result panel over the gridPanel, with all positions given as fractions
     * of the configured panel size.
     */
    private static void drawResult(Graphics g) {
        if (gridPanel != null) {
            gridPanel.paint(g);
            if (!gridPanel.isScrolling()) {
                return;
            }
        }

        int panelW = GameConfig.fieldWidth;
        int panelH = GameConfig.fieldHeight;

        fonts[0].drawString(g, strings[123], GameConfig.fieldX + (panelW >> 1), GameConfig.fieldY + panelH * 3 / 10, Graphics.HCENTER | Graphics.VCENTER);
        String s = strings[1];

        if (playPhase == 5) {
            // The box is two font heights tall and starts one height above the 70% line, so the
            // prompt is centred on that line.
            int n = GameConfig.fieldX, m = fonts[0].height, l = GameConfig.fieldY + panelH * 70 / 100 - m, k = GameConfig.fieldWidth, j = m << 1;
            // While updatePhase is still counting timeBonusLeft down, the prompt is steady; once the
            // count ends it blinks.
            if (gridPanel.isScrolling() && timeBonusLeft > 0) {
                fonts[0].drawTextBox(g, s, n, l, k, j, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                // Blink every 200 ms.
                if ((now / 200L) % 2L == 0L) {
                    fonts[0].drawTextBox(g, s, n, l, k, j, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        } else {
            // now / 200 flips parity every 200 ms, and with 40 ms per update that gives 5 updates
            // shown, then 5 hidden.
            if ((now / 200L) % 2L == 0L) {
                fonts[0].drawString(g, s, GameConfig.fieldX + (panelW >> 1), GameConfig.fieldY + panelH * 7 / 10, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        // The time bonus line is left out for level type 1, which also gets no timeBonusLeft in
        // setPhase.
        if (levelType != 1) {
            fonts[1].drawString(g, strings[83] + ": " + Math.max(0, secondsLeftAtEnd * 100), GameConfig.fieldX + (panelW >> 1), GameConfig.fieldY + panelH * 45 / 100, Graphics.HCENTER | Graphics.VCENTER);
        }

        int m = GameConfig.fieldX + (panelW >> 1), l = GameConfig.fieldY + panelH * 55 / 100;
        String s2 = strings[84] + ": " + credits;

        // The icon is placed right of the centred text: with text 60 px and frame 18 at 10 px
        // wide, width is 80 and x is the centre plus 40, and y is 5/8 of frame 18's height below
        // the line.
        int width = (fonts[1].stringWidth(s2.toCharArray()));
        width += itemSprite.frameWidth(18) << 1;
        int h = itemSprite.frameHeight(18);
        h = 5 * h >> 3;
        int x = m + (width >> 1);
        int y = l + h;
        itemSprite.drawAnimated(g, 12, now, x, y, 0, false);
        fonts[1].drawString(g, s2, m, GameConfig.fieldY + panelH * 55 / 100, Graphics.HCENTER | Graphics.VCENTER);

    }

    /**
     * Fills the screen black and centres two message strings, joined by a line break, over the
     * whole screen.
     */
    private static void drawMessage(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Mid.screenWidth, Mid.screenHeight);

        fonts[0].drawTextBox(g, strings[126] + "\n" + strings[137], 0, 0, Mid.screenWidth, Mid.screenHeight, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Runs one fixed step: apply any queued state change, drain input, move the clock, handle a
     * resize and pending requests, then run the current state's update.
     */
    void updateGame() {
        applyPendingState();

        processKeyQueue();

        // The clock stands still in state 2 at subState 7 and in states 11 and 12, and also while
        // stepping is armed but has no steps left.
        if ((currentState != 2 || subState != 7) && currentState != 11 && currentState != 12) {
            if (!stepMode || stepsLeft > 0) {
                now += 40;
            }
        }

        // With stepping armed and no steps left, the update stops here; each step lets exactly one
        // full update through.
        if (stepMode) {
            if (stepsLeft <= 0) {
                return;
            }
            stepsLeft--;

        }

        checkSize();

        // A modal dialog is shown, then lastCountTime is set to the current clock value so the time
        // spent there is not counted as play time.
        if (loadRequested) {
            // Cleared first: the dialog's own updates come back here and must not open it again.
            loadRequested = false;
            // Play pauses as with the right soft key, so nothing moves behind the dialog.
            if (currentState == 3 && queuedState == 3 && playPhase != 0 && playPhase != 5) pausePlay();
            PlayScreen.runModal(1, 3, strings[24].toCharArray(), null, fonts[0], Mid.game, (byte) 1, (byte) 0);
            loadRequested = false;
            System.currentTimeMillis();
            lastCountTime = now;
            resetSelection();
            return;
        }

        // Values 3 and 4 are one-shot requests: they are cleared before being passed to
        // handleSceneKey as 0 or 1.
        if (softKeyState == 3) {
            softKeyState = 0;
            handleSceneKey((char) 0);
        } else if (softKeyState == 4) {
            softKeyState = 0;
            handleSceneKey((char) 1);
        }

        switch (currentState) {
            case 0:
                updateIntro();
                break;

            case 1:
                // Bounce the value between the two limits.
                splashHue += splashHueStep;
                // With limits 0 and 20, a start at 10 and step 5, the value goes 15, 20; at 20 the
                // step becomes -5 and it goes back down to 0, where the step turns round again.
                if (splashHue > bounceMin && splashHue < bounceMax) {
                    break;
                }
                splashHueStep = -splashHueStep;
                break;

            case 2:
            case 11:
                if (gridPanel != null) {
                    gridPanel.update();
                    if (!gridPanel.isScrolling()) {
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
                // There is no break here, so after reset() state 4 also runs the gridPanel update of
                // state 9.
                reset();
            case 9:
                if (gridPanel != null) {
                    gridPanel.update();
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
        hoverIndex = lastSecondsDrawn = -1;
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
                orientation = (Mid.screenHeight > Mid.screenWidth ? 0 : 1);
                GameConfig.applyLayout();
                onSizeChange();
            }
        }
    }

    // Rebuilds the current screen after a size change.
    private void onSizeChange() {
        switch (currentState) {
            case 3:
                loading = true;
                loadProgress = 0;
                loadTotal = -1;
                // Leaves loadTotal at 1 with loadProgress at 0, a one-step load progress for the
                // origin update.
                loadTotal += 2;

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
        if (currentState != 0) {
            selection = PageList.selected;
            setScene((subState < 0 ? 0 : subState), leftSoftKey, rightSoftKey, sceneLayout, sceneWithPanel, false);

            PageList.setSelected(selection);

            // The result panel is sized from the panel layout, so in phases 0, 5 and 6 it is
            // rebuilt to fit the new screen.
            if (currentState == 3 && (playPhase == 0 || playPhase == 5 || playPhase == 6)) {
                gridPanel = new GridEffect(GameConfig.fieldX + (GameConfig.fieldWidth >> 1), GameConfig.fieldY + (GameConfig.fieldHeight * 5) / 10, GameConfig.fieldWidth, (GameConfig.fieldHeight * 6) / 10, true);
            }

        }

        resetSelection();

        loading = false;

    }

    /**
     * Adds the play time since lastCountTime to elapsedMs, switches to phase 2 unless already there,
     * and queues state 2 for the next update.
     */
    private void pausePlay() {
        elapsedMs += now - lastCountTime;

        if (playPhase != 2) {
            setPhase((byte) 2);

        }

        confirmed = true;
        queueState((byte) 2);

    }

    /**
     * Phase 5 ends a level: the seconds left become secondsLeftAtEnd and the countdown total, the level
     * number goes up and held keys are released. Phase 1 reloads resources and restarts the stage.
     */
    public static void setPhase(byte n) {
        if (n == 2) {
            phaseBeforePause = playPhase;
        } else if (n == 5) {

            int width = GameConfig.fieldWidth, height = GameConfig.fieldHeight;

            gridPanel = new GridEffect(GameConfig.fieldX + (width >> 1), GameConfig.fieldY + (height * 5) / 10, width, (height * 6) / 10, true);
            stateTime = now;

            secondsLeftAtEnd = secondsLeft;
            // Seven seconds left gives timeBonusLeft 700, which updatePhase then moves into score over
            // seven updates.
            timeBonusLeft = ((levelType != 1) ? (secondsLeft * 100) : 0);
            currentLevel++;

            releaseAllKeys();

        } else if (n == 1) {
            Resources.release();
            Resources.loadAll();

            playSound(gameMusic, true, true, false);

        }

        playPhase = n;
    }

    /**
     * Nothing changes right away: applyPendingState sees queuedState differ from currentState at the
     * start of the next update and runs the switch then.
     */
    private static void queueState(byte v) {
        previousState = currentState;
        queuedState = v;
    }

    /**
     * exitState still sees the old currentState and enterState sets the new one last, so each hook
     * reads the right state.
     */
    private void applyPendingState() {
        if (currentState == queuedState) {
            return;
        }

        softKeyState = 0;
        exitState();
        enterState(queuedState);
    }

    private void exitState() {
        // Queued input is dropped so keys pressed in the old state don't reach the new one.
        keyQueue.clear();

        switch (currentState) {
            case 0:
                releaseZedImage();
                break;

            case 1:
                setScene(0, (byte) 1, (byte) 0, 0, true, false);

                releaseSplash();
                break;

            case 2:
                // Game images are kept for subState 7 and when the next state is 9.
                if ((subState != 7) && queuedState != 9) {
                    unloadGameImages();
                }
                break;

            case 3:
                // In phases 2 and 3 the level stays loaded, so it can go on where it stopped.
                if (playPhase != 2 && playPhase != 3) {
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
     * state 3 by setting queuedState too, so no further change is queued.
     */
    private void enterState(byte n) {
        switch (n) {
            case 0:
                loadZedImage();
                break;

            case 1:
                setScene(subState, (byte) 0, (byte) 0, 5, false, false);

                loadSplash();
                splashHue = bounceMin + ((bounceMax - bounceMin) >> 1);
                splashHueStep = 5;

                break;

            case 2:
                // When coming from phase 2, flags and held keys are cleared and scene 7 is shown;
                // game images are not loaded again.
                if (playPhase == 2) {
                    clearLoopingTracks();
                    releaseAllKeys();

                    setScene(7, (byte) 1, (byte) 0, 0, true, false);
                    break;

                } else {
                    loadGameImages();
                }
                break;

            case 3:
                // A full level load runs unless subState is 7. loading stays true throughout and
                // tickFrame runs between steps, with loadTotal 16 as the step count.
                if (subState != 7) {
                    loading = true;
                    loadProgress = 0;
                    loadTotal = 16;

                    tickFrame();

                    setScene(subState, (byte) 0, (byte) 0, 5, false, false);

                    loadLevel(true);

                    tickFrame();

                    startGame();

                    tickFrame();

                    loadLevelSprites();

                    tickFrame();

                    loading = false;
                }

                // Phases 1 and 4 and phase 5 set the scene again with the current sceneLayout, using
                // different arguments.
                if (playPhase == 1 || playPhase == 4) {
                    setScene(subState, (byte) 0, (byte) 4, sceneLayout, false, false);

                } else if (playPhase == 5) {
                    setScene(subState, (byte) 0, (byte) 0, sceneLayout, false, false);
                }
                break;

            case 4:
                resetProgress();
                break;

            case 5:
                insertHighScore();

                clearLoopingTracks();

                setScene(subState, (byte) 5, (byte) 6, 5, false, false);

                break;

            case 6:
                insertHighScore();
                setScene(subState, (byte) 1, (byte) 0, 5, false, false);

                break;

            case 7: {

                loading = true;
                loadProgress = 0;
                loadTotal = 9;

                tickFrame();

                loadLevel(false);

                tickFrame();

                startGame();
                resetSelection();

                setScene(subState, (byte) 0, (byte) 0, 5, false, false);

                // queuedState is set too, so that currentState equals queuedState and applyPendingState
                // does not leave state 3 again on the next update.
                queuedState = 3;
                n = 3;

                tickFrame();

                loading = false;

                break;
            }

            case 8:
                initTutorial();
                tutorialPage = 0;
                break;

            case 9:
                initInfoPages();
                break;

            default:
                break;

        }

        currentState = n;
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
     * Draws one or two circles centred on bufferLeft + halfBufferWidth and bufferTop + halfBufferHeight. The
     * colour darkens as time goes on, and the diameters come from ringDiameters and innerRingDiameters.
     */
    private void drawRing(Graphics g, int index, long t, int darkenBias) {
        // darken is only a darkening amount: 200 ms in, it is 10 + 160 = 170, so the colour
        // 0x95ED03 loses 170 per channel and becomes 0x004300.
        int darken = 10 + (int) ((320L * (t - animStart)) / 400L) + darkenBias;

        g.setColor(shiftColor(ringColor, -darken));
        // The loop runs once, with an offset of 1, so the arc is drawn one pixel outside the
        // stored diameter, two pixels wider.
        for (int i = 0; i < (2 - 1); i++) {
            g.drawArc((game.Game.bufferLeft + game.Game.halfBufferWidth) - (ringDiameters[index] >> 1) - (2 - 1 - i),
                    (game.Game.bufferTop + game.Game.halfBufferHeight) - (ringDiameters[index] >> 1) - (2 - 1 - i),
                    ringDiameters[index] + ((2 - 1 - i) << 1), ringDiameters[index] + ((2 - 1 - i) << 1), 0, 360);

        }

        if (innerRingDiameters[index] > 0) {
            darken = 50 + (int) ((350L * (t - animStart - 150)) / 200L) + darkenBias;
            g.setColor(shiftColor(ringColor, -darken));
            for (int i = 0; i < (2 - 1); i++) {
                g.drawArc((game.Game.bufferLeft + game.Game.halfBufferWidth) - (innerRingDiameters[index] >> 1) - (2 - 1 - i),
                        (game.Game.bufferTop + game.Game.halfBufferHeight) - (innerRingDiameters[index] >> 1) - (2 - 1 - i),
                        innerRingDiameters[index] + ((2 - 1 - i) << 1), innerRingDiameters[index] + ((2 - 1 - i) << 1), 0, 360);

            }

        }

    }

    // Adds delta to each RGB channel, clamped to 0..255; alpha is kept.
    private static int shiftColor(int color, int delta) {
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
        int color = shiftColor(glowColor, alpha);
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

                    glowTiles[index][(y * 70) + x] = ((brightness & 0xFF) << 24) | (color & 0xFFFFFF);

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
        glowTiles[0] = new int[(70) * (70)];
        glowTiles[1] = new int[(70) * (70)];

    }

    /**
     * Runs one intro step per call. Each timed step waits on now - animStart and calls
     * startAnim(1) to move on, and step 7 hands over to showStartupMenu.
     */
    private void updateIntro() {
        switch (animStep) {
            case 0:
                initGame();

                allocBuffer();
                allocTiles();

                for (int i = 0; i < 2; i++) {
                    ringDiameters[i] = 4;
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
                        ringDiameters[0] = 4 + (int) (((Mid.screenWidth - 10) * (now - animStart)) / 400L);

                        if ((now - animStart) > 150) {

                            innerRingDiameters[0] = 4 + (int) ((Mid.screenWidth * (now - animStart - 150)) / 250L);

                        } else {
                            buildGlow(0, now);

                        }
                    }

                    if (animating && (now - animStart) > 150) {

                        ringDiameters[1] = 4 + (int) (((Mid.screenWidth - 10) * (now - animStart - 150)) / 400L);

                        if ((now - 150 - animStart) > 150) {

                            innerRingDiameters[1] = 4 + (int) ((Mid.screenWidth * (now - animStart - 150 - 150)) / 250L);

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

                showStartupMenu();
                break;

            }
        }
    }

    /**
     * Updates the current phase of state 3. Phases 1 and 4 run the play systems in a fixed order
     * each tick, and phase 5 runs the bonus count-down.
     */
    private void updatePhase() {

        switch (playPhase) {

            case 0:
                if (gridPanel != null) {
                    gridPanel.update();
                }
                break;

            case 1:
            case 4:
                if (!player.dying) {
                    // Timing is skipped while the player is dying, so secondsLeft does not change there.
                    elapsedMs += now - lastCountTime;
                    lastCountTime = now;
                    secondsLeft = (int) ((timeLimitSeconds - elapsedMs / 1000L));

                }

                updateGameFlow();
                player.tick();

                updateGroups();
                updateEnemies();
                updateDroppedItems();
                Bonus.update();

                updateBubbles();
                pruneEffects();

                updatePlatforms();

                // New waves are started only for level type 1 and only in phase 1, not in phase 4.
                if (levelType == 1 && playPhase == 1) {
                    spawnWave();

                }
                break;

            case 5:

                if (gridPanel != null) {
                    gridPanel.update();

                    // Each update moves 100 points from timeBonusLeft to score and takes one second off
                    // secondsLeft, until timeBonusLeft is 0 or the panel stops scrolling.
                    if (gridPanel.isScrolling() && timeBonusLeft > 0) {
                        timeBonusLeft -= 100;
                        score += 100;
                        secondsLeft--;

                    }
                }
                break;

        }
    }

    /**
     * Sets the level number, level type, difficulty, score and lives to fixed start values.
     */
    private static void resetEndless() {
        currentLevel = 53;
        levelType = 1;
        difficulty = 0;
        score = 0;
        lives = 2;

    }

    /**
     * Level 5 gives popsLeft and popsNeeded 20, spawnInterval 3500 and maxBalls 20. The interval
     * reaches its 1000 floor at level 30, and maxBalls rises above 20 after level 10, up to 100 at
     * level 50.
     */
    private static void setDifficulty(int level) {
        difficulty = level;

        popsLeft = 10 + level * 2;

        popsNeeded = popsLeft;
        spawnInterval = Math.max(4000 - (difficulty * 100), 1000);
        maxBalls = Math.max(20, Math.min(100, difficulty * 2));

    }

    /*
     * Runs one round of a ball-popping game on a MIDP canvas. All of its state lives in static fields
     * that every method shares. Per-frame updaters walk the bubbles, droppedItems, shotGroups, enemies and
     * effects vectors, update the live entries and remove dead ones in place. spawnWave drops new
     * balls on a timer. updateBubbles splits or triggers balls whose delay has passed and asks
     * dropItem for random drops. updateEnemies and spawnEnemy add Enemy objects by weighted chance,
     * and updateGameFlow and updateLevelState turn ball counts, the clock and stage progress into
     * queued states, unlocks and saves.
     */
    /**
     * Main game canvas.
     */

    private void spawnWave() {
        // Spawns at most one ball per call, and only after spawnInterval has passed and ballCount
        // is still under maxBalls.
        if (now - lastSpawnTime > spawnInterval && ballCount < maxBalls) {
            // The ball kind: 0 uses ballSpeedsX and ballSpeedsY, 1 uses hexagonSpeedsX and
            // hexagonSpeedsY, and 3 to 6 picks a special id from Actor.spawnSizeIndex.
            int kind = Util.randomInt(0, 100) % 2;
            if (difficulty < 6) kind = 0;
            // Once every ten spawn attempts, the attempt whose spawnStep equals spawnRoll is replaced
            // by a special kind, provided difficulty is at least 1.
            if (spawnStep == spawnRoll && difficulty >= 1) kind = Util.randomInt(3, 6);
            int x = Util.randomInt(3840, 11520);
            // d of 0 or 1 becomes a direction sign through 2*d - 1, so 0 gives -1 and 1 gives +1.
            int d = Util.randomInt(0, 1);
            int id = Util.randomInt(0, 3);
            if (kind != 0 && kind != 1) {
                int special = Actor.spawnSizeIndex[(kind - 2)];
                addBall(x, -512 - GameConfig.ballDiameters[special], kind, special, (2 * d - 1) * GameConfig.ballSpeedsX[special], GameConfig.ballSpeedsY[special], 1, false);
            } else if (ballCount + shiftMasks[id] > maxBalls) {
                lastSpawnTime = now;
            } else if (kind == 0) {
                addBall(x, -512 - GameConfig.ballDiameters[id], kind, id, (2 * d - 1) * GameConfig.ballSpeedsX[id], GameConfig.ballSpeedsY[id], 1, false);
            } else {
                addBall(x, -512 - GameConfig.ballDiameters[id], kind, id, (2 * d - 1) * GameConfig.hexagonSpeedsX[id], GameConfig.hexagonSpeedsY[id], 1, false);
            }
            lastSpawnTime = now;
            // spawnStep advances even on a skipped spawn, so the cycle of ten counts attempts, not
            // balls.
            spawnStep = (spawnStep + 1) % 10;
            if (spawnStep == 0) spawnRoll = Util.randomInt(0, 10);
        }
        // This check runs on every call, whether or not a spawn happened, for as long as popsLeft
        // stays at zero or below.
        if (popsLeft <= 0) {
            difficulty += 1;
            setDifficulty(difficulty);
        }
    }

    private static void pruneEffects() {
        // i is decremented after a removal so the element that slides into slot i is not skipped.
        for (int i = 0; i < effects.size(); i++) {
            int[] arr = (int[]) effects.elementAt(i);
            // y drops by 128 per call and the entry is removed once it is below endY. With endY =
            // y - 768, the value falls seven times and the entry goes on the eighth call, because
            // y - 768 itself is not below endY.
            if (arr[2] < arr[4]) {
                effects.removeElementAt(i--);
            } else {
                arr[2] -= 128;
            }
        }
    }

    /**
     * Adds a temporary effect that rises from y until it is 768 units higher.
     */
    public static void addEffect(int x, int y, int def, int value) {
        int[] elem = new int[5];
        elem[0] = def;
        elem[3] = value;
        elem[1] = x;
        elem[2] = y;
        elem[4] = y - 768;
        effects.addElement(elem);
    }

    private static void updateGroups() {
        // Group processing happens only while Tether.getActive() returns true.
        if (Tether.getActive()) {
            // Declared outside the group loop, so a dead, unblocked member that popped no ball in an
            // earlier group also keeps every later group in this pass from resetting comboLevel.
            boolean connected = true;
            for (int a = 0; a < shotGroups.size(); a++) {
                Vector v = (Vector) shotGroups.elementAt(a);
                int liveCount = 0;
                boolean anyCollected = false;
                for (int i = 0; i < v.size(); i++) {
                    Tether it = (Tether) v.elementAt(i);
                    if (it.alive) {
                        it.update();
                        liveCount++;
                        continue;
                    }
                    if (it.poppedBall) anyCollected = true;
                    else if (!it.blocked) connected = false;
                }
                // A group with no living members is removed. If any member popped a ball,
                // comboLevel rises by one and stops at 5; otherwise comboLevel falls back to 1
                // only while connected is still true.
                if (liveCount == 0) {
                    if (anyCollected) comboLevel = comboLevel + (comboLevel == 5 ? 0 : 1);
                    else if (connected) comboLevel = 1;
                    shotGroups.removeElementAt(a--);
                }
            }
        }
    }

    private void updateBubbles() {
        // Bonus.tick counts calls, Bonus.shouldUpdate decides which calls update each ball, and
        // tick wraps to 0 at tickLimit at the end of this method.
        Bonus.tick = Bonus.tick + 1;
        for (int a = 0; a < bubbles.size(); a++) {
            Bonus b = (Bonus) bubbles.elementAt(a);
            if (Bonus.shouldUpdate()) b.updateState();
            if (!b.alive) {
                bubbles.removeElementAt(a--);
                // In levelType 1, a ball of getType 0 or 1 takes its whole shiftMasks weight off
                // ballCount (31 for level 0, 1 for level 4); every other removed ball counts as 1.
                ballCount -= (levelType == 1 && (b.getType() == 1 || b.getType() == 0)) ? shiftMasks[b.size] : 1;
            }
        }
        boolean anySplit;
        // Passes repeat while any ball split, so children added during a pass get their own pass
        // in the same frame.
        do {
            anySplit = false;
            for (int i = 0; i < bubbles.size(); i++) {
                Bonus b = (Bonus) bubbles.elementAt(i);
                // type 0 means the ball was never activated, and done keeps each activated ball
                // from being handled twice.
                if (b.type == 0 || b.done) continue;
                int a2, b2, id, dist;
                // A ball acts only once now is strictly past its readyAt time.
                if (now > b.readyAt) {
                    id = b.size;
                    switch (b.getType()) {
                        case 0:
                        case 1:
                        case 2:
                            if (b.type == 1) {
                                // A level-4 ball does not split; the break leaves the switch, and
                                // it also gets no drop from dropItem.
                                if (id == 4) break;
                                if (b.getType() == 1) {
                                    int[] jump = GameConfig.hexagonSpeedsX;
                                    int[] walk = GameConfig.hexagonSpeedsY;
                                    id += 1;
                                    // The left child starts ballDiameters[id] to the left with
                                    // negated horizontal speed, and the right child mirrors it.
                                    // findSpawnX pushes each one back toward the parent until it
                                    // is clear of solid tiles.
                                    addBall(findSpawnX(b.x, b.y, id, true), b.y, b.getType(), id, -jump[id], walk[id], b.speed, false);
                                    addBall(findSpawnX(b.x, b.y, id, false), b.y, b.getType(), id, jump[id], walk[id], b.speed, false);
                                } else {
                                    int[] jump = GameConfig.ballSpeedsX;
                                    int[] walk = GameConfig.ballSpeedsY;
                                    id += 1;
                                    addBall(findSpawnX(b.x, b.y, id, true), b.y, b.getType(), id, -jump[id], walk[id], b.speed, false);
                                    addBall(findSpawnX(b.x, b.y, id, false), b.y, b.getType(), id, jump[id], walk[id], b.speed, false);
                                }
                                anySplit = true;
                            } else if (b.type == 2) {
                                if (id == 4) break;
                                if (b.getType() == 1) {
                                    int[] jump = GameConfig.hexagonSpeedsX;
                                    int[] walk = GameConfig.hexagonSpeedsY;
                                    id += 1;
                                    Bonus left = addBall(findSpawnX(b.x, b.y, id, true), b.y, b.getType(), id, -jump[id], walk[id], b.speed, false);
                                    a2 = 0;
                                    // The chance for a smallest child to pass the mode on is 0,
                                    // 20, 40 or 60 percent for upgradeLevels[7] values of 0
                                    // to 3; larger children always pass it on.
                                    switch (upgradeLevels[7]) {
                                        case 1:
                                            a2 = 20;
                                            break;
                                        case 2:
                                            a2 = 40;
                                            break;
                                        case 3:
                                            a2 = 60;
                                            break;
                                    }
                                    b2 = Util.randomInt(0, 100);
                                    // The left child is checked for visible before it is
                                    // activated; the right child is activated without that check.
                                    if (left.visible && (id != 4 || b2 < a2))
                                        left.activate(now + GameConfig.rewardTable[7], 2, 0);
                                    Bonus right = addBall(findSpawnX(b.x, b.y, id, false), b.y, b.getType(), id, jump[id], walk[id], b.speed, false);
                                    b2 = Util.randomInt(0, 100);
                                    if (id != 4 || b2 < a2)
                                        right.activate(now + GameConfig.rewardTable[7], 2, 0);
                                } else {
                                    int[] jump = GameConfig.ballSpeedsX;
                                    int[] walk = GameConfig.ballSpeedsY;
                                    id += 1;
                                    Bonus left = addBall(findSpawnX(b.x, b.y, id, true), b.y, b.getType(), id, -jump[id], walk[id], b.speed, false);
                                    a2 = 0;
                                    switch (upgradeLevels[7]) {
                                        case 1:
                                            a2 = 20;
                                            break;
                                        case 2:
                                            a2 = 40;
                                            break;
                                        case 3:
                                            a2 = 60;
                                            break;
                                    }
                                    b2 = Util.randomInt(0, 100);
                                    if (left.visible && (id != 4 || b2 < a2))
                                        left.activate(now + GameConfig.rewardTable[7], 2, 0);
                                    Bonus right = addBall(findSpawnX(b.x, b.y, id, false), b.y, b.getType(), id, jump[id], walk[id], b.speed, false);
                                    b2 = Util.randomInt(0, 100);
                                    if (id != 4 || b2 < a2)
                                        right.activate(now + GameConfig.rewardTable[7], 2, 0);
                                }
                                anySplit = true;
                            } else if (b.type == 4) {
                                if (id == 4) break;
                                if (b.getType() == 1) {
                                    int[] jump = GameConfig.hexagonSpeedsX;
                                    int[] walk = GameConfig.hexagonSpeedsY;
                                    id += 1;
                                    Bonus child = addBall(findSpawnX(b.x, b.y, id, true), b.y, b.getType(), id, -jump[id], walk[id], b.speed, false);
                                    // Mode 4 is passed to every non-null child with no chance
                                    // roll, so it carries down to the smallest balls after the
                                    // rewardTable[18] delay.
                                    if (child != null) child.activate(now + GameConfig.rewardTable[18], 4, 0);
                                    child = addBall(findSpawnX(b.x, b.y, id, false), b.y, b.getType(), id, jump[id], walk[id], b.speed, false);
                                    if (child != null) child.activate(now + GameConfig.rewardTable[18], 4, 0);
                                } else {
                                    int[] jump = GameConfig.ballSpeedsX;
                                    int[] walk = GameConfig.ballSpeedsY;
                                    id += 1;
                                    Bonus child = addBall(findSpawnX(b.x, b.y, id, true), b.y, b.getType(), id, -jump[id], walk[id], b.speed, false);
                                    if (child != null) child.activate(now + GameConfig.rewardTable[18], 4, 0);
                                    child = addBall(findSpawnX(b.x, b.y, id, false), b.y, b.getType(), id, jump[id], walk[id], b.speed, false);
                                    if (child != null) child.activate(now + GameConfig.rewardTable[18], 4, 0);
                                }
                                anySplit = true;
                            }
                            break;
                        case 3:
                            a2 = b.x;
                            b2 = b.y;
                            // Compares squared values, so no square root is needed. For example,
                            // with bombRadii[id] = 1000, dist is 1,000,000; a ball at dx = 1200,
                            // dy = 0 with radius 800 gives 1,440,000 - 640,000 = 800,000, which is
                            // inside, so that ball is activated.
                            dist = GameConfig.bombRadii[id] * GameConfig.bombRadii[id];
                            for (int j = 0; j < bubbles.size(); j++) {
                                Bonus b3 = (Bonus) bubbles.elementAt(j);
                                if (b3 == b) continue;
                                int dx = b3.x - a2;
                                int dy = b3.y - b2;
                                if (dx * dx + dy * dy - b3.getRadius() * b3.getRadius() <= dist)
                                    b3.activate(now, 1, 0);
                            }
                            break;
                        case 4:
                            // The event is added only when the ball's activatedBy is 0 (the player).
                            if (b.activatedBy == 0) player.addEvent(17, GameConfig.rewardTable[17], 0);
                            break;
                        case 6:
                            player.addEvent(18, GameConfig.rewardTable[18], 0);
                            break;
                        case 7:
                            Enemy enemy = new Enemy(1, b.x, b.y);
                            enemies.addElement(enemy);
                            break;
                    }
                    // Every ball except the smallest may leave a drop, with its type rolled by
                    // rollItemType.
                    if (b.size != 4) dropItem(-1, b.x, b.y);
                    b.setDone(true);
                    // In levelType 1 every pop counts down to the next difficulty (spawnWave).
                    if (levelType == 1) popsLeft--;
                }
            }
        } while (anySplit);
        if (Bonus.tick >= Bonus.tickLimit) Bonus.tick = 0;
    }

    private static void updateDroppedItems() {
        Trap trap;
        // Traps are updated, and dead ones pruned, only while Trap.getActive() returns true.
        if (Trap.getActive()) {
            for (int a = 0; a < droppedItems.size(); a++) {
                trap = (Trap) droppedItems.elementAt(a);
                if (trap.alive) trap.update();
                else droppedItems.removeElementAt(a--);
            }
        }
    }

    private void updateEnemies() {
        Enemy enemy;
        // New enemies are rolled and existing ones updated or pruned only while Enemy.isActive()
        // returns true.
        if (Enemy.isActive()) {
            spawnEnemy();
            for (int a = 0; a < enemies.size(); a++) {
                enemy = (Enemy) enemies.elementAt(a);
                if (enemy.alive) enemy.update();
                else enemies.removeElementAt(a--);
            }
        }
    }

    private static void spawnEnemy() {
        Enemy be;
        // a runs from 1 to 100 against a running sum b of weights for eligible types. For example,
        // after 30 seconds, with counts {10, 0, 20, 40, 0} and weights 25 and 15 for types 0 and
        // 2, a below 25 gives type 0, 25 to 39 gives type 2, and anything higher gives none.
        int a = Util.randomInt(1, 100);
        int b = 0;
        int c;
        int id = -1;
        if (now > nextEnemyTime) {
            for (c = 0; c < 5; c++) {
                if (elapsedMs / 1000 > enemyUnlockSeconds[c] && enemyUnlockSeconds[c] > 0) b += enemyWeights[c];
                // The test runs even when type c added nothing, but it can only succeed where b
                // grew, because a smaller b already failed on an earlier type.
                if (a < b) {
                    id = c;
                    break;
                }
            }
            switch (id) {
                case 0:
                case 3:
                    be = new Enemy(id, -1, -1);
                    enemies.addElement(be);
                    break;
                case 1:
                    // x is drawn so that it stays at least creatureSizes[1][0] from both 0 and 15360.
                    a = Util.randomInt(GameConfig.creatureSizes[1][0], 15360 - GameConfig.creatureSizes[1][0]);
                    be = new Enemy(id, a, 0);
                    enemies.addElement(be);
                    break;
                case 2:
                    // three items in a diagonal line entering from one side
                    int step = 3 * (GameConfig.creatureSizes[2][0] >> 1);
                    int fromLeft = 1;
                    c = GameConfig.creatureSizes[2][1];
                    int fromBottom = 1;
                    if (Actor.randomSign() == 1) a = 0 - GameConfig.creatureSizes[2][0];
                    else {
                        fromLeft = 0;
                        a = 15360 + GameConfig.creatureSizes[2][0];
                    }
                    if (Actor.randomSign() == 1) b = 14848 - player.getBodyHeight() - c;
                    else {
                        fromBottom = 0;
                        b = 0 + player.getBodyHeight() + c;
                    }
                    for (int i = 0; i < 3; i++) {
                        Enemy enemy = new Enemy(id, a, b);
                        enemies.addElement(enemy);
                        a += fromLeft != 0 ? -step : step;
                        b += fromBottom != 0 ? c >> 1 : -(c >> 1);
                    }
                    break;
                case 4:
                    // Starts just past one edge, chosen by Actor.randomSign(), at the fixed y of
                    // 1920.
                    a = Actor.randomSign() == 1 ? 0 - GameConfig.creatureSizes[4][0] : 15360 + GameConfig.creatureSizes[4][0];
                    b = 1920;
                    be = new Enemy(id, a, b);
                    enemies.addElement(be);
                    break;
            }
            // The timer restarts even when the roll picked no type, so there is at most one roll
            // per 6000 of now.
            nextEnemyTime = now + 6000;
        }
    }

    /**
     * Moves the spawn x away from solid tiles until the ball's outline is free.
     */
    private static int findSpawnX(int x, int y, int id, boolean left) {
        // Precondition: Bonus.offsets[id] must hold an x,y pair for each entry of
        // Bonus.angles[id], read at indices 2i and 2i+1.
        int offset = GameConfig.ballDiameters[id];
        int spawnX;
        if (left) spawnX = x - offset;
        else spawnX = x + offset;
        for (int i = 0; i < Bonus.angles[id].length; i++) {
            int a2 = spawnX + Bonus.offsets[id][i << 1];
            int b2 = y + Bonus.offsets[id][(i << 1) + 1];
            if (TileMap.isSolid(sceneData.getLayer(0).tileAt(a2, b2))) {
                // On a solid tile, the candidate moves one unit back toward the parent and i = -1
                // restarts the check from the first point after the loop increment. A long solid
                // run therefore costs one full outline check per unit moved.
                if (left) spawnX += 1;
                else spawnX -= 1;
                i = -1;
            }
            // The search ends once spawnX reaches 512 or below, or 14848 or above. The current spawnX is
            // returned even if the outline still overlaps a solid tile, so the loop always
            // terminates.
            if (spawnX <= 512 || spawnX >= 14848) {
                System.out.println("Problem!!!!!!!!!!!!!!!!!!!!!! the new ball is almost out of screen");
                break;
            }
        }
        return spawnX;
    }

    public static void dropItem(int objType, int x, int y) {
        int itemCode;
        // An objType of -1 asks for a random type; a roll of -1 adds nothing.
        if (objType == -1) objType = rollItemType();
        if (objType != -1) {
            itemCode = objType;
            // Codes 13 to 42 share table row 13 and codes 43 to 47 share row 14, while itemCode
            // keeps the exact code for the Trap.
            if (objType >= 13 && objType < 43) objType = 13;
            else if (objType >= 43 && objType < 48) objType = 14;
            droppedItems.addElement(new Trap(x, y, itemCode, objType, GameConfig.priceTable[objType], GameConfig.rewardTable[objType], objType < upgradeLevels.length ? upgradeLevels[objType] : 0));
        }
    }

    private static int rollItemType() {
        // Picks the first index whose running sum exceeds the roll. With itemDropWeights[0] = 10 and
        // itemDropWeights[1] = 5, a roll of 12 passes index 0 (sum 10) and stops at index 1 (sum 15);
        // if all sums stay at or below the roll, the result is -1.
        int roll = Util.randomInt(0, 100);
        int sum = 0;
        int itemType = -1;
        for (int index = 0; index < 15; index++) {
            sum += itemDropWeights[index];
            if (roll >= sum) continue;
            itemType = index;
            // Index 13 is widened to a code from 13 to 42 and index 14 to a code from 43 to 47,
            // the same ranges dropItem folds back to rows 13 and 14.
            if (index == 13) itemType += Util.randomInt(0, 29);
            else if (itemType == 14) itemType += 29 + Util.randomInt(0, 4);
            break;
        }
        return itemType;
    }

    private void updateGameFlow() {
        // This branch waits for the 1500 delay set below in exitDeadline before starting the
        // exit, and it does so only while the player is not already exiting.
        if (playPhase == 4) {
            if (!player.exiting && now > exitDeadline) {
                setScene(subState, (byte) 0, (byte) 0, 5, false, false);
                player.removeEvent(9);
                player.startExit();
                resetSelection();
            }
        } else {
            if (levelType == 0 || levelType == 2) {
                // In levelType 0 and 2, clearing every ball while secondsLeft is still positive
                // starts the 1500 wait, and the method returns before the clock check.
                if (ballCount <= 0 && secondsLeft > 0) {
                    setPhase((byte) 4);
                    exitDeadline = now + 1500;
                    return;
                }
                // Once secondsLeft runs out and the player is not dying, events 9 and 15 are
                // cleared and the player takes a hit.
                if (secondsLeft <= 0 && !player.dying) {
                    player.removeEvent(9);
                    player.removeEvent(15);
                    player.takeHit();
                }
            } else if (difficulty == 99) {
                setPhase((byte) 4);
                exitDeadline = now + 1500;
                return;
            }
            // When the clock runs out, the time since lastCountTime is added to elapsedMs. A
            // negative lives then queues state 5; otherwise state 7 is queued with phase 3.
            if (player.clock <= 0) {
                elapsedMs += now - lastCountTime;
                if (lives < 0) queueState((byte) 5);
                else {
                    queueState((byte) 7);
                    setPhase((byte) 3);
                }
            }
        }
    }

    private static String formatDigits(int value, int n) {
        int divisor = 1;
        // divisor becomes 10^(n-1), and each loop step emits one leading digit. For value = 7 and n = 3 the
        // result is "0", "0", "7", giving "007".
        for (int i = 1; i < n; i++) divisor *= 10;
        String s = "";
        while (divisor > 1) {
            // A value wider than n digits keeps all its digits: value = 1234 with n = 2 gives "123" then
            // "4", which is "1234".
            s += value / divisor;
            value %= divisor;
            divisor /= 10;
        }
        s += value;
        try {
            // A negative value can build text such as "0-5" for value = -5 and n = 2; that fails to parse,
            // so "00" is returned instead.
            Integer.parseInt(s);
        } catch (Exception e) {
            s = "00";
        }
        return s;
    }

    private static void insertHighScore() {
        boolean insert = false;
        int insertPos = 0;
        int i = 0;
        // The scan stops at the first entry strictly below score, with i already one past it, so
        // insertPos is i - 1.
        for (; insert == false && i < highScores[levelType].length; i++)
            insert = highScores[levelType][i] < score;
        if (insert) {
            insertPos = i - 1;
            // Lower entries shift down one slot and the last one falls off. A score that is not
            // above any entry changes nothing, and equal scores insert after the existing ones:
            // 300 into {500, 300, 100} gives {500, 300, 300}.
            for (int a = highScores[levelType].length - 1; a > insertPos; a--)
                highScores[levelType][a] = highScores[levelType][a - 1];
            highScores[levelType][insertPos] = score;
            saveData(0);
        }
    }

    private void updateLevelState() {
        switch (levelType) {
            case 0:
                // easyMode jumps straight to the last break and queues state 6, returning before
                // either saveData call.
                if (easyMode) {
                    breakIndex = levelBreaks.length - 1;
                    queueState((byte) 6);
                    return;
                }
                // Only every third stage, and stage 53, reaches the progress block; other stages
                // queue state 4 and save slot 3.
                if (currentLevel % 3 != 0 && currentLevel != 53) {
                    queueState((byte) 4);
                } else {
                    // stagesCleared grows and the three upgrades advance only the first time a cursorIndex
                    // entry is marked 2, so replaying a stage adds nothing.
                    if (stageStatus[cursorIndex] != 2) {
                        stageStatus[cursorIndex] = 2;
                        stagesCleared = stagesCleared + 1;
                        advanceAchievement(0);
                        advanceAchievement(1);
                        advanceAchievement(2);
                    }
                    // A break is crossed only when stagesCleared equals levelBreaks[breakIndex] and
                    // forceAdvance is false. For example, with breakIndex = 1 and stagesCleared
                    // reaching 3, breakIndex becomes 2 and stageStatus entries 3 to 6 are set
                    // to 1.
                    if (forceAdvance || stagesCleared != levelBreaks[breakIndex]) showStageSelect();
                    else {
                        breakIndex = breakIndex + 1;
                        // Moving past the last break clamps breakIndex back to the last index
                        // and queues state 6 instead of a new stage.
                        if (breakIndex == levelBreaks.length) {
                            breakIndex = levelBreaks.length - 1;
                            queueState((byte) 6);
                        } else {
                            for (int i = levelBreaks[breakIndex - 1]; i < levelBreaks[breakIndex]; i++)
                                stageStatus[i] = 1;
                            showStageSelect();
                        }
                    }
                    saveData(1);
                }
                saveData(3);
                break;
            case 1:
                queueState((byte) 6);
                break;
            case 2:
                queueState((byte) 4);
                break;
        }
    }

    private void showStageSelect() {
        // Queues state 2 and then sets scene 0 before scene 8, in that order.
        queueState((byte) 2);
        setScene(0, (byte) 1, (byte) 0, 0, true, false);
        setScene(8, (byte) 1, (byte) 3, 4, true, true);
    }

    private void showStartupMenu() {
        // askLanguage picks scene 2 over scene 3 and is cleared afterward; initGame sets it when no
        // language was chosen yet.
        if (askLanguage) {
            queueState((byte) 2);
            setScene(2, (byte) 1, (byte) 0, 0, true, false);
        } else {
            queueState((byte) 2);
            setScene(3, (byte) 1, (byte) 0, 0, true, false);
        }
        askLanguage = false;
    }

    private void initGame() {
        loadData(4);
        loading = true;
        // loading, loadProgress and loadTotal describe progress, and the tickFrame calls between slow
        // steps let each stage show before the next one starts.
        loadTotal = 12;
        loadProgress = 0;
        tickFrame();
        loadFonts();
        tickFrame();
        loadMusic();
        // A languageIndex of -1 falls back to index 0 and sets askLanguage, which steers the next
        // showStartupMenu.
        if (Mid.languageIndex == -1) {
            Mid.languageIndex = 0;
            askLanguage = true;
        }
        loadLanguage(Mid.languageIndex, true);
        // Forces loadProgress to loadTotal so the last frame shows the load as complete, whatever
        // count was reached before.
        loadProgress = loadTotal;
        tickFrame();
        listener = new PageList();
        loading = false;
    }

    private static void releaseImages() {
        // Drops these references before calling System.gc, so the collector can reclaim them;
        // splashImages and hudSprites are not touched here.
        backdropSprite = null;
        fonts = null;
        itemSprite = null;
        boardImage = null;
        pointImage = null;
        lockedImage = null;
        finishImage = null;
        cursorImage = null;
        System.gc();
    }

    private final void loadMusic() {
        // Resources.audio runs before every loadTrack, and each returned byte handle is stored in
        // its own field for later playback.
        Resources.audio();
        menuMusic = Resources.loadTrack("menu.mid");
        tickFrame();
        Resources.audio();
        gameMusic = Resources.loadTrack("game.mid");
        Resources.audio();
        confirmMusic = Resources.loadTrack("MenuConfirm.mid");
        tickFrame();
        Resources.audio();
        deathSound = Resources.loadTrack("dead.mid");
        tickFrame();
    }

    private void loadSplash() {
        loading = true;
        loadProgress = 0;
        loadTotal = 5;
        tickFrame();
        // Data slots load in the order 1, 0, 2, 3, with a frame ticked after each.
        loadData(1);
        tickFrame();
        loadData(0);
        tickFrame();
        loadData(2);
        tickFrame();
        loadData(3);
        tickFrame();
        // Both splash images stay held in splashImages until releaseSplash drops the array.
        splashImages = new Image[2];
        splashImages[0] = ResourceLoader.instance().loadImage("splash.png");
        splashImages[1] = ResourceLoader.instance().loadImage("splash_ls.png");
        tickFrame();
        loading = false;
    }

    private static void releaseSplash() {
        splashImages = null;
    }

    private static void resetProgress() {
        // Resets the progress counters to 0 of 2; loading is set and then cleared at once, so it
        // ends false.
        loading = true;
        loadProgress = 0;
        loadTotal = 2;
        loading = false;
    }

    private static boolean isBlockedKey(char key) {
        if (softKeyState != 0) {
            return true;
        }

        if (gridPanel != null && !gridPanel.isScrolling()) {
            return true;
        }

        if (leftSoftKey != 0 && key == '\u0000') {
            softKeyState = 1;
            softKeyTime = 0L;

            return true;
        }

        if (rightSoftKey != 0 && key == '\u0001') {
            softKeyState = 2;
            softKeyTime = 0L;

            return true;
        }

        return false;
    }

    private void handleDebugMenuKey(char key) {
        if (gridPanel != null && !gridPanel.isScrolling()) {
            return;
        }

        if (key == '\u0001') {
            if (debugSkipLevel) {
                playPhase = 4;
                exitDeadline = now;
                ballCount = 0;
                debugSkipLevel = false;
            }

            if (languageChoice != Mid.languageIndex) {
                Mid.languageIndex = languageChoice;
                loadLanguage(languageChoice, false);
            }

            if (debugItem != -1 && previousState == 3) {
                dropItem(debugItem, 0, 0);

                ((Trap) droppedItems.elementAt(droppedItems.size() - 1)).collide(true);
            }

            if (debugUpgradeLevel != -1 && previousState == 3 && player != null && player.slot > 0) {
                upgradeLevels[player.slot - 1] = debugUpgradeLevel;
            }

            if (debugCredits > 0) {
                credits += debugCredits;
            }

            if (debugSwitchHero) {
                characterIndex = (characterIndex == 0 ? 1 : 0);
                characterSprite = new Animator(ResourceLoader.instance().loadFrames(GameConfig.characterNames[characterIndex], false), 0, 1, true, false);
                characterSprite.setVariant(0);
            }

            currentState = previousState;
            queuedState = previousState;

            if (currentState != 3) {
                popSceneState();
            } else {
                subState = -1;
            }

            resetSelection();
            return;
        }

        if (key == '\u0003' || key == '\u0004' || key == keyBindings[3] || key == keyBindings[2]) {
            // debug options: the selected row picks the option, left/right change it
            int option = 48 + PageList.selected;
            int delta = (key != '\u0004' && key != '6') ? 0 : 1;

            switch (option) {
                case 48:
                    godMode = !godMode;
                    return;
                case 49:
                    debugUpgradeLevel += ((delta != 0) ? 1 : -1);
                    debugUpgradeLevel = (debugUpgradeLevel < -1) ? -1 : debugUpgradeLevel;
                    debugUpgradeLevel = (debugUpgradeLevel > 3) ? 3 : debugUpgradeLevel;
                    return;
                case 50:
                    debugSkipLevel = !debugSkipLevel;
                    return;
                case 51:
                    debugSwitchHero = !debugSwitchHero;
                    return;
                case 52:
                    fastMode = !fastMode;
                    return;
                case 53:
                    debugItem += ((delta != 0) ? 1 : -1);

                    if (debugItem < -1) {
                        debugItem = 47;
                    }

                    if (debugItem > 47) {
                        debugItem = -1;
                    }
                    return;
                case 54:
                    languageChoice += ((delta != 0) ? 1 : -1);

                    if (languageChoice > 4) {
                        languageChoice = 4;
                    } else if (languageChoice < 0) {
                        languageChoice = 0;
                    }
                    return;
                case 55:
                    debugCredits += ((delta != 0) ? 15 : -15);
                    debugCredits = (debugCredits < 0) ? 0 : debugCredits;
                    return;
                case 56:
                    easyMode = !easyMode;
                    return;
                case 57:
                    showGrid = !showGrid;
                    return;
                default:
                    return;
            }
        }

        PageList.handleKey(translateKey(key), now);
    }

    private static char translateKey(char key) {
        if (subState != 13 && subState != 8) {
            return key;
        }

        if (key == keyBindings[2] || key == '\u0003') {
            return 5;
        } else if (key == keyBindings[3] || key == '\u0004') {
            return 6;
        } else if (key == keyBindings[0] || key == '\u0005') {
            return 3;
        } else if (key == keyBindings[1] || key == '\u0006') {
            return 4;
        }

        return key;
    }

    private void handleKeyPress(char key) {
        int selected;

        if (gridPanel != null && !gridPanel.isScrolling()) {
            return;
        }

        if (subState == 17) {
            if (keyEditMode == 0 || keyEditMode == 2) {
                if (key == '\u0000') {
                    if (codes[PageList.selected] == 77) {
                        System.arraycopy(defaultBindings, 0, editedBindings, 0, defaultBindings.length);
                        keyEditMode = 2;
                        setScene(subState, (byte) 8, (byte) 3, sceneLayout, false, false);
                    } else {
                        keyEditMode = 1;
                        selected = PageList.selected;
                        setScene(subState, (byte) 0, (byte) 2, sceneLayout, false, false);
                        PageList.setSelected(selected);
                    }

                    return;
                } else if (key == '\u0001' && rightSoftKey == 3) {
                    boolean same = true;
                    int i;

                    for (i = 0; i < keyBindings.length; i++) {
                        if (keyBindings[i] != editedBindings[i]) {
                            same = false;
                            break;
                        }
                    }

                    if (!same) {
                        System.arraycopy(editedBindings, 0, keyBindings, 0, editedBindings.length);
                        saveData(4);

                        PlayScreen.runScreen(0, 1, strings[79].toCharArray(), strings[69].toCharArray(), fonts[1], this, (byte) 1, (byte) 0);
                    }

                    popSceneState();
                    return;
                }
            } else if (keyEditMode == 1) {
                if (key == '\u0000' || key == '\u0002' || key == '\u0003' || key == '\u0004' || key == '\u0005'
                        || key == '\u0006' || key == '\t' || key == '\b') {
                    return;
                } else if (key == '\u0001') {
                    selected = PageList.selected;
                    keyEditMode = 0;
                    setScene(subState, (byte) 8, (byte) 3, sceneLayout, false, false);
                    PageList.setSelected(selected);
                    return;
                } else {
                    placeLetter(codes[PageList.selected] - 72, key);
                    keyEditMode = 0;

                    selected = PageList.selected;

                    setScene(subState, (byte) 8, hasEmptyCell() ? (byte) 0 : (byte) 3, sceneLayout, false, false);
                    PageList.setSelected(selected);
                    return;
                }
            }
        }

        PageList.handleKey(translateKey(key), now);

        if (key == '\u0001') {
            if (rightSoftKey != 0) {
                if (sceneStackTop >= 0) {
                    popSceneState();
                } else if (subState == 0) {
                    handleMenuAction(34);
                }
            }
        } else if (key == '\u0000' && leftSoftKey != 0) {
            handleMenuAction(codes[PageList.selected]);
        }

        if (subState == 8) {
            int slot = PageList.selected << 1;

            if (codes[PageList.selected] == 68) {
                slot = (18 + ((!fastMode && !easyMode) ? breakIndex : (levelBreaks.length - 1))) << 1;
            }

            if (targetX != GameConfig.offsetTable[slot] || targetY != GameConfig.offsetTable[slot + 1]) {
                targetX = GameConfig.offsetTable[slot];
                targetY = GameConfig.offsetTable[slot + 1];
            }
        }
    }

    private static boolean hasEmptyCell() {
        int i;

        for (i = 0; i < editedBindings.length; i++) {
            if (editedBindings[i] == ' ') {
                return true;
            }
        }

        return false;
    }

    // puts the letter at the position and clears it from any other cell
    private static void placeLetter(int position, char letter) {
        int i;

        for (i = 0; i < editedBindings.length; i++) {
            if (editedBindings[i] == letter) {
                editedBindings[i] = ' ';
            }
        }

        editedBindings[position] = letter;
    }

    private void handleMenuAction(int action) {
        int choice;

        switch (subState) {
            case 2:
                keysEnabled = false;

                loading = true;
                loadTotal = 2;
                loadProgress = 0;

                tickFrame();

                sleepBriefly();

                loadLanguage(Mid.languages[PageList.selected], true);

                sleepBriefly();

                tickFrame();

                loading = false;

                if (sceneStackTop < 0) {
                    showStartupMenu();
                } else {
                    popSceneState();
                }

                keysEnabled = true;
                return;

            case 8:
                if (codes[PageList.selected] == 68) {
                    initCosts();
                    setScene(14, (byte) 1, (byte) 3, 10, true, true);
                    return;
                }

                clearLoopingTracks();

                cursorIndex = PageList.selected;
                savedCursor = cursorIndex;
                currentLevel = cursorIndex * 3;
                lives = 2;

                saveData(1);

                if (tutorialSeen) {
                    reset();
                    loadData(1);
                    return;
                }

                setScene(subState, (byte) 1, (byte) 3, sceneLayout, false, false);
                queueState((byte) 8);
                return;

            case 14: {
                upgradeIndex = PageList.selected;
                int level = upgradeLevels[upgradeIndex];

                if (level >= 3) {
                    int textIndex = 223 + upgradeIndex;
                    PlayScreen.runScreen(3, 1, strings[textIndex].toCharArray(), strings[codes[upgradeIndex]].toCharArray(), fonts[1], this, (byte) 0, (byte) 3);
                } else if (costs[upgradeIndex * 3 + level] > credits) {
                    int textIndex = 201 + upgradeLevels[upgradeIndex] * 11 + upgradeIndex;

                    PlayScreen.runScreen(3, 1,
                            new StringBuffer().append(strings[textIndex]).append(strings[167]).append(" ")
                            .append(costs[upgradeIndex * 3 + level]).toString().toCharArray(),
                            strings[codes[upgradeIndex]].toCharArray(), fonts[1], this, (byte) 0, (byte) 3);
                } else {
                    int textIndex = 201 + upgradeLevels[upgradeIndex] * 11 + upgradeIndex;

                    choice = PlayScreen.runScreen(3, 1,
                            new StringBuffer().append(strings[textIndex]).append(strings[167]).append(" ")
                            .append(costs[upgradeIndex * 3 + level]).toString().toCharArray(),
                            strings[codes[upgradeIndex]].toCharArray(), fonts[1], this, (byte) 5, (byte) 6);

                    if (choice == 1) {
                        credits -= costs[upgradeIndex * 3 + level];
                        upgradeLevels[upgradeIndex] = Math.min(3, upgradeLevels[upgradeIndex] + 1);

                        if (upgradeLevels[upgradeIndex] == 3) {
                            advanceAchievement(3);
                            advanceAchievement(4);
                            advanceAchievement(5);

                            saveData(3);
                        }

                        saveData(1);
                    }
                }

                gridPanel = new GridEffect(bounds[0] + (bounds[2] >> 1), bounds[1] + (bounds[3] >> 1), bounds[2], bounds[3], false);
                return;
            }

            case 16:
                levelType = PageList.selected;

                setScene(5, (byte) 0, (byte) 3, 3, true, true);
                return;
        }

        switch (action) {
            case 6:
                setScene(6, (byte) 1, (byte) 3, 0, true, true);
                return;

            case 7:
                setScene(1, (byte) 1, (byte) 3, 0, true, true);
                return;

            case 8:
                if (subState == 7) {
                    toggleSound();
                    return;
                }

                setScene(3, (byte) 1, (byte) 3, 0, true, true);
                return;

            case 9:
                setScene(2, (byte) 1, (byte) 3, 0, true, true);
                return;

            case 11:
                setScene(16, (byte) 1, (byte) 3, 0, true, true);
                return;

            case 12:
                showInfoPages();
                return;

            case 19:
                setScene(4, (byte) 1, (byte) 3, 0, true, true);
                return;

            case 20:
                showHelp();
                return;

            case 21:
                showAbout();
                return;

            case 22:
                showVersion();
                return;

            case 25:
                resumePlay();
                confirmed = false;
                return;

            case 26:
                choice = PlayScreen.runScreen(1, 1, strings[39].toCharArray(), strings[26].toCharArray(), fonts[1], this, (byte) 5, (byte) 6);

                if (choice == 1) {
                    int savedAvatar = characterIndex;
                    loadData(1);
                    characterIndex = savedAvatar == characterIndex ? characterIndex : savedAvatar;
                    score = 0;
                    lives = 2;
                    subState = 8;
                    currentLevel = savedCursor * 3;
                    // Endless play starts again at its own level and difficulty.
                    if (levelType == 1) resetEndless();

                    clearLoopingTracks();

                    saveData(1);

                    confirmed = false;
                    reset();
                }
                return;

            case 27:
                choice = PlayScreen.runScreen(1, 1, strings[40].toCharArray(), strings[27].toCharArray(), fonts[1], this, (byte) 5, (byte) 6);

                if (choice != 1) {
                    gridPanel = new GridEffect(bounds[0] + (bounds[2] >> 1), bounds[1] + (bounds[3] >> 1), bounds[2], bounds[3], false);
                    return;
                }

                releaseLevel();
                loadGameImages();

                playPhase = 0;
                confirmed = false;

                setScene(0, (byte) 1, (byte) 0, 0, true, false);

                if (Mid.soundOn) {
                    playSound(menuMusic, true, true, false);
                }
                return;

            case 29:
                chooseSoundOn();
                return;

            case 30:
                chooseSoundOff();
                return;

            case 34:
                confirmExit();
                return;

            case 58:
                levelType = 0;

                if (stagesCleared == 0 && !tutorialSeen) {
                    int savedCredits = credits;
                    resetData(1);
                    credits = savedCredits;
                    setScene(13, (byte) 1, (byte) 3, 9, true, true);
                    return;
                }

                setScene(15, (byte) 1, (byte) 3, 0, true, true);
                return;

            case 59:
                resetEndless();
                setScene(13, (byte) 1, (byte) 3, 9, true, true);
                return;

            case 60:
                levelType = 2;
                setScene(13, (byte) 1, (byte) 3, 9, true, true);
                return;

            case 61:
                choice = PlayScreen.runScreen(1, 1, strings[38].toCharArray(), strings[42].toCharArray(), fonts[1], this, (byte) 5, (byte) 6);

                if (choice != 1) {
                    gridPanel = new GridEffect(bounds[0] + (bounds[2] >> 1), bounds[1] + (bounds[3] >> 1), bounds[2], bounds[3], false);
                    return;
                }

                resetData(1);

                setScene(13, (byte) 1, (byte) 3, 9, true, true);

                sceneStackTop--;
                return;

            case 62:
                loadData(1);
                setScene(8, (byte) 1, (byte) 3, 4, true, true);
                return;

            case 64:
            case 65:
                characterIndex = PageList.selected;
                characterIndex = (characterIndex == 0 ? 1 : 0);

                loadGameImages();

                if (levelType == 0) {
                    setScene(8, (byte) 1, (byte) 3, 4, true, true);
                    return;
                }

                clearLoopingTracks();

                reset();
                return;

            case 69:
                keyEditMode = 0;

                setScene(17, (byte) 8, (byte) 3, 12, true, true);

                editedBindings = new char[keyBindings.length];
                System.arraycopy(keyBindings, 0, editedBindings, 0, keyBindings.length);
                return;

            case 138:
                choice = PlayScreen.runScreen(1, 1, strings[37].toCharArray(), strings[42].toCharArray(), fonts[1], this, (byte) 5, (byte) 6);

                if (choice == 1) {
                    resetData(1);
                    resetData(0);
                    resetData(2);
                    resetData(3);

                    PlayScreen.runScreen(0, 1, strings[139].toCharArray(), strings[138].toCharArray(), fonts[1], this, (byte) 1, (byte) 0);
                    return;
                }

                gridPanel = new GridEffect(bounds[0] + (bounds[2] >> 1), bounds[1] + (bounds[3] >> 1), bounds[2], bounds[3], false);
                return;

            case 140:
                setScene(9, (byte) 1, (byte) 3, 0, true, true);
                return;

            case 141:
                loadData(2);
                setScene(11, (byte) 0, (byte) 3, 7, true, true);
                return;

            case 151:
                setScene(12, (byte) 0, (byte) 3, 11, true, true);
                return;

            case 166:
                setScene(10, (byte) 0, (byte) 3, 8, true, true);
                return;

            case 234:
                setScene(19, (byte) 0, (byte) 3, 13, true, true);
                return;

            case 243:
                setScene(20, (byte) 0, (byte) 3, 14, true, true);
                return;

            default:
                return;
        }
    }

    private void resumePlay() {
        resetSelection();

        keysEnabled = false;

        lastCountTime = now;

        queueState((byte) 3);
        setPhase(phaseBeforePause);

        keysEnabled = true;
    }

    private void showHelp() {
        PlayScreen.runScreen(0, 1, strings[252].toCharArray(), strings[20].toCharArray(), fonts[1], this, (byte) 0, (byte) 3);
    }

    private void showAbout() {
        PlayScreen.runScreen(0, 1, strings[164].toCharArray(), strings[21].toCharArray(), fonts[1], this, (byte) 0, (byte) 3);
    }

    private void showInfoPages() {
        queueState((byte) 9);
    }

    private void confirmExit() {
        if (Mid.showsInfoAtExit) {
            queueState((byte) 9);
            return;
        }

        int choice = PlayScreen.runScreen(1, 1, strings[41].toCharArray(), strings[34].toCharArray(), fonts[1], this, (byte) 5, (byte) 6);

        if (choice == 1) {
            loopRunning = false;
        }
    }

    private void showVersion() {
        PlayScreen.runScreen(0, 1,
                new StringBuffer().append(strings[0]).append("\nV ").append(Mid.version).append(strings[23]).toString()
                .toCharArray(), strings[22].toCharArray(), fonts[1], this, (byte) 0, (byte) 3);
    }

    private void chooseSoundOff() {
        Mid.soundOn = false;

        Resources.stopAll();
        Resources.release();

        if (sceneStackTop >= 0) {
            popSceneState();
            return;
        }

        queueState(Mid.showsInfoAtStart ? (byte) 9 : (byte) 1);
    }

    private void chooseSoundOn() {
        if (!Mid.soundOn) {
            Mid.soundOn = true;

            playSound(menuMusic, true, true, false);
        }

        if (sceneStackTop >= 0) {
            popSceneState();
            return;
        }

        queueState(Mid.showsInfoAtStart ? (byte) 9 : (byte) 1);
    }

    private static void toggleSound() {
        Mid.soundOn = !Mid.soundOn;

        if (Mid.soundOn) {
            playSound(confirmMusic, true, false, false);
        }
    }

    private void handlePlayKeyPress(char key) {
        if (playPhase == 5) {
            if (!gridPanel.isScrolling()) {
                return;
            }

            if (key == '\u0002') {
                if (timeBonusLeft > 0) {
                    score += timeBonusLeft;

                    timeBonusLeft = 0;
                    secondsLeft = 0;
                    return;
                }

                updateLevelState();
            }
            return;
        }

        if (playPhase == 0) {
            if (!gridPanel.isScrolling()) {
                return;
            }

            if (key == '\u0002') {
                setPhase((byte) 1);

                lastCountTime = now;
                elapsedMs = 0L;

                System.currentTimeMillis();

                setScene(subState, (byte) 0, (byte) 4, 5, false, false);
            }
            return;
        }

        if (key == keyBindings[2] || key == '\u0003') {
            pressKey((byte) 2);
        } else if (key == keyBindings[3] || key == '\u0004') {
            pressKey((byte) 3);
        } else if (key == keyBindings[0] || key == '\u0005') {
            pressKey((byte) 0);
        } else if (key == keyBindings[1] || key == '\u0006') {
            pressKey((byte) 1);
        } else if (key == keyBindings[4] || key == '\u0002') {
            pressKey((byte) 4);
        } else if (key == '\u0001') {
            pausePlay();
        }
    }

    /*
     * Runs the game canvas's main loop and holds the static state that the rest of the game reads and
     * writes. run() turns wall-clock time into fixed 40 ms updates, repaints only after at least one
     * update, and calls shutdown() when loopRunning is cleared. spawnPattern() builds groups of Tether
     * objects according to a type and that type's upgrade level, and stores each group as one Vector
     * inside shotGroups. Also here are a three-stage queue of tile animations driven by now, a list of
     * pending effects, and a cache of off-screen scene tiles cut from one large Animator frame.
     */

    /**
     * Blocks the calling thread until loopRunning turns false, then tears down through shutdown().
     */
    public final void run() {
        keyQueue.reset();

        // initialize timing
        lastFrameTime = System.currentTimeMillis();
        accumulated = 0;
        loopRunning = true;
        frameStartTime = System.currentTimeMillis();

        // main game loop
        while (loopRunning) {
            shouldRepaint = false;

            // accumulate elapsed time and run fixed 40 ms updates
            accumulated = (int) (accumulated + frameDelta());
            // Checking loopRunning here means an update that stops the game prevents any further
            // ticks in this pass.
            while (accumulated >= 40 && loopRunning) {
                shouldRepaint = true;
                updateCount++;
                updateGame();
                // Input is treated as handled once any update has run, so it is never seen by two
                // ticks.
                inputPending = false;
                accumulated -= 40;
            }

            try {
                if (shouldRepaint) {
                    paintCount++;
                    repaint();
                    // Forces the paint to finish before the sleep, so drawing and updating never
                    // overlap on this thread.
                    serviceRepaints();
                }
                // yield CPU
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        shutdown();
    }

    /**
     * The order matters: the loop flag is cleared and resources and images are freed before the
     * final state change is queued with -1 and applied.
     */
    private void shutdown() {
        keyQueue.reset();
        loopRunning = false;
        Resources.stopAll();
        Resources.release();
        releaseImages();
        queueState((byte) -1);
        applyPendingState();
    }

    /**
     * Also updates lastFrameTime, so each call measures the time since the previous call. Example:
     * a 300 ms stall adds 300 to totalTime but returns 80, which limits catch-up to two updates.
     */
    public static final long frameDelta() {
        long now = System.currentTimeMillis();
        long delta = now - lastFrameTime;
        lastFrameTime = now;
        totalTime += delta;
        // cap the step at 80 ms
        if (delta < 80L) {
            return delta;
        }
        return 80L;
    }

    /**
     * Splits on every occurrence of delim and keeps empty fields as null entries instead of
     * dropping them. Example: "a,,b" gives {"a", null, "b"}, "a," gives {"a", null}, and "" gives
     * {null}. The result always has one more entry than the number of delimiters.
     */
    public static String[] split(String str, char delim) {
        int pos = 0;
        int idx = str.indexOf(delim);
        Vector tokens = new Vector();
        for (; idx >= 0; idx = str.indexOf(delim, pos)) {
            String seg = str.substring(pos, idx);
            if (seg.equals("")) seg = null;
            tokens.addElement(seg);
            pos = idx + 1;
        }
        String last = str.substring(pos, str.length());
        if (last.equals("")) last = null;
        tokens.addElement(last);

        String[] out = new String[tokens.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (String) tokens.elementAt(i);
        }
        return out;
    }

    /**
     * Success and failure are handled the same way. Unless Mid.resumeAfterRequest is set, the loop
     * is stopped and exitRequested is raised; otherwise updateLoading() runs.
     */
    private void openUrl(String url) {
        try {
            Mid.instance.platformRequest(url);
            if (!Mid.resumeAfterRequest) {
                loopRunning = false;
                shouldRepaint = false;
                exitRequested = true;
                return;
            }
            updateLoading();
        } catch (Exception e) {
            if (!Mid.resumeAfterRequest) {
                loopRunning = false;
                shouldRepaint = false;
                exitRequested = true;
                return;
            }
            updateLoading();
        }
    }

    // Spawn pattern system

    public static boolean spawnPattern(int type, int triggerX, int triggerY, boolean superShot) {
        boolean spawned = false;
        int upgradeLevel = 0;  // upgrade level of this type

        if (type > 0) {
            upgradeLevel = upgradeLevels[type - 1];
        }

        Vector batch = new Vector();  // spawned objects

        switch (type) {

            case 0: {
                // only one allowed at a time
                if (countSprites(0) == 0) {
                    int groundY = findSpawnY(0, triggerX, triggerY);
                    // Negative values in the speed positions move the sprite up the screen; the
                    // size comes from the per-difficulty GameConfig tables.
                    int speed   = -GameConfig.shotSpeeds[characterIndex];
                    batch.addElement(new Tether(0, triggerX, groundY,
                                            0, speed, 0, 0, 0, 0L, -1, superShot, 0));
                    spawned = true;
                }
                break;
            }

            // number allowed at once grows with the level
            case 1: {
                int activeCount = countSprites(1);
                int allowed  = 1;
                // Level 0 to 3 allows 1 to 4 of this type at once. A level outside that range
                // keeps the allowed value of 1.
                switch (upgradeLevel) {
                    case 0: allowed = 1; break;
                    case 1: allowed = 2; break;
                    case 2: allowed = 3; break;
                    case 3: allowed = 4; break;
                }
                if (activeCount < allowed) {
                    int groundY = findSpawnY(1, triggerX, triggerY);
                    int speed   = -GameConfig.shotSpeeds[characterIndex];
                    batch.addElement(new Tether(1, triggerX, groundY,
                                            0, speed, 0, 0, 0, 6000L, -1, superShot, 1));
                    spawned = true;
                }
                break;
            }

            case 2: {
                int activeCount = countSprites(2);
                int allowed  = 2;
                switch (upgradeLevel) {
                    case 0: allowed = 2; break;
                    case 1: allowed = 3; break;
                    case 2: allowed = 4; break;
                    case 3: allowed = 5; break;
                }
                if (activeCount < allowed) {
                    int groundY = findSpawnY(2, triggerX, triggerY);
                    int speed   = -GameConfig.shotSpeeds[characterIndex];
                    batch.addElement(new Tether(2, triggerX, groundY,
                                            0, speed, 0, 0, 0, 0L, -1, superShot, 0));
                    spawned = true;
                }
                break;
            }

            // spread shot: more pieces with each level
            case 3: {
                int groundY = findSpawnY(3, triggerX, triggerY);
                int speedX = GameConfig.spreadSpeedsX[characterIndex];
                int speedY = GameConfig.spreadSpeedsY[characterIndex];
                switch (upgradeLevel) {
                    case 0:
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                -speedX >> 1, -speedY, 0, 0, 0, 0L, -1, superShot, 1));
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                 speedX >> 1, -speedY, 0, 0, 0, 0L, -1, superShot, 1));
                        break;
                    case 1:
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                -speedX, -speedY, 0, 0, 0, 0L, -1, superShot, 1));
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                  0,  -speedY, 0, 0, 0, 0L, -1, superShot, 1));
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                 speedX, -speedY, 0, 0, 0, 0L, -1, superShot, 1));
                        break;
                    case 2:
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                -(speedX >> 1), -speedY, 0, 0, 0, 0L, -1, superShot, 1));
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                -(speedX >> 1), -speedY, -16, 0, 0, 0L, -1, superShot, 1));
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                  speedX >> 1, -speedY, 0, 0, 0, 0L, -1, superShot, 1));
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                  speedX >> 1, -speedY, 16, 0, 0, 0L, -1, superShot, 1));
                        break;
                    case 3:
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                -speedX >> 1, -speedY, 0, 0, 0, 0L, -1, superShot, 1));
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                  speedX >> 1, -speedY, 0, 0, 0, 0L, -1, superShot, 1));
                        // speedX << 2 is four times the cell size, so these two pieces spread much
                        // wider than the inner pair, while their fifth arguments of -64 and 64
                        // point in opposite directions.
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                  speedX << 2, -speedY, -64, 0, 0, 0L, -1, superShot, 1));
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                 -speedX << 2, -speedY, 64, 0, 0, 0L, -1, superShot, 1));
                        break;
                }
                spawned = true;
                break;
            }

            case 4: {
                int countA      = countSprites(4);
                int countHatch2 = countSprites(6);
                int countBar    = countSprites(0);

                // Types 4 and 6 and the bar never exist together. A new pair starts only when none
                // are active; otherwise the existing pair may be split.
                if (countA == 0 && countHatch2 == 0 && countBar == 0) {
                    // launch a new pair, modes 3 and 2
                    int groundY = findSpawnY(4, triggerX, triggerY);
                    int speed = GameConfig.shotSpeeds[characterIndex];
                    // The two launchers sit one eighth of the body width either side of the
                    // trigger point. The modes 3 and 2 passed here are what the split branch below
                    // uses to tell them apart.
                    int offset = player.getBodyWidth() >> 3;
                    batch.addElement(new Tether(4, triggerX - offset, groundY,
                            0, -speed, 0, 0, 1, 0L, 3, superShot, 1));
                    batch.addElement(new Tether(4, triggerX + offset, groundY,
                            0, -speed, 0, 0, 1, 0L, 2, superShot, 1));
                    spawned = true;
                    break;
                }

                if (countHatch2 == 0 && countBar == 0) {
                    // take the flying pair out and split it by level
                    int playerHalfW = player.getBodyWidth() >> 1;
                    Vector group = null;
                    int leftHeadX = -1;  // mode 3
                    int rightHeadX = -1;   // mode 2
                    int headY = 0;

                    // Scanning stops after the first group that holds a qualifying type-4 tether.
                    // That group is removed from shotGroups and becomes batch, so the end of the method
                    // adds it back with the new pieces included. If no group qualifies, spawned
                    // stays false and nothing is stored.
                    for (int i = 0; i < shotGroups.size(); i++) {
                        group = (Vector) shotGroups.elementAt(i);
                        for (int j = 0; j < group.size(); j++) {
                            Tether tether = (Tether) group.elementAt(j);
                            if (tether.getKind() == 4 && tether.alive && tether.addSegment()) {
                                // Only one hatchY is kept, so when both heads are found the later
                                // one in the group gives the Y for every new piece.
                                if      (tether.mode == 3) { leftHeadX = tether.getHeadX(); headY = tether.getHeadY(); }
                                else if (tether.mode == 2) { rightHeadX  = tether.getHeadX(); headY = tether.getHeadY(); }
                                spawned = true;
                            }
                        }
                        if (spawned) { shotGroups.removeElementAt(i); break; }
                    }

                    if (spawned && group != null) {
                        batch = group;

                        if (upgradeLevel >= 1) {
                            if (rightHeadX  != -1) batch.addElement(new Tether(6, rightHeadX,  headY,
                                    GameConfig.diagonalSpeeds[characterIndex],  -GameConfig.diagonalSpeeds[characterIndex], 0, 0, 0, 0L, -1, superShot, 1));
                            if (leftHeadX != -1) batch.addElement(new Tether(6, leftHeadX, headY,
                                    -GameConfig.diagonalSpeeds[characterIndex], -GameConfig.diagonalSpeeds[characterIndex], 0, 0, 0, 0L, -1, superShot, 1));
                        }
                        // add central bar
                        if (upgradeLevel >= 2) {
                            int cx;
                            // Shift binds looser than minus, so this is the midpoint. Example:
                            // hatchX 3000 and hatchX2 2000 give (1000 >> 1) + 2000 = 2500.
                            if (rightHeadX != -1 && leftHeadX != -1) cx = (rightHeadX - leftHeadX >> 1) + leftHeadX;
                            else if (rightHeadX != -1)              cx = rightHeadX;
                            else                                cx = leftHeadX;
                            batch.addElement(new Tether(0, cx, headY, 0, -GameConfig.shotSpeeds[characterIndex], 0, 0, 0, 0L, -1, superShot, 0));
                        }
                        if (upgradeLevel >= 3) {
                            // Level 3 adds a second diagonal per head, pushed outward by a quarter
                            // of the body width.
                            if (rightHeadX  != -1) batch.addElement(new Tether(6, rightHeadX  + (playerHalfW >> 1), headY,  GameConfig.diagonalSpeeds[characterIndex],  -GameConfig.diagonalSpeeds[characterIndex], 0, 0, 0, 0L, -1, superShot, 1));
                            if (leftHeadX != -1) batch.addElement(new Tether(6, leftHeadX - (playerHalfW >> 1), headY, -GameConfig.diagonalSpeeds[characterIndex], -GameConfig.diagonalSpeeds[characterIndex], 0, 0, 0, 0L, -1, superShot, 1));
                        }
                    }
                }
                break;
            }

            case 5: {
                int energy = 0;
                if (countSprites(5) == 0) { // only one at a time
                    // The last Tether argument is 1 to 4 for upgrade levels 0 to 3; it stays 0 for
                    // any other level.
                    switch (upgradeLevel) {
                        case 0: energy = 1; break;
                        case 1: energy = 2; break;
                        case 2: energy = 3; break;
                        case 3: energy = 4; break;
                    }
                    int spawnAboveY = findSpawnY(5, triggerX, triggerY);
                    batch.addElement(new Tether(5, triggerX, spawnAboveY,
                            0, -GameConfig.shotSpeeds[characterIndex], 0, 0, 0, 0L, -1, superShot, energy));
                    spawned = true;
                }
                break;
            }

            // The spawn Y for each diagonal is probed a quarter body width to one side, but all
            // three pieces start at triggerX.
            case 6: {
                int hatchCount = countSprites(6);
                int barCount   = countSprites(0);
                if (hatchCount == 0 && barCount == 0) {
                    int quarterW = player.getBodyWidth() >> 2;
                    int spareJumps = 0;
                    switch (upgradeLevel) {
                        case 0: spareJumps = 0; break;
                        case 1: spareJumps = 1; break;
                        case 2: spareJumps = 2; break;
                        case 3: spareJumps = 3; break;
                    }
                    // diagonal to the right
                    int spawnY = findSpawnY(6, triggerX - quarterW, triggerY);
                    batch.addElement(new Tether(6, triggerX, spawnY,
                            GameConfig.diagonalSpeeds[characterIndex], -GameConfig.diagonalSpeeds[characterIndex], 0, 0, spareJumps, 0L, -1, superShot, 1));
                    // diagonal to the left
                    spawnY = findSpawnY(6, triggerX + quarterW, triggerY);
                    batch.addElement(new Tether(6, triggerX, spawnY,
                            -GameConfig.diagonalSpeeds[characterIndex], -GameConfig.diagonalSpeeds[characterIndex], 0, 0, spareJumps, 0L, -1, superShot, 1));
                    // vertical bar from the middle
                    spawnY = findSpawnY(0, triggerX, triggerY);
                    batch.addElement(new Tether(0, triggerX, spawnY,
                            0, -GameConfig.shotSpeeds[characterIndex], 0, 0, 0, 0L, -1, superShot, 0));
                    spawned = true;
                }
                break;
            }
        }

        if (spawned) {
            shotGroups.addElement(batch);
        }
        return spawned;
    }

    /**
     * Includes inactive sprites only in the group walk, never in the count, so spent pieces still
     * stored in shotGroups don't block new spawns.
     */
    private static int countSprites(int kind) {
        int count = 0;
        for (int i = 0; i < shotGroups.size(); i++) {
            Vector group = (Vector) shotGroups.elementAt(i);
            for (int j = 0; j < group.size(); j++) {
                Actor sprite = (Tether) group.elementAt(j);
                if (sprite.getKind() == kind && sprite.alive) count++;
            }
        }
        return count;
    }

    /** Steps down from one body height above y in 512-unit steps until a solid tile or the bottom is reached. */
    private static int findSpawnY(int kind, int x, int y) {
        int scanTop = y - player.getBodyHeight();
        int scanBot = (kind == 3) ? (y - (player.getBodyHeight() >> 1)) : y;
        boolean found = false;

        do {
            if (scanTop + 512 < scanBot) {
                scanTop += 512;
            } else {
                scanTop = scanBot;
                found = true;
            }

            short tile = sceneData.getLayer(0).tileAt(x, scanTop);
            if (sceneData.getLayer(0).isSolid(tile)) {
                found = true;
                // Integer division truncates toward zero, so this rounds down to a tile edge only
                // for non-negative coordinates.
                scanTop = (scanTop / 512) * 512;  // snap to the tile grid
            }
        } while (!found);
        return scanTop;
    }

    /**
     * Queues a hidden item; Tether.revealHiddenItem takes it out when a shot reaches its cell.
     */
    public static void addHiddenItem(int effectId, int x, int y) {
        EffectEntry obj = new EffectEntry();
        obj.id = effectId;
        obj.x = x;
        obj.y = y;
        hiddenItems.addElement(obj);
    }

    /**
     * Tiles are only appended, so caching the same coordinates twice keeps both, and
     * findCachedImage returns the earlier one.
     */
    public static void cacheImage(Animator src, int tileX, int tileY) {
        if (cachedScenes == null) {
            cachedScenes = new Vector();
        }

        cachedScenes.addElement(new SceneTile(src, tileX, tileY));
    }

    /**
     * Linear search by tile column and row; it returns null on a miss. It expects cacheImage to
     * have run first, since cachedScenes is only created there.
     */
    public static Image findCachedImage(int x, int y) {
        for (int i = 0; i < cachedScenes.size(); i++) {
            SceneTile g = (SceneTile) cachedScenes.elementAt(i);
            if (g.col == x && g.row == y) {
                return g.image;
            }
        }
        return null;
    }

    /**
     * Refuses while more than half the duration is still left. It re-arms only once the old
     * deadline has passed. Example: duration 1000 and cooldown1 5000 gives false at 4400, true
     * without re-arming at 4600, and true with a new deadline of 6100 at 5100. Slots other than 1
     * and 2 always refuse.
     */
    private static boolean tryCooldown(int duration, int slot) {
        switch (slot) {
            case 1:
                if (cooldown1 - (duration >> 1) > now) return false;
                if (now > cooldown1) cooldown1 = now + duration;
                return true;

            case 2:
                if (cooldown2 - (duration >> 1) > now) return false;
                if (now > cooldown2) cooldown2 = now + duration;
                return true;

            default:
                return false;
        }
    }

    /**
     * Records a run of up to three solid tiles in the row at the snapped point: the tile itself,
     * plus its left and right neighbours when they are solid. When the left one is solid, the run
     * starts there. Nothing is queued when the tile under the point is not solid.
     */
    public static void addPlatform(int x, int y) {
        if (platforms == null) platforms = new Vector();

        long[] platform = new long[5];
        TileMap tileMap = sceneData.getLayer(0);
        int tileCount = 0; // number of solid tiles in the row

        int snappedX = (x / 512) * 512;
        int snappedY = (y / 512) * 512;
        if (tileMap.isSolid(tileMap.tileAt(snappedX, snappedY))) {
            platform[0] = snappedX;
            platform[1] = snappedY;
            tileCount++;

            if (tileMap.isSolid(tileMap.tileAt(snappedX - 512, snappedY))) {
                platform[0] = snappedX - 512;
                tileCount++;
            }
            if (tileMap.isSolid(tileMap.tileAt(snappedX + 512, snappedY))) tileCount++;

        }

        // entry: x, y, tile count, stage, stage start time
        if (tileCount > 0) {
            platform[2] = tileCount;
            platform[3] = 0L;
            platform[4] = now;
            platforms.addElement(platform);
        }
    }

    /**
     * Per-entry stages: 0 plays animation 0 from the stored start time; 1 holds until a deadline
     * 3000 ms after that animation finished; 2 plays animation 2 and then drops the entry. Field 4
     * holds a start time in stages 0 and 2 and a deadline in stage 1.
     */
    private static void updatePlatforms() {
        if (platforms == null) return;

        for (int i = 0; i < platforms.size(); i++) {
            long[] platform = (long[]) platforms.elementAt(i);

            switch ((int) platform[3]) {
                case 0:
                    if (tileAnimator.hasFinished(0, now - platform[4])) {
                        platform[3] = 1L;
                        platform[4] = now + 3000L;
                    }
                    break;
                case 1:
                    if (now > platform[4]) {
                        platform[3] = 2L;
                        platform[4] = now;
                    }
                    break;
                case 2:
                    if (tileAnimator.hasFinished(2, now - platform[4]) && now > platform[4]) {
                        // Stepping i back keeps the entry that slides into this index from being
                        // skipped.
                        platforms.removeElementAt(i--);
                    }
                    break;
            }
        }
    }

    /**
     * Draws one copy per counted tile, each one scaled tile width to the right of the run's start.
     * The animation variant alternates with the entry's position in the list: 0 or 1, or 2 or 3 in
     * the closing stage.
     */
    private static void drawPlatforms(Graphics g) {
        if (platforms == null) return;

        int tileW = Script.scale(512);
        for (int i = 0; i < platforms.size(); i++) {
            long[] platform = (long[]) platforms.elementAt(i);

            for (int j = 0; j < platform[2]; j++) {
                int scaledX = Script.scaledX((int) platform[0]);
                int scaledY = Script.scaledY((int) platform[1]);
                switch ((int) platform[3]) {
                    case 0:
                        tileAnimator.drawAnimated(g, i % 2, now - platform[4], scaledX + j * tileW, scaledY, 0, false);
                        break;
                    case 1:
                        tileAnimator.drawFrame(g, i % 2, scaledX + j * tileW, scaledY, 0);
                        break;
                    case 2:
                        tileAnimator.drawAnimated(g, (i % 2) + 2, now - platform[4], scaledX + j * tileW, scaledY, 0, false);
                        break;
                }
            }
        }
    }

    /**
     * One entry of hiddenItems: an item code and the grid cell it is hidden in.
     */
    static final class EffectEntry {
        public int id;
        public int x;
        public int y;
    }

    /** A 512x512 scene tile rendered into an off-screen image. */
    static final class SceneTile {
        public Image image;
        public int row;   // tileY
        public int col;   // tileX

        /**
         * Tile coordinates start at 1, so tile (1, 1) draws the frame at offset (0, 0). A frame
         * exactly 28 tiles wide is cut directly; otherwise columns from 15 onward reuse source
         * columns from 0. Example: tileX 16 draws with a one-tile offset, taking the second source
         * column.
         */
        SceneTile(Animator src, int tileX, int tileY) {
            int w = Script.scale(512);
            int h = Script.scale(512);
            image = Image.createImage(w, h);
            Graphics g = image.getGraphics();
            if (src.frameWidth(0) == w * 28) {
                src.drawFrameTransformed(g, 0, -(tileX - 1) * w, -(tileY - 1) * h, 0);
            } else {
                if (tileX < 15) {
                    src.drawFrameTransformed(g, 0, -(tileX - 1) * w, -(tileY - 1) * h, 0);
                } else {
                    // right half reuses the left half, drawn with transform 2
                    src.drawFrameTransformed(g, 0, -(tileX - 15) * w, -(tileY - 1) * h, 2);
                }
            }
            row = tileY;
            col = tileX;
        }
    }

    private void initTutorial() {
        loading = true;
        loadProgress = 0;
        loadTotal = 1;

        tutorialSprite = new Animator(ResourceLoader.instance().loadFrames("tuto_", false), 0, 1, true, false, "tuto_");

        tickFrame();
        loading = false;
    }

    private static void releaseTutorialMenu() {
        tutorialSprite = null;
    }

    private static void releaseSettingsMenu() {
        characterSprite = null;
    }

    private void initInfoPages() {
        int rightKey;
        if (Mid.returnsToSplash) {
            rightKey = Mid.linkEnabled ? 2 : 9;
        } else if (Mid.confirmsExit) {
            rightKey = 7;
        } else {
            rightKey = 6;
        }

        int leftKey = 0;
        if (Mid.linkEnabled) {
            leftKey = 5;
        }

        setScene(subState, (byte) leftKey, (byte) rightKey, 0, true, false);
        int pageCount = Mid.pageCount + 1;
        loading = true;
        loadProgress = 0;
        loadTotal = 3;
        if (Mid.pagedInfo) {
            loadTotal += pageCount - 1;
        }

        tickFrame();
        sleepBriefly();

        infoPages = new Mid.InfoPage[pageCount];
        infoPages[pageCount - 1] = new Mid.InfoPage();
        infoPages[pageCount - 1].title = strings[12];
        if (!Mid.linkEnabled) {
            infoPages[pageCount - 1].body = replace(strings[13], "$MGINFOURL", Mid.infoUrl);
        } else {
            if (Mid.linkMode.equals("off")) {
                infoPages[pageCount - 1].body = strings[15];
            } else {
                infoPages[pageCount - 1].body = strings[14];
            }

            if (!Mid.shortInfo) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(infoPages[pageCount - 1].body).append(strings[16]);
                infoPages[pageCount - 1].body = buffer.toString();
            }

            infoPages[pageCount - 1].body = infoPages[pageCount - 1].body + strings[17];
        }

        infoPages[pageCount - 1].url = Mid.infoUrl;
        tickFrame();

        for (int i = 0; i < pageCount - 1; ++i) {
            infoPages[i] = Mid.getInfoPage(i);
            tickFrame();
        }

        gridPanel = null;
        gridPanel = new GridEffect(Mid.screenWidth >> 1, Mid.screenHeight * 52 / 100, Mid.screenWidth, GameConfig.infoBoxHeight, false);
        infoPageIndex = 0;

        sleepBriefly();

        tickFrame();
        loading = false;
    }

    private static void sleepBriefly() {
        try {
            Thread.sleep(250L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private static int[] newIntArray(int size, int value) {
        int[] arr = new int[size];
        for (int i = 0; i < size; i++) arr[i] = value;
        return arr;
    }

    public static void setScene(int scene, byte leftKey, byte rightKey, int layout, boolean withPanel, boolean saveState) {
        softKeyState = 0;
        keyQueue.clear();
        releaseAllKeys();

        if (scene == 0) sceneStackTop = -1;
        // Save current state on stack if requested
        if (saveState) pushSceneState();

        subState = scene;
        leftSoftKey = leftKey;
        rightSoftKey = rightKey;
        sceneLayout = layout;
        sceneWithPanel = withPanel;

        if (layout != 5) {

            if (scene >= 0) {
                buildSceneRows(layout, withPanel);
                setupSceneList(layout);
            }
        }
    }

    private static void setupSceneList(int layout) {
        switch (layout) {
            case 5:
                codes = null;
                PageList.layout = layout;
                return;
            case 7:
                PageList.setup(layout, bounds, newIntArray(codes.length, fonts[1].size), GameConfig.fontRowSpacing, 1, 0, 0, 0);
                break;
            case 10:
                PageList.setup(layout, bounds, newIntArray(codes.length, fonts[0].size), GameConfig.itemRowSpacing, 1, 0, 0, 0);
                break;
            case 12:
                PageList.setup(layout, bounds, newIntArray(codes.length, GameConfig.buttonRowHeight), GameConfig.rowSpacing >> 1, 1, 0, 0, 0);
                break;
            case 8:
                PageList.setup(layout, bounds, newIntArray(codes.length, GameConfig.titleRowHeight), GameConfig.rowSpacing, 0, 1, 0, 0);
                break;
            case 13:
            case 14:
                PageList.setup(layout, bounds, newIntArray(codes.length, GameConfig.panelRowHeight), GameConfig.rowSpacing, 0, 1, 0, 0);
                break;
            case 11:
                PageList.setup(layout, bounds, newIntArray(codes.length, GameConfig.resultRowHeight), GameConfig.rowSpacing, 0, 1, 0, 0);
                break;
            case 4:
                PageList.setup(layout, bounds, newIntArray(codes.length, GameConfig.levelRowHeight), GameConfig.rowSpacing, 0, 0, 0, 0);
                // Select the first of the 18 entries whose state is 1
                int firstCollected = -1;
                for (int m = 0; m < 18; m++) {
                    if (stageStatus[m] == 1) {
                        firstCollected = m;
                        break;
                    }
                }
                if (firstCollected != -1) {
                    PageList.firstVisible = firstCollected;
                    PageList.lastVisible = firstCollected;
                    PageList.setSelected(firstCollected);
                } else {
                    PageList.setSelected(17);
                }
                cameraX = 0;
                cameraY = 0;
                targetX = -1;
                targetY = -1;
                return;
            case 3:
                PageList.setup(layout, bounds, newIntArray(codes.length, fonts[0].size), GameConfig.rowSpacing, 0, 1, 0, 0);
                return;
            default:
                PageList.setup(layout, bounds, newIntArray(codes.length, fonts[0].size), GameConfig.rowSpacing, 1, 0, 0, 0);
                break;
        }
    }

    private static void buildSceneRows(int layout, boolean withPanel) {
        if (layout == 3) {
            codes = new short[highScores[levelType].length];
        } else if (subState == 8) {
            int num;
            if (fastMode || easyMode) {
                num = levelBreaks.length - 1;
            } else {
                num = breakIndex;
            }
            codes = new short[levelBreaks[num] + 1];
            for (int i = 0; i < codes.length - 1; i++) codes[i] = (short) (86 + i * 2 + 0);
            codes[codes.length - 1] = 68;
        } else if (subState == 10) {
            codes = new short[13];
            for (int i = 0; i < 13; i++) codes[i] = (short) (186 + i);
        } else if (subState == 14) {
            codes = new short[11];
            for (int i = 0; i < 11; i++) codes[i] = (short) (171 + i);
        } else if (subState == 11) {
            codes = new short[9];
            for (int i = 0; i < 9; i++) codes[i] = (short) (142 + i);
        } else if (subState == 12) {
            codes = new short[12];
            for (int i = 0; i < 12; i++) codes[i] = (short) (152 + i);
        } else if (subState == 19) {
            codes = new short[8];
            for (int i = 0; i < 8; i++) codes[i] = (short) (235 + i);
        } else if (subState == 20) {
            codes = new short[4];
            for (int i = 0; i < 4; i++) codes[i] = (short) (248 + i);
        } else if (subState == 21) {
            codes = new short[10];
            for (int i = 0; i < codes.length; i++) codes[i] = (short) (48 + i);
        } else {
            codes = sceneRowCodes[subState];
        }

        switch (subState) {
            case 8: {
                bounds[0] = 0;
                bounds[1] = 0;
                bounds[2] = Mid.screenWidth;
                bounds[3] = GameConfig.creditsTop + GameConfig.creditsBottom + (fonts[1].size << 1);
                break;
            }
            case 10:
            case 19: {
                bounds[0] = 0;
                bounds[1] = GameConfig.listY;
                bounds[2] = Mid.screenWidth;
                bounds[3] = GameConfig.listHeight;
                break;
            }
            case 14: {
                bounds[0] = 0;
                bounds[1] = GameConfig.dialogBoxY;
                bounds[2] = Mid.screenWidth;
                bounds[3] = GameConfig.dialogBoxHeight;
                break;
            }
            case 17: {
                bounds[0] = GameConfig.boxMargin;
                bounds[1] = GameConfig.boxY;
                bounds[2] = Mid.screenWidth - (GameConfig.boxMargin << 1);
                bounds[3] = GameConfig.boxHeight;
                break;
            }
            default: {
                bounds[0] = GameConfig.listX;
                bounds[1] = GameConfig.listY;
                bounds[2] = GameConfig.listWidth;
                bounds[3] = GameConfig.listHeight;
                break;
            }
        }

        if (withPanel) {
            gridPanel = null;
            if (subState == 8) {
                gridPanel = new GridEffect(Mid.screenWidth >> 1, Mid.screenHeight >> 1, boardWidth, boardHeight, false);
            } else {
                gridPanel = new GridEffect(
                        bounds[0] + (bounds[2] >> 1),
                        bounds[1] + (bounds[3] >> 1),
                        bounds[2], bounds[3], false
                );
            }
        }
    }

    private static void pushSceneState() {

        if (sceneStackTop >= 10) {
            return;
        }
        sceneStackTop++;
        int r = sceneStackTop * 6;
        sceneStack[r++] = subState;
        sceneStack[r++] = PageList.layout;
        sceneStack[r++] = leftSoftKey;
        sceneStack[r++] = rightSoftKey;
        sceneStack[r++] = PageList.selected;
        sceneStack[r++] = sceneWithPanel ? 1 : 0;
    }


    private static void popSceneState() {
        int r = sceneStackTop * 6;
        subState = sceneStack[r++];
        int layout = sceneStack[r++];
        byte leftKey = (byte) sceneStack[r++];
        byte rightKey = (byte) sceneStack[r++];
        int selected = sceneStack[r++];
        int withPanel = sceneStack[r++];
        sceneStackTop--;
        setScene(subState, leftKey, rightKey, layout, withPanel != 0, false);
        PageList.setSelected(selected);
        releaseAllKeys();
    }

    private static void markLooping(byte key) {
        loopingTracks[key] = true;
    }

    public static void clearLoopingTracks() {
        Resources.audio();
        Resources.stopAll();
        for (int i = 0; i < 6; i++) {
            loopingTracks[i] = false;
        }
    }

    public static void resumeLoopingTracks() {
        if (Mid.soundOn) {
            Resources.audio();
            Resources.stopAll();
            for (int i = 0; i < 6; i++) {
                if (loopingTracks[i]) {
                    Resources.audio().playClip(i, true);
                }
            }
        }
    }

    public static void playSound(byte clip, boolean stopOthers, boolean looping, boolean stopFirst) {
        try {
            if (!Mid.soundOn || clip == noTrack) {
                return;
            }
            if (looping) {
                markLooping(clip);
            }
            if (stopOthers) {
                Resources.audio();
                Resources.stopAll();
            }
            if (stopFirst) {
                Resources.audio();
                Resources.stopClip(clip);
            }
            Resources.audio().playClip(clip, looping);
        } catch (Exception e) {
            // Sound failures are ignored
        }
    }

    // =========================================================================
    //  Input dispatch
    // =========================================================================

    public final void keyPressed(int keyCode) {
        if (!loading && keysEnabled) {
            keyQueue.press(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        if (!loading && keysEnabled) {
            keyQueue.release(keyCode);
        }
    }

    /**
     * Processes the queued key events.
     */
    private void processKeyQueue() {
        if (keyQueue == null) return;
        if (!keysEnabled || loading) return;

        while (keyQueue.pending) {
            char c = keyQueue.nextChar();
            switch (keyQueue.kind) {
                case 1:
                    handleKeyRelease(c);
                    break;

                case 0:
                    handleCheatKey(c);
                    if (isBlockedKey(c)) return;
                    handleSceneKey(c);
                    break;

                default:
                    continue;
            }
            keyQueue.kind = -100;
        }
    }

    /**
     * '*' toggles the cheat menu; while it is on, '#', '0', '1' and '7' act.
     */
    public static void handleCheatKey(char c) {
        if (Mid.cheatsAllowed) {
            if (c == '*') cheatMode = !cheatMode;

            if (cheatMode) {
                switch (c) {
                    case '0':
                        if (subState != 21 && dialogBox == null && currentState != 0) {
                            previousState = currentState;
                            queuedState = 11;
                            currentState = 11;
                            debugUpgradeLevel = -1;
                            debugSkipLevel = false;
                            debugSwitchHero = false;
                            debugItem = -1;
                            debugCredits = 0;
                            languageChoice = Mid.languageIndex;
                            setScene(21, (byte) 0, (byte) 3, 15, true, true);
                        }
                        break;
                    case '1':
                        if (stepMode) {
                            stepMode = false;
                            stepsLeft = -1;
                        }
                        break;
                    case '7':
                        stepMode = true;
                        stepsLeft++;
                        break;
                    case '#':
                        flashEnabled = !flashEnabled;
                        break;
                }
            }
        }
    }

    /**
     * Routes released keys by the current state; only states 2 and 3 handle them.
     */
    public final void handleKeyRelease(char c) {
        switch (currentState) {
            case 2:
                handleMenuKeyRelease(c);
                break;
            case 3:
                handlePlayKeyRelease(c);
                break;
        }
    }

    /**
     * Maps a released key to its slot and releases that slot.
     */
    private static void handlePlayKeyRelease(char ch) {
        if (playPhase == 5) return;

        byte direction;
        if (ch == keyBindings[2] || ch == '\u0003') {
            direction = 2;
        } else if (ch == keyBindings[3] || ch == '\u0004') {
            direction = 3;
        } else if (ch == keyBindings[0] || ch == '\u0005') {
            direction = 0;
        } else if (ch == keyBindings[1] || ch == '\u0006') {
            direction = 1;
        } else {
            return;
        }
        releaseKey(direction);
    }

    /**
     * Handles released keys in state 2: releases all four direction slots on a direction or select key.
     */
    private static void handleMenuKeyRelease(char c) {
        if (gridPanel != null && !gridPanel.isScrolling()) return;

        PageList.clearKey();

        if (PageList.scrollMode == 1) {
            if (c == keyBindings[2] || c == keyBindings[3] || c == keyBindings[0]
                    || c == keyBindings[1] || c == keyBindings[4] || c == '\u0003'
                    || c == '\u0004' || c == '\u0005' || c == '\u0006' || c == '\u0002') {
                releaseKey((byte) 2);
                releaseKey((byte) 3);
                releaseKey((byte) 0);
                releaseKey((byte) 1);
                return;
            }
        }
    }

    /**
     * Routes pressed keys by the current state.
     */
    private void handleSceneKey(char c) {
        switch (currentState) {
            case 3:
                handlePlayKeyPress(c);
                return;

            case 5:
                if (c != '\0' && c != '\u0001') return;
                keysEnabled = false;
                if (levelType == 1) {
                    int savedCash = credits;
                    int savedHero = characterIndex;
                    loadData(1);
                    characterIndex = savedHero == characterIndex ? characterIndex : savedHero;
                    credits = savedCash;
                    saveData(1);
                    resetSelection();
                }
                saveData(3);
                if (c == '\0') {
                    switch (levelType) {
                        case 0:
                            loadData(1);
                            score = 0;
                            lives = 2;
                            subState = 8;
                            currentLevel = savedCursor * 3;
                            clearLoopingTracks();
                            saveData(1);
                            reset();
                            break;
                        case 1:
                            clearLoopingTracks();
                            resetEndless();
                            reset();
                            loadData(1);
                            break;
                        case 2:
                            score = 0;
                            lives = 2;
                            reset();
                            break;
                    }
                } else {
                    queueState((byte) 2);
                    if (Mid.soundOn) playSound(menuMusic, true, true, false);
                    setScene(0, (byte) 1, (byte) 0, 0, true, false);
                }
                keysEnabled = true;
                return;

            case 6:
                if (c != '\0') {
                    return;
                }
                if (levelType == 1) {
                    int savedCash = credits;
                    loadData(1);
                    credits = savedCash;
                } else {
                    forceAdvance = true;
                }
                queueState((byte) 2);
                setScene(0, (byte) 1, (byte) 0, 0, true, false);
                saveData(1);
                return;

            case 8:
                if (c == '\0') {
                    if (tutorialPage == 6) {
                        tutorialSeen = true;
                        saveData(1);
                        queueState((byte) 3);
                        resetSelection();
                    } else {
                        tutorialPage = Math.min(6, tutorialPage + 1);
                    }
                } else if (c == '\u0001') {
                    if (tutorialPage == 0) {
                        showStageSelect();
                    } else {
                        tutorialPage = Math.max(0, tutorialPage - 1);
                    }
                }
                return;

            case 9:
                if (gridPanel != null && !gridPanel.isScrolling()) return;

                if (Mid.pagedInfo && (c == keyBindings[2] || c == '\u0003')) {
                    infoPageIndex = Math.max(0, infoPageIndex - 1);
                    return;
                }
                if (Mid.pagedInfo && (c == keyBindings[3] || c == '\u0004')) {
                    infoPageIndex = Math.min(infoPages.length - 1, infoPageIndex + 1);
                    return;
                }
                if (c == '\0') {
                    if (Mid.linkEnabled) {
                        try {
                            Resources.audio();
                            Resources.stopAll();
                            openUrl(infoPages[infoPageIndex].url);
                        } catch (Exception e) {
                            return;
                        }
                        return;
                    }
                } else if (c == '\u0001') {
                    if (Mid.returnsToMenu) {
                        queueState((byte) 2);
                        setScene(0, (byte) 1, (byte) 0, 0, true, false);
                    } else if (Mid.confirmsExit) {
                        int choice = PlayScreen.runScreen(
                                1, 1, strings[41].toCharArray(),
                                null, fonts[1], this,
                                (byte) 5, (byte) 6
                        );
                        if (choice == 1) {
                            loopRunning = false;
                        } else {
                            queueState((byte) 2);
                            setScene(0, (byte) 1, (byte) 0, 0, true, false);
                        }
                    } else if (Mid.returnsToSplash) {
                        queueState((byte) 1);
                        setScene(subState, (byte) 0, (byte) 0, 0, false, false);
                    }
                    if (queuedState == 2 && subState == 0) {
                        for (int i = 0; i < sceneRowCodes[0].length; i++) {
                            if (sceneRowCodes[0][i] == 12) {
                                PageList.setSelected(i);
                                break;
                            }
                        }
                    }
                    return;
                }
                return;

            case 1:
                if (c == '\u0002') {
                    queueState((byte) 2);
                    return;
                }
                return;

            case 2:
                handleKeyPress(c);
                return;

            case 11:
                handleDebugMenuKey(c);
                return;

            case 0:
            case 4:
                return;

            default:
                return;
        }
    }

    /*
     * Draws every frame of the game onto a MIDP Canvas from static state that other classes fill in
     * and change. paint delegates to paintScene, then adds debug markers and a counter that refreshes
     * once per second. paintScene picks exactly one painter through a priority chain: black until
     * loopRunning, then a progress bar while loading, then activeScreen, then dialogBox, then a switch
     * on currentState. That switch only runs once queuedState equals currentState. List screens go through
     * paintItemList, which hands each visible row to a painter chosen by PageList.layout. updateLoading
     * is separate from painting and starts the one-time preload.
     */

    /**
     * Runs the preload at most once: loadRequested latches after the sound preload (Resources.loadAll)
     * and keyQueue.reset. The preload needs no active screen, loaded strings, and a currentState other
     * than 0 or 10. In mode 1 it also builds buttonSprite from the "ui" resource.
     */
    private static void updateLoading() {
        if (activeScreen == null && strings != null && !loadRequested
                && currentState != 10
                && currentState != 0) {
            Resources.audio();
            Resources.loadAll();
            keyQueue.reset();
            loadRequested = true;

            if (currentState == 1) {
                buttonSprite = new Animator(ResourceLoader.instance()
                        .loadFrames("ui", false), 0, 1, true, false,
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
     * block goes at the top left, and a green 3-cell strip goes at the top right while shotGroups is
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
            if (shotGroups != null && shotGroups.size() > 0) {
                g.setColor(0xff00);
                g.fillRect(Mid.screenWidth - w * 3, 0, w * 3, h);
            }
        }
        if (godMode) {
            g.setColor(0xff00);
            g.fillRect(0, 0, w, h);
        }

        // frame rate display, refreshed once per second
        if (fonts != null && cheatMode
                && fonts[1] != null) {

            // The elapsed time uses the frameTime stored on the previous call, so it trails by
            // one frame. The box width scales with the screen: 40 * 240 / 240 gives 40 px on a
            // 240-wide screen, centred at x = 100.
            accumulatedClock = frameTime - frameStartTime;
            frameTime = System.currentTimeMillis();
            int counterWidth = 40 * Mid.screenWidth / 240;
            int counterHeight = fonts[1].height;
            g.setColor(0xff0000);
            g.fillRect((Mid.screenWidth - counterWidth) >> 1, 0, counterWidth, counterHeight);
            // When a window closes, the count gathered during it is drawn once and saved in
            // frameCount, and updateCount moves to lastUpdateCount. Until the next window closes, the saved pair
            // is drawn instead.
            if (accumulatedClock >= 1000) {
                g.setColor(0xff00ff);
                g.fillRect((Mid.screenWidth - counterWidth) >> 1, 0, counterWidth, counterHeight);
                fonts[1].drawString(g, new StringBuffer().append(paintCount)
                        .append("").toString(), (Mid.screenWidth >> 1) - 20,
                        counterHeight, Graphics.BOTTOM | Graphics.HCENTER);
                lastUpdateCount = updateCount;
                frameCount = paintCount;
                paintCount = 0;
                updateCount = 0;

                frameStartTime = frameTime;
            } else {
                fonts[1].drawString(g, new StringBuffer().append(frameCount).append(
                        "").toString(), (Mid.screenWidth >> 1) - 20, counterHeight,
                        Graphics.BOTTOM | Graphics.HCENTER);

                fonts[1].drawString(g, new StringBuffer().append(lastUpdateCount)
                        .append("").toString(), (Mid.screenWidth >> 1) + 20,
                        counterHeight, Graphics.BOTTOM | Graphics.HCENTER);

            }
        }
    }

    /**
     * Each branch returns, so only one source paints per frame. drawButtons is reached only from
     * the currentState switch, and never for mode 12.
     */
    private void paintScene(Graphics g) {
        if (!loopRunning) {
            fillColorRect(g, 0, 0, Mid.screenWidth, Mid.screenHeight, 0xff000000);
            return;
        }
        if (loading) {
            if (loadTotal > 0 && loadProgress <= loadTotal && loadProgress >= 0) {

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
        // Nothing is drawn while a mode change has not yet been mirrored into queuedState, so a
        // half-set-up mode never paints.
        if (currentState != queuedState) {

            return;
        }

        if (creditsShown) {
            return;
        }

        switch (currentState) {
        case 0:
            paintTransition(g);
            break;
        case 1:
            paintSplash(g);
            break;
        case 2:
        case 11:
            paintMenuScene(g);
            break;
        case 3:
            paintGameplay(g);
            break;
        case 5:
            drawGameOver(g);
            break;
        case 6:
            drawMessage(g);
            break;
        case 8:
            drawTutorialPage(g);
            break;
        case 9:
            drawInfoPage(g);
            break;
        case 12:
            {
                // Mode 12 clears to black and fills the whole screen with strings[3]. It returns
                // early, so no buttons are drawn over it.
                g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);
                g.setColor(0x000000);
                g.fillRect(0, 0, Mid.screenWidth, Mid.screenHeight);
                fonts[0].drawTextBox(g, strings[3],
                        0, 0, Mid.screenWidth, Mid.screenHeight,
                        Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
        default:
            break;
        }
        drawButtons(g, leftSoftKey, rightSoftKey);

    }

    /**
     * Fills the screen with a colour built from splashHue, centres splashImages[orientation],
     * and places strings[1] three quarters of the way down.
     */
    private static void paintSplash(Graphics g) {
        g.setColor(MathUtil.color(splashHue, 100,
                100));
        g.fillRect(0, 0, Mid.screenWidth, Mid.screenHeight);
        g.drawImage(splashImages[orientation],
                Mid.screenWidth >> 1, Mid.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        fonts[0].drawTextBox(g,
                strings[1], 0, Mid.screenHeight * 3 / 4,
                Mid.screenWidth, Mid.screenHeight, Graphics.TOP | Graphics.HCENTER);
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
     * sceneRowCodes[16][levelType], 2 uses Mid.titles, and any other value indexes strings through
     * sceneTitleIds. The list is painted only when gridPanel is absent or scrolling.
     */
    private final void paintMenuScene(Graphics g) {
        drawBoard(g);

        g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);
        if (subState == 5) {
            drawStatusBar(g,
                    GameConfig.titleY);
            fonts[0].drawString(g,
                    strings[sceneRowCodes[16][levelType]],
                    Mid.screenWidth >> 1, GameConfig.titleY,
                    Graphics.TOP | Graphics.HCENTER);
        } else if (subState == 2) {
            drawStatusBar(g,
                    GameConfig.titleY);
            // A negative selection falls back to the first title instead of indexing out of range.
            int index = PageList.selected >= 0 ? PageList.selected : 0;
            fonts[0].drawString(g,
                    Mid.titles[index],
                    Mid.screenWidth >> 1, GameConfig.titleY,
                    Graphics.TOP | Graphics.HCENTER);
        } else {
            drawStatusBar(g,
                    GameConfig.titleY);
            fonts[0].drawString(g,
                    strings[sceneTitleIds[subState]],
                    Mid.screenWidth >> 1, GameConfig.titleY,
                    Graphics.TOP | Graphics.HCENTER);
        }
        if (gridPanel == null || gridPanel.isScrolling()) {
            paintItemList(g);
        }
    }

    /**
     * The Script buffer is drawn first as the backdrop; every playPhase branch paints on top of
     * it.
     */
    private void paintGameplay(Graphics g) {
        Script.drawBuffer(g, 0, 0);

        switch (playPhase) {
        case 0: {
            int dialogWidth = GameConfig.fieldWidth;
            int dialogHeight = GameConfig.fieldHeight;
            // Mode 0 shows the intro panel. The page is currentLevel % 3 + 1, so currentLevel =
            // 4 gives "(2/3)". The heading is strings[86 + 2 * cursorIndex], so cursorIndex 5
            // reads strings[96]. Index 17 only has two pages.
            int pageCount = 3;
            if (cursorIndex == 17) {
                pageCount = 2;
            }
            if (gridPanel != null) {
                gridPanel.paint(g);
                if (gridPanel.isScrolling()) {
                    if (levelType == 0) {
                        // A side effect of painting: while page 3 of entry 16 is on screen, the
                        // player's weapon slot is set to 1 on every frame.
                        if (cursorIndex == 16 && currentLevel % 3 + 1 == 3) {
                            player.slot = 1;
                        }
                        fonts[0].drawString(g, strings[86 + (cursorIndex << 1)],
                                GameConfig.fieldX + (dialogWidth >> 1),
                                GameConfig.fieldY + dialogHeight * 3 / 10, Graphics.HCENTER | Graphics.VCENTER);
                        int page = currentLevel % 3 + 1;
                        fonts[0].drawString(g,
                                new StringBuffer().append("(").append(page).append("/").append(pageCount)
                                        .append(")").toString(),
                                GameConfig.fieldX + (dialogWidth >> 1),
                                GameConfig.fieldY + dialogHeight * 4 / 10, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        fonts[0].drawString(g, strings[59],
                                GameConfig.fieldX + (dialogWidth >> 1),
                                GameConfig.fieldY + dialogHeight * 3 / 10, Graphics.HCENTER | Graphics.VCENTER);
                        fonts[1].drawTextBox(g, strings[85],
                                GameConfig.fieldX + dialogWidth * 5 / 100,
                                GameConfig.fieldY + dialogHeight * 3 / 10,
                                dialogWidth * 9 / 10, dialogHeight * 3 / 10, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (showGrid) {
                        int fontHeight = fonts[0].height;
                        g.drawRect(GameConfig.fieldX,
                                GameConfig.fieldY + dialogHeight * 65 / 100 - fontHeight,
                                GameConfig.fieldWidth, fontHeight << 1);
                    }
                    // blinking prompt
                    if (now / 200L % 2L == 0L) {
                        int fontHeight = fonts[0].height;
                        fonts[0].drawTextBox(g, strings[1], GameConfig.fieldX,
                                GameConfig.fieldY + dialogHeight * 65 / 100 - fontHeight,
                                GameConfig.fieldWidth, fontHeight << 1, Graphics.HCENTER | Graphics.VCENTER);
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

            drawPlatforms(g);

            int a = 0;
            Actor actor = null;
            // shotGroups holds one Vector per group. Each element is cast to Actor, so it must be one.
            // Hidden ones are skipped.
            for (int m = 0; m < shotGroups.size(); m++) {
                Vector group = (Vector) shotGroups.elementAt(m);
                for (int j = 0; j < group.size(); j++) {

                    actor = (Actor) group.elementAt(j);

                    if (actor.alive) {

                        actor.paint(g);
                    }

                }
            }

            player.paint(g);

            if (Bonus.isVisible()) {

                for (int j = 0; j < bubbles.size(); j++) {

                    ((Bonus) bubbles.elementAt(j)).paint(g);

                }
            }
            if (showGrid) {
                EffectEntry hiddenItem = null;
                for (int m = 0; m < hiddenItems.size(); m++) {

                    hiddenItem = (EffectEntry) hiddenItems.elementAt(m);

                    g.setColor(0xff00ff);
                    // Each analysed cell is outlined one pixel short of a scaled 512-unit cell, so
                    // the outlines of neighbouring cells do not overlap.
                    g.drawRect(Script.scale(hiddenItem.x * 512),
                            Script.scale(hiddenItem.y * 512),
                            Script.scale(512) - 1,
                            Script.scale(512) - 1);

                }
            }

            for (int j = 0; j < droppedItems.size(); j++) {

                ((Trap) droppedItems.elementAt(j)).draw(g);

            }

            // The clip is reset so enemies are not cut off by a clip left by trap drawing.
            g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);
            for (int j = 0; j < enemies.size(); j++) {

                ((Enemy) enemies.elementAt(j)).draw(g);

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
                                Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        fonts[1]
                                .drawString(g, new StringBuffer()
                                        .append(effect[0]).append("")
                                        .toString(), Script
                                        .scaledX(effect[1]), Script
                                        .scaledY(effect[2]),
                                        Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            }
            Vector events = player.events;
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
                                GameConfig.fieldX + (GameConfig.fieldWidth >> 1),
                                GameConfig.fieldY + (GameConfig.fieldHeight >> 1),
                                Graphics.HCENTER | Graphics.VCENTER);

                        Bonus.setVisible(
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
            player.paint(g);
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
                    Mid.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            g.drawRGB(frameBuffer, 0, bufferWidth, bufferLeft,
                    bufferTop, bufferWidth, bufferHeight, true);
            break;
        }
        case 2:
        case 4: {
            g.drawImage(background, Mid.screenWidth >> 1,
                    Mid.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            break;
        }
        case 3: {
            g.drawImage(background, Mid.screenWidth >> 1,
                    Mid.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            // Two rings are drawn: the second starts 150 ms after animStart with a -10 argument.
            // The 70-pixel overlays are offset by 35 so they are centred on bufferLeft + halfBufferWidth,
            // bufferTop + halfBufferHeight. For example, at 200 ms elapsed the first overlay is gone and
            // the second shows, because 50 < 100.
            drawRing(g, 0, now, 0);

            if (now - animStart < 150) {
                g.drawRGB(glowTiles[0], 0, 70, bufferLeft
                        + halfBufferWidth - 35, bufferTop + halfBufferHeight - 35,
                        70, 70, true);
            }
            if (now - animStart > 150) {

                drawRing(g, 1, now - 150, -10);

                if (now - 150 - animStart < 100) {
                    g.drawRGB(glowTiles[1], 0, 70, bufferLeft
                            + halfBufferWidth - 35, bufferTop + halfBufferHeight - 35,
                            70, 70, true);
                }

            }
            break;
        }
        }

        animating = true;

    }

    /**
     * Rows run from PageList.firstVisible to lastVisible, starting at getCursorY and advancing by each row's
     * height. Modes 1 and 100 clip to the list box; the others clip only horizontally, with a
     * one-pixel inset. A row is highlighted only when the list is paged.
     */
    private void paintItemList(Graphics g) {

        int y = PageList.getCursorY();
        if (PageList.scrollMode == 1
                || PageList.scrollMode == 100) {
            g.setClip(PageList.left + 1, PageList.top,
                    PageList.width - 2, PageList.viewHeight);
        } else {

            g.setClip(PageList.left + 1, 0, PageList.width - 2,
                    Mid.screenHeight);
        }
        for (int i = PageList.firstVisible; i <= PageList.lastVisible; i++) {
            paintListItem(g, i, y, PageList.paged ? (i == PageList.selected) : false);
            if (showGrid) {
                g.drawRect(0, y, Mid.screenWidth, PageList.itemHeights[i]);
            }
            y += PageList.getItemHeight(i);
        }
        if (showGrid) {
            g.setColor(0xff0000);
            g.drawRect(PageList.left, PageList.top, PageList.width,
                    PageList.viewHeight);
        }
        paintListOverlay(g);
        // subState 7 restores the full clip before the arrows are drawn.
        if (subState == 7) {
            g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);
        }
        if (PageList.overflows) {
            if (subState != 8) {
                PageList.paint(g, GameConfig.arrowColor);
            } else {
                // In subState 8 the arrows become left and right wipes tied to the codes range.
                // With 5 codes and selection 4, only the left one appears.
                if (PageList.selected > 0) {
                    fillArrow(g, GameConfig.arrowInset,
                            Mid.screenHeight >> 1, GameConfig.arrowColor,
                            (byte) 1, GameConfig.arrowHeight);
                }
                if (PageList.selected < codes.length - 1) {
                    fillArrow(g, Mid.screenWidth
                            - GameConfig.arrowInset, Mid.screenHeight >> 1,
                            GameConfig.arrowColor, (byte) 0,
                            GameConfig.arrowHeight);
                }
            }
        }
    }

    private void paintListOverlay(Graphics g) {
        // Only list type 12 draws an overlay.
        switch (PageList.layout) {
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
        switch (keyEditMode) {
        case 0: {
            break;
        }
        case 1: {
            if (tryCooldown(200, 1)) {
                fonts[1].drawTextBox(g,
                        new StringBuffer().append(strings[78]).append(
                                strings[codes[PageList.selected]]).toString(),
                        GameConfig.hintX, GameConfig.hintY
                                + GameConfig.hintOffset, Mid.screenWidth
                                - (GameConfig.hintX << 1),
                        GameConfig.hintHeight, Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
        }
        case 2: {

            fonts[1].drawTextBox(g,
                    strings[80], GameConfig.hintX,
                    GameConfig.hintY + GameConfig.hintOffset, Mid.screenWidth
                            - (GameConfig.hintX << 1),
                    GameConfig.hintHeight, Graphics.HCENTER | Graphics.VCENTER);
            break;
        }
        }

    }

    private void paintListItem(Graphics g, int index, int y,
            boolean highlighted) {
        // Type 13 has no break and draws exactly like type 7. Types not listed draw nothing.
        switch (PageList.layout) {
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
                        Mid.screenHeight - 90, Graphics.HCENTER | Graphics.VCENTER);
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

            paintDebugRow(g, index, y, highlighted);

            break;
        }
        }

    }

    /**
     * Row indices 0 to 9 map to cases 48 to 57. Values are right-aligned at listWidth - listWidth
     * / 16, which is 225 for a width of 240, anchored TOP | RIGHT.
     * A flag is shown as a square half a font height wide, green when on and red when off.
     */
    private static void paintDebugRow(Graphics g, int index, int y,
            boolean highlighted) {
        int height = 0, iconX = 0;
        if (highlighted) {
            drawStatusBar(g, y);
        }
        // each row shows its option's current value at the right edge
        switch (index + 48) {
        case 48: {

            g.setColor(godMode ? 0xff00 : 0xff0000);
            height = fonts[0].height >> 1;
            g
                    .fillRect(
                            (GameConfig.listWidth - (GameConfig.listWidth >> 4))
                                    - height, y + (height >> 1), height, height);

            break;
        }
        case 49: {

            fonts[0].drawString(g, new StringBuffer()
                    .append(debugUpgradeLevel).append("").toString(),
                    (GameConfig.listWidth - (GameConfig.listWidth >> 4)), y, Graphics.TOP | Graphics.RIGHT);

            break;
        }
        case 50: {

            g.setColor(debugSkipLevel ? 0xff00 : 0xff0000);
            height = fonts[0].height >> 1;
            g
                    .fillRect(
                            (GameConfig.listWidth - (GameConfig.listWidth >> 4))
                                    - height, y + (height >> 1), height, height);

            break;
        }
        case 51: {

            g.setColor(debugSwitchHero ? 0xff00 : 0xff0000);
            height = fonts[0].height >> 1;
            g
                    .fillRect(
                            (GameConfig.listWidth - (GameConfig.listWidth >> 4))
                                    - height, y + (height >> 1), height, height);

            break;
        }
        case 52: {

            g.setColor(fastMode ? 0xff00 : 0xff0000);
            height = fonts[0].height >> 1;
            g
                    .fillRect(
                            (GameConfig.listWidth - (GameConfig.listWidth >> 4))
                                    - height, y + (height >> 1), height, height);

            break;
        }
        case 53: {

            // A negative debugItem prints "-1" rather than drawing an itemSprite frame.
            if (debugItem >= 0) {
                iconX = (GameConfig.listWidth - (GameConfig.listWidth >> 4))
                        - (itemSprite.frameWidth(debugItem) >> 1);
                itemSprite.drawAnimated(g, debugItem, now, iconX, y
                        + (itemSprite.frameHeight(debugItem) * 3 >> 1), 0,
                        true);
            } else {
                fonts[0].drawString(g, "-1",
                        (GameConfig.listWidth - (GameConfig.listWidth >> 4)),
                        y, Graphics.TOP | Graphics.RIGHT);
            }

            break;
        }
        case 54: {

            fonts[0].drawString(g, Mid.names[languageChoice],
                    (GameConfig.listWidth - (GameConfig.listWidth >> 4)),
                    y, Graphics.TOP | Graphics.RIGHT);

            break;
        }
        case 55: {

            fonts[0]
                    .drawString(g, new StringBuffer().append(debugCredits).append("")
                            .toString(),
                            (GameConfig.listWidth - (GameConfig.listWidth >> 4)),
                            y, Graphics.TOP | Graphics.RIGHT);

            break;
        }
        case 56: {

            g.setColor(easyMode ? 0xff00 : 0xff0000);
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
                GameConfig.listWidth >> 4, y, Graphics.TOP | Graphics.LEFT);

    }
}
