/*
 * Keeps at most one race per player in SESSIONS and marks each busy cabinet in MACHINES, so a
 * player runs one race at a time and a cabinet serves one player. open only sends the cabinet's
 * best times. start charges the player, draws a nonzero token and a rival seed, and fills both
 * maps. finish, abort, quit, the disconnect hook and the per-tick sweep all go through end, which
 * clears both maps together and tells the cabinet's block entity. finish and abort are ignored
 * unless they carry the token and cabinet position that start issued, and register must run for
 * the sweep and disconnect cleanup to happen.
 */
package com.example.arcade;

import com.example.MiniGamesArcade;
import com.example.block.RaceCabinetBlock;
import com.example.block.entity.RaceCabinetBlockEntity;
import com.example.network.ArcadeNetworking;
import com.example.network.RaceNetworking;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Server side of Pig Rush: the cabinet's menu, the race session (pay, start), and the check of
 * a finished lap before it pays by place and goes on the boards. The race runs on the player's
 * client (see client/ClientRace); the server decides the three rival pigs' times, so the place
 * is its own, and refuses a lap that is faster than {@link ArcadeEconomy#RACE_MIN_TIME_FRACTION}
 * of par, faster than the server's clock allows, or whose progress samples don't add up.
 */
public final class RaceManager {

    /** Client ticks between two progress samples of a lap. */
    public static final int SAMPLE_TICKS = 10;
    /** Length of a lap per track, in track units; a pig runs at most {@link #MAX_SPEED} a tick. */
    public static final int[] LAP_LENGTH = {1000, 1060};
    /**
     * check uses this to bound how far a lap may advance between two samples: with SAMPLE_TICKS at
     * 10, one step may be at most ceil(1.0 * 10) + 1 = 11 units.
     */
    public static final double MAX_SPEED = 1.0;
    /** Countdown before the start, in ticks. */
    public static final int COUNTDOWN_TICKS = ArcadeEconomy.RACE_COUNTDOWN_MS / 50;
    /** Slack on the server's clock check, in ticks. */
    private static final int CLOCK_SLACK_TICKS = 20;
    /** A race left unfinished this long is dropped. */
    private static final int TIMEOUT_TICKS = 20 * 60 * 4;

    /**
     * Draws session tokens and rival seeds; the rival times come from a plain Random seeded with
     * that value, so one seed always yields the same three times.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Keyed by player UUID; an entry here is what makes open and start refuse a second race by the
     * same player.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /** Cabinets in use, per dimension. */
    private static final Map<String, UUID> MACHINES = new HashMap<>();

    private RaceManager() {}

    /**
     * Joins the dimension key with the packed position, so the same coordinates in two dimensions
     * count as different cabinets.
     */
    private static String key(ResourceKey<Level> dim, BlockPos pos) {
        return dim + "@" + pos.asLong();
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(RaceManager::tick);
        // A player who disconnects mid-race frees the cabinet at once instead of waiting for the
        // tick sweep; no refund is given on this path.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            Session s = SESSIONS.get(handler.player.getUUID());
            if (s != null) {
                end(server, s);
            }
        });
    }

    /** The board a track's laps go on. */
    public static String board(int track) {
        // Only track 1 has its own board; every other index, out-of-range ones included, falls
        // back to the default board.
        return track == 1 ? ArcadeEconomy.RACE_LAVA_ID : ArcadeEconomy.RACE_ID;
    }

    /**
     * The rival pigs' finish times in centiseconds for a race, from its seed: a quick pig
     * around par, a middling one and a slow one, each a little off.
     */
    public static int[] rivals(int track, long seed) {
        Random r = new Random(seed);
        double[] pace = {0.97, 1.03, 1.10};
        int par = ArcadeEconomy.raceParCs(track);
        int[] out = new int[pace.length];
        for (int i = 0; i < pace.length; i++) {
            // The noise term lies in [-0.03, 0.03), so if par were 6000 cs, the quick pig would
            // land between 5820 and 6000 (pace 0.97 gives 5820, minus 0.03 gives 0.94 times 6000 =
            // 5640 at the low end).
            out[i] = (int) Math.round(par * (pace[i] + (r.nextDouble() - 0.5) * 0.06));
        }
        return out;
    }

    /** The place (1-4) of a lap against the rivals' times; a tie goes to the player. */
    public static int place(int timeCs, int[] rivalsCs) {
        // Counts only rivals strictly faster: against {5900, 6200, 6600}, a 6200 lap ties the
        // second pig and takes place 2, while a 6300 lap takes place 3.
        int place = 1;
        for (int r : rivalsCs) {
            if (r < timeCs) place++;
        }
        return place;
    }

    /** The fastest lap the server accepts on a track, in centiseconds. */
    public static int minTimeCs(int track) {
        // Rounding up keeps the accepted minimum from falling below the fraction of par.
        return (int) Math.ceil(ArcadeEconomy.raceParCs(track) * ArcadeEconomy.RACE_MIN_TIME_FRACTION);
    }

    /**
     * Checks a finished lap; null when it holds, else the lang key of why not. {@code elapsedTicks}
     * is how long the server has counted since the race started.
     */
    public static @Nullable String check(int track, int timeCs, int[] samples, long elapsedTicks) {
        if (timeCs < minTimeCs(track)) {
            return "minigamesarcade.pig_rush.refused.too_fast";
        }
        // A tick is 50 ms, or 5 cs, so a valid time is a whole number of ticks; 6000 cs is 1200
        // ticks, and 6003 cs fails the remainder test below.
        int lapTicks = timeCs / 5;
        // The server's own count since start, plus 20 ticks of slack, must cover the countdown
        // plus the lap; a 1200-tick lap needs at least COUNTDOWN_TICKS + 1180 server ticks.
        if (timeCs % 5 != 0 || elapsedTicks + CLOCK_SLACK_TICKS < COUNTDOWN_TICKS + lapTicks) {
            return "minigamesarcade.pig_rush.refused.clock";
        }
        // Clamps the track index so it cannot go out of bounds here; start already refuses tracks
        // outside LAP_LENGTH.
        int length = LAP_LENGTH[Math.max(0, Math.min(LAP_LENGTH.length - 1, track))];
        // Expects one sample at 0, one every SAMPLE_TICKS and a final one: a 1200-tick lap must
        // send 120 + 2 = 122 samples, starting at 0 and ending at or past the lap length.
        if (samples.length != lapTicks / SAMPLE_TICKS + 2 || samples[0] != 0
                || samples[samples.length - 1] < length) {
            return "minigamesarcade.pig_rush.refused.samples";
        }
        int maxStep = (int) Math.ceil(MAX_SPEED * SAMPLE_TICKS) + 1;
        // Each step between neighbouring samples must lie in 0 to maxStep, so progress can neither
        // run backward nor outpace MAX_SPEED.
        for (int i = 1; i < samples.length; i++) {
            int step = samples[i] - samples[i - 1];
            if (step < 0 || step > maxStep) {
                return "minigamesarcade.pig_rush.refused.samples";
            }
        }
        return null;
    }

    private static boolean isCabinet(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Only the lower half counts, so a request naming the upper block's position is refused.
        return state.getBlock() instanceof RaceCabinetBlock
                && state.getValue(RaceCabinetBlock.PART) == RaceCabinetBlock.Part.LOWER;
    }

    private static void cabinet(ServerLevel level, BlockPos pos, Consumer<RaceCabinetBlockEntity> action) {
        // The isLoaded test keeps this from loading a chunk; when the cabinet is unloaded or
        // missing, the action is skipped without notice.
        if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof RaceCabinetBlockEntity be) {
            action.accept(be);
        }
    }

    // ---------- Menu ----------

    public static void open(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        // Bad requests are dropped without a reply; only a busy cabinet gets a message.
        if (!isCabinet(level, pos) || !ArcadeNetworking.inReach(player, pos) || SESSIONS.containsKey(player.getUUID())) {
            return;
        }
        if (MACHINES.containsKey(key(level.dimension(), pos))) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.pig_rush.busy")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        ArcadeScoresSavedData data = ArcadeScoresSavedData.get(level);
        int[] best = new int[RaceCabinetBlockEntity.TRACKS];
        for (int t = 0; t < best.length; t++) {
            List<ScoreEntry> top = data.top(pos, board(t));
            // Turns the board's top score back into a time by subtracting it from
            // RACE_LAP_SCORE_BASE; 0 stands for a track with no lap on this cabinet.
            best[t] = top.isEmpty() ? 0 : ArcadeEconomy.RACE_LAP_SCORE_BASE - top.get(0).score();
        }
        level.playSound(null, pos, SoundEvents.PIG_AMBIENT, SoundSource.BLOCKS, 0.6F, 1.2F);
        ServerPlayNetworking.send(player, new RaceNetworking.OpenPayload(pos.immutable(), best));
    }

    // ---------- Race ----------

    private static void reply(ServerPlayer player, RaceNetworking.StartPayload p, int status) {
        // Failure replies carry token 0 and empty arrays; only the status tells the client why.
        ServerPlayNetworking.send(player, new RaceNetworking.StartedPayload(p.pos(), status, 0L, p.track(),
                new int[0], 0, new int[0]));
    }

    public static void start(ServerPlayer player, RaceNetworking.StartPayload p) {
        ServerLevel level = player.level();
        BlockPos pos = p.pos();
        // The track must index LAP_LENGTH, which also bounds rivals, check and board for the rest
        // of the session.
        if (!level.isLoaded(pos) || !isCabinet(level, pos) || !ArcadeNetworking.inReach(player, pos)
                || SESSIONS.containsKey(player.getUUID()) || p.track() < 0 || p.track() >= LAP_LENGTH.length) {
            reply(player, p, RaceNetworking.INVALID);
            return;
        }
        if (MACHINES.containsKey(key(level.dimension(), pos))) {
            reply(player, p, RaceNetworking.BUSY);
            return;
        }
        // A player with infinite materials races free: no charge, no jackpot share below, and no
        // refund in quit.
        boolean free = player.hasInfiniteMaterials();
        if (!free && !ArcadeNetworking.payPlay(player, ArcadeEconomy.RACE_COST)) {
            reply(player, p, RaceNetworking.NO_FUNDS);
            return;
        }
        long token;
        // Zero is excluded because failure replies send token 0, so a live token can never match
        // one of them.
        do {
            token = RANDOM.nextLong();
        } while (token == 0);
        long seed = RANDOM.nextLong();
        int[] rivals = rivals(p.track(), seed);
        Session s = new Session(player.getUUID(), level.dimension(), pos.immutable(), p.track(), token, rivals,
                level.getGameTime(), free);
        // Both maps are filled together here and emptied together only in end.
        SESSIONS.put(player.getUUID(), s);
        MACHINES.put(key(level.dimension(), pos), player.getUUID());
        if (!free) {
            ArcadeJackpotSavedData.get(level.getServer()).add(4);
        }
        ArcadeProgress.onRaceStarted(player, free);

        int ghostCs = 0;
        int[] ghost = new int[0];
        // When ghosts are off or the block entity is absent, the client gets a ghost time of 0 and
        // no samples.
        if (ArcadeEconomy.RACE_GHOSTS && level.getBlockEntity(pos) instanceof RaceCabinetBlockEntity be) {
            ghostCs = be.ghostCs(p.track());
            ghost = be.ghostSamples(p.track());
            be.start(player.getPlainTextName(), p.track());
        }
        level.playSound(null, pos, SoundEvents.PIG_SADDLE, SoundSource.BLOCKS, 0.8F, 1.0F);
        ServerPlayNetworking.send(player, new RaceNetworking.StartedPayload(pos, free ? RaceNetworking.FREE
                : RaceNetworking.PAID, token, p.track(), rivals, ghostCs, ghost));
    }

    /** The caller's live race if it names this token and cabinet, else null. */
    private static @Nullable Session live(ServerPlayer player, BlockPos pos, long token) {
        Session s = SESSIONS.get(player.getUUID());
        // Both token and position must match, so a stale or mismatched abort or finish does
        // nothing.
        return s == null || s.token != token || !s.pos.equals(pos) ? null : s;
    }

    public static void abort(ServerPlayer player, RaceNetworking.AbortPayload p) {
        Session s = live(player, p.pos(), p.token());
        if (s != null) {
            end(player.level().getServer(), s);
        }
    }

    /** Ends the player's race without a result; the tokens come back during the countdown. */
    public static boolean quit(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        if (s == null) {
            return false;
        }
        // Only a paid race that is still in its countdown is refunded; quitting at COUNTDOWN_TICKS
        // or later refunds nothing.
        if (!s.free && player.level().getGameTime() - s.startTick < COUNTDOWN_TICKS) {
            ArcadeSessions.refund(player, ArcadeEconomy.RACE_COST);
        }
        end(player.level().getServer(), s);
        return true;
    }

    /** A finished lap: check it, then pay by place and record it. */
    public static void finish(ServerPlayer player, RaceNetworking.FinishPayload p) {
        Session s = live(player, p.pos(), p.token());
        if (s == null) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        ServerLevel level = server.getLevel(s.dimension);
        String reason;
        // Repeats the tick sweep's presence test at finish: same dimension, cabinet still
        // standing, and within 8 blocks, compared as a squared distance of 64.
        if (level == null || !player.level().dimension().equals(s.dimension) || !isCabinet(level, s.pos)
                || player.distanceToSqr(Vec3.atCenterOf(s.pos)) > 8 * 8) {
            reason = "minigamesarcade.pig_rush.refused.left";
        } else {
            reason = check(s.track, p.timeCs(), p.samples(), level.getGameTime() - s.startTick);
        }
        if (reason != null) {
            // A refused lap ends the session with no refund and no tickets; the result carries
            // success false and rank -1.
            end(server, s);
            MiniGamesArcade.LOGGER.warn("Rejected Pig Rush lap from {} on track {} ({} cs): {}",
                    player.getPlainTextName(), s.track, p.timeCs(), reason);
            player.sendSystemMessage(Component.translatable(reason).withStyle(ChatFormatting.RED));
            ServerPlayNetworking.send(player, new RaceNetworking.ResultPayload(s.pos, false, reason, 0,
                    p.timeCs(), 0, -1));
            return;
        }
        int timeCs = p.timeCs();
        int place = place(timeCs, s.rivals);
        // Strictly under: a lap exactly at par gets no par bonus.
        boolean underPar = timeCs < ArcadeEconomy.raceParCs(s.track);
        int tickets = ArcadeEconomy.raceTickets(place, underPar);
        if (tickets > 0) {
            ArcadeNetworking.giveTickets(player, tickets);
        }
        String name = player.getPlainTextName();
        String board = board(s.track);
        int score = ArcadeEconomy.raceLapScore(timeCs);
        // submitBest returns the lap's rank on this cabinet's board; 0 means it now tops the board
        // and triggers the high-score message below.
        int rank = ArcadeScoresSavedData.get(level).submitBest(s.pos, board, name, score);
        ArcadeGlobalScoresSavedData.get(server).submit(board, name, score, level);
        if (ArcadeEconomy.RACE_GHOSTS) {
            cabinet(level, s.pos, be -> be.offerGhost(s.track, timeCs, p.samples()));
        }
        end(server, s);
        ArcadeProgress.onRaceFinished(player, s.track, place, timeCs, tickets);

        Vec3 at = Vec3.atCenterOf(s.pos.above());
        level.playSound(null, at.x, at.y, at.z, place == 1 ? SoundEvents.PLAYER_LEVELUP
                : SoundEvents.PIG_AMBIENT, SoundSource.BLOCKS, 0.8F, 1.0F);
        player.sendSystemMessage(Component.translatable("minigamesarcade.pig_rush.final", place,
                        ArcadeEconomy.formatRaceTime(timeCs), tickets)
                .withStyle(tickets > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        if (underPar) {
            player.sendSystemMessage(Component.translatable("minigamesarcade.pig_rush.under_par",
                    ArcadeEconomy.formatRaceTime(ArcadeEconomy.raceParCs(s.track)), ArcadeEconomy.RACE_PAR_BONUS)
                    .withStyle(ChatFormatting.AQUA));
        }
        if (rank == 0) {
            player.sendSystemMessage(Component.translatable("minigamesarcade.pig_rush.high_score")
                    .withStyle(ChatFormatting.AQUA));
        }
        ServerPlayNetworking.send(player, new RaceNetworking.ResultPayload(s.pos, true, "", place, timeCs,
                tickets, rank));
    }

    /** Tear a race down and hand the cabinet back. */
    private static void end(MinecraftServer server, Session s) {
        // When the level is gone or the cabinet's chunk is unloaded, only the two maps are
        // cleared.
        SESSIONS.remove(s.player);
        MACHINES.remove(key(s.dimension, s.pos));
        ServerLevel level = server.getLevel(s.dimension);
        if (level != null) {
            cabinet(level, s.pos, be -> be.finish());
        }
    }

    private static void tick(MinecraftServer server) {
        if (SESSIONS.isEmpty()) {
            return;
        }
        // Copies the sessions first because end removes entries, which would break iteration over
        // the live map.
        for (Session s : SESSIONS.values().toArray(new Session[0])) {
            ServerPlayer player = server.getPlayerList().getPlayer(s.player);
            ServerLevel level = server.getLevel(s.dimension);
            // TIMEOUT_TICKS is 4800 ticks, four minutes at 20 ticks a second, counted on the
            // race's own dimension clock.
            if (player == null || level == null || !isCabinet(level, s.pos)
                    || level.getGameTime() - s.startTick > TIMEOUT_TICKS
                    || !player.level().dimension().equals(s.dimension)
                    || player.distanceToSqr(Vec3.atCenterOf(s.pos)) > 8 * 8) {
                end(server, s);
            }
        }
    }

    /**
     * One race's fixed facts; startTick is that dimension's game time at start, and check, quit
     * and the sweep all measure from it.
     */
    private static final class Session {
        final UUID player;
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final int track;
        final long token;
        final int[] rivals;
        final long startTick;
        final boolean free;

        Session(UUID player, ResourceKey<Level> dimension, BlockPos pos, int track, long token, int[] rivals,
                long startTick, boolean free) {
            this.player = player;
            this.dimension = dimension;
            this.pos = pos;
            this.track = track;
            this.token = token;
            this.rivals = rivals;
            this.startTick = startTick;
            this.free = free;
        }
    }
}
