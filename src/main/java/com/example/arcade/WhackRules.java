package com.example.arcade;

/**
 * Mob kinds, points, pop timing and the score plausibility check for the Mob Whack cabinet
 * game (the in-world Silverfish Smash is {@link WhackManager}).
 */
public final class WhackRules {
    public static final String GAME_ID = "mob_whack";

    /** Holes in a GRID x GRID square. */
    public static final int GRID = 3;
    /** A run lasts this long. */
    public static final long GAME_MS = 30_000;

    public static final int ZOMBIE = 0, SKELETON = 1, CREEPER = 2, PIGLIN = 3;
    /** Points per whack, by kind. */
    public static final int[] POINTS = {10, 20, 30, 50};
    /** Points lost for a whack on an empty hole. */
    public static final int MISS = 5;

    /** Well above a run that whacks every mob (about 1300). */
    public static final int MAX_SCORE = 2000;
    /** The run's length, less a little slack for the clocks of client and server. */
    public static final long MIN_RUN_MS = GAME_MS - 500;

    private WhackRules() {}

    /** The kind for a random {@code roll} in 0-99: half zombies, then skeletons, creepers, a rare piglin. */
    public static int kindFor(int roll) {
        return roll < 50 ? ZOMBIE : roll < 80 ? SKELETON : roll < 95 ? CREEPER : PIGLIN;
    }

    public static int points(int kind) {
        return POINTS[Math.max(0, Math.min(POINTS.length - 1, kind))];
    }

    /** Time to the next pop: 550 ms at the start down to 300 ms at the end. */
    public static long spawnMs(double elapsedMs) {
        return Math.round(550 - 250 * Math.min(1, elapsedMs / GAME_MS));
    }

    /** How long a mob stays up: 1100 ms down to 650 ms; piglins hide faster. */
    public static long upMs(double elapsedMs, int kind) {
        long up = Math.round(1100 - 450 * Math.min(1, elapsedMs / GAME_MS));
        return kind == PIGLIN ? up * 7 / 10 : up;
    }

    /** A score is trusted if it lies in 0-MAX_SCORE and the run lasted its full length. */
    public static boolean plausible(int score, long elapsedMs) {
        return score >= 0 && score <= MAX_SCORE && elapsedMs >= MIN_RUN_MS;
    }
}
