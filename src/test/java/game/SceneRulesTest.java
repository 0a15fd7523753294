/*
 * Opens two nested scenes from the main menu and backs out of them, then pauses, resumes and
 * clears a level. Name order runs the back test, which starts the game, before the pause test.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rules of the scene stack and of state changes. Both tests run on one game, the first from its start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneRulesTest {
    @Test
    public void backFromNestedScenesReturnsToTheSceneAndRowThatOpenedThem() throws Exception {
        Device.toMainMenu(0);
        Device.choose(19);
        Device.waitScene(2, 4);
        Device.choose(234);
        Device.waitScene(2, 19);
        // A top index of 1 means two saved scenes, one per choice; -1 at the end means the stack
        // is empty.
        assertEquals(1, Game.sceneStackTop);
        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 4);
        assertEquals(3, PageList.selected);
        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 0);
        // Row 4 is code 19 in the main menu's codes {6, 7, 140, 12, 19, 22, 34}, the row chosen to
        // open the first scene.
        assertEquals(4, PageList.selected);
        assertEquals(-1, Game.sceneStackTop);
    }

    @Test
    public void pauseKeepsTheLevelAndTheNextLevelStillLoadsAfterIt() throws Exception {
        Device.playLevel(0);
        LevelData level = Game.sceneData;
        Object ball = Game.bubbles.elementAt(0);
        Device.press(Device.RIGHT_SOFT);
        Device.waitScene(2, 7);
        Device.choose(25);
        Device.waitState(3);
        // assertSame checks identity: resuming reuses the same level and ball objects rather than
        // loading new ones.
        assertSame(level, Game.sceneData);
        assertSame(ball, Game.bubbles.elementAt(0));

        // Every ball popped as a shot pops it: the level is cleared and the next one loads.
        for (int i = 0; i < Game.bubbles.size(); i++) {
            ((Bonus) Game.bubbles.elementAt(i)).activate(Game.now, 3, 0);
        }
        Device.waitFor("the result panel", () -> Game.playPhase == 5 && Game.gridPanel.isScrolling());
        // The first fire ends the result panel's count at once, and the second leaves the panel.
        Device.press(Device.FIRE);
        Device.press(Device.FIRE);
        Device.waitFor("the next level", () -> Game.currentState == 3 && Game.queuedState == 3 && Game.playPhase == 0);
        assertEquals(1, Game.currentLevel);
        assertNotSame(level, Game.sceneData);
    }
}
