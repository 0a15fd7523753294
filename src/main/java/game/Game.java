/*
 * Holds the game's shared state and its full-screen drawing surface, with almost every field
 * static so other classes read and write the same values directly. The constructor measures the
 * screen, derives the orientation and layout, resets the timer slots and enters the first state.
 * Asset handling comes in load and release pairs: menu-side images (loadGameImages /
 * unloadGameImages, guarded by assetsLoaded), fonts, and per-level data and sprites (loadLevel and
 * loadBlockSprites, undone by releaseLevel). While loading is true, tickFrame advances fadeStep
 * and forces a synchronous repaint, so long loads redraw between steps. A small set of timer slots
 * keeps a recency order: the newest slot ranks 1 and older slots count upward.
 */
package game;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import game.playw.pang.Mid;
import game.playw.pang.Mid$1;

public final class Game extends Canvas {
    public static Script nextState = null;
    public static LevelData sceneData = null;
    public static int menuSelection = 0;
    public static World world;
    public static Vector objectList;
    public static Vector effectList;
    public static Vector itemList;
    public static Vector shotList;
    public static Vector cachedScenes = null;
    public static Vector particleList;
    public static Vector bonusList;
    public static Vector removeList;
    public static Animator[] buttons = null;
    public static Animator gunSprite = null;
    public static Animator achievementSprite = null;
    public static Animator hud = null;
    public static Animator playerSprite = null;
    public static Animator shieldSprite = null;
    public static Animator[] hudSprites = null;
    public static Animator backgroundSprite = null;
    public static Animator blocksSprite = null;
    public static Animator frameSprite = null;
    public static Animator animator = null;
    public static Animator[] ballSprites = null;
    public static Animator cursorIcon = null;
    public static Animator[] ballFxSprites = null;
    public static Animator[] arrowIcons = null;
    public static Animator dialogPanel = null;
    public static Animator backSprite = null;
    public static Animator hudSprite = null;
    public static Animator overlaySprite = null;
    public static int playMode = 0;
    public static int difficulty2 = 1;
    public static int lives;
    public static int stageIndex;
    public static int bonus;
    public static int combo;
    // 0 when the screen is taller than wide, 1 otherwise
    public static int orientation;
    /**
     * Per-level counters. allocateArrays replaces these with zeroed arrays; loadBlockSprites sizes
     * its buttons array from ballUnlockCounts.
     */
    public static int[] ballUnlockCounts;
    public static int[] blockTypeCounts;
    public static int[] blockStates;
    public static Panel leftPanel = null;
    public static Panel rightPanel = null;
    public static byte currentScreen = -1;
    public static byte previousScreen = -1;
    public static byte nextScreen = -1;
    public static int subState = 0;
    public static byte difficulty3 = 0;
    public static boolean paused = false;
    public static byte menuState = 0;
    public static byte pendingState = -1;
    private int[] touchPos = new int[2];
    private int[] dirtyY = new int[2];
    public static int highlightColor = -16711936;
    /**
     * Two buffer slots; releaseImages2 drops the whole array together with frameBuffer and
     * background.
     */
    public static int[][] frameBuffers = new int[2][];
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
    public static int bgColor = -16777216;
    public static int colorText = -6951677;
    public static String[] texts = null;
    /**
     * Seven ascending level indices between 1 and 18; levelStars below holds one byte for each of
     * 18 levels.
     */
    public static final byte[] levelMarks = {1, 3, 7, 11, 15, 17, 18};
    public static final byte[] levelStars = new byte[18];
    public static int[] achievementProgress = new int[11];
    public static int currentLevel2 = 0;
    public static int maxLevel = 0;
    public static int unlockedLevel = 0;
    public static int selectedLevel = 0;
    public static boolean levelCompleted = false;
    public static boolean gameOver = false;
    public static int score = 0;
    public static int highlightIndex = -1;
    public static int coins = 0;
    public static int shopIndex = 0;
    public static int itemIndex = 0;
    public static long playTime = 0L;
    public static long levelTime = 0L;
    public static long bestTime = 0L;
    public static int selectedItem = -1;
    public static int scrollOffset = 0;
    public static int itemCount;
    /**
     * The price triple 2, 5, 10 repeated twelve times, giving 36 entries.
     */
    public static int[] costs = {2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10,
            2, 5, 10, 2, 5, 10, 2, 5, 10};
    public static int[] ballCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Each row is {done flag, progress, target, fourth value}; advanceUpgrade moves progress
     * toward target and sets the flag once they match. Rows 6 to 8 have score targets that are
     * reached in one jump.
     */
    public static int[][] upgradeTable = {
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
    public static byte achievementIndex = -1;
    public static byte soundMode;
    public static byte musicMode;
    public static byte vibrationMode;
    public static byte languageIndex;
    public static boolean[] unlockedFlags = new boolean[6];
    public static Image boardImage = null;
    public static int ammo;
    public static int health;
    public static Image pointImage = null;
    public static Image bgImage = null;
    public static Image finishImage = null;
    public static Image cursorImage = null;
    public static int mapX;
    public static int mapY;
    public static int mapScrollX;
    public static int mapScrollY;
    public static Animator popupSprite = null;
    public static GridEffect assets = null;
    public static final String[] fontNames = {"bigfont", "smallfont"};
    public static final int[] fontIndices = {0, 1};
    public static TextFont[] fonts = null;
    public static int levelType;
    public static int[][] levelLayouts = (int[][]) null;
    /**
     * One entry per level index, read with currentLevel2; the values 0 to 2 pick which slot of the
     * ball, ball-effect and hexagon arrays loadBlockSprites fills.
     */
    public static final int[] ballTypes = {1, 0, 2, 0, 2, 1, 1, 2, 2, 0, 1, 2, 0, 1, 2, 1, 2, 1, 0, 2, 1, 1, 2, 2, 1, 2, 2, 0,
            1, 2, 1, 2, 1, 2, 2, 1, 0, 2, 1, 0, 2, 1, 0, 1, 2, 0, 1, 2, 1, 0, 2, 0, 1, 1};
    /**
     * Per-level frame number for the "blocks2" sheet, also indexed by currentLevel2.
     */
    public static final int[] blockStyles = {1, 0, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 2, 0, 1, 0, 1, 2, 2, 1, 2, 0, 1, 2, 1,
            2, 0, 2, 1, 0, 1, 2, 0, 2, 1, 0, 1, 0, 2, 0, 1, 2, 0, 2, 2, 2, 1, 0, 0, 0, 0};
    public static final int[] levelFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0};
    /**
     * Each entry is 2^n - 1 for n from 5 down to 1, so it keeps the lowest n bits of a value.
     */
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
    public static CharMap keyMap;
    public static boolean firstRun;
    /**
     * Recency ranks for five slots: 0 means inactive, 1 is the most recently marked and larger
     * numbers are older. clearTimers, loadTimer and stopTimer keep the active ranks contiguous
     * from 1.
     */
    public static int[] timerSlots;
    public static final char[] defaultChars;
    public static char[] digitBuffer;
    public static char[] charBuffer;
    public static byte inputMode;
    public static long lastKeyTime;
    /**
     * Set only by loadGameImages and cleared only by unloadGameImages, so repeated loads do no
     * work until an unload happens.
     */
    private boolean assetsLoaded;
    public static byte activeColor;
    public static byte colorIndex;
    public static int textOffset;
    public static boolean returnFlag;
    public static short[] spriteIds;
    public static short[][] spriteGroups;
    public static short[] codes;
    public static int[] levelBlocks;
    public static int activeBlock;
    public static Image[] icons;
    public static int[] bounds;
    public static int fadeStep;
    public static int fadeTarget;
    public static boolean loading;
    private Vector pendingEvents = null;
    public static int cursorX;
    public static final String[] recordStoreNames;
    public static int scrollX;
    public static int scrollY;
    public static int targetX;
    public static int targetY;
    public static long frameTime;
    public static long lastFrameTime;
    public static long frameDelta;
    public static int frameCounter;
    public static int fps;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    public boolean animating;
    public static boolean blinkFlag;
    public static boolean flashEnabled;
    public static long startTime;
    public static long pauseTime;
    public static long resumeTime;
    public static long elapsedTime;
    public static long bonusTime;
    public static long endTime;
    public static long timeLimit;
    public static boolean loadRequested;
    public boolean confirmed;
    public static Mid$1[] tieSlots;
    public static int tieIndex;
    private static Settings settings;
    public int charIndex;
    public static boolean cheatMode;
    public static boolean rightHeld;
    public static boolean cheatArmed;
    public static boolean showGrid;
    public static boolean fastMode;
    public static boolean easyMode;
    public static boolean confirmHeld;
    public static boolean autoPlay;
    public static int cheatProgress;
    public static int touchStartX;
    public static int touchStartY;
    public static int touchEndX;
    public static int touchEndY;
    public static boolean touchActive;
    public static boolean dragging;
    public static boolean tapped;
    public static boolean released;
    public static long touchTime;
    public static long releaseTime;
    public static int dragDistance;

