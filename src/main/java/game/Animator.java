package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * Animator: one sprite sheet. It draws the sheet's frames at their hotspots with a MIDP Sprite
 * transform and plays its animations by elapsed time in milliseconds.
 *
 * Sheet format. A sheet NAME is two files at the root of src/main/resources: the plain-text
 * descriptor NAME.txt (ResourceLoader.loadFrames(NAME, ...) reads it) and one PNG. The descriptor
 * holds one statement a line; words are separated by blanks; blank lines and lines starting with
 * '#' are skipped; numbers are decimal (pixels or milliseconds) and may be negative.
 *
 *   image FILE.png            the sheet's PNG (required).
 *   variants N                the PNG holds N copies of the layout stacked from the top, each
 *                             (PNG height / N) px tall; setVariant(v) picks copy v (v mod N), e.g. a
 *                             ball colour or a background. Without this line N is 1.
 *   frame W H AX AY X Y [N]   N frames (1 if left out) of W x H px, cut left to right from (X, Y)
 *                             of copy 0: the i-th at (X + i*W, Y). The hotspot (AX, AY) is measured
 *                             from the frame's top-left: drawFrame(g, f, x, y, t) puts it at (x, y),
 *                             and it turns with the transform. Frames are numbered 0, 1, 2, ... in
 *                             the order they are listed; at most 128 frames.
 *   anim loop|once F:MS ...   one animation: its steps, each frame F shown for MS ms (MS > 0).
 *                             Animations are numbered 0, 1, 2, ... in the order they are listed.
 *                             A "loop" animation repeats while the caller asks for looping; a
 *                             "once" animation always plays once. An animation that plays once
 *                             holds its last frame when its time is up, and drawAnimated then
 *                             returns -1. hasFinished(a, t) is t >= the animation's total time.
 *
 * Example (a ball sheet: five sizes, four colours):
 *   image balls.png
 *   variants 4
 *   frame 28 28 14 14 0 0
 *   frame 16 16 8 8 28 0
 *   anim loop 0:400
 */
public final class Animator {
    /** The frame of every animation step, all animations one after another. */
    public byte[] frameIds;
    /** Index in frameIds of each animation's first step; one more entry holds frameIds.length. */
    public int[] animationStarts;
    private int[] stepTimes;
    private int[] totalTimes;
    private boolean[] looping;
    /** Six numbers per frame: x, y, width, height, hotspot x, hotspot y. */
    private int[] boxes;
    private String imageName;
    private int variants = 1;
    private int variant;
    private Image image;

    public Animator(String[][] frames, int unused1, int unused2, boolean unused3, boolean unused4) {
        int frameCount = 0, stepCount = 0, animCount = 0;
        for (int i = 0; i < frames.length; i++) {
            if (frames[i][0].equals("frame")) {
                frameCount += frames[i].length > 7 ? Integer.parseInt(frames[i][7]) : 1;
            } else if (frames[i][0].equals("anim")) {
                stepCount += frames[i].length - 2;
                animCount++;
            }
        }
        boxes = new int[frameCount * 6];
        frameIds = new byte[stepCount];
        stepTimes = new int[stepCount];
        animationStarts = new int[animCount + 1];
        totalTimes = new int[animCount];
        looping = new boolean[animCount];
        int f = 0, s = 0, a = 0;
        for (int i = 0; i < frames.length; i++) {
            String[] w = frames[i];
            if (w[0].equals("image")) {
                imageName = w[1];
            } else if (w[0].equals("variants")) {
                variants = Integer.parseInt(w[1]);
            } else if (w[0].equals("frame")) {
                int n = w.length > 7 ? Integer.parseInt(w[7]) : 1;
                for (int k = 0; k < n; k++, f += 6) {
                    boxes[f + 2] = Integer.parseInt(w[1]);
                    boxes[f + 3] = Integer.parseInt(w[2]);
                    boxes[f + 4] = Integer.parseInt(w[3]);
                    boxes[f + 5] = Integer.parseInt(w[4]);
                    boxes[f] = Integer.parseInt(w[5]) + k * boxes[f + 2];
                    boxes[f + 1] = Integer.parseInt(w[6]);
                }
            } else if (w[0].equals("anim")) {
                animationStarts[a] = s;
                looping[a] = w[1].equals("loop");
                for (int k = 2; k < w.length; k++, s++) {
                    int colon = w[k].indexOf(':');
                    frameIds[s] = (byte) Integer.parseInt(w[k].substring(0, colon));
                    stepTimes[s] = Integer.parseInt(w[k].substring(colon + 1));
                    totalTimes[a] += stepTimes[s];
                }
                a++;
            }
        }
        animationStarts[animCount] = s;
    }

