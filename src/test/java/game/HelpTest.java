package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help menu's text, about, items, balls and enemies pages, and the main menu's About. */
public class HelpTest {
    @Test
    public void helpMenuShowsEachPageAndAboutShowsTheVersion() throws Exception {
        Device.toMainMenu(0);
        Device.choose(19);
        Device.waitScene(2, 4);
        assertArrayEquals(new short[] {20, 21, 166, 234, 243}, Game.codes);

        showsDialog(20, 252);
        showsDialog(21, 164);
        showsList(166, 10, 186, 13);
        showsList(234, 19, 235, 8);
        showsList(243, 20, 248, 4);

        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 0);
        Device.choose(22);
        Device.waitDialog(true);
        String text = new String(Game.dialogBox.text);
        assertTrue(text, text.startsWith(Game.strings[0] + "\nV 1.0.0"));
        Device.press(Device.RIGHT_SOFT);
        Device.waitDialog(false);
        Device.waitScene(2, 0);
    }

    /** Selects a help row that opens a text box: its title is the row's text, its body text string textCode. */
    private static void showsDialog(int code, int textCode) throws Exception {
        Device.choose(code);
        Device.waitDialog(true);
        assertEquals(Game.strings[code], new String(Game.dialogBox.caption));
        assertEquals(Game.strings[textCode], new String(Game.dialogBox.text));
        Device.press(Device.RIGHT_SOFT);
        Device.waitDialog(false);
        Device.waitScene(2, 4);
    }

    /** Selects a help row that opens a list scene of count rows with the codes first, first + 1, ... */
    private static void showsList(int code, int scene, int first, int count) throws Exception {
        Device.choose(code);
        Device.waitScene(2, scene);
        assertEquals(count, Game.codes.length);
        for (int i = 0; i < count; i++) {
            assertEquals(first + i, Game.codes[i]);
        }
        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 4);
    }
}
