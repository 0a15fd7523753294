package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.pang.Mid;

/** Save and load of the five stores hs197, gd197, st197, ac197 and kb197. */
public class SaveRulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Device.toMainMenu(0);
    }

    @Test
    public void everyStoreGivesBackWhatWasSavedInIt() throws Exception {
        Game.highScores[2] = new int[] {9, 8, 7, 6, 5};
        Game.creditBalance = 2;
        Game.bonus = 4;
        Game.lives2 = 5;
        Game.musicOn = true;
        Game.forceAdvance = true;
        Game.score = 1234;
        Game.bonusCount = 77;
        Game.difficulty2 = 0;
        Game.achievementProgress[10] = 3;
        Game.stateBuffer[17] = 2;
        Game.ballCounts[9] = 42;
        Game.upgradeTable[11][0] = 1;
        Game.upgradeTable[11][1] = 100;
        Game.digitBuffer = new char[] {'1', '3', '7', '9', '0'};
        for (int i = 0; i < 5; i++) {
            Game.saveData(i);
        }

        Game.highScores[2] = new int[5];
        Game.creditBalance = Game.bonus = Game.lives2 = Game.score = Game.bonusCount = Game.difficulty2 = -1;
        Game.musicOn = Game.forceAdvance = false;
        Game.achievementProgress[10] = Game.ballCounts[9] = -1;
        Game.stateBuffer[17] = -1;
        Game.upgradeTable[11][0] = Game.upgradeTable[11][1] = -1;
        Game.digitBuffer = null;
        for (int i = 0; i < 5; i++) {
            assertTrue(Game.dataFileNames[i], Device.load(i));
        }

        assertArrayEquals(new int[] {9, 8, 7, 6, 5}, Game.highScores[2]);
        assertArrayEquals(new int[] {2, 4, 5, 1234, 77, 0}, new int[] {Game.creditBalance, Game.bonus, Game.lives2,
                Game.score, Game.bonusCount, Game.difficulty2});
        assertTrue(Game.musicOn && Game.forceAdvance);
        assertEquals(3, Game.achievementProgress[10]);
        assertEquals(2, Game.stateBuffer[17]);
        assertEquals(42, Game.ballCounts[9]);
        assertArrayEquals(new int[] {1, 100, 100, 15}, Game.upgradeTable[11]);
        assertArrayEquals(new char[] {'1', '3', '7', '9', '0'}, Game.digitBuffer);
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
