package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ball rules of play, in the first level: splitting and popping, the pay and the combo, the
 * special kinds, bouncing inside the field, hurting the player. Balls are put in with Game.addBall
 * and hit with activate the way a shot does (mode 1, or 3 for a super shot; cause 0 the player, 2 an
 * enemy), or shot at.
 */
public class BallRulesTest {
    @BeforeClass
    public static void level() throws Exception {
        Device.toMainMenu(0);
        Device.playLevel(0);
    }

    @Before
    public void playing() throws Exception {
        Device.playing();
        Game.godMode = true; // the debug menu's god mode: balls hurt only where a test says so
    }

    @Test
    public void aHitBallSplitsIntoTwoOfTheNextSizeAndTheSmallestPops() throws Exception {
        Vector children = pop(Game.addBall(7680, 6000, 0, 2, 128, 0, 1, false), 1, 0);
        assertEquals(2, children.size());
        Bonus left = (Bonus) children.elementAt(0), right = (Bonus) children.elementAt(1);
        if (left.x > right.x) {
            Bonus b = left;
            left = right;
            right = b;
        }
        assertTrue(left.x < 7680 && right.x > 7680); // one to each side, moving apart
        assertEquals(3, left.size);
        assertEquals(0, left.getType());
        assertEquals(0, left.type); // and hittable
        assertEquals(3, right.size);

        Vector hexagons = pop(Game.addBall(7680, 6000, 1, 3, 112, -112, 1, false), 1, 0);
        assertEquals(2, hexagons.size());
        assertEquals(1, ((Bonus) hexagons.elementAt(0)).getType());
        assertEquals(4, ((Bonus) hexagons.elementAt(0)).size);

        assertEquals(0, pop((Bonus) hexagons.elementAt(0), 1, 0).size()); // the smallest pops
        assertEquals(0, pop(Game.addBall(7680, 6000, 0, 1, 128, 0, 1, false), 3, 0).size()); // a super shot
    }

    @Test
    public void specialBallsBlowUpTheirNeighboursGiveASuperShotCascadeOrBringAnEnemy() throws Exception {
        Bonus near = Game.addBall(7680 + 2000, 5000, 0, 2, 0, 0, 1, false);
        Bonus far = Game.addBall(7680 - 6000, 5000, 0, 2, 0, 0, 1, false);
        pop(Game.addBall(7680, 5000, 3, 1, 0, 0, 1, false), 1, 0); // a bomb
        assertTrue(near.done);
        assertEquals(0, far.type);

        pop(Game.addBall(7680, 5000, 4, 1, 0, 0, 1, false), 1, 2); // popped by an enemy: nothing
        assertFalse(Game.player.hasSuperShots());
        pop(Game.addBall(7680, 5000, 4, 1, 0, 0, 1, false), 1, 0);
        assertTrue(Game.player.hasSuperShots()); // the next shot is a super shot

        int enemies = Game.enemies.size();
        pop(Game.addBall(7680, 5000, 7, 1, 0, 0, 1, false), 1, 0);
        assertEquals(enemies + 1, Game.enemies.size());
        Enemy crab = (Enemy) Game.enemies.lastElement();
        assertEquals(1, crab.getType());
        crab.kill(); // so that it pops no more balls

        Vector untouched = new Vector();
        for (int i = 0; i < Game.bubbles.size(); i++) {
            if (((Bonus) Game.bubbles.elementAt(i)).type == 0) {
                untouched.addElement(Game.bubbles.elementAt(i));
            }
        }
        Bonus cascade = Game.addBall(7680, 5000, 6, 1, 0, 0, 1, false);
        cascade.activate(Game.now, 1, 0);
        Device.waitFor("the cascade", () -> cascade.done);
        Bonus kept = Game.addBall(7680, 3000, 0, 1, 128, 0, 1, false); // so that the level goes on
        for (int i = 0; i < untouched.size(); i++) {
            Bonus b = (Bonus) untouched.elementAt(i);
            assertTrue(b.type == 4 || b.done); // every ball splits on down to the smallest
        }
        Device.waitFor("the cascade's end", () -> {
            for (int i = 0; i < Game.bubbles.size(); i++) {
                Bonus b = (Bonus) Game.bubbles.elementAt(i);
                if (b.type == 4 || b.done || untouched.contains(b)) {
                    return false;
                }
            }
            return kept.type == 0;
        });
    }

