package com.example.arcade;

import com.example.block.AirHockeyBlock;
import com.example.block.entity.AirHockeyBlockEntity;
import com.example.network.ArcadeNetworking;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Owns every live air-hockey match on the server: reads the humans' aim, runs
 * {@link AirHockeySim}, detects goals, plays the sounds, and streams the table
 * back to the clients that are close enough to see it.
 *
 * <p>The rules of hockey live in {@link AirHockeySim}, the geometry in
 * {@link AirHockeyBlock}, and the ladders and rewards in {@link ArcadeEconomy}.
 *
 * <p>Matches live here rather than in {@code BlockEntity} fields; only the
 * presentation mirror ({@link AirHockeyBlockEntity}) holds the table's display state.
 */
public final class AirHockeyManager {

    /** How far from the table we keep sending it. */
    private static final double WATCH_RANGE = 40.0;

    /**
     * Draws the CPU's aim noise and shot choice.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Passed to the face-off at the start of play.
     */
    private static final Random SIM_RANDOM = new Random();

    /** Live matches by {@code dimension@anchor}. Not saved. */
    private static final Map<String, Match> MATCHES = new HashMap<>();

    /** Which table each seated player belongs to. */
    private static final Map<UUID, String> SEATS = new HashMap<>();

    /**
     * Scheduled follow-ups (goal-horn echo, result jingle). Run on the server
     * thread in {@link #tick}.
     */
    private record Task(long due, net.minecraft.resources.ResourceKey<Level> dimension, Consumer<ServerLevel> action) {}

    private static final java.util.List<Task> TASKS = new java.util.ArrayList<>();

    /**
     * Counts END_SERVER_TICK calls, not any level's game time. Task due times are measured against
     * this counter, while phaseEnd uses level game time.
     */
    private static long serverTicks;

