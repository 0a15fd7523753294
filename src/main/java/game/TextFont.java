package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * TextFont: text drawn with the device font (javax.microedition.lcdui.Font). Its descriptor
 * (NAME.txt, read by ResourceLoader.loadFrames) holds two statements:
 *   font large|medium|small [bold]   the device font size (and style)
 *   colors RRGGBB ...                the text colour of each variant (hex); setColor(v) picks one
 * Every Graphics anchor is honoured, VCENTER included; '\n' starts a new line. Lines are
 * lineHeight + lineSpacing px apart.
 */
public final class TextFont {
    public int height;
    public int size;
    public int lineHeight;
    public int lineSpacing;
    private int fontSize = Font.SIZE_MEDIUM;
    private int style = Font.STYLE_PLAIN;
    private int[] colors = {0xFFFFFF};
    private int color = 0xFFFFFF;
    private Font font;

    public TextFont(String[][] frames, int unused, String name) {
        for (int i = 0; i < frames.length; i++) {
            String[] w = frames[i];
            if (w[0].equals("font")) {
                fontSize = w[1].equals("large") ? Font.SIZE_LARGE : w[1].equals("small") ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
                style = w.length > 2 && w[2].equals("bold") ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
            } else if (w[0].equals("colors")) {
                colors = new int[w.length - 1];
                for (int k = 1; k < w.length; k++) {
                    colors[k - 1] = Integer.parseInt(w[k], 16);
                }
                color = colors[0];
            }
        }
        load();
    }

    /** Picks colour variant v (mod the number of colours). */
    public void setColor(int v) {
        color = colors[(v < 0 ? -v : v) % colors.length];
    }

    /** Gets the device font and sets the metrics from it. */
    public void load() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, style, fontSize);
        height = size = lineHeight = font.getHeight();
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text != null) {
            drawString(g, text.toCharArray(), x, y, anchor);
        }
    }

    /** The text's lines (split at '\n') placed by the anchor point (x, y). */
    public void drawString(Graphics g, char[] text, int x, int y, int anchor) {
        short[][] lines = wrap(text, 0);
        drawLines(g, text, lines, 0, lines.length, x, top(y, 0, lines.length, anchor), 0, anchor);
    }

    /** The text wrapped to width w and placed inside the box (x, y, w, h) by the anchor. */
    public void drawTextBox(Graphics g, String text, int x, int y, int w, int h, int anchor) {
        if (text != null) {
            drawWrapped(g, text.toCharArray(), x, y, w, h, anchor);
        }
    }

    public void drawWrapped(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
        short[][] lines = wrap(text, w);
        drawLines(g, text, lines, 0, lines.length, x, top(y, h, lines.length, anchor), w, anchor);
    }

    /** Lines first .. first + count - 1 of `lines`, the first with its top at y, each placed in [x, x + w]. */
    public void drawWrapped(Graphics g, char[] text, short[][] lines, int x, int y, int w, int anchor, int first, int count) {
        drawLines(g, text, lines, first, count, x, y, w, anchor);
    }

    /**
     * Breaks text into lines no wider than width (at blanks where possible; width <= 0 breaks
     * only at '\n'). Each entry is {start, length} in text.
     */
    public short[][] wrap(char[] text, int width) {
        Vector lines = new Vector();
        int start = 0, blank = -1, lineWidth = 0;
        for (int i = 0; i <= text.length; i++) {
            if (i == text.length || text[i] == '\n') {
                lines.addElement(new short[] {(short) start, (short) (i - start)});
                start = i + 1;
                blank = -1;
                lineWidth = 0;
                continue;
            }
            if (text[i] == ' ') {
                blank = i;
            }
            lineWidth += font.charWidth(text[i]);
            if (width > 0 && lineWidth > width && i > start) {
                if (blank > start) {
                    lines.addElement(new short[] {(short) start, (short) (blank - start)});
                    start = blank + 1;
                } else {
                    lines.addElement(new short[] {(short) start, (short) (i - start)});
                    start = i;
                }
                blank = -1;
                lineWidth = font.charsWidth(text, start, i + 1 - start);
            }
        }
        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /** Width in px of the widest line of text. */
    public int stringWidth(char[] text) {
        short[][] lines = wrap(text, 0);
        int width = 0;
        for (int i = 0; i < lines.length; i++) {
            width = Math.max(width, font.charsWidth(text, lines[i][0], lines[i][1]));
        }
        return width;
    }

    /** Top of a block of `count` lines whose anchor point is y in a box h px tall (h 0: a point). */
    private int top(int y, int h, int count, int anchor) {
        int blockHeight = count * (lineHeight + lineSpacing) - lineSpacing;
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y + h - blockHeight;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            return y + ((h - blockHeight) >> 1);
        }
        if ((anchor & Graphics.BASELINE) != 0) {
            return y - font.getBaselinePosition();
        }
        return y;
    }

    private void drawLines(Graphics g, char[] text, short[][] lines, int first, int count, int x, int y, int w, int anchor) {
        int oldColor = g.getColor();
        Font oldFont = g.getFont();
        g.setColor(color);
        g.setFont(font);
        for (int i = Math.max(0, first); i < first + count && i < lines.length; i++) {
            int lineWidth = font.charsWidth(text, lines[i][0], lines[i][1]);
            int lineX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lineX = x + ((w - lineWidth) >> 1);
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lineX = x + w - lineWidth;
            }
            g.drawChars(text, lines[i][0], lines[i][1], lineX, y + (i - first) * (lineHeight + lineSpacing), Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(oldColor);
        g.setFont(oldFont);
    }
}
