package game;

// MathUtil: integer maths for the actors: sine and cosine of whole degrees in 1/1024 fixed point,
// absolute value, integer square root, rectangle and segment tests, and an HSV colour.
public final class MathUtil {

    private MathUtil() {
    }

    /** sin(deg) * 1024, for any whole number of degrees (negative or above 360 too). */
    public static int sin(int deg) {
        return (int) Math.floor(Math.sin(Math.toRadians(deg % 360)) * 1024.0 + 0.5);
    }

    /** cos(deg) * 1024, for any whole number of degrees. */
    public static int cos(int deg) {
        return (int) Math.floor(Math.cos(Math.toRadians(deg % 360)) * 1024.0 + 0.5);
    }

    /** The absolute value. */
    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    /** The integer square root (rounded down) of v; 0 for v <= 0. */
    public static int sqrt(int v) {
        if (v <= 0) {
            return 0;
        }
        long r = (long) Math.sqrt(v);
        while (r * r > v) {
            r--;
        }
        while ((r + 1) * (r + 1) <= v) {
            r++;
        }
        return (int) r;
    }

    /** True when the rectangles (x, y = top-left corner, w, h) share some area. */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * True when the segment (x1, y1)-(x2, y2), thickened to the given width, touches the circle
     * at (cx, cy) with radius r. The test is exact (closest point of the segment to the centre);
     * the callers' steps argument (6) is not needed for it. With includeStart or includeEnd false,
     * a closest point at that end of the segment does not count.
     */
    public static boolean segmentHitsCircle(int x1, int y1, int x2, int y2, int width, int cx, int cy, int r, int steps,
            boolean includeStart, boolean includeEnd) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        long px = cx - x1;
        long py = cy - y1;
        long len2 = dx * dx + dy * dy;
        long qx;
        long qy;
        if (len2 == 0) {
            if (!includeStart && !includeEnd) {
                return false;
            }
            qx = x1;
            qy = y1;
        } else {
            long dot = px * dx + py * dy;
            if (dot <= 0) {
                if (!includeStart) {
                    return false;
                }
                qx = x1;
                qy = y1;
            } else if (dot >= len2) {
                if (!includeEnd) {
                    return false;
                }
                qx = x2;
                qy = y2;
            } else {
                qx = x1 + dx * dot / len2;
                qy = y1 + dy * dot / len2;
            }
        }
        long ex = cx - qx;
        long ey = cy - qy;
        long reach = r + (width >> 1);
        return ex * ex + ey * ey <= reach * reach;
    }

    /**
     * The colour of hue h (degrees, any value), saturation s and value v (both 0..100) as
     * 0xRRGGBB.
     */
    public static int color(int h, int s, int v) {
        h %= 360;
        if (h < 0) {
            h += 360;
        }
        s = s < 0 ? 0 : (s > 100 ? 100 : s);
        v = v < 0 ? 0 : (v > 100 ? 100 : v);
        int max = v * 255 / 100;
        int min = max * (100 - s) / 100;
        int sector = h / 60;
        int rise = min + (max - min) * (h % 60) / 60;
        int fall = max - (max - min) * (h % 60) / 60;
        int r;
        int g;
        int b;
        switch (sector) {
            case 0:
                r = max; g = rise; b = min;
                break;
            case 1:
                r = fall; g = max; b = min;
                break;
            case 2:
                r = min; g = max; b = rise;
                break;
            case 3:
                r = min; g = fall; b = max;
                break;
            case 4:
                r = rise; g = min; b = max;
                break;
            default:
                r = max; g = min; b = fall;
                break;
        }
        return (r << 16) | (g << 8) | b;
    }
}
