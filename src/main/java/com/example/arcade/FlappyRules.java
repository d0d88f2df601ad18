package com.example.arcade;

/**
 * Flight physics, pillar layout and the score plausibility check for Flappy Phantom. One point
 * per gap passed.
 */
public final class FlappyRules {
    public static final String GAME_ID = "flappy_phantom";

    /** Field size and the phantom's fixed x and hitbox. */
    public static final float FIELD_W = 220f, FIELD_H = 150f;
    public static final float PHANTOM_X = 50f, PHANTOM_W = 12f, PHANTOM_H = 8f;
    /** Downward pull, the upward speed a flap sets and the fastest fall (units per second). */
    public static final float GRAVITY = 480f, FLAP_SPEED = -165f, MAX_FALL = 260f;

    /** Pillars scroll left at a steady speed, evenly spaced, each with one gap. */
    public static final float SCROLL_SPEED = 60f;
    public static final float PILLAR_W = 18f, PILLAR_SPACING = 95f;
    public static final float GAP = 50f, GAP_MARGIN = 16f;
    /** Where the first pillar starts, just off the right edge. */
    public static final float FIRST_PILLAR_X = FIELD_W + 20f;

    public static final int MAX_SCORE = 10_000;
    /** Gaps allowed regardless of how long the run took. */
    public static final int FLAT_ALLOWANCE = 2;
    /** Gaps come SCROLL_SPEED / PILLAR_SPACING (0.63) a second; a little slack on top. */
    public static final double MAX_POINTS_PER_SECOND = 0.8;

    private FlappyRules() {}

    /** Top of a pillar's gap for a roll {@code r} in [0, 1). */
    public static float gapTop(float r) {
        return GAP_MARGIN + r * (FIELD_H - GAP - 2 * GAP_MARGIN);
    }

    /** Whether the phantom, its top at {@code y}, touches a pillar at {@code pillarX} with this gap. */
    public static boolean hits(float y, float pillarX, float gapTop) {
        boolean across = PHANTOM_X + PHANTOM_W > pillarX && PHANTOM_X < pillarX + PILLAR_W;
        return across && (y < gapTop || y + PHANTOM_H > gapTop + GAP);
    }

    /** Whether a score is within range and reachable in the given run time. */
    public static boolean plausible(int score, long elapsedMs) {
        if (score < 0 || score > MAX_SCORE) return false;
        return score <= FLAT_ALLOWANCE + elapsedMs / 1000.0 * MAX_POINTS_PER_SECOND;
    }
}
