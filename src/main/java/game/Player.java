/*
 * Drives one player-controlled character in world units, where one tile is 512 units and posY
 * grows downward. Each normal tick expires timed effects, reads the held key and calls move. move
 * resolves vertical motion through stepVertical, then horizontal motion through resolveHorizontal,
 * then refreshes atLadder and onGround through updateSensors. paint picks an animation from the
 * flags those steps and takeHit leave, and clears one-shot animation flags when their animation
 * ends. Timed effects live in the events vector, added by addEvent and expired by processEvents,
 * while takeHit starts a death sequence run by updateDeath and startExit a closing animation after
 * which tick changes the game phase and scene.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Relies on Actor for the static scale and randomSign, and for toScreenX, toScreenY and
 * isBlinkVisible, which are called unqualified here.
 */
public final class Player extends Actor {
    /**
     * Starts at 100 and is set to 0 by death stage 3 once the body has fallen below the field;
     * this file only writes it.
     */
    public int clock;
    /**
     * Entries are long[2] {type, expiry in Game.now units}; the Vector stays null until the first
     * addEvent creates it, so readers check for null.
     */
    public Vector events;
    /**
     * hitWidth also sets the left and right probe columns that stepVertical and resolveHorizontal
     * test; paint outlines this box in grid mode.
     */
    public int hitWidth;
    public int hitHeight;
    /**
     * Sensor box, drawn in grid mode directly above the hit box.
     */
    public int sensorWidth;
    public int sensorHeight;
    /**
     * Recomputed by updateSensors at the end of every move, so during the next move and in paint
     * it describes the last settled position.
     */
    public boolean atLadder;
    /**
     * Set by event 16 and cleared when that event expires; while set, attacks are refused and
     * paint blinks sprite variant 1.
     */
    public boolean reversed;
    /**
     * dying and exiting each make tick skip input; dying is checked first.
     */
    public boolean dying;
    public boolean exiting;
    /**
     * Passed to Game.spawnPattern when attacking.
     */
    public int slot;
    /**
     * Gravity: CRAWL_SPEED_DEC << 1 is 64, both the starting fall speed and the per-tick increase
     * of speedY while falling or in death stage 3.
     */
    private static final int CRAWL_SPEED_DEC = 32;
    /**
     * Blink period given to isBlinkVisible for both the reversed variant and the invulnerable
     * flicker.
     */
    private static final int MILLISEC_PER_FRAME = 50;
    /**
     * Delay between death stage 0 and the start of the fling in stage 1, added to Game.now.
     */
    private static final long DURATION_EXIT = 1000L;
    /**
     * Death stages 2 and 3 are drawn with animation 5; stages 0 and 1 draw the normal pose.
     */
    private static final int STAGE_BREAKUP_BEGIN = 2;
    private static final int STAGE_BREAKUP_FIN = 3;
    /**
     * Horizontal target for this move; resolveHorizontal copies it into posX only when the path
     * allows.
     */
    private int nextX;
    /**
     * Candidate foot y for vertical steps; move sets it to each row on the way, and stepVertical
     * may reuse it as a row index while snapping, which move undoes by restoring the target
     * afterwards.
     */
    private int probeY;
    /**
     * Per-tick displacement in world units; a positive speedY moves down.
     */
    private int speedX;
    private int speedY;
    /**
     * Facing frame passed to every draw call: 2 after moving left, 0 after moving right; climbing
     * leaves it unchanged.
     */
    private int pose;
    /**
     * Set by event 17; each attack press decrements it, and whether it was positive before the
     * decrement is passed to Game.spawnPattern.
     */
    private int superShots;
    /**
     * Hits absorbed while shielded; set from value2 of event 6.
     */
    private int shieldCharges;
    /**
     * Set only through startFalling, and cleared on landing in stepVertical or by a solid foot
     * tile on a ladder in resolveHorizontal.
     */
    private boolean falling;
    private boolean moving;
    private boolean climbing;
    /**
     * attacking, steppingUp and climbingOff each start a one-shot animation timed from stateTime
     * and are cleared by paint once drawAnimated returns -1.
     */
    private boolean attacking;
    private boolean steppingUp;
    private boolean climbingOff;
    /**
     * True when the foot box overlaps a platform or a foot tile passes TileMap.isSlippery; in move
     * it selects gradual acceleration over instant speed.
     */
    private boolean onGround;
    /**
     * shielded and holding are set together by event 6 and cleared together when a type 6 entry is
     * removed; takeHit also clears holding when the last charge goes.
     */
    private boolean shielded;
    /**
     * Set by event 15, and cleared when that event expires or is removed and by a new shield; hits
     * are ignored and the sprite flickers.
     */
    private boolean invulnerable;
    private boolean holding;
    // Position and boxes in world units: posX is the centre and posY the feet. Player keeps its
    // own names for what Actor calls now and stateStart / nextTime: time is its copy of Game.now;
    // stateTime is a start time, or a deadline during the death sequence.
    private int posX;
    private int posY;
    private long time;
    private long stateTime;
    private int stage;
    /**
     * bodyWidth bounds the side clamps; bodyHeight gives the head probe and the top bounce during
     * death.
     */
    private int bodyWidth;
    private int bodyHeight;
    private int footWidth;
    private int footHeight;
    private long lastUpdate;

