package game;

import javax.microedition.lcdui.Graphics;

import z.playw.pang.Mid;

public final class PlayScreen {
    public int result;
    public TextFont font;
    public int kind, screenType;
    public char[] text, title;
    public short[][] wrappedLines;
    public char[] caption;
    public int left, top, width, height, innerTop, innerBottom;
    public int scrollArrowWidth, scrollArrowHeight, innerLeft, contentY;
    public int contentWidth, contentHeight, totalHeight;
    public int pendingDirection;
    public boolean scrollable, inputEnabled;
    public int scrollOffset, visibleLines;
    public byte leftKey, rightKey;
    private static GridEffect transition;
    public static final int scrollArrowSize;
    public Game owner;
    public static byte pendingKey;
    private boolean running;
    public static long elapsed;
    public long lastTime;

    static {
        scrollArrowSize = GameConfig.SCROLL_ARROW_HEIGHT;
        transition = null;
        pendingKey = 0;
        elapsed = 0L;
    }

    private PlayScreen(int kind, int layout, char[] text, char[] caption,
            TextFont font, Game owner, byte leftKey, byte rightKey) {
        result = 0;
        this.kind = 0;
        screenType = 0;
        this.text = new char[0];
        title = new char[0];
        this.caption = new char[0];
        left = 0;
        top = 0;
        width = 0;
        height = 0;
        innerTop = 0;
        innerBottom = 0;
        scrollArrowWidth = 0;
        scrollArrowHeight = 0;
        innerLeft = 0;
        contentY = 0;
        contentWidth = 0;
        contentHeight = 0;
        totalHeight = 0;
        pendingDirection = -1;
        scrollable = false;
        inputEnabled = true;
        scrollOffset = 0;
        visibleLines = 0;
        lastTime = 0L;
        setup(kind, layout, text, new char[0], caption, font, owner, leftKey, rightKey);
        return;
    }

    public final void reset() {
        setup(kind, screenType, text, title, caption, font, owner, leftKey, rightKey);
    }

    private void setup(int kind, int layout, char[] text, char[] title, char[] caption,
            TextFont font, Game owner, byte leftKey, byte rightKey) {
        this.kind = kind;
        screenType = layout;
        this.text = text;
        this.title = title;
        this.caption = caption;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        this.font = font;
        this.owner = owner;
        scrollable = false;
        inputEnabled = true;

        switch (layout) {
            case 0:
                left = Mid.screenWidth * 5 / 100;
                top = Mid.screenHeight * 10 / 100;
                width = Mid.screenWidth * 90 / 100;
                height = Mid.screenHeight * 75 / 100;
                break;
            case 1:
            case 2:
                left = Mid.screenWidth * 5 / 100;
                width = Mid.screenWidth * 90 / 100;

                if (kind == 3) {
                    top = GameConfig.WIDE_PANEL_Y;
                    height = GameConfig.WIDE_PANEL_HEIGHT;
                } else {
                    top = GameConfig.dialogBoxY;
                    height = GameConfig.dialogBoxHeight;
                }
                break;
            case 3:
                left = 0;
                top = 0;
                width = Mid.screenWidth;
                height = Mid.screenHeight;
                break;
        }

        innerTop = top + GameConfig.PADDING;
        innerBottom = top + height - GameConfig.PADDING;
        scrollArrowHeight = scrollArrowSize;
        scrollArrowWidth = scrollArrowHeight * 2;
        innerLeft = left + GameConfig.PADDING;
        contentY = innerTop + scrollArrowHeight + GameConfig.PADDING + GameConfig.INNER_PAD;
        contentWidth = width - (GameConfig.PADDING << 1);
        contentHeight = height - (GameConfig.PADDING << 1) - (scrollArrowHeight << 1)
                - (GameConfig.PADDING << 1) - (GameConfig.INNER_PAD << 1);

        if (text != null) {
            wrappedLines = font.wrap(text, contentWidth - (GameConfig.INNER_PAD << 1));
            totalHeight = wrappedLines.length * (font.lineHeight + font.lineSpacing) - font.lineSpacing;
            pendingDirection = -1;

            if (totalHeight > contentHeight) {
                scrollable = true;
            }
        }

        visibleLines = contentHeight / (font.lineHeight + font.lineSpacing);

        transition = null;
        if (layout != 3) {
            transition = new GridEffect(innerLeft + (contentWidth >> 1),
                    contentY + (contentHeight >> 1), contentWidth,
                    contentHeight + (GameConfig.INNER_PAD << 1), false);
        }

        switch (layout) {
            case 2:
                contentY += (contentHeight - totalHeight - 16 - 8) >> 1;
                break;
        }
    }

    public final void paint(Graphics g) {
        paintBackground(g);
        if (transition != null && !transition.isScrolling()) {
            return;
        }

        paintText(g);
        if (scrollable) {
            paintScrollIndicators(g, -1);
        }

        if (kind != 2) {
            Game.drawButtons(g, leftKey, rightKey);
        }
    }

    private void paintBackground(Graphics g) {
        g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);

