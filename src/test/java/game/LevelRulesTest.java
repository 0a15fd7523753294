/*
 * Checks level data and the rules built on it by loading levels 0 to 53 straight through Game's
 * private loadLevel and startGame, reached by reflection, while the game idles at the language
 * menu. Level 53 loads as the endless level. Tiles and attributes are read at cell centres, 512
 * units a tile. Hits, falls and walks are driven by calling Script.onTileHit and Player.tick
 * directly, not by key presses.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

import z.playw.pang.Mid;

/** Rules the levels rest on: loading every level, the tile tests, and breaking blocks. */
public class LevelRulesTest {
    @Before
    public void startAtTheLanguageMenu() throws Exception {
        // The game then waits for a key and leaves the level fields alone.
        Device.start();
        Device.waitScene(2, 2);
    }

    @Test
    public void everyLevelLoadsWithItsClockPlayerBallsAndHiddenBonuses() throws Exception {
        // Levels 0 to 52 load as story levels (levelType 0) and 53 as the endless one (levelType
        // 1), which starts with no balls and need not set a time limit.
        for (int level = 0; level <= 53; level++) {
            boolean endless = level == 53;
            // Cleared first so that a limit left by the previous level cannot pass the check.
            Game.timeLimitSeconds = 0;
            load(level, endless ? 1 : 0);
            String at = "level " + level;
            if (!endless) {
                assertTrue(at + ": time limit", Game.timeLimitSeconds > 0);
            }

            int x = Game.player.getBodyX(), y = Game.player.getBodyY();
            assertEquals(at + ": feet on a tile edge", 0, y % 512);
            // The feet y lies on a tile edge, so the tile it reads is the row below the feet and
            // must be solid, while one unit up is the row above, which must be open.
            assertTrue(at + ": floor under the player", TileMap.isSolid(map().tileAt(x, y)));
            assertTrue(at + ": room above the floor", TileMap.isPassable(map().tileAt(x, y - 1)));

            assertEquals(at + ": balls", endless, Game.bubbles.isEmpty());
            assertEquals(at + ": ball count", Game.bubbles.size(), Game.ballCount);
            for (int i = 0; i < Game.bubbles.size(); i++) {
                Bonus b = (Bonus) Game.bubbles.elementAt(i);
                // Column 29 starts at 14848 = 29 × 512 and row 28 at 14336 = 28 × 512, so a ball
                // must lie between the border cells.
                assertTrue(at + ": ball inside the walls", b.x > 512 && b.x < 14848 && b.y > 512 && b.y < 14336);
                assertFalse(at + ": ball inside a block", TileMap.isSolid(map().tileAt(b.x, b.y)));
            }

            assertFalse(at + ": hidden bonuses", Game.hiddenItems.isEmpty());
            for (int i = 0; i < Game.hiddenItems.size(); i++) {
                // An entry's x and y are a cell's column and row, not world units; tile() turns
                // them into the cell's centre.
                Game.EffectEntry e = (Game.EffectEntry) Game.hiddenItems.elementAt(i);
                assertTrue(at + ": bonus item code", e.id >= 0 && e.id <= 47);
                // Shown only once its cell is empty: it must lie in the open or under a block that breaks.
                int code = tile(e.x, e.y);
                assertTrue(at + ": bonus at " + e.x + "," + e.y, code == 0 || TileMap.isBreakable(code));
            }
        }
    }

    @Test
    public void tileTestsFollowTheTileGraphicsAndEveryRunIsClosed() throws Exception {
        boolean ladder = false, ice = false, single = false;
        for (int level = 0; level <= 53; level++) {
            load(level, level == 53 ? 1 : 0);
            for (int row = 0; row < 29; row++) {
                for (int col = 0; col < 30; col++) {
                    String at = "level " + level + " cell " + col + "," + row;
                    int code = tile(col, row), attr = attr(col, row);
                    // Attributes 24 to 27 appear exactly on code-3 cells and 20 to 23 exactly on
                    // code-4 cells.
                    assertEquals(at, attr >= 24 && attr <= 27, code == 3);
                    assertEquals(at, attr >= 20 && attr <= 23, code == 4);
                    ladder |= TileMap.isLadder(code);
                    ice |= TileMap.isSlippery(code);
                    single |= TileMap.isBreakable(code) && code != 3 && code != 4;
                    // A run goes from its first graphic to its last through middle ones only.
                    if (attr == 24 || attr == 20) {
                        int dx = attr == 24 ? 1 : 0, dy = 1 - dx, c = col + dx, r = row + dy;
                        // Middle graphics are first+1 or first+2, and the walk stops at the first
                        // other attribute, which must be first+3. For example, 24, 25, 26, 27
                        // passes, while 24, 25, 0 fails.
                        while (attr(c, r) == attr + 1 || attr(c, r) == attr + 2) {
                            c += dx;
                            r += dy;
                        }
                        assertEquals(at + ": end of the run", attr + 3, attr(c, r));
                    }
                }
            }
        }
        assertTrue("a level with ladders", ladder);
        assertTrue("a level with ice", ice);
        assertTrue("a level with single breakable blocks", single);
    }

