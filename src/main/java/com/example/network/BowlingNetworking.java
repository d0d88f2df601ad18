package com.example.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Bowling payloads. The throw itself travels as the vanilla use and release of the bowling ball
 * (the server measures the charge and rolls the ball), and the lane's ball, pins and frames sync
 * with its block entity; this tells the bowler's client which lane is theirs, so it can show the
 * charge meter and the frame.
 */
public final class BowlingNetworking {

    private BowlingNetworking() {}

    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", name);
    }

    /** The receiving player now bowls on the lane starting at {@code pos} ({@code active}), or no longer does. */
    public record SessionPayload(BlockPos pos, boolean active) implements MachineSessionPayload {
        public static final Type<SessionPayload> TYPE = new Type<>(id("bowling_session"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SessionPayload> CODEC =
                MachineSessionPayload.codec(SessionPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(SessionPayload.TYPE, SessionPayload.CODEC);
    }
}
