package com.example.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Hoop Shot payloads, both server to client: the machine the player plays at, and each basket
 * scored (for the points flash). The throw itself is the basketball's item use.
 */
public final class HoopNetworking {

    private HoopNetworking() {}

    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", name);
    }

    /** The receiving player's round at the machine at {@code pos} began ({@code active}) or ended. */
    public record SessionPayload(BlockPos pos, boolean active) implements MachineSessionPayload {
        public static final Type<SessionPayload> TYPE = new Type<>(id("hoop_session"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SessionPayload> CODEC =
                MachineSessionPayload.codec(SessionPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A basket worth {@code points}: whether it was a swish, and the round's score. */
    public record ScorePayload(BlockPos pos, int points, boolean swish, int score) implements CustomPacketPayload {
        public static final Type<ScorePayload> TYPE = new Type<>(id("hoop_score"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ScorePayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeVarInt(p.points);
                    buf.writeBoolean(p.swish);
                    buf.writeVarInt(p.score);
                },
                buf -> new ScorePayload(BlockPos.STREAM_CODEC.decode(buf), buf.readVarInt(), buf.readBoolean(),
                        buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(SessionPayload.TYPE, SessionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ScorePayload.TYPE, ScorePayload.CODEC);
    }
}
