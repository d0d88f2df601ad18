package com.example.arcade;

/**
 * Round timing, reaction scoring and the score plausibility check for Reaction Rush.
 * A run's score is 1000 minus the average reaction time in milliseconds.
 */
public final class ReactionRules {
    public static final String GAME_ID = "reaction_rush";

    public static final int ROUNDS = 5;

    /** Random wait before the signal shows. */
    public static final long MIN_WAIT_MS = 800;
    public static final long MAX_WAIT_MS = 2200;
    /** A round with no reaction this long after the signal scores nothing. */
    public static final long TIMEOUT_MS = 1000;
    /** Pause on a round's result (also after a false start) before the next round. */
    public static final long RESULT_MS = 900;

    /** A reaction of {@code ms} scores {@code (SCALE_MS - ms) / ROUNDS}. */
    public static final int SCALE_MS = 1000;
    public static final int MAX_SCORE = SCALE_MS;

    /** Every round lasts at least the shortest wait (false starts pause longer). */
    public static final long MIN_RUN_MS = ROUNDS * MIN_WAIT_MS;

    private ReactionRules() {}

    /** Points for one round's reaction time; 0 at the timeout. */
    public static int points(long reactionMs) {
        return (int) Math.max(0, (SCALE_MS - Math.max(0, reactionMs)) / ROUNDS);
    }

    /** The wait before the signal for a random {@code roll} in [0, 1). */
    public static long waitMs(double roll) {
        return MIN_WAIT_MS + (long) (Math.max(0, Math.min(1, roll)) * (MAX_WAIT_MS - MIN_WAIT_MS));
    }

    /** A score is trusted if it lies in 0-1000 and the run lasted at least the minimum time. */
    public static boolean plausible(int score, long elapsedMs) {
        return score >= 0 && score <= MAX_SCORE && elapsedMs >= MIN_RUN_MS;
    }
}
