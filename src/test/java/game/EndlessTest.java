package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Endless waves grow harder as balls pop; game over entering the score in the table is in SavingTest. */
public class EndlessTest {
    @Test
    public void popsRaiseTheDifficulty() throws Exception {
        Device.toMainMenu(0);
        Device.startEndless();
        Device.waitScene(3, 13);
        assertEquals(1, Game.levelType);
        assertEquals(53, Game.currentLevel);
        Device.press(Device.FIRE);
        Device.waitFor("a ball", () -> Game.playPhase == 1 && Game.bubbles.size() > 0);

        // One pop left at difficulty 0: a ball hit as a shot hits it pops and starts difficulty 1.
        Game.popsLeft = 1;
        ((Bonus) Game.bubbles.elementAt(0)).activate(Game.now, 1, 0);
        Device.waitFor("difficulty 1", () -> Game.difficulty == 1);
        assertEquals(12, Game.popsLeft);
        assertEquals(3900, Game.spawnInterval);
    }
}