    /**
     * Widths of the body (three tiles), hit box (two) and sensor (one) are fixed, while heights
     * and the foot width come from GameConfig tables indexed by Game.characterIndex, which must
     * already be set.
     */
    public Player(int posX, int posY, int slot) {
        this.posX = posX;
        this.posY = posY;
        this.bodyWidth = 1536;
        this.bodyHeight = GameConfig.bodyHeights[Game.characterIndex];
        this.footWidth = GameConfig.footWidths[Game.characterIndex];
        this.footHeight = GameConfig.footHeights[Game.characterIndex];
        this.hitWidth = 1024;
        this.hitHeight = GameConfig.hitHeights[Game.characterIndex];
        this.sensorWidth = 512;
        this.sensorHeight = GameConfig.sensorHeights[Game.characterIndex];
        this.falling = false;
        this.holding = false;
        this.clock = 100;
        this.lastUpdate = 0;
        this.slot = slot;
        this.superShots = 0;
        this.shieldCharges = 0;
    }

    public final void paint(Graphics g) {
        // Clips to the play field inset by one scaled tile on every side, so width and height each
        // lose two tiles.
        g.setClip(GameConfig.fieldX + Actor.scale(512), GameConfig.fieldY + Actor.scale(512), GameConfig.fieldWidth - (Actor.scale(512) << 1), GameConfig.fieldHeight - (Actor.scale(512) << 1));
        // Grid mode fills the body box in blue and the foot box in red, both centred on posX with
        // their bottom at the feet.
        if (Game.showGrid) {
            g.setColor(255);
            g.fillRect(toScreenX(this.posX) - (Actor.scale(this.bodyWidth) >> 1), toScreenY(this.posY) - Actor.scale(this.bodyHeight), Actor.scale(this.bodyWidth), Actor.scale(this.bodyHeight));
            g.setColor(16711680);
            g.fillRect(toScreenX(this.posX) - (Actor.scale(this.footWidth) >> 1), toScreenY(this.posY) - Actor.scale(this.footHeight), Actor.scale(this.footWidth), Actor.scale(this.footHeight));
        }
        Animator ag = Game.characterSprite;
        // The sprite object is shared through Game, so its variant is reset to 0 on every paint
        // before the reversed blink may switch it to 1.
        Game.characterSprite.setVariant(0);
        if (this.reversed && isBlinkVisible(MILLISEC_PER_FRAME, this.time)) {
            Game.characterSprite.setVariant(1);
        }
        // The exit animation is timed from the stateTime set in startExit and is drawn ahead of
        // the flicker, shield and pose checks.
        if (this.exiting) {
            ag.drawAnimated(g, 6, this.time - this.stateTime, toScreenX(this.posX), toScreenY(this.posY), 0, true);
            return;
        }
        // While invulnerable, the sprite is hidden on alternate blink phases, and the shield is not
        // drawn either.
        if (this.invulnerable && !isBlinkVisible(MILLISEC_PER_FRAME, this.time)) {
            return;
        }
        // Drawn before the character so it sits behind it, and with absolute time so it loops.
        if (this.shielded) {
            Game.shieldSprite.drawAnimated(g, 0, this.time, toScreenX(this.posX), toScreenY(this.posY), 0, true);
        }
        // Draw priority: death breakup, attack, climbing off, stepping up, then ladder, fall or
        // walk, and finally the standing frame 9.
        if (this.dying && (this.stage == STAGE_BREAKUP_BEGIN || this.stage == STAGE_BREAKUP_FIN)) {
            ag.drawAnimated(g, 5, this.time, toScreenX(this.posX), toScreenY(this.posY), this.pose, false);
        } else if (this.attacking) {
            // A result of -1 from drawAnimated means the one-shot animation has finished, so its
            // flag is cleared here in paint. That means paint also advances the state.
            if (ag.drawAnimated(g, 4, this.time - this.stateTime, toScreenX(this.posX), toScreenY(this.posY), this.pose, false) == -1) {
                this.attacking = false;
            }
        } else if (this.climbingOff) {
            if (ag.drawAnimated(g, 3, this.time - this.stateTime, toScreenX(this.posX), toScreenY(this.posY), this.pose, false) == -1) {
                this.climbingOff = false;
            }
        } else if (this.steppingUp) {
            if (ag.drawAnimated(g, 1, this.time - this.stateTime, toScreenX(this.posX), toScreenY(this.posY), this.pose, false) == -1) {
                this.steppingUp = false;
                // Step speed is kept until the step-up animation ends, and only then set to zero.
                this.speedX = 0;
            }
        } else if (!this.onGround || this.moving) {
            if (this.atLadder) {
                if (!this.moving && !this.climbing) {
                    ag.drawFrame(g, 5, toScreenX(this.posX), toScreenY(this.posY), this.pose);
                } else {
                    ag.drawAnimated(g, 2, this.time, toScreenX(this.posX), toScreenY(this.posY), this.pose, true);
                }
            } else if (this.falling) {
                ag.drawFrame(g, 0, toScreenX(this.posX), toScreenY(this.posY), this.pose);
            } else if (this.moving) {
                ag.drawAnimated(g, 0, this.time, toScreenX(this.posX), toScreenY(this.posY), this.pose, true);
            } else {
                ag.drawFrame(g, 9, toScreenX(this.posX), toScreenY(this.posY), this.pose);
            }
        } else {
            ag.drawFrame(g, 9, toScreenX(this.posX), toScreenY(this.posY), this.pose);
        }
        if (Game.showGrid) {
            g.setColor(65280);
            int hitW = Actor.scale(this.hitWidth);
            int hitH = Actor.scale(this.hitHeight);
            g.drawRect(toScreenX(this.posX) - (hitW >> 1), toScreenY(this.posY) - hitH, hitW, hitH);
            int sensorW = Actor.scale(this.sensorWidth);
            int sensorH = Actor.scale(this.sensorHeight);
            if (this.atLadder) {
                // The sensor box is drawn directly above the hit box and only while atLadder is set.
                g.drawRect(toScreenX(this.posX) - (sensorW >> 1), (toScreenY(this.posY) - sensorH) - hitH, sensorW, sensorH);
            }
        }
    }

