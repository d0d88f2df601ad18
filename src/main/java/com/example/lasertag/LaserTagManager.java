/*
 * Runs every laser-tag arena on the server: arenas live in memory, keyed by dimension and console
 * position, and are created lazily when a player opens or uses a console. Console button presses
 * arrive through action, which edits settings or the roster, and start moves an arena from lobby
 * to countdown after checking gear and charging entry. tick then drives the countdown, running and
 * ended phases and sends per-player HUD state, team rosters and lobby snapshots. Trigger pulls go
 * through fire, which manages gun heat, traces the beam and hands hits to tag; checkWin and finish
 * end a match when at most one team has players left in or time runs out. Removals only happen in
 * removePlayer, which keeps each arena roster and the shared player-to-arena map in step and
 * refunds fees during the countdown.
 */
package com.example.lasertag;

import com.example.ModLaserTag;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.ArcadeSessions;
import com.example.network.ArcadeNetworking;
import com.example.network.LaserTagNetworking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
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
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Server-side coordinator for every laser-tag arena in the world. */
public final class LaserTagManager {

    /**
     * Per-console match state. phase goes lobby, countdown, running, ended and back to lobby; the
     * settings fields are seeded from the console block entity when the arena is created and
     * written back to it whenever action changes them.
     */
    private static final class Arena {
        final ResourceKey<Level> dim;
        final BlockPos pos;
        /**
         * Joined taggers in join order; this LinkedHashMap order decides spawn assignment, which
         * taggers balance moves, and the order of roster payload entries.
         */
        final Map<UUID, Tagger> players = new LinkedHashMap<>();
        /**
         * Players who opened or used this console, mapped to the tick of their last interaction;
         * tick drops entries older than 12000 ticks, and an idle lobby with no viewers is
         * discarded.
         */
        final Map<UUID, Long> viewers = new HashMap<>();
        int phase = LaserTagNetworking.P_LOBBY;
        /**
         * Tick at which the current phase began; the countdown length and the ended-phase timeout
         * are measured from it.
         */
        long phaseStart;
        /**
         * Tick at which a running match finishes on time, set when the countdown ends.
         */
        long endTick;
        boolean ffa;
        int lives = ArcadeEconomy.LASERTAG_LIVES, seconds = ArcadeEconomy.LASERTAG_MATCH_SECONDS, radius = ArcadeEconomy.LASERTAG_RADIUS;
        /**
         * Set by start; a practice match gets no tag progress or rewards, and checkWin only ends
         * it when the roster empties.
         */
        boolean practice;
        /**
         * Roster size when the match began; finish pays rewards only when it was at least two.
         */
        int startedWith;
        /**
         * Dirty flags make tick send the roster or lobby snapshot on its next pass instead of
         * waiting for the periodic refresh.
         */
        boolean rosterDirty = true, lobbyDirty = true;
        /**
         * Base positions inside the arena found by scanBases, split by the block's TEAM property;
         * rebuilt on lobby open, radius change and match start.
         */
        List<BlockPos> redBases = new ArrayList<>(), blueBases = new ArrayList<>();

        Arena(ResourceKey<Level> dim, BlockPos pos) {
            this.dim = dim;
            this.pos = pos;
        }

        boolean inMatch() {
            return phase == LaserTagNetworking.P_COUNTDOWN || phase == LaserTagNetworking.P_RUNNING;
        }
    }

    /**
     * One joined player. team is 0 while unassigned or in a free-for-all lobby, 1 for red, 2 for
     * blue, and 3 upward per player in a started free-for-all; the Until fields hold absolute tick
     * numbers, with 0 meaning inactive.
     */
    private static final class Tagger {
        final UUID id;
        String name;
        int team, lives, tags;
        boolean out, free;
        long disabledUntil, shieldUntil, glowUntil;

        Tagger(UUID id, String name, int team) {
            this.id = id;
            this.name = name;
            this.team = team;
        }

        /**
         * A disabledUntil of 0 never counts as disabled, since the tick counter starts at 0 and
         * only grows.
         */
        boolean disabled(long now) { return disabledUntil > now; }
    }

    /**
     * Gun heat per player, kept apart from any arena so it also applies outside matches. at is the
     * tick heat was last recomputed, lastShot the tick of the last heat-adding shot, and
     * overheatUntil the end of the venting lockout.
     */
    private static final class Heat {
        float heat;
        /**
         * lastShot starts far below any real tick; subtracting it from a tick count stays within
         * long range, which Long.MIN_VALUE itself would not.
         */
        long at, lastShot = Long.MIN_VALUE / 2, overheatUntil;
    }

    /**
     * All live arenas, keyed by key(dimension, console position).
     */
    private static final Map<String, Arena> ARENAS = new HashMap<>();
    /**
     * Which arena a player has joined; joining another arena first removes them from the old one,
     * so a player is on at most one roster.
     */
    private static final Map<UUID, Arena> PLAYER_ARENA = new HashMap<>();
    /**
     * Heat records by player UUID, removed on disconnect and pruned by tick once more than 2400
     * ticks pass after at was last updated.
     */
    private static final Map<UUID, Heat> HEAT = new HashMap<>();
    /**
     * Tick counter incremented once per END_SERVER_TICK; every timer in this class compares
     * against it rather than level game time.
     */
    private static long ticks;

    /** Maximum distance from the console for lobby actions. */
    private static final double LOBBY_REACH = 8.0;

    private LaserTagManager() {}

    /**
     * Dimension key text plus the packed block position, so consoles at the same coordinates in
     * different dimensions get separate arenas.
     */
    private static String key(ResourceKey<Level> dim, BlockPos pos) {
        return dim + "@" + pos.asLong();
    }

    /**
     * Arenas only advance once this has registered tick; it also hooks disconnect cleanup.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(LaserTagManager::tick);
        // A disconnecting player loses their heat record and leaves any arena; during the
        // countdown removePlayer also refunds their fee.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ServerPlayer player = handler.player;
            HEAT.remove(player.getUUID());
            Arena a = PLAYER_ARENA.get(player.getUUID());
            if (a != null) removePlayer(server, a, player.getUUID(), player, "minigamesarcade.laser_tag.left_game");
        });
    }

    /**
     * Null when the block entity there is missing or of another type; callers use null to reject
     * positions that no longer hold a console.
     */
    private static @Nullable LaserTagConsoleBlockEntity console(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof LaserTagConsoleBlockEntity be ? be : null;
    }

    /**
     * Gets or lazily creates the arena for a console. A new arena copies the console's stored
     * mode, lives, time and radius, so settings survive the arena being discarded while idle;
     * without a console it keeps the ArcadeEconomy defaults.
     */
    private static Arena arena(ServerLevel level, BlockPos pos) {
        Arena a = ARENAS.get(key(level.dimension(), pos));
        if (a == null) {
            a = new Arena(level.dimension(), pos.immutable());
            LaserTagConsoleBlockEntity be = console(level, pos);
            if (be != null) {
                a.ffa = be.ffa();
                a.lives = be.lives();
                a.seconds = be.seconds();
                a.radius = be.radius();
            }
            ARENAS.put(key(level.dimension(), pos), a);
        }
        return a;
    }

    /** A player opened the console: subscribe them to lobby updates and push the current state. */
    public static void openLobby(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        // Requests for a position without a console are ignored, so no arena is created for it.
        if (console(level, pos) == null) return;
        Arena a = arena(level, pos);
        // Registering as a viewer makes sendLobby keep pushing updates while the player stays
        // within 24 blocks.
        a.viewers.put(player.getUUID(), ticks);
        // Rescans so the base count shown reflects bases placed or broken since the last scan.
        scanBases(level, a);
        ServerPlayNetworking.send(player, lobbyPayload(level, a, true));
    }

