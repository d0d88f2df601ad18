/*
 * Simulates a pinball table in fixed time steps and keeps its score, lamps and modes. The screen
 * calls advance with frame time and feeds input through setFlipper, setPlunger and nudge. Each
 * step moves the flippers and plunger pull, moves or carries each ball, resolves ball contact,
 * removes drained balls and runs the timers. Collisions and sensors call rule methods (lane, shot,
 * portal, ramp, bankDone) that change lamps and score through add or addFlat, and each notable
 * moment is appended to the capped events list for the screen to read. A drained ball leads
 * through drained to endOfBall, the timed bonus count in countBonus, and then nextBall or game
 * over.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;

import java.util.ArrayList;
import java.util.List;

/**
 * The Creeper Pinball table: physics and rules, played in fixed 1/720 s steps.
 *
 * <p>The playfield is 220 x 415 units, y growing down the slope towards the drain. The arch
 * closes the top; the shooter lane runs up the right edge behind a one-way gate; the left and
 * right orbits, the nether portal and the minecart ramp are lanes up the sides; three creeper
 * bumpers sit under the T N T lanes; three ore drop targets guard the middle; two slingshots and
 * two flippers work the bottom, with an inlane and an outlane on each side.
 *
 * <p>Rules, as the display tells them: the T N T lanes raise the bonus multiplier; a bank of ores
 * lights a lock at the portal, and two locks start a three ball multiball where the portal and
 * ramp score jackpots and then the super jackpot; creeper hits light frenzy at the right orbit
 * (double scoring); the four shots light torches, and all four light the beacon and the extra
 * ball at the ramp. Three balls, a ball saver after each plunge, a skill shot lane and a tilt.
 */
public class PinballTable {
    public static final float WIDTH = 220f;
    public static final float HEIGHT = 415f;
    /**
     * At 720 steps a second, a ball at MAX_SPEED moves about 2.1 units a step, under half the ball
     * radius.
     */
    public static final float STEP = 1f / 720f;
    public static final float BALL_R = 6f;
    public static final int BALLS = 3;

    /**
     * Added to vy each step in units per second squared; positive because y grows towards the
     * drain.
     */
    private static final float GRAVITY = 600f;
    /**
     * moveBall scales velocity back to this length whenever gravity pushes it past the cap.
     */
    private static final float MAX_SPEED = 1500f;
    /**
     * Restitution factors: a ball meeting a wall at 100 units a second leaves at 40.
     */
    private static final float WALL_BOUNCE = 0.4f;
    private static final float FLIPPER_BOUNCE = 0.3f;
    private static final float BALL_BOUNCE = 0.9f;

    /** Flippers: length, rest and raised angles, swing speeds in radians a second. */
    public static final float FLIPPER_LENGTH = 33f;
    /**
     * Angles in radians with y down: at rest sin(0.52) puts the tip about 16.4 units below the
     * pivot, and raised it sits as far above. The 1.04 radian swing takes about 25 steps going up
     * at 30 rad/s and about 47 coming down at 16 rad/s.
     */
    public static final float FLIPPER_REST = 0.52f;
    public static final float FLIPPER_UP = -0.52f;
    private static final float FLIP_UP_SPEED = 30f;
    private static final float FLIP_DOWN_SPEED = 16f;
    /**
     * The flipper's collision surface tapers linearly from the pivot radius to the tip radius.
     */
    private static final float PIVOT_R = 6f;
    private static final float TIP_R = 3.8f;

    /** The plunger: the ball's rest, the lane's middle and the launch speeds. */
    public static final float PLUNGER_Y = 390f;
    public static final float LANE_X = 203f;
    /**
     * Launch speed is LAUNCH_MIN + LAUNCH_SPAN * pull, so a full pull, reached after PULL_TIME
     * seconds of holding, fires the ball up at 900 units a second.
     */
    private static final float LAUNCH_MIN = 600f;
    private static final float LAUNCH_SPAN = 300f;
    private static final float PULL_TIME = 1.5f;

    /**
     * A ball that is not in transit and passes this y is removed and handled by drained.
     */
    private static final float DRAIN_Y = 405f;
    private static final float SAVE_TIME = 10f;
    private static final float SKILL_TIME = 4f;
    private static final float FRENZY_TIME = 20f;
    private static final float COMBO_TIME = 4f;
    /**
     * Each nudge adds 1 to the tilt meter, which loses 0.5 a second. Nudges 1 s apart go 1, 0.5,
     * then 1.5, with no warning, while three quick nudges reach 3 and tilt.
     */
    private static final float TILT_AT = 3f;
    private static final float TILT_WARN_AT = 2f;
    private static final float TILT_DECAY = 0.5f;
    /**
     * The events list never grows past this; event drops the oldest entry first.
     */
    private static final int MAX_EVENTS = 512;

    /** Scores. */
    private static final long BUMPER_POINTS = 1_000;
    private static final long SLING_POINTS = 100;
    private static final long LANE_POINTS = 1_000;
    private static final long LANES_DONE_POINTS = 10_000;
    private static final long DROP_POINTS = 750;
    private static final long BANK_POINTS = 10_000;
    private static final long SPIN_POINTS = 100;
    private static final long ORBIT_POINTS = 5_000;
    private static final long RAMP_POINTS = 7_500;
    private static final long PORTAL_POINTS = 5_000;
    private static final long SKILL_POINTS = 50_000;
    private static final long BEACON_POINTS = 50_000;
    private static final long COMBO_POINTS = 5_000;
    /**
     * A combo pays COMBO_POINTS times the combo count capped here, so at most 25,000 before frenzy
     * doubling.
     */
    private static final int COMBO_MAX = 5;
    private static final long INLANE_POINTS = 1_000;
    private static final long OUTLANE_POINTS = 5_000;
    /**
     * growJackpot raises the jackpot value from its start but never above JACKPOT_MAX.
     */
    private static final long JACKPOT_START = 50_000;
    private static final long JACKPOT_MAX = 250_000;

    /** Every kind of moment the screen reacts to. */
    public enum EventType {
        BUMPER, SLING, FLIP, LANE, LANES_DONE, DROP, BANK, SPIN, ORBIT, RAMP, PORTAL,
        LOCK_LIT, LOCK, MULTIBALL, MULTIBALL_END, JACKPOT, SUPER_LIT, SUPER_JACKPOT,
        FRENZY_LIT, FRENZY, FRENZY_END, EXTRA_LIT, EXTRA_BALL, SHOOT_AGAIN, BEACON, COMBO,
        INLANE, OUTLANE, DRAIN, SAVED, TILT_WARN, TILT, BONUS_LINE, BALL_END, GAME_OVER,
        PLUNGE, SKILL, HIT, NUDGE, NEW_BALL, TRANSIT_OUT
    }

    /** Something that happened, where, and its points (or its count, index or strength). */
    public record Event(EventType type, float x, float y, long value) {}

    /** A round bumper. */
    public record Circle(int id, float x, float y, float r) {}

    /** A drop target across y = {@link #DROP_Y}. */
    public record Drop(float x0, float x1) {}

