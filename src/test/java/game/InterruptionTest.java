/*
 * Puts an endless game into play, then calls MicroEmulator's pauseApp and startApp the way a
 * minimised and restored window would. It checks that Game.now stays frozen through the resume
 * dialog and the pause menu, and that the clock moves again only once row 25 is chosen.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import z.playw.pang.Mid;

/** When the phone hides the game in play (a minimised window), play pauses and the resume dialog shows. */
public class InterruptionTest {
    @Test
    public void hidingTheGamePausesPlayBehindTheResumeDialog() throws Exception {
        Device.toMainMenu(0);
        Device.startEndless();
        Device.waitFor("the level's intro panel",
                () -> Game.currentState == 3 && Game.playPhase == 0 && !Game.loading && Game.gridPanel.isScrolling());
        Device.press(Device.FIRE);
        Device.waitFor("play", () -> Game.playPhase == 1);

        // MicroEmulator's window is minimised (pauseApp alone), then restored (startApp).
        MIDletAccess access = MIDletBridge.getMIDletAccess(Mid.instance);
        access.pauseApp();
        Device.waitFor("the resume dialog", () -> Game.activeScreen != null);
        assertEquals(Game.strings[24], new String(Game.activeScreen.text));
        // The dialog sits over the pause menu, scene 7 of state 2.
        Device.waitScene(2, 7);
        long paused = Game.now;
        access.startApp();
        Device.press(Device.LEFT_SOFT);
        Device.waitFor("the dialog to close", () -> Game.activeScreen == null);
        Device.waitScene(2, 7);
        // Neither the dialog nor the menu has let the clock run.
        assertEquals(paused, Game.now);
        Device.choose(25);
        // Only after row 25 is chosen does the clock pass the value it had at the pause.
        Device.waitFor("play again", () -> Game.currentState == 3 && Game.playPhase == 1 && Game.now > paused);
    }
}
