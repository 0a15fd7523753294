package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The enemy rules of play, with the crab in the first level: a crab comes in from above (as
 * Game.spawnEnemy and the enemy ball send it), walks the floor and turns at a wall, dies to a shot
 * and pays, confuses the player it meets, and pops the balls it meets.
 */
public class EnemyRulesTest {
    @BeforeClass
    public static void level() throws Exception {
        Device.toMainMenu(0);
        Device.playLevel(0);
    }

    @Before
    public void playing() throws Exception {
        Device.playing();
        Game.godMode = true; // the debug menu's god mode: no ball costs a life here
    }

    /** No crab is left to meet the player or the balls of the next test. */
    @After
    public void noCrabs() {
        for (int i = 0; i < Game.enemies.size(); i++) {
            ((Enemy) Game.enemies.elementAt(i)).kill();
        }
    }

    @Test
    public void aShotCrabDiesAndPaysItsPoints() throws Exception {
        clearTheAir();
        Enemy crab = crab(Game.player.getBodyX(), 0);
        Device.press(Device.FIRE);
        Device.waitFor("the hit", () -> crab.isDead());
        int score = Game.score;
        Device.waitFor("its end", () -> !Game.enemies.contains(crab));
        assertEquals(score + 300, Game.score);
    }

    @Test
    public void aCrabThatMeetsThePlayerConfusesHimForAWhile() throws Exception {
        clearTheAir();
        int lives = Game.lives;
        crab(Game.player.getBodyX(), 8000); // it falls on him
        Device.waitFor("the crab on him", () -> Game.player.reversed);
        assertFalse(shoots()); // he cannot shoot
        assertEquals(lives, Game.lives);
        Device.waitFor("him to recover", () -> !Game.player.reversed);
        assertTrue(shoots());
    }

    @Test
    public void aCrabPopsTheBallsItMeetsForNothing() throws Exception {
        int score = Game.score;
        Bonus ball = Game.addBall(2000, 1200, 0, 2, 0, 0, 1, false);
        crab(2000, 2000);
        Device.waitFor("the pop", () -> ball.done);
        assertEquals(2, ball.activatedBy); // popped by an enemy
        assertEquals(score, Game.score);
    }

    @Test
    public void aCrabWalksOnAlongTheFloorAndTurnsAtAWall() throws Exception {
        Game.player.addEvent(16, GameConfig.rewardTable[16], 0); // confused a while: no crab meets him
        Enemy crab = crab(13000, 0);
        Device.waitFor("the crab on the floor", () -> crab.state == 3);
        int x = crab.x;
        Device.waitFor("a walk", () -> Math.abs(crab.x - x) >= 1024);
        int way = crab.x > x ? 1 : -1;
        int[] farthest = {crab.x};
        Device.waitFor("a turn", () -> {
            farthest[0] = way > 0 ? Math.max(farthest[0], crab.x) : Math.min(farthest[0], crab.x);
            return way * (farthest[0] - crab.x) >= 512;
        });
        Device.waitFor("him to recover", () -> !Game.player.reversed);
    }

    /** Whether fire gives a new shot. */
    private static boolean shoots() throws InterruptedException {
        Vector shots = (Vector) Game.shotGroups.clone();
        Device.press(Device.FIRE);
        Thread.sleep(100);
        for (int i = 0; i < Game.shotGroups.size(); i++) {
            if (!shots.contains(Game.shotGroups.elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static Enemy crab(int x, int y) {
        Enemy crab = new Enemy(1, x, y);
        Game.enemies.addElement(crab);
        return crab;
    }

    /**
     * Pops every ball at once, so that none meets a shot, and leaves one that waits to split (as a
     * hit ball does; no shot or crab can touch it), so that the level does not end.
     */
    private static void clearTheAir() {
        Bonus kept = Game.addBall(1200, 13000, 0, 4, 0, 0, 1, false);
        kept.activate(Game.now + 600000, 1, 0);
        Vector balls = (Vector) Game.bubbles.clone();
        for (int i = 0; i < balls.size(); i++) {
            ((Bonus) balls.elementAt(i)).activate(Game.now, 3, 0);
        }
    }
}
