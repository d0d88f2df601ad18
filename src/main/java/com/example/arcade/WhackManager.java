/*
 * Runs single-player whack-a-pest rounds on two-block machines, with all hit testing and scoring
 * done on the server. insertToken or clicked calls start, which records a Session in SESSIONS and
 * claims the board in MACHINES; the owner's left-clicks reach onAttack and then swing. Each server
 * tick fires due delayed sounds, then for each session ends it when the player left or time ran
 * out, expires and clears holes, spawns pests and pushes changed state to the block entity. finish
 * removes both map entries and is the exit path from tick, quit and disconnect.
 */
package com.example.arcade;

import com.example.ModItems;
import com.example.block.WhackMachineBlock;
import com.example.block.entity.WhackMachineBlockEntity;
import com.example.network.ArcadeNetworking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Runs Silverfish Smash games. One player owns a whole machine for one 30 second round;
 * pests pop out of the machine's 8 holes and hide again.
 *
 * Gameplay:
 *  - A normal pest is worth 10 points, a golden one 30, both times the combo multiplier.
 *  - Hitting a decoy costs up to 15 points and breaks the combo.
 *  - Combo: consecutive hits raise the score multiplier (up to x4) and the hit pitch.
 *  - All of this is server-authoritative: whether a hit lands is decided here from the
 *    player's view ray.
 */
public final class WhackManager {
    /**
     * One round per player, keyed by UUID; finish removes the entry, and it is always paired with
     * a MACHINES entry for the same board.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /** Machines in use, keyed by dimension and position, so nobody can start a second round on one board. */
    private static final Map<String, UUID> MACHINES = new HashMap<>();
    /**
     * Delayed presentation actions, each due at a serverTicks value; tick runs and removes each
     * one once it is due.
     */
    private static final List<Task> TASKS = new ArrayList<>();
    /**
     * Counts END_SERVER_TICK callbacks and is used only to time TASKS, not the rounds, which use
     * level game time.
     */
    private static long serverTicks;

    private WhackManager() {}

    /**
     * The dimension's string form plus the packed position, so equal positions in different
     * dimensions get distinct keys; callers pass the master position, so both halves of a board
     * share one key.
     */
    private static String key(ResourceKey<Level> dim, BlockPos pos) {
        return dim + "@" + pos.asLong();
    }

    /**
     * Each call adds another set of handlers, so calling it twice would run tick twice per server
     * tick and double every scheduled delay's speed.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(WhackManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // A null player is passed to finish, so the payout branch is skipped and only the
            // machine display is closed.
            Session s = SESSIONS.get(handler.player.getUUID());
            if (s != null) {
                finish(server, null, s, false); // no payout and no refund
            }
        });
        AttackBlockCallback.EVENT.register((player, level, hand, pos, direction) -> {
            return onAttack(player, level, pos);
        });
    }

    /** Whether the stack is the token used to start a round. */
    public static boolean isToken(ItemStack stack) {
        return stack.is(ArcadeEconomy.playItem());
    }

    /**
     * Only the LEFT part is the master; sessions are stored by that position, so tick ends a round
     * once the block there is no longer a LEFT machine part.
     */
    private static boolean isMaster(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof WhackMachineBlock
                && state.getValue(WhackMachineBlock.PART) == WhackMachineBlock.Part.LEFT;
    }

    private static Direction facing(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Falls back to NORTH when the block is gone, so sound and hole positions can still be
        // computed.
        return state.getBlock() instanceof WhackMachineBlock ? state.getValue(WhackMachineBlock.FACING) : Direction.NORTH;
    }

