/*
 * Sends a packet holding an entity id and an RGB colour to every player tracking that entity, plus
 * an optional extra player.
 */
package com.example.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * Tells clients to show a coloured gum bubble on an entity.
 */
public final class GumballNetworking {
    private GumballNetworking() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(BubblePayload.TYPE, BubblePayload.CODEC);
    }

    /** Sends a bubble on {@code entity} to every player tracking it, plus {@code self}. */
    public static void blowBubble(LivingEntity entity, int rgb, @Nullable ServerPlayer self) {
        BubblePayload payload = new BubblePayload(entity.getId(), rgb);
        for (ServerPlayer p : PlayerLookup.tracking(entity)) {
            ServerPlayNetworking.send(p, payload);
        }
        // PlayerLookup.tracking does not include a player entity itself, so self is sent
        // separately; if self is also among the trackers, it receives the payload twice.
        if (self != null) ServerPlayNetworking.send(self, payload);
    }

    public record BubblePayload(int entityId, int rgb) implements CustomPacketPayload {
        public static final Type<BubblePayload> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("minigamesarcade", "gum_bubble"));
        /**
         * The entity id goes as a VarInt, and the colour as a fixed four-byte INT, whose size does
         * not depend on the value.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BubblePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, BubblePayload::entityId,
                ByteBufCodecs.INT, BubblePayload::rgb,
                BubblePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
