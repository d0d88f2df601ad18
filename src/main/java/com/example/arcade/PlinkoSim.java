package com.example.arcade;

/**
 * One Plinko ball on the 160 x 210 peg board, stepped at a fixed rate.
 *
 * <p>The server resolves a drop by stepping a fresh sim to the end ({@link #resolve}); the client
 * steps the same sim to animate the ball. Every bounce takes its jitter from the seed, and the
 * maths is plain double arithmetic with square roots only (no trigonometry), so both sides land
 * in the same slot.
 */
public final class PlinkoSim {
    /** Board size in peg units. */
    public static final double W = 160.0;
    public static final double H = 210.0;

    public static final double BALL_R = 3.0;
    public static final double PEG_R = 2.0;
    /** The half-round bumpers on the side walls, on every other row. */
    public static final double WALL_BUMPER_R = 6.0;

    public static final int ROWS = 13;
    public static final int MAX_PEGS = 12;

    /** Slot edges across the board: slot s spans EDGES[s] to EDGES[s + 1]. */
    public static final double[] EDGES = {0, 15, 25, 41, 49, 62, 76, 84, 98, 111, 119, 135, 145, 160};
    /** The narrow high-paying pockets, rimmed in gold. */
    public static final int[] CUP_SLOTS = {3, 6, 9};

    /** Where the slot dividers start, and the floor the ball lands on. */
    public static final double CUP_TOP = 178.0;
    public static final double FLOOR = 204.0;

    private static final double ROW_TOP = 26.0;
    private static final double ROW_GAP = 12.0;
    private static final double PEG_LEFT = 16.0;
    private static final double PEG_SPACING = 128.0 / 11.0;
    private static final double DIVIDER_R = 1.0;
    private static final double START_Y = 6.0;

    /** Per step: gravity, the speed cap and how much of the normal speed a bounce keeps. */
    private static final double GRAVITY = 0.04;
    private static final double MAX_SPEED = 2.8;
    private static final double RESTITUTION = 0.5;
    /** Sideways kick (at most half of this either way) a fresh contact adds. */
    private static final double JITTER = 0.3;
    /** A ball still bouncing after this many steps is lost: slot -1. */
    private static final int MAX_STEPS = 6000;

    /** Ids for what the ball touched: pegs are row * 12 + i, the others below them. */
    private static final int WALL_BUMPER = -10;
    private static final int DIVIDER = -100;
    private static final int NOTHING = -1000;

    public boolean done;
    public double x;
    public double y;
    public double vx;
    public double vy;
    /** Pegs and wall bumpers struck so far. */
    public int pegHits;
    /** The last peg struck (row * 12 + i), or -1 after a wall bumper. */
    public int lastPeg = -1;
    public double lastPegX;
    public double lastPegY;
    /** The slot landed in, -1 until done (and for a lost ball). */
    public int slot = -1;

    private long rng;
    private int steps;
    private int pocket = -1;
    private int touching = NOTHING;
    private int touchingNow;

    public PlinkoSim(double x, long seed) {
        this.x = Math.max(BALL_R, Math.min(W - BALL_R, x));
        this.y = START_Y;
        this.rng = seed;
        this.vx = (nextDouble() - 0.5) * 0.02;
    }

    /** The slot a ball dropped at x with this seed lands in: a fresh sim stepped to the end. */
    public static int resolve(double x, long seed) {
        PlinkoSim sim = new PlinkoSim(x, seed);
        while (!sim.done) {
            sim.step();
        }
        return sim.slot;
    }

    public static double pegY(int row) {
        return ROW_TOP + row * ROW_GAP;
    }

    /** Odd rows (the ones with wall bumpers) hold 12 pegs, even rows 11 set between them. */
    public static int pegCount(int row) {
        return row % 2 == 1 ? MAX_PEGS : MAX_PEGS - 1;
    }

    public static double pegX(int row, int i) {
        return PEG_LEFT + (row % 2 == 1 ? 0.0 : PEG_SPACING / 2.0) + i * PEG_SPACING;
    }

