/*
 * Runs one round of a ball-popping game on a MIDP canvas. All of its state lives in static fields
 * that every method shares. Per-frame updaters walk the bubbles, commands, items, items2 and
 * effects vectors, update the live entries and remove dead ones in place. spawnWave drops new
 * balls on a timer. updateBubbles splits or triggers balls whose delay has passed and asks
 * addProjectile for random drops. updateItems and spawnBonus add Enemy objects by weighted chance,
 * and updateGameFlow and updateLevelState turn ball counts, the clock and stage progress into
 * queued states, unlocks and saves.
 */
package game;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import z.playw.pang.Mid;

/**
 * Main game canvas.
 */
public final class Game extends Canvas {
    public static Script gameState = null;
    public static LevelData gameState2 = null;
    public static Player currentLevel;
    /**
     * Every entry is cast to Bonus; a dead entry is removed and its weight is subtracted from
     * ballCount.
     */
    public static Vector bubbles;
    public static Vector commands;
    /**
     * A vector of groups, where each group is itself a Vector of Tether objects; a group is
     * dropped once none of its members is alive.
     */
    public static Vector items;
    /**
     * Holds Enemy objects created by spawnBonus and by type-7 balls in updateBubbles.
     */
    public static Vector items2;
    /**
     * Each entry is an int[5] laid out as {def, x, y, value, endY}, filled by addEffect and
     * counted down by pruneEffects.
     */
    public static Vector effects;
    public static Animator achievementSprite = null;
    public static Animator hud = null;
    public static Animator[] hudSprites = null;
    public static int menuIndex = 0;
    public static int ballCount;
    public static int lives2;
    public static int comboLevel;
    /**
     * Per-type weights that spawnBonus adds up for the five enemy types.
     */
    public static int[] ballUnlockCounts;
    /**
     * Per-type thresholds in whole seconds of elapsedMs; a type with a count of 0 is never chosen
     * by spawnBonus.
     */
    public static int[] blockTypeCounts;
    /**
     * Fifteen weights that rollItemType adds up against a roll from 0 to 100.
     */
    public static int[] blockStates;
    public static int subState = 0;
    public static boolean paused = false;
    public static byte gameState3 = 0;
    /**
     * Ascending thresholds for bonus; creditBalance indexes this array, and the gap between two
     * neighbours is the range of stateBuffer entries unlocked at once. The last value, 18, equals
     * the length of stateBuffer, so the unlock loop stays in bounds.
     */
    public static final byte[] levelBreaks = {1, 3, 7, 11, 15, 17, 18};
    /**
     * One byte per stage, indexed by cursorIndex: 2 marks a stage already counted toward bonus,
     * and 1 is written when its range is unlocked.
     */
    public static final byte[] stateBuffer = new byte[18];
    /**
     * Index 7 selects the split chance in updateBubbles; addProjectile passes entry objType only
     * when objType is below the length of 11.
     */
    public static int[] achievementProgress = new int[11];
    public static int currentLevel2 = 0;
    public static int cursorIndex = 0;
    public static int creditBalance = 0;
    public static int bonus = 0;
    public static boolean forceAdvance = false;
    public static int score = 0;
    /**
     * elapsedMs collects now - elapsedTime when the clock runs out, and spawnBonus compares it in
     * seconds (divided by 1000).
     */
    public static long elapsedMs = 0L;
    public static long elapsedTime = 0L;
    public static long nextItemTime = 0L;
    public static int dragCount = 0;
    public static int lives;
    public static byte fireKey;
    public static byte gameMusic;
    public static byte confirmMusic;
    public static byte bannerState;
    public static Image boardImage = null;
    public static int ammo;
    public static int health;
    public static Image pointImage = null;
    public static Image bgImage = null;
    public static Image finishImage = null;
    public static Image cursorImage = null;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static Animator background2 = null;
    public static TextFont[] fonts = null;
    public static int levelType;
    /**
     * One score array per levelType, kept in descending order by insertHighScore.
     */
    public static int[][] highScores = null;
    /**
     * Each value equals twice the next value plus one (31 = 2*15 + 1). This matches one ball plus
     * every ball its splits can make, because a split yields two balls of the next id and id 4
     * never splits.
     */
    public static final int[] shiftMasks = {31, 15, 7, 3, 1};
    public static long lastSpawnTime;
    public static long spawnInterval;
    public static int difficulty;
    public static int bonusTicks;
    public static int fireTicks;
    public static int enemyLeft;
    public static int stage;
    public static int spawnRoll;
    public static int maxBalls;
    public static int ballSpeed;
    public static int activeBlock;
    public static int fadeStep;
    public static int fadeTarget;
    public static Image[] icons;
    public static boolean loading;
    public static long now;
    public static long frameInterval;
    private static PageList listener;
    public static boolean easyMode;

