/*
 * Opens the options menu, checks its rows, and checks that the sound and language entries open
 * scenes 3 and 2 and that the right soft key returns from each. It then tests the reset entry: it
 * reads the four stores as defaults, writes changed values into all of them, and compares the raw
 * store bytes. A "no" must keep the changed bytes, and a "yes" must bring back the defaults.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;

import z.playw.pang.Mid;

/** Main menu → 7 (scene 1): 8 sound, 9 language, 138 reset all data with confirmation. */
public class OptionsTest {
    /**
     * These are the record stores Game.saveData writes; the test takes slot i to be STORES[i].
     */
    private static final String[] STORES = {"hs197", "gd197", "st197", "ac197"};

    @Test
    public void optionsOpenSoundAndLanguageAndResetAllDataWhenConfirmed() throws Exception {
        Device.toMainMenu(0);
        byte[][] defaults = saved();
        Device.choose(7);
        Device.waitScene(2, 1);
        assertArrayEquals(new short[] {8, 9, 138}, Game.codes);
        Device.choose(8);
        Device.waitScene(2, 3);
        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 1);
        Device.choose(9);
        Device.waitScene(2, 2);
        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 1);

        // Some play: a high score, credits, ball counters, an upgrade.
        Game.highScores[0][0] = 3000000;
        Game.credits = 500;
        Game.ballCounts[0] = 7;
        Game.achievementTable[0][0] = 1;
        for (int slot = 0; slot < STORES.length; slot++) {
            Game.saveData(slot);
        }
        byte[][] played = saved();
        for (int slot = 0; slot < STORES.length; slot++) {
            // Each store must differ from its default, so the reset below can be seen to restore
            // all four.
            assertFalse(STORES[slot], Arrays.equals(defaults[slot], played[slot]));
        }
        answerReset(Device.RIGHT_SOFT);
        assertArrayEquals(played, saved());
        answerReset(Device.LEFT_SOFT);
        Device.waitDialog(true); // "all data erased"
        Device.press(Device.LEFT_SOFT);
        Device.waitDialog(false);
        Device.waitScene(2, 1);
        assertArrayEquals(defaults, saved());
    }

    // Selects 138 and answers its question with yes (left) or no (right).
    private static void answerReset(int key) throws Exception {
        Device.choose(138);
        Device.waitDialog(true);
        final PlayScreen question = Game.dialogBox;
        Device.press(key);
        Device.waitFor("the answer", () -> Game.dialogBox != question);
        // Only "no" returns straight to the options menu; "yes" first shows a second dialog, which
        // the caller closes.
        if (key == Device.RIGHT_SOFT) {
            Device.waitScene(2, 1);
        }
    }

    private static byte[][] saved() throws Exception {
        byte[][] data = new byte[STORES.length][];
        for (int i = 0; i < STORES.length; i++) {
            DataInputStream in = Mid.openStream(STORES[i]);
            // available() sizes the array, so the whole stream is taken as the store's bytes.
            data[i] = new byte[in.available()];
            in.readFully(data[i]);
        }
        return data;
    }
}
