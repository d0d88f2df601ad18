/*
 * Runs Dance Dash on Dance Machine pads through four static maps shared by the server tick and the
 * packet handlers: live sessions by player, occupied machines by dimension and pad, the last tick
 * each player was seen on a pad, and each player's last start time. The tick opens the song menu
 * when a player steps onto a pad. start charges the player and creates a Session with a random
 * nonzero token. step, abort and submit act only on packets that echo that token and pad. Every
 * way a run stops goes through end, which frees the machine and puts the block entity back on its
 * idle board.
 */
package com.example.arcade;

import com.example.MiniGamesArcade;
import com.example.block.DanceMachineBlock;
import com.example.block.entity.DanceMachineBlockEntity;
import com.example.network.ArcadeNetworking;
import com.example.network.DanceNetworking;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Server side of Dance Dash: machine ownership, run sessions, payout and the per-machine
 * high-score boards. A submitted run is replayed against the chart, so the client can't award
 * itself a grade.
 */
public final class DanceManager {

    /**
     * Holds only static state and methods; it is never instantiated.
     */
    private DanceManager() {}

    /**** One live run. ****/
    private static final class Session {
        /**
         * Key into SESSIONS; end also uses it to look the player up when no player object is
         * passed.
         */
        final UUID player;
        /**
         * Together with pos, this builds the MACHINES key through key().
         */
        final ResourceKey<Level> dimension;
        final BlockPos pos;            // the machine's pad block
        final DanceSongs.Entry entry;
        final DanceChart.Difficulty difficulty;
        /**
         * Never zero; live() rejects any step, abort or submit whose token differs.
         */
        final long token;
        /**
         * Wall-clock milliseconds at start. It is the base for the submit elapsed checks, the
         * lead-in offset of the beat bob and the stale-session timeout in tick.
         */
        final long startMs;
        /**
         * Set for players with infinite materials. Such runs skip payment, add nothing to the
         * jackpot and cannot claim it.
         */
        final boolean free;

        /**
         * Compared at submit against the reported hit count, so a run needs enough steps that
         * really arrived during play.
         */
        int steps;                     // steps received this run (cadence check)
        /**
         * windowStartMs starts at 0, so the first step of a run always opens a fresh window.
         * lastStepMs decides in tick whether the player is still dancing.
         */
        long windowStartMs, lastStepMs;
        /**
         * Steps accepted in the current one-second window, counted against DDR_MAX_STEPS_PER_SEC.
         */
        int windowSteps;
        boolean bobbing;               // whether the sneak bob is currently applied
        /**
         * Only lane 1 reads and advances this counter.
         */
        int swings;                    // alternates the hand each trigger swing animates

        Session(UUID player, ResourceKey<Level> dimension, BlockPos pos, DanceSongs.Entry entry,
                DanceChart.Difficulty difficulty, long token, long startMs, boolean free) {
            this.player = player;
            this.dimension = dimension;
            this.pos = pos;
            this.entry = entry;
            this.difficulty = difficulty;
            this.token = token;
            this.startMs = startMs;
            this.free = free;
        }
    }

    /**
     * Source of the session tokens.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * At most one run per player, because start refuses a player who already has an entry here.
     */
    private static final java.util.Map<UUID, Session> SESSIONS = new java.util.HashMap<>();
    /** Machine in use, per dimension, so two people can't share one pad. */
    private static final java.util.Map<String, UUID> MACHINES = new java.util.HashMap<>();
    /** Players standing on a pad, with the tick they were last seen there. */
    private static final java.util.Map<UUID, Long> ON_PAD = new java.util.HashMap<>();
    /**
     * Time of each player's last successful start, checked against START_COOLDOWN_MS; cleared on
     * disconnect.
     */
    private static final java.util.Map<UUID, Long> LAST_START = new java.util.HashMap<>();
    /**
     * Counts END_SERVER_TICK calls; ON_PAD stores values of this counter.
     */
    private static long serverTicks;

