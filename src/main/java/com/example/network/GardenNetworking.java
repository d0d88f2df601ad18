/*
 * Defines the seven garden payload records and their byte layouts, and routes the three
 * client-to-server ones to GardenManager. Four records travel server to client (open, progress,
 * started, result) and three travel client to server (buy, start, submit). The open, progress and
 * result payloads all embed the shared View encoding. register must run before any of these
 * payloads is sent or received. Each serverbound receiver queues its GardenManager call with
 * server.execute, passing along the player it read from the context.
 */
package com.example.network;

import com.example.arcade.GardenManager;
import com.example.arcade.GardenSim;
import com.example.arcade.ScoreEntry;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Garden Defense payloads. The server ({@link GardenManager}) opens the machine, starts runs (token, seed, loadout),
 * sells cards and slots, and replays submitted action logs; the client plays the run on its own {@link GardenSim}.
 */
public final class GardenNetworking {
    private GardenNetworking() {}

    /**
     * Every garden payload type gets its channel id from here, so all of them share the
     * "minigamesarcade" namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    /** Most actions a submitted run may carry (tick + code pairs). */
    private static final int MAX_ACTION_INTS = 6000;

    /**
     * One player's garden progress as the client sees it: highest unlocked level, owned cards (bit mask), coins,
     * loadout slots, the equipped loadout (bit mask), beaten levels (bit mask) and the best score per level.
     */
    public record View(int unlocked, int cards, int coins, int slots, int loadout, int beaten, int[] best) {
        /**
         * The 0..31 bounds matter because Java uses only the low five bits of an int shift count,
         * so 1 << 32 would test bit 0 again. For example, cards = 0b101 gives owns(0) and owns(2)
         * true, owns(1) false, and owns(40) false.
         */
        public boolean owns(int card) {
            return card >= 0 && card < 32 && (cards & 1 << card) != 0;
        }

        /**
         * This is the same bit test as owns, applied to the beaten mask. With beaten = 0b10, only
         * level 1 counts as beaten.
         */
        public boolean beat(int level) {
            return level >= 0 && level < 32 && (beaten & 1 << level) != 0;
        }

        /**
         * The field order here must match read exactly, because the stream carries no field tags.
         * best is not sent with a length prefix; exactly LEVEL_COUNT values are always written, so
         * read can use a fixed-size loop.
         */
        static void write(RegistryFriendlyByteBuf buf, View v) {
            buf.writeVarInt(v.unlocked);
            buf.writeVarInt(v.cards);
            buf.writeVarInt(v.coins);
            buf.writeVarInt(v.slots);
            buf.writeVarInt(v.loadout);
            buf.writeVarInt(v.beaten);
            // If best is shorter than LEVEL_COUNT, the missing levels go out as 0; if it is
            // longer, the extra entries are dropped. For example, a two-entry best with more
            // levels writes its two values and then zeros.
            for (int i = 0; i < GardenSim.LEVEL_COUNT; i++) buf.writeVarInt(i < v.best.length ? v.best[i] : 0);
        }

        static View read(RegistryFriendlyByteBuf buf) {
            // Java evaluates these declarators left to right, so the six varints are read in the
            // order write produced them.
            int unlocked = buf.readVarInt(), cards = buf.readVarInt(), coins = buf.readVarInt();
            int slots = buf.readVarInt(), loadout = buf.readVarInt(), beaten = buf.readVarInt();
            int[] best = new int[GardenSim.LEVEL_COUNT];
            for (int i = 0; i < best.length; i++) best[i] = buf.readVarInt();
            return new View(unlocked, cards, coins, slots, loadout, beaten, best);
        }
    }