    @Test
    public void aHitPaysTheKindsPointsTimesTheComboThatGrowsWithEachHittingShotAndFallsBackAfterAMiss() throws Exception {
        for (int i = 0; i < Game.bubbles.size(); i++) {
            ((Bonus) Game.bubbles.elementAt(i)).activate(Game.now + 600000, 1, 0); // shots pass them by now
        }
        int combo = Game.comboLevel;
        assertEquals(800 * combo, shootAt(0)); // a ball of kind 0 pays 800
        Device.waitFor("the shot's end", () -> Game.shotGroups.isEmpty());
        assertEquals(Math.min(combo + 1, 5), Game.comboLevel);
        assertEquals(100 * Game.comboLevel, shootAt(2)); // kind 2 pays 100

        Device.waitFor("the shot's end", () -> Game.shotGroups.isEmpty());
        Device.press(Device.FIRE); // into the ceiling
        Device.waitFor("the shot's end", () -> Game.shotGroups.isEmpty());
        assertEquals(1, Game.comboLevel);
    }

    @Test
    public void ballsBounceInsideTheField() throws Exception {
        Bonus big = Game.addBall(1600, 13000, 0, 0, -128, 0, 1, false);
        Bonus hexagon = Game.addBall(14000, 1500, 1, 4, 208, -208, 1, false);
        int bigLeft = big.x, bigLowest = 0, bigLater = 0, hexagonRight = 0, hexagonTop = 14336;
        // Radius 896 and 128; the walls are at 512 and 14848, the ceiling at 512, the floor at 14336.
        for (long end = Game.now + 3000; Game.now < end; Thread.sleep(10)) {
            int bx = big.x, by = big.y, hx = hexagon.x, hy = hexagon.y;
            assertTrue(bx >= 512 + 896 && bx <= 14848 - 896 && by >= 512 + 896 && by <= 14336 - 896);
            assertTrue(hx >= 512 + 128 && hx <= 14848 - 128 && hy >= 512 + 128 && hy <= 14336 - 128);
            bigLeft = Math.min(bigLeft, bx);
            bigLowest = Math.max(bigLowest, by);
            bigLater = by < bigLowest - 2000 ? by : bigLater;
            hexagonRight = Math.max(hexagonRight, hx);
            hexagonTop = Math.min(hexagonTop, hy);
        }
        // Each came near enough to a wall, the floor or the ceiling to touch it (a sample may miss an
        // update or two), and turned.
        assertTrue(bigLeft < 512 + 896 + 512 && big.x > bigLeft);
        assertTrue(bigLowest > 14336 - 896 - 1200 && bigLater > 0);
        assertTrue(hexagonRight > 14848 - 128 - 1000 && hexagon.x < hexagonRight);
        assertTrue(hexagonTop < 512 + 128 + 1000 && hexagon.y > hexagonTop);
        assertEquals(0, big.type);
    }

    @Test
    public void onlyAnUntouchedBallThatMeetsThePlayerHurtsHim() throws Exception {
        Player player = Game.player;
        int x = player.getBodyX(), lives = Game.lives;
        Bonus beside = Game.addBall(x + (player.hitWidth >> 1) + 512 + 64, 12000, 0, 1, 0, 0, 1, false);
        Bonus shot = Game.addBall(x, 12000, 0, 1, 0, 0, 1, false);
        shot.activate(Game.now + 60000, 1, 0); // hit, waiting to split
        for (int i = 0; i < Game.bubbles.size(); i++) {
            Bonus b = (Bonus) Game.bubbles.elementAt(i);
            if (b != beside && b != shot) {
                b.alive = false; // out of the way, dropping nothing
            }
        }
        Game.droppedItems.removeAllElements(); // items still falling (an extra life would change the count)
        Game.godMode = false;
        long start = Game.now;
        Device.waitFor("both to fall past him and bounce", () -> Game.now > start + 2000);
        assertFalse(player.dying);
        assertEquals(lives, Game.lives);

        Game.addBall(x + (player.hitWidth >> 1) + 512 - 64, 12000, 0, 1, 0, 0, 1, false);
        Device.waitFor("the hit", () -> player.dying);
        assertEquals(lives - 1, Game.lives);
    }

    /** Fires at a smallest ball of the kind (it leaves no children and no item) just over the player; gives the pay. */
    private static int shootAt(int kind) throws InterruptedException {
        int score = Game.score;
        Bonus ball = Game.addBall(Game.player.getBodyX(), 11500, kind, 4, 0, 0, 1, false);
        Device.press(Device.FIRE);
        Device.waitFor("the hit", () -> ball.done);
        return Game.score - score;
    }

    /** Hits a ball the way a shot (cause 0) or an enemy (cause 2) does, waits until it has popped, and gives the balls it left. */
    private static Vector pop(Bonus ball, int mode, int cause) throws InterruptedException {
        Vector before = (Vector) Game.bubbles.clone();
        ball.activate(Game.now, mode, cause);
        Device.waitFor("the pop", () -> !Game.bubbles.contains(ball));
        Vector children = (Vector) Game.bubbles.clone();
        for (int i = 0; i < before.size(); i++) {
            children.removeElement(before.elementAt(i));
        }
        return children;
    }
}
