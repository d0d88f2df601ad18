package com.example.arcade;

/**
 * Scoring rules for Block Slayer runs. Pure so it can be unit-tested.
 */
public final class BlockSlayerRules {

    /// Points per enemy kill, by enemy type.
    public static final int KILL_GRUNT = 100;
    public static final int KILL_BLAZE = 150;
    public static final int KILL_HOGLIN = 200;
    public static final int KILL_GHAST = 300;
    public static final int KILL_KNIGHT = 400;
    /** Points for killing the boss. */
    public static final int KILL_BOSS = 5000;

    public static final int SECRET = 500;
    public static final int LEVEL_CLEAR = 1000;
    public static final int ALL_KILLS = 1000;
    public static final int ALL_SECRETS = 500;
    public static final int TIME_BONUS = 1500;
    /// Bonus for finishing the dungeon.
    public static final int VICTORY = 5000;

    /** Seconds par per floor. A floor cleared at or under par scores
     *  the whole time bonus; every second over drains it linearly to
     *  zero at triple par. */
    public static final int[] PAR_SECONDS = {60, 90, 120, 150};

    public static final String GAME_ID = "block_slayer";

    /** Hard ceiling on any reported score. */
    public static final int MAX_SCORE = 250000;

    /** Ceiling on the earn rate, in points per second of elapsed time. */
    public static final double MAX_POINTS_PER_SECOND = 350.0;

    /** Flat allowance added on top of the earn-rate ceiling. */
    public static final int FLAT_ALLOWANCE = 12000;

    private BlockSlayerRules() {
    }

    /** Whether a reported score is possible at all: within the score
     *  ceiling and under the earn-rate ceiling for the elapsed time. */
    public static boolean plausible(int score, long elapsedMs) {
        if (score < 0 || score > MAX_SCORE) return false;
        // The allowance grows with time. For example, 60 s allows 12000 + 60 * 350 = 33000 points,
        // while MAX_SCORE still caps long runs.
        return score <= FLAT_ALLOWANCE + (elapsedMs / 1000.0) * MAX_POINTS_PER_SECOND;
    }

    /** The time bonus for clearing a floor: full inside par, then
     *  draining linearly over the next two pars. */
    public static int timeBonus(int floor, long floorMs) {
        // The floor is clamped to 0..3, so negative floors use the first par and floors past the
        // table reuse the last one.
        double par = PAR_SECONDS[Math.max(0, Math.min(PAR_SECONDS.length - 1, floor))];
        double seconds = floorMs / 1000.0;
        if (seconds <= par) return TIME_BONUS;
        // This is the fraction of the two extra pars used. For example, floor 0 (par 60) cleared
        // in 120 s gives 0.5, so the bonus is 750; at 180 s or more it is 0.
        double over = (seconds - par) / (par * 2.0);
        return (int) Math.max(0.0, TIME_BONUS * (1.0 - over));
    }
}
