/*
 * Starts an endless game and opens the pause menu three times. First it checks that Game.now
 * stands still while updates go on, that help returns to the menu, and that row 25 resumes play.
 * It then checks that restart asks first and on yes reloads level 53 with a score of 0, and that
 * quit asks and lands on the main menu.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The right soft key in play opens the pause menu: resume, restart, help, sound, quit (its sound row: SoundTest). */
public class PauseTest {
    @Test
    public void pauseMenuResumesRestartsAndQuits() throws Exception {
        Device.toMainMenu(0);
        Device.startEndless();
        startPlay();

        pause();
        final long paused = Game.now;
        final int updates = Game.updateCount;
        // updateCount keeps rising during the pause, so a still clock shows that play is paused,
        // not that the loop has stalled.
        Device.waitFor("some updates", () -> Game.updateCount > updates + 10);
        assertEquals(paused, Game.now);
        Device.choose(19);
        Device.waitScene(2, 4);
        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 7);
        Device.choose(25);
        Device.waitState(3);
        assertEquals(1, Game.playPhase);
        Device.waitFor("the clock", () -> Game.now > paused);

        // Restart asks first; "no" stays in the menu, "yes" starts the endless level again.
        pause();
        // A non-zero score shows that the restart resets it.
        Game.score = 5000;
        Device.choose(26);
        Device.waitDialog(true);
        Device.press(Device.RIGHT_SOFT);
        Device.waitDialog(false);
        Device.waitScene(2, 7);
        Device.choose(26);
        Device.waitDialog(true);
        Device.press(Device.LEFT_SOFT);
        startPlay();
        assertEquals(53, Game.currentLevel);
        assertEquals(0, Game.score);

        pause();
        Device.choose(27);
        Device.waitDialog(true);
        Device.press(Device.LEFT_SOFT);
        Device.waitScene(2, 0);
        assertEquals(0, Game.playPhase);
    }

    private static void startPlay() throws InterruptedException {
        Device.waitFor("the level's intro panel",
                () -> Game.currentState == 3 && Game.playPhase == 0 && !Game.loading && Game.gridPanel.isScrolling());
        Device.press(Device.FIRE);
        Device.waitFor("play", () -> Game.playPhase == 1);
    }

    private static void pause() throws InterruptedException {
        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 7);
        // Each pause checks the menu's rows and that playPhase is 2 while the menu is open.
        assertArrayEquals(new short[] {25, 26, 19, 8, 27}, Game.codes);
        assertEquals(2, Game.playPhase);
    }
}
