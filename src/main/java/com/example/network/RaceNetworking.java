package com.example.network;

import com.example.arcade.RaceManager;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Pig Rush payloads. Server to client: the cabinet's menu ({@link OpenPayload}), the answer to
 * a start ({@link StartedPayload}) and the checked result ({@link ResultPayload}). Client to
 * server: start a race on a track, quit it, and the finished lap for the server to check.
 */
public final class RaceNetworking {

    /** {@link StartedPayload#status()} values. */
    public static final int PAID = 0;
    public static final int FREE = 1;
    public static final int NO_FUNDS = 2;
    public static final int INVALID = 3;
    public static final int BUSY = 4;

    /** Most progress samples a lap may carry. */
    private static final int MAX_SAMPLES = 2048;

    private RaceNetworking() {}

    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", name);
    }

    private static void writeInts(RegistryFriendlyByteBuf buf, int[] values) {
        buf.writeVarInt(values.length);
        for (int v : values) buf.writeVarInt(v);
    }

    private static int[] readInts(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        if (n < 0 || n > MAX_SAMPLES) {
            throw new IllegalArgumentException("too many race values: " + n);
        }
        int[] values = new int[n];
        for (int i = 0; i < n; i++) values[i] = buf.readVarInt();
        return values;
    }

    /** Opens the race menu of the cabinet at {@code pos}; {@code bestCs} is its best lap per track (0 none). */
    public record OpenPayload(BlockPos pos, int[] bestCs) implements CustomPacketPayload {
        public static final Type<OpenPayload> TYPE = new Type<>(id("race_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    writeInts(buf, p.bestCs);
                },
                buf -> new OpenPayload(BlockPos.STREAM_CODEC.decode(buf), readInts(buf)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Asks to race on {@code track} (0 the meadow, 1 the lava track). */
    public record StartPayload(BlockPos pos, int track) implements CustomPacketPayload {
        public static final Type<StartPayload> TYPE = new Type<>(id("race_start"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StartPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeVarInt(p.track);
                },
                buf -> new StartPayload(BlockPos.STREAM_CODEC.decode(buf), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The answer to a start: {@code status} (see the constants), and on success the race's
     * {@code token}, the three rival pigs' finish times, and the cabinet's ghost lap on the
     * track (its time, 0 none, and progress samples).
     */
    public record StartedPayload(BlockPos pos, int status, long token, int track, int[] rivalsCs, int ghostCs,
                                 int[] ghost) implements CustomPacketPayload {
        public static final Type<StartedPayload> TYPE = new Type<>(id("race_started"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StartedPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeVarInt(p.status);
                    buf.writeLong(p.token);
                    buf.writeVarInt(p.track);
                    writeInts(buf, p.rivalsCs);
                    buf.writeVarInt(p.ghostCs);
                    writeInts(buf, p.ghost);
                },
                buf -> new StartedPayload(BlockPos.STREAM_CODEC.decode(buf), buf.readVarInt(), buf.readLong(),
                        buf.readVarInt(), readInts(buf), buf.readVarInt(), readInts(buf)));

        public boolean ok() {
            return status == PAID || status == FREE;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Quits the race without a result. */
    public record AbortPayload(BlockPos pos, long token) implements CustomPacketPayload {
        public static final Type<AbortPayload> TYPE = new Type<>(id("race_abort"));
        public static final StreamCodec<RegistryFriendlyByteBuf, AbortPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeLong(p.token);
                },
                buf -> new AbortPayload(BlockPos.STREAM_CODEC.decode(buf), buf.readLong()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The finished lap: its time in centiseconds and the pig's progress every {@link RaceManager#SAMPLE_TICKS}. */
    public record FinishPayload(BlockPos pos, long token, int timeCs, int[] samples) implements CustomPacketPayload {
        public static final Type<FinishPayload> TYPE = new Type<>(id("race_finish"));
        public static final StreamCodec<RegistryFriendlyByteBuf, FinishPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeLong(p.token);
                    buf.writeVarInt(p.timeCs);
                    writeInts(buf, p.samples);
                },
                buf -> new FinishPayload(BlockPos.STREAM_CODEC.decode(buf), buf.readLong(), buf.readVarInt(),
                        readInts(buf)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The checked end of a race: whether it was accepted (else {@code reason} is the lang key of
     * why not), the place (1-4), the time, the tickets paid and the rank on the cabinet's board
     * (-1 none).
     */
    public record ResultPayload(BlockPos pos, boolean ok, String reason, int place, int timeCs, int tickets,
                                int rank) implements CustomPacketPayload {
        public static final Type<ResultPayload> TYPE = new Type<>(id("race_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ResultPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeBoolean(p.ok);
                    buf.writeUtf(p.reason);
                    buf.writeVarInt(p.place);
                    buf.writeVarInt(p.timeCs);
                    buf.writeVarInt(p.tickets);
                    buf.writeVarInt(p.rank + 1);
                },
                buf -> new ResultPayload(BlockPos.STREAM_CODEC.decode(buf), buf.readBoolean(), buf.readUtf(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt() - 1));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StartedPayload.TYPE, StartedPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ResultPayload.TYPE, ResultPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AbortPayload.TYPE, AbortPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FinishPayload.TYPE, FinishPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(StartPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> RaceManager.start(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(AbortPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> RaceManager.abort(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(FinishPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> RaceManager.finish(player, payload));
        });
    }
}
