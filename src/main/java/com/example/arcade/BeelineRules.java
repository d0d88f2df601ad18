package com.example.arcade;

/**
 * Scoring constants and the score plausibility check for Beeline.
 */
public final class BeelineRules {
    public static final String GAME_ID = "beeline";

    public static final int POLLEN = 10;
    public static final int HONEYCOMB = 50;
    public static final int FIRST_STING = 200;

    /** Flower values rise through the levels and then stay at the last one. */
    public static final int[] FLOWERS = {100, 300, 500, 700, 1000, 2000, 3000, 5000};

    public static final int EXTRA_LIFE_AT = 10000;
    public static final int MAX_SCORE = 999_990;

    /** Score allowed regardless of how long the run took. */
    public static final int FLAT_ALLOWANCE = 8000;
    /** Highest accepted scoring rate on top of the flat allowance. */
    public static final double MAX_POINTS_PER_SECOND = 320.0;

    private BeelineRules() {}

    public static int flower(int level) {
        // The level is clamped at both ends. Negative levels give 100, and level 7 or above gives
        // 5000.
        return FLOWERS[Math.min(FLOWERS.length - 1, Math.max(0, level))];
    }

    /**
     * Whether a score is within range and reachable in the given run time.
     */
    public static boolean plausible(int score, long elapsedMillis) {
        if (score < 0 || score > MAX_SCORE) {
            return false;
        }
        // The allowance grows linearly with the run time. A 10 s run accepts up to 8000 + 10 * 320
        // = 11200.
        return score <= FLAT_ALLOWANCE + elapsedMillis / 1000.0 * MAX_POINTS_PER_SECOND;
    }
}
