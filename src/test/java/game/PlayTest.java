package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.pang.Mid;

/**
 * Playing a level. The first stage's level: the player walks and shoots, the ball splits
 * and pays, the clock runs, and a ball that meets the player costs a life and starts the level again.
 */
public class PlayTest {
    @Test
    public void thePlayerWalksAndShootsABallSplitsTheClockRunsAndAHitCostsALife() throws Exception {
        Device.toMainMenu(0);
        Device.playLevel(0);
        Player player = Game.player;
        Bonus ball = (Bonus) Game.bubbles.elementAt(0);
        assertEquals(1, ball.size);
        assertEquals(65, Game.secondsLeft);

        Mid.game.keyPressed(Device.LEFT);
        Device.waitFor("a walk to the left", () -> player.getBodyX() < 7680 - 1024);
        Mid.game.keyReleased(Device.LEFT);

        Game.godMode = true; // the debug menu's god mode, while the player goes after the ball
        int score = 0;
        while (ball.type == 0) { // not hit yet
            score = Game.score;
            int dx = ball.x - player.getBodyX();
            if (Math.abs(dx) < 600) {
                Device.press(Device.FIRE);
            } else {
                step(dx < 0 ? Device.LEFT : Device.RIGHT);
            }
            assertTrue("the ball is shot before the time is up", Game.secondsLeft > 0);
        }
        assertTrue(Game.score >= score + 800); // and a fruit the ball drops may be taken at once
        Device.waitFor("the split", () -> !Game.bubbles.contains(ball));
        assertEquals(2, Game.bubbles.size());
        assertEquals(2, ((Bonus) Game.bubbles.elementAt(0)).size);
        assertEquals(2, ((Bonus) Game.bubbles.elementAt(1)).size);
        assertTrue(Game.secondsLeft < 65);

        Game.godMode = false;
        int lives = Game.lives;
        while (!player.dying) {
            Bonus b = (Bonus) Game.bubbles.elementAt(0);
            step(b.x < player.getBodyX() ? Device.LEFT : Device.RIGHT);
        }
        assertTrue("a ball, not the clock", Game.secondsLeft > 0);
        assertEquals(lives - 1, Game.lives);
        Device.waitFor("the level to start again", () -> Game.player != player && !Game.loading);
        assertEquals(3, Game.currentState);
        assertEquals(0, Game.playPhase); // its intro panel
        assertEquals(1, ((Bonus) Game.bubbles.elementAt(0)).size);
    }

    /** Holds a direction key for about one update. */
    private static void step(int key) throws InterruptedException {
        Mid.game.keyPressed(key);
        Thread.sleep(40);
        Mid.game.keyReleased(key);
    }
}
