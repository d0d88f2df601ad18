package com.example.arcade;

/**
 * Track, speed and the score plausibility check for Minecart Rush. The score is the distance
 * ridden, in blocks.
 */
public final class RushRules {
    public static final String GAME_ID = "minecart_rush";

    /** Rails side by side; the cart switches between them. */
    public static final int LANES = 3;
    /** Blocks of track visible ahead of the cart. */
    public static final int VIEW_BLOCKS = 18;

    /** Cart speed in blocks per second: starts slow, gains {@link #RAMP} each second, tops out. */
    public static final float START_SPEED = 10f;
    public static final float RAMP = 0.3f;
    public static final float MAX_SPEED = 25f;

    /** Seconds of travel between two rows of obstacles, so reaction time stays fair as speed rises. */
    public static final float ROW_GAP_SECONDS = 0.7f;
    /** Never fewer blocks than this between two rows. */
    public static final float MIN_ROW_GAP = 6f;

    public static final int MAX_SCORE = 100_000;
    /** Distance allowed regardless of how long the run took. */
    public static final int FLAT_ALLOWANCE = 50;
    /** No run goes faster than top speed. */
    public static final double MAX_POINTS_PER_SECOND = MAX_SPEED;

    private RushRules() {}

    /** Cart speed after {@code seconds} of riding. */
    public static float speed(float seconds) {
        return Math.min(MAX_SPEED, START_SPEED + RAMP * seconds);
    }

    /** Blocks from one row of obstacles to the next at this speed. */
    public static float rowGap(float speed) {
        return Math.max(MIN_ROW_GAP, speed * ROW_GAP_SECONDS);
    }

    /** Whether a distance is within range and reachable in the given run time. */
    public static boolean plausible(int score, long elapsedMs) {
        if (score < 0 || score > MAX_SCORE) return false;
        return score <= FLAT_ALLOWANCE + elapsedMs / 1000.0 * MAX_POINTS_PER_SECOND;
    }
}
