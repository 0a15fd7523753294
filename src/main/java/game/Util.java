package game;

import java.util.Random;

// Util: the game's one random number source.
public final class Util {

    private static final Random random = new Random();

    private Util() {
    }

    /** A random int from min to max, both included (randomInt(0, 1) gives 0 or 1). */
    public static int randomInt(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }
}
