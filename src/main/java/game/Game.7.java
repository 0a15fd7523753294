/*
 * Runs the game canvas's main loop and holds the static state that the rest of the game reads and
 * writes. run() turns wall-clock time into fixed 40 ms updates, repaints only after at least one
 * update, and calls shutdown() when canvasReady is cleared. spawnPattern() builds groups of Tether
 * objects according to a type and that type's upgrade level, and stores each group as one Vector
 * inside items. Also here are a three-stage queue of tile animations driven by gameTime, a list of
 * pending effects, and a cache of off-screen scene tiles cut from one large Animator frame.
 */
package game;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import z.playw.pang.Mid;

public final class Game extends Canvas {

    public static Script script = null;
    public static LevelData levelData = null;
    public static Player player;

    // Game state
    public static Vector items;                // active spawn groups, each a Vector of Tether
    public static Vector cachedScenes = null;  // pre-rendered scene tiles
    public static Vector effectList;           // pending visual effects
    public static Vector messageList;          // pending tile animations
    public static Animator tileAnimator = null;

    // Game options
    public static int difficulty2 = 1;
    public static boolean paused = false;

    // Rendering
    private int[] frameSlots = new int[2];
    public static int[][] frameBuffers = new int[2][];
    public static Image background;
    public static long animStart;

    public static int bgColor = -16777216;
    public static String[] textLines = null;
    public static final byte[] milestones = {1, 3, 7, 11, 15, 17, 18};
    /**
     * Upgrade level per spawn type, read by spawnPattern as achievementProgress[type - 1]; the
     * spawn switches map levels 0 to 3, and any other value falls back to each case's default.
     */
    public static int[] achievementProgress = new int[11];
    public static int tick = 0;
    public static int phase = 0;
    public static int step = 0;
    public static boolean[] flags = new boolean[6];
    public static int mode;
    public static Loader loader;
    public static int paintCount;
    public static int tickCount;
    public static long startTime;
    private static int storedIndex;
    private static int storedCount;
    /**
     * Clock read by the cooldowns and the tile animation queue; it is not advanced anywhere in
     * this code.
     */
    public static long gameTime;
    public static long cooldown1;
    public static long cooldown2;
    /**
     * Set when a platform request should end the game instead of resuming; the loop itself only
     * watches canvasReady.
     */
    public static boolean exitRequested;
    /**
     * Keeps run()'s outer and inner loops going; clearing it from anywhere stops the loop after
     * the current step and leads to shutdown().
     */
    public static boolean canvasReady;
    public static boolean shouldRepaint;
    public static boolean inputPending;
    /**
     * Sum of the real, uncapped frame gaps, unlike accumulated, which only receives capped ones.
     */
    public static long totalTime;
    public static long lastFrameTime;
    /**
     * Milliseconds not yet consumed by 40 ms updates; after each pass of the inner loop it is
     * below 40.
     */
    public static int accumulated;

