/*
 * Returns uniform random values between two bounds, using Math.random.
 */
package de.drarilia.kinder.games.eiszapfen;

public class RandomUtil {
    public static int random(final int lowerBound, final int upperBound) {
        // Rounds to the nearest integer, so both bounds can occur but at half weight: random(0, 2)
        // gives 0 and 2 a quarter each, and 1 a half.
        return lowerBound + (int) ((upperBound - lowerBound) * Math.random() + 0.5);
    }

    public static long random(final long lowerBound, final long upperBound) {
        return lowerBound + (long) ((upperBound - lowerBound) * Math.random() + 0.5);
    }

    public static float random(final float lowerBound, final float upperBound) {
        // The upper bound is exclusive here and in the double version.
        return lowerBound + (float) ((upperBound - lowerBound) * Math.random());
    }

    public static double random(final double lowerBound, final double upperBound) {
        return lowerBound + (upperBound - lowerBound) * Math.random();
    }
}