    /**
     * Dimension name, "@" and the packed block position, so the same coordinates in two dimensions
     * give different keys.
     */
    private static String key(ResourceKey<Level> dim, BlockPos pos) {
        return dim + "@" + pos.asLong();
    }

    /*** Hooks. ****/

    public static void register() {
        DanceSongs.register();
        ServerTickEvents.END_SERVER_TICK.register(DanceManager::tick);
        // A disconnect clears the player's pad and cooldown entries and ends any run. The null
        // player makes end look the player up itself.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID id = handler.player.getUUID();
            ON_PAD.remove(id);
            LAST_START.remove(id);
            Session s = SESSIONS.get(id);
            if (s != null) {
                end(server, s, null);
            }
        });
    }

    /** True if {@code pos} is the pad half of a Dance Machine. */
    public static boolean isPad(Level level, BlockPos pos) {
        // Any other block, or the non-pad part of a machine, gives false.
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof DanceMachineBlock
                && state.getValue(DanceMachineBlock.PART) == DanceMachineBlock.Part.PAD;
    }

    /**
     * Falls back to NORTH when the block is no longer a Dance Machine, so callers still get a
     * direction after the machine is broken.
     */
    private static Direction facing(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof DanceMachineBlock
                ? state.getValue(DanceMachineBlock.FACING)
                : Direction.NORTH;
    }

    /**
     * The action runs only for a loaded position holding a DanceMachineBlockEntity; otherwise
     * nothing happens.
     */
    private static void machine(ServerLevel level, BlockPos pos, java.util.function.Consumer<DanceMachineBlockEntity> action) {
        if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof DanceMachineBlockEntity be) {
            action.accept(be);
        }
    }

    /** Centre of the block above the one the pad faces; used for the finish effects. */
    private static Vec3 screenPos(ServerLevel level, BlockPos pad) {
        // Example: a pad at (10, 64, 10) facing north gives (10, 64, 9), then (10, 65, 9), whose
        // centre is (10.5, 65.5, 9.5).
        Direction f = facing(level, pad);
        return Vec3.atCenterOf(pad.relative(f).above());
    }

    /**
     * Builds one Best per song and difficulty whose board on this machine has entries, from the
     * first entry of each board. Boards with no scores are left out, and the difficulty is sent as
     * its ordinal.
     */
    private static List<DanceMachineBlockEntity.Best> bests(ServerLevel level, BlockPos pos) {
        ArcadeScoresSavedData data = ArcadeScoresSavedData.get(level);
        List<DanceMachineBlockEntity.Best> out = new ArrayList<>();
        for (DanceSongs.Entry e : DanceSongs.all()) {
            for (DanceChart.Difficulty d : DanceChart.Difficulty.values()) {
                List<ScoreEntry> top = data.top(pos, DanceSongs.boardKey(e.song().id(), d));
                if (!top.isEmpty()) {
                    out.add(new DanceMachineBlockEntity.Best(
                            e.song().title(), d.ordinal(), top.get(0).name(), top.get(0).score()));
                }
            }
        }
        return out;
    }

    /*** Menu. ****/

    public static void open(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        if (!isPad(level, pos) || !ArcadeNetworking.inReach(player, pos)) {
            return;
        }
        // A player already in a run gets no menu.
        if (SESSIONS.containsKey(player.getUUID())) {
            return;
        }
        // Any owner here is another player, since the caller's own session was ruled out just
        // above.
        UUID owner = MACHINES.get(key(level.dimension(), pos));
        if (owner != null) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.dance.busy").withStyle(ChatFormatting.RED));
            return;
        }
        // A block entity still showing a run while no one owns the machine is reset to the idle
        // board.
        machine(level, pos, be -> {
            if (be.active()) {
                be.idle(bests(level, pos));
            }
        });

        if (DanceSongs.all().isEmpty()) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.dance.no_songs").withStyle(ChatFormatting.RED));
            return;
        }

        // The menu holds one SongInfo per song. Its level and step arrays are indexed by
        // difficulty ordinal, and a missing chart leaves 0 in both. tops holds only non-empty
        // boards, keyed "songId/difficultyKey".
        ArcadeScoresSavedData data = ArcadeScoresSavedData.get(level);
        List<DanceNetworking.SongInfo> songs = new ArrayList<>();
        java.util.Map<String, List<ScoreEntry>> tops = new java.util.HashMap<>();
        for (DanceSongs.Entry e : DanceSongs.all()) {
            DanceChart.Song s = e.song();
            int[] levels = new int[3];
            int[] steps = new int[3];
            for (DanceChart.Difficulty d : DanceChart.Difficulty.values()) {
                DanceChart.Chart c = s.chart(d);
                if (c == null) {
                    continue;
                }
                levels[d.ordinal()] = c.level();
                steps[d.ordinal()] = c.size();
                List<ScoreEntry> top = data.top(pos, DanceSongs.boardKey(s.id(), d));
                if (!top.isEmpty()) {
                    tops.put(s.id() + "/" + d.key(), top);
                }
            }
            // BPM and length are rounded for display; for example, a length of 95400 ms becomes 95
            // seconds.
            songs.add(new DanceNetworking.SongInfo(s.id(), s.title(), s.artist(),
                    (int) Math.round(s.bpm()), (int) Math.round(s.lengthMs() / 1000.0), levels, steps));
        }
        level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.5F, 1.8F);
        ServerPlayNetworking.send(player, new DanceNetworking.OpenPayload(pos.immutable(), songs, tops));
    }

    /*** Run. ****/

    private static void reply(ServerPlayer player, DanceNetworking.StartPayload p, int status) {
        ServerPlayNetworking.send(player,
                new DanceNetworking.StartedPayload(p.pos(), status, 0L, p.song(), p.difficulty(), ""));
    }

    public static void start(ServerPlayer player, DanceNetworking.StartPayload p) {
        ServerLevel level = player.level();
        BlockPos pos = p.pos();
        // The isLoaded check comes before isPad, so the block state is read only at loaded
        // positions.
        if (!level.isLoaded(pos) || !isPad(level, pos) || !ArcadeNetworking.inReach(player, pos)
                || SESSIONS.containsKey(player.getUUID())) {
            reply(player, p, 3);
            return;
        }
        if (MACHINES.containsKey(key(level.dimension(), pos))) {
            reply(player, p, 4);
            return;
        }
        DanceSongs.Entry entry = DanceSongs.get(p.song());
        // The difficulty index must be 0 to 2, and the song must have a chart at that difficulty.
        if (entry == null || p.difficulty() < 0 || p.difficulty() > 2
                || entry.song().chart(DanceChart.Difficulty.byIndex(p.difficulty())) == null) {
            reply(player, p, 5);
            return;
        }
        long now = System.currentTimeMillis();
        Long last = LAST_START.get(player.getUUID());
        // Cooldown on wall-clock time since the player's last accepted start.
        if (last != null && now - last < ArcadeEconomy.START_COOLDOWN_MS) {
            reply(player, p, 3);
            return;
        }

        boolean free = player.hasInfiniteMaterials();
        // Payment is the last check, so a request rejected for any other reason costs nothing.
        if (!free && !ArcadeNetworking.payPlay(player, ArcadeEconomy.DDR_COST)) {
            reply(player, p, 2);
            return;
        }

        long token;
        // Zero is the token in failure replies, so it is excluded and no failed reply can carry a
        // live session's token.
        do {
            token = RANDOM.nextLong();
        } while (token == 0);
        DanceChart.Difficulty d = DanceChart.Difficulty.byIndex(p.difficulty());
        Session s = new Session(player.getUUID(), level.dimension(), pos.immutable(), entry, d, token, now, free);
        // The session, the machine claim and the cooldown time are all recorded before anything is
        // sent to the client.
        SESSIONS.put(player.getUUID(), s);
        MACHINES.put(key(level.dimension(), pos), player.getUUID());
        LAST_START.put(player.getUUID(), now);
        if (!free) {
            // Only paid runs add to the jackpot.
            ArcadeJackpotSavedData.get(level.getServer()).add(4);
        }
        ArcadeProgress.onDanceStarted(player, free);

        putOnPad(player, level, pos);
        // The block entity receives the player's name, the song title, the difficulty ordinal, a
        // start tick ahead of the current game time, the song length and the BPM.
        machine(level, pos, be -> be.start(player.getPlainTextName(), entry.song().title(),
                d.ordinal(), level.getGameTime() + 60L, (long) entry.song().lengthMs(), entry.song().bpm()));
        level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.6F, 1.5F);

        // Success reply: status 1 for a free run, 0 for a paid one, with the real token and the
        // chart JSON.
        ServerPlayNetworking.send(player, new DanceNetworking.StartedPayload(pos,
                free ? 1 : 0,
                token, entry.song().id(), d.ordinal(), entry.json()));
    }

    /** Sink the player onto the pad block, feet square to the screen. */
    private static void putOnPad(ServerPlayer player, ServerLevel level, BlockPos pos) {
        Direction f = facing(level, pos);
        // Centre of the pad, 3/16 of a block above its base.
        Vec3 target = new Vec3(pos.getX() + 0.5, pos.getY() + 3.0 / 16.0, pos.getZ() + 0.5);
        // The teleport is skipped when the player is already within 0.05 blocks of the target
        // (0.0025 is 0.05 squared) and within one degree of the facing yaw.
        if (player.position().distanceToSqr(target) < 0.0025 && Math.abs(player.getYRot() - f.toYRot()) < 1.0F) {
            return;
        }
        // The player moves only if the bounding box fits at the target. Pitch is clamped to the
        // range -10 to 30, so looking down at 60 becomes 30.
        if (level.noCollision(player, player.getBoundingBox().move(target.subtract(player.position())))) {
            player.connection.teleport(target.x, target.y, target.z, f.toYRot(),
                    Math.max(-10.0F, Math.min(30.0F, player.getXRot())));
        }
    }

    /** The caller's live session if it names this token and machine, else null. */
    @Nullable
    private static Session live(ServerPlayer player, BlockPos pos, long token) {
        // Null for no session, a different token or a different pad.
        Session s = SESSIONS.get(player.getUUID());
        if (s == null || s.token != token || !s.pos.equals(pos)) {
            return null;
        }
        return s;
    }

    public static void step(ServerPlayer player, DanceNetworking.StepPayload p) {
        Session s = live(player, p.pos(), p.token());
        // Only lanes 0 to 3 are accepted.
        if (s == null || p.lane() < 0 || p.lane() >= 4) {
            return;
        }
        long now = System.currentTimeMillis();
        // A fixed one-second window that is reset lazily by the first step after it has run out.
        if (now - s.windowStartMs >= 1000) {
            s.windowStartMs = now;
            s.windowSteps = 0;
        }
        // A step over the limit is dropped completely: it does not count toward s.steps, swing a
        // hand or send effects.
        if (++s.windowSteps > ArcadeEconomy.DDR_MAX_STEPS_PER_SEC) {
            return;  // rate limit: at most 30 steps per second
        }
        s.steps++;
        s.lastStepMs = now;

        // Lane 0 swings the off hand. Lane 1 alternates, starting with the off hand when swings is
        // 0. Lanes 2 and 3 swing the main hand.
        boolean left = p.lane() == 0 || (p.lane() == 1 && (s.swings++ & 1) == 0);
        player.swing(left ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, false);
        ServerLevel level = player.level();
        // Client-reported values; clamp them before relaying to nearby players.
        int judge = Math.max(-1, Math.min(3, p.judge()));
        DanceNetworking.StepFxPayload fx = new DanceNetworking.StepFxPayload(s.pos, p.lane(), judge,
                Math.max(0, p.combo()), Math.max(0, Math.min(ArcadeEconomy.DDR_MAX_SCORE, p.score())),
                Math.max(0, Math.min(ArcadeEconomy.DDR_LIFE_MAX, p.life())));
        Vec3 c = Vec3.atCenterOf(s.pos);
        // Every player in this level within 48 blocks of the pad centre whose client accepts the
        // payload type gets the effect, the stepping player included.
        for (ServerPlayer other : level.players()) {
            if (other.distanceToSqr(c) < 48 * 48 && ServerPlayNetworking.canSend(other, DanceNetworking.StepFxPayload.TYPE)) {
                ServerPlayNetworking.send(other, fx);
            }
        }
    }

    /** Ends the player's run without scoring; false if none is running. */
    public static boolean quit(ServerPlayer player) {
        // Unlike abort, this needs no token or pad match.
        Session s = SESSIONS.get(player.getUUID());
        if (s == null) {
            return false;
        }
        end(player.level().getServer(), s, player);
        return true;
    }

    public static void abort(ServerPlayer player, DanceNetworking.AbortPayload p) {
        Session s = live(player, p.pos(), p.token());
        if (s != null) {
            end(player.level().getServer(), s, player);
        }
    }

    /*** Finish. ****/

    public static void submit(ServerPlayer player, DanceNetworking.SubmitPayload p) {
        Session s = live(player, p.pos(), p.token());
        if (s == null) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        // The session is ended before validation, so the machine is freed whatever the verdict. A
        // repeated submit with the same token then finds no session.
        end(server, s, player);

        ServerLevel level = server.getLevel(s.dimension);
        BlockPos pos = s.pos;
        DanceChart.Song song = s.entry.song();
        DanceChart.Chart chart = song.chart(s.difficulty);
        DanceRules.Tally t;
        String reason = null;

        // Measured from start, so it includes the lead-in.
        long elapsed = System.currentTimeMillis() - s.startMs;
        DanceRules.Verdict v = DanceRules.replay(chart, s.difficulty, p.results());
        int hits = DanceRules.hits(p.results());
        // Checks run in order and the first failure sets the reason: leaving the machine (other
        // dimension, pad gone, or more than 12 blocks from the pad centre), an invalid replay, too
        // fast, too slow, too few live steps, or uniform timing.
        if (level == null || !player.level().dimension().equals(s.dimension)
                || !isPad(level, pos) || player.distanceToSqr(Vec3.atCenterOf(pos)) > 12 * 12) {
            reason = "left the machine";
        } else if (!v.valid()) {
            reason = v.reason();
        } else if (elapsed < DanceRules.minElapsedMs(chart, p.results().length)) {
            reason = "finished too quickly (" + elapsed + " ms)";
        } else if (elapsed > DanceRules.maxElapsedMs(song)) {
            reason = "took too long (" + elapsed + " ms)";
        } else if (s.steps < Math.floor(hits * ArcadeEconomy.DDR_MIN_STEP_RATIO)) {
            reason = "only " + s.steps + " live steps for " + hits + " hits";
        } else if (DanceRules.uniformTiming(p.results())) {
            reason = "identical timing on every step";
        }
        // A rejected run is logged and answered with a failed result: score 0, grade -1, rank -1
        // and an empty board. No tickets are paid.
        if (reason != null) {
            MiniGamesArcade.LOGGER.warn("Rejected Dance Dash run from {} on {} [{}]: {}",
                    player.getPlainTextName(), song.id(), s.difficulty.key(), reason);
            ServerPlayNetworking.send(player, new DanceNetworking.ResultPayload(
                    pos, false, 0, -1, 0, 0, -1, false, List.of()));
            return;
        }
        // The tally is read only after the replay has been accepted.
        t = v.tally();

        int score = t.score();
        int grade = t.gradeIndex();
        boolean failed = t.failed;
        boolean fc = t.fullCombo();
        int d = s.difficulty.ordinal();

        int tickets = ArcadeEconomy.ddrTickets(d, grade, fc, failed);
        if (tickets > 0) {
            ArcadeNetworking.giveTickets(player, tickets);
        }
        int jackpot = 0;
        // The jackpot needs both a paid run and a qualifying tier. Its amount is added to tickets
        // when reporting progress.
        if (!s.free && ArcadeEconomy.ddrJackpotTier(d, grade, failed)) {
            jackpot = ArcadeNetworking.claimJackpot(player, "dance_dash", "minigamesarcade.game.dance_dash");
        }
        // An unfailed grade 0 gets a bonus: JACKPOT if it also reaches the jackpot tier, otherwise
        // TOP_TIER.
        if (!failed && grade == 0) {
            GambaCompat.bonus(player, ArcadeEconomy.ddrJackpotTier(d, grade, failed)
                            ? GambaCompat.Occasion.JACKPOT : GambaCompat.Occasion.TOP_TIER,
                    s.free, Component.translatable("minigamesarcade.game.dance_dash"));
        }

        String name = player.getPlainTextName();
        String board = DanceSongs.boardKey(song.id(), s.difficulty);
        ArcadeScoresSavedData data = ArcadeScoresSavedData.get(level);
        // A zero score is not submitted and gets rank -1; rank 0 later triggers the high-score
        // message.
        int rank = score > 0 ? data.submit(pos, board, name, score) : -1;
        if (score > 0) {
            ArcadeGlobalScoresSavedData.get(server).submit("dance_dash", name, score, level);
        }
        // For example, grade 0 is stored as 100 and grade 3 as 97. Failed runs are not recorded.
        if (!failed && grade >= 0) {
            // Cross-machine "best grade" record: lower grade index is better, so store the inverse.
            ArcadePlayerBestsSavedData.get(server).record(name, "dance_dash.grade." + d, 100 - grade);
        }
        // Read after the submit, so the board includes this run.
        List<ScoreEntry> top = data.top(pos, board);
        // end already set the board to idle; finish then shows this result with the refreshed
        // bests.
        machine(level, pos, be -> be.finish(name, song.title(), d, score, grade, bests(level, pos)));

        // All-perfect counts only on HARD; the reward reported is tickets plus jackpot.
        ArcadeProgress.onDanceFinished(player, t.cleared(), fc,
                t.allPerfect() && s.difficulty == DanceChart.Difficulty.HARD, tickets + jackpot);

        Vec3 at = screenPos(level, pos);
        if (failed) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 0.9F, 0.6F);
        } else {
            // Grade index 0 or 1 plays the level-up sound. A full combo gets 30 totem particles,
            // and other clears get 10 happy-villager particles.
            level.playSound(null, at.x, at.y, at.z,
                    grade <= 1 ? SoundEvents.PLAYER_LEVELUP : SoundEvents.NOTE_BLOCK_CHIME.value(),
                    SoundSource.BLOCKS, 0.8F, 1.2F);
            level.sendParticles(fc ? ParticleTypes.TOTEM_OF_UNDYING : ParticleTypes.HAPPY_VILLAGER,
                    at.x, at.y + 0.6, at.z, fc ? 30 : 10, 0.4, 0.4, 0.4, 0.2);
        }

        String gradeText = DanceRules.grade(grade);
        player.sendSystemMessage(Component.translatable("minigamesarcade.dance.final",
                song.title(), Component.translatable("minigamesarcade.dance.diff." + s.difficulty.key()),
                gradeText, score, t.maxCombo, tickets).withStyle(failed ? ChatFormatting.GRAY : ChatFormatting.GOLD));
        if (rank == 0) {
            player.sendSystemMessage(Component.translatable("minigamesarcade.dance.high_score").withStyle(ChatFormatting.AQUA));
        }

        ServerPlayNetworking.send(player, new DanceNetworking.ResultPayload(
                pos, true, score, grade, tickets, jackpot, rank, fc, top));
    }

    /** Tear a session down and hand the machine back. {@code player} may be null (log out). */
    private static void end(MinecraftServer server, Session s, @Nullable ServerPlayer player) {
        // Both maps are cleared first, so the player and the machine are free even if the lookups
        // below find nothing.
        SESSIONS.remove(s.player);
        MACHINES.remove(key(s.dimension, s.pos));
        ServerPlayer p = player != null ? player : server.getPlayerList().getPlayer(s.player);
        if (p != null && s.bobbing) {
            p.setShiftKeyDown(false);
        }
        // The flag is reset even when the player is offline and their sneak could not be released.
        s.bobbing = false;
        ServerLevel level = server.getLevel(s.dimension);
        if (level != null) {
            machine(level, s.pos, be -> be.idle(bests(level, s.pos)));
        }
    }

    /*** Server tick. ****/

    private static void tick(MinecraftServer server) {
        serverTicks++;

        // Stepping onto a pad opens the menu; staying on it doesn't open it again.
        if (serverTicks % 4 == 0) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player.isSpectator()) {
                    continue;
                }
                BlockPos at = player.blockPosition();
                ServerLevel level = player.level();
                if (!player.onGround() || !level.isLoaded(at) || !isPad(level, at)) {
                    continue;
                }
                // The current tick is stored on every scan, and the previous sighting comes back
                // from put.
                Long last = ON_PAD.put(player.getUUID(), serverTicks);
                // && binds tighter than ||. A player seen on the last two scans, sneaking, or in a
                // run is skipped. Example: seen at tick 100 and again at 104 gives 4 <= 8, so no
                // menu. Stepping off and back on at 112 gives 12 > 8, so the menu opens.
                if (last != null && serverTicks - last <= 8 || player.isShiftKeyDown()
                        || SESSIONS.containsKey(player.getUUID())) {
                    continue;
                }
                open(player, at);
            }
        }

        if (SESSIONS.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Iterates over a copy because end removes entries from SESSIONS.
        for (Session s : SESSIONS.values().toArray(new Session[0])) {
            ServerPlayer player = server.getPlayerList().getPlayer(s.player);
            ServerLevel level = server.getLevel(s.dimension);
            // A run ends when the player is offline, the level or pad is gone, it is more than 5
            // seconds past the song's maximum time, or the player is in another dimension or more
            // than 12 blocks away.
            if (player == null || level == null || !isPad(level, s.pos)
                    || now - s.startMs > DanceRules.maxElapsedMs(s.entry.song()) + 5_000
                    || !player.level().dimension().equals(s.dimension)
                    || player.distanceToSqr(Vec3.atCenterOf(s.pos)) > 12 * 12) {
                end(server, s, player);
                continue;
            }
            // While the player keeps stepping, bob them on the beat by toggling sneak.
            long songMs = now - s.startMs - ArcadeEconomy.DDR_LEAD_IN_MS;
            // Dancing means past the lead-in with a step in the last 1500 ms.
            boolean dancing = songMs >= 0 && now - s.lastStepMs < 1500;
            boolean down = false;
            if (dancing) {
                // The player is down for the first 35% of each beat. With a 500 ms beat, songMs
                // 1100 gives 2.2 beats, fraction 0.2, so down; 1300 gives fraction 0.6, so up.
                double beats = (double) songMs / s.entry.song().beatMs();
                down = (beats - Math.floor(beats)) < 0.35;
            }
            // Sneak is changed only when the state flips, not on every tick.
            if (down != s.bobbing) {
                s.bobbing = down;
                player.setShiftKeyDown(down);
            }
        }
    }
}
