package com.example.arcade;

/**
 * Scoring, fuse timing and the score plausibility check for Creeper Defuse.
 */
public final class DefuseRules {
    public static final String GAME_ID = "creeper_defuse";

    /** Creepers pop up on a 3x3 grid of pads; three explosions end the run. */
    public static final int COLS = 3;
    public static final int ROWS = 3;
    public static final int LIVES = 3;

    /** Points for a defuse, plus up to {@link #FUSE_BONUS} more for the fuse still left. */
    public static final int DEFUSE = 50;
    public static final int FUSE_BONUS = 50;
    /** Points lost for snipping an empty pad. */
    public static final int MISS = 10;

    /** Fuse length and time between creepers shrink by 1 ms per {@link #RAMP_DIVISOR} ms of play. */
    public static final long FUSE_START_MS = 3200;
    public static final long FUSE_MIN_MS = 1200;
    public static final long SPAWN_START_MS = 1400;
    public static final long SPAWN_MIN_MS = 500;
    public static final long RAMP_DIVISOR = 60;

    public static final int MAX_SCORE = 200_000;
    /** Score allowed regardless of how long the run took. */
    public static final int FLAT_ALLOWANCE = 500;
    /** At most one best defuse per spawn interval: 100 points per 0.5 s, plus slack. */
    public static final double MAX_POINTS_PER_SECOND = 250.0;

    private DefuseRules() {}

    /** The fuse a creeper spawned after {@code playedMs} of play gets. */
    public static long fuseMs(long playedMs) {
        return Math.max(FUSE_MIN_MS, FUSE_START_MS - playedMs / RAMP_DIVISOR);
    }

    /** The wait before the next creeper after {@code playedMs} of play. */
    public static long spawnMs(long playedMs) {
        return Math.max(SPAWN_MIN_MS, SPAWN_START_MS - playedMs / RAMP_DIVISOR);
    }

    /** Points for a defuse with {@code fuseLeft} (0-1) of the fuse still burning. */
    public static int points(float fuseLeft) {
        return DEFUSE + Math.round(FUSE_BONUS * Math.max(0f, Math.min(1f, fuseLeft)));
    }

    /** Whether a score is within range and reachable in the given run time. */
    public static boolean plausible(int score, long elapsedMs) {
        if (score < 0 || score > MAX_SCORE) return false;
        return score <= FLAT_ALLOWANCE + elapsedMs / 1000.0 * MAX_POINTS_PER_SECOND;
    }
}