    static {
        int[] offsets = {0, 5, 6, 10, 13, 17, 20, 21, 24, 28, 32, 35, 38, 41, 43, 46, 48, 52};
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
        keyMap = new CharMap( "0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#", false, 0 );
        firstRun = true;
        timerSlots = new int[]{0, 0, 0, 0, 0};
        defaultChars = new char[]{'2', '8', '4', '6', '5'};
        inputMode = 0;
        lastKeyTime = 0L;
        activeColor = 0;
        colorIndex = 0;
        spriteIds = new short[]{0, 7, 9, 8, 19, 11, 6, 24, 70, 140, 166, 141, 151, 63, 68, 6, 11, 69, 43, 234, 243, 47};
        // One sprite-id list per group, indexed by group number; empty arrays mark groups with no
        // ids, and group 2 reuses the menu list held by Mid.
        spriteGroups = new short[][]{{6, 7, 140, 12, 19, 22, 34}, {8, 9, 138}, Mid.menuSpriteIds, {29, 30}, {20, 21, 166, 234, 243},
                new short[0], {58, 59}, {25, 26, 19, 8, 27}, new short[0], {11, 151}, new short[0], new short[0],
                new short[0], {65, 64}, new short[0], {62, 61}, {58, 59}, {72, 73, 74, 75, 76, 77}, new short[0]};
        levelBlocks = new int[66];
        activeBlock = -1;
        icons = null;
        bounds = new int[4];
        fadeStep = 0;
        fadeTarget = 0;
        loading = false;
        cursorX = 0;
        recordStoreNames = new String[]{"hs197", "gd197", "st197", "ac197", "kb197"};
        scrollX = 0;
        scrollY = 0;
        targetX = 0;
        targetY = 0;
        frameTime = 0L;
        frameCounter = 0;
        fps = 0;
        areaWidth = 180;
        areaHeight = 240;
        blinkFlag = false;
        flashEnabled = false;
        startTime = 0L;
        pauseTime = 0L;
        resumeTime = 0L;
        elapsedTime = 0L;
        bonusTime = 0L;
        timeLimit = 3000L;
        loadRequested = false;
        tieSlots = null;
        tieIndex = 0;
        cheatMode = false;
        rightHeld = false;
        cheatArmed = false;
        showGrid = false;
        fastMode = false;
        easyMode = false;
        confirmHeld = false;
        autoPlay = false;
        cheatProgress = 0;
        touchStartX = -1;
        touchStartY = -1;
        touchEndX = -1;
        touchEndY = -1;
        touchActive = false;
        dragging = false;
        tapped = false;
        released = false;
        touchTime = 0L;
    }

