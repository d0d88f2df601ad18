package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.block.BowlingAlleyBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The synced state of a bowling lane: the game in progress (bowler, rolls, phase), the ball and
 * the ten pins. No ball entity exists: the ball and the pins are simulated here, one step a
 * server tick while {@link com.example.arcade.BowlingManager} runs a roll, and drawn by the
 * lane's renderer. The game itself lives in the manager.
 *
 * <p>Positions are lane coordinates (see {@link BowlingAlleyBlock}): {@code x} across the lane
 * from its centre line, {@code a} along it from the START block's back edge. Speeds are blocks
 * a second.
 */
public class BowlingLaneBlockEntity extends SyncedBlockEntity {

    public static final int PINS = 10;
    public static final int PHASE_IDLE = 0, PHASE_READY = 1, PHASE_ROLLING = 2, PHASE_RESULT = 3, PHASE_SWEEP = 4;

    public static final double BALL_RADIUS = 0.11;
    public static final double PIN_RADIUS = 0.06;
    /** Half the width of the lane's oiled surface; a ball beyond it drops into the gutter. */
    public static final double LANE_HALF_WIDTH = 0.42;
    /** Where the gutter ball runs, from the centre line. */
    public static final double GUTTER_X = 0.47;
    /** The head pin's distance along the lane; rows stand {@link #ROW_STEP} apart behind it. */
    public static final double HEAD_PIN_A = 5.0;
    public static final double ROW_STEP = 0.17;
    public static final double PIN_STEP = 0.2;
    /** The end of the deck: past it ball and pins drop into the pit. */
    public static final double PIT_A = BowlingAlleyBlock.LENGTH - 0.05;
    /** Where the hook starts to bite, along the lane. */
    private static final double HOOK_FROM_A = 2.5;
    /** Sideways acceleration of a full-spin ball, blocks a second squared. */
    private static final double HOOK_ACCEL = 1.1;
    private static final double DT = 0.05;
    /** A roll stops being simulated after this many ticks whatever still moves. */
    private static final int MAX_ROLL_TICKS = 140;

    private boolean active;
    private String player = "";
    private int phase = PHASE_IDLE;
    private final List<Integer> rolls = new ArrayList<>();
    /** Tickets paid for the last game, or -1 when it paid nothing out. */
    private int tickets = -1;
    private long finishTick = -1000L;

    // The ball.
    private boolean ballLive;
    private boolean gutter;
    private double bx, ba, bvx, bva, spin;
    private int rollTicks;

    // The pins: home position, where each is, its speed, standing or fallen, and out (in the pit).
    private final double[] px = new double[PINS];
    private final double[] pa = new double[PINS];
    private final double[] pvx = new double[PINS];
    private final double[] pva = new double[PINS];
    private final boolean[] standing = new boolean[PINS];
    private final boolean[] present = new boolean[PINS];

    private final RandomSource random = RandomSource.create();

