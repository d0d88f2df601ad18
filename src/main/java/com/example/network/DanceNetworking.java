/*
 * Defines the Dance Dash wire format and hands its client messages to DanceManager. A run goes
 * this way: OpenPayload brings the song list and score boards to the client, and StartPayload asks
 * for a song. StartedPayload answers with a status and, on success, a token and the chart JSON.
 * Each StepPayload then carries one step, and StepFxPayload shows a step to the players near the
 * machine. SubmitPayload hands in the judged results or AbortPayload quits, and ResultPayload
 * reports the outcome. The token ties steps, aborts and submits to one started run. Each codec
 * reads its fields in exactly the order it writes them.
 */
package com.example.network;

import com.example.arcade.DanceManager;
import com.example.arcade.ScoreEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Dance Dash payloads. Server to client: the song menu ({@link OpenPayload}), the answer to a
 * start ({@link StartedPayload}), other dancers' steps ({@link StepFxPayload}) and the final
 * result ({@link ResultPayload}). Client to server: start a song, each step, quit, and the
 * run's results to be replayed.
 */
public final class DanceNetworking {

    /** {@link StartedPayload#status()} values. */
    public static final int PAID = 0;
    /**
     * Only PAID and FREE count as success in ok(), so every later code is a refusal as far as the
     * client is concerned.
     */
    public static final int FREE = 1;
    public static final int NO_FUNDS = 2;
    public static final int INVALID = 3;
    public static final int BUSY = 4;
    /**
     * Statuses travel as plain varints and are not range-checked on read, so these numbers are the
     * shared contract between client and server.
     */
    public static final int BAD_SONG = 5;

    /** Longest chart JSON sent with a start. */
    private static final int MAX_JSON = 1 << 20;
    /** Most results a submitted run may carry. */
    private static final int MAX_RESULTS = 4096;

    private DanceNetworking() {}

