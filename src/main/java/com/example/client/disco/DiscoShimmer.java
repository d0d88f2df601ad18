package com.example.client.disco;

import com.example.client.ArcadeSoundSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/**
 * The disco floor's soft shimmer bed: a looping, seedless sound whose volume
 * eases toward a target while it keeps being fed, and fades itself out once
 * the floor stops feeding it.
 */
final class DiscoShimmer extends AbstractTickableSoundInstance implements ArcadeSoundSettings.Tagged {
    private final BlockPos pos;
    private final Level level;

    /**
     * Volume the pad eases toward while it is still being fed; the floor sets it from outside.
     */
    float target;
    /** The pitch the pad settles to. */
    float pitchTarget = 0.82f;
    /** The just-smoothed volume actually applied this tick. */
    float gain;

    /** Ticks since the pad was last fed; past the limit it starts to fade. */
    int fed;

    /**
     * Once set, nothing in this class clears it, so the sound can only fade out and stop.
     */
    boolean dying;

    DiscoShimmer(SoundEvent ev, BlockPos pos, Level level) {
        super(ev, SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
        this.pos = pos.immutable();
        this.level = level;
        this.looping = true;
        this.delay = 0;
        this.attenuation = Attenuation.LINEAR;
        this.relative = false;
        this.x = pos.getX() + 0.5;
        this.y = pos.getY() + 0.35;
        this.z = pos.getZ() + 0.5;
        this.volume = 0f;
        this.pitch = pitchTarget;
    }

    /** Starts at volume 0 and fades in. */
    @Override public boolean canStartSilent() { return true; }

    @Override public int arcadeKind() { return 2; }
    @Override public BlockPos arcadePos() { return pos; }

    @Override
    public void tick() {
        final var mc = Minecraft.getInstance();
        // Unloaded / wrong world -> just end.
        if (mc.level != level) { stop(); return; }

        // If nobody touched us for a beat, the floor has stopped lighting this zone -> die.
        if (++fed > 5) dying = true;

        final float goal = dying ? 0f : target;
        // The fade-out runs a little faster than the fade-in. From 1.0 it reaches 0 in 25 ticks.
        final float rate = dying ? 0.04f : 0.03f;
        // Steps by rate and clamps at the goal so it never overshoots. For example, 0.10 toward
        // 0.20 at 0.03 gives 0.13.
        gain = gain < goal ? Math.min(goal, gain + rate) : Math.max(goal, gain - rate);
        this.volume = gain;
        // Ease the pitch instead of snapping it.
        this.pitch += (pitchTarget - pitch) * 0.1f;

        // Stop only after the fade has reached silence, so the loop never cuts off while audible.
        if (dying && gain <= 0.0001f) stop();
    }
}
