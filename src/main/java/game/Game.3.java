/*
 * Shared static state for a game screen (sprites, fonts, the `strings` table, per-slot progress,
 * camera) plus the routines that paint menu rows, the level board and the soft-key buttons. Most
 * row painters turn a row index into text through `strings[codes[idx]]` and take positions from
 * `GameConfig`, so `codes` must have an entry for every row drawn. `drawBoard` and `drawButtons`
 * both advance state as they paint: the camera moves toward its target, `elapsedTime` grows by 40
 * and a button state can move from 1 or 2 to 3 or 4. For that reason they are meant to be called
 * once per repaint.
 */
package game;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.playw.pang.Mid;

public final class Game extends Canvas {

    public static Script gameState = null;
    public static Vector items;
    public static Vector cachedScenes = null;
    public static Animator[] buttons = null;
    public static Animator achievementSprite = null;
    public static Animator hud = null;
    public static Animator playerSprite = null;
    public static Animator[] ballSprites = null;
    public static Animator cursorIcon = null;
    public static Animator[] arrowIcons = null;
    public static Animator backSprite = null;
    public static Animator hudSprite = null;
    public static int currentFrame;
    public static PlayScreen dialogBox = null;
    public static PlayScreen activeScreen = null;
    public static int subState = 0;
    public static byte difficulty3 = 0;
    private int[] touchPos = new int[2];
    public static int cursorRow;
    public static String[] strings = null;
    /**
     * Ascending counts of board markers shown per level: `drawBoard` draws
     * `levelBreaks[currentLevel]` markers, and `currentLevel` equal to the last index (6) also
     * shows the finish image; the last value, 18, matches the length of `stateBuffer`.
     */
    public static final byte[] levelBreaks = {1, 3, 7, 11, 15, 17, 18};
    /**
     * Per-slot status read by the board and level list: 2 shows `pointImage` (and drops the "(*) "
     * prefix), 1 shows `bgImage`, 0 shows nothing unless `fastMode` is set.
     */
    public static final byte[] stateBuffer = new byte[18];
    /**
     * Per-row counts passed to `drawLives`, which shows three slots, so values 0..3 fill that many
     * of them.
     */
    public static int[] achievementProgress = new int[11];
    public static int currentLevel2 = 0;
    public static int currentLevel = 0;
    public static int bonus = 0;
    public static int bonusCount = 0;
    public static Image boardImage = null;
    public static int ammo;
    public static int health;
    public static Image pointImage = null;
    public static Image bgImage = null;
    public static Image finishImage = null;
    public static Image cursorImage = null;
    public static int cameraX;
    public static int cameraY;
    /**
     * -1 in either target coordinate marks it unset; `drawBoard` then takes the selected slot's
     * offset pair from `GameConfig.offsetTable`.
     */
    public static int targetX;
    public static int targetY;
    public static Animator background2 = null;
    public static AlisImage assets = null;
    public static TextFont[] fonts = null;
    public static int levelType;
    public static int[][] highScores = null;
    public static char[] charBuffer;
    public static byte musicState;
    public static long elapsedTime;
    public static short[] codes;
    /**
     * `drawProgressBar` fills `fadeStep / fadeTarget` of its bar, so `fadeTarget` must be nonzero
     * when it runs.
     */
    public static int fadeStep;
    public static int fadeTarget;
    /**
     * Flipped by every active `drawBoardTile` call, so the point image on a status-2 tile appears
     * on every other repaint.
     */
    public static boolean blinkFlag;
    public static long now;
    public boolean confirmed;
    public static boolean showGrid;
    public static boolean fastMode;
    public static boolean easyMode;

