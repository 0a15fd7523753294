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
    @BeforeClass
    public static void startGame() throws Exception {
        Device.toMainMenu(0);
    }

    @Test
    public void aMissingStoreGivesTheDefaultsAndIsWrittenAgain() throws Exception {
        for (int i = 0; i < 5; i++) {
            RecordStore.deleteRecordStore(Game.dataFileNames[i]);
        }
        Game.highScores[0][4] = Game.creditBalance = Game.bonus = Game.score = Game.bonusCount = -1;
        Game.lives2 = Game.achievementProgress[0] = Game.ballCounts[0] = -1;
        Game.stateBuffer[0] = -1;
        Game.upgradeTable[0][0] = Game.upgradeTable[0][1] = -1;
        Game.digitBuffer = null;
        for (int i = 0; i < 5; i++) {
            assertFalse(Game.dataFileNames[i], Device.load(i));
            assertNotNull(Game.dataFileNames[i], Mid.openStream(Game.dataFileNames[i]));
        }

        assertArrayEquals(new int[] {2500000, 2000000, 1500000, 1000000, 500000}, Game.highScores[0]);
        assertArrayEquals(new int[] {0, 0, 2, 0, 0}, new int[] {Game.creditBalance, Game.bonus, Game.lives2,
                Game.score, Game.bonusCount});
        assertEquals(0, Game.achievementProgress[0]);
        for (int i = 0; i < 18; i++) {
            assertEquals("stage " + i, i < Game.levelBreaks[0] ? 1 : 0, Game.stateBuffer[i]); // the first range open
        }
        assertEquals(0, Game.ballCounts[0]);
        assertArrayEquals(new int[] {0, 0, 5, 5}, Game.upgradeTable[0]);
        assertArrayEquals(new char[] {'2', '8', '4', '6', '5'}, Game.digitBuffer);
    }
}
