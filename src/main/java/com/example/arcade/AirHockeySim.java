package com.example.arcade;

import java.util.Random;

/**
 * The physics of one air hockey table: a puck, two mallets and the walls, in table
 * coordinates. {@code x} runs across the table ({@code +/-}{@link #HALF_WIDTH}), {@code z}
 * along it ({@code +/-}{@link #HALF_LENGTH}); side 0 (red) defends the goal at {@code -z}, side
 * 1 (blue) the goal at {@code +z}. Speeds are in blocks per tick.
 *
 * <p>Fully deterministic: the same targets give the same table. Only {@link #faceOff} draws
 * from the random it is handed.
 */
public final class AirHockeySim {

    /** Half the playfield's width, across. */
    public static final double HALF_WIDTH = 0.875;
    /** Half the playfield's length, from the centre line to a goal line. */
    public static final double HALF_LENGTH = 1.375;
    public static final double PUCK_RADIUS = 0.08;
    public static final double MALLET_RADIUS = 0.11;
    /** Half the width of a goal mouth. */
    public static final double GOAL_HALF_WIDTH = 0.29;
    /** How far from the centre line a mallet rests. */
    public static final double HOME = 1.05;
    /** Where a served puck starts, from the centre line. */
    public static final double SERVE_DEPTH = 0.45;

    /** Sub-steps per tick, so a fast puck cannot pass through a mallet. */
    private static final int SUBSTEPS = 8;

    /**
     * The table's physics.
     *
     * @param friction     the share of its speed the puck keeps each tick
     * @param maxPuckSpeed the fastest the puck ever goes
     * @param wallBounce   the share of its speed the puck keeps off a wall
     * @param malletBounce how much a mallet's hit bounces (0 = dead, 1 = fully elastic)
     * @param serveSpeed   the speed of a served puck
     */
    public record Params(double friction, double maxPuckSpeed, double wallBounce, double malletBounce,
                         double serveSpeed) {}

    /**
     * How one CPU difficulty plays.
     *
     * @param strike        how far past the puck the CPU drives its mallet when it shoots
     * @param reactionTicks ticks between the CPU's looks at the puck
     * @param aimError      the spread of its aim, across the table
     * @param maxSpeed      the fastest its mallet moves
     * @param guard         how far in front of its goal line it waits on defence
     * @param shots         the shots it knows beyond the straight one (1 adds the bank off a
     *                      side wall, 2 the shot at a goal post)
     */
    public record AiParams(double strike, int reactionTicks, double aimError, double maxSpeed, double guard,
                           int shots) {}

    private final Params params;

    public double px, pz, vx, vz;
    /** Mallet positions by side. */
    public final double[] mx = new double[2];
    public final double[] mz = new double[2];

    /** Mallet hits and wall bounces during the last {@link #step}. */
    public int malletHits, wallHits;
    /** The hardest mallet hit during the last step: the closing speed, blocks per tick. */
    public double hitStrength;

    public AirHockeySim(Params params) {
        this.params = params;
        resetMallets();
    }

    /** The {@code z} a side's mallet rests at. */
    public static double home(int side) {
        return sign(side) * HOME;
    }

    /** {@code -1} for side 0 (its half is {@code z < 0}), {@code +1} for side 1. */
    public static double sign(int side) {
        return side == 0 ? -1 : 1;
    }

    /** Both mallets back on their home spots. */
    public void resetMallets() {
        for (int s = 0; s < 2; s++) {
            mx[s] = 0;
            mz[s] = home(s);
        }
    }

    /**
     * Serves from {@code side}: the puck starts in that side's half, on the centre of the
     * table, and slides toward the far goal.
     */
    public void serve(int side) {
        px = 0;
        pz = sign(side) * SERVE_DEPTH;
        vx = 0;
        vz = -sign(side) * params.serveSpeed();
    }

    /** The opening face-off: the puck at the centre, pushed toward a random side. */
    public void faceOff(Random random) {
        px = 0;
        pz = 0;
        double angle = (random.nextDouble() - 0.5) * Math.toRadians(70);
        double speed = params.serveSpeed() * 2;
        double dir = random.nextBoolean() ? 1 : -1;
        vx = Math.sin(angle) * speed;
        vz = Math.cos(angle) * speed * dir;
    }