    /**
     * Only acts while the row's done flag (column 0) is 0. For rows 6, 7 and 8, a score at or
     * above that row's target sets progress straight to it. Otherwise progress goes up by one,
     * capped at the target. Example: row 0 with progress 4 and target 5 goes to 5, equals the
     * target and sets the flag. Row 6 with score 30000 takes the else branch and goes from 0 to 1.
     * Once flagged, later calls change nothing.
     */
    public static void advanceUpgrade( int index ) {
        if ( upgradeTable[index][0] == 0 ) {
            if ( index == 6 && score >= 50000 ){
                upgradeTable[index][1] = 50000;
            }else if ( index == 7 && score >= 100000 ){
                upgradeTable[index][1] = 100000;
            }else if ( index == 8 && score >= 200000 ){
                upgradeTable[index][1] = 200000;
            }else{
                upgradeTable[index][1] = Math.min( upgradeTable[index][1] + 1, upgradeTable[index][2] );
            }
            if ( upgradeTable[index][1] == upgradeTable[index][2] )
                upgradeTable[index][0] = 1;
        }
    }

    public Game(){
        new Random();
        animating = false;
        confirmed = false;
        charIndex = 0;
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

        clearTimers();

        setState( (byte) 0 );
        del();
    }

    private void setFullScreen( boolean fullScreen ) {
        super.setFullScreenMode( fullScreen );
    }

    /**
     * Makes every slot inactive; findShortestTimer then returns -1.
     */
    public static final void clearTimers() {
        for ( int i = 0; i < timerSlots.length; i++ )
            timerSlots[i] = 0;
    }

