/*
 * Starts the game with the Debug-Menu property and opens debug scene 21 from the main menu, where
 * the right key changes the rows with codes 54 and 55. The language and credits must stay as they
 * were until the right soft key leaves the scene; only then do both take effect.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import z.playw.pang.Mid;

/** With Debug-Menu set, '*' then '0' opens scene 21; its rows' values take effect on leaving. */
public class DebugMenuTest {
    @Test
    public void debugMenuChangesLanguageAndCreditsWhenLeft() throws Exception {
        Device.start("Debug-Menu: true");
        Device.toMainMenu(0);
        String play = Game.strings[6];
        int credits = Game.credits;

        Device.press('*');
        Device.press('0');
        Device.waitScene(11, 21);
        assertArrayEquals(new short[] {48, 49, 50, 51, 52, 53, 54, 55, 56, 57}, Game.codes);
        moveTo(54);
        Device.press(Device.RIGHT);
        moveTo(55);
        Device.press(Device.RIGHT);
        Device.press(Device.RIGHT);
        // The right key presses have changed only the rows so far; the game's own values are still
        // the old ones.
        assertEquals(0, Mid.languageIndex);
        assertEquals(credits, Game.credits);

        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 0);
        assertEquals(1, Mid.languageIndex);
        assertFalse(play.equals(Game.strings[6]));
        assertEquals(credits + 30, Game.credits);
    }

    private static void moveTo(int code) throws InterruptedException {
        // Stops after ten presses, the scene's row count, so a code missing from the list cannot
        // loop forever.
        for (int n = 0; Game.codes[PageList.selected] != code && n < 10; n++) {
            Device.press(Device.DOWN);
        }
    }
}
