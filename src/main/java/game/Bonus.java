package game;

import javax.microedition.lcdui.Graphics;

/*
 * Bonus: one ball of Game.bubbles. Kinds (getType): 0 and 2 bouncing balls, 1 the hexagon that
 * flies diagonally, 3..7 the special balls (3 bomb, 4 super shot, 5 plain, 6 cascade, 7 enemy).
 * Sizes run from 0, the largest, to 4, the smallest. Positions are the centre in world
 * units (512 to a tile); speeds are units per update. The ball only moves, bounces, hurts the
 * player and draws itself: Game's updateBubbles splits it, once activate has given it a mode,
 * and removes it after its pop has played.
 */
public final class Bonus extends Actor {
    /** The play area: walls at 512 and 14848, ceiling at 512, floor surface at 14336. */
    private static final int LEFT = 512;
    private static final int RIGHT = 14848;
    private static final int TOP = 512;
    private static final int FLOOR = 14336;

    /**
     * Outline points per size: offsets[size] holds the (dx, dy) of each point from the centre,
     * one pair for every entry of angles[size], which holds the point's angle in degrees (0 is
     * right, 90 down). Game's findSpawnX and the ball's own bounces test the tiles under them.
     */
    public static int[][] offsets = new int[5][];
    public static int[][] angles = new int[5][];

    /** Counts updateBubbles calls; a ball moves on the call where tick reaches tickLimit. */
    public static int tick;
    /** 1 moves the balls on every update, 2 on every second one (the slow-down item). */
    public static int tickLimit = 1;
    /** False freezes every ball (death, level exit, the time-stop item). */
    private static boolean moving = true;
    /** False hides every ball (the time-stop item blinks them in its last seconds). */
    private static boolean shown = true;

    /** The centre, in world units. */
    public int x;
    public int y;
    /** Size, 0 (largest) to 4 (smallest). */
    public int size;
    /** Moves per update: 1 is normal; split children keep their parent's. */
    public int speed;
    /** The mode given by activate is acted on once Game.now is past this time. */
    public long readyAt;
    /** Who activated the ball: 0 the player (shot, bomb, item), 2 an enemy. */
    public int activatedBy;
    /** Per ball; updateBubbles passes a chained split only to a visible left child. */
    public boolean visible = true;
    /** Set once updateBubbles has handled the ball: it no longer moves or hurts, and pops. */
    public boolean done;
    /** True when the last activate call was the one that took the ball out of mode 0. */
    public boolean destroyed;
    private int kind;
    private int vx;
    private int vy;
    /** Still touching the player after his shield took its hit, so the shield pays once. */
    private boolean touching;

    static {
        for (int s = 0; s < 5; s++) {
            // Enough points that no tile corner slips between two of them; just inside the circle,
            // so a ball that touches a block is not inside it.
            int n = s == 0 ? 16 : s < 3 ? 8 : 4;
            int r = (GameConfig.ballDiameters[s] >> 1) - 1;
            angles[s] = new int[n];
            offsets[s] = new int[n << 1];
            for (int i = 0; i < n; i++) {
                angles[s][i] = i * 360 / n;
                offsets[s][i << 1] = r * MathUtil.cos(angles[s][i]) / 1024;
                offsets[s][(i << 1) + 1] = r * MathUtil.sin(angles[s][i]) / 1024;
            }
        }
    }

    /**
     * A ball centred at (x, y) of the given kind and size, moving by (vx, vy) each update
     * (negative vy is up). id is the serial number addBall hands out; the ball does not need it.
     */
    public Bonus(int x, int y, int kind, int size, int vx, int vy, int speed, int id) {
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.size = size;
        this.vx = vx;
        this.vy = vy;
        this.speed = speed;
        this.alive = true;
    }

    /** Level start: balls move at normal speed and are shown. */
    public static void reset() {
        tick = 0;
        tickLimit = 1;
        moving = true;
        shown = true;
    }

    public static void setActive(boolean on) {
        moving = on;
    }

    public static void setVisible(boolean on) {
        shown = on;
    }

    /** Whether balls are drawn (setVisible), not whether they move. */
    public static boolean isVisible() {
        return shown;
    }

    public static void setSpeed(int limit) {
        tickLimit = limit;
    }

    public static boolean shouldUpdate() {
        return moving && tick >= tickLimit;
    }

    /**
     * Runs every play update before updateBubbles, frozen or not: ends the pop of the balls that
     * are done, and hurts the player when an untouched ball meets his hit box (or the box above
     * it while he is on a ladder). Nothing hurts him while he is dying or leaving.
     */
    public static void update() {
        Player p = Game.player;
        for (int i = 0; i < Game.bubbles.size(); i++) {
            Bonus b = (Bonus) Game.bubbles.elementAt(i);
            if (b.done) {
                Animator fx = Game.ballFxSprites[Game.ballTypes[Game.currentLevel]];
                if (fx == null || fx.hasFinished(b.size, Game.now - b.stateStart)) b.alive = false;
                continue;
            }
            boolean hit = b.type == 0 && p != null && !p.dying && !p.exiting && b.touches(p);
            // takeHit is true when the shield took the hit; then the ball must leave him before
            // it can take another charge.
            b.touching = hit && (b.touching || p.takeHit());
        }
    }

    public final int getType() {
        return kind;
    }

    public final int getRadius() {
        return GameConfig.ballDiameters[size] >> 1;
    }

