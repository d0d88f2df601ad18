/*
 * Registers the four roulette packets and hands the two that clients send to the table's block
 * entity. Commit and spin packets are first moved onto the server thread with execute. Their
 * position is then resolved through table(), so packets for unloaded, out-of-reach or non-roulette
 * positions are dropped without a reply. open() runs the other way: it plays a chime, sends
 * OpenPayload, then has the block entity push this player's MinePayload state. register() has to
 * run before any of these payloads are sent or received.
 */
package com.example.network;

import com.example.block.entity.RouletteBlockEntity;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Glue: open/state/commit/spin packets between the client wheel and the
 * {@link RouletteBlockEntity}. Commits and spins are handled on the server
 * thread, only for loaded tables within reach.
 */
public final class RouletteNetworking {
    /** Commit result codes. */
    public static final int OK = 0;
    /**
     * These codes travel as MinePayload.status; open() sends OK for a player who has just walked
     * up to the table.
     */
    public static final int NO_FUNDS = 1;
    public static final int CLOSED = 2;
    public static final int LIMIT = 3;
    /**
     * Sentinel for MinePayload.result; as a VarInt it is negative, so it costs five bytes on the
     * wire.
     */
    public static final int NO_RESULT = -1;

    private RouletteNetworking() {}

    /**
     * Every payload id shares the minigamesarcade namespace, for example roulette_open.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MinePayload.TYPE, MinePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CommitPayload.TYPE, CommitPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SpinPayload.TYPE, SpinPayload.CODEC);

        // The receiver runs off the server thread, so the handler re-queues itself with execute
        // before it touches the world or the block entity.
        ServerPlayNetworking.registerGlobalReceiver(CommitPayload.TYPE, (p, ctx) -> ctx.server().execute(() -> {
            Object table = table(ctx.player(), p.pos());
            // The pattern match is false for null as well, so a failed loaded or reach check and a
            // foreign block entity all end here silently.
            if (table instanceof RouletteBlockEntity be) be.commit(ctx.player(), p.chips());
        }));
        ServerPlayNetworking.registerGlobalReceiver(SpinPayload.TYPE, (p, ctx) -> ctx.server().execute(() -> {
            Object table = table(ctx.player(), p.pos());
            if (table instanceof RouletteBlockEntity be) be.hurry(ctx.player());
        }));
    }

    /**
     * The loaded check is evaluated first, so neither the reach test nor getBlockEntity runs for
     * an unloaded position; the result is null otherwise.
     */
    private static Object table(ServerPlayer player, BlockPos pos) {
        return player.level().isLoaded(pos) && ArcadeNetworking.inReach(player, pos)
                ? player.level().getBlockEntity(pos) : null;
    }

    /** Plays a chime, opens the table screen and pushes the player's initial
     *  state (status 0, no result, nothing paid). */
    public static void open(ServerPlayer player, BlockPos pos) {
        // Returns without sound or packets when the position holds no roulette table.
        if (!(player.level().getBlockEntity(pos) instanceof RouletteBlockEntity be)) return;
        player.level().playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.5F, 1.4F);
        // immutable() copies a mutable position, so later changes by the caller cannot alter what
        // gets encoded.
        ServerPlayNetworking.send(player, new OpenPayload(pos.immutable()));
        // This is sent after OpenPayload on the same connection, so the state follows the open
        // request.
        be.sendMine(player, OK, NO_RESULT, 0);
    }

    public record OpenPayload(BlockPos pos) implements CustomPacketPayload {
        public static final Type<OpenPayload> TYPE = new Type<>(id("roulette_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, OpenPayload::pos, OpenPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Per-player table state: bets, status, result ({@link #NO_RESULT} when
     *  none) and payout. */
    public record MinePayload(BlockPos pos, List<Integer> bets, int status, int result, int paid)
            implements CustomPacketPayload {
        public static final Type<MinePayload> TYPE = new Type<>(id("roulette_mine"));
        /**
         * Field order in composite is the wire order; the client decodes in this same sequence,
         * and bets longer than 64 entries fail to encode or decode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MinePayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, MinePayload::pos,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(64)), MinePayload::bets,
                ByteBufCodecs.VAR_INT, MinePayload::status,
                ByteBufCodecs.VAR_INT, MinePayload::result,
                ByteBufCodecs.VAR_INT, MinePayload::paid,
                MinePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Chip stacks the player commits to the table. */
    public record CommitPayload(BlockPos pos, List<Integer> chips) implements CustomPacketPayload {
        public static final Type<CommitPayload> TYPE = new Type<>(id("roulette_commit"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CommitPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, CommitPayload::pos,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(64)), CommitPayload::chips,
                CommitPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Impatient — hurry the current spin. */
    public record SpinPayload(BlockPos pos) implements CustomPacketPayload {
        /**
         * Only the position is sent; the player passed to hurry comes from the receiving context.
         */
        public static final Type<SpinPayload> TYPE = new Type<>(id("roulette_spin"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SpinPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, SpinPayload::pos, SpinPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
