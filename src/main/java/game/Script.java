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
    private static boolean ready;

    public Script() {
        ready = true;
    }

    public static void drawBuffer(Graphics g, int offsetX, int offsetY) {
        // ready is set only by the constructor, so nothing is drawn until a Script exists.
        if (ready) {
            g.drawImage(buffer, originX + offsetX, originY + offsetY, 20);
        }
    }

    public final void render(boolean showActive) {
        // The buffer is created lazily, so it comes back after releaseBuffer.
        if(buffer == null) createBuffer();
        updateOrigin();
        drawTiles(showActive);

    }

    public static final void updateOrigin() {
        originX = GameConfig.dropOffset;
        originY = GameConfig.dropIndex;
    }

    private static void createBuffer() {
        cols = 30;
        rows = 29;
        buffer = Image.createImage(GameConfig.panelHeight, GameConfig.panelShadow);
        bufferGraphics = buffer.getGraphics();
    }

    public static final void releaseBuffer() {
        buffer = null;
        bufferGraphics = null;
    }

    public static int scale(int unit) {
        // One map unit is 1/64 pixel: a 512-unit tile is 8 pixels. Inputs above about 16 million
        // overflow the multiply.
        return unit * 128 >> 13;
    }

    public static int scaledX(int col) {
        return scale(col) + GameConfig.dropOffset;
    }

    public static int scaledY(int row) {
        return scale(row) + GameConfig.dropIndex;
 }

    private static void drawOverlay() {
        Game.backgroundSprite.drawFrame(bufferGraphics, 0, GameConfig.panelHeight >> 1, GameConfig.panelShadow - scale(512), 0);
    }

    private static void drawTiles(boolean showActive) {
        int lenX = scale(512), lenY = scale(512), rowIndex, colIndex, row, col;
        if (showActive) drawOverlay();
        rowIndex = 0;
        bufferGraphics.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
        for (row = 0; row < rows; ++row) {
            colIndex = 0;
            for (col = 0; col < cols; ++col) {
                Game.sceneData.draw(bufferGraphics, col * lenX, row * lenY, rowIndex, colIndex, false, showActive);
                ++colIndex;
            }
            ++rowIndex;
        }
    }

    public static final void drawAllTiles() { 
        int lenX = scale(512), lenY = scale(512), rowIndex, colIndex, row, col;
        rowIndex = 0;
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
        int tileWidth, i, a, tileHeight, j, b, dx = mapX, dy = mapY, moveX = 0, moveY = 0;
        short tile = (short) (layer = Game.sceneData.getLayer(0)).tileAt(dx, dy);
        short attr = TileMap.attributeAt(dx, dy);
        boolean continuous = false;

        // Tile 3 is cleared as a horizontal run and tile 4 as a vertical run. Any other tile makes
        // both loops stop after one cell.
        if (tile == 3) moveX = 512;
        else if (tile == 4) moveY = 512;
        else continuous = true;

        // Walk back to the start of the run. Attributes 24 and 20 mark the first cell.
        for (; TileMap.isSolid(tile) && attr != 24 && attr != 20 && !continuous;
                tile = (short) layer.tileAt(dx, dy), attr = TileMap.attributeAt(dx, dy))
        {
            dx -= moveX;
            dy -= moveY;
        }

        scaledSize = scale(512);
        do {
            i = dx / 512;
            a = dy / 512;
            j = i * scaledSize;
            b = a * scaledSize;
            bufferGraphics.drawImage(Game.findCachedImage(i, a), j, b, 20);
            Mid.game.addTileEffect(Game.now, i, a);
            // setTile takes the row first, then the column.
            Game.sceneData.setTile(a, i, (short) 0);
            Tether.revealHiddenItem(dx, dy);
            dx += moveX;
            dy += moveY;
            tile = (short) layer.tileAt(dx, dy);
            attr = TileMap.attributeAt(dx, dy);
        } while (TileMap.isSolid(tile) && attr != 27 && attr != 23 && !continuous);

        if (TileMap.isSolid(tile)) {
            tileWidth = dx / 512;
            tileHeight = dy / 512;
            i = tileWidth * scaledSize;
            j = tileHeight * scaledSize;
            bufferGraphics.drawImage(Game.findCachedImage(tileWidth, tileHeight), i, j, 20);
            Mid.game.addTileEffect(Game.now, tileWidth, tileHeight);
            Game.sceneData.setTile(tileHeight, tileWidth, (short) 0);
            Tether.revealHiddenItem(dx, dy);
        }
    }
}
