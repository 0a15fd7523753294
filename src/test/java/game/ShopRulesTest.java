package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shop's prices: a cost per upgrade level that follows the hero, credits taken, a level too dear refused. */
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

        Game.bonusCount = 9;
        openDoubleHarpoon(5);
        assertEquals(5, Game.dialogBox.leftKey); // "yes"
        Device.press(Device.LEFT_SOFT);
        Device.waitDialog(false);
        Device.waitScene(2, 14);
        assertEquals(4, Game.bonusCount);
        assertEquals(1, Game.achievementProgress[1]);

        openDoubleHarpoon(10); // 4 credits left: no "yes" key, and the left soft key buys nothing
        assertEquals(0, Game.dialogBox.leftKey);
        Device.press(Device.LEFT_SOFT);
        Device.press(Device.RIGHT_SOFT);
        Device.waitDialog(false);
        Device.waitScene(2, 14);
        assertEquals(4, Game.bonusCount);
        assertEquals(1, Game.achievementProgress[1]);
    }

    private static void openDoubleHarpoon(int price) throws Exception {
        Device.choose(172);
        Device.waitDialog(true);
        String text = new String(Game.dialogBox.text);
        assertTrue(text, text.endsWith(Game.strings[167] + " " + price));
    }
}
