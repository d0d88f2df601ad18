package com.example.network;

import com.example.ModBlocks;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.GambaCompat;
import com.example.arcade.StackerRules;
import com.example.block.GoldenCabinetBlock;
import com.example.block.StackerMachineBlock;
import com.example.block.entity.StackerMachineBlockEntity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Block Stacker protocol and its server referee. Stacker does not use the cabinet run protocol:
 * a run is paid with {@link StartPayload}, begun with a token and a seed ({@link BeginPayload}),
 * and every stop the client reports ({@link StopPayload}) is checked by recomputing the sweep
 * from the seed at the reported time, which must match the time the server measured within the
 * late and early tolerances. The server alone decides what stays on the tower
 * ({@link ResultPayload}), offers the choice at the minor line, and pays the end
 * ({@link EndPayload}). A forfeit, an idle run or a disconnect frees the machine.
 */
public final class StackerNetworking {

    private static Identifier id(String p) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", p);
    }

    /** Start results reported back in {@link BeginPayload#status}. */
    public static final int START_OK = 0, START_FREE = 1, START_NO_FUNDS = 2, START_BUSY = 3,
            START_INVALID = 4, START_COOLDOWN = 5;

    /** Stop results reported back in {@link ResultPayload#status}. */
    public static final int RESULT_CONTINUE = 0, RESULT_DECISION = 1, RESULT_RESOLVED = 2,
            RESULT_MISS = 3, RESULT_DESYNC = 4;

    /** Choices at the minor line, in {@link DecisionPayload#choice}. */
    public static final int CHOICE_TICKETS = 0, CHOICE_PLUSH = 1, CHOICE_GO_ON = 2;

    /** Run outcomes, in {@link EndPayload#outcome}. */
    public static final int OUTCOME_LOST = 0, OUTCOME_MINOR_TICKETS = 1, OUTCOME_MINOR_PLUSH = 2,
            OUTCOME_MAJOR = 3, OUTCOME_FORFEIT = 4;

    /** The least time between two starts by one player. */
    private static final long START_COOLDOWN_MS = 750;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Live runs by player. */
    private static final Map<UUID, Run> RUNS = new ConcurrentHashMap<>();
    /** When each player last started a run (for the start cooldown). */
    private static final Map<UUID, Long> LAST_START = new ConcurrentHashMap<>();

    private StackerNetworking() {}

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BeginPayload.TYPE, BeginPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ResultPayload.TYPE, ResultPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(EndPayload.TYPE, EndPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ReadyPayload.TYPE, ReadyPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(StopPayload.TYPE, StopPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(DecisionPayload.TYPE, DecisionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ForfeitPayload.TYPE, ForfeitPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(StartPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> handleStart(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(ReadyPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> handleReady(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(StopPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> handleStop(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(DecisionPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> handleDecision(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(ForfeitPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> handleForfeit(player, payload));
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID uuid = handler.player.getUUID();
            LAST_START.remove(uuid);
            Run run = RUNS.remove(uuid);
            // A run left open by a disconnect no longer holds its machine busy.
            if (run != null) {
                ServerLevel level = server.getLevel(run.dimension);
                if (level != null) setBusy(level, run.pos, false, null);
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(StackerNetworking::checkTimeouts);
    }

    /** A player used a stacker machine: watch a streamed game there, or open the screen. */
    public static void open(ServerPlayer player, BlockPos pos) {
        if (SpectateNetworking.tryWatch(player, pos)) return;
        player.level().playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.6f, 1.6f);
        ServerPlayNetworking.send(player, new OpenPayload(pos.immutable()));
    }

    // ---- Starting ----

    /** Where a stacker run may be played: the lower half of a stacker machine, or a cabinet. */
    private static boolean playableAt(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof StackerMachineBlock) {
            return state.getValue(StackerMachineBlock.HALF) == DoubleBlockHalf.LOWER;
        }
        return ArcadeNetworking.isCabinet(level, pos)
                && ArcadeNetworking.playableAt(level, pos, ArcadeGame.BLOCK_STACKER);
    }

    /** Golden cabinets pay double. */
    private static int multiplier(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof GoldenCabinetBlock ? 2 : 1;
    }

    private static void handleStart(ServerPlayer player, StartPayload payload) {
        ServerLevel level = player.level();
        BlockPos pos = payload.pos().immutable();
        if (!playableAt(level, pos) || !ArcadeNetworking.inReach(player, pos)) {
            sendBegin(player, START_INVALID, 0, 0);
            return;
        }
        long now = System.currentTimeMillis();
        Long last = LAST_START.get(player.getUUID());
        if (last != null && now - last < START_COOLDOWN_MS) {
            sendBegin(player, START_COOLDOWN, 0, 0);
            return;
        }
        for (Run other : RUNS.values()) {
            if (!other.player.equals(player.getUUID()) && other.pos.equals(pos)
                    && other.dimension.equals(level.dimension())) {
                sendBegin(player, START_BUSY, 0, 0);
                return;
            }
        }
        // A new start ends the player's own run left open elsewhere.
        Run old = RUNS.get(player.getUUID());
        if (old != null) voidRun(player, old);

        boolean free = player.hasInfiniteMaterials();
        if (!free && !ArcadeNetworking.payPlay(player, ArcadeEconomy.STACKER_COST)) {
            sendBegin(player, START_NO_FUNDS, 0, 0);
            return;
        }
        LAST_START.put(player.getUUID(), now);
        long token;
        do { token = RANDOM.nextLong(); } while (token == 0);
        long seed = RANDOM.nextLong();
        Run run = new Run(player.getUUID(), level.dimension(), pos, token, seed, free, multiplier(level, pos), now);
        RUNS.put(player.getUUID(), run);
        ArcadeNetworking.recordPaidRun(player, ArcadeGame.BLOCK_STACKER, free);
        SpectateNetworking.onRunStarted(player, ArcadeEconomy.STACKER_ID);
        setBusy(level, pos, true, player.getPlainTextName());
        level.playSound(player, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.5f, 1.7f);
        sendBegin(player, free ? START_FREE : START_OK, token, seed);
    }

    private static void sendBegin(ServerPlayer player, int status, long token, long seed) {
        ServerPlayNetworking.send(player, new BeginPayload(status, token, seed, ArcadeNetworking.currentPot(player)));
    }

    /** The client has the seed: the first row starts sweeping after the lead-in. */
    private static void handleReady(ServerPlayer player, ReadyPayload payload) {
        Run run = RUNS.get(player.getUUID());
        if (run == null || run.token != payload.token() || run.phase != Phase.READY) return;
        run.phase = Phase.PLAYING;
        run.row = 0;
        run.width = StackerRules.width(0, ArcadeEconomy.STACKER_START_WIDTH);
        run.rowStartMs = System.currentTimeMillis() + ArcadeEconomy.STACKER_START_DELAY_MS;
    }

    // ---- Refereeing ----

    /**
     * Whether a stop reported at {@code tMs} into the row, at column {@code left}, could have
     * happened: the sweep at that time must stand at {@code left}, and the time may trail the
     * server's measure by the late tolerance (the stop travelled) or lead it by the early one.
     */
    static boolean plausibleStop(long seed, int row, int width, int left, long tMs, long serverMs) {
        return tMs >= 0
                && tMs >= serverMs - ArcadeEconomy.STACKER_LATE_TOLERANCE_MS
                && tMs <= serverMs + ArcadeEconomy.STACKER_EARLY_TOLERANCE_MS
                && left == StackerRules.leftAt(seed, row, width, tMs);
    }

    private static void handleStop(ServerPlayer player, StopPayload payload) {
        Run run = RUNS.get(player.getUUID());
        if (run == null || run.token != payload.token()) return;
        long now = System.currentTimeMillis();
        int r = run.row;
        if (run.phase != Phase.PLAYING || payload.row() != r
                || !plausibleStop(run.seed, r, run.width, payload.left(), payload.tMs(), now - run.rowStartMs)) {
            ServerPlayNetworking.send(player, new ResultPayload(run.token, payload.row(), RESULT_DESYNC, 0, 0));
            voidRun(player, run);
            return;
        }
        run.lastStopMs = now;
        int w = run.width;
        int[] kept = r == 0
                ? new int[] {payload.left(), w}
                : StackerRules.overlap(payload.left(), w, run.lefts[r - 1], run.widths[r - 1]);
        if (kept[1] <= 0) {
            ServerPlayNetworking.send(player, new ResultPayload(run.token, r, RESULT_MISS, kept[0], 0));
            end(player, run, OUTCOME_LOST);
            return;
        }
        run.lefts[r] = kept[0];
        run.widths[r] = kept[1];
        run.placed = r + 1;
        if (r > 0 && kept[1] == w) {
            run.perfects++;
            if (run.placed >= ArcadeEconomy.STACKER_PERFECT_BONUS_FROM_ROW) {
                run.bonusTickets += ArcadeEconomy.STACKER_PERFECT_BONUS_TICKETS * run.mult;
            }
        } else if (r > 0) {
            run.allPerfect = false;
        }

        if (run.placed >= ArcadeEconomy.STACKER_ROWS) {
            ServerPlayNetworking.send(player, new ResultPayload(run.token, r, RESULT_RESOLVED, kept[0], kept[1]));
            end(player, run, OUTCOME_MAJOR);
        } else if (run.placed == ArcadeEconomy.STACKER_MINOR_ROW) {
            run.phase = Phase.DECISION;
            run.decisionSinceMs = now;
            ServerPlayNetworking.send(player, new ResultPayload(run.token, r, RESULT_DECISION, kept[0], kept[1]));
        } else {
            run.row = run.placed;
            run.width = StackerRules.width(run.row, kept[1]);
            run.rowStartMs = now + ArcadeEconomy.STACKER_ROW_GAP_MS;
            ServerPlayNetworking.send(player, new ResultPayload(run.token, r, RESULT_CONTINUE, kept[0], kept[1]));
        }
        setRows(player.level(), run.pos, run.placed);
    }

    private static void handleDecision(ServerPlayer player, DecisionPayload payload) {
        Run run = RUNS.get(player.getUUID());
        if (run == null || run.token != payload.token() || run.phase != Phase.DECISION) return;
        decide(player, run, payload.choice());
    }

    /** Resolves the choice at the minor line; an unknown choice is ignored. */
    private static void decide(ServerPlayer player, Run run, int choice) {
        switch (choice) {
            case CHOICE_TICKETS -> end(player, run, OUTCOME_MINOR_TICKETS);
            case CHOICE_PLUSH -> end(player, run, OUTCOME_MINOR_PLUSH);
            case CHOICE_GO_ON -> {
                run.phase = Phase.PLAYING;
                run.row = run.placed;
                run.width = StackerRules.width(run.row, run.widths[run.placed - 1]);
                run.rowStartMs = System.currentTimeMillis() + ArcadeEconomy.STACKER_ROW_GAP_MS;
            }
            default -> { }
        }
    }

    /** Leaving forfeits the run; leaving at the decision takes the minor tickets already won. */
    private static void handleForfeit(ServerPlayer player, ForfeitPayload payload) {
        Run run = RUNS.get(player.getUUID());
        if (run == null || run.token != payload.token()) return;
        if (run.phase == Phase.DECISION) {
            decide(player, run, CHOICE_TICKETS);
        } else {
            voidRun(player, run);
        }
    }

    /** Idle runs are forfeited; an unanswered decision takes the minor tickets. */
    private static void checkTimeouts(MinecraftServer server) {
        if (RUNS.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (Run run : new ArrayList<>(RUNS.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(run.player);
            if (player == null) continue;
            if (run.phase == Phase.DECISION) {
                if (now - run.decisionSinceMs > ArcadeEconomy.STACKER_DECISION_TIMEOUT_MS) {
                    decide(player, run, CHOICE_TICKETS);
                }
            } else {
                long since = run.phase == Phase.READY ? run.startMs : Math.max(run.rowStartMs, run.lastStopMs);
                if (now - since > ArcadeEconomy.STACKER_IDLE_TIMEOUT_MS) voidRun(player, run);
            }
        }
    }

    // ---- Ending ----

    /** Ends a run without a score or pay (forfeit, timeout, desync) and frees the machine. */
    private static void voidRun(ServerPlayer player, Run run) {
        RUNS.remove(run.player, run);
        ServerLevel level = player.level().getServer().getLevel(run.dimension);
        if (level != null) setBusy(level, run.pos, false, null);
        SpectateNetworking.onRunVoid(player);
        ServerPlayNetworking.send(player, new EndPayload(run.token, OUTCOME_FORFEIT, run.placed, 0, -1, 0,
                ItemStack.EMPTY, 0, run.perfects));
    }

    /** Pays a finished run, records its score and tells the client. */
    private static void end(ServerPlayer player, Run run, int outcome) {
        RUNS.remove(run.player, run);
        ServerLevel level = player.level();
        int rows = run.placed;
        int prizeTickets = switch (outcome) {
            case OUTCOME_MINOR_TICKETS -> ArcadeEconomy.STACKER_MINOR_TICKETS * run.mult;
            case OUTCOME_MAJOR -> ArcadeEconomy.STACKER_MAJOR_TICKETS * run.mult;
            default -> 0;
        };
        ItemStack prize = switch (outcome) {
            case OUTCOME_MINOR_PLUSH -> plush(false);
            case OUTCOME_MAJOR -> RANDOM.nextDouble() < ArcadeEconomy.STACKER_MAJOR_RARE_PLUSH_CHANCE
                    ? plush(true)
                    : new ItemStack(Items.DIAMOND, ArcadeEconomy.STACKER_MAJOR_DIAMONDS);
            default -> ItemStack.EMPTY;
        };
        int tickets = prizeTickets + run.bonusTickets;
        if (tickets > 0) tickets += ArcadeNetworking.giveTickets(player, tickets);
        if (!prize.isEmpty()) ArcadeNetworking.giveStack(player, prize.copy());

        int jackpot = 0;
        if (outcome == OUTCOME_MAJOR) {
            if (!run.free && RANDOM.nextDouble() < ArcadeEconomy.STACKER_MAJOR_JACKPOT_CHANCE) {
                jackpot = ArcadeNetworking.claimJackpot(player, ArcadeGame.BLOCK_STACKER);
            }
            GambaCompat.bonus(player, jackpot > 0 ? GambaCompat.Occasion.JACKPOT : GambaCompat.Occasion.TOP_TIER,
                    run.free, Component.translatable("minigamesarcade.game.block_stacker"));
        }

        int score = StackerRules.score(rows);
        int rank = ArcadeNetworking.finishExternalRun(player, run.pos, ArcadeGame.BLOCK_STACKER, score,
                tickets, jackpot, run.free);
        ArcadeProgress.onStackerFinished(player, rows, outcome == OUTCOME_MAJOR,
                outcome == OUTCOME_MAJOR && run.allPerfect);
        SpectateNetworking.onRunFinished(player, score);

        setBusy(level, run.pos, false, null);
        setRows(level, run.pos, rows);
        level.playSound(null, run.pos, outcome == OUTCOME_LOST
                        ? SoundEvents.NOTE_BLOCK_BASS.value() : SoundEvents.PLAYER_LEVELUP,
                SoundSource.BLOCKS, 0.6f, outcome == OUTCOME_LOST ? 0.6f : 1.2f);
        ServerPlayNetworking.send(player, new EndPayload(run.token, outcome, rows, score, rank, tickets,
                prize, jackpot, run.perfects));
    }

    /**
     * A plush from the common (at most the common price) or rare (at least the rare price)
     * bracket; a gold ingot or a diamond when the bracket is empty.
     */
    private static ItemStack plush(boolean rare) {
        List<Block> pool = new ArrayList<>();
        for (Block b : ModBlocks.PLUSHIES) {
            int price = ArcadeEconomy.plushPrice(ArcadeEconomy.plushId(b));
            if (rare ? price >= ArcadeEconomy.STACKER_RARE_PLUSH_MIN_PRICE
                    : price <= ArcadeEconomy.STACKER_COMMON_PLUSH_MAX_PRICE) {
                pool.add(b);
            }
        }
        if (pool.isEmpty()) return new ItemStack(rare ? Items.DIAMOND : Items.GOLD_INGOT);
        return new ItemStack(pool.get(RANDOM.nextInt(pool.size())));
    }

    // ---- The machine ----

    /** Marks the machine (or cabinet) at {@code pos} busy for {@code name}, or free. */
    private static void setBusy(ServerLevel level, BlockPos pos, boolean busy, String name) {
        if (!level.isLoaded(pos)) return;
        if (level.getBlockEntity(pos) instanceof StackerMachineBlockEntity be) {
            be.setBusy(busy, name);
        } else {
            ArcadeNetworking.withCabinet(level, pos, be -> be.setBusy(busy, busy ? ArcadeGame.BLOCK_STACKER : null));
        }
    }

    /** Shows the tower height on a stacker machine. */
    private static void setRows(ServerLevel level, BlockPos pos, int rows) {
        if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof StackerMachineBlockEntity be) {
            be.setRows(rows);
        }
    }

    private enum Phase { READY, PLAYING, DECISION }

    /** One live run, refereed row by row. */
    private static final class Run {
        final UUID player;
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final long token;
        final long seed;
        final boolean free;
        final int mult;
        final long startMs;
        final int[] lefts = new int[ArcadeEconomy.STACKER_ROWS];
        final int[] widths = new int[ArcadeEconomy.STACKER_ROWS];
        Phase phase = Phase.READY;
        int row;
        int width;
        long rowStartMs;
        long lastStopMs;
        long decisionSinceMs;
        int placed;
        int perfects;
        boolean allPerfect = true;
        int bonusTickets;

        Run(UUID player, ResourceKey<Level> dimension, BlockPos pos, long token, long seed, boolean free,
            int mult, long startMs) {
            this.player = player;
            this.dimension = dimension;
            this.pos = pos;
            this.token = token;
            this.seed = seed;
            this.free = free;
            this.mult = mult;
            this.startMs = startMs;
        }
    }

    // ---- Payloads ----

    /** Server to client: open the stacker screen at a machine. */
    public record OpenPayload(BlockPos pos) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenPayload> TYPE = new CustomPacketPayload.Type<>(id("stacker_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, OpenPayload::pos, OpenPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client to server: pay and start a run at a machine or cabinet. */
    public record StartPayload(BlockPos pos) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StartPayload> TYPE = new CustomPacketPayload.Type<>(id("stacker_start"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StartPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, StartPayload::pos, StartPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server to client: the start's status and, when begun, the run's token and seed. */
    public record BeginPayload(int status, long token, long seed, int pot) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<BeginPayload> TYPE = new CustomPacketPayload.Type<>(id("stacker_begin"));
        public static final StreamCodec<RegistryFriendlyByteBuf, BeginPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, BeginPayload::status,
                        ByteBufCodecs.LONG, BeginPayload::token,
                        ByteBufCodecs.LONG, BeginPayload::seed,
                        ByteBufCodecs.VAR_INT, BeginPayload::pot,
                        BeginPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client to server: the seed arrived; the first row's lead-in starts now. */
    public record ReadyPayload(long token) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ReadyPayload> TYPE = new CustomPacketPayload.Type<>(id("stacker_ready"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ReadyPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.LONG, ReadyPayload::token, ReadyPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client to server: the row was stopped {@code tMs} into its sweep, at column {@code left}. */
    public record StopPayload(long token, int row, int tMs, int left) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StopPayload> TYPE = new CustomPacketPayload.Type<>(id("stacker_stop"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StopPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.LONG, StopPayload::token,
                        ByteBufCodecs.VAR_INT, StopPayload::row,
                        ByteBufCodecs.VAR_INT, StopPayload::tMs,
                        ByteBufCodecs.VAR_INT, StopPayload::left,
                        StopPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Server to client: what the referee kept of a row. Status 0 continue, 1 decision at the
     * minor line, 2 resolved, 3 miss, 4 desync.
     */
    public record ResultPayload(long token, int row, int status, int keptLeft, int keptWidth) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ResultPayload> TYPE = new CustomPacketPayload.Type<>(id("stacker_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ResultPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.LONG, ResultPayload::token,
                        ByteBufCodecs.VAR_INT, ResultPayload::row,
                        ByteBufCodecs.VAR_INT, ResultPayload::status,
                        ByteBufCodecs.VAR_INT, ResultPayload::keptLeft,
                        ByteBufCodecs.VAR_INT, ResultPayload::keptWidth,
                        ResultPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client to server: at the minor line, 0 takes the tickets, 1 a plush, 2 goes on for the major. */
    public record DecisionPayload(long token, int choice) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<DecisionPayload> TYPE = new CustomPacketPayload.Type<>(id("stacker_decision"));
        public static final StreamCodec<RegistryFriendlyByteBuf, DecisionPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.LONG, DecisionPayload::token,
                        ByteBufCodecs.VAR_INT, DecisionPayload::choice,
                        DecisionPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Server to client: the run is over. Outcome 1 or 2 minor (tickets or plush), 3 major,
     * 4 forfeit, 0 lost; what was paid and where the score ranked (-1 unranked).
     */
    public record EndPayload(long token, int outcome, int rows, int score, int rank, int tickets, ItemStack prize,
                             int jackpot, int perfects) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<EndPayload> TYPE = new CustomPacketPayload.Type<>(id("stacker_end"));
        public static final StreamCodec<RegistryFriendlyByteBuf, EndPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.LONG, EndPayload::token,
                        ByteBufCodecs.VAR_INT, EndPayload::outcome,
                        ByteBufCodecs.VAR_INT, EndPayload::rows,
                        ByteBufCodecs.VAR_INT, EndPayload::score,
                        ByteBufCodecs.INT, EndPayload::rank,
                        ByteBufCodecs.VAR_INT, EndPayload::tickets,
                        ItemStack.OPTIONAL_STREAM_CODEC, EndPayload::prize,
                        ByteBufCodecs.VAR_INT, EndPayload::jackpot,
                        ByteBufCodecs.VAR_INT, EndPayload::perfects,
                        EndPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client to server: the player left or closed the screen mid-run. */
    public record ForfeitPayload(long token) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ForfeitPayload> TYPE = new CustomPacketPayload.Type<>(id("stacker_forfeit"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ForfeitPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.LONG, ForfeitPayload::token, ForfeitPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