    // Marks the slot as most recent (1) and ages every other active slot
    private static void loadTimer( byte index ) {
        // Example: ranks {1, 2, 0, 0, 0} with index 2 become {2, 3, 1, 0, 0}. If the marked slot
        // was already active, it is aged with the rest and then reset to 1, which can leave a gap
        // in the ranks.
        for ( int i = 0; i < timerSlots.length; i++ ) {
            if ( timerSlots[i] > 0 )
                ++timerSlots[i];
        }
        timerSlots[index] = 1;
    }

    public static final void stopTimer( byte index ) {
        int order;
        // Only an active slot is removed. Each slot ranked older than it moves up one so the ranks
        // stay contiguous. Example: {2, 3, 1, 0, 0} stopping index 0 (rank 2) gives {0, 2, 1, 0,
        // 0}.
        if ( ( order = timerSlots[index] ) > 0 ) {
            timerSlots[index] = 0;
            for ( int i = 0; i < timerSlots.length; i++ ) {
                if ( timerSlots[i] > order )
                    --timerSlots[i];
            }
        }
    }

    // Slot 4 takes priority; otherwise the most recently marked active slot
    public static final int findShortestTimer() {
        // The limit of 100 assumes ranks stay below 100, which holds with five slots. Returns -1
        // when no slot is active.
        int index = -1, minCountdown = 100;
        if (timerSlots[4] > 0)
            return 4;
        for ( int i = 0; i < timerSlots.length; i++ ) {
            if ( timerSlots[i] < minCountdown && timerSlots[i] > 0 ) {
                minCountdown = timerSlots[i];
                index = i;
            }
        }

        return index;
    }

    private void tickFrame() {
        // Only repaints during loading. serviceRepaints blocks until the paint finishes, so each
        // step of a long load appears on screen before the next resource is read.
        if ( loading ) {
            fadeStep++;
            repaint();
            serviceRepaints();
        }

        System.currentTimeMillis();
    }

    private static void loadZedImage() {
        // Sets loading, fadeTarget and fadeStep like the other loaders, but calls no tickFrame, so
        // no repaint happens during this load.
        loading = true;
        fadeTarget = 2;
        fadeStep = 0;

        background = ResourceLoader.instance().loadImage( "zed.png" );

        bufferHeight = background.getHeight();
        bufferWidth = background.getWidth();

        // Half the image width and half its height, kept for centring work elsewhere.
        cursorRow = bufferWidth >> 1;
        fadeOffsetY = bufferHeight >> 1;

        // Top-left corner that centres the image on screen. Example: a 240-wide screen and a
        // 100-wide image give 120 - 50 = 70; an image wider than the screen gives a negative
        // offset.
        centerX = ( Mid.screenWidth >> 1 ) - ( bufferWidth >> 1 );
        centerY = ( Mid.screenHeight >> 1 ) - ( bufferHeight >> 1 );
        loading = false;
    }

