/*
 * Chooses Exit from the main menu twice and checks the confirmation dialog's caption; the right
 * soft key answers no, and the left soft key answers yes.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import z.playw.pang.Mid;

/** Main menu → Exit asks first; "no" stays, "yes" ends the game and the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksThenEndsTheGameAndTheMidlet() throws Exception {
        Device.toMainMenu(0);
        Device.choose(34);
        Device.waitDialog(true);
        assertEquals(Game.strings[34], new String(Game.dialogBox.caption));
        Device.press(Device.RIGHT_SOFT);
        Device.waitDialog(false);
        Device.waitScene(2, 0);
        assertTrue(Game.loopRunning);

        Device.choose(34);
        Device.waitDialog(true);
        Device.press(Device.LEFT_SOFT);
        Device.waitFor("the game and the MIDlet to end", new Device.Condition() {
            public boolean holds() {
                // The test ends only when both hold: the game's state is -1 and the emulator no
                // longer reports this MIDlet instance as the current one.
                return Game.currentState == -1 && MIDletBridge.getCurrentMIDlet() != Mid.instance;
            }
        });
    }
}
