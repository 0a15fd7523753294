package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: Records shows each mode's high-score table and the achievements. */
public class RecordsTest {
    @Test
    public void recordsShowTheHighScoresOfEachModeAndTheAchievements() throws Exception {
        Device.toMainMenu(0);
        Device.choose(140);
        Device.waitScene(2, 9);
        assertArrayEquals(new short[] {11, 151}, Game.codes);

        Device.choose(11);
        Device.waitScene(2, 16);
        showsTable(59, 1); // endless
        showsTable(58, 0); // story
        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 9);

        Device.choose(151);
        Device.waitScene(2, 12);
        assertEquals(Game.upgradeTable.length, Game.codes.length);
        for (int i = 0; i < Game.codes.length; i++) {
            assertEquals(152 + i, Game.codes[i]);
        }
        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 9);
        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 0);
    }

    /** Chooses a mode: the table scene lists that mode's high scores, one row each. */
    private static void showsTable(int code, int mode) throws Exception {
        Device.choose(code);
        Device.waitScene(2, 5);
        assertEquals(mode, Game.levelType);
        assertEquals(Game.highScores[mode].length, Game.codes.length);
        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 16);
    }
}
