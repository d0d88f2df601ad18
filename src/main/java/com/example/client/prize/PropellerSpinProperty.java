package com.example.client.prize;

import com.example.client.mixin.RangeSelectPropertiesAccessor;
import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Item-model property giving the propeller's spin phase (0..1). It turns slowly
 * when idle, faster when worn in the head slot, and fastest while the wearer is
 * falling. The phase advances with wall-clock time.
 */
public record PropellerSpinProperty() implements RangeSelectItemModelProperty {
    /**
     * Unit codec: the property has no fields to serialize.
     */
    public static final MapCodec<PropellerSpinProperty> MAP_CODEC = MapCodec.unit(new PropellerSpinProperty());

    /** Turns per second. */
    private static final float IDLE = 1.2f;
    private static final float WORN = 2.5f;
    /** While the wearer is falling. */
    private static final float FALLING = 14f;

    /** Per-wearer accumulated turns, so the spin stays continuous across speed changes. */
    private static final Map<Object, double[]> PHASES = new WeakHashMap<>();
    /** Shared key when there is no wearer. */
    private static final Object NO_OWNER = new Object();

    /** Registers the property's codec under minigamesarcade:propeller_spin. */
    public static void register() {
        RangeSelectPropertiesAccessor.minigamesarcade$idMapper().put(
                Identifier.fromNamespaceAndPath("minigamesarcade", "propeller_spin"), MAP_CODEC);
    }

    @Override
    public float get(ItemStack stack, @Nullable ClientLevel level, @Nullable ItemOwner owner, int seed) {
        LivingEntity wearer = owner == null ? null : owner.asLivingEntity();
        float speed = IDLE;
        // Compares by identity, so only the exact stack in the head slot counts as worn. A held
        // stack spins at idle speed.
        if (wearer != null && wearer.getItemBySlot(EquipmentSlot.HEAD) == stack) {
            // Falling: airborne, moving down, not in water.
            boolean falling = !wearer.onGround() && wearer.getDeltaMovement().y < -0.05
                    && !wearer.isInWater();
            speed = falling ? FALLING : WORN;
        }
        long now = Util.getMillis();
        // One accumulator per wearer, held weakly so it goes once the entity is collected. Every
        // ownerless stack shares one phase. A new entry starts at phase 0 with dt 0.
        double[] p = PHASES.computeIfAbsent(wearer != null ? wearer : NO_OWNER, k -> new double[] {0, now});
        // Clamps dt to 0..0.25 s, so a long gap or a clock going backwards cannot jump the phase.
        // A 2 s gap while falling adds 3.5 turns rather than 28.
        double dt = Math.min(0.25, Math.max(0, (now - p[1]) / 1000.0));
        p[1] = now;
        // Every call advances the shared phase. The modulo keeps the result in [0, 1).
        p[0] = (p[0] + dt * speed) % 1.0;
        return (float) p[0];
    }

    @Override
    public MapCodec<PropellerSpinProperty> type() {
        return MAP_CODEC;
    }
}
