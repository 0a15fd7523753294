package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The shop sells upgrade levels for credits, saves them, and an upgrade changes play. */
public class ShopTest {
    @Test
    public void stickyHarpoonIsBoughtToItsTopLevelSavedAndFiresFourAtOnce() throws Exception {
        Device.start("Debug-Menu: true");
        Device.toMainMenu(0);
        Device.choose(6);
        Device.waitScene(2, 6);
        Device.choose(58);
        Device.waitScene(2, 13);
        Device.press(Device.LEFT_SOFT); // the first hero: prices 2, 5 and 10
        Device.waitScene(2, 8);
        Device.press(Device.RIGHT); // the map's Shop row
        Device.press(Device.LEFT_SOFT);
        Device.waitScene(2, 14);
        Game.credits = 20;
        buy(2, 18);
        buy(5, 13);
        buy(10, 3);

        openSticky(); // maxed: no "yes" key
        assertEquals(0, Game.dialogBox.leftKey);
        assertEquals(Game.strings[223], new String(Game.dialogBox.text));
        Device.press(Device.RIGHT_SOFT);
        Device.waitDialog(false);
        Device.waitScene(2, 14);
        int rows = PageList.lastVisible; // the window from the first row: 0 to rows

        Device.press(Device.DOWN); // the Double harpoon, a middle row, then the debug menu and back
        Device.press('*');
        Device.press('0');
        Device.waitScene(11, 21);
        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 14);
        assertEquals(1, PageList.selected);
        assertEquals(0, PageList.firstVisible); // the window is as full as before
        assertEquals(rows, PageList.lastVisible);

        Game.credits = -1; // what a restart reads back
        Game.upgradeLevels[0] = 0;
        Game.achievementTable[3][0] = 0;
        Device.load(1);
        Device.load(3);
        assertEquals(3, Game.credits);
        assertEquals(3, Game.upgradeLevels[0]);
        assertEquals(1, Game.achievementTable[3][0]); // achievement: an upgrade maxed

        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 8);
        Device.press(Device.LEFT); // the first stage, its tutorial, its first level
        Device.press(Device.LEFT_SOFT);
        Device.waitState(8);
        for (int i = 0; i < 7; i++) {
            Device.press(Device.LEFT_SOFT);
        }
        Device.waitState(3);
        Device.waitFor("the level's intro", () -> Game.playPhase == 0 && Game.gridPanel != null && Game.gridPanel.isScrolling());
        Device.press(Device.FIRE);
        Device.waitFor("play", () -> Game.playPhase == 1);
        Game.player.slot = 1; // the sticky harpoon picked up
        for (int i = 0; i < 6; i++) {
            Device.press(Device.FIRE);
        }
        assertEquals(4, stickyHarpoons());
    }

    /** Buys the next level of the sticky harpoon at the price its dialog shows. */
    private static void buy(int price, int creditsLeft) throws Exception {
        openSticky();
        assertEquals(5, Game.dialogBox.leftKey); // "yes"
        String text = new String(Game.dialogBox.text);
        assertTrue(text, text.endsWith(Game.strings[167] + " " + price));
        Device.press(Device.LEFT_SOFT);
        Device.waitDialog(false);
        Device.waitScene(2, 14);
        assertEquals(creditsLeft, Game.credits);
    }

    private static void openSticky() throws Exception {
        Device.choose(171);
        Device.waitDialog(true);
        assertEquals(3, Game.dialogBox.kind);
    }

    private static int stickyHarpoons() {
        int n = 0;
        for (int i = 0; i < Game.shotGroups.size(); i++) {
            Vector group = (Vector) Game.shotGroups.elementAt(i);
            for (int j = 0; j < group.size(); j++) {
                Actor a = (Actor) group.elementAt(j);
                if (a.getKind() == 1 && a.alive) n++;
            }
        }
        return n;
    }
}
