package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.pang.Mid;

/**
 * The item rules of play, in level 6, where two items are hidden in the middle one of three
 * block runs (row 16, columns 12 to 17): what each item does when the player takes it. Items are
 * dropped on him with Game.dropItem, the way a popped ball or a hidden bonus drops one.
 */
public class ItemRulesTest {
    @BeforeClass
    public static void level() throws Exception {
        Device.toMainMenu(0);
        Device.playLevel(6);
    }

    @Before
    public void playing() throws Exception {
        Device.playing();
        Game.godMode = true; // the debug menu's god mode: balls hurt only where a test says so
    }

    @Test
    public void aShotBreaksTheBlockRunAndItsHiddenItemsFallTakenOrLeftToVanish() throws Exception {
        walkTo(8704, 9215); // under column 17, the run's right end
        take(1); // a harpoon that breaks blocks (the spread shot stops at them)
        TileMap map = Game.sceneData.getLayer(0);
        for (int column = 12; column <= 17; column++) {
            assertEquals(3, map.tileAt(column * 512, 16 * 512));
        }
        int seconds = Game.timeLimitSeconds, slot = Game.player.slot;
        for (int shots = 0; map.tileAt(12 * 512, 16 * 512) != 0; shots++) { // a shot may meet a ball first
            assertTrue(shots < 20);
            Device.press(Device.FIRE);
            Thread.sleep(300);
        }
        for (int column = 12; column <= 17; column++) {
            assertEquals(0, map.tileAt(column * 512, 16 * 512));
        }
        assertEquals(0, Game.hiddenItems.size()); // both hidden items are out
        Device.waitFor("the time item taken", () -> Game.timeLimitSeconds == seconds + 30);
        Trap weapon = null; // the weapon item of column 12, beside him
        for (int i = 0; i < Game.droppedItems.size(); i++) {
            Trap item = (Trap) Game.droppedItems.elementAt(i);
            weapon = item.getType() == 0 && item.x == 12 * 512 + 256 ? item : weapon;
        }
        Trap left = weapon;
        Device.waitFor("the item on the floor", () -> left.y == 14336);
        long landed = Game.now;
        Device.waitFor("2.5 seconds", () -> Game.now > landed + 2500);
        assertTrue(left.alive);
        Device.waitFor("the item gone", () -> !Game.droppedItems.contains(left));
        assertEquals(slot, Game.player.slot);
    }

    @Test
    public void aWeaponItemChangesTheShotAndAShopLevelAddsToIt() throws Exception {
        walkTo(0, 1280); // by the left wall, clear of the runs above
        int[][] shots = {{1}, {2}, {3, 3}, {4, 4}, {5}, {6, 6, 0}};
        for (int item = 0; item < 6; item++) {
            take(item);
            assertEquals(item + 1, Game.player.slot);
            assertArrayEquals(shots[item], shoot());
        }
        Game.upgradeLevels[2] = 1; // the shop's first level of the spread shot
        take(2);
        assertArrayEquals(new int[] {3, 3, 3}, shoot());
        Game.upgradeLevels[2] = 0;
    }

    @Test
    public void theShieldTakesAHitDynamiteSplitsEveryBallSlowAndStopHoldThemAWhile() throws Exception {
        int lives = Game.lives;
        take(6);
        assertTrue(hasEvent(6));
        Game.godMode = false;
        Game.addBall(Game.player.getBodyX(), 12500, 0, 2, 0, 0, 1, false);
        Device.waitFor("the shield used", () -> !hasEvent(6));
        assertTrue(hasEvent(15)); // he blinks, and cannot be hurt for a while
        Thread.sleep(200);
        assertFalse(Game.player.dying);
        assertEquals(lives, Game.lives);
        Game.godMode = true;

        Bonus smallest = Game.addBall(3000, 6000, 0, 4, 80, 0, 1, false);
        take(7);
        for (int i = 0; i < Game.bubbles.size(); i++) {
            Bonus b = (Bonus) Game.bubbles.elementAt(i);
            assertTrue(b.done || b.type == (b.size < 4 ? 2 : 0)); // the smallest only by the shop's chance, 0
        }
        assertEquals(0, smallest.type);
        long ends = eventEnd(7);
        Thread.sleep(150); // the item still plays its animation under him
        assertEquals(ends, eventEnd(7)); // taken once, not again on each update

        long taken = Game.now;
        take(8);
        take(9);
        assertEquals(2, Bonus.tickLimit); // half speed
        int x = smallest.x;
        long stopped = Game.now;
        Device.waitFor("half a second", () -> Game.now > stopped + 500);
        assertEquals(x, smallest.x); // and stopped
        Device.waitFor("the balls going on", () -> Bonus.tickLimit == 1 && smallest.x != x);
        assertTrue(Game.now > taken + 4000); // four seconds on
    }

