package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.PrizeWheel;
import com.example.network.WheelNetworking;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The prize wheel's center: the current or last spin, from which the wheel's angle at any time
 * follows. A spin is set by {@link WheelNetworking} with its rolled segment; when it ends, the
 * server ticker pays it once through {@link WheelNetworking#resolve}.
 *
 * <p>The angle eases out from the start to the end angle over the spin, so its speed falls off
 * linearly to zero as the wheel lands.
 */
public class PrizeWheelBlockEntity extends SyncedBlockEntity {
    private float startAngle;
    private float endAngle;
    private long spinStart = -100000L;
    private int spinTicks;
    /** The segment the last spin lands on, -1 before the first spin. */
    private int result = -1;
    private int tier;
    /** Who spun it: their name for the announcements, their id for the payout. */
    private String spinner = "";
    private @Nullable UUID spinnerId;
    /** Whether the last spin has been paid; a spin in progress is not. */
    private boolean paid = true;

    /** Client only: wall-clock time a peg last passed the pointer (read by the renderer). */
    public long lastPegMs;
    /** Client only: the segment under the pointer at the last client tick. */
    private int pegSegment = -1;

    public PrizeWheelBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PRIZE_WHEEL, pos, state);
    }

    /** Whether the wheel is turning, or has landed and not been paid yet; no new spin until then. */
    public boolean busy(long now) {
        return spinning(now) || (result >= 0 && !paid);
    }

    /** The angle the wheel rests at after the last spin, in 0..360 degrees. */
    public float restAngle() {
        float a = endAngle % 360f;
        return a < 0 ? a + 360f : a;
    }

    /** Starts a spin at game time {@code now} lasting {@code dur} ticks, turning from start to end. */
    public void startSpin(long now, int dur, float start, float end, int seg, int tier, String name, UUID id) {
        this.spinStart = now;
        this.spinTicks = dur;
        this.startAngle = start;
        this.endAngle = end;
        this.result = seg;
        this.tier = tier;
        this.spinner = name;
        this.spinnerId = id;
        this.paid = false;
        sync();
    }

    /** Records that the last spin has been paid. */
    public void markPaid() {
        paid = true;
        sync();
    }

    public int result() {
        return result;
    }

    public int tier() {
        return tier;
    }

    public @Nullable UUID spinnerId() {
        return spinnerId;
    }

    public String spinner() {
        return spinner;
    }

    public long spinStart() {
        return spinStart;
    }

    public int spinTicks() {
        return spinTicks;
    }

    public long spinEnd() {
        return spinStart + spinTicks;
    }

    /** Whether the wheel is turning at game time {@code gameTime}. */
    public boolean spinning(long gameTime) {
        return spinTicks > 0 && gameTime >= spinStart && gameTime < spinEnd();
    }

    /** The wheel's angle in degrees at {@code time} (game ticks, with the partial tick). */
    public float angle(float time) {
        if (spinTicks <= 0) {
            return endAngle;
        }
        float u = (time - spinStart) / spinTicks;
        if (u <= 0f) {
            return startAngle;
        }
        if (u >= 1f) {
            return endAngle;
        }
        float eased = 1f - (1f - u) * (1f - u);
        return startAngle + (endAngle - startAngle) * eased;
    }

    // -------------------------------------------------------------------------
    // Ticking
    // -------------------------------------------------------------------------

    /** Pays a spin that has ended, once. */
    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, PrizeWheelBlockEntity be) {
        if (!be.paid && be.result >= 0 && level.getGameTime() >= be.spinEnd()) {
            WheelNetworking.resolve(level, pos, be);
        }
    }

    /** Notes when a peg passes the pointer, for the pointer's kick in the renderer. */
    public void clientTick(Level level) {
        long now = level.getGameTime();
        if (!spinning(now)) {
            pegSegment = -1;
            return;
        }
        int seg = PrizeWheel.segmentAt(angle(now));
        if (pegSegment >= 0 && seg != pegSegment) {
            lastPegMs = System.currentTimeMillis();
        }
        pegSegment = seg;
    }

    // -------------------------------------------------------------------------
    // Persistence / network sync
    // -------------------------------------------------------------------------

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        startAngle = input.getFloatOr("start_angle", 0f);
        endAngle = input.getFloatOr("end_angle", 0f);
        spinStart = input.getLongOr("spin_start", -100000L);
        spinTicks = Math.max(0, input.getIntOr("spin_ticks", 0));
        result = input.getIntOr("result", -1);
        tier = input.getIntOr("tier", 0);
        spinner = input.getStringOr("spinner", "");
        spinnerId = input.read("spinner_id", UUIDUtil.CODEC).orElse(null);
        paid = input.getBooleanOr("paid", true);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // The whole spin is kept, so a wheel unloaded mid-spin still pays when it ticks again.
        output.putFloat("start_angle", startAngle);
        output.putFloat("end_angle", endAngle);
        output.putLong("spin_start", spinStart);
        output.putInt("spin_ticks", spinTicks);
        output.putInt("result", result);
        output.putInt("tier", tier);
        output.putString("spinner", spinner);
        output.storeNullable("spinner_id", UUIDUtil.CODEC, spinnerId);
        output.putBoolean("paid", paid);
    }
}