    /**
     * Called once per frame; time is refreshed from Game.now on every path before any timed check.
     */
    public final void tick() {
        if (this.dying) {
            this.time = Game.now;
            updateDeath();
            return;
        }
        // Exit waits until animation 6, timed from stateTime, has finished; then the phase is set
        // to 0, looping tracks are cleared and the phase is set to 5, in that order, before the
        // scene switch.
        if (this.exiting) {
            this.time = Game.now;
            if (Game.characterSprite.hasFinished(6, this.time - this.stateTime)) {
                // Adds the time since Game.lastCountTime to Game.elapsedMs before the phase
                // changes.
                Game.elapsedMs += Game.now - Game.lastCountTime;
                Game.setPhase((byte) 0);
                Game.clearLoopingTracks();
                Game.setPhase((byte) 5);
                Game.setScene(Game.subState, (byte) 0, (byte) 0, Game.sceneLayout, false, false);
                return;
            }
            return;
        }

        // processEvents runs before input, so an effect that expired this tick is already off when
        // the key is read.
        this.time = Game.now;
        processEvents();
        int key = Game.findHeldKey();
        // consumeAction returns false only for key 4, so an attack press also counts as not idle.
        // Key codes as move uses them: 0 up, 1 down, 2 left, 3 right.
        move(key, consumeAction(key));
    }

    /**
     * Called when the player is hit. Returns true only when the shield absorbs the hit. Invulnerable and
     * holding states ignore the hit without cost. Otherwise the player enters the death
     * sequence and loses a life. The god-mode debug flag (Game.godMode) makes every hit
     * harmless.
     */
    public final boolean takeHit() {
        if (!Game.godMode) {
            if (this.invulnerable) {
                return false;
            }
            // Each shielded hit costs one charge and is absorbed. From 2 charges the first hit
            // leaves 1; the second leaves 0, which adds event 15 for rewardTable[15] and removes
            // the shield event 6.
            if (this.shielded) {
                this.shieldCharges--;
                if (this.shieldCharges <= 0) {
                    addEvent(15, GameConfig.rewardTable[15], 0);
                    removeEvent(6);
                    this.holding = false;
                    return true;
                }
                return true;
            }
            // Tested after invulnerable and shielded, so it only decides hits that get this far.
            if (this.holding) {
                return false;
            }
            // The death path sets dying, so tick runs updateDeath from its current stage
            // instead of handling input.
            Game.playSound(Game.deathSound, true, false, false);
            Game.deathTime = Game.now;
            this.dying = true;
            Game.lives--;
            // Stops Tether, Bonus, Trap and Enemy as a group, the same set startExit stops.
            Tether.setActive(false);
            Bonus.setActive(false);
            Trap.setActive(false);
            Enemy.setActive(false);
            return false;
        }
        return false;
    }

    public final int getBodyWidth() {
        return this.bodyWidth;
    }

    public final int getBodyHeight() {
        return this.bodyHeight;
    }

    /** The centre x of the body. */
    public final int getBodyX() {
        return this.posX;
    }

    /** The y of the feet (the bottom of the body). */
    public final int getBodyY() {
        return this.posY;
    }

    /**
     * Only the first call sets the start speed, so repeated calls during a fall keep the speed
     * gained so far.
     */
    private void startFalling() {
        if (!this.falling) {
            this.falling = true;
            this.speedY = CRAWL_SPEED_DEC << 1;
        }
    }

    /**
     * stateTime comes from time, the Game.now of the last tick, and times the exit animation in
     * paint and tick; setting exiting makes tick stop reading input.
     */
    public final void startExit() {
        this.stateTime = this.time;
        this.exiting = true;
        Tether.setActive(false);
        Bonus.setActive(false);
        Trap.setActive(false);
        Enemy.setActive(false);
    }

