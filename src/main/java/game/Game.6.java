package game;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import z.playw.pang.Mid;

public final class Game extends Canvas {
    public static Script gameState = null;
    public static LevelData gameState2 = null;
    public static int counter = 0;
    public static Player currentLevel;
    public static Vector commands;
    public static Vector entities;
    public static Animator hud = null;
    public static Animator dialogPanel = null;
    public static int mode2 = 0;
    public static int difficulty2 = 1;
    public static int listSize;
    public static int lives2;
    public static int[] ballUnlockCounts;
    public static PlayScreen dialogBox = null;
    public static byte currentKey = -1;
    public static byte mode = -1;
    public static byte lastMode = -1;
    public static int subState = 0;
    public static byte difficulty3 = 0;
    public static byte gameState3 = 0;
    public static byte nextMode = -1;
    private int[] touchPos = new int[2];
    public static int highlightColor = -16711936;
    public static int tint;
    public static String[] strings = null;
    public static final byte[] levelBreaks = {1, 3, 7, 11, 15, 17, 18};
    public static int[] achievementProgress = new int[11];
    public static int currentLevel2 = 0;
    public static int cursorIndex = 0;
    public static int creditBalance = 0;
    public static int savedStage = 0;
    public static boolean levelActive = false;
    public static int score = 0;
    public static int hitCount = 0;
    public static int bonusCount = 0;
    public static long elapsedMs = 0L;
    public static long elapsedTime = 0L;
    public static int pendingSelection = -1;
    public static int dragCount = 0;
    public static int upgradeIndex;
    public static int[] costs = {2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10, 2, 5, 10,
            2, 5, 10, 2, 5, 10, 2, 5, 10};
    public static byte fireKey;
    public static byte confirmMusic;
    public static int targetX;
    public static int targetY;
    public static GridEffect assets = null;
    public static TextFont[] fonts = null;
    public static int levelType;
    public static int pageIndex;
    public static int pageCount;
    public static boolean drawEnabled;
    public static final char[] defaultChars;
    public static char[] digitBuffer;
    public static char[] charBuffer;
    public static byte musicState;
    public static long elapsedTime2;
    public static byte cursorX2;
    public static byte backKeyMode;
    public static int ballSpeed;
    public static short[] codes;
    public static int activeBlock;
    public static int[] bounds;
    public static int fadeStep;
    public static int fadeTarget;
    public static boolean loading;
    public static int posX;
    public static int posY;
    public static int areaWidth;
    public static int areaHeight;
    public static long now;
    public static long frameInterval;
    public boolean confirmed;
    public static int tick;
    public int savedCursor;
    public static boolean rightHeld;
    public static boolean showGrid;
    public static boolean fastMode;
    public static boolean easyMode;
    public static boolean confirmHeld;
    public static boolean autoPlay;
    public static int debugOption;
    public static int coinCount;
    public static int lastItem;
    public static int displayedCount;
    public static int languageChoice;
    public static boolean canvasReady;
    public static int pendingAction;

    private static boolean isBlockedKey(char key) {
        if (musicState != 0) {
            return true;
        }

        if (assets != null && !assets.isScrolling()) {
            return true;
        }

        if (cursorX2 != 0 && key == '\u0000') {
            musicState = 1;
            elapsedTime2 = 0L;

            return true;
        }

        if (backKeyMode != 0 && key == '\u0001') {
            musicState = 2;
            elapsedTime2 = 0L;

            return true;
        }

        return false;
    }

