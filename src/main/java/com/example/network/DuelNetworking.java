/*
 * Defines the duel wire format and hands duel client messages to DuelManager. ChallengePayload
 * carries a lobby challenge to the server. Once a match exists, StartPayload gives each player the
 * match id and their side, and StatePayload streams the countdown and encoded state. InputPayload
 * and LeavePayload come back keyed by that match id, and EndPayload closes the match.
 * NoticePayload reports how a challenge went. register() also calls DuelManager.register(), so
 * this single call sets up both the payloads and the manager.
 */
package com.example.network;

import com.example.duel.DuelManager;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Duel payloads: the lobby's challenge, the players' inputs and leaving (client to server), and the
 * match start, state, end and lobby notices (server to client). The server side is {@link DuelManager}.
 */
public final class DuelNetworking {
    private DuelNetworking() {}

    /**
     * These paths share the namespace with the dance payloads, which also have StartPayload and
     * StatePayload records, so the duel_ prefix keeps the ids apart.
     */
    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", name);
    }

    /**
     * Three serverbound and four clientbound types. Only the serverbound ones get receivers below.
     */
    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(ChallengePayload.TYPE, ChallengePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(InputPayload.TYPE, InputPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(LeavePayload.TYPE, LeavePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StatePayload.TYPE, StatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(EndPayload.TYPE, EndPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NoticePayload.TYPE, NoticePayload.CODEC);

        // Each receiver captures the player, then queues the DuelManager call as a server task
        // with execute. The payload fields are passed through exactly as decoded.
        ServerPlayNetworking.registerGlobalReceiver(ChallengePayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> DuelManager.challenge(player, payload.pos(), payload.game(), payload.target()));
        });
        ServerPlayNetworking.registerGlobalReceiver(InputPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> DuelManager.input(player, payload.match(), payload.action(), payload.value()));
        });
        ServerPlayNetworking.registerGlobalReceiver(LeavePayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> DuelManager.leave(player, payload.match()));
        });
        // Called last, after every duel payload type and receiver is registered.
        DuelManager.register();
    }

    /** Tells a player's duel lobby (or, with no lobby open, their overlay) how their challenge went. */
    public static void notice(ServerPlayer player, String key, String arg, boolean bad) {
        // Sends immediately to that one player; nothing is sent to the challenge target here.
        ServerPlayNetworking.send(player, new NoticePayload(key, arg, bad));
    }

    /** Challenge {@code target} to {@code game} at the cabinet at {@code pos}. */
    public record ChallengePayload(BlockPos pos, String game, UUID target) implements CustomPacketPayload {
        public static final Type<ChallengePayload> TYPE = new Type<>(id("duel_challenge"));
        /**
         * The game is a free-form string under the default length cap, and the target is a 16-byte
         * UUID. Both reach DuelManager.challenge as sent.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ChallengePayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeUtf(p.game);
                    buf.writeUUID(p.target);
                },
                buf -> new ChallengePayload(BlockPos.STREAM_CODEC.decode(buf), buf.readUtf(), buf.readUUID()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One control of the sender's side in match {@code match} (see DuelMatch for action and value). */
    public record InputPayload(int match, int action, int value) implements CustomPacketPayload {
        public static final Type<InputPayload> TYPE = new Type<>(id("duel_input"));
        /**
         * A composite codec encodes its fields in the order listed and rebuilds through the
         * constructor, so this order must match the record's parameters. value is a fixed 4-byte
         * INT, so a negative costs 4 bytes rather than a varint's 5.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, InputPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, InputPayload::match,
                ByteBufCodecs.VAR_INT, InputPayload::action,
                ByteBufCodecs.INT, InputPayload::value,
                InputPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The sender gives up match {@code match}. */
    public record LeavePayload(int match) implements CustomPacketPayload {
        public static final Type<LeavePayload> TYPE = new Type<>(id("duel_leave"));
        /**
         * Only the match id is sent. The leaving player is taken from the receiver's context, not
         * from the payload.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, LeavePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, LeavePayload::match,
                LeavePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Match {@code match} of {@code game} starts; the receiver plays side {@code side}. */
    public record StartPayload(int match, String game, int side, String name0, String name1, BlockPos cabinet)
            implements CustomPacketPayload {
        public static final Type<StartPayload> TYPE = new Type<>(id("duel_start"));
        /**
         * name0 and name1 are listed in side order, so side tells the receiver which of the two
         * names is its own.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StartPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, StartPayload::match,
                ByteBufCodecs.STRING_UTF8, StartPayload::game,
                ByteBufCodecs.VAR_INT, StartPayload::side,
                ByteBufCodecs.STRING_UTF8, StartPayload::name0,
                ByteBufCodecs.STRING_UTF8, StartPayload::name1,
                BlockPos.STREAM_CODEC, StartPayload::cabinet,
                StartPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The match's countdown and its encoded state ({@code DuelMatch.encode()}). */
    public record StatePayload(int match, int countdown, int[] state) implements CustomPacketPayload {
        public static final Type<StatePayload> TYPE = new Type<>(id("duel_state"));
        /**
         * The state goes as a varint length and then fixed 4-byte ints, so every value costs the
         * same whatever its sign or size.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.match);
                    buf.writeVarInt(p.countdown);
                    buf.writeVarInt(p.state.length);
                    for (int v : p.state) buf.writeInt(v);
                },
                buf -> {
                    int match = buf.readVarInt();
                    int countdown = buf.readVarInt();
                    // The array is sized from the sent length before any values are read.
                    int[] state = new int[buf.readVarInt()];
                    for (int i = 0; i < state.length; i++) state[i] = buf.readInt();
                    return new StatePayload(match, countdown, state);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Match {@code match} is over: the winning side (-1 draw, -3 cancelled), why (0 normal, 1 quit,
     * 2 offline, 3 away, 4 timeout), what the receiver got ({@code paid}: tickets won, or tokens
     * refunded when {@code refund}) and the final scores.
     */
    public record EndPayload(int match, int winner, int reason, int paid, boolean refund, int score0, int score1)
            implements CustomPacketPayload {
        public static final Type<EndPayload> TYPE = new Type<>(id("duel_end"));
        /**
         * The winner is a fixed int because its draw and cancel codes are negative. The reason,
         * payout and scores go as varints.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EndPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.match);
                    buf.writeInt(p.winner);
                    buf.writeVarInt(p.reason);
                    buf.writeVarInt(p.paid);
                    // Tells the client how to read paid: tickets won when refund is false, tokens
                    // returned when it is true.
                    buf.writeBoolean(p.refund);
                    buf.writeVarInt(p.score0);
                    buf.writeVarInt(p.score1);
                },
                buf -> new EndPayload(buf.readVarInt(), buf.readInt(), buf.readVarInt(), buf.readVarInt(),
                        buf.readBoolean(), buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A lobby notice: a lang key with one argument; {@code bad} for refusals. */
    public record NoticePayload(String key, String arg, boolean bad) implements CustomPacketPayload {
        public static final Type<NoticePayload> TYPE = new Type<>(id("duel_notice"));
        /**
         * Key, argument and the bad flag are encoded in this order and rebuilt through the
         * record's constructor.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, NoticePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, NoticePayload::key,
                ByteBufCodecs.STRING_UTF8, NoticePayload::arg,
                ByteBufCodecs.BOOL, NoticePayload::bad,
                NoticePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
