package com.example.arcade;

/**
 * One skee-ball roll, stepped once a tick. Deterministic from the launch power (0 to 1) and aim
 * (degrees, + to the bowler's right), so the server and every client replay the same path from
 * the two numbers alone.
 *
 * <p>Lane coordinates (see {@link com.example.block.SkeeBallBlock}): {@code a} down the lane from
 * the centre of the START block, {@code c} across toward the bowler's right, {@code y} up from the
 * lane's floor (the ball's centre). The ball rolls up the lane ({@link Phase#ROLL}), leaves the
 * ramp ({@link Phase#AIR}), may bounce off the back board, lands on the target board and drops
 * into the pocket under it ({@link Phase#SINK}), then is {@link Phase#DONE}. A ball too weak to
 * clear the ramp rolls back into the gutter and scores 0.
 */
public final class SkeeBallSim {

    public enum Phase { ROLL, AIR, SINK, DONE }

    /** The ball's radius. */
    public static final double RADIUS = 0.09;
    /** Height of the lane's surface. */
    public static final double SURFACE_Y = 2 / 16.0;
    /** The ball's centre rolling on the lane. */
    public static final double ROLL_Y = SURFACE_Y + RADIUS;
    /** The side rails: the ball's centre stays within this of the centre line. */
    public static final double RAIL_C = 0.4 - RADIUS;
    /** Where the ramp starts and where its lip is, down the lane. */
    public static final double RAMP_START = 1.6;
    public static final double RAMP_END = 2.0;
    /** How much the ramp rises per block. */
    public static final double RAMP_SLOPE = 0.75;
    /** The back board, down the lane. */
    public static final double BACK_A = 3.4;
    /** Height of the ball's centre resting on the target board. */
    public static final double BOARD_Y = ROLL_Y + 0.22;
    /** The centre of the rings (the 50), down the lane. */
    public static final double BULL_A = 2.8;
    /** Ring width: 50, 40, 30 and 20 out from the centre, 10 beyond. */
    public static final double RING = 0.07;
    /** The two 100 pockets sit in the back corners. */
    public static final double CORNER_A = 3.18;
    public static final double CORNER_C = 0.17;

    /** The power that lands a straight ball in the 50, and the one that reaches a 100 pocket (aimed ~4 degrees). */
    public static final float BULL_POWER = 0.35f;
    public static final float POCKET_POWER = 0.72f;

    private static final double FRICTION = 0.0008;
    private static final double RAMP_DRAG = 0.0043;
    private static final double GRAVITY = 0.02;
    /** The ramp's kick: every ball leaves the lip rising this fast, whatever its speed. */
    private static final double LAUNCH_VY = 0.06;
    private static final double SINK_SPEED = 0.04;
    private static final int SINK_TICKS = 5;
    /** A roll never lasts longer than this (ticks). */
    private static final int MAX_TICKS = 400;

    public double a;
    public double c;
    public double y = ROLL_Y;
    /** Velocity down the lane, across it, and up (blocks a tick). */
    public double va;
    public double vc;
    public double vy;
    public Phase phase = Phase.ROLL;

    /** Events of the last step. */
    public boolean evLaunch;
    public boolean evRail;
    public boolean evBack;
    public boolean evLand;

    private int pocket;
    private int ticks;
    private int sinkTicks;

    public SkeeBallSim(float power, float aim) {
        double p = Math.max(0, Math.min(1, power));
        double deg = Math.max(-ArcadeEconomy.SKEE_MAX_AIM_DEG, Math.min(ArcadeEconomy.SKEE_MAX_AIM_DEG, aim));
        double speed = ArcadeEconomy.SKEE_MIN_SPEED + p * (ArcadeEconomy.SKEE_MAX_SPEED - ArcadeEconomy.SKEE_MIN_SPEED);
        double rad = Math.toRadians(deg);
        this.va = speed * Math.cos(rad);
        this.vc = speed * Math.sin(rad);
    }

    public void clearEvents() {
        evLaunch = false;
        evRail = false;
        evBack = false;
        evLand = false;
    }

    public boolean done() {
        return phase == Phase.DONE;
    }

    /** The points of the pocket the ball dropped into (0 = gutter); valid once it has landed. */
    public int pocket() {
        return pocket;
    }

    /** One tick of the roll. */
    public void step() {
        if (phase == Phase.DONE) return;
        ticks++;
        switch (phase) {
            case ROLL -> roll();
            case AIR -> fly();
            case SINK -> sink();
            default -> { }
        }
        if (ticks >= MAX_TICKS && phase != Phase.DONE) {
            phase = Phase.DONE;
        }
    }

    private void roll() {
        va -= a >= RAMP_START ? RAMP_DRAG : FRICTION;
        a += va;
        c += vc;
        rails();
        y = ROLL_Y + (a > RAMP_START ? Math.min(a, RAMP_END) - RAMP_START : 0) * RAMP_SLOPE;
        if (a >= RAMP_END) {
            phase = Phase.AIR;
            vy = LAUNCH_VY;
            evLaunch = true;
        } else if (va <= 0) {
            // Did not clear the ramp: back down into the gutter.
            pocket = 0;
            evLand = true;
            phase = Phase.SINK;
        }
    }

    private void fly() {
        a += va;
        c += vc;
        y += vy;
        vy -= GRAVITY;
        rails();
        if (a >= BACK_A - RADIUS && va > 0) {
            a = BACK_A - RADIUS;
            va = -va * ArcadeEconomy.SKEE_BACKBOARD_DAMP;
            evBack = true;
        }
        if (vy < 0 && y <= BOARD_Y) {
            y = BOARD_Y;
            pocket = pocketAt(a, c);
            evLand = true;
            phase = Phase.SINK;
        }
    }

    private void sink() {
        y -= SINK_SPEED;
        if (++sinkTicks >= SINK_TICKS) {
            phase = Phase.DONE;
        }
    }

    private void rails() {
        if (Math.abs(c) > RAIL_C) {
            c = Math.copySign(RAIL_C, c);
            vc = -vc * 0.5;
            va *= 0.97;
            evRail = true;
        }
    }

    /** The points of the pocket at a landing point on the target board. */
    public static int pocketAt(double a, double c) {
        if (a >= CORNER_A && Math.abs(c) >= CORNER_C) return 100;
        double r = Math.hypot(a - BULL_A, c);
        if (r < RING) return 50;
        if (r < 2 * RING) return 40;
        if (r < 3 * RING) return 30;
        if (r < 4 * RING) return 20;
        return 10;
    }
}