    /**
     * Chooses the row text: in subState 2 from `Mid.menuLabels`; in subState 7 an entry whose code
     * is 8 gets the text of `strings[29]` or `strings[30]` appended, depending on
     * `Mid.optionEnabled`; otherwise plain `strings[codes[idx]]`.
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
            name = (Mid.optionEnabled ? base + strings[29] : base + strings[30]);
        }
        // In layout 4, rows other than 18 whose slot status is not 2 and whose text is not
        // `strings[68]` get a "(*) " prefix, and the `bonus`/18 counter is drawn below the list's
        // bottom edge.
        if (PageList.layout == 4) {
            if (idx != 18 && Game.stateBuffer[idx] != 2 && !name.equals(strings[68])) {
                name = "(*) " + name;
            }
            fonts[1].drawString(g, bonus + "/" + 18, Mid.screenWidth - 4,
                    PageList.top + PageList.viewHeight + 20, 40);
        }
        int dx = Mid.screenWidth >> 1;
        if (selected) {
            // The status bar is painted before the text so that the label appears on top of it;
            // apart from the bar, selected and unselected rows are drawn the same way.
            drawStatusBar(g, y);
            fonts[0].drawString(g, name, dx, y, 17);
        } else {
            fonts[0].drawString(g, name, dx, y, 17);
        }
    }

    /**
     * Unless `confirmed`, draws an icon centred above the text and pushes the text down by the
     * scaled `speedTable[0]`. Rows 0 to 2 use fixed sprites, and row 3 and up use `cursorIcon`
     * frame `idx - 3` centred on its own height, e.g. idx 4 uses frame 1 and
     * `speedTable[Actor.sizeIndex[1]]`.
     */
    private void drawItemRow(Graphics g, int idx, int y) {
        int y2 = y;
        if (!confirmed) {
            if (idx == 0) {
                ballSprites[0].drawFrame(g, 2, Mid.screenWidth >> 1,
                        y2 + (Script.scale(GameConfig.speedTable[0]) >> 1), 0);
            } else if (idx == 1) {
                arrowIcons[0].drawAnimated(g, 2, now, Mid.screenWidth >> 1,
                        y2 + (Script.scale(GameConfig.speedTable[0]) >> 1), 0, true);
            } else if (idx == 2) {
                ballSprites[1].drawFrame(g, 2, Mid.screenWidth >> 1,
                        y2 + (Script.scale(GameConfig.speedTable[0]) >> 1), 0);
            } else {
                cursorIcon.drawFrame(g, idx - 3, Mid.screenWidth >> 1,
                        y2 + (Script.scale(GameConfig.speedTable[Actor.sizeIndex[idx - 3]]) >> 1), 0);
            }
            y2 += Script.scale(GameConfig.speedTable[0]);
        }
        fonts[1].drawText(g, strings[codes[idx]], GameConfig.baseY + GameConfig.textMargin, y2,
                GameConfig.bottomY - (GameConfig.textMargin << 1), GameConfig.arrowOffset, 17);
    }

    /**
     * The scaled height from `screenSizes[idx][1]` places the button at `y + h` and starts the
     * text below it. Row 2's button is drawn as a static frame, the others animated. The text is a
     * title from `strings[244 + idx]`, a newline, then the body text.
     */
    private void drawStageItem(Graphics g, int idx, int y) {
        int y2 = y;
        int h = Script.scale(GameConfig.screenSizes[idx][1]);
        if (!confirmed) {
            if (idx != 2) {
                buttons[idx].drawAnimated(g, 0, now, Mid.screenWidth >> 1, y2 + h, 0, true);
            } else {
                buttons[idx].drawFrame(g, 0, Mid.screenWidth >> 1, y2 + h, 0);
            }
            y2 += h;
        }
        fonts[1].drawText(g, strings[244 + idx] + "\n" + strings[codes[idx]], GameConfig.baseY, y2,
                GameConfig.bottomY, GameConfig.arrowOffset, 17);
    }

    /**
     * Always draws three slots spaced `cardY` apart: the first `remaining` use frame `cursorStep`,
     * the rest use `cursorLimit`. For example, remaining 1 gives one filled slot and two empty
     * ones, and 3 or more gives no empty slots.
     */
    public static void drawLives(Graphics g, int remaining, int centerX, int centerY) {
        for (int i = 0; i < remaining; i++) {
            backSprite.drawAnimated(g, GameConfig.cursorStep, 0L, centerX + GameConfig.cardY * i, centerY, 0, false);
        }
        for (int i = remaining; i < 3; i++) {
            backSprite.drawAnimated(g, GameConfig.cursorLimit, 0L, centerX + GameConfig.cardY * i, centerY, 0, false);
        }
    }

    private static void drawRoundSlot(Graphics g, int idx, boolean disabled) {
        // `idx * w >> 1` parses as `(idx * w) >> 1`, so slot 0 centres at a quarter of the width
        // and slot 1 at three quarters, e.g. 60 and 180 on a 240-pixel screen.
        int w = Mid.screenWidth, cx = (w >> 2) + (idx * w >> 1), cy = GameConfig.dialogWidth,
                lbl = GameConfig.soundIds[idx];
        g.setColor(0x00ffff);
        g.drawRoundRect(cx - GameConfig.lineSpacing, cy - GameConfig.lineSpacing, GameConfig.lineSpacing << 1,
                GameConfig.lineSpacing << 1, 1, 1);
        // A disabled slot draws frame 0 underneath and then the frame after its normal label
        // frame.
        if (disabled) {
            lbl++;
            playerSprite.drawAnimated(g, 0, now, cx, cy, 0, true);
        }
        playerSprite.drawAnimated(g, lbl, now, cx, cy, 0, true);
        fonts[0].drawString(g, strings[codes[idx]], cx, cy + GameConfig.lineHeight, 3);
    }

