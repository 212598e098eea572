/*
 * Draws a random index with chance tied to its weight, from one time-seeded generator shared
 * across calls.
 */
package app.bandit;

import java.util.Random;

public final class WeightedSampler {

    private static long seed = System.currentTimeMillis();
    private static Random random = new Random(seed);

    public static int sampleIndex(double[] weights) {
        for (int i = 0; i < weights.length; i++) {
            // The negated test also rejects NaN.
            if (!(weights[i] >= 0)) {
                throw new IllegalArgumentException(
                        "array entry " + i + " must be nonnegative: " + weights[i]);
            }
        }
        // retry until the cumulative weight exceeds the random draw
        while (true) {
            // Needs at least one positive weight or no draw returns. Weights {0.2, 0.5}: r = 0.6
            // returns 1; r = 0.8 exceeds the 0.7 total and redraws.
            double r = random.nextDouble();

            double sum = 0;
            for (int i = 0; i < weights.length; i++) {
                sum += weights[i];
                if (sum > r) {
                    return i;
                }
            }
        }
    }
}
