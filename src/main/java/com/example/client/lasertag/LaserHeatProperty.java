/*
 * Supplies a numeric item-model property that range-select item models can switch on, reading the
 * local laser heat through ClientLaserTag each time it is evaluated. register() puts its codec in
 * the id map so model definitions can find it.
 */
package com.example.client.lasertag;

import com.example.client.mixin.RangeSelectPropertiesAccessor;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * {@code minigamesarcade:laser_heat}: the local player's laser heat fraction from
 * {@link ClientLaserTag#heatFraction()}. Only the owning local player reads as warm;
 * every other owner, or no owner, reads 0.
 */
public record LaserHeatProperty() implements RangeSelectItemModelProperty {

    /**
     * The record has no fields, so a unit codec that always decodes to one shared instance is
     * enough.
     */
    public static final MapCodec<LaserHeatProperty> MAP_CODEC = MapCodec.unit(new LaserHeatProperty());

    public static void register() {
        // Maps this id to the codec in the range-select property registry, so item model
        // definitions can refer to the property by name.
        RangeSelectPropertiesAccessor.minigamesarcade$idMapper().put(
                Identifier.fromNamespaceAndPath("minigamesarcade", "laser_heat"), MAP_CODEC);
    }

    @Override
    public float get(ItemStack stack, @Nullable ClientLevel level, @Nullable ItemOwner owner, int seed) {
        // Renders with no owner read cold.
        if (owner == null) return 0f;
        Minecraft mc = Minecraft.getInstance();
        // Compares by identity with the local player, so the item held by any other entity reads 0
        // on this client.
        return mc.player != null && owner.asLivingEntity() == mc.player
                ? ClientLaserTag.heatFraction() : 0f;
    }

    @Override
    public MapCodec<LaserHeatProperty> type() {
        return MAP_CODEC;
    }
}