    private void handleSelect(char key) {
        if (assets != null && !assets.isScrolling()) {
            return;
        }

        if (key == '\u0001') {
            if (confirmHeld) {
                gameState3 = 4;
                frameInterval = now;
                listSize = 0;
                confirmHeld = false;
            }

            if (languageChoice != Mid.languageIndex) {
                Mid.languageIndex = languageChoice;
                loadLanguage(languageChoice, false);
            }

            if (lastItem != -1 && mode == 3) {
                addProjectile(lastItem, 0, 0);

                ((Trap) commands.elementAt(commands.size() - 1)).collide(true);
            }

            if (coinCount != -1 && mode == 3 && currentLevel != null && currentLevel.slot > 0) {
                achievementProgress[currentLevel.slot - 1] = coinCount;
            }

            if (displayedCount > 0) {
                bonusCount += displayedCount;
            }

            if (autoPlay) {
                difficulty2 = (difficulty2 == 0 ? 1 : 0);
                dialogPanel = new Animator(ResourceLoader.getInstance().loadImage(GameConfig.avatarNames[difficulty2], false), 0, 1, true, false);
                dialogPanel.setFrame(0);
            }

            currentKey = mode;
            lastMode = mode;

            if (currentKey != 3) {
                popSceneState();
            } else {
                subState = -1;
            }

            resetSelection();
            return;
        }

        if (key == '\u0003' || key == '\u0004' || key == digitBuffer[3] || key == digitBuffer[2]) {
            // debug options: the selected row picks the option, left/right change it
            int option = 48 + PageList.selected;
            int delta = (key != '\u0004' && key != '6') ? 0 : 1;

            switch (option) {
                case 48:
                    rightHeld = !rightHeld;
                    return;
                case 49:
                    coinCount += ((delta != 0) ? 1 : -1);
                    coinCount = (coinCount < -1) ? -1 : coinCount;
                    coinCount = (coinCount > 3) ? 3 : coinCount;
                    return;
                case 50:
                    confirmHeld = !confirmHeld;
                    return;
                case 51:
                    autoPlay = !autoPlay;
                    return;
                case 52:
                    fastMode = !fastMode;
                    return;
                case 53:
                    lastItem += ((delta != 0) ? 1 : -1);

                    if (lastItem < -1) {
                        lastItem = 47;
                    }

                    if (lastItem > 47) {
                        lastItem = -1;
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
                    displayedCount += ((delta != 0) ? 15 : -15);
                    displayedCount = (displayedCount < 0) ? 0 : displayedCount;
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

        if (key == digitBuffer[2] || key == '\u0003') {
            return (char) 5;
        } else if (key == digitBuffer[3] || key == '\u0004') {
            return (char) 6;
        } else if (key == digitBuffer[0] || key == '\u0005') {
            return (char) 3;
        } else if (key == digitBuffer[1] || key == '\u0006') {
            return (char) 4;
        }

        return key;
    }

    private void handleKeyPress(char key) {
        int selected;

        if (assets != null && !assets.isScrolling()) {
            return;
        }

        if (subState == 17) {
            if (difficulty3 == 0 || difficulty3 == 2) {
                if (key == '\u0000') {
                    if (codes[PageList.selected] == 77) {
                        System.arraycopy(defaultChars, 0, charBuffer, 0, defaultChars.length);
                        difficulty3 = 2;
                        setScene(subState, (byte) 8, (byte) 3, ballSpeed, false, false);
                    } else {
                        difficulty3 = 1;
                        selected = PageList.selected;
                        setScene(subState, (byte) 0, (byte) 2, ballSpeed, false, false);
                        PageList.setSelected(selected);
                    }

                    return;
                } else if (key == '\u0001' && backKeyMode == 3) {
                    boolean same = true;
                    int i;

                    for (i = 0; i < digitBuffer.length; i++) {
                        if (digitBuffer[i] != charBuffer[i]) {
                            same = false;
                            break;
                        }
                    }

                    if (!same) {
                        System.arraycopy(charBuffer, 0, digitBuffer, 0, charBuffer.length);
                        saveData(4);

                        PlayScreen.runScreen(0, 1, strings[79].toCharArray(), strings[69].toCharArray(), fonts[1], this, (byte) 1, (byte) 0);
                    }

                    popSceneState();
                    return;
                }
            } else if (difficulty3 == 1) {
                if (key == '\u0000' || key == '\u0002' || key == '\u0003' || key == '\u0004' || key == '\u0005'
                        || key == '\u0006' || key == '\t' || key == '\b') {
                    return;
                } else if (key == '\u0001') {
                    selected = PageList.selected;
                    difficulty3 = 0;
                    setScene(subState, (byte) 8, (byte) 3, ballSpeed, false, false);
                    PageList.setSelected(selected);
                    return;
                } else {
                    placeLetter(codes[PageList.selected] - 72, key);
                    difficulty3 = 0;

                    selected = PageList.selected;

                    setScene(subState, (byte) 8, hasEmptyCell() ? (byte) 0 : (byte) 3, ballSpeed, false, false);
                    PageList.setSelected(selected);
                    return;
                }
            }
        }

        PageList.handleKey(translateKey(key), now);

        if (key == '\u0001') {
            if (backKeyMode != 0) {
                if (activeBlock >= 0) {
                    popSceneState();
                } else if (subState == 0) {
                    handleMenuAction(34);
                }
            }
        } else if (key == '\u0000' && cursorX2 != 0) {
            handleMenuAction(codes[PageList.selected]);
        }

        if (subState == 8) {
            int slot = PageList.selected << 1;

            if (codes[PageList.selected] == 68) {
                slot = (18 + ((!fastMode && !easyMode) ? creditBalance : (levelBreaks.length - 1))) << 1;
            }

            if (targetX != GameConfig.offsetTable[slot] || targetY != GameConfig.offsetTable[slot + 1]) {
                targetX = GameConfig.offsetTable[slot];
                targetY = GameConfig.offsetTable[slot + 1];
            }
        }
    }

    private static boolean hasEmptyCell() {
        int i;

        for (i = 0; i < charBuffer.length; i++) {
            if (charBuffer[i] == ' ') {
                return true;
            }
        }

        return false;
    }

    // puts the letter at the position and clears it from any other cell
    private static void placeLetter(int position, char letter) {
        int i;

        for (i = 0; i < charBuffer.length; i++) {
            if (charBuffer[i] == letter) {
                charBuffer[i] = ' ';
            }
        }

        charBuffer[position] = letter;
    }

    private void handleMenuAction(int action) {
        int choice;

        switch (subState) {
            case 2:
                drawEnabled = false;

                loading = true;
                fadeTarget = 2;
                fadeStep = 0;

                tickFrame();

                pauseBriefly();

                loadLanguage(Mid.languages[PageList.selected], true);

                pauseBriefly();

                tickFrame();

                loading = false;

                if (activeBlock < 0) {
                    restartLevel();
                } else {
                    popSceneState();
                }

                drawEnabled = true;
                return;

            case 8:
                if (codes[PageList.selected] == 68) {
                    setScene(14, (byte) 1, (byte) 3, 10, true, true);
                    return;
                }

                clearKeyFlags();

                cursorIndex = PageList.selected;
                savedCursor = cursorIndex;
                currentLevel2 = cursorIndex * 3;
                lives2 = 2;

                saveData(1);

                if (levelActive) {
                    reset();
                    loadData(1);
                    return;
                }

                setScene(subState, (byte) 1, (byte) 3, ballSpeed, false, false);
                queueState((byte) 8);
                return;

            case 14: {
                upgradeIndex = PageList.selected;
                int level = achievementProgress[upgradeIndex];

                if (level >= 3) {
                    int textIndex = 223 + upgradeIndex;
                    PlayScreen.runScreen(3, 1, strings[textIndex].toCharArray(), strings[codes[upgradeIndex]].toCharArray(), fonts[1], this, (byte) 0, (byte) 3);
                } else if (costs[upgradeIndex * 3 + level] > bonusCount) {
                    int textIndex = 201 + achievementProgress[upgradeIndex] * 11 + upgradeIndex;

                    PlayScreen.runScreen(3, 1,
                            new StringBuffer().append(strings[textIndex]).append(strings[167]).append(" ")
                            .append(costs[upgradeIndex * 3 + level]).toString().toCharArray(),
                            strings[codes[upgradeIndex]].toCharArray(), fonts[1], this, (byte) 0, (byte) 3);
                } else {
                    int textIndex = 201 + achievementProgress[upgradeIndex] * 11 + upgradeIndex;

                    choice = PlayScreen.runScreen(3, 1,
                            new StringBuffer().append(strings[textIndex]).append(strings[167]).append(" ")
                            .append(costs[upgradeIndex * 3 + level]).toString().toCharArray(),
                            strings[codes[upgradeIndex]].toCharArray(), fonts[1], this, (byte) 5, (byte) 6);

                    if (choice == 1) {
                        bonusCount -= costs[upgradeIndex * 3 + level];
                        achievementProgress[upgradeIndex] = Math.min(3, achievementProgress[upgradeIndex] + 1);

                        if (achievementProgress[upgradeIndex] == 3) {
                            advanceUpgrade(3);
                            advanceUpgrade(4);
                            advanceUpgrade(5);

                            saveData(3);
                        }

                        saveData(1);
                    }
                }

                assets = new GridEffect(bounds[0] + (bounds[2] >> 1), bounds[1] + (bounds[3] >> 1), bounds[2], bounds[3], false);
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
                startNewGame();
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
                restartGame();
                confirmed = false;
                return;

            case 26:
                choice = PlayScreen.runScreen(1, 1, strings[39].toCharArray(), strings[26].toCharArray(), fonts[1], this, (byte) 5, (byte) 6);

                if (choice == 1) {
                    int savedAvatar = difficulty2;
                    loadData(1);
                    difficulty2 = savedAvatar == difficulty2 ? difficulty2 : savedAvatar;
                    score = 0;
                    lives2 = 2;
                    subState = 8;
                    currentLevel2 = savedCursor * 3;

                    clearKeyFlags();

                    saveData(1);

                    confirmed = false;
                    reset();
                }
                return;

            case 27:
                choice = PlayScreen.runScreen(1, 1, strings[40].toCharArray(), strings[27].toCharArray(), fonts[1], this, (byte) 5, (byte) 6);

                if (choice != 1) {
                    assets = new GridEffect(bounds[0] + (bounds[2] >> 1), bounds[1] + (bounds[3] >> 1), bounds[2], bounds[3], false);
                    return;
                }

                releaseLevel();
                loadMenuImages();

                gameState3 = 0;
                confirmed = false;

                setScene(0, (byte) 1, (byte) 0, 0, true, false);

                if (Mid.soundOn) {
                    playMusic(fireKey, true, true, false);
                }
                return;

            case 29:
                pauseGame();
                return;

            case 30:
                resumeGame();
                return;

            case 34:
                showOptions();
                return;

            case 58:
                levelType = 0;

                if (savedStage == 0 && !levelActive) {
                    int savedCredits = bonusCount;
                    resetData(1);
                    bonusCount = savedCredits;
                    setScene(13, (byte) 1, (byte) 3, 9, true, true);
                    return;
                }

                setScene(15, (byte) 1, (byte) 3, 0, true, true);
                return;

            case 59:
                resetGame();
                setScene(13, (byte) 1, (byte) 3, 9, true, true);
                return;

            case 60:
                levelType = 2;
                setScene(13, (byte) 1, (byte) 3, 9, true, true);
                return;

            case 61:
                choice = PlayScreen.runScreen(1, 1, strings[38].toCharArray(), strings[42].toCharArray(), fonts[1], this, (byte) 5, (byte) 6);

                if (choice != 1) {
                    assets = new GridEffect(bounds[0] + (bounds[2] >> 1), bounds[1] + (bounds[3] >> 1), bounds[2], bounds[3], false);
                    return;
                }

                resetData(1);

                setScene(13, (byte) 1, (byte) 3, 9, true, true);

                activeBlock--;
                return;

            case 62:
                loadData(1);
                setScene(8, (byte) 1, (byte) 3, 4, true, true);
                return;

            case 64:
            case 65:
                difficulty2 = PageList.selected;
                difficulty2 = (difficulty2 == 0 ? 1 : 0);

                loadGameImages();

                if (levelType == 0) {
                    setScene(8, (byte) 1, (byte) 3, 4, true, true);
                    return;
                }

                clearKeyFlags();

                reset();
                return;

            case 69:
                difficulty3 = 0;

                setScene(17, (byte) 8, (byte) 3, 12, true, true);

                charBuffer = new char[digitBuffer.length];
                System.arraycopy(digitBuffer, 0, charBuffer, 0, digitBuffer.length);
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

                assets = new GridEffect(bounds[0] + (bounds[2] >> 1), bounds[1] + (bounds[3] >> 1), bounds[2], bounds[3], false);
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

    private void restartGame() {
        resetSelection();

        drawEnabled = false;

        elapsedTime = now;

        queueState((byte) 3);
        pushTimer(nextMode);

        drawEnabled = true;
    }

    private void showHelp() {
        PlayScreen.runScreen(0, 1, strings[252].toCharArray(), strings[20].toCharArray(), fonts[1], this, (byte) 0, (byte) 3);
    }

    private void showAbout() {
        PlayScreen.runScreen(0, 1, strings[164].toCharArray(), strings[21].toCharArray(), fonts[1], this, (byte) 0, (byte) 3);
    }

    private void startNewGame() {
        prepareNewGame();
        queueState((byte) 9);
    }

    private void showOptions() {
        if (Mid.quickExit) {
            queueState((byte) 9);
            return;
        }

        int choice = PlayScreen.runScreen(1, 1, strings[41].toCharArray(), strings[34].toCharArray(), fonts[1], this, (byte) 5, (byte) 6);

        if (choice == 1) {
            canvasReady = false;
        }
    }

    private void showVersion() {
        PlayScreen.runScreen(0, 1,
                new StringBuffer().append(strings[0]).append("\nV ").append(Mid.version).append(strings[23]).toString()
                .toCharArray(), strings[22].toCharArray(), fonts[1], this, (byte) 0, (byte) 3);
    }

    private void resumeGame() {
        Mid.soundOn = false;

        Resources.stopAll();
        Resources.release();

        if (activeBlock >= 0) {
            popSceneState();
            return;
        }

        queueState(Mid.gameRunning ? (byte) 9 : (byte) 1);
    }

    private void pauseGame() {
        if (!Mid.soundOn) {
            Mid.soundOn = true;

            playMusic(fireKey, true, true, false);
        }

        if (activeBlock >= 0) {
            popSceneState();
            return;
        }

        queueState(Mid.gameRunning ? (byte) 9 : (byte) 1);
    }

    private static void toggleSound() {
        Mid.soundOn = !Mid.soundOn;

        if (Mid.soundOn) {
            playMusic(confirmMusic, true, false, false);
        }
    }

    private void handleDirectionKey(char key) {
        if (gameState3 == 5) {
            if (!assets.isScrolling()) {
                return;
            }

            if (key == '\u0002') {
                if (hitCount > 0) {
                    score += hitCount;

                    hitCount = 0;
                    dragCount = 0;
                    return;
                }

                updateLevelState();
            }
            return;
        }

        if (gameState3 == 0) {
            if (!assets.isScrolling()) {
                return;
            }

            if (key == '\u0002') {
                pushTimer((byte) 1);

                elapsedTime = now;
                elapsedMs = 0L;

                System.currentTimeMillis();

                setScene(subState, (byte) 0, (byte) 4, 5, false, false);
            }
            return;
        }

        if (key == digitBuffer[2] || key == '\u0003') {
            pressDirection((byte) 2);
        } else if (key == digitBuffer[3] || key == '\u0004') {
            pressDirection((byte) 3);
        } else if (key == digitBuffer[0] || key == '\u0005') {
            pressDirection((byte) 0);
        } else if (key == digitBuffer[1] || key == '\u0006') {
            pressDirection((byte) 1);
        } else if (key == digitBuffer[4] || key == '\u0002') {
            pressDirection((byte) 4);
        } else if (key == '\u0001') {
            openPauseMenu();
        }
    }
}
