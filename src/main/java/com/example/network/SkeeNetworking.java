package com.example.network;

import com.example.arcade.SkeeBallManager;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Skee-ball payloads: the client's throw (power and aim from its charge meter), and to the
 * client the lane it plays on and each pocket its balls drop into.
 */
public final class SkeeNetworking {

    private SkeeNetworking() {}

    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", name);
    }

    /** A throw: {@code power} 0 to 1, {@code aim} in degrees (+ to the right). */
    public record ThrowPayload(float power, float aim) implements CustomPacketPayload {
        public static final Type<ThrowPayload> TYPE = new Type<>(id("skee_throw"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ThrowPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeFloat(p.power);
                    buf.writeFloat(p.aim);
                },
                buf -> new ThrowPayload(buf.readFloat(), buf.readFloat()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The receiving player's game at the lane starting at {@code pos} began ({@code active}) or ended. */
    public record SessionPayload(BlockPos pos, boolean active) implements MachineSessionPayload {
        public static final Type<SessionPayload> TYPE = new Type<>(id("skee_session"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SessionPayload> CODEC =
                MachineSessionPayload.codec(SessionPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A ball dropped into a pocket worth {@code points}; the game's score and balls still to roll. */
    public record PocketPayload(BlockPos pos, int points, int score, int ballsLeft) implements CustomPacketPayload {
        public static final Type<PocketPayload> TYPE = new Type<>(id("skee_pocket"));
        public static final StreamCodec<RegistryFriendlyByteBuf, PocketPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeVarInt(p.points);
                    buf.writeVarInt(p.score);
                    buf.writeVarInt(p.ballsLeft);
                },
                buf -> new PocketPayload(BlockPos.STREAM_CODEC.decode(buf), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(ThrowPayload.TYPE, ThrowPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SessionPayload.TYPE, SessionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PocketPayload.TYPE, PocketPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(ThrowPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> SkeeBallManager.throwBall(player, payload.power(), payload.aim()));
        });
    }
}