    /**
     * Every payload id shares the minigamesarcade namespace. The paths must therefore differ from
     * those of the other networking classes, and the dance_ prefix keeps them apart from duel_
     * ones with the same record names.
     */
    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", name);
    }

    /**
     * Writes a varint entry count and then each entry with ScoreEntry's own codec. readBoard reads
     * back the same layout.
     */
    private static void writeBoard(RegistryFriendlyByteBuf buf, List<ScoreEntry> board) {
        buf.writeVarInt(board.size());
        for (ScoreEntry e : board) ScoreEntry.STREAM_CODEC.encode(buf, e);
    }

    private static List<ScoreEntry> readBoard(RegistryFriendlyByteBuf buf) {
        // Reads at most 64 entries. A board written here must hold no more than 64, or the reader
        // falls out of step with the bytes that follow it.
        int n = Math.min(buf.readVarInt(), 64);
        List<ScoreEntry> board = new ArrayList<>(n);
        for (int i = 0; i < n; i++) board.add(ScoreEntry.STREAM_CODEC.decode(buf));
        return board;
    }

    /** One song of the menu: its levels and step counts per difficulty (0 = no such chart). */
    public record SongInfo(String id, String title, String artist, int bpm, int lengthSec, int[] levels, int[] steps) {

        /**
         * Sends exactly three levels and three step counts, for difficulty indices 0 to 2. Both
         * arrays need at least three entries or this throws, and any entries past the third are
         * not sent.
         */
        void write(RegistryFriendlyByteBuf buf) {
            buf.writeUtf(id);
            buf.writeUtf(title);
            buf.writeUtf(artist);
            buf.writeVarInt(bpm);
            buf.writeVarInt(lengthSec);
            for (int i = 0; i < 3; i++) buf.writeVarInt(levels[i]);
            for (int i = 0; i < 3; i++) buf.writeVarInt(steps[i]);
        }

        /**
         * Mirrors write field for field, so the rebuilt levels and steps arrays always have length
         * 3.
         */
        static SongInfo read(RegistryFriendlyByteBuf buf) {
            String id = buf.readUtf();
            String title = buf.readUtf();
            String artist = buf.readUtf();
            int bpm = buf.readVarInt();
            int lengthSec = buf.readVarInt();
            int[] levels = new int[3];
            int[] steps = new int[3];
            for (int i = 0; i < 3; i++) levels[i] = buf.readVarInt();
            for (int i = 0; i < 3; i++) steps[i] = buf.readVarInt();
            return new SongInfo(id, title, artist, bpm, lengthSec, levels, steps);
        }
    }

    /** Opens the song menu of the machine at {@code pos}; {@code tops} holds the boards by "song/difficulty". */
    public record OpenPayload(BlockPos pos, List<SongInfo> songs, Map<String, List<ScoreEntry>> tops)
            implements CustomPacketPayload {
        public static final Type<OpenPayload> TYPE = new Type<>(id("dance_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    // Songs go as a varint count followed by each SongInfo in list order, so the
                    // client receives the menu in the server's list order.
                    buf.writeVarInt(p.songs.size());
                    for (SongInfo s : p.songs) s.write(buf);
                    // The map goes entry by entry, each key followed by its board, so the
                    // HashMap's iteration order does not matter. On read, a key sent twice keeps
                    // only its last board.
                    buf.writeVarInt(p.tops.size());
                    p.tops.forEach((k, v) -> {
                        buf.writeUtf(k);
                        writeBoard(buf, v);
                    });
                },
                buf -> {
                    BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
                    int n = buf.readVarInt();
                    List<SongInfo> songs = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) songs.add(SongInfo.read(buf));
                    int m = buf.readVarInt();
                    Map<String, List<ScoreEntry>> tops = new HashMap<>();
                    for (int i = 0; i < m; i++) {
                        String k = buf.readUtf();
                        tops.put(k, readBoard(buf));
                    }
                    return new OpenPayload(pos, songs, tops);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Asks to play {@code song} at {@code difficulty} (0 easy, 1 normal, 2 hard). */
    public record StartPayload(BlockPos pos, String song, int difficulty) implements CustomPacketPayload {
        public static final Type<StartPayload> TYPE = new Type<>(id("dance_start"));
        /**
         * Difficulty is decoded as a varint with no range check here, so the server side receives
         * whatever value the client sent.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StartPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeUtf(p.song);
                    buf.writeVarInt(p.difficulty);
                },
                buf -> new StartPayload(BlockPos.STREAM_CODEC.decode(buf), buf.readUtf(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The answer to a start: {@code status} (see the constants), and on success the run's
     * {@code token} and the song's JSON (the charts to play).
     */
    public record StartedPayload(BlockPos pos, int status, long token, String songId, int difficulty,
                                 String chartJson) implements CustomPacketPayload {
        public static final Type<StartedPayload> TYPE = new Type<>(id("dance_started"));
        /**
         * Every field is written whatever the status, so even a refusal needs non-null songId and
         * chartJson strings.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StartedPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeVarInt(p.status);
                    buf.writeLong(p.token);
                    buf.writeUtf(p.songId);
                    buf.writeVarInt(p.difficulty);
                    // The chart JSON is capped at MAX_JSON on both write and read, keeping the two
                    // ends matched. The other strings here use the buffer's default length cap.
                    buf.writeUtf(p.chartJson, MAX_JSON);
                },
                buf -> new StartedPayload(BlockPos.STREAM_CODEC.decode(buf), buf.readVarInt(), buf.readLong(),
                        buf.readUtf(), buf.readVarInt(), buf.readUtf(MAX_JSON)));

        /**
         * True for PAID and FREE only. It is false for every refusal code and for any value
         * outside the constants.
         */
        public boolean ok() {
            return status == PAID || status == FREE;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One step on {@code lane}, with its judgement (-1 none, 0 perfect .. 3 miss) and the live HUD values. */
    public record StepPayload(BlockPos pos, long token, int lane, int judge, int combo, int score, int life)
            implements CustomPacketPayload {
        public static final Type<StepPayload> TYPE = new Type<>(id("dance_step"));
        /**
         * Ties the step to a run through the token that StartedPayload handed out.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StepPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeLong(p.token);
                    // Lane and judge are single bytes. Because readByte is signed, a judge of -1
                    // written as 0xFF decodes back to -1, but values above 127 would not come back
                    // unchanged.
                    buf.writeByte(p.lane);
                    buf.writeByte(p.judge);
                    // The HUD values go as varints: small non-negative numbers take one to three
                    // bytes, and a negative one takes five.
                    buf.writeVarInt(p.combo);
                    buf.writeVarInt(p.score);
                    buf.writeVarInt(p.life);
                },
                buf -> new StepPayload(BlockPos.STREAM_CODEC.decode(buf), buf.readLong(), buf.readByte(),
                        buf.readByte(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A dancer's step, relayed to the players near the machine for its panels and screen. */
    public record StepFxPayload(BlockPos pos, int lane, int judge, int combo, int score, int life)
            implements CustomPacketPayload {
        public static final Type<StepFxPayload> TYPE = new Type<>(id("dance_step_fx"));
        /**
         * Same fields and byte widths as StepPayload, minus the token, since watchers only show
         * the step.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StepFxPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeByte(p.lane);
                    buf.writeByte(p.judge);
                    buf.writeVarInt(p.combo);
                    buf.writeVarInt(p.score);
                    buf.writeVarInt(p.life);
                },
                buf -> new StepFxPayload(BlockPos.STREAM_CODEC.decode(buf), buf.readByte(), buf.readByte(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Quits the run without scoring. */
    public record AbortPayload(BlockPos pos, long token) implements CustomPacketPayload {
        public static final Type<AbortPayload> TYPE = new Type<>(id("dance_abort"));
        /**
         * Sends the run's token along with the machine position, so the abort names one specific
         * run.
         */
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

    /** The run's results, one per judged note (see DanceRules), for the server to replay. */
    public record SubmitPayload(BlockPos pos, long token, int[] results) implements CustomPacketPayload {
        public static final Type<SubmitPayload> TYPE = new Type<>(id("dance_submit"));
        /**
         * Writes the result count as a varint and then one varint per result, which decode in the
         * same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SubmitPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeLong(p.token);
                    buf.writeVarInt(p.results.length);
                    for (int r : p.results) buf.writeVarInt(r);
                },
                buf -> {
                    BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
                    long token = buf.readLong();
                    int n = buf.readVarInt();
                    // The count is checked before the array is allocated, so at most 4096 ints are
                    // ever reserved. A negative or larger count throws from the decoder instead of
                    // producing a payload.
                    if (n < 0 || n > MAX_RESULTS) {
                        throw new IllegalArgumentException("too many dance results: " + n);
                    }
                    int[] results = new int[n];
                    for (int i = 0; i < n; i++) results[i] = buf.readVarInt();
                    return new SubmitPayload(pos, token, results);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The end of a run: whether it was accepted, its score and grade (-1 failed), the tickets
     * and jackpot paid, its rank on the machine's board (-1 none), full combo, and the board.
     */
    public record ResultPayload(BlockPos pos, boolean ok, int score, int grade, int tickets, int jackpot, int rank,
                                boolean fc, List<ScoreEntry> top) implements CustomPacketPayload {
        public static final Type<ResultPayload> TYPE = new Type<>(id("dance_result"));
        /**
         * Grade and rank may be -1. As varints a negative takes five bytes but still decodes to
         * the same value.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ResultPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeBoolean(p.ok);
                    buf.writeVarInt(p.score);
                    buf.writeVarInt(p.grade);
                    buf.writeVarInt(p.tickets);
                    buf.writeVarInt(p.jackpot);
                    buf.writeVarInt(p.rank);
                    buf.writeBoolean(p.fc);
                    // The board follows the same 64-entry limit that readBoard applies.
                    writeBoard(buf, p.top);
                },
                buf -> new ResultPayload(BlockPos.STREAM_CODEC.decode(buf), buf.readBoolean(), buf.readVarInt(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean(),
                        readBoard(buf)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Registers four clientbound and four serverbound types. Only the serverbound ones get
     * receivers here.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StartedPayload.TYPE, StartedPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StepFxPayload.TYPE, StepFxPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ResultPayload.TYPE, ResultPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(StepPayload.TYPE, StepPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AbortPayload.TYPE, AbortPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SubmitPayload.TYPE, SubmitPayload.CODEC);

        // Each receiver takes the player from the context at once, then queues the DanceManager
        // call with server().execute, so the game logic runs as a server task rather than inside
        // the packet callback.
        ServerPlayNetworking.registerGlobalReceiver(StartPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> DanceManager.start(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(StepPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> DanceManager.step(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(AbortPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> DanceManager.abort(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(SubmitPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> DanceManager.submit(player, payload));
        });
    }
}
