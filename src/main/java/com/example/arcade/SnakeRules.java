package com.example.arcade;

/**
 * Board, speed and scoring constants and the score plausibility check for Snake.
 */
public final class SnakeRules {
    public static final String GAME_ID = "snake";

    /** Board size in cells, and the snake's length at the start. */
    public static final int BOARD_W = 20, BOARD_H = 15;
    public static final int START_LENGTH = 3;

    /** Points for an apple and for a gold apple. */
    public static final int APPLE = 10;
    public static final int GOLD_APPLE = 30;

    /** Time between steps at the start, the speed-up per apple eaten, and the fastest step. */
    public static final long START_STEP_MS = 130;
    public static final long STEP_DECREASE_MS = 2;
    public static final long MIN_STEP_MS = 60;

    /** A board filled with gold apples: every free cell eaten once. */
    public static final int MAX_SCORE = (BOARD_W * BOARD_H - START_LENGTH) * GOLD_APPLE;

    /** Score allowed regardless of how long the run took (three quick gold apples). */
    public static final int FLAT_ALLOWANCE = 3 * GOLD_APPLE;
    /** Highest accepted scoring rate on top of the flat allowance. */
    public static final double MAX_POINTS_PER_SECOND = 100.0;

    private SnakeRules() {}

    /** Nanoseconds between two steps after {@code applesEaten} apples; faster as apples are eaten. */
    public static long stepIntervalNanos(int applesEaten) {
        long ms = Math.max(MIN_STEP_MS, START_STEP_MS - Math.max(0, applesEaten) * STEP_DECREASE_MS);
        return ms * 1_000_000L;
    }

    /** Whether a score is within range and reachable in the given run time. */
    public static boolean plausible(int score, long elapsedMs) {
        if (score < 0 || score > MAX_SCORE) {
            return false;
        }
        return score <= FLAT_ALLOWANCE + elapsedMs / 1000.0 * MAX_POINTS_PER_SECOND;
    }
}
