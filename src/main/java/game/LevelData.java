package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A loaded level: its tile layer (TileMap), the "blocks" tile sheet that draws it, the code table
 * that gives each tile graphic its behaviour, and what the level places when play starts (the
 * player, the balls and the hidden bonuses).
 *
 * The levels are sections of the text resource NAME.txt ("level.txt"), read as statements like a
 * sheet descriptor (ResourceLoader.loadFrames); the file's own header describes the format. A
 * section begins with "level N" and holds the statements time, enemies, unlock, drops, player,
 * ball, bonus and 29 "row" lines of 30 cells, each cell one character that the file's legend
 * statement turns into a graphic index.
 */
public final class LevelData {
    private final TileMap[] layers;
    private final Animator[] tileSheets;
    private final byte[][] codeTables;

    /** Start of the player: x, y (world units, feet on the floor) and weapon slot. */
    private int playerX, playerY, playerSlot;
    /** int[7] each: x, y, kind, size, vx, vy (extra copies for kind 0), speed. */
    private final Vector balls = new Vector();
    /** int[3] each: column, row, item code. */
    private final Vector bonuses = new Vector();

    public LevelData(int layerCount, int tilesetCount) {
        layers = new TileMap[layerCount];
        for (int i = 0; i < layerCount; i++) layers[i] = new TileMap();
        tileSheets = new Animator[tilesetCount];
        codeTables = new byte[tilesetCount][];
        // draw fills the background cache again for this level, so no piece of an earlier one is found.
        if (Game.cachedScenes != null) Game.cachedScenes.removeAllElements();
    }

    /**
     * Reads level `index` from the resource name + ".txt" into layer 0 and sets the level's
     * time limit, enemy weights and unlock times, and item-drop weights.
     */
    public void addSection(String name, int index) {
        String[][] lines = ResourceLoader.instance().loadFrames(name, false);
        // legend[c] is the graphic index that character c stands for, -1 for none.
        short[] legend = new short[128];
        for (int c = 0; c < legend.length; c++) legend[c] = -1;
        boolean inLevel = false;
        int row = 0;
        for (int l = 0; l < lines.length; l++) {
            String[] w = lines[l];
            String key = w[0];
            if (key.equals("legend")) {
                // Words of one character followed by its graphic index, e.g. "#1".
                for (int i = 1; i < w.length; i++) legend[w[i].charAt(0)] = (short) Integer.parseInt(w[i].substring(1));
            } else if (key.equals("level")) {
                if (inLevel) break;
                inLevel = Integer.parseInt(w[1]) == index;
            } else if (!inLevel) {
                continue;
            } else if (key.equals("row")) {
                // One map row, one character a cell, rows from the top.
                for (int col = 0; col < TileMap.COLS; col++) {
                    char c = col < w[1].length() ? w[1].charAt(col) : ' ';
                    layers[0].attributes[row * TileMap.COLS + col] = legend[c];
                }
                row++;
            } else {
                int[] v = new int[w.length - 1];
                for (int i = 0; i < v.length; i++) v[i] = Integer.parseInt(w[i + 1]);
                if (key.equals("time")) {
                    Game.timeLimitSeconds = v[0];
                } else if (key.equals("enemies")) {
                    copy(v, Game.enemyWeights);
                } else if (key.equals("unlock")) {
                    copy(v, Game.enemyUnlockSeconds);
                } else if (key.equals("drops")) {
                    copy(v, Game.itemDropWeights);
                } else if (key.equals("player")) {
                    playerX = v[0];
                    playerY = v[1];
                    playerSlot = v[2];
                } else if (key.equals("ball")) {
                    balls.addElement(v);
                } else if (key.equals("bonus")) {
                    bonuses.addElement(v);
                }
            }
        }
        applyCodes();
    }

    private static void copy(int[] from, int[] to) {
        for (int i = 0; to != null && i < to.length && i < from.length; i++) to[i] = from[i];
    }

    /** The tile sheet of a tileset: its frame n draws graphic index n. */
    public void addResource(int tileset, String name) {
        tileSheets[tileset] = new Animator(ResourceLoader.instance().loadFrames(name, false), 0, 1, true, false);
    }

    /** The code table of a tileset: byte n is the tile code of graphic index n. */
    public void addFile(int tileset, String name) {
        codeTables[tileset] = ResourceLoader.instance().loadBytes(name, true, true);
        applyCodes();
    }

    /** Once both the map and the code table are there, fills in the codes and keeps a copy for reset. */
    private void applyCodes() {
        if (codeTables[0] == null) return;
        for (int l = 0; l < layers.length; l++) {
            TileMap map = layers[l];
            for (int i = 0; i < map.codes.length; i++) map.codes[i] = codeOf(map.attributes[i]);
            map.loadedCodes = new byte[map.codes.length];
            map.loadedAttributes = new short[map.attributes.length];
            System.arraycopy(map.codes, 0, map.loadedCodes, 0, map.codes.length);
            System.arraycopy(map.attributes, 0, map.loadedAttributes, 0, map.attributes.length);
        }
    }

    private byte codeOf(int graphic) {
        byte[] table = codeTables[0];
        return graphic > 0 && graphic < table.length ? table[graphic] : 0;
    }

    public TileMap getLayer(int layer) {
        return layers[layer];
    }

    /**
     * Draws cell (row, col) of layer 0 with its top-left at (x, y). On a render's pass (redraw
     * false; withBackground tells whether that render painted the background first), while the
     * background sheet exists, it also keeps the background piece behind every breakable cell,
     * which Script.onTileHit paints over a broken block.
     */
    public void draw(Graphics g, int x, int y, int row, int col, boolean redraw, boolean withBackground) {
        TileMap map = layers[0];
        int i = row * TileMap.COLS + col;
        if (map.attributes[i] != 0) tileSheets[0].drawFrame(g, map.attributes[i], x, y, 0);
        if (!redraw && Game.backgroundSprite != null && TileMap.isBreakable(map.codes[i])) {
            Game.cacheImage(Game.backgroundSprite, col, row);
        }
    }

    /** Sets cell (row, col) of layer 0 to graphic v and the code that goes with it (0 empties it). */
    public void setTile(int row, int col, int v) {
        int i = row * TileMap.COLS + col;
        layers[0].attributes[i] = (short) v;
        layers[0].codes[i] = codeOf(v);
    }

    /** Places what the level starts with: the player at its start, the balls and the hidden bonuses. */
    public void placeLevelStart() {
        Game.player = new Player(playerX, playerY, playerSlot);
        for (int i = 0; i < balls.size(); i++) {
            int[] b = (int[]) balls.elementAt(i);
            Game.addBall(b[0], b[1], b[2], b[3], b[4], b[5], b[6], true);
        }
        for (int i = 0; i < bonuses.size(); i++) {
            int[] b = (int[]) bonuses.elementAt(i);
            Game.addHiddenItem(b[2], b[0], b[1]);
        }
    }
}