    /**
     * Gives an untouched ball its mode (1 split, 2 split passed on by chance, 3 gone without a
     * split, 4 split passed on to the end), acted on after `time`; `cause` goes to activatedBy. A ball
     * that already has a mode, or is done, keeps what it has.
     */
    public final void activate(long time, int mode, int cause) {
        destroyed = type == 0 && !done;
        if (destroyed) {
            type = mode;
            readyAt = time;
            activatedBy = cause;
        }
    }

    public final void setDone(boolean done) {
        this.done = done;
        // The pop starts now.
        stateStart = Game.now;
    }

    /** One update: `speed` moves, none once the ball is done. */
    public final void updateState() {
        now = Game.now;
        for (int i = 0; !done && i < (speed < 1 ? 1 : speed); i++) {
            move();
        }
    }

    /**
     * Gravity and one step: a ball meets a wall or block side and turns; it lands on the floor
     * or a block top and jumps back to its size's height (bounceSpeeds, gravity ballGravity); it
     * meets a block from below or the ceiling and turns down. The hexagon has no gravity and
     * only turns, so it keeps its diagonal. A ball that starts inside blocks (a child that
     * findSpawnX could not clear) passes through them until it is out.
     */
    private void move() {
        int r = getRadius();
        boolean free = !blocked(x, y);
        if (kind != 1) vy += GameConfig.ballGravity[size];
        x += vx;
        if (free && blocked(x, y)) {
            x -= vx;
            vx = -vx;
        } else if (vx < 0 && x - r < LEFT || vx > 0 && x + r > RIGHT) {
            x = vx < 0 ? LEFT + r : RIGHT - r;
            vx = -vx;
        }
        int oldY = y;
        y += vy;
        if (free && blocked(x, y)) {
            if (vy > 0) {
                y = landing(oldY);
                bounce();
            } else {
                y = oldY;
                vy = -vy;
            }
        } else if (vy > 0 && y + r >= FLOOR) {
            y = FLOOR - r;
            bounce();
        } else if (vy < 0 && y - r < TOP) {
            // A ball that comes in from above the field is only turned, so it falls in.
            if (oldY - r >= TOP) y = TOP + r;
            vy = -vy;
        }
    }

    private void bounce() {
        vy = kind == 1 ? -vy : -(kind == 2 ? GameConfig.bounceSpeedsAlt : GameConfig.bounceSpeeds)[size];
    }

    /** Whether an outline point of a ball centred at (cx, cy) is in a solid tile. */
    private boolean blocked(int cx, int cy) {
        for (int i = 0; i < angles[size].length; i++) {
            if (solidAt(cx + offsets[size][i << 1], cy + offsets[size][(i << 1) + 1])) return true;
        }
        return false;
    }

    /** A solid tile inside the field; walls, ceiling and floor are move's own bounds. */
    private static boolean solidAt(int px, int py) {
        TileMap map = Game.sceneData.getLayer(0);
        return px >= LEFT && px < RIGHT && py >= TOP && py < FLOOR && map.isSolid(map.tileAt(px, py));
    }

    /** The centre y that puts a falling ball on the block it has run into (oldY if none fits). */
    private int landing(int oldY) {
        int best = y;
        for (int i = 0; i < angles[size].length; i++) {
            int dy = offsets[size][(i << 1) + 1];
            if (solidAt(x + offsets[size][i << 1], y + dy)) best = Math.min(best, (((y + dy) >> 9) << 9) - dy - 1);
        }
        return best < oldY || blocked(x, best) ? oldY : best;
    }

    /** Whether the ball's circle meets the player's hit box, or his ladder sensor box. */
    private boolean touches(Player p) {
        int px = p.getBodyX();
        int py = p.getBodyY() - p.hitHeight;
        return meets(px - (p.hitWidth >> 1), py, p.hitWidth, p.hitHeight)
                || p.atLadder && meets(px - (p.sensorWidth >> 1), py - p.sensorHeight, p.sensorWidth, p.sensorHeight);
    }

    private boolean meets(int left, int top, int w, int h) {
        int dx = x < left ? left - x : x > left + w ? x - left - w : 0;
        int dy = y < top ? top - y : y > top + h ? y - top - h : 0;
        int r = getRadius();
        return dx * dx + dy * dy < r * r;
    }

    /**
     * Draws the ball inside the field: kind 0 a "balls" frame of this level's colour, kind 2 the
     * frame-3 colour, the hexagon its turning animation, the specials their "eballs" frame; a
     * done ball its pop ("ballsfx"). The frame or animation is the size.
     */
    public final void paint(Graphics g) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.setClip(toScreenX(LEFT), toScreenY(TOP), scale(RIGHT - LEFT), scale(FLOOR - TOP));
        int sx = toScreenX(x);
        int sy = toScreenY(y);
        int colour = Game.ballTypes[Game.currentLevel];
        if (done) {
            if (Game.ballFxSprites[colour] != null) {
                Game.ballFxSprites[colour].drawAnimated(g, size, Game.now - stateStart, sx, sy, 0, false);
            }
        } else if (kind == 0) {
            Game.ballSprites[colour].drawFrame(g, size, sx, sy, 0);
        } else if (kind == 1) {
            Game.hexagonSprites[colour].drawAnimated(g, size, now, sx, sy, 0, true);
        } else if (kind == 2) {
            Game.ballSprites[3].drawFrame(g, size, sx, sy, 0);
        } else {
            Game.specialBallSprite.drawFrame(g, kind - 3, sx, sy, 0);
        }
        g.setClip(cx, cy, cw, ch);
    }
}
