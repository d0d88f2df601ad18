package com.example.network;

import com.example.MiniGamesArcade;
import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeDailySavedData;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.GambaCompat;
import com.example.arcade.MachineOwners;
import com.example.arcade.PartyMode;
import com.example.arcade.ScoreEntry;
import com.example.block.ArcadeCabinetBlock;
import com.example.block.entity.ArcadeCabinetBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.jspecify.annotations.Nullable;

/**
 * Server side of the arcade flow: StartRun charges the play item and opens a
 * tokened run, the client plays, SubmitScore banks the score on the cabinet's
 * board and pays prize items (see {@link ArcadeGame#payoutFor}).
 *
 * <p>Scores that are implausible for the measured run length are rejected
 * (see {@link ArcadeGame#plausible}). Leaderboards, the daily challenge and
 * jackpot wins are synced to clients through the payloads below.
 */
public final class ArcadeNetworking {

    private static Identifier id(String p) {
        // Every payload id lives in this mod's namespace.
        return Identifier.fromNamespaceAndPath("minigamesarcade", p);
    }

    /** Start results reported back in {@link RunStartedPayload#status}. */
    public static final int START_OK = 0, START_FREE = 1, START_NO_FUNDS = 2;
    /** Start refused before any token is touched: stale/forged cabinet pos, spectators, flood. */
    public static final int START_INVALID = 3, START_COOLDOWN = 4;

    /**
     * Run tokens and the lucky jackpot roll both draw from this generator, so clients can't
     * predict either.
     */
    private static final java.security.SecureRandom TOKENS = new java.security.SecureRandom();
    /** Lists have no registered codec of their own; wrap the score entry codec. */
    @SuppressWarnings("unchecked")
    private static final StreamCodec<RegistryFriendlyByteBuf, List<ScoreEntry>> BOARD_CODEC =
            (StreamCodec<RegistryFriendlyByteBuf, List<ScoreEntry>>) (StreamCodec<?, ?>)
                    ScoreEntry.STREAM_CODEC.apply(ByteBufCodecs.list(ScoreEntry.BOARD_SIZE));

    /** Per-player live session: which cabinet they stand at and the in-flight run. */
    private static final Map<java.util.UUID, Session> SESSIONS = new java.util.concurrent.ConcurrentHashMap<>();