    /**
     * Advances the death sequence by one step per tick; stage 3 ends by setting clock to 0 once
     * the body has left the bottom of the field.
     */
    private void updateDeath() {
        switch (this.stage) {
            // Resets and redraws the level tiles once, then waits DURATION_EXIT.
            case 0:
                TileMap.reset(Game.currentLevel);
                Script.drawAllTiles();
                this.stateTime = Game.now + DURATION_EXIT;
                this.stage = 1;
                return;
            // After the deadline the body is flung: speedX is flipSide × 640 and speedY is -384,
            // moving up; a flipSide of 1 gives pose 2.
            case 1:
                if (this.stateTime < Game.now) {
                    int flipSide = Actor.randomSign();
                    this.pose = flipSide == 1 ? 2 : 0;
                    this.speedX = flipSide * 640;
                    this.speedY = -384;
                    this.stage = STAGE_BREAKUP_BEGIN;
                    return;
                }
                return;
            // No gravity in this stage: the body moves in a straight line, and its speedY turns
            // downward once its top rises above y 512.
            case STAGE_BREAKUP_BEGIN:
                this.posX += this.speedX;
                this.posY += this.speedY;
                if (this.posY - this.bodyHeight < 512 && this.speedY < 0) {
                    this.speedY = -this.speedY;
                }
                // Hitting either side limit, the same limits as the side clamps in
                // resolveHorizontal, clamps posX, halves speedX, flips the pose and enters stage
                // 3. From speedX 640, stage 3 then moves back by 320 per tick.
                if (this.posX > (14848 - (this.bodyWidth >> 1))) {
                    this.posX = 14848 - (this.bodyWidth >> 1);
                    this.speedX >>= 1;
                    this.stage = STAGE_BREAKUP_FIN;
                    this.pose = this.pose == 2 ? 0 : 2;
                    return;
                }
                if (this.posX < (this.bodyWidth >> 1) + 512) {
                    this.posX = 512 + (this.bodyWidth >> 1);
                    this.speedX >>= 1;
                    this.stage = STAGE_BREAKUP_FIN;
                    this.pose = this.pose == 2 ? 0 : 2;
                    return;
                }
                return;
            // Moves back away from the wall that was hit while gravity adds 64 to speedY each
            // tick.
            case STAGE_BREAKUP_FIN:
                this.posX -= this.speedX;
                this.posY += this.speedY;
                this.speedY += CRAWL_SPEED_DEC << 1;
                // Ends once the top of the body is below y 14848.
                if (this.posY > 14848 + this.bodyHeight) {
                    this.clock = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Sets atLadder and onGround for the position move has just settled on. Foot tiles are probed
     * at the feet across footWidth, and ladder tiles straight above posX at 64, 576 and 1088 units
     * over the feet.
     */
    private void updateSensors() {
        TileMap tilemap = Game.sceneData.getLayer(0);
        int footY = this.posY;
        byte tl = tilemap.tileAt(this.posX - (this.footWidth >> 1), footY);
        byte tc = tilemap.tileAt(this.posX, footY);
        byte tr = tilemap.tileAt(this.posX + (this.footWidth >> 1), footY);
        int lowY = footY - 64;
        byte lowTile = tilemap.tileAt(this.posX, lowY);
        int midY = lowY - 512;
        byte midTile = tilemap.tileAt(this.posX, midY);
        int highY = midY - 512;
        byte highTile = tilemap.tileAt(this.posX, highY);
        this.atLadder = false;
        // atLadder needs a ladder tile in one of the three upper probes and an allowed centre foot
        // tile. When posY is 511 within its row, as with 1023 since 14848 − 1023 − 1 is 27 × 512,
        // that tile must not be solid; at other heights only tile values 1, 2, 3 and 8 are
        // refused.
        if ((TileMap.isLadder(lowTile) || TileMap.isLadder(midTile) || TileMap.isLadder(highTile))
                && (((14848 - this.posY) - 1) % 512 == 0 ? !tilemap.isSolid(tc) : tc != 1 && tc != 2 && tc != 3 && tc != 8)) {
            this.atLadder = true;
        }
        // Each platform is a long[] of x, y and width in tiles, with a top 32 units tall; the
        // first overlap sets onGround and returns, skipping the tile test.
        if (Game.platforms != null) {
            for (int cnt = 0; cnt < Game.platforms.size(); cnt++) {
                long[] platform = (long[]) Game.platforms.elementAt(cnt);
                int platformX = (int) platform[0];
                int platformY = (int) platform[1];
                int platformWidth = (int) (platform[2] * 512);
                // The foot box is footWidth wide and 64 units tall and sits just above posY. A
                // platform's stored tile count is multiplied by 512 to get its width.
                if (MathUtil.rectsOverlap(this.posX - (this.footWidth >> 1), this.posY - 64, this.footWidth, 64, platformX, platformY, platformWidth, 32)) {
                    this.onGround = true;
                    return;
                }
            }
        }
        // With no platform under the feet, onGround is true when any of the three foot tiles
        // passes TileMap.isSlippery; atLadder above does not depend on this.
        this.onGround = TileMap.isSlippery(tl) || TileMap.isSlippery(tc) || TileMap.isSlippery(tr);
    }

    /**
     * Tests one candidate row, probeY, against the current posY. True means the vertical move is
     * settled and move must stop stepping; false leaves posY unchanged so the next row is tried.
     * Its probes mirror updateSensors but span hitWidth.
     */
    private boolean stepVertical() {
        TileMap tilemap = Game.sceneData.getLayer(0);
        int footY = this.posY;
        byte tl = tilemap.tileAt(this.posX - (this.hitWidth >> 1), footY);
        byte tc = tilemap.tileAt(this.posX, footY);
        byte tr = tilemap.tileAt(this.posX + (this.hitWidth >> 1), footY);
        int lowY = footY - 64;
        byte lowTile = tilemap.tileAt(this.posX, lowY);
        int midY = lowY - 512;
        byte midTile = tilemap.tileAt(this.posX, midY);
        int highY = midY - 512;
        byte highTile = tilemap.tileAt(this.posX, highY);
        // Upward moves act only when a ladder tile lies above the feet; without one, up does
        // nothing.
        if (this.posY - this.probeY > 0) {
            if (TileMap.isLadder(lowTile) || TileMap.isLadder(midTile) || TileMap.isLadder(highTile)) {
                // An empty tile just above the candidate, with a ladder under the feet, starts the
                // climb-off animation but does not settle the step on its own.
                byte thc = tilemap.tileAt(this.posX, this.probeY - 1);
                if (thc == 0 && TileMap.isLadder(tc)) {
                    this.climbingOff = true;
                    this.stateTime = Game.now;
                }
                byte ttm = tilemap.tileAt(this.posX, this.probeY);
                byte ttu = tilemap.tileAt(this.posX, this.probeY - this.bodyHeight);
                if (ttm == 0 && TileMap.isLadder(tc)) {
                    // Empty space at the candidate: probeY becomes the next row index and posY
                    // that row's top; for example probeY 2600 gives row 6 and posY 3072.
                    this.probeY = (this.probeY / 512) + 1;
                    this.posY = this.probeY * 512;
                    this.climbingOff = true;
                    this.stateTime = Game.now;
                    return true;
                }
                // Otherwise the climb goes on only if the tile at head height is empty or ladder;
                // posY takes the candidate and posX is centred on the ladder run by findLedgeX.
                if (ttu == 0 || TileMap.isLadder(ttu)) {
                    this.posY = this.probeY;
                    this.nextX = findLedgeX();
                    this.posX = this.nextX;
                    return true;
                }
            }
        } else {
            // Downward: onLadder here also counts the centre foot tile, which updateSensors does
            // not.
            boolean onLadder = TileMap.isLadder(tc) || TileMap.isLadder(lowTile) || TileMap.isLadder(midTile) || TileMap.isLadder(highTile);
            if (this.falling) {
                byte tbottomleft = tilemap.tileAt(this.posX - (this.hitWidth >> 1), this.probeY);
                byte tbottommid = tilemap.tileAt(this.posX, this.probeY);
                byte tbottomright = tilemap.tileAt(this.posX + (this.hitWidth >> 1), this.probeY);
                int fx = findLedgeX();
                // Landing snaps to the ledge centre only when fx lies on a ladder tile. A shifted
                // fx also snaps, unless the up key is not held (heldKeys[0] below 1) or the player is
                // not on a ladder.
                if ((fx != this.posX && (Game.heldKeys[0] < 1 || !onLadder)) || !TileMap.isLadder(tilemap.tileAt(fx, this.probeY))) {
                    // Open air under the whole hit box: posY takes this row and true ends move's
                    // stepping for the tick.
                    if (!tilemap.isSolid(tbottomleft) && !tilemap.isSolid(tbottommid) && !tilemap.isSolid(tbottomright)) {
                        this.posY = this.probeY;
                        return true;
                    }
                    // Landing floors the candidate to its row top, so probeY 3300 becomes 6 and
                    // posY 3072, and falling stops.
                    this.probeY /= 512;
                    this.posY = this.probeY * 512;
                    this.falling = false;
                    return true;
                }
                // Landing on a ladder column also recentres posX on it.
                this.nextX = fx;
                this.posX = this.nextX;
                this.probeY /= 512;
                this.posY = this.probeY * 512;
                this.falling = false;
                return true;
            }
            // Climbing down without falling: a floor tile lands on its row top, a ladder tile
            // keeps descending and recentres, and an empty tile moves down and starts a fall only
            // when the tile at half foot height above the feet is empty too.
            if (onLadder) {
                byte tbm = tilemap.tileAt(this.posX, this.probeY);
                if (tilemap.isFloor(tbm)) {
                    this.probeY /= 512;
                    this.posY = this.probeY * 512;
                    this.falling = false;
                    return true;
                }
                if (TileMap.isLadder(tbm)) {
                    this.posY = this.probeY;
                    this.nextX = findLedgeX();
                    this.posX = this.nextX;
                    return true;
                }
                if (tbm == 0) {
                    byte tfi = tilemap.tileAt(this.posX, this.posY - (this.footHeight >> 1));
                    if (tfi == 0) {
                        startFalling();
                    }
                    this.posY = this.probeY;
                    return true;
                }
            } else if (!tilemap.isSolid(tl) && !tilemap.isSolid(tc) && !tilemap.isSolid(tr)) {
                // Off any ladder, with no solid tile under the feet, the player starts falling and
                // takes the candidate row.
                startFalling();
                this.posY = this.probeY;
                return true;
            }
        }
        return false;
    }

    /**
     * The first idle check runs after left and right, so up and down still slow the horizontal
     * speed and clear moving; the second runs after up and down, so climbing is cleared only when
     * no direction or attack key is held.
     */
    private void move(int key, boolean idle) {
        // Both targets start at the current position so an axis with no input stays put.
        this.nextX = this.posX;
        this.probeY = this.posY;
        // Left and right are ignored while the attack animation plays. On the ground speed grows
        // by 32 per tick up to the character's cap, so a cap of 100 gives 32, 64, 96, then 100; in
        // the air the cap applies at once.
        if (key == 2 && !this.attacking) {
            if (this.onGround) {
                this.speedX -= 32;
                if (MathUtil.abs(this.speedX) > GameConfig.maxSpeeds[Game.characterIndex]) {
                    this.speedX = -GameConfig.maxSpeeds[Game.characterIndex];
                }
            } else {
                this.speedX = -GameConfig.maxSpeeds[Game.characterIndex];
            }
            this.nextX = this.posX + this.speedX;
            setPose(3);
            idle = false;
            this.moving = true;
        }
        if (key == 3 && !this.attacking) {
            if (this.onGround) {
                this.speedX += 32;
                if (MathUtil.abs(this.speedX) > GameConfig.maxSpeeds[Game.characterIndex]) {
                    this.speedX = GameConfig.maxSpeeds[Game.characterIndex];
                }
            } else {
                this.speedX = GameConfig.maxSpeeds[Game.characterIndex];
            }
            this.nextX = this.posX + this.speedX;
            setPose(2);
            idle = false;
            this.moving = true;
        }
        if (idle) {
            if (this.onGround) {
                // On the ground speed shrinks by 32 toward zero and snaps to 0 within 32, e.g. 80,
                // 48, 16, 0; in the air it stops at once.
                this.speedX = this.speedX > 0 ? this.speedX > 32 ? this.speedX - 32 : 0 : this.speedX < 0 ? this.speedX < -32 ? this.speedX + 32 : 0 : 0;
                this.nextX = this.posX + this.speedX;
            } else {
                this.speedX = 0;
            }
            this.moving = false;
        }
        // Up and down offset the target by the character's climbSteps; setPose ignores these
        // directions, so the facing is kept.
        if (key == 0) {
            this.probeY = this.posY - GameConfig.climbSteps[Game.characterIndex];
            setPose(0);
            idle = false;
            this.climbing = true;
        }
        if (key == 1) {
            this.probeY = this.posY + GameConfig.climbSteps[Game.characterIndex];
            setPose(1);
            idle = false;
            this.climbing = true;
        }
        if (idle) {
            this.climbing = false;
        }
        // A fall overrides any climb target with the current speedY, and gravity is added
        // afterwards, so this tick uses the speed before the increase.
        if (this.falling) {
            this.probeY = this.posY + this.speedY;
            this.speedY += CRAWL_SPEED_DEC << 1;
        }

        // Walk the vertical move one tile at a time so no tile is skipped.
        int targetY = this.probeY;
        boolean stopped = false;
        if (this.posY - targetY > 0) {
            // Rows strictly between the feet and the target are tested first; because a false step
            // leaves posY where it was, each row is checked against the starting feet until one
            // settles the move.
            for (int cypos = this.posY - 512; cypos > targetY; cypos -= 512) {
                this.probeY = cypos;
                if (stepVertical()) {
                    stopped = true;
                    break;
                }
            }
        } else {
            // Downward the target row itself is included when it is a whole number of rows away.
            for (int cypos = this.posY + 512; cypos <= targetY; cypos += 512) {
                this.probeY = cypos;
                if (stepVertical()) {
                    stopped = true;
                    break;
                }
            }
        }
        // Restores the target, which stepVertical may have replaced with a row index. If no row
        // settled the move, the target is tested last only when it is not whole rows away: posY
        // 3072 with target 2000 tests 2560, 2048, then 2000.
        this.probeY = targetY;
        if (!stopped && (this.posY - this.probeY) % 512 != 0) {
            stepVertical();
        }
        // Horizontal resolution runs after vertical, so it tests walls at the new height.
        // updateSensors runs last, so atLadder and onGround describe the final position for the next
        // frame and for paint.
        resolveHorizontal();
        updateSensors();
    }

    /**
     * Lifts the feet one row onto the ledge and moves posX in one jump. A cy already on a row top,
     * such as 3072, lands exactly one row higher at 2560.
     */
    private void stepUpTo(int cx, int cy) {
        this.posX = cx;
        // Snaps the step-up Y to a 512 multiple by rounding (cy - 512) up. For example, cy 3100
        // gives (2587 / 512 + 1) * 512 = 3072.
        this.posY = ((((cy - 512) - 1) / 512) + 1) * 512;
        this.steppingUp = true;
        this.stateTime = Game.now;
    }

    /**
     * Returns the centre of the ladder run in the feet row around posX, scanning left over ladder
     * tiles down to x 0, then counting ladder tiles rightward from the next tile boundary up to
     * 15360. With ladders in tiles 4 and 5 and posX 2300, the left scan stops at 1788, rightX
     * starts at 2048 and counts two tiles to 3072, giving 3072 − 512 = 2560. Off a ladder, with no
     * ladder in the next tile, it returns the right edge of the current tile.
     */
    private int findLedgeX() {
        int cx = this.posX;
        TileMap tilemap = Game.sceneData.getLayer(0);
        short tc = tilemap.tileAt(cx, this.posY);
        while (cx > 0 && TileMap.isLadder(tc)) {
            cx -= 512;
            tc = tilemap.tileAt(cx, this.posY);
        }
        int rightX = ((cx / 512) + 1) * 512;
        short rightTile = tilemap.tileAt(rightX, this.posY);
        int extraTiles = 0;
        while (rightX < 15360 && TileMap.isLadder(rightTile)) {
            rightX += 512;
            rightTile = tilemap.tileAt(rightX, this.posY);
            extraTiles++;
        }
        return ((rightX / 512) * 512) - ((extraTiles * 512) >> 1);
    }

    /**
     * Only left (3) and right (2) change the facing: 3 gives pose 2 and 2 gives pose 0.
     */
    private void setPose(int direction) {
        if (direction == 3) {
            this.pose = 2;
        } else if (direction == 2) {
            this.pose = 0;
        }
    }

    public final boolean hasSuperShots() {
        if (this.superShots > 0) {
            return true;
        }
        return false;
    }

    /**
     * The test reads superShots before the decrement, so from 1 the press passes true and leaves
     * 0. The attack animation starts only when Game.spawnPattern returns true, and releasing the
     * key makes one press fire once.
     */
    private boolean consumeAction(int key) {
        if (key == 4) {
            // superShots is decremented on every attack press, even when the call fails, and
            // it can go negative. The attack is refused while reversed is set, but the key is
            // still cleared.
            if (!this.reversed && Game.spawnPattern(this.slot, this.posX, this.posY, this.superShots-- > 0)) {
                this.attacking = true;
                this.stateTime = Game.now;
            }
            Game.releaseKey((byte) 4);
            return false;
        }
        return true;
    }

    /**
     * Decides whether posX may take nextX, using tiles at nextX across the hit box in five rows:
     * the feet, and 64, 576, 1088 and 1600 units above. When nextX equals posX only the side
     * clamps apply.
     */
    private void resolveHorizontal() {
        TileMap tilemap = Game.sceneData.getLayer(0);
        int footY = this.posY;
        byte tl = tilemap.tileAt(this.nextX - (this.hitWidth >> 1), footY);
        byte tc = tilemap.tileAt(this.nextX, footY);
        byte tr = tilemap.tileAt(this.nextX + (this.hitWidth >> 1), footY);
        int lowY = footY - 64;
        byte lowLeft = tilemap.tileAt(this.nextX - (this.hitWidth >> 1), lowY);
        byte lowRight = tilemap.tileAt(this.nextX + (this.hitWidth >> 1), lowY);
        int midY = lowY - 512;
        byte midLeft = tilemap.tileAt(this.nextX - (this.hitWidth >> 1), midY);
        byte midRight = tilemap.tileAt(this.nextX + (this.hitWidth >> 1), midY);
        int highY = midY - 512;
        byte highLeft = tilemap.tileAt(this.nextX - (this.hitWidth >> 1), highY);
        byte highRight = tilemap.tileAt(this.nextX + (this.hitWidth >> 1), highY);
        int topY = highY - 512;
        byte topLeft = tilemap.tileAt(this.nextX - (this.hitWidth >> 1), topY);
        byte topRight = tilemap.tileAt(this.nextX + (this.hitWidth >> 1), topY);
        // On a ladder a fall moves freely and ends when a foot tile is solid; otherwise a one-tile
        // step is climbed, open ground ahead starts a fall, and a taller wall keeps posX.
        if (this.atLadder) {
            if (this.falling) {
                if (tilemap.isSolid(tl) || tilemap.isSolid(tc) || tilemap.isSolid(tr)) {
                    this.falling = false;
                }
                this.posX = this.nextX;
            } else if (this.nextX > this.posX) {
                if (tilemap.isSolid(lowRight) && TileMap.isPassable(midRight) && TileMap.isPassable(highRight) && TileMap.isPassable(topRight)) {
                    stepUpTo(this.nextX, this.posY);
                } else if (!tilemap.isSolid(lowRight)) {
                    startFalling();
                    this.posX = this.nextX;
                }
            } else if (this.nextX < this.posX) {
                if (tilemap.isSolid(lowLeft) && TileMap.isPassable(midLeft) && TileMap.isPassable(highLeft) && TileMap.isPassable(topLeft)) {
                    stepUpTo(this.nextX, this.posY);
                } else if (!tilemap.isSolid(lowLeft)) {
                    startFalling();
                    this.posX = this.nextX;
                }
            }
        } else if (this.nextX > this.posX) {
            // Off a ladder, any solid tile in the four rows ahead blocks the move unless only the
            // lowest row is solid and the three above are passable, which makes a one-tile
            // step-up.
            if (tilemap.isSolid(lowRight) || tilemap.isSolid(midRight) || tilemap.isSolid(highRight) || tilemap.isSolid(topRight)) {
                if (tilemap.isSolid(lowRight) && TileMap.isPassable(midRight) && TileMap.isPassable(highRight) && TileMap.isPassable(topRight)) {
                    stepUpTo(this.nextX, this.posY);
                }
            } else if (tl == 0 && tc == 0 && tr == 0) {
                // With all three foot tiles at value 0 the move goes ahead and starts a fall;
                // otherwise the move needs all four rows ahead to be passable.
                this.posX = this.nextX;
                startFalling();
            } else if (TileMap.isPassable(lowRight) && TileMap.isPassable(midRight) && TileMap.isPassable(highRight) && TileMap.isPassable(topRight)) {
                this.posX = this.nextX;
            }
        } else if (this.nextX < this.posX) {
            if (tilemap.isSolid(lowLeft) || tilemap.isSolid(midLeft) || tilemap.isSolid(highLeft) || tilemap.isSolid(topLeft)) {
                if (tilemap.isSolid(lowLeft) && TileMap.isPassable(midLeft) && TileMap.isPassable(highLeft) && TileMap.isPassable(topLeft)) {
                    stepUpTo(this.nextX, this.posY);
                }
            } else if (tl == 0 && tc == 0 && tr == 0) {
                this.posX = this.nextX;
                startFalling();
            } else if (TileMap.isPassable(lowLeft) && TileMap.isPassable(midLeft) && TileMap.isPassable(highLeft) && TileMap.isPassable(topLeft)) {
                this.posX = this.nextX;
            }
        }
        // Both clamps keep the whole body width inside the side walls.
        if (this.posX - (this.bodyWidth >> 1) < 512) {
            this.posX = 512 + (this.bodyWidth >> 1);
        } else if (this.posX + (this.bodyWidth >> 1) > 14848) {
            this.posX = 14848 - (this.bodyWidth >> 1);
        }
    }

    /**
     * Keeps at most one entry per event type, stored as {type, expiry time}. Adding a type again
     * refreshes its expiry and moves it to the end. Type 9 instead extends its existing expiry by
     * value1. Type 17 only sets superShots and is never stored.
     */
    public final void addEvent(int type, int value1, int value2) {
        boolean doAdd = true;
        if (this.events == null) {
            this.events = new Vector();
        }
        switch (type) {
            // Shield: sets the charges takeHit spends and ends any current invulnerability.
            case 6:
                this.shieldCharges = value2;
                this.holding = true;
                this.shielded = true;
                this.invulnerable = false;
                break;
            case 7:
                for (int cnt = 0; cnt < Game.bubbles.size(); cnt++) {
                    Bonus bonus = (Bonus) Game.bubbles.elementAt(cnt);
                    boolean cond = false;
                    // A random number is drawn for every bubble, whether or not that bubble
                    // qualifies.
                    int rand = Util.randomInt(0, 100);
                    if (bonus.getType() == 0 || bonus.getType() == 1 || bonus.getType() == 2) {
                        if (bonus.visible && (bonus.size != 4 || rand < value2)) {
                            cond = true;
                        }
                    }
                    if (cond) {
                        // Each visible ball of kind 0–2 is rescheduled. Balls of size 4 (the smallest)
                        // are only rescheduled with a random chance of value2 out of 100.
                        bonus.activate((this.time + GameConfig.rewardTable[7]) - 0, 2, 0);
                    }
                }
                break;
            // value2 lengthens the stored duration; processEvents sets the Bonus speed back to 1
            // on expiry.
            case 8:
                value1 += value2;
                Bonus.setSpeed(2);
                break;
            // While exiting, value1 stays as given and Bonus is not stopped, but the entry is
            // still stored or extended.
            case 9:
                if (!this.exiting) {
                    value1 += value2;
                    Bonus.setActive(false);
                    break;
                }
                break;
            case 15:
                this.invulnerable = true;
                break;
            case 16:
                this.reversed = true;
                break;
            case 17:
                // Replaces any remaining count rather than adding to it.
                this.superShots = value1;
                doAdd = false;
                break;
            case 18:
                // Every bubble, whatever its type or visibility, is activated with 4 as the second
                // argument at time plus rewardTable[18].
                for (int cnt2 = 0; cnt2 < Game.bubbles.size(); cnt2++) {
                    Bonus ball = (Bonus) Game.bubbles.elementAt(cnt2);
                    ball.activate((this.time + GameConfig.rewardTable[18]) - 0, 4, 0);
                }
                break;
        }
        boolean found = false;
        if (doAdd) {
            for (int cnt3 = 0; cnt3 < this.events.size(); cnt3++) {
                long[] entry = (long[]) this.events.elementAt(cnt3);
                // Only the first entry of the type is updated, then the search stops.
                if (entry[0] == type) {
                    switch (type) {
                        case 9:
                            // Type 9 extends from its old expiry: an expiry of 5000 re-added with
                            // value1 2000 and value2 500 becomes 7500. Other types restart at
                            // Game.now plus value1.
                            entry[1] = entry[1] + value1;
                            this.events.removeElementAt(cnt3);
                            this.events.addElement(entry);
                            found = true;
                            break;
                        default:
                            entry[1] = (0 + value1) + Game.now;
                            this.events.removeElementAt(cnt3);
                            this.events.addElement(entry);
                            found = true;
                            break;
                    }
                    break;
                }
            }
        }
        // Runs whenever no entry was refreshed, including when doAdd is false, so type 17 appends
        // a new entry on every call; processEvents removes each one after it expires.
        if (!found) {
            long[] newEntry = new long[2];
            newEntry[0] = type;
            newEntry[1] = (0 + value1) + Game.now;
            this.events.addElement(newEntry);
        }
    }

    /**
     * Only the first entry of the given type is removed. The invulnerable flag and the bonus side
     * effects are reset even when no such entry exists.
     */
    public final void removeEvent(int type) {
        if (type == 15) {
            this.invulnerable = false;
        } else if (type == 9) {
            Bonus.setActive(true);
            Bonus.setVisible(true);
        }
        if (this.events != null) {
            for (int cnt = 0; cnt < this.events.size(); cnt++) {
                long[] entry = (long[]) this.events.elementAt(cnt);
                if (entry[0] == type) {
                    // The shield flags are cleared only when a type 6 entry is actually found.
                    if (type == 6) {
                        this.shielded = false;
                        this.holding = false;
                    }
                    this.events.removeElementAt(cnt);
                    return;
                }
            }
        }
    }

    /**
     * Runs at the start of each normal tick; an entry expires once its expiry is before time.
     */
    private void processEvents() {
        if (this.events != null) {
            for (int cnt = 0; cnt < this.events.size(); cnt++) {
                long[] entry = (long[]) this.events.elementAt(cnt);
                int type = (int) entry[0];
                if (entry[1] < this.time) {
                    switch (type) {
                        case 7:
                        case 18:
                            break;
                        case 8:
                            Bonus.setSpeed(1);
                            break;
                        case 9:
                            Bonus.setActive(true);
                            Bonus.setVisible(true);
                            break;
                        case 15:
                            this.invulnerable = false;
                            break;
                        case 16:
                            this.reversed = false;
                            break;
                        case 17:
                            break;
                        // Types without a case, including 6, are kept after expiry by continue, so
                        // the shield ends only through removeEvent.
                        default:
                            continue;
                    }
                    // Removing at cnt shifts the next entry into cnt, which the loop's increment
                    // then passes over until the next tick.
                    this.events.removeElementAt(cnt);
                } else if (type == 9 && Game.levelType == 1) {
                    Game.lastSpawnTime = Game.now;
                }
            }
        }
    }
}