    /**
     * Skips the action silently when the chunk is unloaded or the block entity is not a machine,
     * so display updates are dropped for such boards.
     */
    private static void machine(ServerLevel level, BlockPos pos, Consumer<WhackMachineBlockEntity> action) {
        if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof WhackMachineBlockEntity be) {
            action.accept(be);
        }
    }

    /**
     * The delay counts server ticks from the current counter: scheduled at counter 500 with delay
     * 7, the task is due at 507. The dimension is stored instead of the level, so it is looked up
     * again when run and skipped if gone.
     */
    private static void schedule(ServerLevel level, int delayTicks, Consumer<ServerLevel> action) {
        TASKS.add(new Task(serverTicks + delayTicks, level.dimension(), action));
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // Passing null as the player plays the sound to every nearby listener, the swinger
        // included.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.BLOCKS, volume, pitch);
    }

    private static Vec3 boardPos(ServerLevel level, BlockPos master) {
        // The fixed local offset is turned into a world position by WhackMachineBlock.toWorld
        // using the machine's facing.
        return WhackMachineBlock.toWorld(master, facing(level, master), 1.0, 0.90, 0.5);
    }

    /**
     * Left-click on a machine: swing the hammer. The swing itself is simulated server-side.
     * Returning SUCCESS for a machine that is in use, recently finished, or hit with the mallet
     * keeps the click from breaking the block.
     */
    public static InteractionResult onAttack(Player player, Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Non-machine blocks and spectators fall through to normal block handling.
        if (!(state.getBlock() instanceof WhackMachineBlock) || player.isSpectator()) {
            return InteractionResult.PASS;
        }
        // Either half of the machine resolves to the master position, so both blocks behave the
        // same.
        BlockPos master = WhackMachineBlock.masterPos(state, pos);
        boolean mallet = player.getMainHandItem().is(ModItems.PADDED_MALLET);
        WhackMachineBlockEntity be =
                level.getBlockEntity(master) instanceof WhackMachineBlockEntity m ? m : null;
        // The client side sees only the mallet and the block entity's active flag; MACHINES and
        // the recent-finish window are checked only on the server.
        if (level.isClientSide()) {
            // Client mirrors the server's decision so the click isn't treated as block breaking.
            return mallet || (be != null && be.active()) ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        if (!(player instanceof ServerPlayer sp)) {
            return InteractionResult.PASS;
        }
        Session s = SESSIONS.get(sp.getUUID());
        // The dimension must match too, since the same position in another dimension is another
        // machine.
        if (s != null && s.pos.equals(master) && s.dimension.equals(level.dimension())) {
            swing(sp, s);
            return InteractionResult.SUCCESS;
        }
        // Not this player's round: keep the machine from being punched apart,
        // and tell a mallet holder how to start.
        boolean live = MACHINES.containsKey(key(level.dimension(), master));
        // A machine counts as recent for 40 game ticks after its round ends: finished at 1000, a
        // click at 1039 is still absorbed, one at 1040 may break the block.
        boolean recent = be != null && (be.active() || level.getGameTime() - be.finishTick() < 40);
        if (live || recent || mallet) {
            // The start hint goes only to mallet holders on a free machine who have no round
            // running anywhere.
            if (mallet && !live && s == null) {
                sp.sendOverlayMessage(Component.translatable(
                        "minigamesarcade.silverfish_smash.insert", ArcadeEconomy.WHACK_SMASH_COST, 30));
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /**
     * The hammer's hit test: closest horizontal distance from the eye ray to a hole,
     * checked at four heights above the hole.
     */
    private static double rayDistance(Vec3 eye, Vec3 look, Vec3 hole) {
        double best = Double.MAX_VALUE;
        // A near-horizontal ray never crosses a hole's plane, so MAX_VALUE is returned and the
        // caller cannot pick this hole.
        if (Math.abs(look.y) < 1e-4) {
            return best;
        }
        // Intersects the ray with horizontal planes at four heights above the hole. t is the ray
        // parameter, and only 0 < t ≤ 8 counts. Example: eye.y 65.62, hole.y 64.9 and look.y -0.5
        // give t 1.44 at dy 0.
        for (double dy : new double[]{0.0, 0.06, 0.12, 0.18}) {
            double t = ((hole.y + dy) - eye.y) / look.y;
            if (t <= 0.0 || t > 8.0) {
                continue;
            }
            double px = eye.x + look.x * t;
            double pz = eye.z + look.z * t;
            // Only the horizontal gap is measured, since the point already lies on the hole's
            // plane.
            best = Math.min(best, Math.hypot(px - hole.x, pz - hole.z));
        }
        return best;
    }

    /** One hammer swing: the nearest hittable pest under the ray wins; whiffs punish. */
    private static void swing(ServerPlayer player, Session s) {
        ServerLevel level = player.level();
        long now = level.getGameTime();
        // A rejected swing leaves the cooldown unchanged.
        if (now >= s.end || now < s.nextSwing || !ArcadeNetworking.inReach(player, s.pos)) {
            return;
        }
        Direction f = facing(level, s.pos);
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);

        // Track both the nearest hole under the ray and the nearest pest that can be hit.
        int target = -1;
        int nearestHole = -1;
        // Starting both minima at the hit radius means a hole is a candidate only when strictly
        // inside that radius.
        double targetDist = ArcadeEconomy.WHACK_SMASH_HIT_RADIUS;
        double nearestHoleDist = ArcadeEconomy.WHACK_SMASH_HIT_RADIUS;
        for (int i = 0; i < 8; i++) {
            double dist = rayDistance(eye, look, WhackMachineBlock.holeWorld(s.pos, f, i, 0.0));
            if (dist < nearestHoleDist) {
                nearestHoleDist = dist;
                nearestHole = i;
            }
            // Hittable means occupied, not yet hit, and between one tick after pop-up and down:
            // with up 100 and down 120, ticks 101 to 119.
            boolean hittable = s.kind[i] != 0 && s.hit[i] < 0
                    && now >= s.up[i] + 1 && now < s.down[i];
            if (hittable && dist < targetDist) {
                targetDist = dist;
                target = i;
            }
        }
        // The cooldown is set even when the ray misses every hole.
        s.nextSwing = now + ArcadeEconomy.WHACK_SMASH_HIT_COOLDOWN;
        if (target < 0) {
            // A ray that crosses no hole within the radius costs nothing beyond the cooldown.
            if (nearestHole >= 0) {
                // The swing landed on an empty hole: break the combo and slow the next swing.
                s.whiffs++;
                s.combo = 0;
                // A whiff adds 3 ticks on top of the normal cooldown.
                s.nextSwing += 3;
                Vec3 at = WhackMachineBlock.holeWorld(s.pos, f, nearestHole, 0.05);
                sound(level, at, SoundEvents.WOOL_HIT, 0.9F, 0.7F);
                sound(level, at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.4F, 0.6F);
                s.dirty = true;
            }
            return;
        }
        Vec3 at = WhackMachineBlock.holeWorld(s.pos, f, target, 0.10);
        int kind = s.kind[target];
        int points;
        if (kind == 3) {
            // The penalty is capped at the current score, so the score never drops below zero:
            // with score 8 and a larger penalty, points is -8 and the score becomes 0.
            points = -Math.min(s.score, ArcadeEconomy.WHACK_SMASH_DECOY_PENALTY);
            s.score += points;
            s.combo = 0;
            s.decoys++;
            sound(level, at, SoundEvents.ENDERMITE_HURT, 1.0F, 0.8F);
            sound(level, at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.9F, 0.5F);
            level.sendParticles(ParticleTypes.PORTAL, at.x, at.y, at.z, 14, 0.08, 0.08, 0.08, 0.40D);
            player.sendOverlayMessage(Component.translatable(
                    "minigamesarcade.silverfish_smash.decoy", ArcadeEconomy.WHACK_SMASH_DECOY_PENALTY)
                    .withStyle(ChatFormatting.DARK_PURPLE));
        } else {
            boolean golden = kind == 2;
            // The multiplier is read before combo is incremented. With a step of 5, hits one to
            // five in a row score at x1 and the sixth at x2.
            int mult = s.multiplier();
            points = (golden ? ArcadeEconomy.WHACK_SMASH_GOLDEN_POINTS : ArcadeEconomy.WHACK_SMASH_POINTS) * mult;
            s.score += points;
            s.combo++;
            s.bestCombo = Math.max(s.bestCombo, s.combo);
            s.smashed++;
            // Pitch rises 0.04 per combo and is capped 0.8 above 1.0, which is reached at combo
            // 20.
            float pitch = 1.0F + Math.min(0.8F, s.combo * 0.04F);
            sound(level, at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 1.0F, 1.3F);
            sound(level, at, SoundEvents.SILVERFISH_HURT, 0.9F, pitch);
            level.sendParticles(ParticleTypes.POOF, at.x, at.y, at.z, 4, 0.06, 0.03, 0.06, 0.01D);
            if (golden) {
                s.golden++;
                sound(level, at, SoundEvents.NOTE_BLOCK_BELL.value(), 1.0F, 1.5F);
                sound(level, at, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6F, 1.3F);
                level.sendParticles(ParticleTypes.WAX_ON, at.x, at.y + 0.10, at.z,
                        10, 0.12, 0.08, 0.12, 0.5D);
            }
            // The comparison with the old multiplier is true only when this hit raised it, so
            // nothing is announced once the cap is reached.
            if (s.combo > 0 && s.combo % ArcadeEconomy.WHACK_SMASH_COMBO_STEP == 0 && s.multiplier() > mult) {
                sound(level, at, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.8F, 1.0F + 0.15F * s.multiplier());
                player.sendOverlayMessage(Component.translatable(
                        "minigamesarcade.silverfish_smash.combo", s.multiplier())
                        .withStyle(ChatFormatting.AQUA));
            }
        }
        // The points are kept for display; the hit time starts the 9-tick clear timer in tick.
        s.pts[target] = points;
        s.hit[target] = now;
        // Because down is now, spawn stops counting this hole as up.
        s.down[target] = now; // ends the pop-up immediately
        s.dirty = true;
    }

    // --- Flow: start / clicked / tick ---

    /** Inserts a token into the machine and starts a round. */
    public static void insertToken(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        // Only the master position is accepted here; unlike onAttack, no masterPos conversion is
        // done.
        if (!isMaster(level, pos) || !ArcadeNetworking.inReach(player, pos)) {
            return;
        }
        Session current = SESSIONS.get(player.getUUID());
        // A repeat insert into the player's own machine returns silently.
        if (current != null) {
            // Already playing: never start a second round on another machine.
            if (!current.pos.equals(pos)) {
                player.sendOverlayMessage(Component.translatable(
                        "minigamesarcade.silverfish_smash.finish_first").withStyle(ChatFormatting.YELLOW));
            }
            return;
        }
        // The busy check comes before payment, so no token is taken for a machine someone else is
        // using.
        if (MACHINES.containsKey(key(level.dimension(), pos))) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.silverfish_smash.busy")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Players with infinite materials skip payment; the free flag later blocks the jackpot
        // contribution, the jackpot claim and the refund.
        boolean free = player.hasInfiniteMaterials();
        if (!free && !ArcadeNetworking.payPlay(player, ArcadeEconomy.WHACK_SMASH_COST)) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.coin.need", ArcadeEconomy.WHACK_SMASH_COST)
                    .withStyle(ChatFormatting.RED));
            return;
        }
        start(player, pos, free);
    }

    /**
     * Click on the machine without a token: players with infinite materials start a free round,
     * everyone else is told to insert a token.
     */
    public static void clicked(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        if (!isMaster(level, pos) || !ArcadeNetworking.inReach(player, pos)) {
            return;
        }
        Session own = SESSIONS.get(player.getUUID());
        if (own != null) {
            if (!own.pos.equals(pos)) {
                player.sendOverlayMessage(Component.translatable(
                        "minigamesarcade.silverfish_smash.finish_first").withStyle(ChatFormatting.YELLOW));
            }
            return;
        }
        boolean busy = MACHINES.containsKey(key(level.dimension(), pos));
        // A board showing an active round while no session claims it is closed first, with -1
        // tickets, before any new round starts.
        if (!busy) {
            machine(level, pos, be -> {
                if (be.active()) {
                    be.finish(be.score(), -1, level.getGameTime(), be.top()); // close a stale round display
                }
            });
        }
        if (busy) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.silverfish_smash.busy")
                    .withStyle(ChatFormatting.RED));
        } else if (player.hasInfiniteMaterials()) {
            start(player, pos, true);
        } else {
            player.sendOverlayMessage(Component.translatable(
                    "minigamesarcade.silverfish_smash.insert", ArcadeEconomy.WHACK_SMASH_COST, 30));
        }
    }

    private static void start(ServerPlayer player, BlockPos pos, boolean free) {
        ServerLevel level = player.level();
        // immutable keeps a mutable position passed in from changing the session's stored board.
        Session s = new Session(player.getUUID(), level.dimension(), pos.immutable(), free, level.getGameTime());
        SESSIONS.put(player.getUUID(), s);
        // Both maps are filled together; finish removes both.
        MACHINES.put(key(level.dimension(), pos), player.getUUID());
        if (!free) {
            // Only paid rounds add 4 to the shared jackpot store.
            ArcadeJackpotSavedData.get(level.getServer()).add(4);
        }
        ArcadeProgress.onWhackSmashStarted(player, free);
        // The leaderboard is read once here for the round display; finish reads it again after
        // submitting.
        List<ScoreEntry> top = ArcadeScoresSavedData.get(level).top(pos, "silverfish_smash");
        machine(level, pos, be -> be.start(player.getPlainTextName(), s.start, s.end, top));
        // The round opens with a load-in sound and a three-tone countdown.
        Vec3 board = boardPos(level, pos);
        sound(level, board, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.7F, 1.4F);
        // Three plings at delays 0, 7 and 14 server ticks; the last is pitched 2.0.
        for (int i = 0; i < 3; i++) {
            float p = i == 2 ? 2.0F : 1.4F;
            schedule(level, i * 7, l -> l.playSound(null, board.x, board.y, board.z,
                    SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.BLOCKS, 0.8F, p));
        }
        player.sendOverlayMessage(Component.translatable("minigamesarcade.silverfish_smash.started",
                30).withStyle(ChatFormatting.GREEN));
    }

    /**
     * Linear interpolation rounded to the nearest int: a 4, b 8, t 0.6 gives 4 + 2.4 = 6.4, so 6.
     */
    private static int lerp(int a, int b, double t) {
        return (int) Math.round(a + (b - a) * t);
    }

    private static void spawn(ServerLevel level, Session s, long now) {
        // Progress from 0 to 1 over the round drives every difficulty lerp below.
        double p = s.progress(now);
        int upNow = 0;
        List<Integer> free = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Free holes have kind 0; hit or escaped pests keep their hole until tick clears them.
            if (s.kind[i] == 0) {
                free.add(i);
            } else if (s.hit[i] < 0 && now < s.down[i]) {
                upNow++;
            }
        }
        int maxUp = lerp(ArcadeEconomy.WHACK_SMASH_MAX_UP_START, ArcadeEconomy.WHACK_SMASH_MAX_UP_END, p);
        // When the cap is reached or no hole is free, the spawn is retried 2 ticks later.
        if (upNow >= maxUp || free.isEmpty()) {
            s.nextSpawn = now + 2;
            return;
        }
        // Never the hole that just served, unless it's the last one free.
        if (free.size() > 1) {
            // Integer.valueOf makes this remove by value, not index; when lastHole is -1 or not
            // free, nothing is removed.
            free.remove(Integer.valueOf(s.lastHole));
        }
        int hole = free.get(s.random.nextInt(free.size()));
        double roll = s.random.nextDouble();
        // Decoy chance grows from 0.12 to 0.18 over the round. A roll below the golden chance is
        // golden, the next decoy-sized band is a decoy, and the rest are normal.
        double decoy = 0.12 + 0.06 * p;
        int kind;
        if (roll < ArcadeEconomy.WHACK_SMASH_GOLDEN_CHANCE) {
            kind = 2;
        } else if (roll < ArcadeEconomy.WHACK_SMASH_GOLDEN_CHANCE + decoy) {
            kind = 3;
        } else {
            kind = 1;
        }
        int upTicks = lerp(ArcadeEconomy.WHACK_SMASH_UP_START, ArcadeEconomy.WHACK_SMASH_UP_END, p);
        // Decoys stay 6 ticks longer; golden pests stay 3 ticks shorter but never under 8.
        if (kind == 3) {
            upTicks += 6;
        } else if (kind == 2) {
            upTicks = Math.max(8, upTicks - 3);
        }
        s.kind[hole] = kind;
        s.up[hole] = now;
        // down is 3 ticks past upTicks: at now 200 with upTicks 16, down is 219, and swing allows
        // hits from 201 to 218.
        s.down[hole] = now + 3 + upTicks;
        s.hit[hole] = -1;
        s.pts[hole] = 0;
        s.escaped[hole] = false;
        s.lastHole = hole;
        s.dirty = true;
        int interval = lerp(ArcadeEconomy.WHACK_SMASH_SPAWN_START, ArcadeEconomy.WHACK_SMASH_SPAWN_END, p);
        // The interval is jittered by -2 to +2 and kept at least 3: an interval of 10 gives the
        // next spawn 8 to 12 ticks away.
        s.nextSpawn = now + Math.max(3, interval + s.random.nextInt(5) - 2);
        Vec3 at = WhackMachineBlock.holeWorld(s.pos, facing(level, s.pos), hole, 0.05);
        switch (kind) {
            case 2 -> {
                sound(level, at, SoundEvents.SILVERFISH_AMBIENT, 0.7F, 1.9F);
                sound(level, at, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.7F, 1.8F);
            }
            case 3 -> sound(level, at, SoundEvents.ENDERMITE_AMBIENT, 0.7F, 1.2F);
            // Normal pests get a random pitch from 1.4 to 1.8.
            default -> sound(level, at, SoundEvents.SILVERFISH_AMBIENT, 0.6F, 1.4F + s.random.nextFloat() * 0.4F);
        }
    }

    private static void tick(MinecraftServer server) {
        // Incremented before the due check, so a task scheduled last tick with delay 1 fires now.
        serverTicks++;
        // Scheduled presentation steps (delayed sounds): unaffected by round state.
        if (!TASKS.isEmpty()) {
            // Due tasks are gathered first and run after the iterator loop, so an action that
            // calls schedule does not change TASKS mid-iteration.
            List<Task> due = new ArrayList<>();
            Iterator<Task> it = TASKS.iterator();
            while (it.hasNext()) {
                Task t = it.next();
                if (t.due() <= serverTicks) {
                    due.add(t);
                    it.remove();
                }
            }
            for (Task t : due) {
                ServerLevel level = server.getLevel(t.dimension());
                if (level != null) {
                    t.action().accept(level);
                }
            }
        }
        if (SESSIONS.isEmpty()) {
            return;
        }
        // Iterates over a copy because finish removes entries from SESSIONS inside this loop.
        for (Session s : SESSIONS.values().toArray(new Session[0])) {
            ServerPlayer player = server.getPlayerList().getPlayer(s.player);
            ServerLevel level = server.getLevel(s.dimension);
            // An offline player, an unloaded dimension or a missing master block ends the round
            // without payout.
            if (player == null || level == null || !isMaster(level, s.pos)) {
                finish(server, player, s, false);
                continue;
            }
            boolean away = !player.level().dimension().equals(s.dimension)
                    || player.isSpectator()
                    || player.distanceToSqr(Vec3.atCenterOf(s.pos)) > 64.0;
            if (away) {
                player.sendSystemMessage(Component.translatable("minigamesarcade.silverfish_smash.walked_away")
                        .withStyle(ChatFormatting.YELLOW));
                finish(server, player, s, true); // played; post what was smashed
                continue;
            }
            long now = level.getGameTime();
            // The end check comes before the hole updates, so nothing spawns at or after end.
            if (now >= s.end) {
                finish(server, player, s, true);
                continue;
            }
            for (int i = 0; i < 8; i++) {
                if (s.kind[i] == 0) {
                    continue;
                }
                if (s.hit[i] >= 0) {
                    // A smashed pest stays visible for 9 ticks before its hole is freed.
                    if (now >= s.hit[i] + 9) {
                        s.kind[i] = 0; // smashed pest is cleared from the hole
                        s.dirty = true;
                    }
                    continue;
                }
                if (now >= s.down[i]) {
                    // The escaped flag makes each pest break the combo at most once; escaping
                    // decoys never break it.
                    if (!s.escaped[i]) {
                        s.escaped[i] = true;
                        if (s.kind[i] != 3 && s.combo > 0) {
                            s.combo = 0; // a pest got away: combo lost
                            s.dirty = true;
                        }
                    }
                    // An escaped pest is cleared 4 ticks after its down time.
                    if (now >= s.down[i] + 4) {
                        s.kind[i] = 0;
                        s.dirty = true;
                    }
                }
            }
            if (now >= s.nextSpawn) {
                spawn(level, s, now);
            }
            long left = s.end - now;
            // Ticks once per remaining second in the last five, at 100, 80, 60, 40 and 20 ticks
            // left; 0 is never reached, since the round ends there first.
            if (left <= 5 * 20 && left % 20 == 0) {
                sound(level, boardPos(level, s.pos), SoundEvents.NOTE_BLOCK_HAT.value(), 0.8F, 1.6F);
            }
            // The dirty flag batches all changes into at most one block entity update per tick per
            // session.
            if (s.dirty) {
                s.dirty = false;
                machine(level, s.pos, be -> be.update(s.score, s.combo, s.smashed, s.kind, s.up, s.down, s.hit, s.pts));
            }
        }
    }

    /** Ends the player's round; the token is refunded if nothing has happened yet. */
    public static boolean quit(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        if (s == null) {
            return false;
        }
        // Any swing or score marks the round as started; a round where pests only escaped still
        // counts as unplayed and is refunded if paid.
        boolean started = s.smashed > 0 || s.whiffs > 0 || s.decoys > 0 || s.score > 0;
        boolean refunded = !started && !s.free;
        if (refunded) {
            ArcadeSessions.refund(player, ArcadeEconomy.WHACK_SMASH_COST);
        }
        // Unplayed rounds end without payout, so they give no tickets and post no score.
        finish(player.level().getServer(), player, s, started);
        return true;
    }

    private static void finish(MinecraftServer server, @Nullable ServerPlayer player, Session s, boolean payOut) {
        // Both map entries are removed first, so player and machine are freed even when the level
        // is missing.
        SESSIONS.remove(s.player);
        MACHINES.remove(key(s.dimension, s.pos));
        ServerLevel level = server.getLevel(s.dimension);
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        if (player != null && payOut) {
            String name = player.getPlainTextName();
            int tickets = ArcadeEconomy.whackSmashTickets(s.score);
            if (tickets > 0) {
                ArcadeNetworking.giveTickets(player, tickets);
            }
            // The jackpot tier needs a positive score.
            boolean topTier = s.score > 0 && ArcadeEconomy.whackSmashJackpotTier(s.score);
            // Jackpot is claimed first so the bonus knows whether it paid out.
            int jackpot = 0;
            // Free rounds never claim the jackpot, but still get the top-tier bonus with the free
            // flag.
            if (topTier && !s.free) {
                jackpot = ArcadeNetworking.claimJackpot(player,
                        "silverfish_smash", "minigamesarcade.game.silverfish_smash");
            }
            if (topTier) {
                GambaCompat.bonus(player, jackpot > 0 ? GambaCompat.Occasion.JACKPOT
                                : GambaCompat.Occasion.TOP_TIER, s.free,
                        Component.translatable("minigamesarcade.game.silverfish_smash"));
            }
            // Rank 0 means first place on this machine's board and triggers the high-score
            // message; -1 means nothing was submitted.
            int rank = s.score > 0
                    ? ArcadeScoresSavedData.get(level).submit(s.pos, "silverfish_smash", name, s.score)
                    : -1;
            if (s.score > 0) {
                ArcadeGlobalScoresSavedData.get(server).submit("silverfish_smash", name, s.score, level);
            }
            // The leaderboard is read again after submit, so the display includes this score.
            machine(level, s.pos, be -> be.finish(s.score, tickets, now,
                    ArcadeScoresSavedData.get(level).top(s.pos, "silverfish_smash")));
            Vec3 board = boardPos(level, s.pos);
            sound(level, board, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 1.3F, 0.6F);
            // The second didgeridoo plays 6 server ticks after the first.
            schedule(level, 6, l -> l.playSound(null, board.x, board.y, board.z,
                    SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.BLOCKS, 1.3F, 0.6F));
            jingle(level, board, tickets);
            player.sendSystemMessage(Component.translatable("minigamesarcade.silverfish_smash.final",
                            s.score, s.smashed, s.golden, s.bestCombo, tickets)
                    .withStyle(tickets > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
            if (rank == 0) {
                player.sendSystemMessage(Component.translatable("minigamesarcade.silverfish_smash.high_score")
                        .withStyle(ChatFormatting.AQUA));
            }
            // Progress is credited with tickets plus any jackpot won.
            ArcadeProgress.onWhackSmashFinished(player, s.smashed, s.golden, tickets + jackpot);
        } else {
            // No payout: the machine still shows the final score, without tickets.
            machine(level, s.pos, be -> be.finish(s.score, -1, now,
                    ArcadeScoresSavedData.get(level).top(s.pos, "silverfish_smash")));
        }
    }

    private static void jingle(ServerLevel level, Vec3 at, int tickets) {
        // Wins play four rising notes and losses three falling ones, starting 14 ticks after the
        // call and 3 ticks apart: a win plays at 14, 17, 20 and 23.
        float[] win = {1.0F, 1.26F, 1.5F, 2.0F};
        float[] lose = {1.0F, 0.84F, 0.7F};
        float[] notes = tickets > 0 ? win : lose;
        for (int i = 0; i < notes.length; i++) {
            float p = notes[i];
            schedule(level, 14 + i * 3, l -> l.playSound(null, at.x, at.y, at.z,
                    tickets > 0 ? SoundEvents.NOTE_BLOCK_BIT.value() : SoundEvents.NOTE_BLOCK_BASS.value(),
                    SoundSource.BLOCKS, 0.8F, p));
        }
        // At 18 or more tickets a level-up sound follows the last note, at 14 + 4 × 3 = 26 ticks
        // for a win.
        if (tickets >= 18) {
            schedule(level, 14 + notes.length * 3, l -> l.playSound(null, at.x, at.y, at.z,
                    SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.8F, 1.2F));
        }
    }

    /**
     * Mutable state of one round; the eight-slot arrays are parallel and indexed by hole 0 to 7.
     */
    private static final class Session {
        final UUID player;
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final boolean free;
        final long start;
        final long end;
        /**
         * Each session has its own Random for hole, kind, pitch and spawn jitter.
         */
        final Random random = new Random();
        int score;
        int combo;
        int bestCombo;
        int smashed;
        int golden;
        int decoys;
        int whiffs;
        /**
         * Starts at 0, so the first swing is never held back by the cooldown.
         */
        long nextSwing;
        long nextSpawn;
        /**
         * -1 excludes no hole on the first spawn.
         */
        int lastHole = -1;
        /**
         * Set by every change shown on the board; tick clears it after pushing the arrays to the
         * block entity.
         */
        boolean dirty;
        /**
         * 0 is empty, 2 golden, 3 decoy, and any other nonzero kind scores as a normal pest.
         */
        final int[] kind = new int[8];
        final long[] up = new long[8];
        final long[] down = new long[8];
        /**
         * -1 means not hit; the constructor fills every slot with it, and spawn resets it.
         */
        final long[] hit = new long[8];
        final int[] pts = new int[8];
        /**
         * Makes an expiring pest break the combo at most once.
         */
        final boolean[] escaped = new boolean[8];

        Session(UUID player, ResourceKey<Level> dimension, BlockPos pos, boolean free, long start) {
            this.player = player;
            this.dimension = dimension;
            this.pos = pos;
            this.free = free;
            this.start = start;
            this.end = start + ArcadeEconomy.WHACK_SMASH_ROUND_TICKS;
            // The first spawn waits for the ready period after start.
            this.nextSpawn = start + ArcadeEconomy.WHACK_SMASH_READY_TICKS;
            Arrays.fill(hit, -1L);
        }

        /**
         * Clamped to the range 0 to 1: halfway through the round it returns 0.5, and after end it
         * stays 1.
         */
        double progress(long now) {
            return Math.max(0.0, Math.min(1.0, (now - start) / (double) ArcadeEconomy.WHACK_SMASH_ROUND_TICKS));
        }

        /** Score multiplier: one step up every 5 consecutive hits, capped at x4. */
        int multiplier() {
            return Math.min(ArcadeEconomy.WHACK_SMASH_MAX_MULTIPLIER, 1 + combo / ArcadeEconomy.WHACK_SMASH_COMBO_STEP);
        }
    }

    /**
     * due is a serverTicks value, not level game time.
     */
    private record Task(long due, ResourceKey<Level> dimension, Consumer<ServerLevel> action) {
    }
}
