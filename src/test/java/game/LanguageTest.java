/*
 * Starts the game fresh, picks a language on the first-run menu, goes through to the main menu,
 * and then changes the language again through Options → 9. After each change it compares
 * Game.strings with the array held before, text by text for the codes on screen. It also checks
 * Mid.languageIndex and the byte saved in the lg197 store.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import z.playw.pang.Mid;

/** The first run and Options → 9 load the chosen language file, and every text changes. */
public class LanguageTest {
    @Test
    public void choosingALanguageLoadsItsTexts() throws Exception {
        Device.start();
        Device.waitScene(2, 2);
        // The old reference is kept for comparison, so the checks below hold only if a load gives
        // Game.strings a new array.
        String[] before = Game.strings; // English, loaded while none is chosen
        Device.choose(3); // Deutsch
        Device.waitScene(2, 3);
        assertEquals(3, Mid.languageIndex);
        assertTextsChanged(before, new short[] {8, 29, 30});
        Device.press(Device.DOWN);
        Device.press(Device.LEFT_SOFT);
        Device.waitState(1);
        Device.press(Device.FIRE);
        Device.waitScene(2, 0);

        String[] german = Game.strings;
        assertTextsChanged(before, Game.codes);
        Device.choose(7);
        Device.waitScene(2, 1);
        Device.choose(9);
        Device.waitScene(2, 2);
        Device.choose(1); // Español
        Device.waitScene(2, 1);
        assertEquals(1, Mid.languageIndex);
        // The choice is saved: the first byte of the lg197 store is the language index.
        assertEquals(1, Mid.openStream("lg197").readByte());
        assertTextsChanged(german, Game.codes);
        assertTextsChanged(german, Game.sceneRowCodes[0]); // the main menu's rows
    }

    private static void assertTextsChanged(String[] before, short[] codes) {
        for (int i = 0; i < codes.length; i++) {
            assertNotEquals("text " + codes[i], before[codes[i]], Game.strings[codes[i]]);
        }
    }
}
