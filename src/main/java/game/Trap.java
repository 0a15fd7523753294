/*
 * A pickup actor that is placed beside blocking tiles, falls until it lands on solid ground, and
 * then expires after a timed countdown that ends in a blinking phase. Each update() advances the
 * timer, re-checks the ground under the actor, and tests for contact with tether heads (types 12
 * and up) or the player's body. A hit applies an effect chosen by type and variant to shared Game
 * or player state, then hides the actor. Type 7 instead switches to state 3, where draw() plays
 * animation 54 and clears alive when that animation finishes.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Trap extends Actor
{

    /**
     * Selects the amount tier for types 6 to 10; a value outside 0 to 3 matches no inner case, so
     * a hit applies no effect but still hides the actor.
     */
    private int variant;
    /**
     * Lifetime in milliseconds after landing; the last 2000 ms of it are the blinking phase.
     */
    private long duration;
    /**
     * Scratch value for the ground probe: first a y coordinate, then a tile row index.
     */
    private int row;
    private int value;
    /**
     * Animation id drawn looping in every state except 3.
     */
    private int frame;
    // World position (x the centre, y the bottom) and the footprint's size.
    public int x;
    public int y;
    private int width;
    private int height;

    /**
     * The footprint size comes from itemSizes[type]. State 0 means falling, and x is shifted so
     * the footprint does not start or end inside a kind-1 tile.
     */
    public Trap(int originX, int originY, int frame, int type, int duration, int value, int variant)
    {
        alive = true;
        state = 0;
        this.width = GameConfig.itemSizes[type][0];
        this.height = GameConfig.itemSizes[type][1];
        this.variant = variant;
        this.x = findEdge(originX, originY, this.width);
        this.y = originY;
        this.type = type;
        this.frame = frame;
        this.value = value;
        this.duration = duration;
    }

    // Moves the x position sideways until the trap's footprint no longer starts or ends inside a tile of kind 1.
    private static int findEdge(int originX, int originY, int width)
    {
        TileMap tileMap = Game.sceneData.getLayer(0);
        byte leftTile = tileMap.tileAt(originX - (width >> 1), originY);
        byte rightTile = tileMap.tileAt(originX + (width >> 1), originY);
        int edge;
        // Only the left edge is checked first; if both edges are blocked, the actor moves right.
        // The do-while always takes at least one step. With width 1024 the half-width is 512, so
        // the loop steps one unit at a time until the tile at edge-512 is clear or edge reaches
        // 0x3c00.
        if(leftTile == 1)
        {
            edge = originX;
            do
            {
                edge++;
            } while(tileMap.tileAt(edge - (width >> 1), originY) == 1 && edge < 0x3c00);
            return edge;
        }
        if(rightTile == 1)
        {
            edge = originX;
            do
            {
                edge--;
            } while(tileMap.tileAt(edge + (width >> 1), originY) == 1 && edge > 0);
            return edge;
        }
        return originX;
    }

    public final void draw(Graphics g)
    {
        if(!alive)
            return;
        // In state 2, frames where isBlinkVisible(100, now) is false are skipped, which makes the
        // actor blink.
        if(state == 2 && !isBlinkVisible(100, now))
            return;

        // The clip is the play field inset by scale(512) on every side.
        g.setClip(GameConfig.fieldX + scale(512), GameConfig.fieldY + scale(512), GameConfig.fieldWidth - (scale(512) << 1), GameConfig.fieldHeight - (scale(512) << 1));
        if(state == 3)
        {
            // In state 3 the one-shot animation 54 plays from the moment of the pickup, and the trap
            // is hidden once drawAnimated returns -1.
            if(Game.itemSprite.drawAnimated(g, 54, now - stateStart, toScreenX(x), toScreenY(y), 0, false) == -1)
            {
                alive = false;
            }
        } else
        {
            Game.itemSprite.drawAnimated(g, frame, now, toScreenX(x), toScreenY(y), 0, true);
        }
        if(Game.showGrid)
        {
            // This debug outline uses the same footprint as collide(): x is the centre and y is
            // the bottom.
            g.setColor(0xff00);
            g.drawRect(toScreenX(x) - (scale(width) >> 1), toScreenY(y) - scale(height), scale(width), scale(height));
        }
    }

    public final void update()
    {
        if(alive)
        {
            now = Game.now;
            // A triggered trap (state 3) only plays its animation: it neither falls nor pays again.
            if(state == 3)
                return;
            // advanceState runs before snapToGround. If the ground is gone, snapToGround resets
            // state to 0, and the countdown restarts on the next landing. collide runs even while
            // the actor is falling.
            advanceState();
            snapToGround();
            collide(false);
        }
    }

    public final void collide(boolean hit)
    {
        if(type >= 12)
        {
            // The break leaves only the inner loop, so one tether head in each chain can lose 1
            // energy on the same update. A head counts only if it lies strictly inside the
            // footprint.
            for(int i = 0; i < Game.shotGroups.size(); i++)
            {
                Vector chain = (Vector)Game.shotGroups.elementAt(i);
                for(int j = 0; j < chain.size(); j++)
                {
                    Tether tether = (Tether)chain.elementAt(j);
                    if(tether.alive && tether.getHeadX() > x - (width >> 1) && tether.getHeadX() < x + (width >> 1) && tether.getHeadY() > y - height && tether.getHeadY() < y)
                    {
                        hit = true;
                        tether.consumeEnergy(1);
                        break;
                    }
                }

            }

        }
        if(!hit)
        {
            int playerWidth = Game.player.getBodyWidth();
            // The player's body uses the same convention: x is the centre and y is the bottom.
            int playerX = Game.player.getBodyX() - (playerWidth >> 1);
            int playerHeight = Game.player.getBodyHeight();
            if(MathUtil.rectsOverlap(playerX, Game.player.getBodyY() - playerHeight, playerWidth, playerHeight, x - (width >> 1), y - height, width, height))
                hit = true;
        }
        if(!hit)
            return;

        switch(type)
        {
        // Types 0 to 5 set slot to type + 1.
        case 0:
                Game.player.slot = 1;
                break;

        case 1:
                Game.player.slot = 2;
                break;

        case 2:
                Game.player.slot = 3;
                break;

        case 3:
                Game.player.slot = 4;
                break;

        case 4:
                Game.player.slot = 5;
                break;

        case 5:
                Game.player.slot = 6;
                break;

        case 6:
                // Type 6 passes variant + 1 as the third argument.
                switch(variant)
                {
                case 0:
                    Game.player.addEvent(type, value, 1);
                    break;

                case 1:
                    Game.player.addEvent(type, value, 2);
                    break;

                case 2:
                    Game.player.addEvent(type, value, 3);
                    break;

                case 3:
                    Game.player.addEvent(type, value, 4);
                    break;
                }
                break;

        case 7:
                // Type 7 passes variant * 20. Its return skips the alive = false at the end of the
                // method.
                switch(variant)
                {
                case 0:
                    Game.player.addEvent(type, value, 0);
                    break;

                case 1:
                    Game.player.addEvent(type, value, 20);
                    break;

                case 2:
                    Game.player.addEvent(type, value, 40);
                    break;

                case 3:
                    Game.player.addEvent(type, value, 60);
                    break;
                }
                // Stays visible to play its triggered animation.
                state = 3;
                stateStart = Game.now;
                return;

        case 8:
                // Types 8 and 9 pass variant * 2000.
                switch(variant)
                {
                case 0:
                    Game.player.addEvent(type, value, 0);
                    break;

                case 1:
                    Game.player.addEvent(type, value, 2000);
                    break;

                case 2:
                    Game.player.addEvent(type, value, 4000);
                    break;

                case 3:
                    Game.player.addEvent(type, value, 6000);
                    break;
                }
                break;

        case 9:
                switch(variant)
                {
                case 0:
                    Game.player.addEvent(type, value, 0);
                    break;

                case 1:
                    Game.player.addEvent(type, value, 2000);
                    break;

                case 2:
                    Game.player.addEvent(type, value, 4000);
                    break;

                case 3:
                    Game.player.addEvent(type, value, 6000);
                    break;
                }
                break;

        case 10:
                // value is integer-divided in place; it runs only once because the trap is hidden
                // right after. The milliseconds become seconds added to the level's time limit.
                value /= 1000;
                switch(variant)
                {
                case 0:
                    Game.timeLimitSeconds += value;
                    break;

                case 1:
                    // Example: value 20000 with variant 2 adds 20 + 30 = 50 seconds.
                    Game.timeLimitSeconds += value + 15;
                    break;

                case 2:
                    Game.timeLimitSeconds += value + 30;
                    break;

                case 3:
                    Game.timeLimitSeconds += value + 45;
                    break;
                }
                break;

        case 11:
            Game.lives++;
            break;

        case 12:
        {
            // Type 12 pays credits and shows effect kind 0. Types 13 and 14 pay score and show
            // effect kind 1.
            int bonus = GameConfig.bonusTable[12];
            Game.credits += bonus;
            Game.addEffect(x, y, bonus, 0);
            break;
        }

        case 13:
        {
            // A random multiple of 10, taken from randomInt(0, 10), is added to the base bonus.
            int bonus = Util.randomInt(0, 10) * 10 + GameConfig.bonusTable[13];
            Game.score += bonus;
            Game.addEffect(x, y, bonus, 1);
            break;
        }

        case 14:
        {
            int bonus = Util.randomInt(0, 10) * 10 + GameConfig.bonusTable[14];
            Game.score += bonus;
            Game.addEffect(x, y, bonus, 1);
            break;
        }
        }
        // Every hit except type 7 ends here, including types with no matching case.
        alive = false;
    }

    // Drops the trap onto the tile row below it and starts the expiry countdown once it lands.
    private void snapToGround()
    {
        // Probes 128 units below the bottom. Example: y = 1000 probes 1128. If that tile is solid,
        // row becomes 2 and y snaps to 1024, the top of that tile row. Otherwise y becomes 1128,
        // so the actor falls 128 units per update.
        row = y + 128;
        TileMap tileMap = Game.sceneData.getLayer(0);
        if(TileMap.isSolid(tileMap.tileAt(x, row)))
        {
            row /= 512;
            y = row * 512;
            // The countdown is set only on the update that lands the actor from state 0, so later
            // ground checks do not extend it.
            if(state == 0)
            {
                state = 1;
                nextTime = now + duration - 2000L;
            }
        } else
        {
            y = row;
            // Leaving the ground sets state to 0 even from state 2, which cancels blinking.
            state = 0;
        }
    }

    private void advanceState()
    {
        switch(state)
        {
        // Example: with duration 8000, state 1 lasts 6000 ms after landing, then state 2 blinks
        // for 2000 ms before the actor dies.
        case 1:
            if(now > nextTime)
            {
                nextTime = now + 2000L;
                state = 2;
            }
            break;

        case 2:
            if(now > nextTime)
                alive = false;
            break;
        }
    }

    public final int getType()
    {
        return type;
    }

    public static void setActive(boolean value)
    {
        active = value;
    }

    public static boolean getActive()
    {
        return active;
    }

    /**
     * A static flag shared by all instances, read and written only through getActive and
     * setActive.
     */
    private static boolean active = false;

}
