package game;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import game.playw.pang.Mid;

public final class GameCanvas extends Canvas {

    public static Script gameState = null;
    public static LevelData gameState2 = null;
    public static Player currentLevel;
    public static Vector items;
    public static Vector cachedScenes = null;
    public static Animator[] buttons = null;
    public static Animator gunSprite = null;
    public static Animator hud = null;
    public static Animator shieldSprite = null;
    public static Animator backgroundSprite = null;
    public static Animator blocksSprite = null;
    public static Animator frameSprite = null;
    public static Animator dialogPanel = null;
    public static Animator extraSprite = null;
    public static int menuIndex = 0;
    public static int difficulty2 = 1;
    public static int lives2;
    public static int[] ballUnlockCounts;
    public static PlayScreen dialogBox = null;
    public static byte currentKey = -1;
    public static byte mode = -1;
    public static byte lastMode = -1;
    public static int subState = 0;
    public static byte gameState3 = 0;
    private int[] touchPos = new int[2];
    public static int highlightColor = -16711936;
    public static String[] strings = null;
    public static final byte[] levelBreaks = {1, 3, 7, 11, 15, 17, 18};

    public static final byte[] stateBuffer = new byte[18];

    public static int roundCounter = 0;
    public static int creditBalance = 0;
    public static boolean musicOn = false;
    public static boolean forceAdvance = false;
    public static int score = 0;
    public static int bonusCount = 0;
    public static int lastHover = -1;
    public static byte gameMode = -1;
    public static byte fireKey;
    public static boolean[] achievementUnlocked = new boolean[6];
    public static int ammo;
    public static int health;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static GridEffect assets = null;
    public static TextFont[] fonts = null;
    public static int levelType;
    public static int[][] highScores = (int[][]) null;
    public static int bonusTicks;
    public static KeyQueue loader;
    public static boolean initialized;
    public static char[] digitBuffer;
    public static byte musicState;
    public static byte cursorX2;
    public static byte cheatMode2;
    public static int ballSpeed;
    public static boolean returnFlag;
    public static short[][] levelData;
    public static short[] codes;
    public static int[] levelBlocks;
    public static int activeBlock;
    public static int[] bounds;
    public static int fadeStep;
    public static int fadeTarget;
    public static boolean loading;
    public static int cursorX;
    public static int currentScore;
    public static int frameCount;
    public static int bonusA;
    public static int bonusB;
    public static int hideCount;
    public static boolean flashEnabled;
    public static Mid.InfoPage[] infoPages;
    public static int infoPageIndex;
    public int charIndex;
    public static boolean cheatMode;
    public static boolean cheatArmed;
    public static boolean fastMode;
    public static boolean easyMode;
    public static boolean confirmHeld;
    public static boolean autoPlay;
    public static int cheatProgress;
    public static int coinCount;
    public static int lastItem;
    public static int displayedCount;
    public static int displayedIndex;
    public static boolean canvasReady;

    private void initTutorial() {
        loading = true;
        fadeStep = 0;
        fadeTarget = 1;

        extraSprite = new Animator(ResourceLoader.instance().loadFrames("tuto_", false), 0, 1, true, false, "tuto_");

        tickFrame();
        loading = false;
    }

    private static void releaseTutorialMenu() {
        extraSprite = null;
    }

    private static void releaseSettingsMenu() {
        dialogPanel = null;
    }

    private void initInfoPages() {
        int sceneOption;
        if (Mid.returnsToGame) {
            sceneOption = Mid.linkEnabled ? 2 : 9;
        } else if (Mid.confirmsExit) {
            sceneOption = 7;
        } else {
            sceneOption = 6;
        }

        int sceneMode = 0;
        if (Mid.linkEnabled) {
            sceneMode = 5;
        }

        setScene(subState, (byte) sceneMode, (byte) sceneOption, 0, true, false);
        int pageCount = Mid.pageCount + 1;
        loading = true;
        fadeStep = 0;
        fadeTarget = 3;
        if (Mid.pagedInfo) {
            fadeTarget += pageCount - 1;
        }

        tickFrame();
        pause();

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

        assets = null;
        assets = new GridEffect(Mid.screenWidth >> 1, Mid.screenHeight * 52 / 100, Mid.screenWidth, GameConfig.infoBoxHeight, false);
        infoPageIndex = 0;

        pause();

        tickFrame();
        loading = false;
    }