    private void spawnWave() {
        // Spawns at most one ball per call, and only after spawnInterval has passed and ballCount
        // is still under maxBalls.
        if (now - lastSpawnTime > spawnInterval && ballCount < maxBalls) {
            // a picks the ball kind: 0 uses jumpTable and gravityTable, 1 uses hopHeights and
            // negativeHopHeights, and 3 to 6 picks a special id from Actor.spawnOrder.
            int a = Util.randomInt(0, 100) % 2;
            if (difficulty < 6) a = 0;
            // Once every ten spawn attempts, the attempt whose stage equals spawnRoll is replaced
            // by a special kind, provided difficulty is at least 1.
            if (stage == spawnRoll && difficulty >= 1) a = Util.randomInt(3, 6);
            int x = Util.randomInt(3840, 11520);
            // d of 0 or 1 becomes a direction sign through 2*d - 1, so 0 gives -1 and 1 gives +1.
            int d = Util.randomInt(0, 1);
            int id = Util.randomInt(0, 3);
            if (a != 0 && a != 1) {
                int special = Actor.spawnOrder[(a - 2)];
                addSprite(x, -512 - GameConfig.speedTable[special], a, special, (2 * d - 1) * GameConfig.jumpTable[special], GameConfig.gravityTable[special], 1, false);
            } else if (ballCount + shiftMasks[id] > maxBalls) {
                lastSpawnTime = now;
            } else if (a == 0) {
                addSprite(x, -512 - GameConfig.speedTable[id], a, id, (2 * d - 1) * GameConfig.jumpTable[id], GameConfig.gravityTable[id], 1, false);
            } else {
                addSprite(x, -512 - GameConfig.speedTable[id], a, id, (2 * d - 1) * GameConfig.hopHeights[id], GameConfig.negativeHopHeights[id], 1, false);
            }
            lastSpawnTime = now;
            // stage advances even on a skipped spawn, so the cycle of ten counts attempts, not
            // balls.
            stage = (stage + 1) % 10;
            if (stage == 0) spawnRoll = Util.randomInt(0, 10);
        }
        // This check runs on every call, whether or not a spawn happened, for as long as enemyLeft
        // stays at zero or below.
        if (enemyLeft <= 0) {
            difficulty += 1;
            setDifficulty(difficulty);
        }
    }

