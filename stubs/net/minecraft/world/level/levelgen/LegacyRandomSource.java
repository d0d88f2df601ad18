// Stand-in for Minecraft's LegacyRandomSource: the seedable RandomSource, on java.util.Random.
package net.minecraft.world.level.levelgen;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.util.RandomSource;

/** A {@link RandomSource} drawing from a {@link java.util.Random} with the given seed. */
public class LegacyRandomSource implements RandomSource {
    private static final AtomicLong UNIQUIFIER = new AtomicLong(0x2545F4914F6CDD1DL);

    /**
     * Use from several threads at once works here; Minecraft's throws once it detects it.
     */
    private final Random random;

    public LegacyRandomSource(long seed) {
        this.random = new Random(seed);
    }

    /** A different value on each call, so that sources made in the same nanosecond differ. */
    public static long nextUniquifier() {
        return UNIQUIFIER.getAndAdd(0x9E3779B97F4A7C15L);
    }

    @Override
    public int nextInt() {
        return random.nextInt();
    }

    @Override
    public int nextInt(int bound) {
        return random.nextInt(bound);
    }

    @Override
    public long nextLong() {
        return random.nextLong();
    }

    @Override
    public boolean nextBoolean() {
        return random.nextBoolean();
    }

    @Override
    public float nextFloat() {
        return random.nextFloat();
    }

    @Override
    public double nextDouble() {
        return random.nextDouble();
    }

    @Override
    public double nextGaussian() {
        return random.nextGaussian();
    }
}
