/*
 * Checks loading on a first run with no saves. Each save store is deleted, the fields it fills are
 * set to values that no default has, and then each store is loaded in turn. The test expects every
 * load to report false, the store to exist again afterwards, and every field to hold its default.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.pang.Mid;

/** Load of the five stores hs197, gd197, st197, ac197 and kb197 where nothing is saved yet. */
public class SaveRulesTest {
    /**
     * Runs once before the test, so the game is started and its static tables exist before they
     * are overwritten.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        Device.toMainMenu(0);
    }

    @Test
    public void aMissingStoreGivesTheDefaultsAndIsWrittenAgain() throws Exception {
        for (int i = 0; i < 5; i++) {
            RecordStore.deleteRecordStore(Game.dataFileNames[i]);
        }
        // -1 and null act as sentinels: a field the load left untouched keeps one and fails its
        // default check, since no default below is -1.
        Game.highScores[0][4] = Game.breakIndex = Game.stagesCleared = Game.score = Game.credits = -1;
        Game.lives = Game.upgradeLevels[0] = Game.ballCounts[0] = -1;
        Game.stageStatus[0] = -1;
        Game.achievementTable[0][0] = Game.achievementTable[0][1] = -1;
        Game.keyBindings = null;
        for (int i = 0; i < 5; i++) {
            assertFalse(Game.dataFileNames[i], Device.load(i));
            // A stream that opens proves the defaults were written back.
            assertNotNull(Game.dataFileNames[i], Mid.openStream(Game.dataFileNames[i]));
        }

        assertArrayEquals(new int[] {2500000, 2000000, 1500000, 1000000, 500000}, Game.highScores[0]);
        assertArrayEquals(new int[] {0, 0, 2, 0, 0}, new int[] {Game.breakIndex, Game.stagesCleared, Game.lives,
                Game.score, Game.credits});
        assertEquals(0, Game.upgradeLevels[0]);
        for (int i = 0; i < 18; i++) {
            assertEquals("stage " + i, i < Game.levelBreaks[0] ? 1 : 0, Game.stageStatus[i]); // the first range open
        }
        assertEquals(0, Game.ballCounts[0]);
        assertArrayEquals(new int[] {0, 0, 5, 5}, Game.achievementTable[0]);
        assertArrayEquals(new char[] {'2', '8', '4', '6', '5'}, Game.keyBindings);
    }
}