    private static void pause() {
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

    public static void setScene(int scene, byte entryMode, byte exitMode, int layout, boolean withEffect, boolean saveState) {
        musicState = 0;
        loader.clear();
        clearTimers();

        if (scene == 0) activeBlock = -1;
        // Save current state on stack if requested
        if (saveState) pushSceneState();

        subState = scene;
        cursorX2 = entryMode;
        cheatMode2 = exitMode;
        ballSpeed = layout;
        returnFlag = withEffect;

        if (layout != 5) {

            if (scene >= 0) {
                loadSceneTiles(layout, withEffect);
                loadSceneSprites(layout);
            }
        }
    }

    private static void loadSceneSprites(int difficulty) {
        switch (difficulty) {
            case 5:
                codes = null;
                PageList.layout = difficulty;
                return;
            case 7:
                PageList.setup(difficulty, bounds, newIntArray(codes.length, fonts[1].size), GameConfig.fontRowSpacing, 1, 0, 0, 0);
                break;
            case 10:
                PageList.setup(difficulty, bounds, newIntArray(codes.length, fonts[0].size), GameConfig.itemRowSpacing, 1, 0, 0, 0);
                break;
            case 12:
                PageList.setup(difficulty, bounds, newIntArray(codes.length, GameConfig.buttonRowHeight), GameConfig.rowSpacing >> 1, 1, 0, 0, 0);
                break;
            case 8:
                PageList.setup(difficulty, bounds, newIntArray(codes.length, GameConfig.creditsRowHeight), GameConfig.rowSpacing, 0, 1, 0, 0);
                break;
            case 13:
            case 14:
                PageList.setup(difficulty, bounds, newIntArray(codes.length, GameConfig.panelRowHeight), GameConfig.rowSpacing, 0, 1, 0, 0);
                break;
            case 11:
                PageList.setup(difficulty, bounds, newIntArray(codes.length, GameConfig.resultRowHeight), GameConfig.rowSpacing, 0, 1, 0, 0);
                break;
            case 4:
                PageList.setup(difficulty, bounds, newIntArray(codes.length, GameConfig.levelRowHeight), GameConfig.rowSpacing, 0, 0, 0, 0);
                // Select the first of the 18 entries whose state is 1
                int firstCollected = -1;
                for (int m = 0; m < 18; m++) {
                    if (stateBuffer[m] == 1) {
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
                PageList.setup(difficulty, bounds, newIntArray(codes.length, fonts[0].size), GameConfig.rowSpacing, 0, 1, 0, 0);
                return;
            default:
                PageList.setup(difficulty, bounds, newIntArray(codes.length, fonts[0].size), GameConfig.rowSpacing, 1, 0, 0, 0);
                break;
        }
    }

    private static void loadSceneTiles(int difficulty, boolean showHint) {
        if (difficulty == 3) {
            codes = new short[highScores[levelType].length];
        } else if (subState == 8) {
            int num;
            if (fastMode || easyMode) {
                num = levelBreaks.length - 1;
            } else {
                num = creditBalance;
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
            codes = levelData[subState];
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
                bounds[1] = GameConfig.panelY;
                bounds[2] = Mid.screenWidth;
                bounds[3] = GameConfig.panelHeight;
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

        if (showHint) {
            assets = null;
            if (subState == 8) {
                assets = new GridEffect(Mid.screenWidth >> 1, Mid.screenHeight >> 1, ammo, health, false);
            } else {
                assets = new GridEffect(
                        bounds[0] + (bounds[2] >> 1),
                        bounds[1] + (bounds[3] >> 1),
                        bounds[2], bounds[3], false
                );
            }
        }
    }

    private static void pushSceneState() {

        if (activeBlock >= 10) {
            return;
        }
        activeBlock++;
        int r = activeBlock * 6;
        levelBlocks[r++] = subState;
        levelBlocks[r++] = PageList.layout;
        levelBlocks[r++] = cursorX2;
        levelBlocks[r++] = cheatMode2;
        levelBlocks[r++] = PageList.selected;
        levelBlocks[r++] = returnFlag ? 1 : 0;
    }


    private static void popSceneState() {
        int r = activeBlock * 6;
        subState = levelBlocks[r++];
        int layout = levelBlocks[r++];
        byte entryMode = (byte) levelBlocks[r++];
        byte exitMode = (byte) levelBlocks[r++];
        int selected = levelBlocks[r++];
        int withEffect = levelBlocks[r++];
        activeBlock--;
        setScene(subState, entryMode, exitMode, layout, withEffect != 0, false);
        PageList.setSelected(selected);
        clearTimers();
    }

    private static void markKeyPressed(byte key) {
        achievementUnlocked[key] = true;
    }

    public static void clearKeyFlags() {
        Resources.audio();
        Resources.stopAll();
        for (int i = 0; i < 6; i++) {
            achievementUnlocked[i] = false;
        }
    }

    public static void applyKeyFlags() {
        if (Mid.soundOn) {
            Resources.audio();
            Resources.stopAll();
            for (int i = 0; i < 6; i++) {
                if (achievementUnlocked[i]) {
                    Resources.audio().playClip(i, true);
                }
            }
        }
    }

    public static void sendKeyEvent(byte clip, boolean stopOthers, boolean looping, boolean stopFirst) {
        try {
            if (!Mid.soundOn || clip == gameMode) {
                return;
            }
            if (looping) {
                markKeyPressed(clip);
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
        if (!loading && initialized) {
            loader.press(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        if (!loading && initialized) {
            loader.release(keyCode);
        }
    }

    /**
     * Processes the queued key events.
     */
    private void processKeyQueue() {
        if (loader == null) return;
        if (!initialized || loading) return;

        while (loader.pending) {
            char c = loader.nextChar();
            switch (loader.kind) {
                case 1:
                    handleKeyTyped(c);
                    break;

                case 0:
                    handleCheatKey(c);
                    if (isBlockedKey(c)) return;
                    handleSceneKey(c);
                    break;

                default:
                    continue;
            }
            loader.kind = -100;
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
                        if (subState != 21 && dialogBox == null && currentKey != 0) {
                            mode = currentKey;
                            lastMode = 11;
                            currentKey = 11;
                            coinCount = -1;
                            confirmHeld = false;
                            autoPlay = false;
                            lastItem = -1;
                            displayedCount = 0;
                            displayedIndex = Mid.codeStart;
                            setScene(21, (byte) 0, (byte) 3, 15, true, true);
                        }
                        break;
                    case '1':
                        if (cheatArmed) {
                            cheatArmed = false;
                            cheatProgress = -1;
                        }
                        break;
                    case '7':
                        cheatArmed = true;
                        cheatProgress++;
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
    public final void handleKeyTyped(char c) {
        switch (currentKey) {
            case 2:
                handleMenuKey(c);
                break;
            case 3:
                handleFireKey(c);
                break;
        }
    }

    /**
     * Maps a released key to a timer index and stops that timer.
     */
    private static void handleFireKey(char ch) {
        if (gameState3 == 5) return;

        byte ballType;
        if (ch == digitBuffer[2] || ch == '\u0003') {
            ballType = 2;
        } else if (ch == digitBuffer[3] || ch == '\u0004') {
            ballType = 3;
        } else if (ch == digitBuffer[0] || ch == '\u0005') {
            ballType = 0;
        } else if (ch == digitBuffer[1] || ch == '\u0006') {
            ballType = 1;
        } else {
            return;
        }
        stopTimer(ballType);
    }

    /**
     * Handles released keys in state 2: stops all four timers on a direction or select key.
     */
    private static void handleMenuKey(char c) {
        if (assets != null && !assets.isScrolling()) return;

        PageList.clear();

        if (PageList.status == 1) {
            if (c == digitBuffer[2] || c == digitBuffer[3] || c == digitBuffer[0]
                    || c == digitBuffer[1] || c == digitBuffer[4] || c == '\u0003'
                    || c == '\u0004' || c == '\u0005' || c == '\u0006' || c == '\u0002') {
                stopTimer((byte) 2);
                stopTimer((byte) 3);
                stopTimer((byte) 0);
                stopTimer((byte) 1);
                return;
            }
        }
    }

    /**
     * Routes pressed keys by the current state.
     */
    private void handleSceneKey(char c) {
        switch (currentKey) {
            case 3:
                handleDirectionKey(c);
                return;

            case 5:
                if (c != '\0' && c != '\u0001') return;
                initialized = false;
                if (levelType == 1) {
                    int savedCash = bonusCount;
                    int savedLevel = difficulty2;
                    loadData(1);
                    difficulty2 = savedLevel == difficulty2 ? difficulty2 : savedLevel;
                    bonusCount = savedCash;
                    saveData(1);
                    resetSelection();
                }
                saveData(3);
                if (c == '\0') {
                    switch (levelType) {
                        case 0:
                            loadData(1);
                            score = 0;
                            lives2 = 2;
                            subState = 8;
                            roundCounter = charIndex * 3;
                            clearKeyFlags();
                            saveData(1);
                            reset();
                            break;
                        case 1:
                            clearKeyFlags();
                            resetGame();
                            reset();
                            loadData(1);
                            break;
                        case 2:
                            score = 0;
                            lives2 = 2;
                            reset();
                            break;
                    }
                } else {
                    queueState((byte) 2);
                    if (Mid.soundOn) sendKeyEvent(fireKey, true, true, false);
                    setScene(0, (byte) 1, (byte) 0, 0, true, false);
                }
                initialized = true;
                return;

            case 6:
                if (c != '\0') {
                    return;
                }
                if (levelType == 1) {
                    int savedCash = bonusCount;
                    loadData(1);
                    bonusCount = savedCash;
                } else {
                    forceAdvance = true;
                }
                queueState((byte) 2);
                setScene(0, (byte) 1, (byte) 0, 0, true, false);
                saveData(1);
                return;

            case 8:
                if (c == '\0') {
                    if (menuIndex == 6) {
                        musicOn = true;
                        saveData(1);
                        queueState((byte) 3);
                        resetSelection();
                    } else {
                        menuIndex = Math.min(6, menuIndex + 1);
                    }
                } else if (c == '\u0001') {
                    if (menuIndex == 0) {
                        leaveMenu();
                    } else {
                        menuIndex = Math.max(0, menuIndex - 1);
                    }
                }
                return;

            case 9:
                if (assets != null && !assets.isScrolling()) return;

                if (Mid.pagedInfo && (c == digitBuffer[2] || c == '\u0003')) {
                    infoPageIndex = Math.max(0, infoPageIndex - 1);
                    return;
                }
                if (Mid.pagedInfo && (c == digitBuffer[3] || c == '\u0004')) {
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
                            canvasReady = false;
                        } else {
                            queueState((byte) 2);
                            setScene(0, (byte) 1, (byte) 0, 0, true, false);
                        }
                    } else if (Mid.returnsToGame) {
                        queueState((byte) 1);
                        setScene(subState, (byte) 0, (byte) 0, 0, false, false);
                    }
                    if (lastMode == 2 && subState == 0) {
                        for (int i = 0; i < levelData[0].length; i++) {
                            if (levelData[0][i] == 12) {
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
                handleCodeKey(c);
                return;

            case 0:
            case 4:
                return;

            default:
                return;
        }
    }
}