    private ArcadeNetworking() {}

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(OpenArcadePayload.TYPE, OpenArcadePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RunStartedPayload.TYPE, RunStartedPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ScoresPayload.TYPE, ScoresPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(JackpotWonPayload.TYPE, JackpotWonPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(DailyPayload.TYPE, DailyPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(StartRunPayload.TYPE, StartRunPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SubmitScorePayload.TYPE, SubmitScorePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ForfeitRunPayload.TYPE, ForfeitRunPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(StartRunPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            // Each packet is handled on the server thread. The player is captured on the network
            // thread first.
            ctx.server().execute(() -> handleStart(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(SubmitScorePayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> handleSubmit(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(ForfeitRunPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> handleForfeit(player, payload));
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // The session is dropped on disconnect. Only a run in flight at that moment needs its
            // cabinet un-marked.
            Session s = SESSIONS.remove(handler.getPlayer().getUUID());
            // A run left open by a disconnect no longer holds its cabinet busy.
            if (s != null && s.run() != null) {
                ServerLevel lvl = server.getLevel(s.dimension());
                if (lvl != null) withCabinet(lvl, s.pos(), be -> be.setBusy(false, null));
            }
        });
    }

    /** Player opened a cabinet: create the session, open the screen with all boards. */
    public static void openCabinet(ServerPlayer player, BlockPos pos) {
        // The spectate system may take over this interaction; then no game screen opens.
        if (com.example.network.SpectateNetworking.tryWatch(player, pos)) return;
        ServerLevel level = player.level();
        // Re-opening a cabinet mid-run frees the old run's busy mark on its
        // cabinet; the cooldown stamp carries over to the new session.
        Session prior = SESSIONS.get(player.getUUID());
        // The cooldown stamp survives a re-open, so closing and re-opening a cabinet does not
        // reset the start rate limit.
        long lastStart = prior != null ? prior.lastStartMs() : 0L;
        if (prior != null && prior.run() != null) {
            // The earlier run's cabinet may be in another dimension, so it is looked up in its own
            // level.
            ServerLevel priorLevel = level.getServer().getLevel(prior.dimension());
            if (priorLevel != null) withCabinet(priorLevel, prior.pos(), be -> be.setBusy(false, null));
        }
        // The position is stored immutable so the session never shares a mutable BlockPos.
        SESSIONS.put(player.getUUID(), new Session(level.dimension(), pos.immutable(), lastStart, null));
        ArcadeScoresSavedData data = ArcadeScoresSavedData.get(level);
        List<List<ScoreEntry>> boards = new ArrayList<>();
        for (ArcadeGame g : ArcadeGame.values()) boards.add(data.top(pos, g.id()));
        // Opening a cabinet syncs its boards and clears its busy mark.
        withCabinet(level, pos, be -> { be.syncBoards(boards); be.setBusy(false, null); });
        level.playSound(null, pos, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BIT.value(), net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 1.6f);
        // The daily standing is sent before the screen opens.
        sendDaily(player, false);
        ServerPlayNetworking.send(player, new OpenArcadePayload(pos.immutable(), boards, currentPot(player)));
    }

    /** Sync today's challenge standing to one player. */
    public static void sendDaily(ServerPlayer player, boolean justCompleted) {
        // Skip clients that can't receive the payload.
        if (!ServerPlayNetworking.canSend(player, DailyPayload.TYPE)) return;
        net.minecraft.server.MinecraftServer server = player.level().getServer();
        ArcadeDailySavedData.Status st =
                ArcadeDailySavedData.get(server).status(server, player.getUUID());
        ServerPlayNetworking.send(player, new DailyPayload(st.challenge().game().id(),
                st.challenge().target(), st.done(), st.streak(), st.bonus(), justCompleted));
    }

    /**
     * Today's challenge: a run of the challenge game at or above the target
     * completes it, paying the streak bonus in prize items once it counts.
     */
    private static void checkDaily(ServerPlayer player, ArcadeGame game, int score, boolean free) {
        net.minecraft.server.MinecraftServer server = player.level().getServer();
        ArcadeDailySavedData data = ArcadeDailySavedData.get(server);
        ArcadeDailySavedData.Challenge c = ArcadeDailySavedData.challenge(server);
        // Only the challenge game counts, at or above the target.
        if (c.game() != game || score < c.target()) return;
        ArcadeDailySavedData.Status done = data.complete(server, player.getUUID());
        // Null means no completion was counted, so nothing is paid or announced.
        if (done == null) return;
        giveItems(player, ArcadeEconomy.prizeItem(), done.bonus());
        player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                "minigamesarcade.daily.beaten", done.bonus(), done.streak())
                .withStyle(net.minecraft.ChatFormatting.GOLD));
        player.level().playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.3f);
        ArcadeProgress.onDailyBeaten(player, done.streak(), done.bonus());
        sendDaily(player, true);
    }

    public static int currentPot(ServerPlayer player) {
        return ArcadeJackpotSavedData.get(player.level().getServer()).pot();
    }

    /** The claimed session is only honoured while the player is at that cabinet. */
    private static boolean sessionValid(ServerPlayer player, @Nullable Session s, BlockPos pos) {
        ServerLevel level = player.level();
        double reach = 8;
        // Every condition must hold: same dimension and the exact position the player opened,
        // still a cabinet, and not a spectator.
        return s != null && !player.isSpectator()
                && s.dimension().equals(level.dimension()) && s.pos().equals(pos)
                && isCabinet(level, pos)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5) <= reach * reach;
    }

    /** Charge a token (or waive it) and open a session; deny when short. */
    private static void handleStart(ServerPlayer player, StartRunPayload payload) {
        BlockPos pos = payload.pos();
        ArcadeGame game = ArcadeGame.byId(payload.game());
        // An unknown game id, or a machine that doesn't offer that game, gets no reply at all.
        if (game == null || !playableAt(player.level(), pos, game)) return;
        Session old = SESSIONS.get(player.getUUID());
        if (!sessionValid(player, old, pos)) {
            // A desynced/forged cabinet pos must never charge the token flow.
            sendStart(player, payload, START_INVALID, 0);
            return;
        }
        // Rate-limit starts server-side, before anything is charged.
        long now = System.currentTimeMillis();
        // The session here is non-null because sessionValid checked it. A fresh session carries
        // lastStartMs 0, so its first start always passes the cooldown.
        if (now - old.lastStartMs() < ArcadeEconomy.START_COOLDOWN_MS) {
            sendStart(player, payload, START_COOLDOWN, 0);
            return;
        }
        boolean free = player.hasInfiniteMaterials();
        if (!free && !pay(player, game.cost())) {
            sendStart(player, payload, START_NO_FUNDS, 0);
            return;
        }
        long token;
        // Zero is the "no run" token: refused starts reply with it and handleSubmit rejects it, so
        // a live run must never be issued token zero.
        do { token = TOKENS.nextLong(); } while (token == 0);
        // Only a charged or waived start stamps lastStartMs. Refused starts return before this, so
        // they neither open a run nor restart the cooldown.
        SESSIONS.put(player.getUUID(), old.withRun(new Run(game, token, now, free), now));
        onRunPaid(player, game, free);
        com.example.network.SpectateNetworking.onRunStarted(player, game.id());
        withCabinet(player.level(), pos, be -> be.setBusy(true, game));
        player.level().playSound(player, pos, net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, net.minecraft.sounds.SoundSource.BLOCKS, 0.5f, 1.7f);
        sendStart(player, payload, free ? START_FREE : START_OK, token);
    }

    /** Spend the play currency; false when the player is short. */
    private static boolean pay(ServerPlayer player, int cost) {
        Item playItem = ArcadeEconomy.playItem();
        int have = countItems(player, playItem);
        // The base cost is checked first. takeItems may still refuse when MachineOwners raises the
        // price above what the player holds.
        return have >= cost && takeItems(player, playItem, cost);
    }

    /** A paid run seeds the progressive pot; every run reports to progress. */
    private static void onRunPaid(ServerPlayer player, ArcadeGame game, boolean free) {
        if (!free) {
            // Only paid runs grow the pot, by twice the cost. A cost of 3 adds 6.
            ArcadeJackpotSavedData.get(player.level().getServer()).add(game.cost() * 2);
        }
        ArcadeProgress.onRunPaid(player, game, free);
    }

    private static void sendStart(ServerPlayer player, StartRunPayload payload, int status, long token) {
        ServerPlayNetworking.send(player, new RunStartedPayload(payload.pos(), payload.game(), status, token, currentPot(player)));
    }

    /** An abandoned run frees its cabinet without a score. */
    private static void handleForfeit(ServerPlayer player, ForfeitRunPayload payload) {
        Session s = SESSIONS.get(player.getUUID());
        // Only the matching token forfeits. The session's cabinet is freed; the payload's position
        // is not used.
        if (s != null && s.run() != null && s.run().token() == payload.token()) {
            SESSIONS.put(player.getUUID(), s.withRun(null, s.lastStartMs()));
            withCabinet(player.level(), s.pos(), be -> be.setBusy(false, null));
            com.example.network.SpectateNetworking.onRunVoid(player);
        }
    }

    /** Bank a run's score and pay Prize Tickets based on the run's shape. */
    private static void handleSubmit(ServerPlayer player, SubmitScorePayload payload) {
        ServerLevel level = player.level();
        BlockPos pos = payload.pos();
        long now = System.currentTimeMillis();
        ArcadeGame game = ArcadeGame.byId(payload.game());
        if (game == null) return;
        ArcadeScoresSavedData data = ArcadeScoresSavedData.get(level);
        Session s = SESSIONS.get(player.getUUID());
        if (!sessionValid(player, s, pos)) {
            reply(player, pos, game, data, -1, false, 0, 0);
            return;
        }
        Run run = s.run();
        // The run must be claimed AND actually have been bought for this cabinet.
        if (run == null || payload.token() == 0 || run.token() != payload.token() || run.game() != game) {
            reply(player, pos, game, data, -1, false, 0, 0);
            return;
        }
        // The run is cleared and the cabinet freed before the plausibility check. A rejected or
        // replayed submit with the same token then finds no run, and the cabinet never stays busy
        // after a submit.
        SESSIONS.put(player.getUUID(), s.withRun(null, s.lastStartMs()));
        withCabinet(level, pos, be -> be.setBusy(false, null));
        int score = payload.score();
        // Elapsed time comes from the server's own start stamp, never from the client.
        long elapsedMs = now - run.startMs();
        // Server-side cheat check: the score must fit the measured run length.
        if (!game.plausible(score, elapsedMs)) {
            MiniGamesArcade.LOGGER.warn("Rejected implausible {} score {} from {} after {} ms",
                    game.id(), score, player.getPlainTextName(), elapsedMs);
            com.example.network.SpectateNetworking.onRunVoid(player);
            reply(player, pos, game, data, -1, false, 0, 0);
            return;
        }
        com.example.network.SpectateNetworking.onRunFinished(player, score);
        // Scores of zero or less never reach the board and rank as -1. Rank 0 means the new top
        // entry.
        int rank = score > 0 ? data.submit(pos, game.id(), player.getPlainTextName(), score) : -1;
        if (rank == 0) withCabinet(level, pos, be -> be.setTop(game, player.getPlainTextName(), score));
        int payout = game.payoutFor(score);
        if (level.getBlockState(pos).getBlock() instanceof com.example.block.GoldenCabinetBlock) {
            // A golden cabinet doubles the payout, e.g. 5 becomes 10. The achievement is granted
            // even when the payout is 0.
            payout *= 2;
            ArcadeProgress.award(player, "midas_touch", "played");
        }
        if (payout > 0) {
            giveTickets(player, payout);
            // A payout of 8 or more plays the level-up sound; smaller payouts play the orb sound.
            level.playSound(player, pos, payout >= 8
                    ? net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP
                    : net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 1.2f);
        }
        // The giant plush depends only on reaching 100 in Bear Snip, not on the payout.
        if (game == ArcadeGame.BEAR_SNIP && score >= 100) awardGiantBear(player, pos);
        ArcadeGlobalScoresSavedData.get(level.getServer())
                .submit(game.id(), player.getPlainTextName(), score, player.level());
        int jackpot = onRunFinished(player, pos, game, score, rank, payout, run.free());
        // The reply goes out before the daily check, so the score result arrives first.
        reply(player, pos, game, data, rank, true, payout, jackpot);
        checkDaily(player, game, score, run.free());
    }

    /**
     * Bear Snip's grand prize: deliver the giant plush (a panda when the
     * machine shows one), announce it, and roll whether the next prize is a panda.
     */
    private static void awardGiantBear(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        // Machines without the PANDA property always award the bear.
        boolean panda = state.hasProperty(com.example.block.BearSnipMachineBlock.PANDA)
                && state.getValue(com.example.block.BearSnipMachineBlock.PANDA);
        giveStack(player, new ItemStack(panda ? ModBlocks.GIANT_PANDA_PLUSH : ModBlocks.GIANT_BEAR_PLUSH));
        level.playSound(null, pos, net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, net.minecraft.sounds.SoundSource.BLOCKS, 1f, 1f);
        if (panda) {
            level.playSound(null, pos, net.minecraft.sounds.SoundEvents.PANDA_AMBIENT, net.minecraft.sounds.SoundSource.BLOCKS, 1f, 1f);
            ArcadeProgress.award(player, "pandamonium", "panda");
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                pos.getX() + 0.5, pos.getY() + 1.6, pos.getZ() + 0.5, 12, 0.5, 0.5, 0.5, 0.0);
        net.minecraft.network.chat.Component msg = net.minecraft.network.chat.Component.translatable(
                panda ? "minigamesarcade.bear_snip.won_broadcast_panda" : "minigamesarcade.bear_snip.won_broadcast",
                net.minecraft.network.chat.Component.literal(player.getPlainTextName()).withStyle(net.minecraft.ChatFormatting.AQUA))
                .withStyle(net.minecraft.ChatFormatting.GOLD);
        level.getServer().getPlayerList().broadcastSystemMessage(msg, false);
        if (state.hasProperty(com.example.block.BearSnipMachineBlock.PANDA)) {
            // 25% chance the next grand prize is a panda; both halves of the machine show it.
            boolean next = level.getRandom().nextFloat() < 0.25f;
            // Flag 3 both notifies neighbours and sends the change to clients.
            level.setBlock(pos, state.setValue(com.example.block.BearSnipMachineBlock.PANDA, next), 3);
            BlockState above = level.getBlockState(pos.above());
            // The upper half is updated only if it is the same block, so both halves keep showing
            // the same prize.
            if (above.is(state.getBlock())) {
                level.setBlock(pos.above(), above.setValue(com.example.block.BearSnipMachineBlock.PANDA, next), 3);
            }
        }
    }

    /**
     * Run-finished hook for cabinet runs. A paid run with a score rolls the
     * jackpot (top tier, or a 1-in-400 lucky roll) and broadcasts a win;
     * scoring runs fire the GambaCompat bonus; progress is always reported.
     *
     * @return tickets the jackpot paid out
     */
    private static int onRunFinished(ServerPlayer player, BlockPos pos, ArcadeGame game,
                                      int score, int rank, int payout, boolean free) {
        int jackpot = 0;
        // Free runs and non-positive scores never roll or claim the jackpot.
        if (score > 0 && !free) {
            boolean top = game.isJackpot(game.tierIndex(score));
            // ~1-in-400 lucky roll on every paid run.
            boolean lucky = TOKENS.nextInt(ArcadeEconomy.JACKPOT_ODDS) == 0;
            if (top || lucky) {
                // claim returns the pot it empties, which may be 0.
                jackpot = ArcadeJackpotSavedData.get(player.level().getServer())
                        .claim(player.getPlainTextName());
                giveItems(player, ArcadeEconomy.prizeItem(), jackpot);
                announceJackpot(player, game, jackpot);
            }
        }
        if (score > 0) {
            // Free runs still get the flourish, flagged as free.
            if (jackpot > 0) GambaCompat.bonus(player, GambaCompat.Occasion.JACKPOT, free,
                    net.minecraft.network.chat.Component.translatable(game.titleKey()));
            else if (game.isJackpot(game.tierIndex(score)))
                GambaCompat.bonus(player, GambaCompat.Occasion.TOP_TIER, free,
                        net.minecraft.network.chat.Component.translatable(game.titleKey()));
        }
        ArcadeProgress.onRunFinished(player, pos, game, score, rank, payout, jackpot, free);
        return jackpot;
    }

    private static void announceJackpot(ServerPlayer player, ArcadeGame game, int amount) {
        announceJackpot(player, game.id(), game.titleKey(), amount);
    }

    private static void announceJackpot(ServerPlayer player, String gameId, String titleKey, int amount) {
        net.minecraft.server.MinecraftServer server = player.level().getServer();
        net.minecraft.network.chat.Component msg = net.minecraft.network.chat.Component.translatable(
                "minigamesarcade.jackpot.broadcast",
                net.minecraft.network.chat.Component.literal(player.getPlainTextName())
                        .withStyle(net.minecraft.ChatFormatting.AQUA),
                net.minecraft.network.chat.Component.literal(String.valueOf(amount))
                        .withStyle(net.minecraft.ChatFormatting.YELLOW, net.minecraft.ChatFormatting.BOLD),
                net.minecraft.network.chat.Component.translatable(titleKey)
                        .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE))
                .withStyle(net.minecraft.ChatFormatting.GOLD);
        // Everyone on the server hears a jackpot in chat.
        server.getPlayerList().broadcastSystemMessage(msg, false);
        // Players whose client can receive it also get the splash payload.
        JackpotWonPayload burst = new JackpotWonPayload(player.getPlainTextName(), gameId, amount);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (ServerPlayNetworking.canSend(p, JackpotWonPayload.TYPE)) ServerPlayNetworking.send(p, burst);
        }
        player.level().playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    // ---- Helpers for runs handled outside this class. Each delegates to the
    // private machinery so callers don't duplicate consume/reward logic. ----

    /** Spends {@code cost} of the play item; returns false if the player can't afford it. */
    public static boolean payPlay(ServerPlayer player, int cost) {
        return pay(player, cost);
    }

    /** Runs the post-payment hooks (pot, progress) for an external run. */
    public static void recordPaidRun(ServerPlayer player, ArcadeGame game, boolean free) {
        onRunPaid(player, game, free);
    }

    /**
     * Claims the jackpot pot for an external run's {@code gameId}. Pays out,
     * broadcasts and records the win when anything was claimed.
     *
     * @return tickets claimed
     */
    public static int claimJackpot(ServerPlayer player, String gameId, String titleKey) {
        int jackpot = ArcadeJackpotSavedData.get(player.level().getServer())
                .claim(player.getPlainTextName());
        if (jackpot > 0) {
            giveItems(player, ArcadeEconomy.prizeItem(), jackpot);
            announceJackpot(player, gameId, titleKey, jackpot);
            // Unlike the ArcadeGame overload, this one also records the jackpot stat and award.
            player.awardStat(ArcadeProgress.JACKPOTS_WON);
            ArcadeProgress.award(player, "jackpot", "won");
        }
        return jackpot;
    }

    /** Claims the jackpot pot for an {@link ArcadeGame}; pays out and broadcasts on a win. */
    public static int claimJackpot(ServerPlayer player, ArcadeGame game) {
        int jackpot = ArcadeJackpotSavedData.get(player.level().getServer())
                .claim(player.getPlainTextName());
        if (jackpot > 0) {
            giveItems(player, ArcadeEconomy.prizeItem(), jackpot);
            announceJackpot(player, game, jackpot);
        }
        return jackpot;
    }

    /**
     * The shared back half of every external submit path: board rank +
     * top-scorer, global ledger, the full progression hook, and the daily
     * challenge. Does NOT pay the organic prize — the caller already has
     * {@code jackpot}/{@code payout} in hand from its own flow.
     */
    public static int finishExternalRun(ServerPlayer player, BlockPos pos, ArcadeGame game,
                                         int score, int payout, int jackpot, boolean free) {
        ServerLevel level = player.level();
        String name = player.getPlainTextName();
        // As with cabinet runs, only positive scores are ranked; otherwise rank is -1.
        int rank = score > 0 ? ArcadeScoresSavedData.get(level).submit(pos, game.id(), name, score) : -1;
        // External callers may pass a position that isn't a cabinet. Only a real cabinet gets its
        // top scorer set.
        if (rank == 0 && isCabinet(level, pos))
            withCabinet(level, pos, be -> be.setTop(game, name, score));
        if (score > 0) {
            ArcadeGlobalScoresSavedData.get(level.getServer()).submit(game.id(), name, score, level);
        }
        ArcadeProgress.onRunFinished(player, pos, game, score, rank, payout, jackpot, free);
        checkDaily(player, game, score, free);
        return rank;
    }

    /** Total ticket value: loose prize tickets plus each voucher's amount. */
    public static int ticketBalance(ServerPlayer player) {
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        // Voucher amount times stack count is summed as a long and clamped. Two stacks of 64
        // vouchers worth 20,000,000 each total 2,560,000,000, which would overflow an int.
        long total = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(ArcadeEconomy.prizeItem())) total += s.getCount();
            else if (s.is(ModItems.TICKET_VOUCHER))
                total += (long) com.example.item.TicketVoucherItem.amount(s) * s.getCount();
        }
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /**
     * Spends ticket VALUE: loose prize tickets first, then vouchers smallest-
     * first, breaking a voucher (and handing back its change) when it is
     * worth more than what is still owed.
     */
    public static boolean takeTickets(ServerPlayer player, int price) {
        // A zero or negative price succeeds without touching the inventory.
        if (price <= 0) return true;
        // The balance is checked before anything is removed, so a short player loses nothing.
        if (ticketBalance(player) < price) return false;
        int loose = countItems(player, ArcadeEconomy.prizeItem());
        int fromLoose = Math.min(loose, price);
        takeItems(player, ArcadeEconomy.prizeItem(), fromLoose);
        int left = price - fromLoose;
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        // Vouchers are spent smallest-first, and the change comes back as a new voucher. For
        // example, owing 7 with a smallest voucher of 10 uses that voucher and returns a voucher
        // worth 3. Vouchers worth zero or less are never picked.
        while (left > 0) {
            int best = -1, bestAmt = Integer.MAX_VALUE;
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack s = inv.getItem(i);
                if (s.is(ModItems.TICKET_VOUCHER)
                        && com.example.item.TicketVoucherItem.amount(s) > 0
                        && com.example.item.TicketVoucherItem.amount(s) < bestAmt) {
                    bestAmt = com.example.item.TicketVoucherItem.amount(s);
                    best = i;
                }
            }
            // With no voucher left, the loop ends instead of spinning.
            if (best < 0) break;
            inv.getItem(best).shrink(1);
            if (bestAmt > left) {
                giveStack(player, com.example.item.TicketVoucherItem.of(
                        ModItems.TICKET_VOUCHER, bestAmt - left));
                left = 0;
            } else left -= bestAmt;
        }
        inv.setChanged();
        return true;
    }

    /** Counts a specific item across the player's inventory. */
    public static int countItems(ServerPlayer player, net.minecraft.world.item.Item item) {
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        int have = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) have += s.getCount();
        }
        return have;
    }

    /**
     * Removes {@code count} of a specific item; false (no partial take) if short.
     * The play item is priced through {@link MachineOwners}, which may ask more
     * than the base cost.
     */
    public static boolean takeItems(ServerPlayer player, net.minecraft.world.item.Item item, int count) {
        // A zero or negative count succeeds without touching the inventory or the play-item
        // pricing.
        if (count <= 0) return true;
        boolean play = item == ArcadeEconomy.playItem();
        int base = count;
        // The play item is charged at the MachineOwners price, not the requested count. For
        // example, base 2 may become 3, and every later check uses the raised count.
        if (play) count = MachineOwners.price(player, base);
        if (countItems(player, item) < count) {
            // The too-dear notice fires only when the player could have paid the base cost but not
            // the raised price.
            if (play && count > base && countItems(player, item) >= base)
                MachineOwners.tooDear(player, count);
            return false;
        }
        // onSpent runs only after affordability is confirmed, and gets both the base and the
        // charged count.
        if (play) MachineOwners.onSpent(player, base, count);
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        // Items are taken slot by slot in inventory order until the count is met.
        for (int i = 0; i < inv.getContainerSize() && count > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) {
                int take = Math.min(count, s.getCount());
                s.shrink(take);
                count -= take;
            }
        }
        inv.setChanged();
        return true;
    }

    /** Hands over {@code tickets} plus any party bonus; returns the bonus. */
    public static int giveTickets(ServerPlayer player, int tickets) {
        // A zero or negative payout gives nothing, and no party bonus is rolled.
        if (tickets <= 0) return 0;
        int bonus = hypeBonus(player, tickets);
        giveItems(player, ArcadeEconomy.prizeItem(), tickets + bonus);
        return bonus;
    }

    /**
     * Extra tickets on top of a payout from {@link PartyMode}. Records the
     * stat and tells the player; returns the bonus for the caller to hand out.
     */
    public static int hypeBonus(ServerPlayer player, int tickets) {
        int bonus = PartyMode.bonus(player, tickets);
        if (bonus > 0) {
            player.awardStat(ArcadeProgress.TICKETS_WON, bonus);
            player.sendSystemMessage(net.minecraft.network.chat.Component
                    .translatable("minigamesarcade.jukebox.hype_bonus", bonus)
                    .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
        }
        return bonus;
    }

    /** Gives back the play items {@link MachineOwners#refund} allows for {@code tokens}. */
    public static int refundTokens(ServerPlayer player, int tokens) {
        // Only what MachineOwners allows is returned, which may be less than the tokens given.
        if (tokens <= 0) return 0;
        int back = MachineOwners.refund(player, tokens);
        giveItems(player, ArcadeEconomy.playItem(), back);
        return back;
    }

    /** Hands {@code count} of {@code item}, split into stacks. */
    public static void giveItems(ServerPlayer player, net.minecraft.world.item.Item item, int count) {
        int left = count;
        // The stack size is at least 1, so the loop always ends. With a max of 64, 130 items are
        // handed out as 64, 64 and 2.
        int max = Math.max(1, item.getDefaultMaxStackSize());
        while (left > 0) {
            int n = Math.min(left, max);
            left -= n;
            giveStack(player, new ItemStack(item, n));
        }
    }

    public static void giveStack(ServerPlayer player, ItemStack stack) {
        // Whatever doesn't fit in the inventory is dropped at the player.
        player.getInventory().add(stack);
        // Inventory.add shrinks the passed stack by what it stored, so anything left over is the
        // part that didn't fit.
        if (!stack.isEmpty()) player.drop(stack, false);
        player.getInventory().setChanged();
    }

    public static void withCabinet(ServerLevel level, BlockPos pos,
                                    java.util.function.Consumer<ArcadeCabinetBlockEntity> action) {
        // Positions that are not loaded, or that hold no cabinet block entity, are skipped without
        // any effect.
        if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof ArcadeCabinetBlockEntity be) action.accept(be);
    }

    /**
     * Which games a machine can play: dedicated machines play their own game,
     * any other block defers to {@link ArcadeGame#onCabinet}.
     */
    public static boolean playableAt(ServerLevel level, BlockPos pos,
                                      ArcadeGame game) {
        net.minecraft.world.level.block.Block b = level.getBlockState(pos).getBlock();
        // Dedicated machines accept only their own game, whatever onCabinet says.
        if (b instanceof com.example.block.BlockSlayerCabinetBlock) return game == ArcadeGame.BLOCK_SLAYER;
        if (b instanceof com.example.block.BearSnipMachineBlock) return game == ArcadeGame.BEAR_SNIP;
        if (b instanceof com.example.block.BeelineCabinetBlock) return game == ArcadeGame.BEELINE;
        return game.onCabinet();
    }

    public static boolean isCabinet(ServerLevel level, BlockPos pos) {
        BlockState st = level.getBlockState(pos);
        // Only the lower half counts as the cabinet, so sessions and boards are keyed to the lower
        // block's position.
        return st.getBlock() instanceof ArcadeCabinetBlock && st.getValue(ArcadeCabinetBlock.HALF) == DoubleBlockHalf.LOWER;
    }

    public static boolean inReach(ServerPlayer player, BlockPos pos) {
        double reach = ArcadeEconomy.MAX_REACH;
        // This check uses MAX_REACH and the block's own centre, unlike the fixed 8-block session
        // check.
        return !player.isSpectator()
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= reach * reach;
    }

    private static void reply(ServerPlayer player, BlockPos pos, ArcadeGame game,
                                ArcadeScoresSavedData data, int rank, boolean accepted, int payout, int jackpotWon) {
        // Every reply carries the cabinet's current board and pot, including rejections sent with
        // rank -1 and accepted false.
        ServerPlayNetworking.send(player, new ScoresPayload(pos, game.id(), data.top(pos, game.id()), rank, accepted, payout, jackpotWon, currentPot(player)));
    }

    private record Session(ResourceKey<Level> dimension, BlockPos pos, long lastStartMs, @Nullable Run run) {
        /**
         * The stamp becomes the new lastStartMs; callers that only clear the run pass the old
         * stamp through.
         */
        Session withRun(@Nullable Run r, long stamp) { return new Session(dimension, pos, stamp, r); }
    }

    private record Run(ArcadeGame game, long token, long startMs, boolean free) {}

    public record OpenArcadePayload(BlockPos pos, List<List<ScoreEntry>> boards, int pot) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenArcadePayload> TYPE = new CustomPacketPayload.Type<>(id("open_arcade"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenArcadePayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, OpenArcadePayload::pos,
                        BOARD_CODEC.apply(ByteBufCodecs.list(16)), OpenArcadePayload::boards,
                        ByteBufCodecs.VAR_INT, OpenArcadePayload::pot,
                        OpenArcadePayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record StartRunPayload(BlockPos pos, String game) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StartRunPayload> TYPE = new CustomPacketPayload.Type<>(id("start_run"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StartRunPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, StartRunPayload::pos,
                        ByteBufCodecs.stringUtf8(32), StartRunPayload::game, StartRunPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record RunStartedPayload(BlockPos pos, String game, int status, long token, int pot) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RunStartedPayload> TYPE = new CustomPacketPayload.Type<>(id("run_started"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RunStartedPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, RunStartedPayload::pos,
                        ByteBufCodecs.stringUtf8(32), RunStartedPayload::game,
                        ByteBufCodecs.VAR_INT, RunStartedPayload::status, ByteBufCodecs.LONG, RunStartedPayload::token,
                        ByteBufCodecs.VAR_INT, RunStartedPayload::pot,
                        RunStartedPayload::new);
        /**
         * Only these two statuses come with a usable run token.
         */
        public boolean ok() { return status == START_OK || status == START_FREE; }
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record SubmitScorePayload(BlockPos pos, String game, int score, long token) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SubmitScorePayload> TYPE = new CustomPacketPayload.Type<>(id("submit_score"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SubmitScorePayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, SubmitScorePayload::pos,
                        ByteBufCodecs.stringUtf8(32), SubmitScorePayload::game, ByteBufCodecs.VAR_INT, SubmitScorePayload::score,
                        ByteBufCodecs.LONG, SubmitScorePayload::token,
                        SubmitScorePayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Abandon a live run without a score. */
    public record ForfeitRunPayload(BlockPos pos, long token) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ForfeitRunPayload> TYPE = new CustomPacketPayload.Type<>(id("forfeit_run"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ForfeitRunPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, ForfeitRunPayload::pos,
                        ByteBufCodecs.LONG, ForfeitRunPayload::token, ForfeitRunPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record ScoresPayload(BlockPos pos, String game, List<ScoreEntry> scores, int rank, boolean accepted, int payout, int jackpotWon, int pot) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ScoresPayload> TYPE = new CustomPacketPayload.Type<>(id("scores"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ScoresPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, ScoresPayload::pos,
                        ByteBufCodecs.stringUtf8(32), ScoresPayload::game, BOARD_CODEC, ScoresPayload::scores,
                        ByteBufCodecs.VAR_INT, ScoresPayload::rank,
                        ByteBufCodecs.BOOL, ScoresPayload::accepted,
                        ByteBufCodecs.VAR_INT, ScoresPayload::payout, ByteBufCodecs.VAR_INT, ScoresPayload::jackpotWon, ByteBufCodecs.VAR_INT, ScoresPayload::pot, ScoresPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Today's challenge standing for one player. */
    public record DailyPayload(String game, int target, boolean done, int streak, int bonus, boolean justCompleted) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<DailyPayload> TYPE = new CustomPacketPayload.Type<>(id("daily"));
        public static final StreamCodec<RegistryFriendlyByteBuf, DailyPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8, DailyPayload::game, ByteBufCodecs.VAR_INT, DailyPayload::target,
                        ByteBufCodecs.BOOL, DailyPayload::done,
                        ByteBufCodecs.VAR_INT, DailyPayload::streak,
                        ByteBufCodecs.VAR_INT, DailyPayload::bonus,
                        ByteBufCodecs.BOOL, DailyPayload::justCompleted,
                        DailyPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Sent to every player who can receive it when a jackpot drops. */
    public record JackpotWonPayload(String winner, String game, int amount) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<JackpotWonPayload> TYPE = new CustomPacketPayload.Type<>(id("jackpot_won"));
        public static final StreamCodec<RegistryFriendlyByteBuf, JackpotWonPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.stringUtf8(64), JackpotWonPayload::winner,
                        ByteBufCodecs.stringUtf8(32), JackpotWonPayload::game, ByteBufCodecs.VAR_INT, JackpotWonPayload::amount,
                        JackpotWonPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
