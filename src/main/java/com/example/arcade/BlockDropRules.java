package com.example.arcade;

/**
 * Well size, line scoring, levels, gravity and the score plausibility check for Block Drop.
 */
public final class BlockDropRules {
    public static final String GAME_ID = "block_drop";

    /** Well size in cells. */
    public static final int COLS = 10;
    public static final int ROWS = 20;

    /** Points for clearing 0-4 lines with one piece, before the level multiplier. */
    public static final int[] LINE_POINTS = {0, 100, 300, 500, 800};
    /** Points per row of a soft drop (one row per press) and of a hard drop. */
    public static final int SOFT_DROP = 1;
    public static final int HARD_DROP = 2;

    /** Every this many cleared lines the level goes up, to at most {@link #MAX_LEVEL}. */
    public static final int LINES_PER_LEVEL = 10;
    public static final int MAX_LEVEL = 10;

    public static final int MAX_SCORE = 999_999;
    /** Score allowed regardless of how long the run took. */
    public static final int FLAT_ALLOWANCE = 5000;
    /** Highest accepted scoring rate on top of the flat allowance: four lines at a time on the
     *  top level, hard-dropping two pieces a second. */
    public static final double MAX_POINTS_PER_SECOND = 1800.0;

    private BlockDropRules() {}

    /** The level reached after clearing this many lines: 1, then one more every ten lines. */
    public static int level(int lines) {
        return Math.min(MAX_LEVEL, 1 + Math.max(0, lines) / LINES_PER_LEVEL);
    }

    /** Points for clearing {@code lines} rows at once on {@code level}. */
    public static int lineScore(int lines, int level) {
        return LINE_POINTS[Math.max(0, Math.min(4, lines))] * Math.max(1, level);
    }

    /** Milliseconds between gravity steps: 800 on level 1, 70 less each level. */
    public static long gravityMs(int level) {
        return Math.max(100L, 800L - 70L * (Math.max(1, level) - 1));
    }

    /**
     * Whether a score is within range and reachable in the given run time.
     */
    public static boolean plausible(int score, long elapsedMs) {
        if (score < 0 || score > MAX_SCORE) {
            return false;
        }
        return score <= FLAT_ALLOWANCE + elapsedMs / 1000.0 * MAX_POINTS_PER_SECOND;
    }
}