    /**
     * Builds the lobby snapshot. Each entry's gear flag is checked live against the online player,
     * and the countdown field is in whole seconds.
     */
    private static LaserTagNetworking.LobbyPayload lobbyPayload(ServerLevel level, Arena a, boolean open) {
        List<LaserTagNetworking.Entry> entries = new ArrayList<>();
        for (Tagger t : a.players.values()) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(t.id);
            entries.add(new LaserTagNetworking.Entry(t.name, t.team, p != null && hasGear(p), t.lives, t.tags, t.out));
        }
        int countdown = 0;
        if (a.phase == LaserTagNetworking.P_RUNNING) {
            // Running: remaining seconds rounded down; e.g. 39 ticks left shows 1.
            countdown = (int) Math.max(0, (a.endTick - ticks) / 20);
        } else if (a.phase == LaserTagNetworking.P_COUNTDOWN) {
            // Countdown: seconds rounded up by adding 19 before dividing; e.g. 21 ticks left gives
            // (21 + 19) / 20 = 2, and 1 tick left still shows 1.
            countdown = (int) Math.max(0, (a.phaseStart + ArcadeEconomy.LASERTAG_COUNTDOWN_TICKS - ticks + 19) / 20);
        }
        // The base count is the sum of both lists from the latest scanBases.
        return new LaserTagNetworking.LobbyPayload(a.pos, open, a.ffa, a.lives, a.seconds, a.radius,
                a.phase, countdown, a.redBases.size() + a.blueBases.size(), entries);
    }

    /**
     * Ready means a laser vest in the chest slot and a laser gun anywhere in the inventory.
     */
    public static boolean hasGear(ServerPlayer p) {
        return p.getItemBySlot(EquipmentSlot.CHEST).is(ModLaserTag.LASER_VEST)
                && p.getInventory().contains(stack -> stack.is(ModLaserTag.LASER_GUN));
    }

    /**
     * Settings, start and stop are allowed for joined players, players with infinite materials, or
     * anyone while the roster is empty.
     */
    private static boolean canManage(ServerPlayer player, Arena a) {
        return a.players.containsKey(player.getUUID()) || player.hasInfiniteMaterials() || a.players.isEmpty();
    }

    /**
     * Handles one console button press. The player must be within LOBBY_REACH of the console
     * centre; the press refreshes their viewer timestamp, and the lobby snapshot is sent back
     * afterwards even when the action was refused.
     */
    public static void action(ServerPlayer player, BlockPos pos, int action, int value) {
        ServerLevel level = player.level();
        if (console(level, pos) == null || player.distanceToSqr(Vec3.atCenterOf(pos)) > LOBBY_REACH * LOBBY_REACH) return;
        Arena a = arena(level, pos);
        a.viewers.put(player.getUUID(), ticks);
        // The ended phase counts as lobby, so players can join or change settings while the
        // results are still shown.
        boolean lobby = a.phase == LaserTagNetworking.P_LOBBY || a.phase == LaserTagNetworking.P_ENDED;
        switch (action) {
            case LaserTagNetworking.A_JOIN_RED, LaserTagNetworking.A_JOIN_BLUE, LaserTagNetworking.A_JOIN_FFA -> {
                if (!lobby) {
                    player.sendOverlayMessage(Component.translatable("minigamesarcade.laser_tag.in_progress")
                            .withStyle(ChatFormatting.YELLOW));
                    break;
                }
                // A player in another arena is pulled out of it first, unless that arena is in its
                // countdown or running.
                Arena other = PLAYER_ARENA.get(player.getUUID());
                if (other != null && other != a) {
                    if (other.inMatch()) {
                        player.sendOverlayMessage(Component.translatable("minigamesarcade.laser_tag.finish_first")
                                .withStyle(ChatFormatting.RED));
                        break;
                    }
                    removePlayer(level.getServer(), other, player.getUUID(), player, null);
                }
                // Pressing a join button while already joined only switches team; the capacity
                // check applies to newcomers only.
                Tagger t = a.players.get(player.getUUID());
                if (t == null) {
                    if (a.players.size() >= ArcadeEconomy.LASERTAG_MAX_PLAYERS) {
                        player.sendOverlayMessage(Component.translatable("minigamesarcade.laser_tag.full")
                                .withStyle(ChatFormatting.RED));
                        break;
                    }
                    t = new Tagger(player.getUUID(), player.getPlainTextName(), 0);
                    a.players.put(t.id, t);
                    PLAYER_ARENA.put(t.id, a);
                }
                // Team 0 in free-for-all, 2 for the blue button, otherwise 1, so the free-for-all
                // button on a team arena joins red.
                t.team = a.ffa ? 0 : action == LaserTagNetworking.A_JOIN_BLUE ? 2 : 1;
                // Missing gear only warns here; start is where it blocks.
                if (!hasGear(player)) {
                    player.sendSystemMessage(Component.translatable("minigamesarcade.laser_tag.need_gear")
                            .withStyle(ChatFormatting.YELLOW));
                }
                level.playSound(null, pos, ModLaserTag.RECHARGE, SoundSource.BLOCKS, 0.5F, 1.4F);
                a.rosterDirty = true;
            }
            case LaserTagNetworking.A_LEAVE -> {
                if (a.players.containsKey(player.getUUID())) {
                    removePlayer(level.getServer(), a, player.getUUID(), player,
                            a.inMatch() ? "minigamesarcade.laser_tag.left_game" : null);
                }
            }
            case LaserTagNetworking.A_MODE, LaserTagNetworking.A_LIVES, LaserTagNetworking.A_TIME, LaserTagNetworking.A_RADIUS -> {
                if (lobby && canManage(player, a)) {
                    if (action == LaserTagNetworking.A_MODE) {
                        // Any nonzero value turns on free-for-all. Switching mode resets every
                        // team to 0 or 1, then balance splits a team roster by moving the
                        // last-joined red players to blue.
                        a.ffa = value != 0;
                        for (Tagger t : a.players.values()) t.team = a.ffa ? 0 : 1;
                        if (!a.ffa) balance(a);
                    } else if (action == LaserTagNetworking.A_LIVES) {
                        // Only the sign of value is used, so each press moves lives by one step
                        // either way; a value of 0 changes nothing but still saves and refreshes.
                        a.lives = Mth.clamp(a.lives + Integer.signum(value), ArcadeEconomy.LASERTAG_MIN_LIVES, ArcadeEconomy.LASERTAG_MAX_LIVES);
                    } else if (action == LaserTagNetworking.A_TIME) {
                        // Time moves by LASERTAG_SECONDS_STEP per press, clamped to its range.
                        a.seconds = Mth.clamp(a.seconds + Integer.signum(value) * ArcadeEconomy.LASERTAG_SECONDS_STEP, ArcadeEconomy.LASERTAG_MIN_SECONDS, ArcadeEconomy.LASERTAG_MAX_SECONDS);
                    } else {
                        a.radius = Mth.clamp(a.radius + Integer.signum(value) * ArcadeEconomy.LASERTAG_RADIUS_STEP, ArcadeEconomy.LASERTAG_MIN_RADIUS, ArcadeEconomy.LASERTAG_MAX_RADIUS);
                        // A new radius changes which bases fall inside, so they are rescanned
                        // immediately.
                        scanBases(level, a);
                    }
                    // Writes the settings back to the console so a later arena for this position
                    // starts with them.
                    LaserTagConsoleBlockEntity be = console(level, pos);
                    if (be != null) be.set(a.ffa, a.lives, a.seconds, a.radius);
                    a.rosterDirty = true;
                }
            }
            case LaserTagNetworking.A_START -> {
                // start checks its own preconditions and may refuse without changing phase.
                if (lobby && canManage(player, a)) start(level, a, player);
            }
            case LaserTagNetworking.A_STOP -> {
                // Only a countdown or running match can be stopped; stop refunds fees only in the
                // countdown.
                if (a.inMatch() && canManage(player, a)) {
                    stop(level, a, Component.translatable("minigamesarcade.laser_tag.stopped",
                            player.getPlainTextName()));
                }
            }
            default -> {}
        }
        // Marks the lobby dirty so other viewers also get the change on the next tick.
        a.lobbyDirty = true;
        ServerPlayNetworking.send(player, lobbyPayload(level, a, false));
    }

    /** Evens out red and blue so neither team has more than one extra tagger. */
    private static void balance(Arena a) {
        // Anyone not on blue, including unassigned team 0, is counted as red.
        List<Tagger> red = new ArrayList<>(), blue = new ArrayList<>();
        for (Tagger t : a.players.values()) (t.team == 2 ? blue : red).add(t);
        // Moves the last-listed taggers across until the gap is at most one; e.g. 5 red and 1
        // blue: two red move to blue, giving 3 and 3. Moved red taggers get team 2, moved blue get
        // team 1.
        while (red.size() - blue.size() > 1) {
            Tagger t = red.remove(red.size() - 1);
            t.team = 2;
            blue.add(t);
        }
        while (blue.size() - red.size() > 1) {
            Tagger t = blue.remove(blue.size() - 1);
            t.team = 1;
            red.add(t);
        }
    }

    /**
     * Rebuilds both base lists from block entities in already-loaded chunks covering the radius
     * square; chunks that are not loaded are skipped, not loaded.
     */
    private static void scanBases(ServerLevel level, Arena a) {
        a.redBases.clear();
        a.blueBases.clear();
        int r = a.radius;
        // Block-to-chunk coordinates by shifting right 4, which floors for negatives; e.g. console
        // x 100 with radius 20 spans blocks 80 to 120, chunks 5 to 7, while x -5 maps to chunk -1.
        int cx0 = (a.pos.getX() - r) >> 4, cx1 = (a.pos.getX() + r) >> 4;
        int cz0 = (a.pos.getZ() - r) >> 4, cz1 = (a.pos.getZ() + r) >> 4;
        for (int cx = cx0; cx <= cx1; cx++)
            for (int cz = cz0; cz <= cz1; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    // The chunk square is wider than the arena, so each base is then checked
                    // against the exact arena shape.
                    if (!(be instanceof LaserTagBaseBlockEntity) || !inArena(a, Vec3.atCenterOf(be.getBlockPos()), 0)) continue;
                    BlockState st = be.getBlockState();
                    // Blocks without a TEAM property are ignored; every non-blue team value goes
                    // to the red list.
                    if (st.hasProperty(LaserTagBaseBlock.TEAM)) {
                        (st.getValue(LaserTagBaseBlock.TEAM) == LaserTeam.BLUE ? a.blueBases : a.redBases)
                                .add(be.getBlockPos().immutable());
                    }
                }
            }
    }

    /** Within the horizontal radius around the console, and the same distance vertically. */
    private static boolean inArena(Arena a, Vec3 p, int slack) {
        // Horizontal distance is measured from the console's block centre, vertical distance from
        // its integer y. slack widens both tests; e.g. radius 20 with slack 24 accepts points up
        // to 44 blocks away.
        double dx = p.x - (a.pos.getX() + 0.5), dz = p.z - (a.pos.getZ() + 0.5);
        double r = a.radius + slack;
        return dx * dx + dz * dz <= r * r && Math.abs(p.y - a.pos.getY()) <= r;
    }

    /** Strict start: every player standing inside the zone must be wearing the full loadout. */
    private static void start(ServerLevel level, Arena a, ServerPlayer starter) {
        MinecraftServer server = level.getServer();
        // An empty roster is refused before any player is checked.
        if (a.players.isEmpty()) {
            starter.sendOverlayMessage(Component.translatable("minigamesarcade.laser_tag.no_players")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Iterates a copy because absent, off-level, out-of-zone or spectating players are removed
        // from the roster inside the loop.
        for (Tagger t : new ArrayList<>(a.players.values())) {
            ServerPlayer p = server.getPlayerList().getPlayer(t.id);
            if (p == null || p.level() != level || !inArena(a, p.position(), 0) || p.isSpectator()) {
                removePlayer(server, a, t.id, p, null);
                continue;
            }
            // A single unready player aborts the whole start: nothing is charged and the phase
            // stays unchanged, though players removed above stay removed.
            if (!hasGear(p)) {
                p.sendSystemMessage(Component.translatable("minigamesarcade.laser_tag.need_gear")
                        .withStyle(ChatFormatting.RED));
                starter.sendSystemMessage(Component.translatable("minigamesarcade.laser_tag.not_ready", t.name)
                        .withStyle(ChatFormatting.RED));
                return;
            }
        }
        // Every player may have been removed above; the start then ends silently.
        if (a.players.isEmpty()) return;
        if (!a.ffa) {
            int red = 0, blue = 0;
            // Team mode: any tagger not on blue becomes red, and balance only runs when two or
            // more players all ended up on one side; e.g. 3 red and 0 blue become 2 and 1.
            for (Tagger t : a.players.values()) if (t.team == 2) blue++; else { t.team = 1; red++; }
            if (a.players.size() >= 2 && (red == 0 || blue == 0)) balance(a);
        }
        // A solo match works as pure target practice and is free; real matches need two+ people.
        a.practice = a.players.size() < 2;
        // Charge play tickets; who can't afford one is kicked.
        for (Tagger t : new ArrayList<>(a.players.values())) {
            ServerPlayer p = server.getPlayerList().getPlayer(t.id);
            if (p == null) continue;
            // Practice and infinite-materials players play free; free later decides whether a
            // refund is due.
            t.free = a.practice || p.hasInfiniteMaterials();
            // A failed takeItems removes the player while the phase is still lobby, so
            // removePlayer gives no refund.
            if (!t.free && !ArcadeNetworking.takeItems(p, ArcadeEconomy.playItem(), ArcadeEconomy.LASERTAG_COST)) {
                p.sendSystemMessage(Component.translatable("minigamesarcade.coin.need", ArcadeEconomy.LASERTAG_COST)
                        .withStyle(ChatFormatting.RED));
                removePlayer(server, a, t.id, p, null);
            }
        }
        // Payment removals may leave a single player; then all payers are refunded and the start
        // is abandoned. practice was fixed before charging, so a paid match shrinking to one is
        // refused rather than turned into practice.
        if (!a.practice && a.players.size() < 2) {
            refundAll(server, a);
            starter.sendOverlayMessage(Component.translatable("minigamesarcade.laser_tag.no_players")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Bases are scanned again right before spawning so placements made in the lobby are used.
        scanBases(level, a);
        List<BlockPos> any = new ArrayList<>(a.redBases);
        any.addAll(a.blueBases);
        // Free-for-all draws from both lists in an order shuffled with a seed from the level
        // random.
        Collections.shuffle(any, new Random(level.getRandom().nextLong()));
        // Separate round-robin cursors per list: with 2 red bases and 3 red players, spawns go to
        // base 0, 1, then 0.
        int nextFfaTeam = 0, ri = 0, bi = 0, ai = 0;
        for (Tagger t : a.players.values()) {
            // Free-for-all gives each player a unique team 3, 4, 5 and so on in roster order, so
            // every player is their own side for friendly, checkWin and finish.
            if (a.ffa) t.team = 3 + (nextFfaTeam++);
            t.lives = a.lives;
            t.tags = 0;
            t.out = false;
            t.disabledUntil = 0;
            t.shieldUntil = 0;
            t.glowUntil = 0;
            ServerPlayer p = server.getPlayerList().getPlayer(t.id);
            // Offline taggers still get their stats reset but are not teleported and skip
            // onLaserTagStarted.
            if (p == null) continue;
            BlockPos spawn = null;
            // With no base of the right kind, spawn stays null and the player is left where they
            // stand.
            if (a.ffa) spawn = any.isEmpty() ? null : any.get(ai++ % any.size());
            else if (t.team == 2 && !a.blueBases.isEmpty()) spawn = a.blueBases.get(bi++ % a.blueBases.size());
            else if (t.team == 1 && !a.redBases.isEmpty()) spawn = a.redBases.get(ri++ % a.redBases.size());
            if (spawn != null) {
                // Turns the player to face the console: atan2 of the offset gives an angle in
                // radians, scaled to degrees and shifted by 90 to match Minecraft yaw.
                float yaw = (float) (Mth.atan2(a.pos.getZ() - spawn.getZ(), a.pos.getX() - spawn.getX()) * 57.2957763671875) - 90.0F;
                p.teleportTo(level, spawn.getX() + 0.5, spawn.getY() + 0.2, spawn.getZ() + 0.5, Set.of(), yaw, 0.0F, false);
            }
            ArcadeProgress.onLaserTagStarted(p, t.free);
        }
        // startedWith is fixed here so rewards depend on the opening size, not on how many remain
        // at the end.
        a.startedWith = a.players.size();
        // tickCountdown switches to running once LASERTAG_COUNTDOWN_TICKS have passed since
        // phaseStart.
        a.phase = LaserTagNetworking.P_COUNTDOWN;
        a.phaseStart = ticks;
        a.rosterDirty = true;
        a.lobbyDirty = true;
        // Duration is shown as minutes and zero-padded seconds; e.g. 125 seconds gives 2 and 05.
        forEach(server, a, p -> p.sendSystemMessage(Component.translatable(a.practice
                        ? "minigamesarcade.laser_tag.practice"
                        : a.ffa ? "minigamesarcade.laser_tag.start_ffa" : "minigamesarcade.laser_tag.start_teams",
                        a.lives, a.seconds / 60, String.format("%02d", a.seconds % 60))
                .withStyle(ChatFormatting.AQUA)));
    }

    /**
     * Refunds every online paying player and marks all taggers free, so a later refundAll or
     * removePlayer cannot refund them twice.
     */
    private static void refundAll(MinecraftServer server, Arena a) {
        for (Tagger t : a.players.values()) {
            ServerPlayer p = server.getPlayerList().getPlayer(t.id);
            if (p != null && !t.free) ArcadeSessions.refund(p, ArcadeEconomy.LASERTAG_COST);
            t.free = true;
        }
    }

    /**
     * Aborts a countdown or running match; only countdown fees are refunded, and a stopped running
     * match pays no rewards.
     */
    private static void stop(ServerLevel level, Arena a, Component why) {
        MinecraftServer server = level.getServer();
        if (a.phase == LaserTagNetworking.P_COUNTDOWN) refundAll(server, a);
        forEach(server, a, p -> {
            p.sendSystemMessage(why.copy().withStyle(ChatFormatting.YELLOW));
            clearGlow(p);
        });
        backToLobby(server, a);
    }

    /**
     * Returns to lobby without removing anyone: red and blue teams are kept, free-for-all players
     * go back to team 0, lives reset to the arena setting, and each online player's HUD gets an
     * empty state.
     */
    private static void backToLobby(MinecraftServer server, Arena a) {
        a.phase = LaserTagNetworking.P_LOBBY;
        for (Tagger t : a.players.values()) {
            ServerPlayer p = server.getPlayerList().getPlayer(t.id);
            if (p != null) {
                clearGlow(p);
                ServerPlayNetworking.send(p, emptyState(a));
            }
            t.out = false;
            t.disabledUntil = t.shieldUntil = t.glowUntil = 0;
            t.lives = a.lives;
            if (a.ffa) t.team = 0;
        }
        a.rosterDirty = true;
        a.lobbyDirty = true;
    }

    private static void clearGlow(ServerPlayer p) {
        MobEffectInstance glow = p.getEffect(MobEffects.GLOWING);
        // Only strip short glowing effects; longer ones are left alone.
        if (glow != null && glow.getDuration() <= 81) p.removeEffect(MobEffects.GLOWING);
    }

    /**
     * Runs action for each roster player currently online, skipping offline ones.
     */
    private static void forEach(MinecraftServer server, Arena a, PlayerAction action) {
        for (Tagger t : a.players.values()) {
            ServerPlayer p = server.getPlayerList().getPlayer(t.id);
            if (p != null) action.run(p);
        }
    }

    private interface PlayerAction {
        void run(ServerPlayer p);
    }

    /**
     * Single exit path for a tagger. Both map entries are always cleared; for a known tagger it
     * then clears glow and HUD, refunds a paid countdown fee, announces why during a match, and
     * re-evaluates the match.
     */
    private static void removePlayer(MinecraftServer server, Arena a, UUID id, @Nullable ServerPlayer player,
            @Nullable String why) {
        Tagger t = a.players.remove(id);
        PLAYER_ARENA.remove(id);
        if (t == null) return;
        if (player != null) {
            clearGlow(player);
            ServerPlayNetworking.send(player, emptyState(a));
            // The refund needs the player object, so an offline removal pays nothing back.
            if (a.phase == LaserTagNetworking.P_COUNTDOWN && !t.free) ArcadeSessions.refund(player, ArcadeEconomy.LASERTAG_COST);
        }
        // The message goes only to those still on the roster, since the leaver was removed above.
        if (why != null && a.inMatch()) {
            forEach(server, a, p -> p.sendSystemMessage(Component.translatable(why, t.name)
                    .withStyle(ChatFormatting.GRAY)));
        }
        a.rosterDirty = true;
        a.lobbyDirty = true;
        // A departure mid-match may leave one side standing, so checkWin runs now.
        if (a.phase == LaserTagNetworking.P_RUNNING) {
            ServerLevel level = server.getLevel(a.dim);
            if (level != null) checkWin(level, a);
        } else if (a.phase == LaserTagNetworking.P_COUNTDOWN && (a.players.isEmpty()
                || !a.practice && a.players.values().stream().map(o -> o.team).distinct().count() < 2)) {
            // In countdown, an empty roster or, outside practice, fewer than two distinct teams
            // cancels the match with full refunds; in free-for-all each player has their own team,
            // so this means fewer than two players.
            refundAll(server, a);
            backToLobby(server, a);
        }
    }

    /**
     * Zeroed HUD state carrying only the console position, sent to players who leave or whose
     * arena returns to lobby.
     */
    private static LaserTagNetworking.StatePayload emptyState(Arena a) {
        return new LaserTagNetworking.StatePayload(a.pos, 0, false, false, 0, 0, 0, false, 0, 0,
                0, 0, 0, 0, 0, a.pos, false);
    }

    /** The console block is gone: tear the arena down and evict everyone in it. */
    public static void consoleRemoved(ServerLevel level, BlockPos pos) {
        Arena a = ARENAS.get(key(level.dimension(), pos));
        if (a == null) return;
        // Stopping first refunds countdown fees before the removals below.
        if (a.inMatch()) stop(level, a, Component.translatable("minigamesarcade.laser_tag.console_gone"));
        // Iterates a copy of the keys because removePlayer edits the roster.
        for (UUID id : new ArrayList<>(a.players.keySet()))
            removePlayer(level.getServer(), a, id, level.getServer().getPlayerList().getPlayer(id), null);
        // clear=true sends an empty roster to nearby players.
        sendRoster(level, a, true);
        ARENAS.remove(key(level.dimension(), pos));
    }

    /**
     * Gun position for the vent particles: 0.6 blocks ahead of the eyes, 0.35 to the main-hand
     * side and 0.35 down. The side vector comes from yaw alone, so it stays level when looking up
     * or down.
     */
    private static Vec3 gunPos(ServerPlayer player) {
        Vec3 look = player.getViewVector(1.0F);
        float yaw = player.getYRot() * (float) (Math.PI / 180);
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        if (player.getMainArm() == HumanoidArm.LEFT) right = right.scale(-1);
        return player.getEyePosition().add(look.scale(0.6)).add(right.scale(0.35)).add(0, -0.35, 0);
    }

    /** Resolves one trigger pull on the server. */
    public static boolean fire(ServerPlayer player) {
        // Returns false when the pull is refused (venting or dry-fire) and true when a beam was
        // fired, whether or not it could tag.
        ServerLevel level = player.level();
        Heat h = HEAT.computeIfAbsent(player.getUUID(), u -> new Heat());
        // Locked out while venting; once vented the gun starts cold.
        if (h.overheatUntil > ticks) return false;
        // overheatUntil is still nonzero only on the first pull after venting ends; heat restarts
        // at 0 then.
        if (h.overheatUntil != 0) {
            h.overheatUntil = 0;
            h.heat = 0;
        }
        // Heat is recomputed through ArcadeEconomy.laserTagCool from the previous value and
        // timestamps before this shot's heat is added.
        h.heat = ArcadeEconomy.laserTagCool(h.heat, h.at, h.lastShot, ticks);
        h.at = ticks;

        Arena a = PLAYER_ARENA.get(player.getUUID());
        Tagger me = a == null ? null : a.players.get(player.getUUID());
        // Shots only count while running; during the countdown, or when out or disabled,
        // the gun dry-fires without adding heat.
        boolean live = a != null && me != null && a.phase == LaserTagNetworking.P_RUNNING
                && a.dim.equals(level.dimension());
        // Dry-fire applies only to a joined player whose arena is in countdown or running; outside
        // a match the gun fires normally but live stays false, so it cannot tag. The denial code
        // is 2 for out, 1 for countdown, 0 for disabled.
        if (a != null && me != null && a.inMatch() && (a.phase == LaserTagNetworking.P_COUNTDOWN
                || me.out || me.disabled(ticks))) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(), ModLaserTag.EMPTY,
                    SoundSource.PLAYERS, 0.6F, 1.0F);
            LaserTagNetworking.event(player, LaserTagNetworking.E_DENIED,
                    me.out ? 2 : a.phase == LaserTagNetworking.P_COUNTDOWN ? 1 : 0, 0, "");
            return false;
        }
        // Heat is added before the overheat check, so the shot that reaches 100 still fires and
        // then starts the lockout.
        h.heat += ArcadeEconomy.LASERTAG_HEAT_PER_SHOT;
        h.lastShot = ticks;
        // Heat is capped at 100; the first pull after the lockout restarts it from 0.
        if (h.heat >= 100.0F) {
            h.heat = 100.0F;
            h.overheatUntil = ticks + ArcadeEconomy.LASERTAG_OVERHEAT_TICKS;
            level.playSound(null, player.getX(), player.getY(), player.getZ(), ModLaserTag.OVERHEAT,
                    SoundSource.PLAYERS, 0.8F, 1.0F);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.PLAYERS, 0.55F, 1.6F);
            Vec3 vent = gunPos(player);
            level.sendParticles(ParticleTypes.CLOUD, vent.x, vent.y, vent.z, 6, 0.08, 0.06, 0.08, 0.02);
            level.sendParticles(ParticleTypes.WHITE_SMOKE, vent.x, vent.y, vent.z, 8, 0.1, 0.05, 0.1, 0.01);
            LaserTagNetworking.event(player, LaserTagNetworking.E_OVERHEAT, ArcadeEconomy.LASERTAG_OVERHEAT_TICKS, 0, "");
        }

        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        // The beam runs LASERTAG_RANGE blocks along the look vector from the eyes.
        Vec3 end = eye.add(look.scale(ArcadeEconomy.LASERTAG_RANGE));
        // Walls stop the beam; teammates don't block it.
        BlockHitResult block = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // stop is where the beam ends: the block hit, or full range on a miss.
        Vec3 stop = block.getType() == HitResult.Type.MISS ? end : block.getLocation();

        LivingEntity target = null;
        // Starting best at the wall distance means entities behind the wall are never chosen.
        double best = eye.distanceToSqr(stop);
        // Candidates come from a box around the beam padded by one block; each bounding box is
        // then clipped against the exact beam.
        AABB sweep = new AABB(eye, stop).inflate(1.0);
        for (Entity e : level.getEntities(player, sweep, candidate -> candidate instanceof LivingEntity
                && candidate.isAlive() && !candidate.isSpectator() && candidate.isPickable())) {
            // Players get a wider hit box of LASERTAG_HIT_INFLATE, other living entities 0.1.
            double inflate = e instanceof Player ? ArcadeEconomy.LASERTAG_HIT_INFLATE : 0.1;
            Optional<Vec3> hitAt = e.getBoundingBox().inflate(inflate).clip(eye, stop);
            if (hitAt.isPresent()) {
                double d = eye.distanceToSqr(hitAt.get());
                // A closer teammate is passed over rather than ending the search, so an enemy
                // behind them can still be hit; the nearest valid hit shortens the beam.
                if (d < best && !friendly(a, me, e)) {
                    best = d;
                    target = (LivingEntity) e;
                    stop = hitAt.get();
                }
            }
        }

        // Beam colour follows the shooter's team during a match, otherwise the idle colour.
        int color = me != null && a != null && a.inMatch()
                ? ArcadeEconomy.laserTeamColor(me.team) : ArcadeEconomy.LASERTAG_IDLE;
        // The bolt leaves from the muzzle ahead of the shooter's own hand, not from their eyes.
        Vec3 right = new Vec3(-look.z, 0, look.x).normalize();
        // The right vector is perpendicular to the horizontal look direction and flipped for
        // left-handed players.
        if (player.getMainArm() == HumanoidArm.LEFT) right = right.scale(-1);
        Vec3 muzzle = eye.add(look.scale(0.6)).add(right.scale(0.32)).add(0, -0.28, 0);
        LaserTagNetworking.BeamPayload beam = new LaserTagNetworking.BeamPayload(player.getId(),
                (float) muzzle.x, (float) muzzle.y, (float) muzzle.z,
                (float) stop.x, (float) stop.y, (float) stop.z, color, target != null);
        // Every other player in the level within 128 blocks of the muzzle gets the beam; the
        // shooter is not sent it.
        for (ServerPlayer other : level.players()) {
            if (other != player && other.distanceToSqr(muzzle) < 128.0 * 128.0)
                ServerPlayNetworking.send(other, beam);
        }
        // Passing the shooter as source plays the sound for nearby players other than the shooter.
        level.playSound(player, player.getX(), player.getEyeY(), player.getZ(), ModLaserTag.SHOT,
                SoundSource.PLAYERS, 0.7F, 0.95F + level.getRandom().nextFloat() * 0.1F);

        // Only a live shot on a roster member can tag: the victim must be in this arena, not out,
        // not disabled, not shielded, and in the same level. Mobs and outsiders just absorb the
        // beam.
        if (live && target instanceof ServerPlayer victim) {
            Tagger them = a.players.get(victim.getUUID());
            if (them != null && !them.out && !them.disabled(ticks)
                    && them.shieldUntil <= ticks && victim.level() == level) {
                // best is squared, so its root is the hit distance used for the event and
                // progress.
                tag(level, a, me, player, them, victim, Math.sqrt(best));
            }
        }
        return true;
    }

    /**
     * Friendly only in a team match during countdown or running, and only for a player on the
     * shooter's team; otherwise any living entity is a valid target.
     */
    private static boolean friendly(@Nullable Arena a, @Nullable Tagger me, Entity e) {
        if (a == null || me == null || a.ffa || !a.inMatch() || !(e instanceof Player p)) return false;
        Tagger t = a.players.get(p.getUUID());
        return t != null && t.team == me.team;
    }

    /**
     * Applies one hit: updates counters, flashes the victim for themselves and every tracker, then
     * eliminates or disables the victim and checks for a winner.
     */
    private static void tag(ServerLevel level, Arena a, Tagger me, ServerPlayer shooter,
                            Tagger them, ServerPlayer victim, double dist) {
        // The disable window IS the invulnerability: re-hits can't stack until it expires.
        them.lives--;
        me.tags++;
        // glowUntil drives the roster glow flag until tickRunning clears it.
        them.glowUntil = ticks + ArcadeEconomy.LASERTAG_GLOW_TICKS;

        LaserTagNetworking.FlashPayload flash = new LaserTagNetworking.FlashPayload(victim.getId(),
                ArcadeEconomy.laserTeamColor(me.team), ArcadeEconomy.LASERTAG_GLOW_TICKS);
        ServerPlayNetworking.send(victim, flash);
        // The victim was sent the flash directly above, so it is skipped among the trackers.
        for (ServerPlayer watcher : PlayerLookup.tracking(victim)) {
            if (watcher != victim) ServerPlayNetworking.send(watcher, flash);
        }
        level.playSound(null, victim.getX(), victim.getEyeY(), victim.getZ(), ModLaserTag.HIT,
                SoundSource.PLAYERS, 1.0F, 1.0F);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, victim.getX(), victim.getY() + 1.1,
                victim.getZ(), 14, 0.25, 0.35, 0.25, 0.08);

        // The shooter's event carries the distance rounded to whole blocks and the victim's
        // remaining lives.
        LaserTagNetworking.event(shooter, LaserTagNetworking.E_TAG, (int) Math.round(dist),
                them.lives, them.name);
        if (!a.practice) ArcadeProgress.onLaserTagTag(shooter, dist);

        // Eliminated players stay on the roster with out set, so they still count for team tags
        // and rewards but no longer for teams alive.
        if (them.lives <= 0) {
            them.out = true;
            them.disabledUntil = 0;
            LaserTagNetworking.event(victim, LaserTagNetworking.E_OUT, 0, 0, me.name);
            level.playSound(null, victim.getX(), victim.getEyeY(), victim.getZ(), ModLaserTag.POWER_DOWN,
                    SoundSource.PLAYERS, 1.0F, 0.8F);
            forEach(level.getServer(), a, p -> p.sendSystemMessage(Component.translatable(
                            "minigamesarcade.laser_tag.eliminated", them.name, me.name)
                    .withStyle(ChatFormatting.GOLD)));
            // Out, but not removed: moved in front of the console.
            Direction f = level.getBlockState(a.pos).hasProperty(HorizontalDirectionalBlock.FACING)
                    ? level.getBlockState(a.pos).getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
            // Out players go two blocks in front of the console along its FACING direction, north
            // when it has none, turned back toward it.
            BlockPos front = a.pos.relative(f, 2);
            victim.teleportTo(level, front.getX() + 0.5, front.getY() + 0.05, front.getZ() + 0.5,
                    Set.of(), f.getOpposite().toYRot(), 0.0F, false);
        } else {
            // A surviving victim is disabled for LASERTAG_DISABLE_TICKS; tickRunning can end this
            // early on their own pad, then grants a shield.
            them.disabledUntil = ticks + ArcadeEconomy.LASERTAG_DISABLE_TICKS;
            LaserTagNetworking.event(victim, LaserTagNetworking.E_HIT, them.lives,
                    ArcadeEconomy.LASERTAG_DISABLE_TICKS, me.name);
            level.playSound(null, victim.getX(), victim.getEyeY(), victim.getZ(), ModLaserTag.POWER_DOWN,
                    SoundSource.PLAYERS, 0.7F, 1.2F);
        }
        a.rosterDirty = true;
        a.lobbyDirty = true;
        // The victim's HUD updates at once instead of waiting for the five-tick refresh.
        sendState(level, a, them, victim);
        checkWin(level, a);
    }

    /**
     * Only acts while running. Practice ends only when the roster empties; otherwise the match
     * finishes once at most one team still has a player not out, e.g. all red out with one blue
     * left.
     */
    private static void checkWin(ServerLevel level, Arena a) {
        if (a.phase != LaserTagNetworking.P_RUNNING) return;
        if (a.practice) {
            if (a.players.isEmpty()) finish(level, a, false);
            return;
        }
        int teamsAlive = 0;
        Set<Integer> teams = new HashSet<>();
        // teams.add is true only for a team not seen yet, so teamsAlive counts distinct teams with
        // a player still in.
        for (Tagger t : a.players.values()) if (!t.out && teams.add(t.team)) teamsAlive++;
        if (teamsAlive <= 1) finish(level, a, false);
    }

    /** Crowns the leading team (survivors, then lives, then tags) and pays out tickets. */
    private static void finish(ServerLevel level, Arena a, boolean timeUp) {
        // Scores each team, picks the best by lexicographic compare, then pays and notifies each
        // online player and moves to the ended phase.
        MinecraftServer server = level.getServer();
        // team -> { survivors, lives left, tags }
        Map<Integer, int[]> score = new HashMap<>();
        // Out players add only their tags; others also add to the survivor count and to remaining
        // lives.
        for (Tagger t : a.players.values()) {
            int[] s = score.computeIfAbsent(t.team, k -> new int[3]);
            if (!t.out) {
                s[0]++;
                s[1] += t.lives;
            }
            s[2] += t.tags;
        }
        int winner = 0;
        int[] bestScore = null;
        boolean tie = false;
        for (Map.Entry<Integer, int[]> e : score.entrySet()) {
            int[] s = e.getValue();
            // A tie is only recorded against the current best and is cleared when a strictly
            // better team appears; e.g. red {2,3,5} against blue {2,3,4} gives red the win on
            // tags.
            int cmp = bestScore == null ? 1 : compare(s, bestScore);
            if (cmp > 0) {
                bestScore = s;
                winner = e.getKey();
                tie = false;
            } else if (cmp == 0) {
                tie = true;
            }
        }
        // winner 0 means a draw in every message below; with no survivors a winner is kept only on
        // time-up.
        if (tie || a.practice || bestScore == null || (bestScore[0] == 0 && !timeUp)) winner = 0;
        // Free-for-all labels the winner with the name of the first tagger on that team, which is
        // that one player.
        String winLabel = winner == 0 ? "" : winner == 1 ? "RED"
                : winner == 2 ? "BLUE" : nameOfTeam(a, winner);

        // Rewards need a non-practice match that started with two or more players; drawn matches
        // still pay the participation and tag parts.
        boolean rewards = !a.practice && a.startedWith >= 2;
        for (Tagger t : a.players.values()) {
            ServerPlayer p = server.getPlayerList().getPlayer(t.id);
            if (p == null) continue;
            clearGlow(p);
            boolean won = winner != 0 && t.team == winner;
            int tickets = 0;
            if (rewards) {
                // Base payout, plus up to 8 tags, plus a win bonus.
                tickets = ArcadeEconomy.LASERTAG_PARTICIPATION_TICKETS
                        + Math.min(t.tags, ArcadeEconomy.LASERTAG_TAG_TICKET_CAP) * ArcadeEconomy.LASERTAG_TAG_TICKETS
                        + (won ? ArcadeEconomy.LASERTAG_WIN_TICKETS : 0);
                ArcadeNetworking.giveTickets(p, tickets);
            }
            if (rewards) {
                // onLaserTagFinished returns a win total, which winners submit to the global
                // laser_tag score table.
                int wins = ArcadeProgress.onLaserTagFinished(p, won, tickets);
                if (won) ArcadeGlobalScoresSavedData.get(server).submit("laser_tag", p.getPlainTextName(), wins, level);
            }
            // End event result code: 2 draw, 1 win, 0 loss, with tickets earned and the winning
            // label.
            LaserTagNetworking.event(p, LaserTagNetworking.E_END,
                    winner == 0 ? 2 : won ? 1 : 0, tickets, winLabel);
            p.sendSystemMessage(Component.translatable(winner == 0
                            ? "minigamesarcade.laser_tag.result_draw"
                            : won ? "minigamesarcade.laser_tag.result_win" : "minigamesarcade.laser_tag.result_lose",
                            winLabel, t.tags, tickets)
                    .withStyle(won ? ChatFormatting.GOLD : ChatFormatting.GRAY));
            level.playSound(null, p.getX(), p.getEyeY(), p.getZ(), won ? ModLaserTag.GO : ModLaserTag.POWER_DOWN,
                    SoundSource.PLAYERS, 0.8F, won ? 1.2F : 0.7F);
        }
        // The ended phase is timed from here; tick returns the arena to lobby after
        // LASERTAG_END_TICKS.
        a.phase = LaserTagNetworking.P_ENDED;
        a.phaseStart = ticks;
        a.rosterDirty = true;
        a.lobbyDirty = true;
    }

    /**
     * Survivors decide first, then lives, then tags; 0 only when all three match.
     */
    private static int compare(int[] x, int[] y) {
        for (int i = 0; i < 3; i++) if (x[i] != y[i]) return Integer.compare(x[i], y[i]);
        return 0;
    }

    /**
     * First tagger on that team, or ? when none.
     */
    private static String nameOfTeam(Arena a, int team) {
        for (Tagger t : a.players.values()) if (t.team == team) return t.name;
        return "?";
    }

    /**
     * Per-tick driver. Every 1024 ticks, when the low 10 bits are zero, stale heat records go;
     * then each arena is checked for its console, its viewers pruned, its phase advanced, and
     * pending HUD, roster and lobby updates sent.
     */
    private static void tick(MinecraftServer server) {
        ticks++;
        if ((ticks & 1023) == 0) HEAT.entrySet().removeIf(e -> ticks - e.getValue().at > 2_400);
        if (ARENAS.isEmpty()) return;
        // Iterates an array copy because consoleRemoved and the idle cleanup remove arenas during
        // the loop.
        for (Arena a : ARENAS.values().toArray(new Arena[0])) {
            ServerLevel level = server.getLevel(a.dim);
            if (level == null) continue;
            // Only a loaded position without a console counts as removed; an unloaded chunk leaves
            // the arena alone.
            if (level.isLoaded(a.pos) && console(level, a.pos) == null) {
                consoleRemoved(level, a.pos);
                continue;
            }
            // Viewers idle for 12000 ticks stop getting lobby pushes and no longer keep the arena
            // alive.
            a.viewers.entrySet().removeIf(e -> ticks - e.getValue() > 12_000);
            switch (a.phase) {
                case LaserTagNetworking.P_COUNTDOWN -> tickCountdown(level, a);
                case LaserTagNetworking.P_RUNNING -> tickRunning(level, a);
                case LaserTagNetworking.P_ENDED -> {
                    if (ticks - a.phaseStart >= ArcadeEconomy.LASERTAG_END_TICKS) backToLobby(server, a);
                }
                default -> {
                    // In the lobby, drop players who wandered away from the arena.
                    if (ticks % 20 == 0) {
                        for (Tagger t : new ArrayList<>(a.players.values())) {
                            ServerPlayer p = server.getPlayerList().getPlayer(t.id);
                            // The lobby allows 24 blocks beyond the radius, checked once a second,
                            // so waiting players can stand a little outside.
                            if (p == null || p.level() != level || !inArena(a, p.position(), 24))
                                removePlayer(server, a, t.id, p, null);
                        }
                    }
                }
            }
            // Every 5 ticks during countdown, running or ended, each online tagger gets their HUD
            // state.
            if ((a.inMatch() || a.phase == LaserTagNetworking.P_ENDED) && ticks % 5 == 0) {
                for (Tagger t : a.players.values()) {
                    ServerPlayer p = server.getPlayerList().getPlayer(t.id);
                    if (p != null) sendState(level, a, t, p);
                }
            }
            // The roster goes out when dirty, or every 40 ticks while anyone is joined, so players
            // arriving in range catch up.
            if (a.rosterDirty || (ticks % 40 == 0 && !a.players.isEmpty())) {
                sendRoster(level, a, false);
                a.rosterDirty = false;
            }
            // Viewers get an immediate push when dirty and one per second during a match so timers
            // keep moving; an idle lobby sends nothing periodic.
            if (a.lobbyDirty || ticks % 20 == 0) {
                if (a.lobbyDirty || a.inMatch()) sendLobby(level, a);
                a.lobbyDirty = false;
            }
            // An idle lobby with no players or viewers is dropped; arena recreates it later from
            // the console settings.
            if (a.phase == LaserTagNetworking.P_LOBBY && a.players.isEmpty() && a.viewers.isEmpty()) {
                ARENAS.remove(key(a.dim, a.pos));
            }
        }
    }

    /**
     * Emits a count event and sound at each whole second left, then starts the match when the
     * countdown is used up.
     */
    private static void tickCountdown(ServerLevel level, Arena a) {
        long t = ticks - a.phaseStart;
        long left = ArcadeEconomy.LASERTAG_COUNTDOWN_TICKS - t;
        // Events fire only on exact multiples of 20 ticks left, with n the seconds remaining; e.g.
        // 40 ticks left sends 2, and the last three seconds use a higher pitch.
        if (left > 0 && left % 20 == 0) {
            int n = (int) (left / 20);
            forEach(level.getServer(), a, p -> {
                LaserTagNetworking.event(p, LaserTagNetworking.E_COUNT, n, 0, "");
                level.playSound(null, p.getX(), p.getEyeY(), p.getZ(), ModLaserTag.COUNTDOWN,
                        SoundSource.PLAYERS, 0.8F, n <= 3 ? 1.0F : 0.8F);
            });
        }
        if (left <= 0) {
            a.phase = LaserTagNetworking.P_RUNNING;
            a.phaseStart = ticks;
            // Match time starts when the countdown ends; endTick is the set seconds at 20 ticks
            // each.
            a.endTick = ticks + a.seconds * 20L;
            a.rosterDirty = true;
            forEach(level.getServer(), a, p -> {
                LaserTagNetworking.event(p, LaserTagNetworking.E_GO, 0, 0, "");
                level.playSound(null, p.getX(), p.getEyeY(), p.getZ(), ModLaserTag.GO, SoundSource.PLAYERS, 1.0F, 1.0F);
            });
        }
    }

    /**
     * Removals inside the loop can end the match, so the phase is rechecked at each iteration and
     * before the time-up check.
     */
    private static void tickRunning(ServerLevel level, Arena a) {
        MinecraftServer server = level.getServer();
        for (Tagger t : new ArrayList<>(a.players.values())) {
            if (a.phase != LaserTagNetworking.P_RUNNING) return;
            ServerPlayer p = server.getPlayerList().getPlayer(t.id);
            if (p == null) {
                // Disconnected mid-match: no refund, but the match moves on.
                removePlayer(server, a, t.id, null, "minigamesarcade.laser_tag.left_game");
                continue;
            }
            // Leaving the level, turning spectator, or straying past radius plus
            // LASERTAG_LEAVE_SLACK removes the player; out players skip the distance test since
            // they were moved to the console.
            if (p.level() != level || p.isSpectator()
                    || (!t.out && !inArena(a, p.position(), ArcadeEconomy.LASERTAG_LEAVE_SLACK))) {
                LaserTagNetworking.event(p, LaserTagNetworking.E_LEFT, 0, 0, "");
                removePlayer(server, a, t.id, p, "minigamesarcade.laser_tag.left_arena");
                continue;
            }
            if (t.out) continue;
            // The disable ends at its tick or early on an own-team pad; either way a shield of
            // LASERTAG_SHIELD_TICKS follows, which fire treats as untaggable.
            if (t.disabledUntil > 0) {
                boolean recharge = t.disabledUntil <= ticks;
                if (!recharge && onOwnPad(level, a, t, p)) recharge = true;
                if (recharge) {
                    t.disabledUntil = 0;
                    t.shieldUntil = ticks + ArcadeEconomy.LASERTAG_SHIELD_TICKS;
                    level.playSound(null, p.getX(), p.getEyeY(), p.getZ(), ModLaserTag.RECHARGE,
                            SoundSource.PLAYERS, 0.9F, 1.0F);
                    LaserTagNetworking.event(p, LaserTagNetworking.E_RECHARGED, 0, 0, "");
                    a.rosterDirty = true;
                }
            }
            // Expired glow and shield timers are zeroed and the roster marked dirty so the flags
            // update.
            if (t.glowUntil > 0 && t.glowUntil <= ticks) {
                t.glowUntil = 0;
                a.rosterDirty = true;
            }
            if (t.shieldUntil > 0 && t.shieldUntil <= ticks) {
                t.shieldUntil = 0;
                a.rosterDirty = true;
            }
        }
        // Time-up passes true, so a result with no survivors can still pick a winner on tags.
        if (a.phase == LaserTagNetworking.P_RUNNING && ticks >= a.endTick) finish(level, a, true);
    }

    /** True when standing on your own team's base (free-for-all: any base works). */
    private static boolean onOwnPad(ServerLevel level, Arena a, Tagger t, ServerPlayer p) {
        // Checks the block at the feet and the one below; the first base found decides, and its
        // TEAM id must match the tagger's team except in free-for-all.
        BlockPos at = p.blockPosition();
        for (BlockPos q : new BlockPos[]{at, at.below()}) {
            BlockState st = level.getBlockState(q);
            if (st.getBlock() instanceof LaserTagBaseBlock) {
                return a.ffa || st.getValue(LaserTagBaseBlock.TEAM).id == t.team;
            }
        }
        return false;
    }

    /**
     * Builds one player's HUD. In free-for-all every player still in counts in aliveA; in team
     * mode red counts in aliveA and everyone else in aliveB.
     */
    private static void sendState(ServerLevel level, Arena a, Tagger t, ServerPlayer p) {
        int aliveA = 0, aliveB = 0;
        for (Tagger o : a.players.values()) {
            if (o.out) continue;
            if (a.ffa || o.team == 1) aliveA++;
            else aliveB++;
        }
        // Navigate to the nearest base your team may actually touch.
        BlockPos base = a.pos;
        // base stays the console with hasBase false when no allowed base exists; red searches red
        // bases, blue searches blue, free-for-all both.
        boolean hasBase = false;
        double bestD = Double.MAX_VALUE;
        List<BlockPos> mine = new ArrayList<>();
        if (a.ffa || t.team == 1) mine.addAll(a.redBases);
        if (a.ffa || t.team == 2) mine.addAll(a.blueBases);
        for (BlockPos b : mine) {
            double d = p.distanceToSqr(Vec3.atCenterOf(b));
            if (d < bestD) {
                bestD = d;
                base = b;
                hasBase = true;
            }
        }
        // Remaining match ticks: the live value while running, the full match length during the
        // countdown, 0 otherwise.
        int remaining = a.phase == LaserTagNetworking.P_RUNNING ? (int) Math.max(0, a.endTick - ticks)
                : a.phase == LaserTagNetworking.P_COUNTDOWN ? a.seconds * 20 : 0;
        // The countdown here is in ticks, unlike lobbyPayload's whole seconds.
        int countdown = a.phase == LaserTagNetworking.P_COUNTDOWN
                ? (int) Math.max(0, a.phaseStart + ArcadeEconomy.LASERTAG_COUNTDOWN_TICKS - ticks) : 0;
        // Disable and shield timers are sent as ticks left, never negative.
        ServerPlayNetworking.send(p, new LaserTagNetworking.StatePayload(a.pos, a.phase, a.ffa, a.practice,
                t.team, t.lives, a.lives,
                t.out, (int) Math.max(0, t.disabledUntil - ticks), (int) Math.max(0, t.shieldUntil - ticks),
                remaining, countdown, t.tags, aliveA, aliveB, base, hasBase));
    }

    /** Broadcasts the tagger roster to everyone near the arena. */
    private static void sendRoster(ServerLevel level, Arena a, boolean clear) {
        // Outside countdown, running or ended, or when clearing, the arrays are empty so clients
        // drop the roster.
        int n = clear || !(a.inMatch() || a.phase == LaserTagNetworking.P_ENDED)
                ? 0 : a.players.size();
        int[] ids = new int[n], teams = new int[n], flags = new int[n];
        int i = 0;
        if (n > 0) {
            for (Tagger t : a.players.values()) {
                ServerPlayer p = level.getServer().getPlayerList().getPlayer(t.id);
                // Offline taggers get entity id -1.
                ids[i] = p == null ? -1 : p.getId();
                teams[i] = t.team;
                // Disabled, out, shield and glow states are packed as bit flags.
                flags[i] = (t.disabled(ticks) ? LaserTagNetworking.F_DISABLED : 0) | (t.out ? LaserTagNetworking.F_OUT : 0)
                        | (t.shieldUntil > ticks ? LaserTagNetworking.F_SHIELD : 0)
                        | (t.glowUntil > ticks ? LaserTagNetworking.F_GLOW : 0);
                i++;
            }
        }
        LaserTagNetworking.RosterPayload payload = new LaserTagNetworking.RosterPayload(a.pos, ids, teams, flags);
        // Sent to every player in the level within radius plus 64 blocks of the console, joined or
        // not.
        double r = a.radius + 64.0;
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(Vec3.atCenterOf(a.pos)) < r * r) ServerPlayNetworking.send(p, payload);
        }
    }

    /** Lobby refresh for viewers near the console (only players who opened it). */
    private static void sendLobby(ServerLevel level, Arena a) {
        // Built once and sent only to viewers in the same level within 24 blocks; farther viewers
        // stay registered but get nothing.
        LaserTagNetworking.LobbyPayload payload = lobbyPayload(level, a, false);
        for (UUID id : a.viewers.keySet()) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null && p.level() == level && p.distanceToSqr(Vec3.atCenterOf(a.pos)) < 24.0 * 24.0)
                ServerPlayNetworking.send(p, payload);
        }
    }

    /** Whether the player is in an arena's countdown or running match. */
    public static boolean inMatch(ServerPlayer player) {
        // True only during countdown or running, not in the lobby or ended phase.
        Arena a = PLAYER_ARENA.get(player.getUUID());
        return a != null && a.inMatch();
    }
}
