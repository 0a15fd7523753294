package game;

/**
 * One layer of a level (layer 0 is the only one): the 30 x 29 grid of tile codes and of the
 * graphic indices ("attributes", frames of the "blocks" sheet) that LevelData loads. Positions are
 * world units, 512 to a tile; anything outside the grid reads as 0 (empty).
 *
 * Tile codes (codes.bin maps a graphic index to its code):
 * 0 empty, 1 wall, 2 floor or platform, 3 breakable block of a horizontal run, 4 breakable block
 * of a vertical run, 5 ladder, 6 single breakable block, 8 ice floor.
 * Runs carry end graphics that Script.onTileHit stops at: 24 left end, 25/26 middle, 27 right end of
 * a horizontal run; 20 top end, 21/22 middle, 23 bottom end of a vertical run.
 */
public final class TileMap {
    static final int COLS = 30;
    static final int ROWS = 29;

    /** Tile code of each cell, row * COLS + column. */
    final byte[] codes = new byte[COLS * ROWS];
    /** Graphic index of each cell in the "blocks" sheet, row * COLS + column. */
    final short[] attributes = new short[COLS * ROWS];
    /** The cells as loaded, for reset. */
    byte[] loadedCodes;
    short[] loadedAttributes;

    /** Cell index of a world point, or -1 outside the grid (floor division, so -1 is outside). */
    private static int cellAt(int x, int y) {
        int col = x >> 9, row = y >> 9;
        if (col < 0 || col >= COLS || row < 0 || row >= ROWS) return -1;
        return row * COLS + col;
    }

    public final byte tileAt(int x, int y) {
        int i = cellAt(x, y);
        return i < 0 ? 0 : codes[i];
    }

    /** The graphic index at a world point of the current level's layer 0. */
    public static short attributeAt(int x, int y) {
        int i = cellAt(x, y);
        return i < 0 ? 0 : Game.sceneData.getLayer(0).attributes[i];
    }

    /** Walls, floors, platforms, ice and breakable blocks stop the player, balls, shots and items. */
    public static boolean isSolid(int code) {
        return code == 1 || code == 2 || code == 3 || code == 4 || code == 6 || code == 8;
    }

    public static boolean isLadder(int code) {
        return code == 5;
    }

    /** Room for the body: empty or ladder. */
    public static boolean isPassable(int code) {
        return !isSolid(code);
    }

    /** Ice: speed builds up and runs out slowly. */
    public static boolean isSlippery(int code) {
        return code == 8;
    }

    /** Where a climb down a ladder ends: the same floor set as Player's own ladder test. */
    public static boolean isFloor(int code) {
        return code == 1 || code == 2 || code == 3 || code == 8;
    }

    /** What a shot breaks (Script.onTileHit clears the run or the single block). */
    public static boolean isBreakable(int code) {
        return code == 3 || code == 4 || code == 6;
    }

    /**
     * Puts back every cell of the current level's layer 0 as it was loaded, so broken blocks stand
     * again. The map holds only the loaded level, which is the one the argument names.
     */
    public static void reset(int level) {
        if (Game.sceneData == null || Game.sceneData.getLayer(0).loadedCodes == null) return;
        TileMap map = Game.sceneData.getLayer(0);
        System.arraycopy(map.loadedCodes, 0, map.codes, 0, map.codes.length);
        System.arraycopy(map.loadedAttributes, 0, map.attributes, 0, map.attributes.length);
    }
}
