package com.example.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Air hockey payloads, both server to client: which seat the player holds, and the table's
 * physics snapshots (sent every tick of a live match to players close enough to watch).
 */
public final class AirHockeyNetworking {

    private AirHockeyNetworking() {}

    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", name);
    }

    /** The receiving player now sits at side {@code side} (0 red, 1 blue) of the table at {@code pos}, or -1: seated nowhere. */
    public record SeatPayload(BlockPos pos, int side) implements CustomPacketPayload {
        public static final Type<SeatPayload> TYPE = new Type<>(id("air_hockey_seat"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SeatPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeByte(p.side);
                },
                buf -> new SeatPayload(BlockPos.STREAM_CODEC.decode(buf), buf.readByte()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * One physics snapshot of the table at {@code pos}: whether the puck is in play, the puck
     * {@code {x, z, vx, vz}} and the mallets {@code {x0, z0, x1, z1}}, in table coordinates.
     */
    public record StatePayload(BlockPos pos, boolean puckLive, float[] puck, float[] mallets) implements CustomPacketPayload {
        public static final Type<StatePayload> TYPE = new Type<>(id("air_hockey_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeBoolean(p.puckLive);
                    for (int i = 0; i < 4; i++) buf.writeFloat(p.puck[i]);
                    for (int i = 0; i < 4; i++) buf.writeFloat(p.mallets[i]);
                },
                buf -> {
                    BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
                    boolean live = buf.readBoolean();
                    float[] puck = new float[4];
                    float[] mallets = new float[4];
                    for (int i = 0; i < 4; i++) puck[i] = buf.readFloat();
                    for (int i = 0; i < 4; i++) mallets[i] = buf.readFloat();
                    return new StatePayload(pos, live, puck, mallets);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(SeatPayload.TYPE, SeatPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StatePayload.TYPE, StatePayload.CODEC);
    }
}
