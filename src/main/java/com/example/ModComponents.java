package com.example;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;

/**
 * The mod's item data components that no other registry class holds. (The hamster's look and
 * wins live in {@code ModHamsters}, the fortune in {@code ModPrizes}.)
 */
public final class ModComponents {
    private ModComponents() {}

    /** The ticket value printed on a ticket voucher. */
    public static final DataComponentType<Integer> VOUCHER_AMOUNT = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, "voucher_amount"),
            DataComponentType.<Integer>builder().persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT).build());

    /** Loads the class, registering its components; called first in onInitialize. */
    public static void register() {
        MiniGamesArcade.LOGGER.debug("Registered data component {}", VOUCHER_AMOUNT);
    }
}