    private static void pruneEffects() {
        Object obj = null;
        // i is decremented after a removal so the element that slides into slot i is not skipped.
        for (int i = 0; i < effects.size(); i++) {
            obj = effects.elementAt(i);
            int[] arr = (int[]) obj;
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
        // Group processing happens only while Tether.getDebugEnabled() returns true.
        if (Tether.getDebugEnabled()) {
            // Declared outside the group loop, so a dead, uncollected, unblocked member in an
            // earlier group also keeps every later group in this pass from resetting comboLevel.
            boolean connected = true;
            for (int a = 0; a < items.size(); a++) {
                Vector v = (Vector) items.elementAt(a);
                int kill = 0;
                boolean f1 = false;
                for (int i = 0; i < v.size(); i++) {
                    Tether it = (Tether) v.elementAt(i);
                    if (((Actor) it).alive) {
                        it.update();
                        kill++;
                        continue;
                    }
                    if (it.collected) f1 = true;
                    else if (!it.blocked) connected = false;
                }
                // A group with no living members is removed. If any member was collected,
                // comboLevel rises by one and stops at 5; otherwise comboLevel falls back to 1
                // only while connected is still true.
                if (kill == 0) {
                    if (f1) comboLevel = comboLevel + (comboLevel == 5 ? 0 : 1);
                    else if (connected) comboLevel = 1;
                    items.removeElementAt(a--);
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
            if (!((Actor) b).alive) {
                bubbles.removeElementAt(a--);
                // In levelType 1, a ball of getType 0 or 1 takes its whole shiftMasks weight off
                // ballCount (31 for level 0, 1 for level 4); every other removed ball counts as 1.
                ballCount -= (levelType == 1 && (b.getType() == 1 || b.getType() == 0)) ? shiftMasks[b.level] : 1;
            }
        }
        boolean clear;
        // Passes repeat while any ball split, so children added during a pass get their own pass
        // in the same frame.
        do {
            clear = false;
            for (int i = 0; i < bubbles.size(); i++) {
                Bonus b = (Bonus) bubbles.elementAt(i);
                // type 0 means the ball was never activated, and done keeps each activated ball
                // from being handled twice.
                if (b.type == 0 || b.done) continue;
                int a2, b2, id, dist;
                // A ball acts only once now is strictly past its readyAt time.
                if (now > b.readyAt) {
                    id = b.level;
                    switch (b.getType()) {
                        case 0:
                        case 1:
                        case 2:
                            if (b.type == 1) {
                                // A level-4 ball does not split; the break leaves the switch, and
                                // it also gets no drop from addProjectile.
                                if (id == 4) break;
                                if (b.getType() == 1) {
                                    int[] jump = GameConfig.hopHeights;
                                    int[] walk = GameConfig.negativeHopHeights;
                                    id += 1;
                                    // The left child starts speedTable[id] to the left with
                                    // negated horizontal speed, and the right child mirrors it.
                                    // findSpawnX pushes each one back toward the parent until it
                                    // is clear of solid tiles.
                                    addSprite(findSpawnX(b.x, b.y, id, true), b.y, b.getType(), id, -jump[id], walk[id], b.speed, false);
                                    addSprite(findSpawnX(b.x, b.y, id, false), b.y, b.getType(), id, jump[id], walk[id], b.speed, false);
                                } else {
                                    int[] jump = GameConfig.jumpTable;
                                    int[] walk = GameConfig.gravityTable;
                                    id += 1;
                                    addSprite(findSpawnX(b.x, b.y, id, true), b.y, b.getType(), id, -jump[id], walk[id], b.speed, false);
                                    addSprite(findSpawnX(b.x, b.y, id, false), b.y, b.getType(), id, jump[id], walk[id], b.speed, false);
                                }
                                clear = true;
                            } else if (b.type == 2) {
                                if (id == 4) break;
                                if (b.getType() == 1) {
                                    int[] jump = GameConfig.hopHeights;
                                    int[] walk = GameConfig.negativeHopHeights;
                                    id += 1;
                                    Bonus left = addSprite(findSpawnX(b.x, b.y, id, true), b.y, b.getType(), id, -jump[id], walk[id], b.speed, false);
                                    a2 = 0;
                                    // The chance for a smallest child to pass the mode on is 0,
                                    // 20, 40 or 60 percent for achievementProgress[7] values of 0
                                    // to 3; larger children always pass it on.
                                    switch ((int) achievementProgress[7]) {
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
                                    Bonus right = addSprite(findSpawnX(b.x, b.y, id, false), b.y, b.getType(), id, jump[id], walk[id], b.speed, false);
                                    b2 = Util.randomInt(0, 100);
                                    if (id != 4 || b2 < a2)
                                        right.activate(now + GameConfig.rewardTable[7], 2, 0);
                                } else {
                                    int[] jump = GameConfig.jumpTable;
                                    int[] walk = GameConfig.gravityTable;
                                    id += 1;
                                    Bonus left = addSprite(findSpawnX(b.x, b.y, id, true), b.y, b.getType(), id, -jump[id], walk[id], b.speed, false);
                                    a2 = 0;
                                    switch ((int) achievementProgress[7]) {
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
                                    Bonus right = addSprite(findSpawnX(b.x, b.y, id, false), b.y, b.getType(), id, jump[id], walk[id], b.speed, false);
                                    b2 = Util.randomInt(0, 100);
                                    if (id != 4 || b2 < a2)
                                        right.activate(now + GameConfig.rewardTable[7], 2, 0);
                                }
                                clear = true;
                            } else if (b.type == 4) {
                                if (id == 4) break;
                                if (b.getType() == 1) {
                                    int[] jump = GameConfig.hopHeights;
                                    int[] walk = GameConfig.negativeHopHeights;
                                    id += 1;
                                    Bonus child = addSprite(findSpawnX(b.x, b.y, id, true), b.y, b.getType(), id, -jump[id], walk[id], b.speed, false);
                                    // Mode 4 is passed to every non-null child with no chance
                                    // roll, so it carries down to the smallest balls after the
                                    // rewardTable[18] delay.
                                    if (child != null) child.activate(now + GameConfig.rewardTable[18], 4, 0);
                                    child = addSprite(findSpawnX(b.x, b.y, id, false), b.y, b.getType(), id, jump[id], walk[id], b.speed, false);
                                    if (child != null) child.activate(now + GameConfig.rewardTable[18], 4, 0);
                                } else {
                                    int[] jump = GameConfig.jumpTable;
                                    int[] walk = GameConfig.gravityTable;
                                    id += 1;
                                    Bonus child = addSprite(findSpawnX(b.x, b.y, id, true), b.y, b.getType(), id, -jump[id], walk[id], b.speed, false);
                                    if (child != null) child.activate(now + GameConfig.rewardTable[18], 4, 0);
                                    child = addSprite(findSpawnX(b.x, b.y, id, false), b.y, b.getType(), id, jump[id], walk[id], b.speed, false);
                                    if (child != null) child.activate(now + GameConfig.rewardTable[18], 4, 0);
                                }
                                clear = true;
                            }
                            break;
                        case 3:
                            a2 = b.x;
                            b2 = b.y;
                            // Compares squared values, so no square root is needed. For example,
                            // with scoreTable[id] = 1000, dist is 1,000,000; a ball at dx = 1200,
                            // dy = 0 with radius 800 gives 1,440,000 - 640,000 = 800,000, which is
                            // inside, so that ball is activated.
                            dist = GameConfig.scoreTable[id] * GameConfig.scoreTable[id];
                            for (int j = 0; j < bubbles.size(); j++) {
                                Bonus b3 = (Bonus) bubbles.elementAt(j);
                                if (b3 == b) continue;
                                int a3 = b3.x - a2;
                                int b3x = b3.y - b2;
                                if (a3 * a3 + b3x * b3x - b3.getRadius() * b3.getRadius() <= dist)
                                    b3.activate(now, 1, 0);
                            }
                            break;
                        case 4:
                            // The event is added only when the ball's phase is 0.
                            if (b.phase == 0) currentLevel.addEvent(17, GameConfig.rewardTable[17], 0);
                            break;
                        case 6:
                            currentLevel.addEvent(18, GameConfig.rewardTable[18], 0);
                            break;
                        case 7:
                            Enemy enemy = new Enemy(1, b.x, b.y);
                            items2.addElement(enemy);
                            break;
                    }
                    // Every ball except the smallest may leave a drop, with its type rolled by
                    // rollItemType.
                    if (b.level != 4) addProjectile(-1, b.x, b.y);
                    b.setDone(true);
                }
            }
        } while (clear);
        if (Bonus.tick >= Bonus.tickLimit) Bonus.tick = 0;
    }

    private static void updateProjectiles() {
        Trap to;
        // Traps are updated, and dead ones pruned, only while Trap.getActive() returns true.
        if (Trap.getActive()) {
            for (int a = 0; a < commands.size(); a++) {
                to = (Trap) commands.elementAt(a);
                if (((Actor) to).alive) to.update();
                else commands.removeElementAt(a--);
            }
        }
    }

    private void updateItems() {
        Enemy bu;
        // New enemies are rolled and existing ones updated or pruned only while Enemy.isPaused()
        // returns true.
        if (Enemy.isPaused()) {
            spawnBonus();
            for (int a = 0; a < items2.size(); a++) {
                bu = (Enemy) items2.elementAt(a);
                if (((Actor) bu).alive) bu.update();
                else items2.removeElementAt(a--);
            }
        }
    }

    private static void spawnBonus() {
        Enemy be;
        // a runs from 1 to 100 against a running sum b of weights for eligible types. For example,
        // after 30 seconds, with counts {10, 0, 20, 40, 0} and weights 25 and 15 for types 0 and
        // 2, a below 25 gives type 0, 25 to 39 gives type 2, and anything higher gives none.
        int a = Util.randomInt(1, 100);
        int b = 0;
        int c;
        int id = -1;
        if (now > nextItemTime) {
            for (c = 0; c < 5; c++) {
                if (elapsedMs / 1000 > (long) blockTypeCounts[c] && blockTypeCounts[c] > 0) b += ballUnlockCounts[c];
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
                    items2.addElement(be);
                    break;
                case 1:
                    // x is drawn so that it stays at least sizeTable[1][0] from both 0 and 15360.
                    a = Util.randomInt(GameConfig.sizeTable[1][0], 15360 - GameConfig.sizeTable[1][0]);
                    be = new Enemy(id, a, 0);
                    items2.addElement(be);
                    break;
                case 2:
                    // three items in a diagonal line entering from one side
                    int step = 3 * (GameConfig.sizeTable[2][0] >> 1);
                    int f1 = 1;
                    c = GameConfig.sizeTable[2][1];
                    int f2 = 1;
                    if (Actor.getDirection() == 1) a = 0 - GameConfig.sizeTable[2][0];
                    else {
                        f1 = 0;
                        a = 15360 + GameConfig.sizeTable[2][0];
                    }
                    if (Actor.getDirection() == 1) b = 14848 - currentLevel.getBodyHeight() - c;
                    else {
                        f2 = 0;
                        b = 0 + currentLevel.getBodyHeight() + c;
                    }
                    for (int i = 0; i < 3; i++) {
                        Enemy enemy = new Enemy(id, a, b);
                        items2.addElement(enemy);
                        a += f1 != 0 ? -step : step;
                        b += f2 != 0 ? c >> 1 : -(c >> 1);
                    }
                    break;
                case 4:
                    // Starts just past one edge, chosen by Actor.getDirection(), at the fixed y of
                    // 1920.
                    a = Actor.getDirection() == 1 ? 0 - GameConfig.sizeTable[4][0] : 15360 + GameConfig.sizeTable[4][0];
                    b = 1920;
                    be = new Enemy(id, a, b);
                    items2.addElement(be);
                    break;
            }
            // The timer restarts even when the roll picked no type, so there is at most one roll
            // per 6000 of now.
            nextItemTime = now + 6000;
        }
    }

    /**
     * Moves the spawn x away from solid tiles until the ball's outline is free.
     */
    private static int findSpawnX(int x, int y, int id, boolean b) {
        // Precondition: Bonus.offsets[id] must hold an x,y pair for each entry of
        // Bonus.shapes[id], read at indices 2i and 2i+1.
        int a = GameConfig.speedTable[id];
        int c;
        if (b) c = x - a;
        else c = x + a;
        for (int i = 0; i < Bonus.shapes[id].length; i++) {
            int a2 = c + Bonus.offsets[id][i << 1];
            int b2 = y + Bonus.offsets[id][(i << 1) + 1];
            short s = (short) gameState2.getLayer(0).getTile(a2, b2);
            if (gameState2.getLayer(0).isSolid(s)) {
                // On a solid tile, the candidate moves one unit back toward the parent and i = -1
                // restarts the check from the first point after the loop increment. A long solid
                // run therefore costs one full outline check per unit moved.
                if (b) c += 1;
                else c -= 1;
                i = -1;
            }
            // The search ends once c reaches 512 or below, or 14848 or above. The current c is
            // returned even if the outline still overlaps a solid tile, so the loop always
            // terminates.
            if (c <= 512 || c >= 14848) {
                System.out.println("Problem!!!!!!!!!!!!!!!!!!!!!! the new ball is almost out of screen");
                break;
            }
        }
        return c;
    }

    public static void addProjectile(int objType, int x, int y) {
        int enemytype;
        // An objType of -1 asks for a random type; a roll of -1 adds nothing.
        if (objType == -1) objType = rollItemType();
        if (objType != -1) {
            enemytype = objType;
            // Codes 13 to 42 share table row 13 and codes 43 to 47 share row 14, while enemytype
            // keeps the exact code for the Trap.
            if (objType >= 13 && objType < 43) objType = 13;
            else if (objType >= 43 && objType < 48) objType = 14;
            commands.addElement(new Trap(x, y, enemytype, objType, GameConfig.priceTable[objType], GameConfig.rewardTable[objType], objType < achievementProgress.length ? achievementProgress[objType] : 0));
        }
    }

    private static int rollItemType() {
        // Picks the first index whose running sum exceeds the roll. With blockStates[0] = 10 and
        // blockStates[1] = 5, a roll of 12 passes index 0 (sum 10) and stops at index 1 (sum 15);
        // if all sums stay at or below the roll, the result is -1.
        int b = Util.randomInt(0, 100);
        int a = 0;
        int i = -1;
        for (int b2 = 0; b2 < 15; b2++) {
            a += blockStates[b2];
            if (b >= a) continue;
            i = b2;
            // Index 13 is widened to a code from 13 to 42 and index 14 to a code from 43 to 47,
            // the same ranges addProjectile folds back to rows 13 and 14.
            if (b2 == 13) i += Util.randomInt(0, 29);
            else if (i == 14) i += Util.randomInt(0, 4);
            break;
        }
        return i;
    }

    private void updateGameFlow() {
        // This branch waits for the 1500 delay set below in frameInterval before starting the
        // exit, and it does so only while the player is not already exiting.
        if (gameState3 == 4) {
            if (!currentLevel.exiting && now > frameInterval) {
                setScene(subState, (byte) 0, (byte) 0, 5, false, false);
                currentLevel.removeEvent(9);
                currentLevel.startExit();
                resetSelection();
            }
        } else {
            if (levelType == 0 || levelType == 2) {
                // In levelType 0 and 2, clearing every ball while dragCount is still positive
                // starts the 1500 wait, and the method returns before the clock check.
                if (ballCount <= 0 && dragCount > 0) {
                    setPhase((byte) 4);
                    frameInterval = now + 1500;
                    return;
                }
                // Once dragCount runs out and the player is not scripted, events 9 and 15 are
                // cleared and the player advances.
                if (dragCount <= 0 && !currentLevel.scripted) {
                    currentLevel.removeEvent(9);
                    currentLevel.removeEvent(15);
                    currentLevel.advance();
                }
            } else if (difficulty == 99) {
                setPhase((byte) 4);
                frameInterval = now + 1500;
                return;
            }
            // When the clock runs out, the time since elapsedTime is added to elapsedMs. A
            // negative lives2 then queues state 5; otherwise state 7 is queued with phase 3.
            if (currentLevel.clock <= 0) {
                elapsedMs += now - elapsedTime;
                if (lives2 < 0) queueState((byte) 5);
                else {
                    queueState((byte) 7);
                    setPhase((byte) 3);
                }
            }
        }
    }

    private static String formatDigits(int z, int n) {
        int a = 1;
        // a becomes 10^(n-1), and each loop step emits one leading digit. For z = 7 and n = 3 the
        // result is "0", "0", "7", giving "007".
        for (int i = 1; i < n; i++) a *= 10;
        String s = "";
        while (a > 1) {
            // A z wider than n digits keeps all its digits: z = 1234 with n = 2 gives "123" then
            // "4", which is "1234".
            s += z / a;
            z %= a;
            a /= 10;
        }
        s += z;
        try {
            // A negative z can build text such as "0-5" for z = -5 and n = 2; that fails to parse,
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
        }
    }

    private void updateLevelState() {
        byte b;
        switch (levelType) {
            case 0:
                // easyMode jumps straight to the last break and queues state 6, returning before
                // either saveData call.
                if (easyMode) {
                    creditBalance = levelBreaks.length - 1;
                    b = 6;
                    queueState(b);
                    return;
                }
                Game a = this;
                // Only every third stage, and stage 53, reaches the progress block; other stages
                // queue state 4 and save slot 3.
                if (currentLevel2 % 3 != 0 && currentLevel2 != 53) {
                    queueState((byte) 4);
                } else {
                    // bonus grows and the three upgrades advance only the first time a cursorIndex
                    // entry is marked 2, so replaying a stage adds nothing.
                    if (stateBuffer[cursorIndex] != 2) {
                        stateBuffer[cursorIndex] = (byte) 2;
                        bonus = bonus + 1;
                        advanceUpgrade(0);
                        advanceUpgrade(1);
                        advanceUpgrade(2);
                    }
                    // A break is crossed only when bonus equals levelBreaks[creditBalance] and
                    // forceAdvance is false. For example, with creditBalance = 1 and bonus
                    // reaching 3, creditBalance becomes 2 and stateBuffer entries 3 to 6 are set
                    // to 1.
                    if (forceAdvance || bonus != levelBreaks[creditBalance]) a.setupStage();
                    else {
                        creditBalance = creditBalance + 1;
                        // Moving past the last break clamps creditBalance back to the last index
                        // and queues state 6 instead of a new stage.
                        if (creditBalance == levelBreaks.length) {
                            creditBalance = levelBreaks.length - 1;
                            queueState((byte) 6);
                        } else {
                            for (int i = levelBreaks[creditBalance - 1]; i < levelBreaks[creditBalance]; i++)
                                stateBuffer[i] = 1;
                            a.setupStage();
                        }
                    }
                    saveData(1);
                }
                saveData(3);
                break;
            case 1:
                b = 6;
                queueState(b);
                break;
            case 2:
                b = 4;
                queueState(b);
                break;
        }
    }

    private void setupStage() {
        // Queues state 2 and then sets scene 0 before scene 8, in that order.
        queueState((byte) 2);
        setScene(0, (byte) 1, (byte) 0, 0, true, false);
        setScene(8, (byte) 1, (byte) 3, 4, true, true);
    }

    private void restartLevel() {
        // paused picks scene 2 over scene 3 and is cleared afterward; initGame sets it when no
        // language was chosen yet.
        if (paused) {
            queueState((byte) 2);
            setScene(2, (byte) 1, (byte) 0, 0, true, false);
        } else {
            queueState((byte) 2);
            setScene(3, (byte) 1, (byte) 0, 0, true, false);
        }
        paused = false;
    }

    private void initGame() {
        loadData(4);
        loading = true;
        // loading, fadeStep and fadeTarget describe progress, and the tickFrame calls between slow
        // steps let each stage show before the next one starts.
        fadeTarget = 12;
        fadeStep = 0;
        tickFrame();
        loadMenuButtons();
        tickFrame();
        loadMusic();
        // A languageIndex of -1 falls back to index 0 and sets paused, which steers the next
        // restartLevel.
        if (Mid.languageIndex == -1) {
            Mid.languageIndex = 0;
            paused = true;
        }
        loadLanguage(Mid.languageIndex, true);
        // Forces fadeStep to fadeTarget so the last frame shows the load as complete, whatever
        // count was reached before.
        fadeStep = fadeTarget;
        tickFrame();
        listener = new PageList();
        loading = false;
    }

    private static void releaseImages() {
        // Drops these references before calling System.gc, so the collector can reclaim them;
        // icons and hudSprites are not touched here.
        background2 = null;
        fonts = null;
        hud = null;
        boardImage = null;
        pointImage = null;
        bgImage = null;
        finishImage = null;
        cursorImage = null;
        System.gc();
    }

    private final void loadMusic() {
        // Resources.reset runs before every loadTrack, and each returned byte handle is stored in
        // its own field for later playback.
        Resources.reset();
        fireKey = Resources.loadTrack("menu.mid");
        tickFrame();
        Resources.reset();
        gameMusic = Resources.loadTrack("game.mid");
        Resources.reset();
        confirmMusic = Resources.loadTrack("MenuConfirm.mid");
        tickFrame();
        Resources.reset();
        bannerState = Resources.loadTrack("dead.mid");
        tickFrame();
    }

    private void loadSplash() {
        loading = true;
        fadeStep = 0;
        fadeTarget = 5;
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
        // Both splash images stay held in icons until releaseSplash drops the array.
        icons = new Image[2];
        icons[0] = ResourceLoader.get().loadImage("splash.png");
        icons[1] = ResourceLoader.get().loadImage("splash_ls.png");
        tickFrame();
        loading = false;
    }

    private static void releaseSplash() {
        icons = null;
    }

    private static void resetProgress() {
        // Resets the progress counters to 0 of 2; loading is set and then cleared at once, so it
        // ends false.
        loading = true;
        fadeStep = 0;
        fadeTarget = 2;
        loading = false;
    }

}
