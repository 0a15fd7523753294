/*
 * Animates a panel opening in stages, then scrolls a tiled image inside it. update advances one
 * step per call and paint draws the current stage: a dot that blinks for five updates, a vertical
 * line growing to full height, a box widening to full width, then the scrolling grid. The grid
 * image is static, shared by all instances, and loaded on first construction.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.pang.Mid;

public final class GridEffect {
    private int posX;
    private int posY;
    /**
     * Until startScroll, posX and posY are the centre and these hold half extents; afterwards they
     * hold the top-left corner and the full extents.
     */
    private int halfWidth;
    private int halfHeight;
    private boolean filled;
    private int phase;
    private int counter;
    private static Image gridImage;
    /**
     * Taken from the image width and used as both the row step and the column step of the tiling.
     */
    private static int gridStep;
    private static int scrollSpeed;

    static {
        gridImage = null;
        gridStep = 0;
        scrollSpeed = 0;
    }

    public static void loadResources() {
        gridImage = ResourceLoader.instance().loadImage("grid.png");
        gridStep = gridImage.getWidth();
    }

    public static void releaseResources() {
        gridImage = null;
    }

    public GridEffect(int x, int y, int width, int height, boolean filled) {
        if (gridImage == null) {
            loadResources();
        }
        posX = x;
        posY = y;
        halfWidth = width >> 1;
        halfHeight = height >> 1;
        phase = 0;
        this.filled = filled;
    }

    public final void update() {
        switch (phase) {
            case 0:
                counter++;
                if (counter == 5) {
                    counter = 0;
                    phase = 1;
                    return;
                }
                break;
            case 1:
                // Shift binds looser than minus, so each call adds half the remaining distance, at
                // least 1. For halfHeight 20, counter goes 0, 10, 15, 17, 18, 19, 20 and lands
                // exactly on the target.
                counter += Math.max(1, halfHeight - counter >> 1);
                if (counter == halfHeight) {
                    counter = 0;
                    phase = 2;
                    return;
                }
                break;
            case 2:
                counter += Math.max(1, halfWidth - counter >> 1);
                if (counter == halfWidth) {
                    counter = 0;
                    startScroll();
                    return;
                }
                break;
            case 3:
                // Moves the grid offset 8 pixels per update and wraps it by the box width, so the
                // tiles slide left continuously.
                counter = (counter + 8) % (halfWidth + (scrollSpeed << 1));
                return;
            default:
                return;
        }
    }

    public final void startScroll() {
        phase = 3;
        posX -= halfWidth;
        posY -= halfHeight;
        // Converts centre and half size to top-left corner and full size minus one, because
        // drawRect covers width+1 pixels; a half width of 50 becomes 99.
        halfWidth = (halfWidth << 1) - 1;
        halfHeight = (halfHeight << 1) - 1;
    }

    public final boolean isScrolling() {
        return phase == 3;
    }

    private void drawBox(Graphics g, int x, int y, int width, int height) {
        if (filled) {
            g.setColor(1118515);
            g.fillRect(x, y, width, height);
        }
        g.setColor(65535);
        g.drawRect(x, y, width, height);
    }

    public final void paint(Graphics g) {
        g.setColor(65535);
        switch (phase) {
            case 0:
                if (counter % 2 != 0) {
                    g.fillArc(posX - 3, posY - 3, 6, 6, 0, 360);
                    return;
                }
                return;
            case 1:
                g.drawLine(posX, posY - counter, posX, posY + counter);
                return;
            case 2:
                drawBox(g, posX - counter, posY - halfHeight, counter << 1, halfHeight << 1);
                return;
            case 3:
                drawBox(g, posX, posY, halfWidth, halfHeight);
                // Clips one pixel inside the border so the tiles leave the outline intact; the
                // clip is reset to the full screen afterwards.
                g.setClip(posX + 1, posY + 1, halfWidth - 1, halfHeight - 1);
                for (int row = posY; row < posY + halfHeight; row += gridStep) {
                    for (int col = posX - counter; col < posX + halfWidth; col += gridStep) {
                        g.drawImage(gridImage, col, row, Graphics.TOP | Graphics.LEFT);
                    }
                }
                g.setClip(0, 0, Mid.screenWidth, Mid.screenHeight);
                return;
            default:
                return;
        }
    }
}
