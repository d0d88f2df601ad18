package com.example.arcade;

/**
 * Waves, shells, duck flight and the score plausibility check for Duck Hunt.
 */
public final class DuckHuntRules {
    public static final String GAME_ID = "duck_hunt";

    public static final int WAVES = 10;
    public static final int DUCKS_PER_WAVE = 2;
    /** Shots per wave; when they run out the ducks still flying get away. */
    public static final int SHELLS = 3;

    /** A duck is worth DUCK_POINTS plus WAVE_BONUS for each wave before its own. */
    public static final int DUCK_POINTS = 100;
    public static final int WAVE_BONUS = 10;
    /** Every duck shot: 2900. */
    public static final int MAX_SCORE = DUCKS_PER_WAVE * (WAVES * DUCK_POINTS + WAVE_BONUS * WAVES * (WAVES - 1) / 2);

    /** A shot this close (field pixels) to a duck's centre hits it. */
    public static final float HIT_RADIUS = 8f;
    /** Pause before each wave's ducks take off. */
    public static final long INTRO_MS = 700;
    /** Every wave waits out its intro. */
    public static final long MIN_RUN_MS = WAVES * INTRO_MS;

    private DuckHuntRules() {}

    /** Points for a duck shot in wave {@code wave} (0-based). */
    public static int points(int wave) {
        return DUCK_POINTS + WAVE_BONUS * Math.max(0, wave);
    }

    /** Duck speed in field pixels per second. */
    public static double speed(int wave) {
        return 45 + 7 * Math.max(0, wave);
    }

    /** How long a duck flies before it escapes. */
    public static long flyMs(int wave) {
        return Math.max(3000, 6000 - 300L * Math.max(0, wave));
    }

    /** A score is trusted if it lies in 0-MAX_SCORE and the run lasted at least the minimum time. */
    public static boolean plausible(int score, long elapsedMs) {
        return score >= 0 && score <= MAX_SCORE && elapsedMs >= MIN_RUN_MS;
    }
}
