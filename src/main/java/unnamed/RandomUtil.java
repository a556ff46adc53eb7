/*
 * Wraps one shared java.util.Random, returning raw ints or negating any negative draw before
 * returning it.
 */
package unnamed;

import java.util.Random;

public final class RandomUtil {

    private static Random random = new Random();

    public static int nextInt() {
        return random.nextInt();
    }

    public static int nextNonNegative() {
        int value = nextInt();
        if (value < 0) {
            return -value;
        }
        return value;
    }
}