    @Test
    public void aHitBreaksTheWholeRunAndShowsTheBonusUnderIt() throws Exception {
        // code, direction of the run (dx, dy), its first and last graphic (none for a single block)
        int[][] blocks = {{3, 1, 0, 24, 27}, {4, 0, 1, 20, 23}, {6, 1, 0, -1, -1}};
        // For each block kind it finds a hidden bonus under one, then walks out from the bonus
        // cell to the run's first graphic (c0, r0) and its last (c1, r1). A code-6 block is its
        // own first and last cell.
        for (int k = 0; k < blocks.length; k++) {
            int code = blocks[k][0], dx = blocks[k][1], dy = blocks[k][2];
            Game.EffectEntry bonus = bonusUnder(code);
            int c0 = bonus.x, r0 = bonus.y, c1 = bonus.x, r1 = bonus.y;
            while (code != 6 && attr(c0, r0) != blocks[k][3]) {
                c0 -= dx;
                r0 -= dy;
            }
            while (code != 6 && attr(c1, r1) != blocks[k][4]) {
                c1 += dx;
                r1 += dy;
            }
            // The attributes just outside the run show that the break stops at its ends; items
            // marks where newly dropped items begin in the list.
            int before = attr(c0 - dx, r0 - dy), after = attr(c1 + dx, r1 + dy), items = Game.droppedItems.size();

            // Hit the last cell: the run breaks back to its first.
            Script.onTileHit(c1 * 512 + 256, r1 * 512 + 256);
            for (int c = c0, r = r0; c <= c1 && r <= r1; c += dx, r += dy) {
                assertEquals("code " + code + " cell " + c + "," + r, 0, tile(c, r));
                assertEquals("code " + code + " cell " + c + "," + r, 0, attr(c, r));
            }
            assertEquals("code " + code + ": before the run", before, attr(c0 - dx, r0 - dy));
            assertEquals("code " + code + ": after the run", after, attr(c1 + dx, r1 + dy));
            assertFalse("code " + code + ": bonus still hidden", Game.hiddenItems.contains(bonus));
            assertTrue("code " + code + ": no item shown", Game.droppedItems.size() > items);
            boolean shown = false;
            for (int i = items; i < Game.droppedItems.size(); i++) {
                // A shown item is placed at the centre of the bonus's row: row × 512 + 256.
                shown |= ((Trap) Game.droppedItems.elementAt(i)).y == bonus.y * 512 + 256;
            }
            assertTrue("code " + code + ": item in the bonus's row", shown);
        }
    }

    @Test
    public void aFallingPlayerMovesDownEveryFrameUntilHeLands() throws Exception {
        load(0, 0);
        Player player = Game.player;
        int floor = player.getBodyY();
        for (int y = floor - 512; y > floor - 6 * 512; y -= 512) {
            assertTrue(TileMap.isPassable(map().tileAt(player.getBodyX(), y)));
        }
        // Dropped from five tiles up, he falls 64 further each frame (512 in the eighth).
        Field posY = Player.class.getDeclaredField("posY");
        posY.setAccessible(true);
        posY.setInt(player, floor - 5 * 512);
        Method startFalling = Player.class.getDeclaredMethod("startFalling");
        startFalling.setAccessible(true);
        startFalling.invoke(player);
        // Each tick must lower him. The loop ends once he reaches or passes the floor, and the
        // assert after it requires that he stops exactly on it.
        for (int frame = 1; player.getBodyY() < floor; frame++) {
            int y = player.getBodyY();
            player.tick();
            assertTrue("frame " + frame, player.getBodyY() > y);
        }
        assertEquals(floor, player.getBodyY());
    }

    @Test
    public void aPlayerWalkingLeftClimbsAOneTileStepOnlyWithRoomAboveIt() throws Exception {
        load(0, 0);
        Player player = Game.player;
        // row is the floor row under his feet, so row - 1 is the open cell he stands in, and the
        // step is put there.
        int col = player.getBodyX() / 512 - 2, row = player.getBodyY() / 512;
        // A step one tile high two columns to his left, and a block four tiles above the floor over it.
        map().codes[(row - 1) * TileMap.COLS + col] = 1;
        map().codes[(row - 4) * TileMap.COLS + col] = 1;
        Game.heldKeys[2] = 1; // left held
        for (int frame = 0; frame < 20; frame++) {
            player.tick();
        }
        Game.heldKeys[2] = 0;
        // He stays on the floor row, so he has not climbed: with the step at row - 1 and the block
        // at row - 4, only rows row - 2 and row - 3 are open above the step.
        assertEquals(row * 512, player.getBodyY());
        // Body x is his centre, so subtracting half the hit width gives his left edge.
        assertEquals((col + 1) * 512, player.getBodyX() - (player.hitWidth >> 1)); // against the step
    }

    /** Loads the first story level with a hidden bonus under a block of the code; returns that bonus. */
    private static Game.EffectEntry bonusUnder(int code) throws Exception {
        // The level in which the bonus is found stays loaded, so the caller's hit lands in it.
        for (int level = 0; level < 53; level++) {
            load(level, 0);
            for (int i = 0; i < Game.hiddenItems.size(); i++) {
                Game.EffectEntry e = (Game.EffectEntry) Game.hiddenItems.elementAt(i);
                if (tile(e.x, e.y) == code) {
                    return e;
                }
            }
        }
        fail("no hidden bonus under a block of code " + code);
        return null;
    }

    /** Loads a level the way state 3 does: Game's own loadLevel(true), then startGame. */
    private static void load(int level, int levelType) throws Exception {
        Game.levelType = levelType;
        Game.currentLevel = level;
        Method loadLevel = Game.class.getDeclaredMethod("loadLevel", boolean.class);
        Method startGame = Game.class.getDeclaredMethod("startGame");
        loadLevel.setAccessible(true);
        startGame.setAccessible(true);
        loadLevel.invoke(Mid.game, true);
        startGame.invoke(Mid.game);
    }

    private static TileMap map() {
        return Game.sceneData.getLayer(0);
    }

    private static int tile(int col, int row) {
        // Adds half a tile to sample the cell's centre: column 12 gives x = 12 × 512 + 256 = 6400.
        return map().tileAt(col * 512 + 256, row * 512 + 256);
    }

    private static int attr(int col, int row) {
        return TileMap.attributeAt(col * 512 + 256, row * 512 + 256);
    }
}
