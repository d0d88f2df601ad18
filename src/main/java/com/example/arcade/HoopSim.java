package com.example.arcade;

/**
 * One basketball shot, stepped once a tick. Deterministic from the launch point, velocity and
 * the hoop's slide phase, so the server and every client replay the same path.
 *
 * <p>Machine coordinates (see {@link com.example.block.HoopShotBlock}): {@code a} forward from
 * the machine's bottom block toward the player, {@code c} across toward the player's left (the
 * machine's right), {@code y} up from the floor, all for the ball's centre. The back board stands
 * at {@link #BOARD_A}, the rim hangs in front of it; a ball dropping through the rim scores (a
 * swish when it touched neither rim nor board), then falls through the net onto the return ramp.
 */
public final class HoopSim {

    /** The phase of a hoop that does not slide. */
    public static final long STILL = Long.MIN_VALUE / 4;

    public static final double RADIUS = 0.12;
    public static final double GRAVITY = 0.03;
    /** The back board's face, and its extent. */
    public static final double BOARD_A = -0.42;
    public static final double BOARD_Y0 = 1.55;
    public static final double BOARD_Y1 = 2.3;
    public static final double BOARD_HALF = 0.5;
    /** The rim: centre, radius and the thickness of its tube. */
    public static final double RIM_A = -0.12;
    public static final double RIM_Y = 1.8;
    public static final double RIM_R = 0.24;
    public static final double RIM_TUBE = 0.02;
    /** The ball return catches balls that come down this close to the machine. */
    public static final double RETURN_A = 1.2;
    public static final double RETURN_HALF = 0.6;

    private static final double RIM_BOUNCE = 0.5;
    private static final double BOARD_BOUNCE = 0.6;
    private static final double FLOOR_BOUNCE = 0.45;
    private static final int MAX_TICKS = 160;
    private static final int MAX_FLOOR_HITS = 3;

    public double a;
    public double y;
    public double c;
    public double va;
    public double vy;
    public double vc;

    /** Events of the last step. */
    public boolean evScore;
    public boolean evFirstFloor;
    public boolean evRim;
    public boolean evBoard;
    public boolean evNet;
    public boolean evFloor;

    public boolean done;
    /** The ball ended on the return ramp (rather than out on the floor). */
    public boolean returned;
    public boolean scored;
    public boolean touchedRim;
    public boolean touchedBoard;

    private final long phase;
    private int ticks;
    private int floorHits;

    public HoopSim(float px, float py, float pz, float vx, float vy, float vz, long phase) {
        this.a = px;
        this.y = py;
        this.c = pz;
        this.va = vx;
        this.vy = vy;
        this.vc = vz;
        this.phase = phase;
    }

    /** Whether it scored without touching the rim or the board. */
    public boolean swish() {
        return scored && !touchedRim && !touchedBoard;
    }

    /** The hoop's sideways offset at {@code phase} ticks into its slide (0 while it stands still). */
    public static double hoopOffset(long phase) {
        if (phase == STILL || phase < 0) return 0;
        return ArcadeEconomy.HOOP_SLIDE_AMPLITUDE
                * Math.sin(2 * Math.PI * phase / ArcadeEconomy.HOOP_SLIDE_PERIOD_TICKS);
    }

    /** The hoop's offset during this shot's current tick. */
    public double hoopC() {
        return phase == STILL ? 0 : hoopOffset(phase + ticks);
    }

    public void step() {
        evScore = false;
        evFirstFloor = false;
        evRim = false;
        evBoard = false;
        evNet = false;
        evFloor = false;
        if (done) return;
        ticks++;
        double hc = hoopC();
        double prevY = y;
        double prevA = a;
        vy -= GRAVITY;
        if (scored) {
            // The net slows the ball and lets it drop straight.
            va *= 0.6;
            vc *= 0.6;
            vy = Math.max(vy, -0.12);
        }
        a += va;
        y += vy;
        c += vc;

        // The back board.
        if (a - RADIUS < BOARD_A && prevA - RADIUS >= BOARD_A && va < 0 && y > BOARD_Y0 && y < BOARD_Y1 && Math.abs(c - hc) < BOARD_HALF) {
            a = BOARD_A + RADIUS;
            va = -va * BOARD_BOUNCE;
            evBoard = true;
            touchedBoard = true;
        }

        // The rim: the nearest point of the ring to the ball.
        double da = a - RIM_A;
        double dc = c - hc;
        double d = Math.hypot(da, dc);
        if (!scored && Math.abs(y - RIM_Y) < RADIUS + RIM_TUBE + 0.05) {
            double qa = RIM_A + (d < 1e-6 ? RIM_R : da / d * RIM_R);
            double qc = hc + (d < 1e-6 ? 0 : dc / d * RIM_R);
            double na = a - qa;
            double ny = y - RIM_Y;
            double nc = c - qc;
            double dist = Math.sqrt(na * na + ny * ny + nc * nc);
            if (dist < RADIUS + RIM_TUBE && dist > 1e-6) {
                na /= dist;
                ny /= dist;
                nc /= dist;
                double vn = va * na + vy * ny + vc * nc;
                if (vn < 0) {
                    double k = (1 + RIM_BOUNCE) * vn;
                    va -= k * na;
                    vy -= k * ny;
                    vc -= k * nc;
                    evRim = true;
                    touchedRim = true;
                }
                double push = RADIUS + RIM_TUBE - dist;
                a += na * push;
                y += ny * push;
                c += nc * push;
            }
        }

        // Through the hoop: crossing the rim's height going down, inside the ring.
        d = Math.hypot(a - RIM_A, c - hc);
        if (!scored && vy < 0 && prevY > RIM_Y && y <= RIM_Y && d < RIM_R - RIM_TUBE) {
            scored = true;
            evScore = true;
            evNet = true;
        }

        // The floor.
        if (y - RADIUS <= 0) {
            y = RADIUS;
            if (floorHits == 0) evFirstFloor = true;
            floorHits++;
            evFloor = true;
            vy = -vy * FLOOR_BOUNCE;
            va *= 0.7;
            vc *= 0.7;
            boolean onReturn = a < RETURN_A && Math.abs(c) < RETURN_HALF;
            if (onReturn || floorHits >= MAX_FLOOR_HITS || Math.abs(vy) < 0.03) {
                returned = onReturn;
                done = true;
            }
        }
        if (ticks >= MAX_TICKS) {
            done = true;
        }
    }
}
