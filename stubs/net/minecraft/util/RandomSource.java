// Stand-in for Minecraft's RandomSource: a seedable random number source (java.util.Random underneath).
package net.minecraft.util;

import net.minecraft.world.level.levelgen.LegacyRandomSource;

/** Random numbers; {@link #create(long)} gives a repeatable sequence for a seed. */
public interface RandomSource {

    /** A source with a seed taken from the clock and a counter. */
    static RandomSource create() {
        return new LegacyRandomSource(System.nanoTime() ^ LegacyRandomSource.nextUniquifier());
    }

    static RandomSource create(long seed) {
        return new LegacyRandomSource(seed);
    }

    int nextInt();

    /** 0 (inclusive) to {@code bound} (exclusive). */
    int nextInt(int bound);

    /** {@code min} (inclusive) to {@code max} (exclusive). */
    default int nextInt(int min, int max) {
        if (min >= max) {
            throw new IllegalArgumentException("bound - origin is non positive");
        }
        return min + nextInt(max - min);
    }

    long nextLong();

    boolean nextBoolean();

    /** 0 (inclusive) to 1 (exclusive). */
    float nextFloat();

    double nextDouble();

    double nextGaussian();

    /** A value around {@code mode}, spread up to {@code deviation} either way (triangular distribution). */
    default double triangle(double mode, double deviation) {
        return mode + deviation * (nextDouble() - nextDouble());
    }

    default float triangle(float mode, float deviation) {
        return mode + deviation * (nextFloat() - nextFloat());
    }
}
