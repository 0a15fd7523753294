/*
 * Keeps an off-screen image of the playfield tiles and blits it to the screen. render creates the
 * buffer on first use, copies the field origin from GameConfig and redraws every tile. drawBuffer
 * then draws the image at that origin plus an offset, but only once a Script has been constructed.
 * Map coordinates use 512 units per tile, which scale turns into pixels, and onTileHit clears a
 * run of tiles in both the buffer and the map.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.pang.Mid;

public final class Script {
    /* Terrain render buffer */
    public static Image buffer;
    public static Graphics bufferGraphics;
    public static int cols, rows;
    public static int originX, originY;
    /**
     * Set by the constructor and never cleared here; until then drawBuffer draws nothing.
     */
    private static boolean ready;

    public Script() {
        ready = true;
    }

    public static void drawBuffer(Graphics g, int offsetX, int offsetY) {
        if (ready) {
            g.drawImage(buffer, originX + offsetX, originY + offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void render(boolean withBackground) {
        if(buffer == null) createBuffer();
        updateOrigin();
        drawTiles(withBackground);

    }

    public static final void updateOrigin() {
        originX = GameConfig.fieldX;
        originY = GameConfig.fieldY;
    }

    private static void createBuffer() {
        cols = TileMap.COLS;
        rows = TileMap.ROWS;
        buffer = Image.createImage(GameConfig.fieldWidth, GameConfig.fieldHeight);
        bufferGraphics = buffer.getGraphics();
    }

    public static final void releaseBuffer() {
        buffer = null;
        bufferGraphics = null;
    }

    public static int scale(int unit) {
        // Divides by 64, so 512 units (one tile) become 8 pixels.
        return unit * 128 >> 13;
    }

    public static int scaledX(int x) {
        return scale(x) + GameConfig.fieldX;
    }

    public static int scaledY(int y) {
        return scale(y) + GameConfig.fieldY;
 }

    private static void drawBackground() {
        Game.backgroundSprite.drawFrame(bufferGraphics, 0, GameConfig.fieldWidth >> 1, GameConfig.fieldHeight - scale(512), 0);
    }

    private static void drawTiles(boolean withBackground) {
        int lenX = scale(512), lenY = scale(512), rowIndex, colIndex, row, col;
        if (withBackground) drawBackground();
        rowIndex = 0;
        bufferGraphics.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
        for (row = 0; row < rows; ++row) {
            colIndex = 0;
            for (col = 0; col < cols; ++col) {
                Game.sceneData.draw(bufferGraphics, col * lenX, row * lenY, rowIndex, colIndex, false, withBackground);
                ++colIndex;
            }
            ++rowIndex;
        }
    }

    public static final void drawAllTiles() { 
        int lenX = scale(512), lenY = scale(512), rowIndex, colIndex, row, col;
        rowIndex = 0;
        // rows and cols stay zero until createBuffer runs, so before that no tile is drawn.
        for (row = 0; row < rows; ++row) {
            colIndex = 0;
            for (col = 0; col < cols; ++col) {
                Game.sceneData.draw(bufferGraphics, col * lenX, row * lenY, rowIndex, colIndex, true, false);
                ++colIndex;
            }
            ++rowIndex;
        }
    }

    public static void onTileHit(int mapX, int mapY) {
        TileMap layer;
        int scaledSize;
        int endCol, i, row, endRow, j, pixelY, x = mapX, y = mapY, moveX = 0, moveY = 0;
        short tile = (layer = Game.sceneData.getLayer(0)).tileAt(x, y);
        short attr = TileMap.attributeAt(x, y);
        boolean single = false;

        // Tile 3 steps 512 units along x and tile 4 along y; any other tile is cleared alone.
        if (tile == 3) moveX = 512;
        else if (tile == 4) moveY = 512;
        else single = true;

        // Walks back one tile at a time, stopping on a non-solid tile or one with attribute 24 or
        // 20; a single tile skips the walk.
        for (; TileMap.isSolid(tile) && attr != 24 && attr != 20 && !single;
                tile = layer.tileAt(x, y), attr = TileMap.attributeAt(x, y))
        {
            x -= moveX;
            y -= moveY;
        }

        scaledSize = scale(512);
        // Clears the tile where the walk stopped before testing, then steps forward until it meets
        // a non-solid tile or attribute 27 or 23. For example, x = 1536 gives column 3, drawn at
        // pixel 24.
        do {
            i = x / 512;
            row = y / 512;
            j = i * scaledSize;
            pixelY = row * scaledSize;
            bufferGraphics.drawImage(Game.findCachedImage(i, row), j, pixelY, Graphics.TOP | Graphics.LEFT);
            Mid.game.addTileEffect(Game.now, i, row);
            // setTile takes the row before the column, unlike tileAt.
            Game.sceneData.setTile(row, i, 0);
            Tether.revealHiddenItem(x, y);
            x += moveX;
            y += moveY;
            tile = layer.tileAt(x, y);
            attr = TileMap.attributeAt(x, y);
        } while (TileMap.isSolid(tile) && attr != 27 && attr != 23 && !single);

        // When the forward walk stopped on a tile that is still solid, that tile is cleared too,
        // in the same way.
        if (TileMap.isSolid(tile)) {
            endCol = x / 512;
            endRow = y / 512;
            i = endCol * scaledSize;
            j = endRow * scaledSize;
            bufferGraphics.drawImage(Game.findCachedImage(endCol, endRow), i, j, Graphics.TOP | Graphics.LEFT);
            Mid.game.addTileEffect(Game.now, endCol, endRow);
            Game.sceneData.setTile(endRow, endCol, 0);
            Tether.revealHiddenItem(x, y);
        }
    }
}