    /** A straight wall; kind says whether it kicks (sling), lets balls up only (gate) or is a drop. */
    public record Wall(float x0, float y0, float x1, float y1, int kind) {}

    /**
     * Values for Wall.kind. collideWall treats the two sling kinds as kicking faces and GATE as
     * solid from one side only.
     */
    public static final int WALL = 0;
    public static final int SLING_LEFT = 1;
    public static final int SLING_RIGHT = 2;
    public static final int GATE = 3;

    /**
     * A ball's position and velocity in table units; onPlunger pins it to the shooter lane, and
     * still counts seconds of near rest for searchIfStuck.
     */
    public static final class Ball {
        public float x;
        public float y;
        public float vx;
        public float vy;
        /** 0 on the table, 1 riding the portal, 2 riding the minecart ramp. */
        public int transit;
        /**
         * Seconds into the current transit; step calls leaveTransit once this reaches
         * transitLength, so a negative start holds the ball back, as startMultiball does for its
         * second ball.
         */
        public float transitT;
        /**
         * While set, step places the ball at the plunger spot and zeroes its velocity; launch
         * clears it.
         */
        boolean onPlunger;
        float still;

        Ball(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    public static final class Flipper {
        public final float px;
        public final float py;
        /** +1 for the left flipper (its tip points right), -1 for the right one. */
        public final int side;
        public float angle = FLIPPER_REST;
        public boolean held;
        /**
         * Signed swing speed set by moveFlipper each step and read by collideFlipper to give the
         * surface its speed; 0 once the flipper reaches its target.
         */
        float omega;

        Flipper(float px, float py, int side) {
            this.px = px;
            this.py = py;
            this.side = side;
        }

        public float tipX() {
            // side mirrors x so both flippers share the same angles: at rest the left tip sits
            // near x 88.6 and the right near 113.4, about 24.8 units apart.
            return px + side * (float) Math.cos(angle) * FLIPPER_LENGTH;
        }

        public float tipY() {
            return py + (float) Math.sin(angle) * FLIPPER_LENGTH;
        }
    }

    // ---- the playfield
    public static final float DROP_Y = 228f;
    public static final float LANE_Y = 49f;
    public static final float[] LANE_X_AT = {73f, 101f, 129f};
    /**
     * Filled by buildWalls in the constructor; moveBall tests every wall against every ball each
     * step.
     */
    public final List<Wall> walls = new ArrayList<>();
    /**
     * Bumper ids index bumperFlash.
     */
    public final List<Circle> bumpers = List.of(
            new Circle(0, 80f, 112f, 13f), new Circle(1, 122f, 112f, 13f), new Circle(2, 101f, 150f, 13f));
    /**
     * Drop indices match dropDown and dropFlash.
     */
    public final Drop[] drops = {new Drop(68f, 84f), new Drop(93f, 109f), new Drop(118f, 134f)};
    /**
     * The pivots sit 41 units either side of x 101, the middle that nudge and the stuck-ball kick
     * use to pick a direction.
     */
    public final Flipper left = new Flipper(60f, 362f, 1);
    public final Flipper right = new Flipper(142f, 362f, -1);

    // ---- balls and events
    public final List<Ball> balls = new ArrayList<>();
    /**
     * The table only appends here, dropping the oldest entry at MAX_EVENTS; the screen reads it.
     */
    public final List<Event> events = new ArrayList<>();

    // ---- game state
    public long score;
    /**
     * Counts jackpots and super jackpots alike.
     */
    public int jackpots;
    public boolean gameOver;
    /** Seconds of play. */
    public double time;
    /** The ball being played, from 1; passes 3 only by extra balls. */
    public int ball = 1;
    /**
     * extraBalls are earned balls not yet used; extraAwarded counts all earned, at most two by
     * shot's check, and raises the ball limit in nextBall.
     */
    public int extraBalls;
    public int extraAwarded;
    /**
     * Recomputed at the end of each step from whether any ball sits on the plunger.
     */
    public boolean waitingPlunge;
    /**
     * 0 to 1: rises over PULL_TIME while held and falls 12 a second after release, so a full pull
     * empties in 1/12 s.
     */
    public float pull;
    /**
     * While tilted, add and addFlat score nothing, flippers cannot be held and bumpers and slings
     * do not kick; serveBall clears it.
     */
    public boolean tilted;
    public float tilt;

    // ---- lamps and modes
    public final boolean[] lanes = new boolean[3];
    /**
     * Set by serveBall as (ball * 2 + 1) % 3: ball 1 gives lane 0, ball 2 lane 2, ball 3 lane 1.
     */
    public int skillLane;
    /**
     * The skill shot counts until this time; lane sets it to 0 on any lane crossing, so only the
     * first lane after a launch can be the skill shot.
     */
    public double skillUntil;
    public double saveUntil;
    /**
     * Raised by completing the top lanes, from 1 up to 6; reset per ball.
     */
    public int bonusX = 1;
    public final boolean[] dropDown = new boolean[3];
    /**
     * Seconds of glow left, counted down in timers.
     */
    public final float[] dropFlash = new float[3];
    /**
     * Locks lit by completed drop banks (at most 2) and balls locked; the portal locks a ball only
     * while lockLit exceeds locked.
     */
    public int lockLit;
    public int locked;
    /**
     * Index 0 is the portal jackpot, 1 the ramp jackpot.
     */
    public final boolean[] jackpotLit = new boolean[2];
    public long jackpotValue = JACKPOT_START;
    public int creeperHits;
    /**
     * Bumper hits needed to light frenzy: 25, then 15 more after each frenzy (40, 55, ...);
     * serveBall leaves it and creeperHits alone.
     */
    public int frenzyNeed = 25;
    public boolean frenzyLit;
    /**
     * frenzy() is true while time is before this; starting at 0 it is false until startFrenzy sets
     * it.
     */
    public double frenzyUntil;
    public boolean extraLit;
    /** Shots made towards the beacon: left orbit, portal, ramp, right orbit. */
    public final boolean[] torches = new boolean[4];
    public final float[] shotFlash = new float[4];
    public final float[] slingFlash = new float[2];
    public final float[] bumperFlash = new float[3];
    public int combo;
    /**
     * Spinner rotation and its speed in radians a second, driven by sensors and slowed in timers.
     */
    public float spinAngle;
    public float spinVel;

    // ---- end of ball bonus: rows of {kind, count, each, subtotal}, kind 6 = multiplier, 7 = total
    public List<long[]> bonusLines = new ArrayList<>();
    public int bonusShown;
    public boolean bonusCounting;

    /**
     * Achievement bits ORed in during play; this class never clears them.
     */
    private int flagBits;
    private boolean plungerHeld;
    /**
     * Seconds not yet turned into steps; advance may leave it slightly negative.
     */
    private float stepAcc;
    private boolean multiballOn;
    /**
     * -1 when no multiball start is pending, else the time it starts; while pending, drops cannot
     * light locks and a drain cannot end the ball.
     */
    private double multiballAt = -1;
    private boolean superReady;
    private boolean tiltWarned;
    private boolean frenzyOn;
    private long frenzyPoints;
    /**
     * Both start at -100 so the first shot or hit never counts as inside a timing window.
     */
    private double lastShotAt = -100;
    private double lastHitAt = -100;
    /**
     * Spinner turning accumulated since the last scored half turn, in radians.
     */
    private float spinPhase;
    /**
     * Set by serveBall so only the first launch of a ball opens the save and skill windows; saved
     * and multiball launches do not reopen them.
     */
    private boolean ballFresh;
    /**
     * Time at which raised drop targets come back, or -1 when none is pending.
     */
    private double dropsResetAt = -1;
    private double bonusNextAt;
    private boolean bonusDone;
    /**
     * Per-ball counts for the bonus rows, cleared in serveBall.
     */
    private int bumperCount, dropCount, rampCount, orbitCount, spinCount, laneCount;

    /**
     * Walls must exist before play; serveBall with ball 1 puts the first ball on the plunger with
     * skill lane 0.
     */
    public PinballTable() {
        buildWalls();
        serveBall();
    }

    // ---- the screen's controls

    /** Runs the table for dt seconds, in whole 1/720 s steps. */
    public void advance(float dt) {
        // The loop runs while at least half a step is owed, so elapsed time rounds to the nearest
        // step: 0.0021 s (1.51 steps) runs 2 steps and carries a debt of about 0.49 step into the
        // next call.
        stepAcc += dt;
        int steps = 0;
        // At most 720 steps, one simulated second, per call; any larger backlog stays in stepAcc
        // and runs on later calls.
        while (stepAcc >= STEP * 0.5f && steps < 720) {
            stepAcc -= STEP;
            steps++;
            // After game over the accumulator is still drained, but nothing moves.
            if (!gameOver) {
                step();
            }
        }
    }

    public void setFlipper(boolean leftSide, boolean held) {
        Flipper f = leftSide ? left : right;
        // Only a press edge flips and rotates lanes; holding or repeating the press with held
        // already true does nothing.
        if (held && !f.held && !tilted && !gameOver) {
            event(EventType.FLIP, f.px, f.py, 0);
            // lane change: the lit T N T lanes rotate with the flippers
            if (leftSide) {
                // A left press shifts lit lanes left with wraparound, {lit, off, off} becoming
                // {off, off, lit}; a right press shifts them right, giving {off, lit, off}.
                boolean first = lanes[0];
                lanes[0] = lanes[1];
                lanes[1] = lanes[2];
                lanes[2] = first;
            } else {
                boolean last = lanes[2];
                lanes[2] = lanes[1];
                lanes[1] = lanes[0];
                lanes[0] = last;
            }
        }
        // Release always goes through, but a tilted table cannot hold a flipper up.
        f.held = held && !tilted;
    }

    /** Pulls the plunger while held; letting go fires a ball resting on it. */
    public void setPlunger(boolean held) {
        // Fires on the release edge, using pull before step starts to decay it; a pull of 0.05 or
        // less leaves the ball resting. The PLUNGE value is the pull in percent.
        if (plungerHeld && !held) {
            for (Ball b : balls) {
                if (b.onPlunger && pull > 0.05f) {
                    launch(b, pull);
                    event(EventType.PLUNGE, b.x, b.y, Math.round(pull * 100));
                }
            }
        }
        plungerHeld = held;
    }

    /** Bumps the cabinet: the balls jump, the tilt meter climbs. */
    public void nudge() {
        if (gameOver || tilted) {
            return;
        }
        for (Ball b : balls) {
            // Only free balls jump: up by 90 and 40 towards the middle at x 101.
            if (b.transit == 0 && !b.onPlunger) {
                b.vy -= 90f;
                b.vx += b.x < 101f ? 40f : -40f;
            }
        }
        event(EventType.NUDGE, 101f, 380f, 0);
        tilt += 1f;
        if (tilt >= TILT_AT) {
            // Tilting also drops both flippers at once; setFlipper then refuses to raise them
            // until serveBall clears the tilt.
            tilted = true;
            left.held = false;
            right.held = false;
            event(EventType.TILT, 101f, 200f, 0);
        } else if (tilt >= TILT_WARN_AT && !tiltWarned) {
            tiltWarned = true;
            event(EventType.TILT_WARN, 101f, 200f, 0);
        }
    }

    /** The {@link ArcadeEconomy} PINBALL_FLAG_* bits of what this game achieved. */
    public int flags() {
        return flagBits;
    }

    public boolean frenzy() {
        // The same check add uses to double points.
        return time < frenzyUntil;
    }

    public boolean multiball() {
        return multiballOn;
    }

    public boolean superLit() {
        return superReady;
    }

    /** Where a ball riding a transit (1 portal, 2 ramp) is at progress p, 0 to 1. */
    public static float[] transitPath(int transit, float p) {
        // Gives the point at fraction p of the path's length, not of its corner count. For the
        // portal the segments are about 45, 52.8 and 31.3 long (total 129.1); p 0.5 wants 64.5,
        // passes the first segment and lands 19.5 into the second, near (49.8, 104.5).
        float[][] path = transit == 1 ? PORTAL_PATH : RAMP_PATH;
        float t = Math.max(0f, Math.min(1f, p));
        float total = 0f;
        for (int i = 1; i < path.length; i++) {
            total += (float) Math.hypot(path[i][0] - path[i - 1][0], path[i][1] - path[i - 1][1]);
        }
        float want = t * total;
        for (int i = 1; i < path.length; i++) {
            float len = (float) Math.hypot(path[i][0] - path[i - 1][0], path[i][1] - path[i - 1][1]);
            // The last segment takes whatever length rounding leaves, and k is capped at 1 so the
            // result never overshoots the end.
            if (want <= len || i == path.length - 1) {
                float k = len <= 0f ? 1f : Math.min(1f, want / len);
                return new float[]{path[i - 1][0] + (path[i][0] - path[i - 1][0]) * k,
                        path[i - 1][1] + (path[i][1] - path[i - 1][1]) * k};
            }
            want -= len;
        }
        return new float[]{path[path.length - 1][0], path[path.length - 1][1]};
    }

    /**
     * The portal ends above the bumpers; the ramp climbs the right side, crosses the top and comes
     * down the left to (33, 284), just above the left inlane sensor.
     */
    private static final float[][] PORTAL_PATH = {{38f, 165f}, {38f, 120f}, {70f, 78f}, {101f, 74f}};
    private static final float[][] RAMP_PATH = {
            {162f, 172f}, {160f, 110f}, {132f, 78f}, {70f, 78f}, {40f, 112f}, {34f, 200f}, {33f, 284f}};

    private static float transitLength(int transit) {
        // Seconds a ride lasts; step compares transitT against it.
        return transit == 1 ? 0.9f : 1.0f;
    }

    // ---- layout

    private void buildWalls() {
        // the arch over the top, from the left wall round to the shooter lane
        int parts = 32;
        // A half circle of 32 chords, centre (108, 105) and radius 104, from (4, 105) over the top
        // at y 1 to (212, 105), where the side walls take over.
        float cx = 108f, cy = 105f, r = 104f;
        float px = cx - r, py = cy;
        for (int i = 1; i <= parts; i++) {
            double a = Math.PI + Math.PI * i / parts;
            float nx = cx + (float) Math.cos(a) * r;
            float ny = cy + (float) Math.sin(a) * r;
            wall(px, py, nx, ny, WALL);
            px = nx;
            py = ny;
        }
        wall(4f, 105f, 4f, HEIGHT, WALL);            // left side
        wall(212f, 105f, 212f, HEIGHT, WALL);        // right side, the shooter lane's outside
        wall(194f, HEIGHT, 194f, 124f, WALL);        // shooter lane's inside
        // For this gate a ball rising up the shooter lane, say at (203, 130), is on the open side
        // and passes; one above it, at (200, 100), meets a solid wall.
        wall(212f, 110f, 194f, 124f, GATE);          // one-way gate out of the shooter lane
        // orbit lanes, portal and ramp lanes
        wall(28f, 240f, 28f, 110f, WALL);
        wall(174f, 240f, 174f, 110f, WALL);
        wall(48f, 205f, 48f, 150f, WALL);
        wall(28f, 142f, 48f, 150f, WALL);            // portal roof
        wall(150f, 205f, 150f, 150f, WALL);
        wall(150f, 150f, 174f, 142f, WALL);          // ramp roof
        // top lane guides
        for (float gx : new float[]{59f, 87f, 115f, 143f}) {
            wall(gx, 34f, gx, 62f, WALL);
        }
        // orbit exits turn into the inlanes
        wall(4f, 250f, 24f, 272f, WALL);
        wall(194f, 250f, 176f, 272f, WALL);
        // inlane / outlane dividers and the guides down to the flippers
        wall(22f, 290f, 22f, 340f, WALL);
        wall(22f, 340f, 60f, 350f, WALL);
        wall(180f, 290f, 180f, 340f, WALL);
        wall(180f, 340f, 142f, 350f, WALL);
        // slingshots: the kicking face, then the back
        wall(44f, 280f, 60f, 330f, SLING_LEFT);
        wall(60f, 330f, 44f, 328f, WALL);
        wall(44f, 328f, 44f, 280f, WALL);
        wall(158f, 280f, 142f, 330f, SLING_RIGHT);
        wall(142f, 330f, 158f, 328f, WALL);
        wall(158f, 328f, 158f, 280f, WALL);
    }

    private void wall(float x0, float y0, float x1, float y1, int kind) {
        walls.add(new Wall(x0, y0, x1, y1, kind));
    }

    // ---- the step

    private void step() {
        // Order matters: flippers move before balls so collideFlipper sees this step's omega, pull
        // updates before a plunger ball is placed, drains are taken after contacts, and timers run
        // last.
        time += STEP;
        tilt = Math.max(0f, tilt - TILT_DECAY * STEP);
        // The tilt warning can sound again once the meter falls below 1.
        if (tilt < 1f) {
            tiltWarned = false;
        }
        moveFlipper(left);
        moveFlipper(right);
        pull = plungerHeld ? Math.min(1f, pull + STEP / PULL_TIME) : Math.max(0f, pull - STEP * 12f);

        // An indexed loop that rereads size, because portal can remove a locked ball and add a new
        // one mid-loop; after a removal the following ball shifts into this index and misses this
        // step.
        for (int i = 0; i < balls.size(); i++) {
            Ball b = balls.get(i);
            if (b.transit != 0) {
                b.transitT += STEP;
                if (b.transitT >= transitLength(b.transit)) {
                    leaveTransit(b);
                }
                continue;
            }
            if (b.onPlunger) {
                b.x = LANE_X;
                // The resting ball sinks with the pull by up to 16 units.
                b.y = PLUNGER_Y + pull * 16f - BALL_R;
                b.vx = 0f;
                b.vy = 0f;
                continue;
            }
            moveBall(b);
        }
        collideBalls();
        // Walks backwards so removals do not skip balls; a saved ball that drained adds at the end
        // and is not revisited this step.
        for (int i = balls.size() - 1; i >= 0; i--) {
            Ball b = balls.get(i);
            if (b.transit == 0 && b.y > DRAIN_Y) {
                balls.remove(i);
                drained(b);
            }
        }
        waitingPlunge = false;
        for (Ball b : balls) {
            waitingPlunge |= b.onPlunger;
        }
        timers();
    }

    private void moveFlipper(Flipper f) {
        float target = f.held ? FLIPPER_UP : FLIPPER_REST;
        // Smaller angles are raised, so a held flipper moves down in angle at 30 rad/s and a
        // released one returns at 16 rad/s, each clamped to its target.
        if (f.angle > target) {
            f.omega = -FLIP_UP_SPEED;
            f.angle = Math.max(target, f.angle + f.omega * STEP);
        } else if (f.angle < target) {
            f.omega = FLIP_DOWN_SPEED;
            f.angle = Math.min(target, f.angle + f.omega * STEP);
        } else {
            f.omega = 0f;
        }
    }

    /**
     * Applies gravity and the speed cap, moves the ball one step, then pushes it out of walls,
     * standing drops, bumpers and both flippers in that order. Each contact corrects position and
     * velocity on the spot, with no sub-stepping, before the sensors see the old and new
     * positions.
     */
    private void moveBall(Ball b) {
        float ox = b.x, oy = b.y;
        b.vy += GRAVITY * STEP;
        float speed = (float) Math.hypot(b.vx, b.vy);
        if (speed > MAX_SPEED) {
            b.vx *= MAX_SPEED / speed;
            b.vy *= MAX_SPEED / speed;
        }
        b.x += b.vx * STEP;
        b.y += b.vy * STEP;

        for (Wall w : walls) {
            collideWall(b, w);
        }
        for (int i = 0; i < drops.length; i++) {
            if (!dropDown[i]) {
                collideDrop(b, i);
            }
        }
        for (Circle c : bumpers) {
            collideBumper(b, c);
        }
        collideFlipper(b, left);
        collideFlipper(b, right);

        // back onto the plunger after a weak launch
        if (b.x > 194f && b.y >= PLUNGER_Y - BALL_R && b.vy >= 0f) {
            b.onPlunger = true;
            b.x = LANE_X;
            b.y = PLUNGER_Y - BALL_R;
            b.vx = 0f;
            b.vy = 0f;
            return;
        }
        // a ball that escaped the walls comes back above the bumpers
        if (b.x < 0f || b.x > WIDTH || b.y < -20f) {
            b.x = 101f;
            b.y = 80f;
            b.vx = 0f;
            b.vy = 0f;
        }
        sensors(b, ox, oy);
        searchIfStuck(b);
    }

    /** A ball sitting still away from a raised flipper gets kicked loose, the way a ball search does. */
    private void searchIfStuck(Ball b) {
        if (b.transit != 0 || b.onPlunger) {
            b.still = 0f;
            return;
        }
        // A ball within 1 unit of a raised flipper counts as cradled and is never kicked.
        boolean cradled = left.held && flipperGap(b, left) < 1f || right.held && flipperGap(b, right) < 1f;
        // Under 20 units a second for over 3 s gets a kick up at 250 and sideways at 120 towards
        // the middle.
        if (Math.hypot(b.vx, b.vy) < 20f && !cradled) {
            b.still += STEP;
            if (b.still > 3f) {
                b.still = 0f;
                b.vy = -250f;
                b.vx = b.x < 101f ? 120f : -120f;
            }
        } else {
            b.still = 0f;
        }
    }

    /**
     * Pushes a ball out of a segment. Returns the ball's speed into the wall before the bounce,
     * positive when it was moving into it, or -1 when it did not touch.
     */
    private float pushOut(Ball b, float x0, float y0, float x1, float y1, float extra) {
        float dx = x1 - x0, dy = y1 - y0;
        float len2 = dx * dx + dy * dy;
        // Finds the closest point on the segment via the clamped projection t, so the ends act as
        // round caps.
        float t = len2 <= 0f ? 0f : ((b.x - x0) * dx + (b.y - y0) * dy) / len2;
        t = Math.max(0f, Math.min(1f, t));
        float cx = x0 + dx * t, cy = y0 + dy * t;
        float ex = b.x - cx, ey = b.y - cy;
        float min = BALL_R + extra;
        float d2 = ex * ex + ey * ey;
        if (d2 >= min * min) {
            return -1f;
        }
        float d = (float) Math.sqrt(d2);
        float nx, ny;
        // With the ball's centre on the segment there is no direction to push, so the segment's
        // perpendicular (-dy, dx) is used.
        if (d < 1e-4f) {
            nx = -dy;
            ny = dx;
            float n = (float) Math.sqrt(nx * nx + ny * ny);
            nx /= n;
            ny /= n;
        } else {
            nx = ex / d;
            ny = ey / d;
        }
        b.x = cx + nx * min;
        b.y = cy + ny * min;
        // Left for bounce and collideWall, which must read them before any other pushOut call
        // overwrites them.
        lastNx = nx;
        lastNy = ny;
        float vn = b.vx * nx + b.vy * ny;
        // Touching but moving away returns 0: the ball is moved out but keeps its velocity.
        return vn < 0f ? -vn : 0f;
    }

    /**
     * Contact normal of the latest touching pushOut call.
     */
    private float lastNx, lastNy;

    private void bounce(Ball b, float into, float restitution) {
        if (into > 0f) {
            // Adds (1 + e) times the speed along the normal: at 100 into a wall with e 0.4, the
            // normal speed goes from -100 to +40.
            b.vx += (1f + restitution) * into * lastNx;
            b.vy += (1f + restitution) * into * lastNy;
        }
    }

    private void collideWall(Ball b, Wall w) {
        if (w.kind() == GATE) {
            // solid only from above: the side the gate's upward normal points to
            float nx = w.y0() - w.y1(), ny = w.x1() - w.x0();
            if (ny > 0) {
                nx = -nx;
                ny = -ny;
            }
            if ((b.x - w.x0()) * nx + (b.y - w.y0()) * ny < 0f) {
                return;
            }
        }
        float into = pushOut(b, w.x0(), w.y0(), w.x1(), w.y1(), 0f);
        if (into < 0f) {
            return;
        }
        // Touches at 50 units a second or less just bounce, so a ball resting against a sling does
        // not fire it repeatedly; a kick sets the outward speed to 420 whatever it was.
        if ((w.kind() == SLING_LEFT || w.kind() == SLING_RIGHT) && into > 50f && !tilted) {
            // the slingshot kicks the ball away at a set speed
            float vn = b.vx * lastNx + b.vy * lastNy;
            b.vx += (420f - vn) * lastNx;
            b.vy += (420f - vn) * lastNy;
            int s = w.kind() == SLING_LEFT ? 0 : 1;
            slingFlash[s] = 0.12f;
            event(EventType.SLING, (w.x0() + w.x1()) / 2f, (w.y0() + w.y1()) / 2f, add(SLING_POINTS));
            return;
        }
        bounce(b, into, WALL_BOUNCE);
        // A hard hit over 350 raises a HIT event, at most one per 0.1 s.
        if (into > 350f && time - lastHitAt > 0.1) {
            lastHitAt = time;
            event(EventType.HIT, b.x, b.y, 0);
        }
    }

    private void collideDrop(Ball b, int i) {
        // The extra 1.5 units make the thin target line thicker; only a hit over 40 knocks it
        // down, softer touches just bounce.
        float into = pushOut(b, drops[i].x0(), DROP_Y, drops[i].x1(), DROP_Y, 1.5f);
        if (into < 0f) {
            return;
        }
        bounce(b, into, WALL_BOUNCE);
        if (into > 40f) {
            dropDown[i] = true;
            dropFlash[i] = 0.4f;
            dropCount++;
            float cx = (drops[i].x0() + drops[i].x1()) / 2f;
            event(EventType.DROP, cx, DROP_Y, add(DROP_POINTS));
            if (dropDown[0] && dropDown[1] && dropDown[2]) {
                bankDone();
            }
        }
    }

    private void collideBumper(Ball b, Circle c) {
        float dx = b.x - c.x(), dy = b.y - c.y();
        float min = BALL_R + c.r();
        float d2 = dx * dx + dy * dy;
        if (d2 >= min * min) {
            return;
        }
        float d = (float) Math.sqrt(d2);
        float nx = d < 1e-4f ? 0f : dx / d, ny = d < 1e-4f ? -1f : dy / d;
        b.x = c.x() + nx * min;
        b.y = c.y() + ny * min;
        float vn = b.vx * nx + b.vy * ny;
        // A ball already leaving the bumper is only moved out, neither bounced nor scored.
        if (vn >= 0f) {
            return;
        }
        if (tilted) {
            b.vx -= (1f + WALL_BOUNCE) * vn * nx;
            b.vy -= (1f + WALL_BOUNCE) * vn * ny;
            return;
        }
        // the bumper fires: out at no less than its kick speed
        float out = Math.max(-vn * 0.8f, 450f);
        b.vx += (out - vn) * nx;
        b.vy += (out - vn) * ny;
        bumperFlash[c.id()] = 0.15f;
        bumperCount++;
        growJackpot(100);
        long points = add(BUMPER_POINTS);
        event(EventType.BUMPER, c.x(), c.y(), points);
        // Hits count towards frenzy only while it is neither lit nor running, and stop at
        // frenzyNeed.
        if (!frenzyLit && !frenzy()) {
            creeperHits++;
            if (creeperHits >= frenzyNeed) {
                creeperHits = frenzyNeed;
                frenzyLit = true;
                event(EventType.FRENZY_LIT, 185f, 254f, 0);
            }
        }
    }

    /** How far the ball's edge is from the flipper's surface. */
    private static float flipperGap(Ball b, Flipper f) {
        float dx = f.tipX() - f.px, dy = f.tipY() - f.py;
        float t = ((b.x - f.px) * dx + (b.y - f.py) * dy) / (dx * dx + dy * dy);
        t = Math.max(0f, Math.min(1f, t));
        float rr = PIVOT_R + (TIP_R - PIVOT_R) * t;
        // Negative when the ball overlaps the tapered flipper.
        return (float) Math.hypot(b.x - (f.px + dx * t), b.y - (f.py + dy * t)) - BALL_R - rr;
    }

    private void collideFlipper(Ball b, Flipper f) {
        float tx = f.tipX(), ty = f.tipY();
        float dx = tx - f.px, dy = ty - f.py;
        float len2 = dx * dx + dy * dy;
        float t = ((b.x - f.px) * dx + (b.y - f.py) * dy) / len2;
        t = Math.max(0f, Math.min(1f, t));
        float cx = f.px + dx * t, cy = f.py + dy * t;
        float rr = PIVOT_R + (TIP_R - PIVOT_R) * t;
        float ex = b.x - cx, ey = b.y - cy;
        float min = BALL_R + rr;
        float d2 = ex * ex + ey * ey;
        if (d2 >= min * min) {
            return;
        }
        float d = (float) Math.sqrt(d2);
        float nx, ny;
        if (d < 1e-4f) {
            nx = 0f;
            ny = -1f;
        } else {
            nx = ex / d;
            ny = ey / d;
        }
        b.x = cx + nx * min;
        b.y = cy + ny * min;
        // the flipper's own speed where the ball touches it
        float arm = t * FLIPPER_LENGTH;
        // The surface moves at omega times the distance from the pivot, the time derivative of the
        // tip formula. Swinging up at 30 rad/s the tip moves at 990, so a resting ball struck
        // there leaves at about 1.3 × 990 ≈ 1287.
        float sx = f.omega * arm * -f.side * (float) Math.sin(f.angle);
        float sy = f.omega * arm * (float) Math.cos(f.angle);
        // Uses velocity relative to the moving surface, so a rising flipper throws the ball and a
        // still one just damps it by FLIPPER_BOUNCE.
        float vn = (b.vx - sx) * nx + (b.vy - sy) * ny;
        if (vn < 0f) {
            b.vx -= (1f + FLIPPER_BOUNCE) * vn * nx;
            b.vy -= (1f + FLIPPER_BOUNCE) * vn * ny;
        }
    }

    private void collideBalls() {
        for (int i = 0; i < balls.size(); i++) {
            Ball a = balls.get(i);
            if (a.transit != 0) {
                continue;
            }
            for (int j = i + 1; j < balls.size(); j++) {
                Ball c = balls.get(j);
                if (c.transit != 0) {
                    continue;
                }
                float dx = c.x - a.x, dy = c.y - a.y;
                float d2 = dx * dx + dy * dy;
                float min = BALL_R * 2f;
                // Exactly coincident balls are skipped, since they have no normal.
                if (d2 >= min * min || d2 < 1e-6f) {
                    continue;
                }
                float d = (float) Math.sqrt(d2);
                float nx = dx / d, ny = dy / d;
                // Each ball moves out by half the overlap; a ball on the plunger stays put, so
                // overlap can remain until the next step.
                float push = (min - d) / 2f;
                if (!a.onPlunger) {
                    a.x -= nx * push;
                    a.y -= ny * push;
                }
                if (!c.onPlunger) {
                    c.x += nx * push;
                    c.y += ny * push;
                }
                float vn = (c.vx - a.vx) * nx + (c.vy - a.vy) * ny;
                if (vn < 0f) {
                    // Equal masses share the impulse: closing at 200, each gets 190, so they part
                    // at 180 (0.9 of the closing speed).
                    float j2 = -(1f + BALL_BOUNCE) * vn / 2f;
                    a.vx -= j2 * nx;
                    a.vy -= j2 * ny;
                    c.vx += j2 * nx;
                    c.vy += j2 * ny;
                }
            }
        }
    }

    // ---- sensors: lanes, orbits, spinner, portal, ramp, inlanes and outlanes

    private void sensors(Ball b, float ox, float oy) {
        // Sensors compare the previous and new positions, so most fire once per crossing in one
        // direction.
        if (oy < LANE_Y && b.y >= LANE_Y) {
            for (int i = 0; i < 3; i++) {
                if (Math.abs(b.x - LANE_X_AT[i]) < 14f) {
                    lane(i);
                }
            }
        }
        if (b.x < 28f) {
            // The spinner sits at y 180 in the left orbit and turns either way, gaining vy / 40
            // per crossing.
            if ((oy - 180f) * (b.y - 180f) <= 0f && oy != b.y) {
                spinVel += b.vy / 40f;
            }
            // An orbit counts only when a ball crosses y 205 going up faster than 150.
            if (oy > 205f && b.y <= 205f && b.vy < -150f) {
                shot(0, 17f, 236f);
                orbitCount++;
                event(EventType.ORBIT, 17f, 236f, add(ORBIT_POINTS));
            }
        } else if (b.x > 174f && b.x < 194f && oy > 205f && b.y <= 205f && b.vy < -150f) {
            shot(3, 185f, 236f);
            orbitCount++;
            event(EventType.ORBIT, 185f, 236f, add(ORBIT_POINTS));
            // The lit frenzy starts only from the right orbit.
            if (frenzyLit && !tilted) {
                startFrenzy();
            }
        }
        // The portal and ramp mouths are zones, not lines: a rising ball inside one fires it once,
        // because portal and ramp take it into transit or remove it.
        if (b.x > 28f && b.x < 48f && b.y > 150f && b.y < 178f && b.vy < 0f) {
            portal(b);
        } else if (b.x > 150f && b.x < 174f && b.y > 150f && b.y < 178f && b.vy < 0f) {
            ramp(b);
        }
        // Inlanes and outlanes count on a downward crossing of their lines at y 300 and y 310.
        if (oy < 300f && b.y >= 300f && (b.x > 22f && b.x < 44f || b.x > 158f && b.x < 180f)) {
            event(EventType.INLANE, b.x, b.y, add(INLANE_POINTS));
        }
        if (oy < 310f && b.y >= 310f && (b.x < 22f || b.x > 180f && b.x < 194f)) {
            event(EventType.OUTLANE, b.x, b.y, add(OUTLANE_POINTS));
        }
    }

    private void lane(int i) {
        // Checked before skillUntil is cleared, so the skill shot pays only if this is the first
        // lane after launch.
        if (skillUntil > time && i == skillLane && !tilted) {
            skillUntil = 0;
            flagBits |= ArcadeEconomy.PINBALL_FLAG_SKILL_SHOT;
            event(EventType.SKILL, LANE_X_AT[i], LANE_Y, add(SKILL_POINTS));
        }
        skillUntil = 0;
        if (!lanes[i]) {
            lanes[i] = true;
            laneCount++;
        }
        event(EventType.LANE, LANE_X_AT[i], LANE_Y, add(LANE_POINTS));
        // Completing all three lanes clears them and raises bonusX, capped at 6.
        if (lanes[0] && lanes[1] && lanes[2]) {
            lanes[0] = lanes[1] = lanes[2] = false;
            bonusX = Math.min(6, bonusX + 1);
            event(EventType.LANES_DONE, 101f, LANE_Y, add(LANES_DONE_POINTS));
        }
    }

    private void bankDone() {
        event(EventType.BANK, 101f, 230f, add(BANK_POINTS));
        // timers stands the targets back up 1 s later.
        dropsResetAt = time + 1.0;
        // Locks can be lit only with no multiball running or pending, and at most two.
        if (!multiballOn && multiballAt < 0 && lockLit < 2) {
            lockLit++;
            event(EventType.LOCK_LIT, 38f, 214f, 0);
        }
    }

    /** A major shot made: its torch, the combo and the jackpot build. */
    private void shot(int index, float x, float y) {
        if (tilted) {
            return;
        }
        shotFlash[index] = 0.8f;
        growJackpot(1_000);
        // A shot within COMBO_TIME of the previous one raises combo and pays 5,000 × min(combo,
        // 5): the second shot 5,000, the third 10,000, the sixth and later 25,000. A slower shot
        // resets combo to 0 and pays nothing extra.
        if (time - lastShotAt < COMBO_TIME) {
            combo++;
            event(EventType.COMBO, x, y, add(COMBO_POINTS * Math.min(combo, COMBO_MAX)));
        } else {
            combo = 0;
        }
        lastShotAt = time;
        if (!torches[index]) {
            torches[index] = true;
            // All four torches pay the beacon and clear them; the extra ball lights only if not
            // already lit and fewer than two were awarded, so at most two per game.
            if (torches[0] && torches[1] && torches[2] && torches[3]) {
                torches[0] = torches[1] = torches[2] = torches[3] = false;
                flagBits |= ArcadeEconomy.PINBALL_FLAG_BEACON;
                event(EventType.BEACON, 101f, 259f, add(BEACON_POINTS));
                if (!extraLit && extraAwarded < 2) {
                    extraLit = true;
                    event(EventType.EXTRA_LIT, 164f, 230f, 0);
                }
            }
        }
    }

    private void portal(Ball b) {
        shot(1, 38f, 214f);
        event(EventType.PORTAL, 38f, 172f, add(PORTAL_POINTS));
        if (multiballOn && !tilted) {
            // During multiball a lit super jackpot takes priority at the portal; it pays twice the
            // current value, unaffected by frenzy, and relights both jackpots.
            if (superReady) {
                superReady = false;
                long value = addFlat(jackpotValue * 2);
                jackpots++;
                flagBits |= ArcadeEconomy.PINBALL_FLAG_SUPER_JACKPOT;
                event(EventType.SUPER_JACKPOT, 38f, 172f, value);
                growJackpot(10_000);
                jackpotLit[0] = jackpotLit[1] = true;
            } else if (jackpotLit[0]) {
                jackpot(0, 38f, 172f);
            }
        } else if (lockLit > locked && multiballAt < 0 && !tilted) {
            locked++;
            event(EventType.LOCK, 38f, 172f, 0);
            balls.remove(b);
            if (locked >= 2) {
                multiballAt = time + 1.6;
            } else {
                serveOnPlunger();
            }
            return;
        }
        // Every portal entry that does not lock rides the portal path.
        b.transit = 1;
        b.transitT = 0f;
    }

    private void ramp(Ball b) {
        shot(2, 164f, 214f);
        rampCount++;
        event(EventType.RAMP, 164f, 200f, add(RAMP_POINTS));
        // The ramp pays its jackpot and any lit extra ball, then always carries the ball.
        if (multiballOn && jackpotLit[1] && !tilted) {
            jackpot(1, 164f, 190f);
        }
        if (extraLit && !tilted) {
            extraLit = false;
            extraBalls++;
            extraAwarded++;
            flagBits |= ArcadeEconomy.PINBALL_FLAG_EXTRA_BALL;
            event(EventType.EXTRA_BALL, 164f, 214f, 0);
        }
        b.transit = 2;
        b.transitT = 0f;
    }

    private void jackpot(int which, float x, float y) {
        jackpotLit[which] = false;
        jackpots++;
        // Pays the current value, then grows it by 10,000 for the next one; collecting both lights
        // the super jackpot.
        event(EventType.JACKPOT, x, y, addFlat(jackpotValue));
        growJackpot(10_000);
        if (!jackpotLit[0] && !jackpotLit[1]) {
            superReady = true;
            event(EventType.SUPER_LIT, 38f, 172f, 0);
        }
    }

    private void leaveTransit(Ball b) {
        float[] end = transitPath(b.transit, 1f);
        b.x = end[0];
        b.y = end[1];
        b.vx = 0f;
        // The ball drops out at the path end, falling at 60 from the portal or 200 from the ramp.
        b.vy = b.transit == 1 ? 60f : 200f;
        event(EventType.TRANSIT_OUT, b.x, b.y, b.transit);
        b.transit = 0;
        b.transitT = 0f;
    }

    private void startFrenzy() {
        frenzyLit = false;
        frenzyOn = true;
        frenzyPoints = 0;
        frenzyUntil = time + FRENZY_TIME;
        creeperHits = 0;
        // Each frenzy makes the next one need 15 more bumper hits.
        frenzyNeed += 15;
        flagBits |= ArcadeEconomy.PINBALL_FLAG_FRENZY;
        event(EventType.FRENZY, 185f, 236f, 0);
    }

    // ---- balls in and out

    private void launch(Ball b, float strength) {
        b.onPlunger = false;
        // With pull 1 the ball leaves at 900, a ball save fires at 0.8 (840) and the multiball
        // ball at 0.9 (870).
        b.vy = -(LAUNCH_MIN + LAUNCH_SPAN * strength);
        b.y -= 1f;
        if (ballFresh) {
            ballFresh = false;
            saveUntil = time + SAVE_TIME;
            skillUntil = time + SKILL_TIME;
        }
    }

    private Ball serveOnPlunger() {
        Ball b = new Ball(LANE_X, PLUNGER_Y - BALL_R);
        b.onPlunger = true;
        balls.add(b);
        return b;
    }

    /** A new ball on the plunger: the per-ball lamps and counts start over. */
    private void serveBall() {
        balls.clear();
        serveOnPlunger();
        ballFresh = true;
        tilted = false;
        tilt = 0f;
        tiltWarned = false;
        bonusX = 1;
        combo = 0;
        skillLane = (ball * 2 + 1) % 3;
        bumperCount = dropCount = rampCount = orbitCount = spinCount = laneCount = 0;
    }

    private void drained(Ball b) {
        event(EventType.DRAIN, b.x, 401f, 0);
        // The save window is not closed by a save, so every drain before saveUntil gets a new,
        // auto-launched ball.
        if (saveUntil > time && !tilted) {
            event(EventType.SAVED, 101f, 386f, 0);
            Ball again = serveOnPlunger();
            launch(again, 0.8f);
            return;
        }
        // Counts after removal, including balls in transit or on the plunger; one ball left ends
        // multiball.
        if (multiballOn && balls.size() <= 1) {
            endMultiball();
        }
        // The ball ends only when none remain, no multiball is pending and no bonus is already
        // counting.
        if (balls.isEmpty() && multiballAt < 0 && !bonusCounting) {
            endOfBall();
        }
    }

    private void endMultiball() {
        multiballOn = false;
        superReady = false;
        jackpotLit[0] = jackpotLit[1] = false;
        // Clearing the lock counts means two new banks are needed to light locks again.
        locked = 0;
        lockLit = 0;
        event(EventType.MULTIBALL_END, 101f, 200f, 0);
    }

    private void startMultiball() {
        multiballAt = -1;
        multiballOn = true;
        locked = 0;
        lockLit = 0;
        jackpotLit[0] = jackpotLit[1] = true;
        // The save lasts at least 12 s from the start of multiball, keeping any longer window
        // already running.
        saveUntil = Math.max(saveUntil, time + 12.0);
        flagBits |= ArcadeEconomy.PINBALL_FLAG_MULTIBALL;
        event(EventType.MULTIBALL, 38f, 172f, 0);
        // the locked balls come back out of the portal, a third from the plunger
        Ball first = new Ball(38f, 165f);
        first.transit = 1;
        balls.add(first);
        Ball second = new Ball(38f, 165f);
        second.transit = 1;
        // The second portal ball starts 0.6 s behind the first so they come out apart.
        second.transitT = -0.6f;
        balls.add(second);
        launch(serveOnPlunger(), 0.9f);
    }

    private void endOfBall() {
        event(EventType.BALL_END, 101f, 401f, 0);
        // A running frenzy is cut short at end of ball.
        if (frenzy()) {
            frenzyUntil = time;
        }
        bonusLines = new ArrayList<>();
        if (!tilted) {
            long sum = 0;
            // Rows of {kind, count, points each}; only counts above zero get a line. Ten bumpers
            // and two ramps give 2,500 + 10,000 = 12,500, and with bonusX 3 the total row holds
            // 37,500.
            long[][] rows = {
                    {0, bumperCount, 250}, {1, dropCount, 1_000}, {2, rampCount, 5_000},
                    {3, orbitCount, 3_000}, {4, spinCount, 100}, {5, laneCount, 500}};
            for (long[] row : rows) {
                if (row[1] > 0) {
                    bonusLines.add(new long[]{row[0], row[1], row[2], row[1] * row[2]});
                    sum += row[1] * row[2];
                }
            }
            bonusLines.add(new long[]{6, bonusX, 0, sum});
            // A tilted ball gets no rows at all, so countBonus adds nothing.
            bonusLines.add(new long[]{7, 0, 0, sum * bonusX});
        }
        bonusShown = 0;
        bonusCounting = true;
        bonusDone = false;
        bonusNextAt = time + 0.6;
    }

    private void countBonus() {
        // Reveals one row per due time: 0.45 s apart, 1.4 s after the total row.
        if (time < bonusNextAt) {
            return;
        }
        if (bonusShown < bonusLines.size()) {
            bonusShown++;
            long[] line = bonusLines.get(bonusShown - 1);
            event(EventType.BONUS_LINE, 101f, 200f, bonusShown - 1);
            bonusNextAt = time + (line[0] == 7 ? 1.4 : 0.45);
            return;
        }
        if (!bonusDone) {
            bonusDone = true;
            if (!bonusLines.isEmpty()) {
                // Only the last row's subtotal is added: the total row when present, once and
                // never doubled.
                score += bonusLines.get(bonusLines.size() - 1)[3];
            }
        }
        bonusCounting = false;
        nextBall();
    }

    private void nextBall() {
        ball++;
        // The limit is 3 plus every extra ball earned, so ball 4 is allowed after one extra.
        if (ball > BALLS + extraAwarded) {
            gameOver = true;
            balls.clear();
            event(EventType.GAME_OVER, 101f, 200f, score);
            return;
        }
        serveBall();
        // An earned extra ball only changes the event to SHOOT_AGAIN; the extra turn comes from
        // the higher limit.
        if (extraBalls > 0) {
            extraBalls--;
            event(EventType.SHOOT_AGAIN, LANE_X, PLUNGER_Y, 0);
        } else {
            event(EventType.NEW_BALL, LANE_X, PLUNGER_Y, ball);
        }
    }

    // ---- timers, flashes, modes

    private void timers() {
        for (int i = 0; i < 3; i++) {
            dropFlash[i] = Math.max(0f, dropFlash[i] - STEP);
            bumperFlash[i] = Math.max(0f, bumperFlash[i] - STEP);
        }
        for (int i = 0; i < 4; i++) {
            shotFlash[i] = Math.max(0f, shotFlash[i] - STEP);
        }
        slingFlash[0] = Math.max(0f, slingFlash[0] - STEP);
        slingFlash[1] = Math.max(0f, slingFlash[1] - STEP);

        // the spinner turns on and slows; each half turn scores
        spinAngle += spinVel * STEP;
        // The spinner loses 2.5 of its speed per second, per step, and stops below 0.5 rad/s;
        // every π radians of turning pays a SPIN.
        spinVel *= 1f - 2.5f * STEP;
        if (Math.abs(spinVel) < 0.5f) {
            spinVel = 0f;
        }
        spinPhase += Math.abs(spinVel) * STEP;
        while (spinPhase >= (float) Math.PI) {
            spinPhase -= (float) Math.PI;
            spinCount++;
            event(EventType.SPIN, 17f, 180f, add(SPIN_POINTS));
        }

        // Resets the drops scheduled by bankDone.
        if (dropsResetAt >= 0 && time >= dropsResetAt) {
            dropsResetAt = -1;
            dropDown[0] = dropDown[1] = dropDown[2] = false;
        }
        if (frenzyOn && !frenzy()) {
            frenzyOn = false;
            event(EventType.FRENZY_END, 185f, 236f, frenzyPoints);
        }
        if (time - lastShotAt > COMBO_TIME) {
            combo = 0;
        }
        // Starts a multiball scheduled by the second lock once its time arrives.
        if (multiballAt >= 0 && time >= multiballAt) {
            startMultiball();
        }
        if (bonusCounting) {
            countBonus();
        }
    }

    private void growJackpot(long points) {
        // Never above JACKPOT_MAX, whatever was added.
        jackpotValue = Math.min(JACKPOT_MAX, jackpotValue + points);
    }

    /** Adds jackpot points: never doubled, nothing once tilted. */
    private long addFlat(long points) {
        if (tilted) {
            return 0;
        }
        score += points;
        return points;
    }

    /** Adds points (doubled in frenzy, nothing once tilted) and returns what was scored. */
    private long add(long points) {
        if (tilted) {
            return 0;
        }
        // Doubled points also count towards the frenzy total reported by FRENZY_END.
        long scored = frenzy() ? points * 2 : points;
        score += scored;
        if (frenzy()) {
            frenzyPoints += scored;
        }
        return scored;
    }

    private void event(EventType type, float x, float y, long value) {
        // Drops the oldest event so the list never holds more than MAX_EVENTS.
        if (events.size() >= MAX_EVENTS) {
            events.remove(0);
        }
        events.add(new Event(type, x, y, value));
    }
}