    private AirHockeyManager() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(AirHockeyManager::tick);
    }

    /* =======================================================================
     * One live game.
     * ======================================================================= */

    private static final class Match {
        final net.minecraft.resources.ResourceKey<Level> dimension;
        final BlockPos pos;
        final net.minecraft.core.Direction facing;

        /** Red then blue. A slot is null until someone takes it. */
        final UUID[] players = new UUID[2];
        /**
         * Empty until seated; syncSeats sends the CPU's name instead for the CPU side.
         */
        final String[] names = {"", ""};
        /**
         * free marks a seat that paid nothing; it stays set and later bars the jackpot claim. paid
         * is true only while a fee is held and refund clears it.
         */
        final boolean[] free = new boolean[2];
        final boolean[] paid = new boolean[2];

        /** Which side the CPU plays, or {@code -1} for human-vs-human. */
        int cpuSide = -1;
        int difficulty;

        /* 1 waiting, 2 countdown, 3 play, 4 after a goal, 5 result. */
        int phase = 1;
        /**
         * A deadline in level game time: the join wait in phase 1, the countdown in 2, the goal
         * pause in 4 and the result hold in 5. It is unused in phase 3.
         */
        long phaseEnd;

        final AirHockeySim sim = new AirHockeySim(ArcadeEconomy.AIRHOCKEY_PHYSICS);
        final int[] score = new int[2];

        /* Mallet targets per side, and what the CPU last saw of the puck. */
        final double[] tx = new double[2];
        final double[] tz = new double[2];
        double seenX, seenZ, seenVX, seenVZ;
        /**
         * Far in the past, so the CPU samples the puck on its first tick, provided reactionTicks
         * is at most 1000.
         */
        long seenAt = -1000;
        double noise;
        double shot;

        /**
         * -1 matches no half, so the first rally tick starts the stall count at 0.
         */
        int stallSide = -1;
        int stallTicks;

        /** Ticks of play, for the time limit and sudden death. */
        int playTicks;
        boolean suddenDeath;

        /** Side that gets the next serve after a goal. */
        int nextServe = -1;

        /** Per-sound rate limits, so a slap-fest is not one long buzz. */
        long lastWallSound;
        long lastHitSound;

        Match(net.minecraft.resources.ResourceKey<Level> dimension, BlockPos pos, net.minecraft.core.Direction facing) {
            this.dimension = dimension;
            this.pos = pos;
            this.facing = facing;
            for (int s = 0; s < 2; s++) {
                tx[s] = 0;
                tz[s] = AirHockeySim.home(s);
            }
        }

        boolean human(int side) {
            return players[side] != null;
        }

        int sideOf(UUID id) {
            if (id.equals(players[0])) return 0;
            if (id.equals(players[1])) return 1;
            return -1;
        }

        boolean vsCpu() {
            return cpuSide >= 0;
        }
    }

    /* =======================================================================
     * Sound.
     * ======================================================================= */

    /** Table coordinates turned into a world position. */
    private static net.minecraft.world.phys.Vec3 world(Match m, double x, double y, double z) {
        return AirHockeyBlock.toWorld(m.pos, m.facing, x, y, z);
    }

    /** Played AT the table, for everyone in earshot. */
    private static void sound(ServerLevel level, net.minecraft.world.phys.Vec3 at,
                              net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, net.minecraft.sounds.SoundSource.BLOCKS, volume, pitch);
    }

    private static void schedule(ServerLevel level, int delayTicks, Consumer<ServerLevel> action) {
        TASKS.add(new Task(serverTicks + delayTicks, level.dimension(), action));
    }

    /* =======================================================================
     * Seats, money, reach.
     * ======================================================================= */

    /** A side's name, coloured to match its mallet. */
    private static net.minecraft.network.chat.Component sideName(int side) {
        return net.minecraft.network.chat.Component
                .translatable(side == 0 ? "minigamesarcade.air_hockey.red" : "minigamesarcade.air_hockey.blue")
                .withStyle(side == 0 ? net.minecraft.ChatFormatting.RED : net.minecraft.ChatFormatting.BLUE);
    }

    /** A difficulty's name. */
    private static net.minecraft.network.chat.Component difficultyName(int d) {
        return net.minecraft.network.chat.Component.translatable("minigamesarcade.air_hockey.difficulty." + d);
    }

    private static String cpuName(int d) {
        return net.minecraft.network.chat.Component
                .translatable("minigamesarcade.air_hockey.cpu", difficultyName(d)).getString();
    }

    private static String key(net.minecraft.resources.ResourceKey<Level> dim, BlockPos pos) {
        // The same key indexes MATCHES and the values in SEATS.
        return dim + "@" + pos.asLong();
    }

    private static @Nullable AirHockeyBlockEntity table(ServerLevel level, BlockPos pos) {
        // An unloaded chunk counts as no table. The tick then unwinds the match exactly as if the
        // table were broken, so unloading the table's chunk ends the game.
        return level.isLoaded(pos) && level.getBlockEntity(pos) instanceof AirHockeyBlockEntity be ? be : null;
    }

    private static net.minecraft.core.Direction facing(ServerLevel level, BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        // Falls back to north if the block is no longer an air-hockey table.
        return state.getBlock() instanceof AirHockeyBlock
                ? state.getValue(AirHockeyBlock.FACING) : net.minecraft.core.Direction.NORTH;
    }

    /* =======================================================================
     * Entry.
     * ======================================================================= */

    /**
     * A player used a table. Clears a finished result, then decides, in order:
     * sneak-set-difficulty, start-waiting, start-against-the-CPU,
     * take-the-open-seat, or show the score / busy notice.
     */
    public static void use(ServerPlayer player, BlockPos master, int side, boolean sneaking) {
        ServerLevel level = player.level();
        AirHockeyBlockEntity be = table(level, master);
        if (be == null || !ArcadeNetworking.inReach(player, master)) {
            return;
        }
        String key = key(level.dimension(), master);
        @Nullable
        Match m = MATCHES.get(key);
        // A table showing a result is cleared first, so this click can start a fresh game.
        if (m != null && m.phase == 5) {
            end(level, m, be);
            m = null;
        }
        UUID id = player.getUUID();

        /* Sneaking sets the difficulty: before a game it sets the CPU you
         * start; while you wait in your own seat it changes the CPU you will face. */
        if (sneaking && (m == null || (m.phase == 1 && m.sideOf(id) >= 0))) {
            // Cycles through the levels, so with 3 levels, 2 goes back to 0.
            int d = ((m != null ? m.difficulty : be.difficulty()) + 1) % ArcadeEconomy.AIRHOCKEY_AI.length;
            be.setDifficulty(d);
            if (m != null)
                m.difficulty = d;
            level.playSound(null, master, net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(),
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.5f, 1.2f + d * 0.2f);
            player.sendOverlayMessage(net.minecraft.network.chat.Component
                    .translatable("minigamesarcade.air_hockey.difficulty_set", difficultyName(d))
                    .withStyle(net.minecraft.ChatFormatting.AQUA));
            return;
        }

        /* One seat at a time. */
        @Nullable
        String seat = SEATS.get(id);
        // Clicking your own table again passes this check.
        if (seat != null && !seat.equals(key)) {
            player.sendOverlayMessage(net.minecraft.network.chat.Component
                    .translatable("minigamesarcade.air_hockey.finish_first").withStyle(net.minecraft.ChatFormatting.YELLOW));
            return;
        }

        if (m == null) {
            /* Empty table: this is your game, and you get to wait for someone. */
            if (!pay(player)) return;
            // immutable so the stored anchor cannot change if the caller's position is mutable.
            m = new Match(level.dimension(), master.immutable(), facing(level, master));
            m.difficulty = be.difficulty();
            seat(m, side, player);
            m.phase = 1;
            m.phaseEnd = level.getGameTime() + ArcadeEconomy.AIRHOCKEY_JOIN_WAIT_TICKS;
            MATCHES.put(key, m);
            syncSeats(be, m);
            level.playSound(null, master, net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.7f, 1.4f);
            player.sendSystemMessage(net.minecraft.network.chat.Component
                    .translatable("minigamesarcade.air_hockey.waiting", sideName(side),
                            8, difficultyName(m.difficulty))
                    .withStyle(net.minecraft.ChatFormatting.GREEN));
            return;
        }

        int mine = m.sideOf(id);
        if (m.phase == 1) {
            if (mine >= 0) {
                /* You are waiting on your own game: that is the CPU button,
                 * and it costs nothing. */
                startCpu(level, m, be);
                return;
            }
            /* Take whichever seat is open — the host's side is a suggestion. */
            int open = m.human(0) ? 1 : 0;
            if (!pay(player)) return;
            seat(m, open, player);
            if (open != side) {
                player.sendOverlayMessage(net.minecraft.network.chat.Component
                        .translatable("minigamesarcade.air_hockey.other_end", sideName(open))
                        .withStyle(net.minecraft.ChatFormatting.YELLOW));
            }
            startMatch(level, m, be);
            return;
        }

        if (mine >= 0) {
            /* Mid-game right-click just shows the score. */
            player.sendOverlayMessage(net.minecraft.network.chat.Component
                    .translatable("minigamesarcade.air_hockey.score_hud", m.score[0], m.score[1])
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
            return;
        }
        /* Someone else's game is running. */
        player.sendOverlayMessage(net.minecraft.network.chat.Component
                .translatable("minigamesarcade.air_hockey.busy").withStyle(net.minecraft.ChatFormatting.RED));
    }

    private static boolean pay(ServerPlayer player) {
        // Players with infinite materials are never charged, so they are never refunded either.
        boolean free = player.hasInfiniteMaterials();
        if (!free && !ArcadeNetworking.payPlay(player, ArcadeEconomy.AIRHOCKEY_COST)) {
            player.sendOverlayMessage(net.minecraft.network.chat.Component
                            .translatable("minigamesarcade.coin.need", ArcadeEconomy.AIRHOCKEY_COST)
                            .withStyle(net.minecraft.ChatFormatting.RED));
            return false;
        }
        return true;
    }

    private static void seat(Match m, int side, ServerPlayer player) {
        boolean free = player.hasInfiniteMaterials();
        m.players[side] = player.getUUID();
        m.names[side] = player.getPlainTextName();
        m.free[side] = free;
        m.paid[side] = !free;
        SEATS.put(player.getUUID(), key(m.dimension, m.pos));
        ArcadeProgress.onAirHockeyJoined(player, free);
        if (net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(player,
                com.example.network.AirHockeyNetworking.SeatPayload.TYPE)) {
            net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player,
                    new com.example.network.AirHockeyNetworking.SeatPayload(m.pos, side));
        }
    }

    /** Gets a player back out. Needs the server: the player may have logged off. */
    private static void unseat(MinecraftServer server, Match m, int side) {
        @Nullable
        UUID id = m.players[side];
        // Skips the CPU side and any player whose seat entry now points at another table, so a
        // player who has already moved on stays bound there.
        if (id == null || !key(m.dimension, m.pos).equals(SEATS.get(id)))
            return;
        SEATS.remove(id);
        @Nullable
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p != null && net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(p,
                com.example.network.AirHockeyNetworking.SeatPayload.TYPE)) {
            net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(p,
                    new com.example.network.AirHockeyNetworking.SeatPayload(m.pos, -1));
        }
    }

    private static void syncSeats(AirHockeyBlockEntity be, Match m) {
        String a = m.cpuSide == 0 ? cpuName(m.difficulty) : m.names[0];
        String b = m.cpuSide == 1 ? cpuName(m.difficulty) : m.names[1];
        be.setMatch(m.phase, a, m.players[0] == null ? "" : m.players[0].toString(),
                b, m.players[1] == null ? "" : m.players[1].toString(), m.cpuSide, m.phaseEnd);
    }

    private static void startCpu(ServerLevel level, Match m, AirHockeyBlockEntity be) {
        // The CPU takes whichever side the host is not on.
        m.cpuSide = m.human(0) ? 1 : 0;
        startMatch(level, m, be);
    }

    private static void startMatch(ServerLevel level, Match m, AirHockeyBlockEntity be) {
        m.phase = 2;
        m.phaseEnd = level.getGameTime() + ArcadeEconomy.AIRHOCKEY_COUNTDOWN_TICKS;
        m.score[0] = 0;
        m.score[1] = 0;
        m.sim.resetMallets();
        m.sim.serve(0);
        // pz set to 0 after the serve keeps the puck on the centre line through the countdown; the
        // face-off launches it when play begins.
        m.sim.pz = 0;
        syncSeats(be, m);
        net.minecraft.world.phys.Vec3 c = world(m, 0, 0.1, 0);
        for (int s = 0; s < 2; s++) {
            @Nullable
            ServerPlayer p = m.human(s) ? level.getServer().getPlayerList().getPlayer(m.players[s]) : null;
            if (p != null) {
                com.example.arcade.ArcadeProgress.award(p, "face_off", "played");
                net.minecraft.network.chat.Component vs = m.vsCpu()
                        ? net.minecraft.network.chat.Component.literal(cpuName(m.difficulty))
                        : net.minecraft.network.chat.Component.literal(m.names[1 - s]);
                p.sendSystemMessage(net.minecraft.network.chat.Component
                        .translatable("minigamesarcade.air_hockey.start", sideName(s), vs,
                                ArcadeEconomy.AIRHOCKEY_WIN_SCORE)
                        .withStyle(net.minecraft.ChatFormatting.AQUA));
            }
        }
        sound(level, c, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_PLING.value(), 1f, 1f);
    }

    /* =======================================================================
     * Tick.
     * ======================================================================= */

    private static void tick(MinecraftServer server) {
        // Increment before checking, so a task scheduled with delay d runs d ticks after the call
        // that queued it.
        serverTicks++;
        if (!TASKS.isEmpty()) {
            // Collect the due tasks first and run them afterwards, so an action that schedules
            // another task does not change TASKS while it is being iterated.
            java.util.List<Task> due = new java.util.ArrayList<>();
            java.util.Iterator<Task> it = TASKS.iterator();
            while (it.hasNext()) {
                Task t = it.next();
                if (t.due() <= serverTicks) {
                    due.add(t);
                    it.remove();
                }
            }
            for (Task t : due) {
                ServerLevel level = server.getLevel(t.dimension());
                if (level != null)
                    t.action().accept(level);
            }
        }
        if (MATCHES.isEmpty())
            return;
        // Iterate a copy, because leave, end and the broken-table branch remove entries from
        // MATCHES during this loop.
        for (Match m : MATCHES.values().toArray(new Match[0])) {
            @Nullable
            ServerLevel level = server.getLevel(m.dimension);
            @Nullable
            AirHockeyBlockEntity be = level == null ? null : table(level, m.pos);
            if (level == null || be == null) {
                /* Table broken or world gone: unwind whoever is bound to it. */
                boolean started = m.phase == 3 || m.phase == 4;
                for (int s = 0; s < 2; s++) {
                    if (!started && m.phase != 5)
                        refund(server, m, s);
                    unseat(server, m, s);
                }
                MATCHES.remove(key(m.dimension, m.pos));
                continue;
            }
            // Seats are already released by the time of the result, so players may walk off then.
            // A false return means leave has already removed the match or moved it to the result,
            // so this tick does nothing more with it.
            if (m.phase != 5 && !checkPlayers(server, level, m, be))
                continue;
            long now = level.getGameTime();
            switch (m.phase) {
                case 1 -> {
                    if (now >= m.phaseEnd)
                        startCpu(level, m, be);
                }
                case 2 -> {
                    /* Mallets are free during the countdown, just not the puck. */
                    moveMallets(level, m, false);
                    long left = m.phaseEnd - now;
                    net.minecraft.world.phys.Vec3 c = world(m, 0, 0.1, 0);
                    // Once a second during the countdown, on ticks where the remainder is a whole
                    // multiple of 20.
                    if (left > 0 && left % 20 == 0) {
                        sound(level, c, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_PLING.value(), 0.9f, 1f);
                    }
                    if (left <= 0) {
                        m.phase = 3;
                        /* Pay into the world's jackpot, only for seats that really paid. */
                        for (int s = 0; s < 2; s++)
                            if (m.paid[s])
                                ArcadeJackpotSavedData.get(server).add(4);
                        m.sim.faceOff(SIM_RANDOM);
                        be.setPhase(3, 0);
                        sound(level, c, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_PLING.value(), 1f, 2f);
                        sound(level, c, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BELL.value(), 0.8f, 1.5f);
                    }
                }
                case 3 -> play(server, level, m, be, now);
                case 4 -> {
                    moveMallets(level, m, false);
                    if (now >= m.phaseEnd) {
                        // Falls back to side 0 when no goal has set nextServe.
                        m.sim.serve(m.nextServe < 0 ? 0 : m.nextServe);
                        m.stallTicks = 0;
                        m.phase = 3;
                        be.setPhase(3, 0);
                        sound(level, world(m, m.sim.px, 0.1, m.sim.pz), net.minecraft.sounds.SoundEvents.NOTE_BLOCK_HAT.value(), 0.8f, 1f);
                    }
                }
                case 5 -> {
                    if (now >= m.phaseEnd)
                        end(level, m, be);
                }
                default -> {
                }
            }
            // Phases 1 and 5 send no snapshots. A match that reaches its result this tick is not
            // broadcast.
            if (m.phase == 3 || m.phase == 2
                    || m.phase == 4) {
                broadcast(level, m);
            }
        }
    }

    /**
     * Is everyone still at the table? Ends the game for a player who has logged
     * off, changed dimension, started spectating or walked more than six blocks
     * away. Returns whether the match survived for another tick.
     */
    private static boolean checkPlayers(MinecraftServer server, ServerLevel level, Match m, AirHockeyBlockEntity be) {
        net.minecraft.world.phys.Vec3 c = world(m, 0, 0, 0);
        for (int s = 0; s < 2; s++) {
            if (m.human(s)) {
                @Nullable
                ServerPlayer p = server.getPlayerList().getPlayer(m.players[s]);
                boolean gone = p == null || p.level() != level || p.isSpectator()
                        || p.distanceToSqr(c) > ArcadeEconomy.AIRHOCKEY_LEASH * ArcadeEconomy.AIRHOCKEY_LEASH;
                if (gone) {
                    if (p != null)
                        p.sendSystemMessage(net.minecraft.network.chat.Component
                                .translatable("minigamesarcade.air_hockey.walked_away")
                                .withStyle(net.minecraft.ChatFormatting.YELLOW));
                    leave(server, level, m, be, s);
                    // Handles one departure per tick; after leave, the match is no longer in play.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A voluntary quit — the seated player chose to push away from the table.
     *
     * @return {@code true} if the player had a seat entry, which is now cleared
     */
    public static boolean quit(ServerPlayer player) {
        @Nullable
        String seat = SEATS.get(player.getUUID());
        if (seat == null)
            return false;
        @Nullable
        Match m = MATCHES.get(seat);
        MinecraftServer server = player.level().getServer();
        @Nullable
        ServerLevel level = m == null ? null : server.getLevel(m.dimension);
        @Nullable
        AirHockeyBlockEntity be = level == null ? null : table(level, m.pos);
        // With no table, the client is told it is unseated, using the zero position.
        if (m == null || be == null) {
            /* Table gone: just drop the entry and tell the client it is unseated. */
            SEATS.remove(player.getUUID());
            if (net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(player,
                    com.example.network.AirHockeyNetworking.SeatPayload.TYPE))
                net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player,
                        new com.example.network.AirHockeyNetworking.SeatPayload(net.minecraft.core.BlockPos.ZERO, -1));
            return true;
        }
        int side = m.sideOf(player.getUUID());
        // A seat entry that this match no longer lists is simply dropped.
        if (side < 0) {
            SEATS.remove(player.getUUID());
            return true;
        }
        // Quitting at the result just tears the table down early.
        if (m.phase == 5)
            end(level, m, be);
        else
            leave(server, level, m, be, side);
        return true;
    }

    /**
     * Unwind someone who left. A match that had started is won by the other
     * side as a forfeit; one still being set up is refunded and cleared.
     */
    private static void leave(MinecraftServer server, ServerLevel level, Match m, AirHockeyBlockEntity be, int side) {
        if (m.phase == 1 || m.phase == 2) {
            for (int s = 0; s < 2; s++) {
                refund(server, m, s);
                unseat(server, m, s);
            }
            MATCHES.remove(key(m.dimension, m.pos));
            be.idle(ArcadeScoresSavedData.get(level).top(m.pos, "air_hockey"));
            return;
        }
        /* Mid-rally or at a result: the other side wins by forfeit. */
        finish(server, level, m, be, 1 - side, true);
    }

    /** Return the entry fee of a game that never produced a result. */
    private static void refund(MinecraftServer server, Match m, int side) {
        if (!m.paid[side] || m.players[side] == null)
            return;
        // Cleared before returning the fee, so a second refund for the same seat does nothing. The
        // tokens go back only if the player is online, but the seat is marked unpaid either way.
        m.paid[side] = false;
        @Nullable
        ServerPlayer p = server.getPlayerList().getPlayer(m.players[side]);
        if (p != null) {
            ArcadeNetworking.refundTokens(p, ArcadeEconomy.AIRHOCKEY_COST);
            p.sendSystemMessage(net.minecraft.network.chat.Component.translatable("minigamesarcade.air_hockey.refund", ArcadeEconomy.AIRHOCKEY_COST)
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
    }

    /* =======================================================================
     * Mallets.
     * ======================================================================= */

    /**
     * Where a player's gaze meets the table deck, in table coordinates.
     *
     * @return {@code [across, along]}, or {@code null} if the player is not
     *         looking down at the deck within reach
     */
    private static double @Nullable [] aim(ServerPlayer p, Match m) {
        net.minecraft.world.phys.Vec3 eye = p.getEyePosition();
        net.minecraft.world.phys.Vec3 look = p.getViewVector(1);
        // The deck plane sits 0.75 above the block's base, plus 0.02.
        double planeY = m.pos.getY() + 0.75 + 0.02;
        // Rejects level or upward gaze. This also keeps the division below away from a near-zero
        // look.y.
        if (look.y > -0.02)
            return null; // Looking level or up: not aiming at the table.
        double t = (planeY - eye.y) / look.y;
        // The view vector has unit length, so t is the distance along the gaze. A hit more than 12
        // blocks away, or behind the eye, is ignored.
        if (t < 0 || t > 12)
            return null;
        net.minecraft.world.phys.Vec3 c = AirHockeyBlock.centre(m.pos, m.facing);
        double hx = eye.x + look.x * t - c.x;
        double hz = eye.z + look.z * t - c.z;
        /* Horizontal displacement → in-world (across, along). */
        net.minecraft.core.Direction f = m.facing;
        net.minecraft.core.Direction r = f.getClockWise();
        // Project onto the table's right (clockwise of facing) and forward axes. Facing north, the
        // right axis is east, so across = hx and along = -hz.
        double across = hx * r.getStepX() + hz * r.getStepZ();
        double along = hx * f.getStepX() + hz * f.getStepZ();
        return new double[] { across, along };
    }

    /**
     * Where each mallet is heading this tick. A human's is the point their gaze
     * crosses; the CPU's comes from what it last saw of the puck, refreshed
     * after its reaction delay, with some aim error.
     *
     * @return the side that scored during this step, or a negative value
     */
    private static int moveMallets(ServerLevel level, Match m, boolean live) {
        double[] max = new double[2];
        for (int s = 0; s < 2; s++) {
            if (m.human(s)) {
                @Nullable
                ServerPlayer p = level.getServer().getPlayerList().getPlayer(m.players[s]);
                double[] a = p == null ? null : aim(p, m);
                if (a != null) {
                    m.tx[s] = a[0];
                    m.tz[s] = a[1];
                }
                /* Not aiming (no player / looking away): the mallet keeps
                 * heading for its last target. */
                max[s] = ArcadeEconomy.AIRHOCKEY_PLAYER_MALLET_SPEED;
            } else {
                // Clamped so any stored difficulty indexes AIRHOCKEY_AI.
                AirHockeySim.AiParams ai = ArcadeEconomy.AIRHOCKEY_AI[Math.max(0,
                        Math.min(ArcadeEconomy.AIRHOCKEY_AI.length - 1, m.difficulty))];
                long now = level.getGameTime();
                // The CPU re-reads the puck only every reactionTicks and chases that stale
                // snapshot in between. The aim noise is re-rolled at each sample. shot is
                // re-rolled only when pz times sign(s) is zero or negative; otherwise the last
                // value is kept.
                if (now - m.seenAt >= ai.reactionTicks()) {
                    m.seenX = m.sim.px;
                    m.seenZ = m.sim.pz;
                    m.seenVX = m.sim.vx;
                    m.seenVZ = m.sim.vz;
                    m.seenAt = now;
                    m.noise = RANDOM.nextGaussian() * ai.aimError();
                    if (m.sim.pz * AirHockeySim.sign(s) <= 0)
                        m.shot = RANDOM.nextDouble();
                }
                // Outside live play (countdown and goal pause) the CPU simply returns to its home
                // spot on the centre line.
                double[] t = live
                        ? AirHockeySim.aiTarget(s, ai, m.seenX, m.seenZ, m.seenVX, m.seenVZ,
                                m.sim.mx[s], m.sim.mz[s], m.noise, m.shot)
                        : new double[] { 0, AirHockeySim.home(s) };
                m.tx[s] = t[0];
                m.tz[s] = t[1];
                max[s] = ai.maxSpeed();
            }
        }
        // The scoring side returned here is ignored by callers that pass live as false.
        return m.sim.step(m.tx, m.tz, max, live);
    }

    /* =======================================================================
     * Rally.
     * ======================================================================= */

    private static void play(MinecraftServer server, ServerLevel level, Match m, AirHockeyBlockEntity be, long now) {
        int scored = moveMallets(level, m, true);
        AirHockeySim sim = m.sim;

        /* Hit and wall sounds at the puck; hits get louder the harder they land. */
        net.minecraft.world.phys.Vec3 at = world(m, sim.px, 0.05, sim.pz);
        // At most one hit sound every 2 ticks; the wall sound below has the same limit.
        if (sim.malletHits > 0 && now - m.lastHitSound >= 2) {
            m.lastHitSound = now;
            // k runs from 0 to 1 with hit speed. A hit at half the top puck speed gives k = 0.5,
            // so the drum plays at volume 0.6 and pitch 1.75.
            float k = (float) Math.min(1, sim.hitStrength / ArcadeEconomy.AIRHOCKEY_PHYSICS.maxPuckSpeed());
            sound(level, at, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.35f + 0.5f * k, 1.6f + 0.3f * k);
            sound(level, at, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_HAT.value(), 0.3f + 0.4f * k, 2f);
            if (k > 0.8f) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT,
                        at.x, at.y, at.z, 4, 0.05, 0.02, 0.05, 0.1);
            }
        }
        if (sim.wallHits > 0 && now - m.lastWallSound >= 2) {
            m.lastWallSound = now;
            sound(level, at, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_HAT.value(), 0.45f, 1.3f);
        }

        // A goal ends this tick's work, so neither the stall count nor the clock advances on it.
        if (scored >= 0) {
            goal(server, level, m, be, scored, now);
            return;
        }

        /* If the puck stays in one half too long, say so and serve it to the
         * other side. */
        int half = sim.pz < 0 ? 0 : 1;
        if (half == m.stallSide)
            m.stallTicks++;
        else {
            m.stallSide = half;
            m.stallTicks = 0;
        }
        if (m.stallTicks >= ArcadeEconomy.AIRHOCKEY_STALL_TICKS) {
            m.stallTicks = 0;
            // The serve goes to the side opposite the half the puck stalled in.
            sim.serve(1 - half);
            sound(level, world(m, 0, 0.1, 0), net.minecraft.sounds.SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.8f, 1.2f);
            message(server, m, net.minecraft.network.chat.Component
                            .translatable("minigamesarcade.air_hockey.stall", sideName(1 - half))
                    .withStyle(net.minecraft.ChatFormatting.YELLOW));
        }

        // Counts only live rally ticks. Goal pauses and the tick a goal is scored do not advance
        // the clock.
        m.playTicks++;
        // At the time limit the leader wins outright. A tie turns on sudden death, where the next
        // goal wins; the flag stops this check from repeating.
        if (m.playTicks >= ArcadeEconomy.AIRHOCKEY_MAX_MATCH_TICKS && !m.suddenDeath) {
            if (m.score[0] != m.score[1]) {
                finish(server, level, m, be, m.score[0] > m.score[1] ? 0 : 1, false);
                return;
            }
            m.suddenDeath = true;
            be.setSuddenDeath(true);
            message(server, m, net.minecraft.network.chat.Component
                    .translatable("minigamesarcade.air_hockey.sudden_death")
                    .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
        }
    }

    private static void message(MinecraftServer server, Match m, net.minecraft.network.chat.Component text) {
        for (int s = 0; s < 2; s++) {
            @Nullable
            ServerPlayer p = m.human(s) ? server.getPlayerList().getPlayer(m.players[s]) : null;
            if (p != null)
                p.sendOverlayMessage(text);
        }
    }

    /**
     * Someone scored: horns, fireworks at the conceding net, the scoreboard
     * update, and a check for the win.
     */
    private static void goal(MinecraftServer server, ServerLevel level, Match m, AirHockeyBlockEntity be, int scorer, long now) {
        m.score[scorer]++;
        // The side that conceded serves next.
        m.nextServe = 1 - scorer;
        int conceder = 1 - scorer;

        /* Two horn blasts over the table, six ticks apart, and a firework at
         * the mouth of the conceding net. */
        net.minecraft.world.phys.Vec3 mouth = world(m, 0, 0.15, AirHockeySim.sign(conceder) * AirHockeySim.HALF_LENGTH);
        net.minecraft.world.phys.Vec3 c = world(m, 0, 1.6, 0);
        sound(level, c, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 1.2f, 0.75f);
        sound(level, c, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASS.value(), 1f, 0.75f);
        // The echo runs 6 ticks later through the server-thread task list and reuses the same
        // position.
        schedule(level, 6, l -> {
            sound(l, c, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 1.2f, 0.9f);
            sound(l, c, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASS.value(), 1f, 0.9f);
        });
        sound(level, c, net.minecraft.sounds.SoundEvents.RAID_HORN.value(), 0.35f, 1.2f);
        sound(level, mouth, net.minecraft.sounds.SoundEvents.FIREWORK_ROCKET_BLAST, 0.8f, 1.2f);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.FIREWORK, mouth.x, mouth.y, mouth.z,
                30, 0.2, 0.1, 0.2, 0.08);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK, mouth.x, mouth.y, mouth.z,
                16, 0.25, 0.05, 0.25, 0.05);

        // Computed before the phase change below. On a win, finish then overwrites phase 4 and
        // phaseEnd with the result hold.
        boolean won = m.score[scorer] >= ArcadeEconomy.AIRHOCKEY_WIN_SCORE || m.suddenDeath;
        be.goal(scorer, m.score[0], m.score[1], now, now + ArcadeEconomy.AIRHOCKEY_GOAL_PAUSE_TICKS);
        m.phase = 4;
        m.phaseEnd = now + ArcadeEconomy.AIRHOCKEY_GOAL_PAUSE_TICKS;
        m.stallTicks = 0;

        net.minecraft.network.chat.Component who = m.vsCpu() && scorer == m.cpuSide
                ? net.minecraft.network.chat.Component.literal(cpuName(m.difficulty))
                : net.minecraft.network.chat.Component.literal(m.names[scorer]);
        message(server, m, net.minecraft.network.chat.Component
                .translatable("minigamesarcade.air_hockey.goal",
                        who.copy().withStyle(scorer == 0 ? net.minecraft.ChatFormatting.RED : net.minecraft.ChatFormatting.BLUE),
                        m.score[0], m.score[1])
                .withStyle(net.minecraft.ChatFormatting.GOLD));

        if (won)
            finish(server, level, m, be, scorer, false);
    }

    /* =======================================================================
     * Result.
     * ======================================================================= */

    private static void finish(MinecraftServer server, ServerLevel level, Match m, AirHockeyBlockEntity be, int winner, boolean forfeit) {
        long now = level.getGameTime();
        m.phase = 5;
        m.phaseEnd = now + ArcadeEconomy.AIRHOCKEY_OVER_TICKS;

        int loser = 1 - winner;
        // A forfeit is never a shutout, and neither is a win on time or in sudden death below the
        // win score, because the winner must also reach AIRHOCKEY_WIN_SCORE.
        boolean shutout = !forfeit && m.score[loser] == 0 && m.score[winner] >= ArcadeEconomy.AIRHOCKEY_WIN_SCORE;
        boolean hardCpu = m.vsCpu() && m.difficulty >= 2;
        net.minecraft.network.chat.Component title = net.minecraft.network.chat.Component.translatable("minigamesarcade.game.air_hockey");

        for (int s = 0; s < 2; s++) {
            if (!m.human(s))
                continue;
            @Nullable
            ServerPlayer p = server.getPlayerList().getPlayer(m.players[s]);
            if (p == null)
                continue;
            int tickets = 0;
            int jackpot = 0;
            int wins = -1;
            if (s == winner) {
                tickets = com.example.arcade.ArcadeEconomy.airHockeyTickets(m.vsCpu(),
                        m.difficulty, shutout);
                if (tickets > 0)
                    ArcadeNetworking.giveTickets(p, tickets);
                /* Shutting out a hard CPU claims the jackpot (paid seats only)
                 * and a bonus. */
                if (hardCpu && shutout) {
                    // A free seat skips the jackpot but still gets the bonus, flagged as free.
                    if (!m.free[s])
                        jackpot = ArcadeNetworking.claimJackpot(p, "air_hockey",
                                "minigamesarcade.game.air_hockey");
                    com.example.arcade.GambaCompat.bonus(p, com.example.arcade.GambaCompat.Occasion.TOP_TIER,
                            m.free[s], title);
                }
                // A forfeit win still pays tickets, but it is not counted as a win or submitted to
                // either scoreboard.
                if (!forfeit) {
                    wins = com.example.arcade.ArcadeProgress.onAirHockeyWon(p,
                            shutout, hardCpu && shutout);
                    String name = p.getPlainTextName();
                    com.example.arcade.ArcadeGlobalScoresSavedData.get(server).submit("air_hockey", name, wins, level);
                    com.example.arcade.ArcadeScoresSavedData.get(level).submitBest(m.pos, "air_hockey", name, wins);
                }
                p.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                                forfeit ? "minigamesarcade.air_hockey.win_forfeit" : "minigamesarcade.air_hockey.win",
                                m.score[s], m.score[loser], tickets)
                        .withStyle(net.minecraft.ChatFormatting.GOLD));
                if (shutout) {
                    p.sendSystemMessage(net.minecraft.network.chat.Component.translatable("minigamesarcade.air_hockey.shutout",
                                    ArcadeEconomy.AIRHOCKEY_SHUTOUT_BONUS)
                            .withStyle(net.minecraft.ChatFormatting.AQUA));
                }
            } else {
                // The loser earns tickets per goal scored, so 3 goals earn 3 ×
                // AIRHOCKEY_LOSER_TICKETS_PER_GOAL, and a scoreless loser gets none.
                tickets = m.score[s] * ArcadeEconomy.AIRHOCKEY_LOSER_TICKETS_PER_GOAL;
                if (tickets > 0)
                    ArcadeNetworking.giveTickets(p, tickets);
                p.sendSystemMessage(net.minecraft.network.chat.Component.translatable("minigamesarcade.air_hockey.lose",
                        m.score[s], m.score[1 - s]).withStyle(net.minecraft.ChatFormatting.GRAY));
            }
            com.example.arcade.ArcadeProgress.onAirHockeyFinished(p,
                    tickets + jackpot);
        }
        // Seats are released at the result, so players may sit elsewhere while the match stays in
        // MATCHES until its hold ends or the table is used again.
        for (int s = 0; s < 2; s++)
            unseat(server, m, s);

        /* Show the result on the table until the hold runs out. */
        be.finish(winner, m.phaseEnd,
                ArcadeScoresSavedData.get(level).top(m.pos, "air_hockey"));

        /* A rising figure when a human won, a falling one when the CPU did. */
        net.minecraft.world.phys.Vec3 c = world(m, 0, 1.8, 0);
        boolean humanWon = m.human(winner);
        // Rising or falling pitch steps, scheduled 8, 11, 14 and 17 ticks ahead.
        float[] notes = humanWon ? new float[] { 1.0f, 1.26f, 1.5f, 2.0f } : new float[] { 1.0f, 0.84f, 0.7f };
        for (int i = 0; i < notes.length; i++) {
            final float pitch = notes[i];
            schedule(level, 8 + i * 3, l -> sound(l, c,
                    humanWon ? net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BIT.value()
                            : net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASS.value(), 0.9f, pitch));
        }
        if (humanWon) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.FIREWORK, c.x, c.y, c.z,
                    50, 0.6, 0.3, 0.6, 0.12);
            /* A shutout gets more confetti. */
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.TOTEM_OF_UNDYING,
                    c.x, c.y - 0.6, c.z, shutout ? 80 : 30, 0.6, 0.3, 0.6, 0.3);
            sound(level, c, net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1f);
        }
    }

    /** Tears a finished game down. */
    private static void end(ServerLevel level, Match m, AirHockeyBlockEntity be) {
        // Harmless after finish: unseat does nothing for players whose seat entry no longer points
        // here.
        for (int s = 0; s < 2; s++)
            unseat(level.getServer(), m, s);
        MATCHES.remove(key(m.dimension, m.pos));
        be.idle(ArcadeScoresSavedData.get(level).top(m.pos, "air_hockey"));
    }

    /* =======================================================================
     * Snapshots.
     * ======================================================================= */

    private static void broadcast(ServerLevel level, Match m) {
        AirHockeySim sim = m.sim;
        com.example.network.AirHockeyNetworking.StatePayload
                payload = new com.example.network.AirHockeyNetworking.StatePayload(m.pos,
                        m.phase != 4,
                new float[] { (float) sim.px, (float) sim.pz, (float) sim.vx, (float) sim.vz },
                new float[] { (float) sim.mx[0], (float) sim.mz[0], (float) sim.mx[1], (float) sim.mz[1] });
        net.minecraft.world.phys.Vec3 c = world(m, 0, 0, 0);
        // Compared squared, so players within 40 blocks (1600 squared) receive the snapshot.
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(c) < WATCH_RANGE * WATCH_RANGE && net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(p,
                    com.example.network.AirHockeyNetworking.StatePayload.TYPE)) {
                net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(p, payload);
            }
        }
    }

}