    private static void releaseImages2() {
        background = null;
        frameBuffers = null;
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
        // fadeTarget is set to 13 and fadeStep is reset, and every tickFrame below advances
        // fadeStep by one while loading is true.
        fadeTarget = 13;
        fadeStep = 0;
        tickFrame();
        achievementSprite = new Animator( ResourceLoader.instance().loadFrames( "achievements", false ), 0, 1, true, false, "achievements" );
        tickFrame();
        tickFrame();
        hudSprite = new Animator( ResourceLoader.instance().loadFrames( "ui", false ), 0, 1, true, false, "ui" );

        GridEffect.loadResources();

        boardImage = ResourceLoader.instance().loadImage( "map.png" );
        // The board image's width and height are stored in ammo and health.
        ammo = boardImage.getWidth();
        health = boardImage.getHeight();
        tickFrame();
        pointImage = ResourceLoader.instance().loadImage( "point.png" );
        tickFrame();

        cursorImage= ResourceLoader.instance().loadImage( "shop.png" );
        tickFrame();
        bgImage = ResourceLoader.instance().loadImage( "locked.png" );
        tickFrame();
        finishImage = ResourceLoader.instance().loadImage( "sship.png" );
        tickFrame();
        ballSprites = new Animator[2];
        arrowIcons = new Animator[1];
        // Two animators over the same "balls" sheet, fixed on frames 1 and 3. load() is called
        // once the frame is chosen.
        ballSprites[0] = new Animator( ResourceLoader.instance().loadFrames( "balls", false ), 0, 1, true, false );
        ballSprites[0].setFrame( 1 );
        ballSprites[0].load();
        ballSprites[1] = new Animator( ResourceLoader.instance().loadFrames( "balls", false ), 0, 1, true, false );
        ballSprites[1].setFrame( 3 );
        ballSprites[1].load();
        tickFrame();
        arrowIcons[0] = new Animator( ResourceLoader.instance().loadFrames( "hexagon", false ), 0, 1, true, false );
        arrowIcons[0].setFrame( 1 );
        arrowIcons[0].load();
        tickFrame();
        cursorIcon = new Animator( ResourceLoader.instance().loadFrames( "eballs", false ), 0, 1, true, false, "eballs" );
        tickFrame();

        buttons = new Animator[4];
        for ( int i = 0; i < buttons.length; i++ ) {
            // One animator per entry of GameConfig.creatureNames, for indices 0 to 3.
            buttons[i] = new Animator( ResourceLoader.instance().loadFrames( GameConfig.creatureNames[i], false ), 0, 1, true, false, GameConfig.creatureNames[i] );
        }
        tickFrame();
        hud = new Animator( ResourceLoader.instance().loadFrames( "items", false ), 0, 1, true, false, "items" );
        tickFrame();
        playerSprite = new Animator( ResourceLoader.instance().loadFrames( "player", false ), 0, 1, true, false, "player" );
        backSprite = new Animator( ResourceLoader.instance().loadFrames( "shop", false ), 0, 1, true, false, "shop" );
        tickFrame();

        // Set only after every resource is read, so a load that throws part way leaves
        // assetsLoaded false and a later call starts over.
        assetsLoaded = true;
        loading = false;
    }

    /**
     * Drops the references loadGameImages created and asks GridEffect to release its resources.
     * System.gc then gives the runtime a chance to reclaim the images before the next load. hud
     * and hudSprite are not cleared here.
     */
    private void unloadGameImages() {
        if ( assetsLoaded ) {
            boardImage = pointImage = bgImage = finishImage = cursorImage = null;
            playerSprite = backSprite = achievementSprite = null;
            ballSprites = null;
            cursorIcon = null;
            arrowIcons = null;
            buttons = null;
            assets = null;
            GridEffect.releaseResources();
            System.gc();
            assetsLoaded = false;
        }
    }

    private void loadMenuButtons() {
        // Two fonts built from fontNames, with size indices taken from fontIndices. A tickFrame
        // after each font keeps the loading screen updated.
        fonts = new TextFont[2];
        for ( int i = 0; i < fonts.length; i++ ) {
            fonts[i] = new TextFont( ResourceLoader.instance().loadFrames( fontNames[i], false ), 0, fontNames[i] );
            fonts[i].setSize( fontIndices[i] );
            fonts[i].load();
            tickFrame();
        }
        // The big font gets a line offset of -1 and the small font 0.
        fonts[0].lineOffset = -1;
        fonts[0].lineOffset = -1;
        fonts[1].lineOffset = 0;
        fonts[1].lineOffset = 0;
    }

    /**
     * Fresh zeroed arrays each time, so counts from an earlier level never carry over. Sizes: 15
     * block states and 5 entries for each count array.
     */
    private static void allocateArrays() {
        blockStates = new int[15];
        ballUnlockCounts = new int[5];
        blockTypeCounts = new int[5];
    }

    private static void loadBackground( int backgroundIndex ) {
        backgroundSprite = null;
        // Three backgrounds share one sheet. Index / 3 + 1 picks the sheet name and index % 3
        // picks the frame. Example: index 7 loads "bg3" at frame 1, and index 0 loads "bg1" at
        // frame 0.
        backgroundSprite = new Animator( ResourceLoader.instance().loadFrames( "bg" + ( ( backgroundIndex / 3 ) + 1 ), false ), 0, 1, true, false );
        backgroundSprite.setFrame( backgroundIndex % 3 );
    }

    /**
     * Resets the counters, then describes the level for LevelData: the "level" section for
     * currentLevel2, the "blocks" resource and "codes.bin". Next it loads the background and lets
     * a new Script render with the loadResources flag.
     */
    private void loadLevel( boolean loadResources ) {
        allocateArrays();
        sceneData = null;
        sceneData = new LevelData( (byte) 1, (byte) 1 );
        sceneData.addSection( "level", currentLevel2 );
        tickFrame();
        sceneData.addResource( 0, "blocks" );
        sceneData.addFile( 0, "codes.bin" );
        tickFrame();
        // Levels of type 1 always use background 0; other types use the current level number.
        loadBackground(levelType==1?0:currentLevel2);
        tickFrame();
        nextState = new Script();
        nextState.render( loadResources );
        // The background sprite is released right after Script.render, so it is held only while
        // the scene is built.
        backgroundSprite = null;
    }

