package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;

import z.playw.pang.Mid;

/**
 * Story mode. "Continue" takes a saved game up from its store, and its last stage ends in the
 * game-completed screen; a confirmed new game starts over: the hero, the stage map, the tutorial, and a
 * stage of three levels, each ending in the result panel with its time bonus; the stage is then marked,
 * the next range unlocked and saved. Levels are won through the debug menu's "win level" (Debug-Menu on).
 */
public class StoryTest {
    @Test
    public void storyGoesFromASavedGameToTheEndAndFromANewGameThroughAStage() throws Exception {
        Device.start("Debug-Menu: true");
        Device.toMainMenu(0);
        Game.breakIndex = 6; // a saved game with all but the last stage done
        Game.stagesCleared = 17;
        Arrays.fill(Game.stageStatus, (byte) 2);
        Game.stageStatus[17] = 1;
        Game.tutorialSeen = true; // the tutorial seen
        Game.saveData(1);
        Game.breakIndex = 0; // continue takes it from the store
        Device.choose(6);
        Device.waitScene(2, 6);
        Device.choose(58);
        Device.waitScene(2, 15);
        Device.choose(62);
        Device.waitScene(2, 8);
        assertEquals(19, Game.codes.length); // 18 stages and the shop
        assertEquals(17, PageList.selected);
        Device.press(Device.LEFT_SOFT);
        clearLevel(true);
        clearLevel(true); // level 53 is the endless arena, so the last stage has two
        Device.waitState(6);
        assertEquals(18, Game.stagesCleared);

        Device.press(Device.LEFT_SOFT);
        Device.waitScene(2, 0);
        Device.choose(6);
        Device.waitScene(2, 6);
        Device.choose(58);
        Device.waitScene(2, 15);
        Device.choose(62); // every stage done: the map selects the last stage and shows its row
        Device.waitScene(2, 8);
        assertEquals(17, PageList.selected);
        assertTrue(PageList.firstVisible <= 17 && PageList.lastVisible >= 17);
        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 15);
        Device.choose(61);
        Device.waitDialog(true);
        Device.press(Device.LEFT_SOFT); // yes: the progress starts over
        Device.waitScene(2, 13);
        assertArrayEquals(new short[] {65, 64}, Game.codes);
        Device.press(Device.RIGHT);
        Device.press(Device.LEFT_SOFT);
        Device.waitScene(2, 8);
        assertEquals(0, Game.characterIndex); // the second hero, Max: the "boy" sheet
        assertArrayEquals(new short[] {86, 68}, Game.codes); // the first stage and the shop
        Device.press(Device.RIGHT); // the shop row: the camera goes to the shop's spot for this range
        Device.waitFor("the camera at the shop",
                () -> Game.cameraX == GameConfig.offsetTable[36] && Game.cameraY == GameConfig.offsetTable[37]);
        Device.press(Device.LEFT);
        Device.press(Device.LEFT_SOFT);
        Device.waitState(8);
        for (int page = 1; page < 7; page++) {
            Device.press(Device.LEFT_SOFT);
        }
        assertEquals(8, Game.currentState); // on its seventh page
        Device.press(Device.LEFT_SOFT);
        clearLevel(false);
        clearLevel(true);
        clearLevel(true);
        Device.waitScene(2, 8);
        assertEquals(3, Game.currentLevel);
        assertArrayEquals(new short[] {86, 88, 90, 68}, Game.codes); // the next range
        assertEquals(2, Game.stageStatus[0]); // marked done
        assertEquals(1, PageList.selected);
        DataInputStream saved = Mid.openStream("gd197");
        assertEquals(1, saved.readInt()); // the range
        assertEquals(1, saved.readInt()); // stages done
    }

    /**
     * Starts the level from its intro panel, wins it, and checks the result panel moves 100 points a
     * second left into the score, counted down or all at once on fire; then fire goes on.
     */
    private static void clearLevel(boolean skipCount) throws Exception {
        Device.waitFor("the stage intro panel",
                () -> Game.currentState == 3 && Game.playPhase == 0 && Game.gridPanel != null && Game.gridPanel.isScrolling());
        Device.press(Device.FIRE);
        Device.waitFor("play", () -> Game.playPhase == 1);
        if (!Game.cheatMode) {
            Device.press('*');
        }
        Device.press('0');
        Device.waitScene(11, 21);
        Device.press(Device.DOWN);
        Device.press(Device.DOWN);
        Device.press(Device.RIGHT); // "win level" on
        int score = Game.score;
        Device.press(Device.RIGHT_SOFT);
        Device.waitFor("the result panel", () -> Game.playPhase == 5 && Game.gridPanel != null && Game.gridPanel.isScrolling());
        if (skipCount) {
            Device.press(Device.FIRE);
        }
        Device.waitFor("the time bonus counted", () -> Game.timeBonusLeft == 0 && Game.secondsLeft == 0);
        assertTrue(Game.secondsLeftAtEnd > 0);
        assertEquals(score + 100 * Game.secondsLeftAtEnd, Game.score);
        Device.press(Device.FIRE);
    }
}