    public Animator(String[][] frames, int unused1, int unused2, boolean unused3, boolean unused4, String name) {
        this(frames, unused1, unused2, unused3, unused4);
    }

    /** Picks variant v (mod the variant count) of the whole sheet. */
    public void setVariant(int v) {
        variant = (v < 0 ? -v : v) % variants;
    }

    /** Decodes the sheet's PNG now; drawing does it on first use otherwise. */
    public void load() {
        if (image == null) {
            image = ResourceLoader.instance().loadImage(imageName);
        }
    }

    /** Draws frame `frame` with its hotspot at (x, y); the hotspot moves with the transform. */
    public int drawFrame(Graphics g, int frame, int x, int y, int transform) {
        int f = frame * 6, w = boxes[f + 2], h = boxes[f + 3], ax = boxes[f + 4], ay = boxes[f + 5];
        int dx, dy;
        switch (transform) {
            case Sprite.TRANS_MIRROR_ROT180: // vertical flip
                dx = ax;
                dy = h - ay;
                break;
            case Sprite.TRANS_MIRROR:
                dx = w - ax;
                dy = ay;
                break;
            case Sprite.TRANS_ROT180:
                dx = w - ax;
                dy = h - ay;
                break;
            case Sprite.TRANS_MIRROR_ROT270: // transpose
                dx = ay;
                dy = ax;
                break;
            case Sprite.TRANS_ROT90:
                dx = h - ay;
                dy = ax;
                break;
            case Sprite.TRANS_ROT270:
                dx = ay;
                dy = w - ax;
                break;
            case Sprite.TRANS_MIRROR_ROT90:
                dx = h - ay;
                dy = w - ax;
                break;
            default:
                dx = ax;
                dy = ay;
                break;
        }
        drawFrameTransformed(g, frame, x - dx, y - dy, transform);
        return frame;
    }

    /** Draws frame `frame` with the top-left of the transformed frame at (x, y). */
    public void drawFrameTransformed(Graphics g, int frame, int x, int y, int transform) {
        load();
        int f = frame * 6;
        g.drawRegion(image, boxes[f], boxes[f + 1] + variant * (image.getHeight() / variants), boxes[f + 2], boxes[f + 3],
                transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws animation `anim` at time t (ms) and returns the frame shown, or -1 once an animation
     * that plays once (loop false, or a "once" animation) has run its full time.
     */
    public int drawAnimated(Graphics g, int anim, long t, int x, int y, int transform, boolean loop) {
        int frame = drawFrame(g, frameAt(anim, t, loop), x, y, transform);
        return (!loop || !looping[anim]) && t >= totalTimes[anim] ? -1 : frame;
    }

    /** The frame that animation `anim` shows at time t (ms); its last frame once it has ended. */
    public int frameAt(int anim, long t, boolean loop) {
        int s = animationStarts[anim], last = animationStarts[anim + 1] - 1;
        if (t < 0) {
            t = 0;
        } else if (loop && looping[anim]) {
            t %= totalTimes[anim];
        }
        while (s < last && t >= stepTimes[s]) {
            t -= stepTimes[s++];
        }
        return frameIds[s];
    }

    /** True once t has reached the total time of animation `anim`, whatever the looping. */
    public boolean hasFinished(int anim, long t) {
        return t >= totalTimes[anim];
    }

    public int frameWidth(int frame) {
        return boxes[frame * 6 + 2];
    }

    public int frameHeight(int frame) {
        return boxes[frame * 6 + 3];
    }

    /** Distance from the frame's top to its hotspot. */
    public int anchorY(int frame) {
        return boxes[frame * 6 + 5];
    }
}
