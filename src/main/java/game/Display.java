package game;

import java.util.Random;

// Small static helpers: random numbers and garbage collection.
public final class Display {
    private static Random random = new Random();

    // Returns a random int from lo to hi, both included.
    public static int random(int lo, int hi) {
        // A range of one value, or an inverted one, returns lo.
        if (hi <= lo) {
            return lo;
        }
        return lo + random.nextInt(hi - lo + 1);
    }

    // Called right after image references are dropped.
    public static void collectGarbage() {
        System.gc();
    }
}
