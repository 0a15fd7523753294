package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.pang.Mid;

/**
 * The five record stores hold what the game saved, and a restart reads it back; the
 * endless game over enters its score in the high-score table.
 */
public class SavingTest {
    @Test
    public void anEndlessGameSavesItsHighScoreCreditsAndAchievementsForTheNextStart() throws Exception {
        Device.toMainMenu(0);
        for (int i = 0; i < 5; i++) {
            assertNotNull(Game.dataFileNames[i], Mid.openStream(Game.dataFileNames[i])); // written at the first start
        }
        Device.startEndless();
        Device.waitState(3);
        Device.waitFor("the level's intro", () -> Game.playPhase == 0 && Game.gridPanel != null && Game.gridPanel.isScrolling());
        Device.press(Device.FIRE);
        Device.waitFor("play", () -> Game.playPhase == 1);
        Game.score = 3000000; // what the player earned: points, coins, enemies hit
        Game.credits = 33;
        Game.achievementTable[9][1] = 7;
        Game.lives = 0; // the next hit ends the game: a ball falls on the player
        Device.waitFor("game over", () -> {
            for (Object ball : Game.bubbles.toArray()) {
                ((Bonus) ball).x = Game.player.getBodyX();
                ((Bonus) ball).y = Game.player.getBodyY() - Game.player.hitHeight / 2;
            }
            return Game.currentState == 5 && Game.queuedState == 5;
        });
        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 0);

        Game.highScores[1] = new int[5]; // a restart: the stores read back into cleared state
        Game.credits = 0;
        Game.achievementTable[9][1] = 0;
        Game.ballCounts[0] = -1;
        Game.keyBindings = null;
        for (int i = 0; i < 5; i++) {
            assertTrue(Game.dataFileNames[i], Device.load(i));
        }
        assertEquals(3000000, Game.highScores[1][0]);
        assertEquals(2500000, Game.highScores[1][1]);
        assertEquals(33, Game.credits);
        assertEquals(7, Game.achievementTable[9][1]);
        assertEquals(0, Game.ballCounts[0]);
        assertArrayEquals(new char[] {'2', '8', '4', '6', '5'}, Game.keyBindings);
    }
}
