package game;

import javax.microedition.lcdui.Graphics;

// Actor: the base class of the moving things in a level (Player, Enemy, Tether, Trap and the ball
// Bonus): the live flag Game's updaters test, kind, state, the actor's copy of the game clock and
// its state times, and the world-to-screen helpers they share. Position and box sizes stay in each
// subclass, since nothing reaches them through Actor. World units: 512 per tile, 64 per pixel.
public abstract class Actor {

    /** False once the actor is finished; Game removes it from its vector on the next update. */
    public boolean alive;
    public int type;
    public int state;
    /** The actor's copy of Game.now, taken at the start of each update. */
    public long now;
    /** Clock value at which the current state began. */
    public long stateStart;
    /** Clock value at which the current state ends (a deadline). */
    public long nextTime;

    /** Ball size level (GameConfig.ballDiameters index) of each special ball kind 3..7, at [kind - 3]. */
    public static int[] sizeIndex = {1, 1, 1, 1, 1};
    /** Ball size level of the special kinds 3..6 that spawnWave drops in endless mode, at [kind - 2]. */
    public static int[] spawnSizeIndex = {1, 1, 1, 1, 1};

    /** The kind of a shot (its type); Game counts shots by kind through Actor. */
    public int getKind() {
        return type;
    }

    /** Draws the actor; Game paints its shots through Actor. Enemy and Trap draw with draw(g). */
    public void paint(Graphics g) {
    }

    /** -1 or +1 at random. */
    public static int randomSign() {
        return Util.randomInt(0, 1) == 0 ? -1 : 1;
    }

    /** World length to pixels (a 512 tile is 8 pixels). */
    public static int scale(int v) {
        return Script.scale(v);
    }

    /** World x to screen x inside the play field. */
    public static int toScreenX(int x) {
        return Script.scaledX(x);
    }

    /** World y to screen y inside the play field. */
    public static int toScreenY(int y) {
        return Script.scaledY(y);
    }

    /** Blink phase: true in the shown half of every 2 * period ms of t. */
    public static boolean isBlinkVisible(int period, long t) {
        return (t / period) % 2 == 0;
    }
}