    /**
     * Blocks the calling thread until canvasReady turns false, then tears down through shutdown().
     */
    public final void run() {
        loader.reset();

        // initialize timing
        lastFrameTime = System.currentTimeMillis();
        accumulated = 0;
        canvasReady = true;
        startTime = System.currentTimeMillis();

        // main game loop
        while (canvasReady) {
            shouldRepaint = false;

            // accumulate elapsed time and run fixed 40 ms updates
            accumulated = (int) (accumulated + frameDelta());
            // Checking canvasReady here means an update that stops the game prevents any further
            // ticks in this pass.
            while (accumulated >= 40 && canvasReady) {
                shouldRepaint = true;
                tickCount++;
                update();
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
        loader.reset();
        canvasReady = false;
        Resources.stop();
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
            ((MIDlet) Mid.instance).platformRequest(url);
            if (!Mid.resumeAfterRequest) {
                canvasReady = false;
                shouldRepaint = false;
                exitRequested = true;
                return;
            }
            updateLoading();
        } catch (Exception e) {
            if (!Mid.resumeAfterRequest) {
                canvasReady = false;
                shouldRepaint = false;
                exitRequested = true;
                return;
            }
            updateLoading();
        }
    }

    // Spawn pattern system

    public static boolean spawnPattern(int type, int triggerX, int triggerY, boolean isBoss) {
        boolean spawned = false;
        int s = 0;  // upgrade level of this type

        if (type > 0) {
            s = achievementProgress[type - 1];
        }

        Vector batch = new Vector();  // spawned objects

        switch (type) {

            case 0: {
                // only one allowed at a time
                if (countSprites(0) == 0) {
                    int groundY = findSpawnY(0, triggerX, triggerY);
                    // Negative values in the speed positions move the sprite up the screen; the
                    // size comes from the per-difficulty GameConfig tables.
                    int speed   = -GameConfig.frameSizes[difficulty2];
                    batch.addElement(new Tether(0, triggerX, groundY,
                                            0, speed, 0, 0, 0, 0L, -1, isBoss, 0));
                    spawned = true;
                }
                break;
            }

            // number allowed at once grows with the level
            case 1: {
                int maxCount = countSprites(1);
                int allowed  = 1;
                // Level 0 to 3 allows 1 to 4 of this type at once. A level outside that range
                // keeps the allowed value of 1.
                switch (s) {
                    case 0: allowed = 1; break;
                    case 1: allowed = 2; break;
                    case 2: allowed = 3; break;
                    case 3: allowed = 4; break;
                }
                if (maxCount < allowed) {
                    int groundY = findSpawnY(1, triggerX, triggerY);
                    int speed   = -GameConfig.frameSizes[difficulty2];
                    batch.addElement(new Tether(1, triggerX, groundY,
                                            0, speed, 0, 0, 0, 6000L, -1, isBoss, 1));
                    spawned = true;
                }
                break;
            }

            case 2: {
                int maxCount = countSprites(2);
                int allowed  = 2;
                switch (s) {
                    case 0: allowed = 2; break;
                    case 1: allowed = 3; break;
                    case 2: allowed = 4; break;
                    case 3: allowed = 5; break;
                }
                if (maxCount < allowed) {
                    int groundY = findSpawnY(2, triggerX, triggerY);
                    int speed   = -GameConfig.frameSizes[difficulty2];
                    batch.addElement(new Tether(2, triggerX, groundY,
                                            0, speed, 0, 0, 0, 0L, -1, isBoss, 0));
                    spawned = true;
                }
                break;
            }

            // spread shot: more pieces with each level
            case 3: {
                int groundY = findSpawnY(3, triggerX, triggerY);
                int col = GameConfig.cellSizes[difficulty2];
                int row = GameConfig.mapSizes[difficulty2];
                switch (s) {
                    case 0:
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                -col >> 1, -row, 0, 0, 0, 0L, -1, isBoss, 1));
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                 col >> 1, -row, 0, 0, 0, 0L, -1, isBoss, 1));
                        break;
                    case 1:
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                -col, -row, 0, 0, 0, 0L, -1, isBoss, 1));
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                  0,  -row, 0, 0, 0, 0L, -1, isBoss, 1));
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                 col, -row, 0, 0, 0, 0L, -1, isBoss, 1));
                        break;
                    case 2:
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                -(col >> 1), -row, 0, 0, 0, 0L, -1, isBoss, 1));
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                -(col >> 1), -row, -16, 0, 0, 0L, -1, isBoss, 1));
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                  col >> 1, -row, 0, 0, 0, 0L, -1, isBoss, 1));
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                  col >> 1, -row, 16, 0, 0, 0L, -1, isBoss, 1));
                        break;
                    case 3:
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                -col >> 1, -row, 0, 0, 0, 0L, -1, isBoss, 1));
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                  col >> 1, -row, 0, 0, 0, 0L, -1, isBoss, 1));
                        // col << 2 is four times the cell size, so these two pieces spread much
                        // wider than the inner pair, while their fifth arguments of -64 and 64
                        // point in opposite directions.
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                  col << 2, -row, -64, 0, 0, 0L, -1, isBoss, 1));
                        batch.addElement(new Tether(3, triggerX, groundY,
                                                 -col << 2, -row, 64, 0, 0, 0L, -1, isBoss, 1));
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
                    int speed = GameConfig.frameSizes[difficulty2];
                    // The two launchers sit one eighth of the body width either side of the
                    // trigger point. The modes 3 and 2 passed here are what the split branch below
                    // uses to tell them apart.
                    int offset = player.getBodyWidth() >> 3;
                    batch.addElement(new Tether(4, triggerX - offset, groundY,
                            0, -speed, 0, 0, 1, 0L, 3, isBoss, 1));
                    batch.addElement(new Tether(4, triggerX + offset, groundY,
                            0, -speed, 0, 0, 1, 0L, 2, isBoss, 1));
                    spawned = true;
                    break;
                }

                if (countHatch2 == 0 && countBar == 0) {
                    // take the flying pair out and split it by level
                    int playerHalfW = player.getBodyWidth() >> 1;
                    Vector group = null;
                    int hatchX2 = -1;  // mode 3
                    int hatchX = -1;   // mode 2
                    int hatchY = 0;

                    // Scanning stops after the first group that holds a qualifying type-4 tether.
                    // That group is removed from items and becomes batch, so the end of the method
                    // adds it back with the new pieces included. If no group qualifies, spawned
                    // stays false and nothing is stored.
                    for (int i = 0; i < items.size(); i++) {
                        group = (Vector) items.elementAt(i);
                        for (int j = 0; j < group.size(); j++) {
                            Tether tether = (Tether) group.elementAt(j);
                            if (tether.getKind() == 4 && ((Sprite) tether).active && tether.addSegment()) {
                                // Only one hatchY is kept, so when both heads are found the later
                                // one in the group gives the Y for every new piece.
                                if      (tether.mode == 3) { hatchX2 = tether.getHeadX(); hatchY = tether.getHeadY(); }
                                else if (tether.mode == 2) { hatchX  = tether.getHeadX(); hatchY = tether.getHeadY(); }
                                spawned = true;
                            }
                        }
                        if (spawned) { items.removeElementAt(i); break; }
                    }

                    if (spawned && group != null) {
                        batch = group;

                        if (s >= 1) {
                            if (hatchX  != -1) batch.addElement(new Tether(6, hatchX,  hatchY,
                                    GameConfig.diagonalSpeeds[difficulty2],  -GameConfig.diagonalSpeeds[difficulty2], 0, 0, 0, 0L, -1, isBoss, 1));
                            if (hatchX2 != -1) batch.addElement(new Tether(6, hatchX2, hatchY,
                                    -GameConfig.diagonalSpeeds[difficulty2], -GameConfig.diagonalSpeeds[difficulty2], 0, 0, 0, 0L, -1, isBoss, 1));
                        }
                        // add central bar
                        if (s >= 2) {
                            int cx;
                            // Shift binds looser than minus, so this is the midpoint. Example:
                            // hatchX 3000 and hatchX2 2000 give (1000 >> 1) + 2000 = 2500.
                            if (hatchX != -1 && hatchX2 != -1) cx = (hatchX - hatchX2 >> 1) + hatchX2;
                            else if (hatchX != -1)              cx = hatchX;
                            else                                cx = hatchX2;
                            batch.addElement(new Tether(0, cx, hatchY, 0, -GameConfig.frameSizes[difficulty2], 0, 0, 0, 0L, -1, isBoss, 0));
                        }
                        if (s >= 3) {
                            // Level 3 adds a second diagonal per head, pushed outward by a quarter
                            // of the body width.
                            if (hatchX  != -1) batch.addElement(new Tether(6, hatchX  + (playerHalfW >> 1), hatchY,  GameConfig.diagonalSpeeds[difficulty2],  -GameConfig.diagonalSpeeds[difficulty2], 0, 0, 0, 0L, -1, isBoss, 1));
                            if (hatchX2 != -1) batch.addElement(new Tether(6, hatchX2 - (playerHalfW >> 1), hatchY, -GameConfig.diagonalSpeeds[difficulty2], -GameConfig.diagonalSpeeds[difficulty2], 0, 0, 0, 0L, -1, isBoss, 1));
                        }
                    }
                }
                break;
            }

            case 5: {
                int v3 = 0;
                if (countSprites(5) == 0) { // only one at a time
                    // The last Tether argument is 1 to 4 for upgrade levels 0 to 3; it stays 0 for
                    // any other level.
                    switch (s) {
                        case 0: v3 = 1; break;
                        case 1: v3 = 2; break;
                        case 2: v3 = 3; break;
                        case 3: v3 = 4; break;
                    }
                    int spawnAboveY = findSpawnY(5, triggerX, triggerY);
                    batch.addElement(new Tether(5, triggerX, spawnAboveY,
                            0, -GameConfig.frameSizes[difficulty2], 0, 0, 0, 0L, -1, isBoss, v3));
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
                    int v3type = 0;
                    switch (s) {
                        case 0: v3type = 0; break;
                        case 1: v3type = 1; break;
                        case 2: v3type = 2; break;
                        case 3: v3type = 3; break;
                    }
                    // diagonal to the right
                    int leftSpawnY = findSpawnY(6, triggerX - quarterW, triggerY);
                    batch.addElement(new Tether(6, triggerX, leftSpawnY,
                            GameConfig.diagonalSpeeds[difficulty2], -GameConfig.diagonalSpeeds[difficulty2], 0, 0, v3type, 0L, -1, isBoss, 1));
                    // diagonal to the left
                    leftSpawnY = findSpawnY(6, triggerX + quarterW, triggerY);
                    batch.addElement(new Tether(6, triggerX, leftSpawnY,
                            -GameConfig.diagonalSpeeds[difficulty2], -GameConfig.diagonalSpeeds[difficulty2], 0, 0, v3type, 0L, -1, isBoss, 1));
                    // vertical bar from the middle
                    leftSpawnY = findSpawnY(0, triggerX, triggerY);
                    batch.addElement(new Tether(0, triggerX, leftSpawnY,
                            0, -GameConfig.frameSizes[difficulty2], 0, 0, 0, 0L, -1, isBoss, 0));
                    spawned = true;
                }
                break;
            }
        }

        if (spawned) {
            items.addElement(batch);
        }
        return spawned;
    }

    /**
     * Includes inactive sprites only in the group walk, never in the count, so spent pieces still
     * stored in items don't block new spawns.
     */
    private static int countSprites(int kind) {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            Vector group = (Vector) items.elementAt(i);
            for (int j = 0; j < group.size(); j++) {
                Sprite sprite = (Tether) group.elementAt(j);
                if (sprite.getKind() == kind && sprite.active) count++;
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

            short tile = (short) levelData.getLayer(0).getTile(x, scanTop);
            if (levelData.getLayer(0).isSolid(tile)) {
                found = true;
                // Integer division truncates toward zero, so this rounds down to a tile edge only
                // for non-negative coordinates.
                scanTop = (scanTop / 512) * 512;  // snap to the tile grid
            }
        } while (!found);
        return scanTop;
    }

    /**
     * Entries are only queued here; nothing in this file reads or removes them.
     */
    public static void addEffect(int effectId, int x, int y) {
        EffectEntry obj = new EffectEntry();
        obj.id = effectId;
        obj.x = x;
        obj.y = y;
        effectList.addElement(obj);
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
                if (cooldown1 - (duration >> 1) > gameTime) return false;
                if (gameTime > cooldown1) cooldown1 = gameTime + duration;
                return true;

            case 2:
                if (cooldown2 - (duration >> 1) > gameTime) return false;
                if (gameTime > cooldown2) cooldown2 = gameTime + duration;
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
    public static void addPendingSpawn(int x, int y) {
        if (messageList == null) messageList = new Vector();

        long[] spawn = new long[5];
        TileMap tileMap = levelData.getLayer(0);
        int spawnOffset = 0; // number of solid tiles in the row

        int snappedX = (x / 512) * 512;
        int snappedY = (y / 512) * 512;
        if (tileMap.isSolid((short) tileMap.getTile(snappedX, snappedY))) {
            spawn[0] = snappedX;
            spawn[1] = snappedY;
            spawnOffset++;

            if (tileMap.isSolid((short) tileMap.getTile(snappedX - 512, snappedY))) {
                spawn[0] = snappedX - 512;
                spawnOffset++;
            }
            if (tileMap.isSolid((short) tileMap.getTile(snappedX + 512, snappedY))) spawnOffset++;

        }

        // entry: x, y, tile count, stage, stage start time
        if (spawnOffset > 0) {
            spawn[2] = spawnOffset;
            spawn[3] = 0L;
            spawn[4] = gameTime;
            messageList.addElement(spawn);
        }
    }

    /**
     * Per-entry stages: 0 plays animation 0 from the stored start time; 1 holds until a deadline
     * 3000 ms after that animation finished; 2 plays animation 2 and then drops the entry. Field 4
     * holds a start time in stages 0 and 2 and a deadline in stage 1.
     */
    private static void updateSpawns() {
        if (messageList == null) return;

        for (int i = 0; i < messageList.size(); i++) {
            long[] spawn = (long[]) messageList.elementAt(i);

            switch ((int) spawn[3]) {
                case 0:
                    if (tileAnimator.isAnimationDone(0, gameTime - spawn[4])) {
                        spawn[3] = 1L;
                        spawn[4] = gameTime + 3000L;
                    }
                    break;
                case 1:
                    if (gameTime > spawn[4]) {
                        spawn[3] = 2L;
                        spawn[4] = gameTime;
                    }
                    break;
                case 2:
                    if (tileAnimator.isAnimationDone(2, gameTime - spawn[4]) && gameTime > spawn[4]) {
                        // Stepping i back keeps the entry that slides into this index from being
                        // skipped.
                        messageList.removeElementAt(i--);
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
    private static void drawSpawns(Graphics g) {
        if (messageList == null) return;

        int tileW = Script.scale(512);
        for (int i = 0; i < messageList.size(); i++) {
            long[] spawn = (long[]) messageList.elementAt(i);

            for (int j = 0; j < spawn[2]; j++) {
                int scaledX = Script.scaledX((int) spawn[0]);
                int scaledY = Script.scaledY((int) spawn[1]);
                switch ((int) spawn[3]) {
                    case 0:
                        tileAnimator.drawAnimation(g, i % 2, gameTime - spawn[4], scaledX + j * tileW, scaledY, 0, false);
                        break;
                    case 1:
                        tileAnimator.drawFrame(g, i % 2, scaledX + j * tileW, scaledY, 0);
                        break;
                    case 2:
                        tileAnimator.drawAnimation(g, (i % 2) + 2, gameTime - spawn[4], scaledX + j * tileW, scaledY, 0, false);
                        break;
                }
            }
        }
    }

    /**
     * One queued entry of effectList: an effect id and the position it was requested at.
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
            if (src.getFrameWidth(0) == w * 28) {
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
}