    /** Server -> client: open the machine with the player's progress, the run prices and the machine's top scores. */
    public record OpenPayload(BlockPos pos, View view, int costEarly, int costLate, List<ScoreEntry> top)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenPayload> TYPE = new CustomPacketPayload.Type<>(id("garden_open"));
        /**
         * The layout is position, View, both prices, entry count, then each ScoreEntry. The
         * decoder below must read the fields in this same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    View.write(buf, p.view);
                    buf.writeVarInt(p.costEarly);
                    buf.writeVarInt(p.costLate);
                    buf.writeVarInt(p.top.size());
                    for (ScoreEntry e : p.top) ScoreEntry.STREAM_CODEC.encode(buf, e);
                },
                buf -> {
                    BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
                    View view = View.read(buf);
                    int early = buf.readVarInt(), late = buf.readVarInt();
                    // The count read from the wire is capped at 32 before it sizes the list and
                    // drives the loop.
                    int n = Math.min(32, buf.readVarInt());
                    List<ScoreEntry> top = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) top.add(ScoreEntry.STREAM_CODEC.decode(buf));
                    return new OpenPayload(pos, view, early, late, top);
                });
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: buy a card (item 0-8) or a loadout slot (item 100). */
    public record BuyPayload(BlockPos pos, int item) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<BuyPayload> TYPE = new CustomPacketPayload.Type<>(id("garden_buy"));
        /**
         * The layout is position, then the item varint. The decoder's constructor call works
         * because Java evaluates arguments left to right, so the position is decoded before the
         * item.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BuyPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeVarInt(p.item);
                },
                buf -> new BuyPayload(BlockPos.STREAM_CODEC.decode(buf), buf.readVarInt()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -> client: the progress after a purchase; message 1 bought, 2 not enough coins, 3 not for sale. */
    public record ProgressPayload(BlockPos pos, View view, int message) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ProgressPayload> TYPE = new CustomPacketPayload.Type<>(id("garden_progress"));
        /**
         * The layout is position, View, message. Argument evaluation order in the decoder keeps
         * the three reads in that sequence.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ProgressPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    View.write(buf, p.view);
                    buf.writeVarInt(p.message);
                },
                buf -> new ProgressPayload(BlockPos.STREAM_CODEC.decode(buf), View.read(buf), buf.readVarInt()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: start {@code level} with the card {@code loadout} (bit mask). */
    public record StartPayload(BlockPos pos, int level, int loadout) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StartPayload> TYPE = new CustomPacketPayload.Type<>(id("garden_start"));
        /**
         * The layout is position, level, loadout, all decoded in constructor-argument order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StartPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeVarInt(p.level);
                    buf.writeVarInt(p.loadout);
                },
                buf -> new StartPayload(BlockPos.STREAM_CODEC.decode(buf), buf.readVarInt(), buf.readVarInt()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Server -> client: the answer to a start. Status 0 started (paid), 1 started (free play), 2 not enough funds,
     * 3 invalid, 4 level locked. A started run carries its token, seed and the loadout actually used.
     */
    public record StartedPayload(BlockPos pos, int status, long token, int level, long seed, int loadout)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StartedPayload> TYPE = new CustomPacketPayload.Type<>(id("garden_started"));
        /**
         * token and seed use writeLong, a fixed eight bytes each, so any 64-bit value of either
         * sign keeps the same size. The other fields are varints, and the decoder reads them in
         * the order written here.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StartedPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeVarInt(p.status);
                    buf.writeLong(p.token);
                    buf.writeVarInt(p.level);
                    buf.writeLong(p.seed);
                    buf.writeVarInt(p.loadout);
                },
                buf -> new StartedPayload(BlockPos.STREAM_CODEC.decode(buf), buf.readVarInt(), buf.readLong(),
                        buf.readVarInt(), buf.readLong(), buf.readVarInt()));

        /** True when the run started (status 0 or 1). */
        public boolean ok() {
            return status == 0 || status == 1;
        }

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: the finished run: its end tick and the recorded (tick, action) pairs. */
    public record SubmitPayload(BlockPos pos, long token, int endTick, int[] actions) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SubmitPayload> TYPE = new CustomPacketPayload.Type<>(id("garden_submit"));
        /**
         * The action count goes out as a varint; each action is then a fixed four-byte int. For
         * example, 6000 ints take 24000 bytes after the header.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SubmitPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeLong(p.token);
                    buf.writeVarInt(p.endTick);
                    buf.writeVarInt(p.actions.length);
                    for (int a : p.actions) buf.writeInt(a);
                },
                buf -> {
                    BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
                    long token = buf.readLong();
                    int end = buf.readVarInt();
                    int n = buf.readVarInt();
                    // The length is checked before the array is allocated, so a forged count
                    // cannot size a huge array. It also catches negative values, which readVarInt
                    // can return. The limit counts ints, not pairs, and throwing here fails the
                    // decode of this packet.
                    if (n < 0 || n > MAX_ACTION_INTS) throw new IllegalArgumentException("Too many garden actions: " + n);
                    int[] actions = new int[n];
                    for (int i = 0; i < n; i++) actions[i] = buf.readInt();
                    return new SubmitPayload(pos, token, end, actions);
                });
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Server -> client: the replayed run's outcome (valid false = rejected), its pay, the board rank (-1 none),
     * whether it unlocked the next level, and the progress afterwards.
     */
    public record ResultPayload(BlockPos pos, boolean valid, boolean won, int level, int score, int coins, int tickets,
            int jackpot, int rank, boolean unlockedNext, View view) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ResultPayload> TYPE = new CustomPacketPayload.Type<>(id("garden_result"));
        /**
         * The layout is position, two booleans, five varints, the rank as a fixed int, the unlock
         * flag, then the View. The decoder's argument list mirrors this order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ResultPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    BlockPos.STREAM_CODEC.encode(buf, p.pos);
                    buf.writeBoolean(p.valid);
                    buf.writeBoolean(p.won);
                    buf.writeVarInt(p.level);
                    buf.writeVarInt(p.score);
                    buf.writeVarInt(p.coins);
                    buf.writeVarInt(p.tickets);
                    buf.writeVarInt(p.jackpot);
                    // rank can be -1. As a varint that value would take five bytes, while writeInt
                    // always takes four.
                    buf.writeInt(p.rank);
                    buf.writeBoolean(p.unlockedNext);
                    View.write(buf, p.view);
                },
                buf -> new ResultPayload(BlockPos.STREAM_CODEC.decode(buf), buf.readBoolean(), buf.readBoolean(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                        buf.readInt(), buf.readBoolean(), View.read(buf)));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Each TYPE is bound to its CODEC in the direction it travels. This must happen before a
     * payload of that type can be sent or decoded.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ProgressPayload.TYPE, ProgressPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StartedPayload.TYPE, StartedPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ResultPayload.TYPE, ResultPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(BuyPayload.TYPE, BuyPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SubmitPayload.TYPE, SubmitPayload.CODEC);

        // The player is taken from the context first, then the GardenManager call is queued as a
        // task on the server's executor rather than run inside the receiver.
        ServerPlayNetworking.registerGlobalReceiver(BuyPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> GardenManager.buy(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(StartPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> GardenManager.start(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(SubmitPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> GardenManager.submit(player, payload));
        });
    }
}