    /**
     * One tick: each mallet moves toward its target at no more than its top speed, staying in
     * its own half; then, if {@code live}, the puck moves, bounces off mallets and walls and may
     * score.
     *
     * @return the side that scored, or {@code -1}
     */
    public int step(double[] tx, double[] tz, double[] maxSpeed, boolean live) {
        malletHits = 0;
        wallHits = 0;
        hitStrength = 0;

        /* Each mallet's move this tick, clamped to its half. */
        double[] dx = new double[2];
        double[] dz = new double[2];
        for (int s = 0; s < 2; s++) {
            double gx = clampMalletX(tx[s]);
            double gz = clampMalletZ(s, tz[s]);
            double ox = gx - mx[s];
            double oz = gz - mz[s];
            double len = Math.sqrt(ox * ox + oz * oz);
            double max = Math.max(0, maxSpeed[s]);
            if (len > max && len > 0) {
                ox *= max / len;
                oz *= max / len;
            }
            dx[s] = ox;
            dz[s] = oz;
        }

        if (!live) {
            for (int s = 0; s < 2; s++) {
                mx[s] += dx[s];
                mz[s] += dz[s];
            }
            return -1;
        }

        for (int i = 0; i < SUBSTEPS; i++) {
            for (int s = 0; s < 2; s++) {
                mx[s] += dx[s] / SUBSTEPS;
                mz[s] += dz[s] / SUBSTEPS;
            }
            px += vx / SUBSTEPS;
            pz += vz / SUBSTEPS;

            for (int s = 0; s < 2; s++)
                collide(s, dx[s], dz[s]);

            int scored = walls();
            if (scored >= 0)
                return scored;
        }

        vx *= params.friction();
        vz *= params.friction();
        return -1;
    }

    /** Puck against one mallet that moved {@code (mvx, mvz)} this tick. */
    private void collide(int s, double mvx, double mvz) {
        double nx = px - mx[s];
        double nz = pz - mz[s];
        double dist = Math.sqrt(nx * nx + nz * nz);
        double reach = PUCK_RADIUS + MALLET_RADIUS;
        if (dist >= reach)
            return;
        if (dist < 1e-9) {
            /* Dead centre: push it toward the far goal. */
            nx = 0;
            nz = -sign(s);
            dist = 1;
        }
        nx /= dist;
        nz /= dist;
        /* Out of the mallet. */
        px = mx[s] + nx * reach;
        pz = mz[s] + nz * reach;
        /* Bounce off the moving mallet. */
        double closing = (vx - mvx) * nx + (vz - mvz) * nz;
        if (closing < 0) {
            double k = (1 + params.malletBounce()) * closing;
            vx -= k * nx;
            vz -= k * nz;
            malletHits++;
            hitStrength = Math.max(hitStrength, -closing);
            double speed = Math.sqrt(vx * vx + vz * vz);
            if (speed > params.maxPuckSpeed()) {
                vx *= params.maxPuckSpeed() / speed;
                vz *= params.maxPuckSpeed() / speed;
            }
        }
    }

    /**
     * Side walls and end walls; the goal mouths are open.
     *
     * @return the side that scored, or {@code -1}
     */
    private int walls() {
        double xLimit = HALF_WIDTH - PUCK_RADIUS;
        if (px > xLimit) {
            px = 2 * xLimit - px;
            vx = -Math.abs(vx) * params.wallBounce();
            wallHits++;
        } else if (px < -xLimit) {
            px = -2 * xLimit - px;
            vx = Math.abs(vx) * params.wallBounce();
            wallHits++;
        }

        boolean mouth = Math.abs(px) < GOAL_HALF_WIDTH;
        if (mouth) {
            /* Over the line into side 1's goal: side 0 scored, and the other way round. */
            if (pz > HALF_LENGTH)
                return 0;
            if (pz < -HALF_LENGTH)
                return 1;
            return -1;
        }
        double zLimit = HALF_LENGTH - PUCK_RADIUS;
        if (pz > zLimit) {
            pz = 2 * zLimit - pz;
            vz = -Math.abs(vz) * params.wallBounce();
            wallHits++;
        } else if (pz < -zLimit) {
            pz = -2 * zLimit - pz;
            vz = Math.abs(vz) * params.wallBounce();
            wallHits++;
        }
        return -1;
    }

    /** The nearest point to {@code (x, z)} that {@code side}'s mallet can reach: on the table, in its own half. */
    public static double[] clampMallet(int side, double x, double z) {
        return new double[] { clampMalletX(x), clampMalletZ(side, z) };
    }

