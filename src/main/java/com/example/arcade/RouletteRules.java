package com.example.arcade;

/**
 * Single-zero roulette: the wheel, the colours and the 49 bet spots of the table.
 *
 * <p>Spots 0 to 36 are the numbers themselves. The outside bets follow: 37 red, 38 black,
 * 39 odd, 40 even, 41 low (1-18), 42 high (19-36), 43 to 45 the first, second and third dozen,
 * and 46 to 48 the columns (46 holds 1, 4, 7 ..., 47 holds 2, 5, 8 ..., 48 holds 3, 6, 9 ...).
 * Zero wins only its own number. Payouts include the stake.
 */
public final class RouletteRules {
    /** The 37 pockets in the order they sit round the wheel. */
    public static final int[] WHEEL = {
            0, 32, 15, 19, 4, 21, 2, 25, 17, 34, 6, 27, 13, 36, 11, 30, 8, 23, 10,
            5, 24, 16, 33, 1, 20, 14, 31, 9, 22, 18, 29, 7, 28, 12, 35, 3, 26
    };

    /** Spots on the table. */
    public static final int SPOTS = 49;

    public static final int RED = 37;
    public static final int BLACK = 38;
    public static final int ODD = 39;
    public static final int EVEN = 40;
    public static final int LOW = 41;
    public static final int HIGH = 42;
    public static final int FIRST_DOZEN = 43;
    public static final int FIRST_COLUMN = 46;

    private static final boolean[] REDS = new boolean[37];

    static {
        for (int n : new int[]{1, 3, 5, 7, 9, 12, 14, 16, 18, 19, 21, 23, 25, 27, 30, 32, 34, 36}) {
            REDS[n] = true;
        }
    }

    private RouletteRules() {}

    /** Index of number {@code n} round the wheel (its place in {@link #WHEEL}), or -1 for no number. */
    public static int pocket(int n) {
        for (int i = 0; i < WHEEL.length; i++) {
            if (WHEEL[i] == n) {
                return i;
            }
        }
        return -1;
    }

    /** Whether number {@code n} is red; zero and anything off the wheel are not. */
    public static boolean red(int n) {
        return n > 0 && n <= 36 && REDS[n];
    }

    /** Whether a bet on {@code spot} wins when the ball lands on number {@code n}. */
    public static boolean wins(int spot, int n) {
        if (n < 0 || n > 36) {
            return false;
        }
        if (spot < 37) {
            return spot == n;
        }
        if (n == 0) {
            return false;
        }
        return switch (spot) {
            case RED -> red(n);
            case BLACK -> !red(n);
            case ODD -> n % 2 == 1;
            case EVEN -> n % 2 == 0;
            case LOW -> n <= 18;
            case HIGH -> n >= 19;
            case 43, 44, 45 -> (n - 1) / 12 == spot - FIRST_DOZEN;
            case 46, 47, 48 -> (n - 1) % 3 == spot - FIRST_COLUMN;
            default -> false;
        };
    }

    /** What one chip on {@code spot} returns when it wins, stake included. */
    public static int pays(int spot) {
        if (spot < 37) {
            return ArcadeEconomy.ROULETTE_PAYS_NUMBER;
        }
        return spot < FIRST_DOZEN ? ArcadeEconomy.ROULETTE_PAYS_EVEN : ArcadeEconomy.ROULETTE_PAYS_DOZEN;
    }
}
