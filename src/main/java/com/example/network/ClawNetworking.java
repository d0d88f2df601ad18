/*
 * Runs a claw machine round between client and server. Opening a machine restocks it and creates a
 * per-player session. A start request validates, charges and arms that session with a random
 * nonzero token, and steer and drop packets must echo that token. Steering is only clamped,
 * throttled and relayed to watchers, while the drop picks the nearest stocked toy, rolls the grab
 * and slip and queues a Show. A server-tick handler advances each queued Show by elapsed
 * wall-clock time, moving or removing the toy in the machine's stock and paying out a win at the
 * end. The SESSIONS map and SHOWS list are shared by the handlers, the busy check and the tick,
 * and a disconnect removes the player's session.
 */
package com.example.network;

import com.example.MiniGamesArcade;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.ClawRules;
import com.example.arcade.ClawStock;
import com.example.block.ClawMachineBlock;
import com.example.block.entity.ClawMachineBlockEntity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ObjIntConsumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The claw machine's wire protocol and server logic.
 *
 * <p>While a player steers, the client sends claw positions and the server relays them to every
 * other viewer without judging them. The drop is the only authoritative moment: the server checks
 * it with {@link ClawRules#plausible}, rolls the grab and slip chances, and then runs a timed show
 * that moves or removes the toy and pays out the prize.
 */
public final class ClawNetworking {
    /** {@link ClawStartedPayload} statuses. */
    public static final int START_OK = 0;
    /**
     * Given instead of START_OK when the player has infinite materials; the round is armed without
     * taking any play items.
     */
    public static final int START_FREE = 1;
    public static final int START_NO_FUNDS = 2;
    /**
     * Sent with token 0 when the session or machine fails validation, and also when a start comes
     * within ArcadeEconomy.START_COOLDOWN_MS of the previous successful one.
     */
    public static final int START_INVALID = 3;
    /**
     * Sent when the machine entity reports itself sold out at start time.
     */
    public static final int START_SOLD_OUT = 4;
    /**
     * Sent when busy finds another player's armed round or unfinished show at the same machine.
     */
    public static final int START_BUSY = 5;

    /** {@link ClawShowPayload} outcomes. */
    public static final int SHOW_MISS = 0;
    /**
     * The toy was grabbed but lands at a new spot in the pit instead of paying out.
     */
    public static final int SHOW_SLIP = 1;
    /**
     * Only this outcome removes the toy from the stock and pays the prize, both near the end of
     * the show.
     */
    public static final int SHOW_WIN = 2;

    /**
     * Minimum gap between relayed steer positions per player; a steer arriving sooner is dropped,
     * so watchers get at most about twenty updates a second.
     */
    private static final long STEER_RELAY_MS = 50;
    /**
     * Shared source for session tokens and for the grab and slip rolls in handleDrop.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Varint int lists of at most 64 entries. */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<Integer>> INTS =
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(64)).cast();

    private ClawNetworking() {}

    // ======================================================================
    // Payloads
    // ======================================================================

    /** Opens a claw screen on a machine; {@code layout} is its flat stock array ({@code [prize, x10, z10]} triples). */
    public record OpenClawPayload(BlockPos pos, List<Integer> layout) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenClawPayload> TYPE =
                new CustomPacketPayload.Type<>(id("open_claw"));
        /**
         * The composite's field order is the wire order, so both sides must decode with this same
         * codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenClawPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, OpenClawPayload::pos,
                INTS, OpenClawPayload::layout,
                OpenClawPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** C→S: request to play a round; charges on success. */
    public record ClawStartPayload(BlockPos pos) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClawStartPayload> TYPE =
                new CustomPacketPayload.Type<>(id("claw_start"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClawStartPayload> CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, ClawStartPayload::pos,
                        ClawStartPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** S→C: round-start verdict with the session token {@link ClawSteerPayload}/{@link ClawDropPayload} must echo. */
    public record ClawStartedPayload(BlockPos pos, int status, long token) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClawStartedPayload> TYPE =
                new CustomPacketPayload.Type<>(id("claw_started"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClawStartedPayload> CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, ClawStartedPayload::pos,
                        ByteBufCodecs.VAR_INT, ClawStartedPayload::status,
                        ByteBufCodecs.LONG, ClawStartedPayload::token,
                        ClawStartedPayload::new);

        /**
         * True for both paid and free starts; every other status is sent with token 0, so only
         * these carry a usable token.
         */
        public boolean ok() {
            return status == START_OK || status == START_FREE;
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** C→S: the drop; coordinates are in tenths of a block. */
    public record ClawDropPayload(BlockPos pos, long token, int x10, int z10) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClawDropPayload> TYPE =
                new CustomPacketPayload.Type<>(id("claw_drop"));
        /**
         * The coordinates travel as varints; handleDrop divides them by 10f, so x10 = 37 becomes
         * 3.7 blocks before ClawRules.plausible sees them.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClawDropPayload> CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, ClawDropPayload::pos,
                        ByteBufCodecs.LONG, ClawDropPayload::token,
                        ByteBufCodecs.VAR_INT, ClawDropPayload::x10,
                        ByteBufCodecs.VAR_INT, ClawDropPayload::z10,
                        ClawDropPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** S→C: the drop's result for the player, with the stock layout before and after the grab. */
    public record ClawResultPayload(BlockPos pos, boolean accepted, int grabbed, boolean slipped, String prize,
                                    List<Integer> before, List<Integer> layout) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClawResultPayload> TYPE =
                new CustomPacketPayload.Type<>(id("claw_result"));
        /**
         * The prize id is limited to 64 UTF-8 characters and is empty unless the drop is a win;
         * grabbed is -1 when nothing was grabbed.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClawResultPayload> CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, ClawResultPayload::pos,
                        ByteBufCodecs.BOOL, ClawResultPayload::accepted,
                        ByteBufCodecs.VAR_INT, ClawResultPayload::grabbed,
                        ByteBufCodecs.BOOL, ClawResultPayload::slipped,
                        ByteBufCodecs.stringUtf8(64), ClawResultPayload::prize,
                        INTS, ClawResultPayload::before,
                        INTS, ClawResultPayload::layout,
                        ClawResultPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** C→S: the steering player's claw position, relayed to watchers as a {@link ClawMovePayload}. */
    public record ClawSteerPayload(BlockPos pos, long token, int x10, int z10) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClawSteerPayload> TYPE =
                new CustomPacketPayload.Type<>(id("claw_steer"));
        /**
         * handleSteer clamps both coordinates into the pit before relaying them, so watchers never
         * receive out-of-range values from this payload.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClawSteerPayload> CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, ClawSteerPayload::pos,
                        ByteBufCodecs.LONG, ClawSteerPayload::token,
                        ByteBufCodecs.VAR_INT, ClawSteerPayload::x10,
                        ByteBufCodecs.VAR_INT, ClawSteerPayload::z10,
                        ClawSteerPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * S→C: the claw position for watchers while someone steers; {@code steering == false} ends the
     * round on their screens.
     */
    public record ClawMovePayload(BlockPos pos, boolean steering, int x10, int z10) implements CustomPacketPayload {
        /**
         * Sent with steering true at round start and on each relayed steer, and with steering
         * false and zero coordinates when a round ends without a show: an implausible drop, an
         * empty stock or a disconnect.
         */
        public static final CustomPacketPayload.Type<ClawMovePayload> TYPE =
                new CustomPacketPayload.Type<>(id("claw_move"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClawMovePayload> CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, ClawMovePayload::pos,
                        ByteBufCodecs.BOOL, ClawMovePayload::steering,
                        ByteBufCodecs.VAR_INT, ClawMovePayload::x10,
                        ByteBufCodecs.VAR_INT, ClawMovePayload::z10,
                        ClawMovePayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** S→C: the grab animation for everyone tracking the machine — drop point, grabbed toy, outcome, slip spot. */
    public record ClawShowPayload(BlockPos pos, int x10, int z10, int prize,
                                  int fromX10, int fromZ10, int outcome,
                                  int toX10, int toZ10) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClawShowPayload> TYPE =
                new CustomPacketPayload.Type<>(id("claw_show"));
        /**
         * prize is -1 on a miss, while fromX10 and fromZ10 always carry the nearest toy's
         * position; toX10 and toZ10 are zero unless the outcome is a slip.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClawShowPayload> CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, ClawShowPayload::pos,
                        ByteBufCodecs.VAR_INT, ClawShowPayload::x10,
                        ByteBufCodecs.VAR_INT, ClawShowPayload::z10,
                        ByteBufCodecs.VAR_INT, ClawShowPayload::prize,
                        ByteBufCodecs.VAR_INT, ClawShowPayload::fromX10,
                        ByteBufCodecs.VAR_INT, ClawShowPayload::fromZ10,
                        ByteBufCodecs.VAR_INT, ClawShowPayload::outcome,
                        ByteBufCodecs.VAR_INT, ClawShowPayload::toX10,
                        ByteBufCodecs.VAR_INT, ClawShowPayload::toZ10,
                        ClawShowPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ======================================================================
    // Server state
    // ======================================================================

    /** One armed round; keyed by player so a constructed payload can never name another's session. */
    private static final class Session {
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        /**
         * Zero means no armed round: it starts at zero, is set by a successful start and is reset
         * by the first drop that echoes it.
         */
        long token;
        /**
         * Wall-clock start of the armed round, used for the drop's elapsed time and for how long
         * busy treats the round as live.
         */
        long startMs;
        /**
         * Set for starts by players with infinite materials, so an empty-stock drop skips the
         * refund; the value is also copied into the Show.
         */
        boolean free;
        /**
         * Carried over from the player's previous session in open, so reopening the screen does
         * not reset the start cooldown.
         */
        long lastStartMs;
        /**
         * Time of the last relayed steer, checked against STEER_RELAY_MS.
         */
        long lastSteerMs;

        /**
         * Other fields start at zero, so a new session is disarmed with no steer history.
         */
        Session(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos;
        }
    }

    /** Armed rounds by player UUID. */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    /** Grab shows in progress, on the server clock. */
    private static final List<Show> SHOWS = new ArrayList<>();

    // ======================================================================
    // Registration
    // ======================================================================

    public static void register() {
        // Each payload type is registered with its codec in the direction it travels; an
        // unregistered type cannot be sent or received.
        PayloadTypeRegistry.clientboundPlay().register(OpenClawPayload.TYPE, OpenClawPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ClawStartedPayload.TYPE, ClawStartedPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ClawResultPayload.TYPE, ClawResultPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ClawStartPayload.TYPE, ClawStartPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ClawDropPayload.TYPE, ClawDropPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ClawSteerPayload.TYPE, ClawSteerPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ClawMovePayload.TYPE, ClawMovePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ClawShowPayload.TYPE, ClawShowPayload.CODEC);

        // Receivers hand the work to the server thread with execute, so handleStart, handleSteer
        // and handleDrop run on the same thread as the tick that reads SHOWS.
        ServerPlayNetworking.registerGlobalReceiver(ClawStartPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> handleStart(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(ClawDropPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> handleDrop(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(ClawSteerPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> handleSteer(player, payload));
        });

        // Disconnect mid-round: drop the session and raise the claw for anyone still watching.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // A nonzero token means the round was armed but never dropped; a dropped round already
            // ended for watchers through its show, and that show keeps running without the player.
            Session session = SESSIONS.remove(handler.player.getUUID());
            if (session != null && session.token != 0) {
                // If the stored dimension cannot be found, no end-of-round message is sent.
                ServerLevel level = server.getLevel(session.dimension);
                if (level != null) {
                    broadcast(level, session.pos, null, new ClawMovePayload(session.pos, false, 0, 0));
                }
            }
        });
        // Shows advance once per server tick; see tick.
        ServerTickEvents.END_SERVER_TICK.register(ClawNetworking::tick);
    }

    /**
     * Sends to every player tracking the machine position except skip, compared by reference;
     * passing null also reaches the acting player, which the drop and round-end messages use.
     */
    private static void broadcast(ServerLevel level, BlockPos pos, @Nullable ServerPlayer skip,
                                  net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        for (ServerPlayer p : PlayerLookup.tracking(level, pos)) {
            if (p != skip) {
                ServerPlayNetworking.send(p, payload);
            }
        }
    }

    /** Whether another player is mid-round at this machine, live or animating. */
    private static boolean busy(ServerPlayer player, BlockPos pos) {
        // Another player's session counts only while its token is armed and fewer than 17000 ms
        // have passed since its start, so a round abandoned without a drop stops blocking after
        // that time even though its token stays set.
        ResourceKey<Level> dim = player.level().dimension();
        for (var e : SESSIONS.entrySet()) {
            Session s = e.getValue();
            if (!e.getKey().equals(player.getUUID()) && s.token != 0 && s.pos.equals(pos)
                    && s.dimension.equals(dim)
                    && System.currentTimeMillis() - s.startMs < 17000L) {
                return true;
            }
        }
        // A queued show at this machine also blocks others until tick removes it 3300 ms after the
        // drop; the player's own show never blocks them.
        for (Show show : SHOWS) {
            if (show.pos.equals(pos) && show.dimension.equals(dim) && !show.player.equals(player.getUUID())) {
                return true;
            }
        }
        return false;
    }

    /** The machine entity, if a machine still stands at {@code pos}. */
    private static @Nullable ClawMachineBlockEntity machine(ServerLevel level, BlockPos pos) {
        // Yields null when the position is unloaded or holds no claw machine entity; callers treat
        // null as a missing or vanished machine.
        return level.isLoaded(pos) && level.getBlockEntity(pos) instanceof ClawMachineBlockEntity be ? be : null;
    }

    /** Opens the claw screen for the player, restocking the machine first and starting a fresh session. */
    public static void open(ServerPlayer player, BlockPos pos) {
        ClawMachineBlockEntity be = machine(player.level(), pos);
        // Nothing is sent when no machine stands here, so the client screen does not open.
        if (be == null) {
            return;
        }
        // Restocking before the layout is read makes the screen show the refilled stock.
        ClawStock.ensureStocked(be, player.level().getGameTime());
        Session previous = SESSIONS.get(player.getUUID());
        // A fresh session starts disarmed with token 0, so opening a screen replaces any armed
        // round that was not dropped yet.
        Session session = new Session(player.level().dimension(), pos.immutable());
        // A first open has no previous session, so the cooldown starts from 0.
        session.lastStartMs = previous != null ? previous.lastStartMs : 0;
        SESSIONS.put(player.getUUID(), session);
        // Passing null as the player plays the chime to everyone in range, the opener included.
        player.level().playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.5f, 1.8f);
        // A sold-out machine still opens its screen; only the overlay warns here, and handleStart
        // later refuses with START_SOLD_OUT.
        if (be.soldOut()) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.claw.sold_out")
                    .withStyle(ChatFormatting.RED));
        }
        ServerPlayNetworking.send(player, new OpenClawPayload(pos.immutable(), be.layout()));
    }

    /** The played machine is still here and in reach, and this is the player's own open. */
    private static boolean valid(ServerPlayer player, @Nullable Session session, BlockPos pos) {
        // All checks must hold, so a start or drop for a machine the player did not open, one that
        // was broken, or one they walked away from is refused.
        ServerLevel level = player.level();
        return session != null && session.pos.equals(pos)
                && session.dimension.equals(level.dimension())
                && level.isLoaded(pos)
                && level.getBlockState(pos).getBlock() instanceof ClawMachineBlock
                && ArcadeNetworking.inReach(player, pos);
    }

    /**
     * Refusals are checked first and the play items are taken only after every one has passed, so
     * a refused start never charges.
     */
    private static void handleStart(ServerPlayer player, ClawStartPayload payload) {
        Session session = SESSIONS.get(player.getUUID());
        if (!valid(player, session, payload.pos())) {
            ServerPlayNetworking.send(player, new ClawStartedPayload(payload.pos(), START_INVALID, 0));
            return;
        }
        long now = System.currentTimeMillis();
        // The cooldown is measured from the last successful start, including one made before the
        // screen was reopened.
        if (now - session.lastStartMs < ArcadeEconomy.START_COOLDOWN_MS) {
            ServerPlayNetworking.send(player, new ClawStartedPayload(payload.pos(), START_INVALID, 0));
            return;
        }
        ClawMachineBlockEntity be = machine(player.level(), payload.pos());
        // be is null when the entity is gone even though valid saw the block, which reports
        // START_INVALID; otherwise a sold-out machine reports START_SOLD_OUT.
        if (be == null || be.soldOut()) {
            ServerPlayNetworking.send(player, new ClawStartedPayload(payload.pos(),
                    be == null ? START_INVALID : START_SOLD_OUT, 0));
            return;
        }
        if (busy(player, payload.pos())) {
            ServerPlayNetworking.send(player, new ClawStartedPayload(payload.pos(), START_BUSY, 0));
            return;
        }
        // Players with infinite materials, as in creative mode, play without paying.
        boolean free = player.hasInfiniteMaterials();
        // takeItems is asked for ArcadeEconomy.CLAW_COST of the play item; if it returns false the
        // round is not armed.
        if (!free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), ArcadeEconomy.CLAW_COST)) {
            ServerPlayNetworking.send(player, new ClawStartedPayload(payload.pos(), START_NO_FUNDS, 0));
            return;
        }

        long token;
        // Zero is reserved for no armed round, so the loop redraws until the token is nonzero.
        do {
            token = RANDOM.nextLong();
        } while (token == 0);
        session.token = token;
        session.startMs = now;
        session.free = free;
        session.lastStartMs = now;
        // Progress is recorded at start, so a round counts as played even if it is never dropped.
        ArcadeProgress.onClawPlayed(player, free);

        // With the player as source, this sound reaches others nearby but not the starter.
        player.level().playSound(player, payload.pos(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.5f, 1.4f);
        // The token goes only to the starter; watchers get the position below but never the token.
        ServerPlayNetworking.send(player, new ClawStartedPayload(payload.pos(), free ? START_FREE : START_OK, token));
        // Watchers see the claw start steering from its starting position.
        broadcast(player.level(), payload.pos(), player,
                new ClawMovePayload(payload.pos(), true, Math.round(ClawRules.START_X * 10), Math.round(ClawRules.START_Z * 10)));
    }

    /**
     * A missing session, a stale or wrong token, another machine or another dimension makes the
     * steer be ignored with no reply.
     */
    private static void handleSteer(ServerPlayer player, ClawSteerPayload payload) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || session.token == 0 || payload.token() != session.token
                || !session.pos.equals(payload.pos())
                || !session.dimension.equals(player.level().dimension())) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - session.lastSteerMs < STEER_RELAY_MS) {
            return;
        }
        session.lastSteerMs = now;
        // Clamp into the pit in tenths: an x10 of -3 is relayed as 0, and anything above the
        // rounded PIT_W * 10 is relayed as that bound; z uses PIT_D the same way.
        int x10 = Math.max(0, Math.min(Math.round(ClawRules.PIT_W * 10), payload.x10()));
        int z10 = Math.max(0, Math.min(Math.round(ClawRules.PIT_D * 10), payload.z10()));
        // Faithful echo: every viewer moves the playhead to exactly where the steerer has it.
        broadcast(player.level(), session.pos, player, new ClawMovePayload(session.pos, true, x10, z10));
    }

    /** The flat layout after the grab: the grabbed toy removed, or moved to {@code moveTo} if it slipped. */
    private static List<Integer> layoutAfter(List<ClawMachineBlockEntity.Entry> stock, int index,
                                             float @Nullable [] moveTo) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < stock.size(); i++) {
            ClawMachineBlockEntity.Entry e = stock.get(i);
            int idx = e.prizeIndex();
            // && binds tighter than ||, so this skips empty entries and, only on a win where
            // moveTo is null, the grabbed entry.
            if (idx < 0 || i == index && moveTo == null) {
                continue;
            }
            // On a slip the grabbed entry keeps its prize index but takes moveTo's coordinates.
            float x = i == index ? moveTo[0] : e.x();
            float z = i == index ? moveTo[1] : e.z();
            out.add(idx);
            // Tenths are rounded, so a toy at x 1.23, z 0.5 becomes the triple [prize index, 12,
            // 5].
            out.add(Math.round(x * 10));
            out.add(Math.round(z * 10));
        }
        return out;
    }

    private static void handleDrop(ServerPlayer player, ClawDropPayload payload) {
        Session session = SESSIONS.get(player.getUUID());
        BlockPos pos = payload.pos();
        // A stray or stale token returns before anything is cleared, so it cannot disarm the real
        // round.
        if (session == null || session.token == 0 || payload.token() != session.token) {
            return;
        }
        // The token is consumed before the remaining checks, so a matching drop that then fails
        // validation still ends the round, with no reply.
        long token = session.token;
        session.token = 0; // one punch per start, win or lose
        if (token != payload.token() || !valid(player, session, pos)) {
            return;
        }
        ClawMachineBlockEntity be = machine(player.level(), pos);
        if (be == null) {
            return;
        }

        // Back to blocks: x10 = 37 becomes 3.7f.
        float x = payload.x10() / 10f;
        float z = payload.z10() / 10f;
        // Milliseconds since the start, handed to ClawRules.plausible along with the position.
        long elapsed = System.currentTimeMillis() - session.startMs;
        // The layout before the grab is captured now and is sent as both before and after whenever
        // the stock does not change.
        List<Integer> before = be.layout();

        // An implausible drop gets accepted=false with an unchanged layout, every tracker
        // including the player sees the claw go idle, and no show is queued.
        if (!ClawRules.plausible(x, z, elapsed)) {
            MiniGamesArcade.LOGGER.warn("Rejected implausible claw drop ({}, {}) from {} after {} ms",
                    x, z, player.getPlainTextName(), elapsed);
            ServerPlayNetworking.send(player, new ClawResultPayload(pos, false, -1, false, "", before, before));
            broadcast(player.level(), pos, null, new ClawMovePayload(pos, false, 0, 0));
            return;
        }

        // slots collects stock indices of stocked entries, skipping those with a negative prize
        // index.
        List<Integer> slots = new ArrayList<>();
        List<ClawMachineBlockEntity.Entry> stock = be.stock();
        for (int i = 0; i < stock.size(); i++) {
            if (stock.get(i).prizeIndex() >= 0) {
                slots.add(i);
            }
        }
        // With nothing stocked, the cost is refunded unless the round was free, and the round ends
        // as accepted with no grab.
        if (slots.isEmpty()) {
            if (!session.free) {
                ArcadeNetworking.refundTokens(player, ArcadeEconomy.CLAW_COST);
            }
            player.sendOverlayMessage(Component.translatable("minigamesarcade.claw.sold_out")
                    .withStyle(ChatFormatting.RED));
            ServerPlayNetworking.send(player, new ClawResultPayload(pos, true, -1, false, "", before, before));
            broadcast(player.level(), pos, null, new ClawMovePayload(pos, false, 0, 0));
            return;
        }

        // Nearest stocked toy to the drop point.
        int best = -1;
        float bestDist = Float.MAX_VALUE;
        // best indexes slots, not stock; the strict < keeps the earlier entry on equal distances,
        // and slots is non-empty here so best is always set.
        for (int k = 0; k < slots.size(); k++) {
            ClawMachineBlockEntity.Entry e = stock.get(slots.get(k));
            // Planar distance: a toy at (2.0, 1.0) and a drop at (2.3, 1.4) are hypot(0.3, 0.4) =
            // 0.5 apart.
            float d = (float) Math.hypot(e.x() - x, e.z() - z);
            if (d < bestDist) {
                bestDist = d;
                best = k;
            }
        }

        // The defaults describe a miss: no grab, no slip spot and an empty prize id.
        int grabbed = -1;
        boolean slipped = false;
        float[] spot = null;
        String prizeId = "";
        // stockIndex maps back into the full stock, while grabbed below stays the position within
        // slots.
        int stockIndex = slots.get(best);
        ClawMachineBlockEntity.Entry entry = stock.get(stockIndex);
        ArcadeEconomy.ClawPrize prize = ArcadeEconomy.clawPrizes().get(entry.prizeIndex());
        // The base chance comes from ClawRules.grabChance with the distance, the toy's grip and
        // ArcadeEconomy.CLAW_LUCK; a chance of 0 or less always misses, since the roll below
        // requires it to be positive.
        float chance = ClawRules.grabChance(bestDist, prize.grip(), ArcadeEconomy.CLAW_LUCK);
        MobEffectInstance luck = player.getEffect(MobEffects.LUCK);
        // The Luck effect multiplies a positive chance by 1 + CLAW_LUCK_EFFECT_BONUS * (amplifier
        // + 1), so amplifier 1 adds twice the bonus of amplifier 0, and the result is capped at
        // 0.97.
        if (luck != null && chance > 0f) {
            chance = Math.min(0.97f, chance * (1f + ArcadeEconomy.CLAW_LUCK_EFFECT_BONUS * (luck.getAmplifier() + 1)));
        }
        if (chance > 0f && RANDOM.nextFloat() < chance) {
            grabbed = best;
            // Weaker grip slips more: grip 1 or higher gives CLAW_SLIP_CHANCE * 1, grip 0.5 gives
            // 1.5 times it and grip 0 gives twice it.
            float slip = ArcadeEconomy.CLAW_SLIP_CHANCE * (2 - Math.min(1f, prize.grip()));
            if (RANDOM.nextFloat() < slip) {
                slipped = true;
                // ClawStock.slipSpot supplies the new x and z in blocks where the toy lands.
                spot = ClawStock.slipSpot(entry);
            } else {
                // The prize id is set only on a win, which is what the client is told it won.
                prizeId = prize.id();
            }
        }

        // On a slip the toy lands at its new spot; on a win it leaves the stock.
        int outcome = grabbed < 0 ? SHOW_MISS : slipped ? SHOW_SLIP : SHOW_WIN;
        // A miss reuses before; a win or slip builds the layout to show after the animation,
        // although the stock itself changes later in tick.
        List<Integer> after = outcome == SHOW_MISS ? before : layoutAfter(stock, stockIndex, spot);
        // The Show keeps the entry and prize only for a grab, which tick needs to move or remove
        // the toy and pay out.
        SHOWS.add(new Show(player.level().dimension(), pos.immutable(), player.getUUID(), session.free,
                grabbed < 0 ? null : entry, grabbed < 0 ? null : prize,
                outcome, spot == null ? 0 : spot[0], spot == null ? 0 : spot[1]));

        // The player gets the verdict at once, while the stock changes only when tick reaches the
        // matching stage.
        ServerPlayNetworking.send(player, new ClawResultPayload(pos, true, grabbed, slipped, prizeId, before, after));
        // Every tracker, the player included, receives the animation; prize is -1 on a miss.
        broadcast(player.level(), pos, null, new ClawShowPayload(pos, payload.x10(), payload.z10(),
                grabbed < 0 ? -1 : entry.prizeIndex(), Math.round(entry.x() * 10), Math.round(entry.z() * 10),
                outcome, spot == null ? 0 : Math.round(spot[0] * 10), spot == null ? 0 : Math.round(spot[1] * 10)));
        // The creak of carriage and chain while it happens.
        player.level().playSound(null, pos.above(), SoundEvents.PISTON_EXTEND,
                SoundSource.BLOCKS, 0.35f, 1.7f);
    }

    // ======================================================================
    // The authoritative half of a show
    // ======================================================================

    private static final class Show {
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final UUID player;
        /**
         * Set at construction, so the stage timings count from the moment handleDrop queues the
         * show.
         */
        final long startMs = System.currentTimeMillis();
        final boolean free;
        /**
         * Null on a miss, and then neither the stock nor the payout is touched.
         */
        final ClawMachineBlockEntity.@Nullable Entry entry;
        final ArcadeEconomy.@Nullable ClawPrize prize;
        final int outcome;
        /**
         * Target spot in blocks, used only for SHOW_SLIP.
         */
        final float slipX, slipZ;
        /**
         * Runs from 0 to 4, advanced by tick; each stage fires once because its check requires the
         * previous stage number.
         */
        int stage;

        Show(ResourceKey<Level> dimension, BlockPos pos, UUID player, boolean free,
             ClawMachineBlockEntity.@Nullable Entry entry, ArcadeEconomy.@Nullable ClawPrize prize,
             int outcome, float slipX, float slipZ) {
            this.dimension = dimension;
            this.pos = pos;
            this.player = player;
            this.free = free;
            this.entry = entry;
            this.prize = prize;
            this.outcome = outcome;
            this.slipX = slipX;
            this.slipZ = slipZ;
        }
    }

    /** Advances each show through its timed stages: sounds, the slip move, the removal and the payout. */
    private static void tick(MinecraftServer server) {
        // Skips the clock read when nothing is queued.
        if (SHOWS.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Iterating backwards lets remove(i) drop a finished show without skipping the next one.
        for (int i = SHOWS.size() - 1; i >= 0; i--) {
            Show show = SHOWS.get(i);
            ServerLevel level = server.getLevel(show.dimension);
            long t = now - show.startMs;
            // A show whose dimension is no longer available is discarded with no stock change and
            // no payout.
            if (level == null) {
                SHOWS.remove(i);
                continue;
            }
            BlockPos top = show.pos.above();
            // The stage checks are separate ifs, so a show first seen late, say at t = 2800 ms,
            // runs stages 1 to 4 in one tick.
            if (show.stage == 0 && t >= 750L) {
                show.stage = 1;
                level.playSound(null, top, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 0.7f, 1.4f);
            }
            if (show.stage == 1 && t >= 1050L) {
                show.stage = 2;
                level.playSound(null, top, SoundEvents.CHAIN_HIT, SoundSource.BLOCKS, 0.6f, 1.6f);
                level.playSound(null, top, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.3f, 1.8f);
            }
            // At 1500 ms a slipped toy is moved to its new spot in the stored stock.
            if (show.stage == 2 && t >= 1500L) {
                show.stage = 3;
                if (show.outcome == SHOW_SLIP && show.entry != null) {
                    withEntry(level, show, (be, index) -> be.move(index, show.slipX, show.slipZ));
                    level.playSound(null, top, SoundEvents.SLIME_SQUISH, SoundSource.BLOCKS, 0.6f, 1.2f);
                }
            }
            // At 2700 ms a won toy is removed from the stock, with the game time passed to the
            // machine.
            if (show.stage == 3 && t >= 2700L) {
                show.stage = 4;
                level.playSound(null, top, SoundEvents.CHAIN_HIT, SoundSource.BLOCKS, 0.4f, 2.0f);
                if (show.outcome == SHOW_WIN && show.entry != null) {
                    withEntry(level, show, (be, index) -> be.remove(index, level.getGameTime()));
                }
            }
            // At 3300 ms the show leaves SHOWS, which ends the busy period at the machine, and a
            // win pays out.
            if (show.stage == 4 && t >= 3300L) {
                SHOWS.remove(i);
                if (show.outcome == SHOW_WIN && show.prize != null) {
                    payout(server, level, show);
                }
            }
        }
    }

    /** Runs the action on the stock entry matching this show's toy, if it is still there. */
    private static void withEntry(ServerLevel level, Show show,
                                  java.util.function.ObjIntConsumer<ClawMachineBlockEntity> action) {
        // The toy is looked up again by content instead of reusing the stock index from the drop;
        // if nothing matches, the action is skipped.
        ClawMachineBlockEntity be = machine(level, show.pos);
        if (be == null || show.entry == null) {
            return;
        }
        List<ClawMachineBlockEntity.Entry> stock = be.stock();
        for (int k = 0; k < stock.size(); k++) {
            ClawMachineBlockEntity.Entry e = stock.get(k);
            // Matches by prize and by position within 0.05 blocks on each axis: a toy stored at x
            // 1.20 matches an entry now at 1.24 but not one at 1.26.
            if (e.prize().equals(show.entry.prize())
                    && Math.abs(e.x() - show.entry.x()) < 0.05f && Math.abs(e.z() - show.entry.z()) < 0.05f) {
                // Only the first matching entry is acted on.
                action.accept(be, k);
                return;
            }
        }
    }

    /** Pays out a win: the rewards leave the prize door toward the player, with sound and particles. */
    private static void payout(MinecraftServer server, ServerLevel level, Show show) {
        ArcadeEconomy.ClawPrize prize = show.prize;
        // The winner is looked up by UUID and is null if they are no longer online.
        ServerPlayer player = server.getPlayerList().getPlayer(show.player);
        // Falls back to north when the block is no longer a claw machine, so the door position is
        // still defined.
        Direction facing = level.getBlockState(show.pos).getBlock() instanceof ClawMachineBlock
                ? level.getBlockState(show.pos).getValue(ClawMachineBlock.FACING) : Direction.NORTH;
        // right is the clockwise neighbour of facing; facing north gives right east, placing the
        // door at x + 0.71875, y + 0.375, z - 0.12 from the block's corner.
        Direction right = facing.getClockWise();
        // The prize door on the machine's front, just off centre.
        Vec3 door = new Vec3(show.pos.getX() + 0.5 + facing.getStepX() * 0.62
                + right.getStepX() * 0.21875,
                show.pos.getY() + 0.375,
                show.pos.getZ() + 0.5 + facing.getStepZ() * 0.62
                + right.getStepZ() * 0.21875);

        // Near means the winner is online, in this level and within 8 blocks of the door (squared
        // distance under 64).
        boolean near = player != null && player.level() == level && player.distanceToSqr(door) < 64;
        // Each reward stack is copied before it is spawned or given.
        for (ItemStack stack : prize.rewards().get()) {
            // Nearby winner: lob the item toward them.
            if (near) {
                Vec3 to = player.position().subtract(door);
                Vec3 flat = new Vec3(to.x, 0, to.z);
                double h = flat.length();
                // Toward the player only when they stand in front of the machine; otherwise straight out.
                Vec3 out = new Vec3(facing.getStepX(), 0, facing.getStepZ());
                // Within 0.3 blocks horizontally, or when the player is not in front of the
                // machine (dot product 0.1 or less), the item goes straight out of the door.
                Vec3 dir = h > 0.3 && flat.normalize().dot(out) > 0.1 ? flat.normalize() : out;
                // Speed grows with distance, within limits.
                double speed = Mth.clamp(h * 0.085 + 0.04, 0.12, 0.40);
                // With h = 2 the speed is 2 * 0.085 + 0.04 = 0.21; at h = 0.5 it is raised to the
                // 0.12 floor, and at h = 5 it is capped at 0.40.
                ItemEntity item = new ItemEntity(level, door.x, door.y, door.z,
                        stack.copy(), dir.x * speed, 0.22, dir.z * speed);
                // 8 ticks pass before the item can be picked up.
                item.setPickUpDelay(8);
                // Aim the drop at the winner.
                item.setTarget(player.getUUID());
                level.addFreshEntity(item);
            } else if (player != null) {
                // An online winner who is far away or in another dimension receives the stack
                // directly through giveStack.
                ArcadeNetworking.giveStack(player, stack.copy());
            } else {
                // Winner offline: items wait at the door rather than vanish.
                ItemEntity item = new ItemEntity(level, door.x, door.y, door.z,
                        stack.copy(), facing.getStepX() * 0.15, 0.2, facing.getStepZ() * 0.15);
                item.setPickUpDelay(8);
                level.addFreshEntity(item);
            }
        }
        // Sounds and particles play for every win, whether or not the winner is online.
        level.playSound(null, show.pos, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.6f, 1.3f);
        level.playSound(null, show.pos, SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.BLOCKS, 0.5f, 1.2f);
        level.sendParticles(ParticleTypes.FIREWORK, door.x, door.y + 0.1, door.z, 14, 0.15, 0.15, 0.15, 0.08);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, show.pos.getX() + 0.5, show.pos.getY() + 1.3,
                show.pos.getZ() + 0.5, 8, 0.3, 0.2, 0.3, 0.0);

        // Progress, the rare broadcast and the sold-out notice need an online winner; an offline
        // win only drops the items.
        if (player != null) {
            ArcadeProgress.onClawWon(player, prize);
            if (prize.rare()) {
                server.getPlayerList().broadcastSystemMessage(
                        Component.translatable("minigamesarcade.claw.rare_broadcast",
                                        Component.literal(player.getPlainTextName()).withStyle(ChatFormatting.AQUA),
                                        Component.translatable(prize.nameKey()).withStyle(ChatFormatting.LIGHT_PURPLE))
                                .withStyle(ChatFormatting.GOLD),
                        false);
            }
            ClawMachineBlockEntity be = machine(level, show.pos);
            // The toy was removed at stage 4 before payout, so soldOut here reflects the stock
            // after this win.
            if (be != null && be.soldOut()) {
                player.sendOverlayMessage(Component.translatable("minigamesarcade.claw.sold_out")
                        .withStyle(ChatFormatting.RED));
            }
        }
    }

    /**
     * Every payload id shares this namespace, and only the path tells the types apart.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }
}