    /** The slot under x, 0..12. */
    public static int slotAt(double x) {
        for (int s = 0; s < EDGES.length - 2; s++) {
            if (x < EDGES[s + 1]) {
                return s;
            }
        }
        return EDGES.length - 2;
    }

    /** Moves the ball one step: gravity, pegs, wall bumpers, side walls, then the slots. */
    public void step() {
        if (done) {
            return;
        }
        steps++;
        vy += GRAVITY;
        double speed = Math.sqrt(vx * vx + vy * vy);
        if (speed > MAX_SPEED) {
            vx = vx / speed * MAX_SPEED;
            vy = vy / speed * MAX_SPEED;
        }
        x += vx;
        y += vy;
        touchingNow = NOTHING;

        for (int r = 0; r < ROWS; r++) {
            double py = pegY(r);
            if (Math.abs(py - y) > BALL_R + WALL_BUMPER_R) {
                continue;
            }
            for (int i = 0; i < pegCount(r); i++) {
                bounce(pegX(r, i), py, PEG_R, r * MAX_PEGS + i);
            }
            if (r % 2 == 1) {
                bounce(0.0, py, WALL_BUMPER_R, WALL_BUMPER);
                bounce(W, py, WALL_BUMPER_R, WALL_BUMPER);
            }
        }

        if (x < BALL_R) {
            x = BALL_R;
            vx = Math.abs(vx) * RESTITUTION;
        } else if (x > W - BALL_R) {
            x = W - BALL_R;
            vx = -Math.abs(vx) * RESTITUTION;
        }

        if (pocket < 0) {
            for (int e = 1; e < EDGES.length - 1; e++) {
                bounce(EDGES[e], CUP_TOP, DIVIDER_R, DIVIDER - e);
            }
            if (y >= CUP_TOP) {
                pocket = slotAt(x);
            }
        }
        if (pocket >= 0) {
            double lo = EDGES[pocket] + DIVIDER_R + BALL_R;
            double hi = EDGES[pocket + 1] - DIVIDER_R - BALL_R;
            if (lo >= hi) {
                x = (EDGES[pocket] + EDGES[pocket + 1]) / 2.0;
                vx = 0.0;
            } else if (x < lo) {
                x = lo;
                vx = Math.abs(vx) * RESTITUTION;
            } else if (x > hi) {
                x = hi;
                vx = -Math.abs(vx) * RESTITUTION;
            }
            if (y >= FLOOR - BALL_R) {
                y = FLOOR - BALL_R;
                slot = pocket;
                done = true;
            }
        }
        touching = touchingNow;

        if (!done && steps >= MAX_STEPS) {
            slot = -1;
            done = true;
        }
    }

    /** Pushes the ball out of a round obstacle and reflects it; a fresh contact jitters it and counts. */
    private void bounce(double cx, double cy, double radius, int id) {
        double dx = x - cx;
        double dy = y - cy;
        double min = BALL_R + radius;
        double d2 = dx * dx + dy * dy;
        if (d2 >= min * min) {
            return;
        }
        double nx = 0.0;
        double ny = -1.0;
        if (d2 > 1e-12) {
            double d = Math.sqrt(d2);
            nx = dx / d;
            ny = dy / d;
        }
        x = cx + nx * min;
        y = cy + ny * min;
        double vn = vx * nx + vy * ny;
        if (vn < 0.0) {
            vx -= (1.0 + RESTITUTION) * vn * nx;
            vy -= (1.0 + RESTITUTION) * vn * ny;
        }
        touchingNow = id;
        if (id != touching) {
            vx += (nextDouble() - 0.5) * JITTER;
            if (id > DIVIDER) {
                pegHits++;
                lastPeg = id >= 0 ? id : -1;
                lastPegX = cx;
                lastPegY = cy;
            }
        }
    }

    /** SplitMix64 over the seed: the only source of randomness. */
    private double nextDouble() {
        rng += 0x9E3779B97F4A7C15L;
        long z = rng;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z = z ^ (z >>> 31);
        return (z >>> 11) * 0x1.0p-53;
    }
}
