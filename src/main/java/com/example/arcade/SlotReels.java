package com.example.arcade;

/**
 * The slot machine's reels and pay lines.
 *
 * <p>Each of the three reels is a strip of {@link #STOPS} symbols. There are six symbols,
 * numbered 0 to 5 as the reel texture stacks them, from the cherry (0) up to the seven (5),
 * in rising value. A reel resting on stop {@code s} shows {@code s - 1}, {@code s} and {@code s + 1}
 * in its three rows.
 *
 * <p>A line is scored left to right from the first reel: three of a symbol win kind
 * {@code 3 + symbol} (kind 8 is three sevens), otherwise a cherry on the first reel wins
 * kind 1 and cherries on the first two reels kind 2. Kind 0 is no win. Each kind pays
 * {@link ArcadeEconomy#SLOT_PAYS} tickets.
 */
public final class SlotReels {
    /** Stops on each reel strip. */
    public static final int STOPS = 24;

    public static final int CHERRY = 0;
    public static final int SEVEN = 5;

    /**
     * The pay lines, each as the row offset (-1 below, 0 middle, 1 above) it crosses on reels
     * 0, 1 and 2. A bet plays the first {@link #lines(int)} of them: the middle row, then the
     * top and bottom rows, then the two diagonals.
     */
    public static final int[][] LINES = {
            {0, 0, 0},
            {1, 1, 1},
            {-1, -1, -1},
            {1, 0, -1},
            {-1, 0, 1}
    };

    /**
     * The symbol strips. Each reel holds seven cherries, then six, five, three and two of
     * symbols 1 to 4, and a single seven, in its own order.
     */
    private static final int[][] STRIPS = {
            {0, 1, 2, 0, 3, 1, 0, 2, 4, 0, 1, 5, 0, 2, 1, 3, 0, 1, 2, 4, 0, 1, 3, 2},
            {1, 0, 3, 2, 0, 1, 4, 0, 2, 1, 0, 5, 2, 1, 0, 3, 1, 2, 0, 4, 1, 0, 2, 3},
            {2, 0, 1, 4, 0, 2, 1, 3, 0, 1, 5, 0, 2, 1, 0, 3, 2, 0, 1, 4, 2, 0, 1, 3}
    };

    private SlotReels() {}

    /** Pay lines played at a bet of 1, 2 or 3 (1, 3 or 5 lines); other bets are clamped. */
    public static int lines(int bet) {
        int b = Math.max(1, Math.min(ArcadeEconomy.SLOT_MAX_BET, bet));
        return ArcadeEconomy.SLOT_LINES[b - 1];
    }

    /** The symbol at position {@code idx} of a reel's strip; any int wraps round the strip. */
    public static int symbol(int reel, int idx) {
        return STRIPS[reel][Math.floorMod(idx, STOPS)];
    }

    /** Whether the first two reels, resting on these stops, show the same symbol on the middle row. */
    public static boolean tease(int s0, int s1) {
        return symbol(0, s0) == symbol(1, s1);
    }

    /** The win kind (0 to 8) on pay line {@code line} for reels resting on stops s0, s1 and s2. */
    public static int winOnLine(int s0, int s1, int s2, int line) {
        int[] rows = LINES[line];
        int a = symbol(0, s0 + rows[0]);
        int b = symbol(1, s1 + rows[1]);
        int c = symbol(2, s2 + rows[2]);
        if (a == b && b == c) {
            return 3 + a;
        }
        if (a == CHERRY && b == CHERRY) {
            return 2;
        }
        return a == CHERRY ? 1 : 0;
    }

    /** Tickets a line of this kind pays. */
    public static int pays(int kind) {
        return ArcadeEconomy.SLOT_PAYS[kind];
    }

    /** How many reels, from the first, a win of this kind covers: 0, 1, 2 or all 3. */
    public static int winReels(int kind) {
        return Math.min(3, kind);
    }
}