    public BowlingLaneBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BOWLING_LANE, pos, state);
        rack(true);
    }

    // ---------- The pins' home spots ----------

    /** Pin {@code i}'s home across the lane: rows of 1, 2, 3 and 4 pins, the head pin first. */
    public static double homeX(int i) {
        int row = row(i);
        int inRow = i - row * (row + 1) / 2;
        return (inRow - row / 2.0) * PIN_STEP;
    }

    public static double homeA(int i) {
        return HEAD_PIN_A + row(i) * ROW_STEP;
    }

    private static int row(int i) {
        return i < 1 ? 0 : i < 3 ? 1 : i < 6 ? 2 : 3;
    }

    // ---------- Reading ----------

    public boolean active() {
        return active;
    }

    public String player() {
        return player;
    }

    public int phase() {
        return phase;
    }

    public List<Integer> rolls() {
        return rolls;
    }

    public int tickets() {
        return tickets;
    }

    public long finishTick() {
        return finishTick;
    }

    public boolean ballLive() {
        return ballLive;
    }

    public boolean gutter() {
        return gutter;
    }

    public double ballX() {
        return bx;
    }

    public double ballA() {
        return ba;
    }

    /** The ball's speed along and across the lane, blocks a second. */
    public double ballVx() {
        return bvx;
    }

    public double ballVa() {
        return bva;
    }

    public double pinX(int i) {
        return px[i];
    }

    public double pinA(int i) {
        return pa[i];
    }

    public boolean pinStanding(int i) {
        return present[i] && standing[i];
    }

    /** Whether the pin is on the deck at all (standing or lying); swept and pit pins are not. */
    public boolean pinPresent(int i) {
        return present[i];
    }

    public int standingCount() {
        int n = 0;
        for (int i = 0; i < PINS; i++) {
            if (pinStanding(i)) n++;
        }
        return n;
    }

    // ---------- The game's display ----------

    /** A new game for {@code player}: a full rack, no rolls yet. */
    public void start(String player) {
        this.active = true;
        this.player = player;
        this.rolls.clear();
        this.tickets = -1;
        this.ballLive = false;
        rack(true);
        this.phase = PHASE_READY;
        sync();
    }

    /** The game is over: its tickets ({@code -1} = no payout). */
    public void finish(int tickets, long now) {
        this.active = false;
        this.phase = PHASE_IDLE;
        this.tickets = tickets;
        this.finishTick = now;
        this.ballLive = false;
        sync();
    }

    public void setPhase(int phase) {
        this.phase = phase;
        sync();
    }

    /** Records a roll's pin count for the score sheet. */
    public void addRoll(int pins) {
        rolls.add(pins);
        sync();
    }

    /**
     * Sets the pins up: all ten at home for a fresh rack, else only the pins still standing
     * stay (the fallen ones are swept away).
     */
    public void rack(boolean fresh) {
        for (int i = 0; i < PINS; i++) {
            if (fresh) {
                standing[i] = true;
                present[i] = true;
            } else {
                present[i] = present[i] && standing[i];
            }
            px[i] = homeX(i);
            pa[i] = homeA(i);
            pvx[i] = 0;
            pva[i] = 0;
        }
        ballLive = false;
        sync();
    }

    // ---------- The roll ----------

    /**
     * Lets the ball go from {@code x} across the foul line at {@code speed} blocks a second,
     * {@code aimDegrees} off the lane's line (positive to the right), with {@code spin} from -1
     * (hooks left) to 1 (hooks right).
     */
    public void launch(double x, double speed, double aimDegrees, double spin) {
        double rad = Math.toRadians(aimDegrees);
        this.bx = Math.max(-LANE_HALF_WIDTH, Math.min(LANE_HALF_WIDTH, x));
        this.ba = BowlingAlleyBlock.FOUL_LINE;
        this.bvx = speed * Math.sin(rad);
        this.bva = speed * Math.cos(rad);
        this.spin = Math.max(-1, Math.min(1, spin));
        this.gutter = false;
        this.ballLive = true;
        this.rollTicks = 0;
        this.phase = PHASE_ROLLING;
        sync();
    }

    /**
     * One tick of the roll: the ball hooks, runs into the gutter or through the pins, and
     * knocked pins scatter into the others.
     *
     * @return whether the roll has settled (the ball is gone and the pins lie still)
     */
    public boolean step() {
        rollTicks++;
        if (ballLive) {
            stepBall();
        }
        double fastest = stepPins();
        sync();
        return rollTicks >= MAX_ROLL_TICKS || !ballLive && fastest < 0.05;
    }

    private void stepBall() {
        if (!gutter && ba > HOOK_FROM_A) {
            bvx += spin * HOOK_ACCEL * DT;
        }
        bx += bvx * DT;
        ba += bva * DT;
        if (!gutter && Math.abs(bx) > LANE_HALF_WIDTH && ba < HEAD_PIN_A) {
            // Into the gutter: it runs straight past the pins.
            gutter = true;
            bx = Math.copySign(GUTTER_X, bx);
            bvx = 0;
        }
        if (ba >= PIT_A || bva <= 0.2 || Math.abs(bx) > 0.6) {
            ballLive = false;
            return;
        }
        if (gutter) {
            return;
        }
        double speed = Math.hypot(bvx, bva);
        for (int i = 0; i < PINS; i++) {
            if (!present[i]) continue;
            double dx = px[i] - bx;
            double da = pa[i] - ba;
            double d = Math.hypot(dx, da);
            double reach = BALL_RADIUS + PIN_RADIUS;
            if (d >= reach || d < 1e-6) continue;
            double nx = dx / d;
            double na = da / d;
            double along = bvx * nx + bva * na;
            if (along <= 0) continue;
            // The pin flies off along the contact line; the ball gives up a little and deflects.
            standing[i] = false;
            double kick = along * 1.25 + 0.3 * random.nextDouble();
            pvx[i] = nx * kick + (random.nextDouble() - 0.5) * 0.4;
            pva[i] = na * kick;
            bvx -= nx * along * 0.22;
            bva -= na * along * 0.22;
            double slowed = Math.hypot(bvx, bva);
            if (slowed > 0) {
                double keep = Math.max(0.6, speed * 0.93) / slowed;
                bvx *= keep;
                bva *= keep;
            }
            // Push the pin clear of the ball so it is not hit twice in one tick.
            px[i] = bx + nx * (reach + 0.005);
            pa[i] = ba + na * (reach + 0.005);
        }
    }

    /** Moves the fallen pins and lets them knock the standing ones; the fastest pin's speed. */
    private double stepPins() {
        double fastest = 0;
        for (int i = 0; i < PINS; i++) {
            if (!present[i] || standing[i]) continue;
            double v = Math.hypot(pvx[i], pva[i]);
            fastest = Math.max(fastest, v);
            if (v < 1e-3) continue;
            px[i] += pvx[i] * DT;
            pa[i] += pva[i] * DT;
            // A lying pin reaches further than a standing one: its length sweeps the deck.
            for (int j = 0; j < PINS; j++) {
                if (j == i || !present[j] || !standing[j]) continue;
                double dx = px[j] - px[i];
                double da = pa[j] - pa[i];
                double d = Math.hypot(dx, da);
                if (d >= 0.19 || d < 1e-6 || v < 0.4) continue;
                double along = (pvx[i] * dx + pva[i] * da) / d;
                if (along <= 0.1) continue;
                standing[j] = false;
                double kick = along * 0.85;
                pvx[j] = dx / d * kick + (random.nextDouble() - 0.5) * 0.3;
                pva[j] = da / d * kick;
                pvx[i] *= 0.7;
                pva[i] *= 0.7;
            }
            pvx[i] *= 0.9;
            pva[i] *= 0.9;
            if (Math.abs(px[i]) > 0.55 || pa[i] > PIT_A || pa[i] < HEAD_PIN_A - 0.6) {
                present[i] = false; // into the gutter or the pit
            }
        }
        return fastest;
    }

    // ---------- Sync / save ----------

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        active = input.getBooleanOr("active", false);
        player = input.getStringOr("player", "");
        phase = input.getIntOr("phase", PHASE_IDLE);
        tickets = input.getIntOr("tickets", -1);
        finishTick = input.getLongOr("finish", -1000L);
        rolls.clear();
        int n = Math.min(21, input.getIntOr("rolls", 0));
        for (int i = 0; i < n; i++) {
            rolls.add(input.getIntOr("roll" + i, 0));
        }
        ballLive = input.getBooleanOr("ball", false);
        gutter = input.getBooleanOr("gutter", false);
        bx = input.getDoubleOr("bx", 0);
        ba = input.getDoubleOr("ba", 0);
        bvx = input.getDoubleOr("bvx", 0);
        bva = input.getDoubleOr("bva", 0);
        spin = input.getDoubleOr("spin", 0);
        rollTicks = input.getIntOr("rollTicks", 0);
        for (int i = 0; i < PINS; i++) {
            px[i] = input.getDoubleOr("px" + i, homeX(i));
            pa[i] = input.getDoubleOr("pa" + i, homeA(i));
            pvx[i] = input.getDoubleOr("pvx" + i, 0);
            pva[i] = input.getDoubleOr("pva" + i, 0);
            standing[i] = input.getBooleanOr("up" + i, true);
            present[i] = input.getBooleanOr("in" + i, true);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("active", active);
        output.putString("player", player);
        output.putInt("phase", phase);
        output.putInt("tickets", tickets);
        output.putLong("finish", finishTick);
        output.putInt("rolls", rolls.size());
        for (int i = 0; i < rolls.size(); i++) {
            output.putInt("roll" + i, rolls.get(i));
        }
        output.putBoolean("ball", ballLive);
        output.putBoolean("gutter", gutter);
        output.putDouble("bx", bx);
        output.putDouble("ba", ba);
        output.putDouble("bvx", bvx);
        output.putDouble("bva", bva);
        output.putDouble("spin", spin);
        output.putInt("rollTicks", rollTicks);
        for (int i = 0; i < PINS; i++) {
            output.putDouble("px" + i, px[i]);
            output.putDouble("pa" + i, pa[i]);
            output.putDouble("pvx" + i, pvx[i]);
            output.putDouble("pva" + i, pva[i]);
            output.putBoolean("up" + i, standing[i]);
            output.putBoolean("in" + i, present[i]);
        }
    }
}
