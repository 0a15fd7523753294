package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shop's prices: a cost per upgrade level that follows the hero, and a level too dear refused. */
public class ShopRulesTest {
    @Test
    public void secondHeroPaysFiveTenFifteenAndCannotBuyBeyondHisCredits() throws Exception {
        Device.toMainMenu(0);
        Device.choose(6);
        Device.waitScene(2, 6);
        Device.choose(58);
        Device.waitScene(2, 13);
        Device.press(Device.RIGHT); // the second hero
        Device.press(Device.LEFT_SOFT);
        Device.waitScene(2, 8);
        Device.press(Device.RIGHT);
        Device.press(Device.LEFT_SOFT);
        Device.waitScene(2, 14);
        for (int i = 0; i < 36; i++) {
            assertEquals("cost " + i, 5 * (i % 3 + 1), Game.costs[i]);
        }

        // One credit short of the double harpoon's first level: no "yes" key, and the left soft key buys nothing.
        Game.credits = 4;
        Device.choose(172);
        Device.waitDialog(true);
        String text = new String(Game.dialogBox.text);
        assertTrue(text, text.endsWith(Game.strings[167] + " 5"));
        assertEquals(0, Game.dialogBox.leftKey);
        Device.press(Device.LEFT_SOFT);
        Device.press(Device.RIGHT_SOFT);
        Device.waitDialog(false);
        Device.waitScene(2, 14);
        assertEquals(4, Game.credits);
        assertEquals(0, Game.upgradeLevels[1]);
    }
}
