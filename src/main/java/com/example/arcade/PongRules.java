package com.example.arcade;

/**
 * Field, paddle and pearl physics, scoring and the score plausibility check for Pearl Pong.
 * Pure, in field units and seconds, so a server-side match can step the same game.
 */
public final class PongRules {
    public static final String GAME_ID = "pearl_pong";

    /** Field size; side 0 guards the left goal line, side 1 the right. */
    public static final float FIELD_W = 200f;
    public static final float FIELD_H = 150f;
    /** Paddle size, distance from the goal line and speed; the machine's paddle is slower. */
    public static final float PADDLE_W = 4f, PADDLE_H = 28f, PADDLE_INSET = 8f;
    public static final float PADDLE_SPEED = 150f, AI_SPEED = 105f;
    /** Pearl size, serve speed, speed-up per paddle hit and top speed. */
    public static final float BALL = 4f, BALL_START_SPEED = 100f, SPEED_UP = 1.06f, BALL_MAX_SPEED = 240f;
    /** Steepest rebound, off a paddle's very edge (radians from straight across). */
    public static final float MAX_ANGLE = (float) Math.toRadians(60);
    public static final long SERVE_MS = 900;

    /** First to this many goals wins the match. */
    public static final int WIN_GOALS = 5;
    /** Points for a return, a goal, the win, and winning without conceding a goal. */
    public static final int RETURN = 10, GOAL = 100, WIN = 500, FLAWLESS = 350;

    public static final int MAX_SCORE = 100_000;
    public static final int FLAT_ALLOWANCE = 150;
    /** A flawless win (1350) takes five serves of at least 1.8 s each. */
    public static final double MAX_POINTS_PER_SECOND = 150.0;

    private PongRules() {}

    /** Left x of a side's paddle. */
    public static float paddleX(int side) {
        return side == 0 ? PADDLE_INSET : FIELD_W - PADDLE_INSET - PADDLE_W;
    }

    /** Keeps a paddle's top edge inside the field. */
    public static float clampPaddle(float top) {
        return Math.max(0f, Math.min(FIELD_H - PADDLE_H, top));
    }

    /** Rebound angle for a pearl centred at {@code ballY} hitting a paddle whose top is {@code paddleTop}. */
    public static float reboundAngle(float ballY, float paddleTop) {
        float offset = (ballY - (paddleTop + PADDLE_H / 2f)) / (PADDLE_H / 2f + BALL / 2f);
        return Math.max(-1f, Math.min(1f, offset)) * MAX_ANGLE;
    }

    /** Pearl speed after a paddle hit. */
    public static float nextSpeed(float speed) {
        return Math.min(BALL_MAX_SPEED, speed * SPEED_UP);
    }

    /** Whether a score is within range and reachable in the given run time. */
    public static boolean plausible(int score, long elapsedMs) {
        if (score < 0 || score > MAX_SCORE) return false;
        return score <= FLAT_ALLOWANCE + elapsedMs / 1000.0 * MAX_POINTS_PER_SECOND;
    }
}
