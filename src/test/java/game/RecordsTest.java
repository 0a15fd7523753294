package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import z.playw.pang.Mid;

/** Records shows each mode's high-score table and the achievements, earned ones with their own icon. */
public class RecordsTest {
    @Test
    public void recordsShowTheHighScoresOfEachModeAndTheAchievements() throws Exception {
        Device.toMainMenu(0);
        Device.choose(140);
        Device.waitScene(2, 9);
        assertArrayEquals(new short[] {11, 151}, Game.codes);

        Device.choose(11);
        Device.waitScene(2, 16);
        showsTable(59, 1); // endless
        showsTable(58, 0); // story
        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 9);

        Device.choose(151);
        Device.waitScene(2, 12);
        assertEquals(Game.achievementTable.length, Game.codes.length);
        for (int i = 0; i < Game.codes.length; i++) {
            assertEquals(152 + i, Game.codes[i]);
        }
        int unearned = iconColor(0);
        Game.achievementTable[0][0] = 1;
        assertNotEquals(unearned, iconColor(0));
        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 9);
        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 0);
    }

    /** Draws achievement row `row` as the list does and reads a pixel of its icon. */
    private static int iconColor(int row) throws Exception {
        Method draw = Game.class.getDeclaredMethod("drawItemBox", Graphics.class, int.class, int.class);
        draw.setAccessible(true);
        Image image = Image.createImage(Mid.screenWidth, 40);
        draw.invoke(null, image.getGraphics(), row, 0);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, Mid.screenWidth * 5 / 100 + 10, 10, 1, 1);
        return rgb[0];
    }

    /** Chooses a mode: the table scene lists that mode's high scores, one row each. */
    private static void showsTable(int code, int mode) throws Exception {
        Device.choose(code);
        Device.waitScene(2, 5);
        assertEquals(mode, Game.levelType);
        assertEquals(Game.highScores[mode].length, Game.codes.length);
        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 16);
    }
}