    private static void drawStatRow(Graphics g, int idx, int y, boolean selected) {
        String name = strings[codes[idx]];
        // Half the row height, used to centre the text vertically; `y + (h << 1)` is the row's
        // bottom edge, one pixel short for odd heights.
        int h = PageList.itemHeights[idx] >> 1;
        if (selected) {
            drawStatusBar(g, y);
            fonts[1].drawString(g, name, GameConfig.menuRowHeight, y + h, 6);
        } else {
            fonts[1].drawString(g, name, GameConfig.menuRowHeight, y + h, 6);
        }
        hud.drawAnimated(g, idx, 0L, GameConfig.menuIconSize, y + (h << 1), 0, false);
        drawLives(g, achievementProgress[idx], GameConfig.cardX, y + h);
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
        fonts[1].drawString(g, itemName, GameConfig.selectionGap, y + h, 6);
        String suffix = "";
        // The last row has no character column; the other rows read `charBuffer` at `codes[idx] -
        // 72`, so their codes must be at least 72.
        if (idx < codes.length - 1) {
            suffix = formatChar(charBuffer[codes[idx] - 72]);
        }
        switch (difficulty3) {
            case 0:
            case 2:
                fonts[1].drawString(g, suffix, Mid.screenWidth - GameConfig.selectionGap, y + h, 10);
                break;
            case 1:
                // the row being edited shows a cursor instead of its character
                if (selected) {
                    fonts[1].drawString(g, "_", Mid.screenWidth - GameConfig.selectionGap, y + h, 10);
                } else {
                    fonts[1].drawString(g, suffix, Mid.screenWidth - GameConfig.selectionGap, y + h, 10);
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
        if (upgradeTable[idx][0] == 1) {
            achievementSprite.drawFrame(g, upgradeTable[idx][3], Mid.screenWidth * 5 / 100, y, 0);
        } else {
            achievementSprite.drawFrame(g, 4 * (upgradeTable[idx][3] / 4), Mid.screenWidth * 5 / 100, y, 0);
        }
        if (showGrid) {
            g.drawRect(GameConfig.fontOffset, y, GameConfig.fontSize, PageList.itemHeights[idx]);
        }
        fonts[1].drawText(g, strings[codes[idx]], GameConfig.fontOffset, y, GameConfig.fontSize,
                PageList.itemHeights[idx], 20);
    }

    private static void drawTitleRow(Graphics g, int idx, int y) {
        hud.drawAnimated(g, idx, now, GameConfig.tileWidth, y + GameConfig.tileHeight, 0, true);
        // The two strings are joined with no separator, so any spacing must be in the table
        // entries themselves.
        fonts[1].drawText(g, strings[171 + idx] + strings[186 + idx], GameConfig.tileGap, y, GameConfig.tileSpan,
                GameConfig.arrowSize, 20);
    }

    /**
     * Draws nothing unless `active`. It resets the clip to the full screen, because list rows
     * leave a narrower clip set.
     */
    private static void drawBoardTile(Graphics g, int idx, boolean active) {
        if (active) {
            g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);
            int ox = Mid.screenWidth - boardImage.getWidth() >> 1;
            // The board image is centred on screen, so this is its bottom edge; the label sits
            // just below it.
            int oy = ((Mid.screenHeight - boardImage.getHeight()) >> 1) + boardImage.getHeight();
            fonts[1].drawString(g, strings[codes[idx]], ox + 4, oy + 14, 36);
            // The last code entry is a label-only row with no board position or description.
            if (idx == codes.length - 1) {
                return;
            }
            // Slot positions are stored as x,y pairs at `2*idx` and `2*idx+1`, relative to the
            // screen centre.
            int x = GameConfig.offsetTable[idx << 1] + (Mid.screenWidth >> 1);
            int y = GameConfig.offsetTable[(idx << 1) + 1] + (Mid.screenHeight >> 1);
            if (blinkFlag && stateBuffer[idx] == 2) {
                g.drawImage(pointImage, x, y, 3);
            }
            blinkFlag = !blinkFlag;
            fonts[1].drawString(g, strings[codes[idx] + 1], Mid.screenWidth >> 1, GameConfig.buttonY, 3);
        }
    }

    private static void drawRankLine(Graphics g, int rank, int y) {
        // Ranks are shown 1-based; scores come from the `highScores` row for the current
        // `levelType`.
        fonts[0].drawString(g, (rank + 1) + ".", GameConfig.thresholdLow,
                y, 20);
        fonts[0].drawString(g, highScores[levelType][rank] + "", GameConfig.thresholdHigh,
                y, 24);
    }

    public static void drawBackground(Graphics g) {
        // With no background sprite the screen is cleared to black instead.
        if (background2 == null) {
            g.setColor(0);
            g.fillRect(0, 0, Mid.screenWidth, Mid.screenHeight);
            return;
        }
        // Tiles frame 0 across the width in steps of its own width; each tile is drawn twice at
        // the same spot, with last argument 0 and then 1.
        for (int i = 0, w = background2.getWidth(0); i < Mid.screenWidth; i += w) {
            background2.drawFrame(g, 0, i, Mid.screenHeight >> 1, 0);
            background2.drawFrame(g, 0, i, Mid.screenHeight >> 1, 1);
        }
    }

    public static void drawScore(Graphics g) {
        hud.drawAnimated(g, 12, 0L, GameConfig.cardBottomY, GameConfig.cardSpacing, 0, false);
        fonts[0].drawString(g, String.valueOf(bonusCount),
                GameConfig.cardHeight, GameConfig.menuItemOffset, 10);
    }

    private static void drawBoard(Graphics g) {
        drawBackground(g);
        // When `assets` exists and is not scrolling, only the background and assets are painted.
        // The board itself is drawn only in subState 8 while `assets` scrolls.
        if (assets != null) {
            assets.paint(g);
            if (!assets.isScrolling()) {
                return;
            }
        }
        if (subState != 8 || !assets.isScrolling()) {
            return;
        }
        // `ammo` and `health` serve here as the board's width and height for centring and
        // clipping.
        int boardX = (Mid.screenWidth - ammo) >> 1;
        int boardY = (Mid.screenHeight - health) >> 1;
        g.setClip(boardX + 1, boardY + 1, ammo - 2, health - 2);
        g.drawImage(boardImage, Mid.screenWidth >> 1, (Mid.screenHeight >> 1) + 1, 3);
        // The finish image uses the offset pair at 34/35, the same pair as slot 17.
        if (currentLevel == levelBreaks.length - 1) {
            g.drawImage(finishImage, GameConfig.offsetTable[34] + (Mid.screenWidth >> 1),
                    GameConfig.offsetTable[35] + (Mid.screenHeight >> 1), 3);
        }
        fonts[1].drawString(g, bonus + "/" + 18, ((Mid.screenWidth + ammo) >> 1) - 4, boardY + health - 4, 40);
        g.setColor(0x00ffff);
        int dy = cameraY + (Mid.screenHeight >> 1), dx = cameraX + (Mid.screenWidth >> 1);
        g.drawLine(0, dy, Mid.screenWidth, dy);
        g.drawLine(dx, 0, dx, Mid.screenHeight);
        // `fastMode` or `easyMode` show all 18 slots; otherwise the count comes from the current
        // level, e.g. level 2 shows 7.
        int portCount = fastMode || easyMode ? levelBreaks.length - 1 : currentLevel;
        for (int i = 0; i < levelBreaks[portCount]; ++i) {
            int ox = GameConfig.offsetTable[i << 1] + (Mid.screenWidth >> 1),
                    oy = GameConfig.offsetTable[(i << 1) + 1] + (Mid.screenHeight >> 1);
            // Slots with status 2 (or every slot in `easyMode`) show `pointImage`, except the
            // selected slot. Other slots show `bgImage` only with status 1 or in `fastMode`.
            if ((stateBuffer[i] != 2 && !easyMode) || i == PageList.selectedIndex) {
                if (stateBuffer[i] == 1 || fastMode) {
                    g.drawImage(bgImage, ox, oy, 3);
                }
            } else {
                g.drawImage(pointImage, ox, oy, 3);
            }
        }
        // `18 + currentLevel << 1` is `(18 + currentLevel) * 2`, so per-level cursor positions
        // follow the 18 slot pairs in `offsetTable`.
        g.drawImage(cursorImage, GameConfig.offsetTable[18 + currentLevel << 1] + (Mid.screenWidth >> 1),
                GameConfig.offsetTable[(18 + currentLevel << 1) + 1] + (Mid.screenHeight >> 1), 3);
        if (targetX == -1 || targetY == -1) {
            targetX = GameConfig.offsetTable[PageList.selectedIndex << 1];
            targetY = GameConfig.offsetTable[(PageList.selectedIndex << 1) + 1];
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
     * edge when `currentFrame` is 1, with `id1` at the bottom. An id of 0 leaves that side empty.
     */
    public static void drawButtons(Graphics g, byte id1, byte id2) {
        if (hudSprite == null) {
            return;
        }
        int w = hudSprite.getWidth(0), h = hudSprite.getHeight(0);
        // Animation clock, advanced by 40 per call.
        elapsedTime += 40L;
        long t1, t2;
        // Only the button whose state is 1 (first) or 2 (second) animates; the other gets time 0.
        // That state is `musicState` normally, or `PlayScreen.pendingKey` while a dialog or screen
        // is open.
        if (dialogBox == null && activeScreen == null) {
            t1 = musicState == 1 ? elapsedTime : 0L;
            t2 = musicState == 2 ? elapsedTime : 0L;
        } else {
            t1 = PlayScreen.pendingKey == 1 ? elapsedTime : 0L;
            t2 = PlayScreen.pendingKey == 2 ? elapsedTime : 0L;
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
        if (currentFrame == 1) {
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
                if (hudSprite.drawAnimated(g, illus, time, btnX, btnY, 0, false) == -1) {
                    clipped = true;
                }
            } else {
                int adjust = 0;
                // When the frame at group 8 for this time is 50, the text moves 2 pixels left and
                // 2 down to follow it.
                if (hudSprite.frameAt(8, time, false) == 50) {
                    adjust = 2;
                }
                if (hudSprite.drawAnimated(g, 8, time, btnX, btnY, 0, false) == -1) {
                    clipped = true;
                }
                fonts[0].drawText(g, hint, btnX - (w >> 1) - adjust,
                        btnY - GameConfig.hudOffsetY - (h >> 1) + adjust, w, fonts[0].lineHeight, 3);
            }
        }
        // A draw that returned -1 moves state 1 to 3 and 2 to 4, in whichever state variable drove
        // the timing above.
        if (dialogBox == null && activeScreen == null) {
            if (clipped && (musicState == 1 || musicState == 2)) {
                musicState = musicState == 1 ? (byte) 3 : (byte) 4;
            }
        } else if (clipped && (PlayScreen.pendingKey == 1 || PlayScreen.pendingKey == 2)) {
            PlayScreen.pendingKey = (PlayScreen.pendingKey == 1 ? ((byte) 3)
                    : ((byte) 4));
        }
    }

    private static void drawBackdrop(Graphics g) {
        // Covers the whole screen with colour 0 through `fillArea`.
        fillArea(g, 0, 0, Mid.screenWidth, Mid.screenHeight, 0);
    }

    private void drawProgressBar(Graphics g) {
        int w = GameConfig.scrollLimit - 4;
        drawBackdrop(g);
        g.setColor(GameConfig.textColor);
        g.drawRect(5, GameConfig.scrollRange, GameConfig.scrollLimit - 1, GameConfig.scrollStep - 1);
        // Multiplies before dividing so small ratios are kept. For example, `scrollLimit` 104
        // gives w 100, and `fadeStep` 3 of 4 fills 75 pixels inside the 2-pixel inset.
        g.fillRect(7, GameConfig.scrollRange + 2, fadeStep * w / fadeTarget, GameConfig.scrollStep - 4);
    }

    /**
     * Clears to black and shows two strings centred at one quarter and three quarters of the
     * height.
     */
    private static void drawTitleScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Mid.screenWidth, Mid.screenHeight);
        fonts[0].drawString(g, strings[124], Mid.screenWidth >> 1, Mid.screenHeight >> 2, 3);
        fonts[0].drawString(g, strings[125], Mid.screenWidth >> 1, 3 * Mid.screenHeight >> 2, 3);
    }

    /**
     * Draws a triangle of lines with odd lengths from `2*span - 1` down to 1. Each line is shifted
     * one pixel along itself and one step across, with the step -1 in modes 1 and 2.
     */
    private static void fillWipe(Graphics g, int x, int y, int color, byte mode, int span) {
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
}
