/*
 * Starts the game fresh and answers each first-run screen with the left soft key or fire. Along
 * the way it checks the codes each list offers, that sound ends up on, and that the screen is
 * portrait, 240 by 320. It then paints the menu's grid panel into a recording Graphics and waits
 * until the first tile's x changes.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import z.playw.pang.Mid;

/** Intro, language menu, sound question, splash, main menu. */
public class StartTest {
    @Test
    public void firstRunGoesFromIntroThroughTheQuestionsToTheMainMenu() throws Exception {
        Device.start();
        Device.waitState(0);
        Device.waitScene(2, 2);
        Device.press(Device.LEFT_SOFT);
        Device.waitScene(2, 3);
        assertArrayEquals(new short[] {29, 30}, Game.codes);
        Device.press(Device.LEFT_SOFT);
        Device.waitState(1);
        assertTrue(Mid.soundOn);
        Device.press(Device.FIRE);
        Device.waitScene(2, 0);
        assertArrayEquals(new short[] {6, 7, 140, 12, 19, 22, 34}, Game.codes);
        assertEquals(240, Mid.screenWidth);
        assertEquals(320, Mid.screenHeight);

        // The menu's open panel scrolls its grid from tick to tick.
        final int x = firstGridX();
        Device.waitFor("the grid to scroll", () -> firstGridX() != x);
    }

    /** The x at which the menu's panel draws its first grid tile. */
    private static int firstGridX() {
        // The one-element array lets the anonymous Graphics write the result; MIN_VALUE means no
        // image was drawn, and is returned if the panel draws none.
        final int[] first = {Integer.MIN_VALUE};
        // The empty overrides drop the panel's other drawing calls, so only drawImage is recorded.
        Game.gridPanel.paint(new Graphics() {
            public void setColor(int rgb) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void drawImage(Image image, int x, int y, int anchor) {
                if (first[0] == Integer.MIN_VALUE) {
                    first[0] = x;
                }
            }
        });
        return first[0];
    }
}