        switch (screenType) {
            case 0:
                Game.fillColorRect(g, 0, 0, Mid.screenWidth, Mid.screenHeight, 0xFF000000);
                break;
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, Mid.screenWidth, Mid.screenHeight);
                Game.drawBackground(g);
                if (transition != null) {
                    transition.paint(g);
                }
                break;
            default:
                g.setColor(0);
                g.fillRect(0, 0, Mid.screenWidth, Mid.screenHeight);
                break;
        }
    }

    private void paintStatus(Graphics g) {
        g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);
        Game.itemSprite.drawAnimated(g, Game.upgradeIndex, 0L, GameConfig.STATUS_X,
                GameConfig.STATUS_Y, 0, false);
        Game.drawCredits(g);
        Game.drawStars(g, Math.min(3, Game.upgradeLevels[Game.upgradeIndex] + 1),
                GameConfig.STATUS_X + (GameConfig.starSpacing << 1),
                GameConfig.STAR_Y);

        int starCount = Game.upgradeLevels[Game.upgradeIndex];
        if (starCount >= 3) {
            font.drawString(g, Game.strings[170], Mid.screenWidth >> 1, Mid.screenHeight * 80 / 100, Graphics.HCENTER | Graphics.VCENTER);
        } else if (Game.costs[Game.upgradeIndex * 3 + starCount] > Game.credits) {
            font.drawString(g, Game.strings[169], Mid.screenWidth >> 1, Mid.screenHeight * 80 / 100, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            font.drawString(g, Game.strings[168], Mid.screenWidth >> 1, Mid.screenHeight * 80 / 100, Graphics.HCENTER | Graphics.VCENTER);
        }

        g.setClip(innerLeft, contentY, contentWidth, contentHeight);
    }

    private void paintText(Graphics g) {
        if (caption != null && !caption.equals("")) {
            Game.drawStatusBar(g, GameConfig.titleY);
            Game.fonts[0].drawString(g, caption, Mid.screenWidth >> 1, GameConfig.titleY, Graphics.TOP | Graphics.HCENTER);
        }

        g.setClip(innerLeft, contentY, contentWidth, contentHeight);
        switch (kind) {
            case 3:
                paintStatus(g);
                // the status panel also shows the text below it
            case 0:
            case 1:
            case 2:
                if (scrollable) {
                    font.drawWrapped(g, text, wrappedLines, innerLeft,
                            contentY - scrollOffset
                            % (font.lineHeight + font.lineSpacing),
                            contentWidth, Graphics.HCENTER | Graphics.VCENTER,
                            scrollOffset / (font.lineHeight + font.lineSpacing),
                            visibleLines + 1);
                    break;
                }
                font.drawWrapped(g, text, innerLeft + GameConfig.INNER_PAD,
                        contentY, contentWidth - (GameConfig.INNER_PAD << 1),
                        contentHeight, Graphics.HCENTER | Graphics.VCENTER);
                break;
        }
    }

    private void paintScrollIndicators(Graphics g, int color) {
        if (scrollable) {
            g.setColor(color);
            g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);
            for (int step = 0; step < scrollArrowHeight; step++) {
                int span = scrollArrowWidth - 2 * step;
                int x = (Mid.screenWidth - span) >> 1;
                if (scrollOffset < (wrappedLines.length - visibleLines)
                        * (font.lineHeight + font.lineSpacing)) {
                    g.drawLine(x, innerBottom - scrollArrowHeight + step,
                            x + span - 1, innerBottom - scrollArrowHeight + step);
                }
                if (scrollOffset > 0) {
                    g.drawLine(x, innerTop + scrollArrowHeight - step - 1,
                            x + span - 1, innerTop + scrollArrowHeight - step - 1);
                }
            }
        }
    }

    public static int runScreen(int kind, int layout, char[] text, char[] caption,
            TextFont font, Game owner, byte leftKey, byte rightKey) {
        Game.dialogBox = new PlayScreen(kind, layout, text, caption, font, owner, leftKey, rightKey);
        Game.dialogBox.loop();
        int result = Game.dialogBox.result;
        Game.dialogBox = null;
        System.gc();
        return result;
    }

    public static int runModal(int kind, int layout, char[] text, char[] caption,
            TextFont font, Game owner, byte leftKey, byte rightKey) {
        Game.activeScreen = new PlayScreen(kind, layout, text, caption, font, owner, leftKey, rightKey);
        Game.keyQueue.clear();
        Resources.stopAll();
        Game.activeScreen.loopFixed();
        if (Game.dialogBox != null) {
            Game.dialogBox.pendingDirection = -1;
        }
        Game.activeScreen = null;
        Game.resumeLoopingTracks();
        return 0;
    }

    private void tick() {
        elapsed += 40L;

        if (transition != null) {
            transition.update();
        } else if (screenType != 3) {
            transition = new GridEffect(innerLeft + (contentWidth >> 1),
                    contentY + (contentHeight >> 1), contentWidth, contentHeight, false);
            transition.startScroll();
        }

        if (pendingKey == 3) {
            pendingKey = 0;
            handleKeyPress('\u0000');
        } else if (pendingKey == 4) {
            pendingKey = 0;
            handleKeyPress('\u0001');
        }

        owner.updateGame();
        if (Game.loadRequested) {
            runModal(1, 3, Game.strings[24].toCharArray(), null, Game.fonts[0],
                    Mid.game, (byte) 1, (byte) 0);
            Game.loadRequested = false;
            System.currentTimeMillis();
            return;
        }

        if (scrollable) {
            if (pendingDirection == 1) {
                scroll(GameConfig.SCROLL_STEP, true);
            } else if (pendingDirection == 2) {
                scroll(GameConfig.SCROLL_STEP, false);
            }
        }
    }

    private void pollInput() {
        if (Game.keyQueue != null && inputEnabled) {
            while (Game.keyQueue.pending) {
                pendingDirection = -1;
                char key = Game.keyQueue.nextChar();
                switch (Game.keyQueue.kind) {
                    case 0:
                        Game.handleCheatKey(key);
                        if (handleKey(key)) {
                            return;
                        }
                        handleKeyPress(key);
                        break;
                    case 1:
                        pendingDirection = -1;
                        owner.handleKeyRelease(key);
                        break;
                }
            }
            Game.keyQueue.kind = -100;
            return;
        }
    }

    private boolean handleKey(char key) {
        if (pendingKey != 0) {
            return true;
        }
        if (leftKey != 0 && key == '\u0000') {
            pendingKey = 1;
            Game.softKeyTime = 0L;
        } else {
            if (rightKey == 0 || key != '\u0001') {
                return false;
            }
            pendingKey = 2;
            Game.softKeyTime = 0L;
        }
        return true;
    }

    private void handleKeyPress(char key) {
        if (transition == null || transition.isScrolling()) {
            if (key == Game.keyBindings[1] || key == 6) {
                if (scrollable) {
                    pendingDirection = 2;
                    scroll(GameConfig.SCROLL_STEP, false);
                }
            } else if (key == Game.keyBindings[0] || key == 5) {
                if (scrollable) {
                    pendingDirection = 1;
                    scroll(GameConfig.SCROLL_STEP, true);
                }
            } else if (key == '\u0000') {
                switch (kind) {
                    case 0:
                    case 3:
                        if (leftKey != 1 && leftKey != 5) return;
                    case 1:
                        result = 1;
                        running = false;
                        break;
                }
            } else if (key == '\u0001') {
                switch (kind) {
                    case 0:
                        if (rightKey != 0) {
                            running = false;
                        }
                        break;
                    case 1:
                    case 3:
                        if (rightKey != 0) {
                            result = 2;
                            running = false;
                        }
                        break;
                }
            }
        }
    }

    private void scroll(int step, boolean up) {
        scrollOffset = up ? scrollOffset - step : scrollOffset + step;

        if (scrollOffset >= (wrappedLines.length - visibleLines)
                * (font.lineHeight + font.lineSpacing)) {
            scrollOffset = (wrappedLines.length - visibleLines)
                    * (font.lineHeight + font.lineSpacing);
        }

        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    private void loop() {
        Game.keyQueue.clear();
        Game.lastFrameTime = System.currentTimeMillis();
        Game.accumulated = 0;
        running = true;

        while (running && Game.loopRunning) {
            Game.shouldRepaint = false;
            Game.accumulated = (int) (Game.accumulated + Game.frameDelta());

            while (Game.accumulated > 40 && running) {
                Game.shouldRepaint = true;
                tick();
                Game.accumulated -= 40;
            }

            if (Game.shouldRepaint) {
                owner.repaint();
                owner.serviceRepaints();
            }

            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            pollInput();
        }

        Game.gridPanel = new GridEffect(
                Game.bounds[0] + (Game.bounds[2] >> 1),
                Game.bounds[1] + (Game.bounds[3] >> 1),
                Game.bounds[2], Game.bounds[3], false);
        Game.keyQueue.clear();
    }

    private void loopFixed() {
        boolean repaintNeeded = false;
        long accumulated = 0L;
        lastTime = System.currentTimeMillis();
        running = true;

        while (running && Game.loopRunning) {
            repaintNeeded = false;
            accumulated += elapsedTime();

            while (accumulated > 40L) {
                updateFrame();
                repaintNeeded = true;
                accumulated -= 40L;
            }

            if (repaintNeeded) {
                owner.repaint();
                owner.serviceRepaints();
            }

            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            pollInput();
        }

        Game.keyQueue.clear();
    }

    private long elapsedTime() {
        long now = System.currentTimeMillis();
        long delta = now - lastTime;
        lastTime = now;
        return delta < 80L ? delta : 80L;
    }

    private void updateFrame() {
        if (pendingKey == 3) {
            pendingKey = 0;
            handleKeyPress('\u0000');
        } else if (pendingKey == 4) {
            pendingKey = 0;
            handleKeyPress('\u0001');
        }

        owner.updateGame();
        if (transition != null) {
            transition.update();
        }
    }
}
