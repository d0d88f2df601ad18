package com.example.arcade;

/**
 * The rules of Block Stacker, shared by the client screen and the server referee: how wide each
 * row is, where the sweeping row stands at a given time, what of a stopped row stays on the
 * tower, and how fast each row sweeps. Both sides compute the sweep from the run's seed, so the
 * server can check every stop the client reports.
 */
public final class StackerRules {
    /** The board: columns across and rows up. */
    public static final int COLS = ArcadeEconomy.STACKER_COLS;
    public static final int ROWS = ArcadeEconomy.STACKER_ROWS;

    private StackerRules() {}

    /**
     * Width of the sweeping row {@code row}: never wider than the row kept below it, and at most
     * 3 blocks, 2 from row 5 and 1 from row 10.
     */
    public static int width(int row, int prevWidth) {
        int cap = ArcadeEconomy.STACKER_START_WIDTH;
        if (row >= ArcadeEconomy.STACKER_ONE_WIDE_ROW) {
            cap = 1;
        } else if (row >= ArcadeEconomy.STACKER_TWO_WIDE_ROW) {
            cap = 2;
        }
        return Math.max(0, Math.min(cap, prevWidth));
    }

    /** Time for the sweep to move one column on {@code row}: 230 ms x 0.91^row, at least 55 ms. */
    public static int stepMs(int row) {
        double ms = ArcadeEconomy.STACKER_START_STEP_MS * Math.pow(ArcadeEconomy.STACKER_STEP_DECAY, row);
        return Math.max(ArcadeEconomy.STACKER_MIN_STEP_MS, (int) Math.round(ms));
    }

    /**
     * Where the sweep of {@code row} starts, in steps along its back-and-forth path: a
     * non-negative number drawn from the run's seed and the row.
     */
    public static int phase0(long seed, int row) {
        long h = seed * 0x9E3779B97F4A7C15L + (row + 1) * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        return (int) Math.floorMod(h, 2L * COLS);
    }

    /**
     * Left column of a {@code width}-wide row {@code row} that has swept for {@code tMs}: it
     * steps one column every {@link #stepMs} and bounces between the board's edges.
     */
    public static int leftAt(long seed, int row, int width, long tMs) {
        int span = COLS - width;
        if (span <= 0) {
            return 0;
        }
        long steps = phase0(seed, row) + Math.max(0L, tMs) / stepMs(row);
        int p = (int) (steps % (2L * span));
        return p <= span ? p : 2 * span - p;
    }

    /**
     * What stays of a row stopped at {@code left} ({@code w} wide) over the row below it at
     * {@code prevLeft} ({@code prevW} wide): {keptLeft, keptWidth}; a width of 0 is a miss.
     */
    public static int[] overlap(int left, int w, int prevLeft, int prevW) {
        int lo = Math.max(left, prevLeft);
        int hi = Math.min(left + w, prevLeft + prevW);
        return hi > lo ? new int[] {lo, hi - lo} : new int[] {left, 0};
    }

    /** The score of a tower {@code rows} high. */
    public static int score(int rows) {
        return rows * 1000;
    }
}
