package com.example.arcade;

import java.util.List;
import java.util.Random;

/**
 * The prize wheel's odds and geometry.
 *
 * <p>The wheel has the 16 {@link ArcadeEconomy#WHEEL_SEGMENTS} in order, each
 * {@link #SEGMENT_DEGREES} wide; segment {@code i} spans wheel angles {@code i * 22.5} to
 * {@code (i + 1) * 22.5} clockwise from the top. The wheel turns by its angle, so the pointer at
 * the top reads the segment at {@code -angle}. A spin always turns the angle upwards.
 *
 * <p>Each tier draws by the segments' weights, with the jackpot's weight multiplied by
 * {@link ArcadeEconomy#WHEEL_JACKPOT_WEIGHT_MULT} for the tier.
 */
public final class PrizeWheel {
    /** Width of one segment, in degrees. */
    public static final float SEGMENT_DEGREES = 360f / 16;

    private PrizeWheel() {}

    /** Number of stake tiers (bronze, silver, gold). */
    public static int tiers() {
        return ArcadeEconomy.WHEEL_COSTS.length;
    }

    /** The wheel's segments in order round the wheel. */
    public static List<ArcadeEconomy.WheelSegment> segments() {
        return ArcadeEconomy.WHEEL_SEGMENTS;
    }

    /** Draw weight of segment {@code seg} at a tier. */
    private static int weight(int seg, int tier) {
        ArcadeEconomy.WheelSegment s = segments().get(seg);
        return s.kind() == ArcadeEconomy.WheelKind.JACKPOT
                ? s.weight() * ArcadeEconomy.WHEEL_JACKPOT_WEIGHT_MULT[tier] : s.weight();
    }

    private static int totalWeight(int tier) {
        int total = 0;
        for (int i = 0; i < segments().size(); i++) {
            total += weight(i, tier);
        }
        return total;
    }

    /** The chance, in percent, that a spin at this tier lands on segment {@code seg}. */
    public static float chance(int seg, int tier) {
        return weight(seg, tier) * 100f / totalWeight(tier);
    }

    /** Draws the segment a spin at this tier lands on. */
    public static int roll(Random random, int tier) {
        int pick = random.nextInt(totalWeight(tier));
        for (int i = 0; i < segments().size(); i++) {
            pick -= weight(i, tier);
            if (pick < 0) {
                return i;
            }
        }
        return segments().size() - 1;
    }

    /**
     * The angle a spin from {@code start} ends at: {@code spins} whole turns on, then on round to
     * segment {@code seg}, stopping {@code jitter} of a segment off its middle (jitter between
     * -0.5 and 0.5 keeps it inside the segment).
     */
    public static float target(float start, int seg, int spins, float jitter) {
        float at = (seg + 0.5f + jitter) * SEGMENT_DEGREES;
        float more = floorMod(-at - start, 360f);
        return start + spins * 360f + more;
    }

    /** The segment under the pointer when the wheel stands at {@code angle}. */
    public static int segmentAt(float angle) {
        return Math.min(segments().size() - 1, (int) (floorMod(-angle, 360f) / SEGMENT_DEGREES));
    }

    /**
     * How far through its segment the pointer is at {@code angle}, from 0 to 1. While the wheel
     * turns this falls towards 0, where the next peg reaches the pointer.
     */
    public static float withinSegment(float angle) {
        float at = floorMod(-angle, 360f) / SEGMENT_DEGREES;
        return at - (float) Math.floor(at);
    }

    private static float floorMod(float value, float range) {
        float m = value % range;
        if (m < 0) {
            m += range;
        }
        return m >= range ? 0f : m;
    }
}