    private static double clampMalletX(double x) {
        double lim = HALF_WIDTH - MALLET_RADIUS;
        return Math.max(-lim, Math.min(lim, x));
    }

    /** A mallet stays in its own half, up to the centre line. */
    private static double clampMalletZ(int side, double z) {
        double depth = Math.max(0, Math.min(HALF_LENGTH - MALLET_RADIUS, z * sign(side)));
        return depth * sign(side);
    }

    /* =======================================================================
     * The CPU.
     * ======================================================================= */

    /**
     * Where the CPU playing {@code side} sends its mallet, from what it last saw of the puck.
     * With the puck in its own half it shoots: it gets behind the puck on the line to its aim
     * point and drives through it; otherwise it guards its goal, heading for where an incoming
     * puck will cross its guard line.
     *
     * @param noise its aim error for this look, across the table
     * @param shot  a number in {@code [0, 1)} that picks the shot it tries
     * @return {@code {x, z}}
     */
    public static double[] aiTarget(int side, AiParams ai, double seenX, double seenZ, double seenVX, double seenVZ,
                                    double malletX, double malletZ, double noise, double shot) {
        double s = sign(side);
        double guardZ = s * (HALF_LENGTH - ai.guard());

        if (seenZ * s > 0) {
            /* Look ahead for as long as the mallet takes to get there. */
            double reachTicks = Math.min(12, Math.hypot(seenX - malletX, seenZ - malletZ)
                    / Math.max(0.01, ai.maxSpeed()));
            double[] p = predict(seenX, seenZ, seenVX, seenVZ, reachTicks);

            double gx = shotX(ai, shot);
            double gz = -s * HALF_LENGTH;
            double dx = gx - p[0];
            double dz = gz - p[1];
            double len = Math.max(1e-6, Math.hypot(dx, dz));
            dx /= len;
            dz /= len;

            /* How far the mallet is ahead of the puck along the shot. */
            double ahead = (malletX - p[0]) * dx + (malletZ - p[1]) * dz;
            double back = PUCK_RADIUS + MALLET_RADIUS + 0.06;
            if (ahead < -PUCK_RADIUS) {
                /* Behind it: drive through. */
                return new double[] { p[0] + dx * ai.strike() + noise, p[1] + dz * ai.strike() };
            }
            /* In front of it: step round to the side, then behind. */
            double lateral = (malletX - p[0]) * -dz + (malletZ - p[1]) * dx;
            if (Math.abs(lateral) < back) {
                double w = lateral >= 0 ? 1 : -1;
                return new double[] { p[0] - dz * back * w - dx * back * 0.5,
                        p[1] + dx * back * w - dz * back * 0.5 };
            }
            return new double[] { p[0] - dx * back + noise, p[1] - dz * back };
        }

        /* Defence: head for where an incoming puck crosses the guard line. */
        double x = seenX * 0.5;
        if (seenVZ * s > 1e-4) {
            double t = (guardZ - seenZ) / seenVZ;
            x = predict(seenX, seenZ, seenVX, seenVZ, t)[0];
        }
        return new double[] { x + noise, guardZ };
    }

    /** The point on the far goal line a shot aims at ({@code x}, beyond the wall for a bank). */
    private static double shotX(AiParams ai, double shot) {
        int kinds = Math.max(0, ai.shots()) + 1;
        double scaled = Math.max(0, Math.min(0.999999, shot)) * kinds;
        int kind = (int) scaled;
        double hand = scaled - kind < 0.5 ? -1 : 1;
        return switch (kind) {
            case 0 -> 0;
            /* The goal mirrored in a side wall: a bank shot. */
            case 1 -> hand * 2 * (HALF_WIDTH - PUCK_RADIUS);
            default -> hand * (GOAL_HALF_WIDTH - PUCK_RADIUS);
        };
    }

    /** Where the puck will be after {@code ticks}, folded off the side walls (no friction). */
    private static double[] predict(double x, double z, double vx, double vz, double ticks) {
        double lim = HALF_WIDTH - PUCK_RADIUS;
        double fx = x + vx * ticks;
        double span = 4 * lim;
        double u = ((fx + lim) % span + span) % span;
        fx = u <= 2 * lim ? u - lim : 3 * lim - u;
        double fz = Math.max(-HALF_LENGTH, Math.min(HALF_LENGTH, z + vz * ticks));
        return new double[] { fx, fz };
    }
}
