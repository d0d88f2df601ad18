package com.example.arcade;

/**
 * Constants and maths for Bear Snip.
 */
public final class BearSnipRules {
    public static final String GAME_ID = "bear_snip";

    /** Case footprint. */
    public static final float CASE_W = 200f;
    public static final float CASE_D = 120f;

    /** Travel speed per axis. */
    public static final float SPEED_X = 82f;
    public static final float SPEED_Z = 64f;

    /** Within this of centre counts as a perfect snip. */
    public static final float TOLERANCE = 1.25f;
    public static final long SNAP_MS = 450;

    /** Sway amplitude per axis. */
    public static final float SWAY_X = 2.6f;
    public static final float SWAY_Z = 2.2f;
    /** Sway periods in ms. */
    public static final float PERIOD_X_MS = 1700f;
    public static final float PERIOD_Z_MS = 2300f;

    public static final int WIN = 100;

    /** Shortest run time accepted for a submitted score. */
    public static final long MIN_RUN_MS = 1_200;

    private BearSnipRules() {}

    /**
     * Accuracy, 0-100, for how far off the snip was. Full marks anywhere inside the tolerance.
     */
    public static int accuracy(float offX, float offZ) {
        // The larger axis error decides, so the tolerance region is a square and not a circle.
        float error = Math.max(Math.abs(offX), Math.abs(offZ));
        if (error <= TOLERANCE) {
            return 100;
        }
        // For example, an error of 2.25 gives 99 - 1 * 6 = 93. Any error of 17.75 or more scores
        // 0, and just outside the tolerance scores 99.
        return Math.max(0, Math.round(99f - (error - TOLERANCE) * 6f));
    }

    /** Sway offset at elapsed time {@code t} for a phase seed. */
    public static float swayX(long t, float seed) {
        // One full sway cycle takes PERIOD_X_MS. The long time value is divided as a float, so
        // sub-period fractions are kept.
        return SWAY_X * (float) Math.sin(t / PERIOD_X_MS * 2 * Math.PI + seed);
    }

    public static float swayZ(long t, float seed) {
        // Scaling the seed by 1.7 puts the Z axis out of phase with X for the same seed, so the
        // two axes do not move in step.
        return SWAY_Z * (float) Math.sin(t / PERIOD_Z_MS * 2 * Math.PI + seed * 1.7);
    }

    /** A score is trusted if it lies in 0-100 and the run lasted at least the minimum time. */
    public static boolean plausible(int claimed, long elapsedMs) {
        // The upper bound is WIN, which matches the highest accuracy that accuracy() can return.
        return claimed >= 0 && claimed <= WIN && elapsedMs >= MIN_RUN_MS;
    }
}
