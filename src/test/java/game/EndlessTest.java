package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import z.playw.pang.Mid;

/** Job 5: endless waves grow harder as balls pop, until game over enters the score in the table. */
public class EndlessTest {
    @Test
    public void popsRaiseTheDifficultyAndGameOverEntersTheScore() throws Exception {
        Device.toMainMenu(0);
        Device.startEndless();
        Device.waitScene(3, 13);
        assertEquals(1, Game.levelType);
        assertEquals(53, Game.currentLevel2);
        Device.press(Device.FIRE);
        Device.waitFor("a ball", () -> Game.gameState3 == 1 && Game.bubbles.size() > 0);

        // One pop left at difficulty 0: a ball hit as a shot hits it pops and starts difficulty 1.
        Game.enemyLeft = 1;
        ((Bonus) Game.bubbles.elementAt(0)).activate(Game.now, 1, 0);
        Device.waitFor("difficulty 1", () -> Game.difficulty == 1);
        assertEquals(12, Game.enemyLeft);
        assertEquals(3900, Game.spawnInterval);

        // The last life lost ends the game: the player keeps walking under a ball until it falls on
        // him. The score goes below the ones it does not beat.
        Game.lives2 = 0;
        Game.score = 1200000;
        final int[] held = {0};
        Device.waitFor("game over", () -> {
            if (Game.currentKey == 3 && Game.bubbles.size() > 0) {
                int key = ((Bonus) Game.bubbles.elementAt(0)).x < Game.player.getBodyX() ? Device.LEFT : Device.RIGHT;
                if (key != held[0]) {
                    Mid.game.keyReleased(held[0]);
                    Mid.game.keyPressed(held[0] = key);
                }
            }
            return Game.currentKey == 5;
        });
        assertArrayEquals(new int[] {2500000, 2000000, 1500000, Game.score, 1000000}, Game.highScores[1]);
    }
}