    @Test
    public void pointItemsGiveTimeALifeACreditOrPoints() throws Exception {
        int seconds = Game.timeLimitSeconds, lives = Game.lives, credits = Game.credits;
        take(10);
        assertEquals(seconds + 30, Game.timeLimitSeconds);
        take(11);
        assertEquals(lives + 1, Game.lives);
        take(12);
        assertEquals(credits + 1, Game.credits);
        int score = Game.score;
        take(13); // the first fruit
        int fruit = Game.score - score;
        assertTrue(fruit >= 300 && fruit <= 400 && fruit % 10 == 0);
        assertEquals(fruit, ((int[]) Game.effects.lastElement())[0]); // shown where it was taken
        score = Game.score;
        take(47); // the last gem
        int gem = Game.score - score;
        assertTrue(gem >= 500 && gem <= 600 && gem % 10 == 0);

        // A popped ball's roll that lands on the gem row drops a gem (codes 43 to 47), not a fruit.
        int[] weights = Game.itemDropWeights;
        Game.itemDropWeights = new int[15];
        Game.itemDropWeights[14] = 101;
        Game.dropItem(-1, Game.player.getBodyX(), Game.player.getBodyY() - 512);
        Game.itemDropWeights = weights;
        assertEquals(14, ((Trap) Game.droppedItems.lastElement()).type);
    }

    /** Drops item `code` just above the player's feet and waits until he has taken it. */
    private static void take(int code) throws InterruptedException {
        Game.dropItem(code, Game.player.getBodyX(), Game.player.getBodyY() - 512);
        Trap item = (Trap) Game.droppedItems.lastElement();
        Device.waitFor("item " + code + " taken", () -> !item.alive || item.state == 3);
    }

    /** Fires and gives the kinds of the shot's pieces. */
    private static int[] shoot() throws InterruptedException {
        Vector before = (Vector) Game.shotGroups.clone();
        // Fire again while the weapon still has its earlier shots out.
        for (int i = 0; i < 20 && (Game.shotGroups.size() == 0 || before.contains(Game.shotGroups.lastElement())); i++) {
            Device.press(Device.FIRE);
            Thread.sleep(400);
        }
        Device.waitFor("the shot", () -> Game.shotGroups.size() > 0 && !before.contains(Game.shotGroups.lastElement()));
        Vector shot = (Vector) Game.shotGroups.lastElement();
        int[] kinds = new int[shot.size()];
        for (int i = 0; i < kinds.length; i++) {
            kinds[i] = ((Tether) shot.elementAt(i)).getKind();
        }
        return kinds;
    }

    private static boolean hasEvent(int type) {
        return eventEnd(type) >= 0;
    }

    /** When the player's event of the type ends, or -1 without one. */
    private static long eventEnd(int type) {
        Vector events = Game.player.events;
        for (int i = 0; events != null && i < events.size(); i++) {
            if (((long[]) events.elementAt(i))[0] == type) {
                return ((long[]) events.elementAt(i))[1];
            }
        }
        return -1;
    }

    /** Walks until the player's x lies in [from, to]. */
    private static void walkTo(int from, int to) throws InterruptedException {
        for (int i = 0; i < 200 && (Game.player.getBodyX() < from || Game.player.getBodyX() > to); i++) {
            int key = Game.player.getBodyX() < from ? Device.RIGHT : Device.LEFT;
            Mid.game.keyPressed(key);
            Thread.sleep(30);
            Mid.game.keyReleased(key);
            Thread.sleep(50);
        }
        assertTrue(Game.player.getBodyX() >= from && Game.player.getBodyX() <= to);
    }
}
