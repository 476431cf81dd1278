/*
 * Gives bounded random ints from a clock-seeded Random.
 */
package utils;

import java.util.Random;

public final class Rng {
    private Random random = new Random(System.currentTimeMillis());

    public final int nextInRange(int min, int max) {
        // With min 3 and max 7, the absolute value of the remainder is 0 to 3, so results run from
        // 3 to 6.
        return min + Math.abs(this.random.nextInt() % (max - min));
    }

    public final int nextBelow(int limit) {
        return Math.abs(this.random.nextInt() % limit);
    }
}