    private void loadBlockSprites() {
        blocksSprite = new Animator( ResourceLoader.instance().loadFrames( "blocks2", false ), 0, 1, true, false );
        // The block frame comes from blockStyles for the current level.
        blocksSprite.setFrame( blockStyles[currentLevel2] );
        frameSprite = new Animator( ResourceLoader.instance().loadFrames( "frame", false ), 0, 1, true, false );

        animator = new Animator( ResourceLoader.instance().loadFrames( "blocks3", false ), 0, 1, true, false );
        // Only the slot for this level's ball type (0 to 2) is filled in the three arrays below.
        // The other slots stay null, except ballSprites[3], which always holds the frame-3 ball.
        // Code that reads these arrays must index them with ballTypes[currentLevel2] or 3.
        int ballType = ballTypes[currentLevel2];

        ballSprites = new Animator[4];
        ballFxSprites = new Animator[3];
        arrowIcons = new Animator[3];

        ballSprites[ballType] = new Animator( ResourceLoader.instance().loadFrames( "balls", false ), 0, 1, true, false );
        ballSprites[ballType].setFrame( ballType );
        ballSprites[ballType].load();
        ballFxSprites[ballType] = new Animator( ResourceLoader.instance().loadFrames( "ballsfx", false ), 0, 1, true, false );
        ballFxSprites[ballType].setFrame( ballType );
        ballFxSprites[ballType].load();
        arrowIcons[ballType] = new Animator( ResourceLoader.instance().loadFrames( "hexagon", false ), 0, 1, true, false );
        arrowIcons[ballType].setFrame( ballType );
        arrowIcons[ballType].load();

        ballSprites[3] = new Animator( ResourceLoader.instance().loadFrames( "balls", false ), 0, 1, true, false );
        ballSprites[3].setFrame( 3 );
        ballSprites[3].load();
        tickFrame();

        cursorIcon = new Animator( ResourceLoader.instance().loadFrames( "eballs", false ), 0, 1, true, false, "eballs" );
        tickFrame();
        hudSprites = new Animator[2];
        hudSprites[0] = new Animator( ResourceLoader.instance().loadFrames( "hud", false ), 0, 1, true, false, "hud" );
        hudSprites[1] = new Animator( ResourceLoader.instance().loadFrames( "hud_ls", false ), 0, 1, true, false, "hud_ls" );
        tickFrame();
        // Sized from ballUnlockCounts (5 entries). Index 4 is never filled because the loop stops
        // there.
        buttons = new Animator[ballUnlockCounts.length];

        for ( int i = 0; i < ballUnlockCounts.length; i++ ) {
            if ( i == 4 )
                break;
            // Creature 1 is always loaded. Other creatures are loaded only when their unlock count
            // is above zero, and their entries stay null otherwise.
            if ( ballUnlockCounts[i] > 0 || i == 1)
                buttons[i] = new Animator( ResourceLoader.instance().loadFrames( GameConfig.creatureNames[i], false ), 0, 1, true, false, GameConfig.creatureNames[i] );
        }

        tickFrame();
        gunSprite = new Animator( ResourceLoader.instance().loadFrames( "guns", false ), 0, 1, true, false, "guns" );
        tickFrame();
        shieldSprite = new Animator( ResourceLoader.instance().loadFrames( "shield", false ), 0, 1, true, false, "shield" );
        tickFrame();
        // The dialog avatar is chosen by difficulty2, which starts at 1, and is shown from frame
        // 0.
        dialogPanel = new Animator( ResourceLoader.instance().loadFrames( GameConfig.avatarNames[difficulty2], false ), 0, 1, true, false, GameConfig.avatarNames[difficulty2] );
        dialogPanel.setFrame( 0 );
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
        buttons = null;
        gunSprite = shieldSprite = dialogPanel = null;
        hudSprites = null;
        ballSprites = null;
        cursorIcon = null;
        ballFxSprites = null;
        arrowIcons = null;
        Script.releaseBuffer();
        nextState = null;

        // Sub-state 7 is turned into -1 when the level is released; other sub-states are kept.
        if ( subState == 7 )
            subState = -1;
        System.gc();
    }
}
