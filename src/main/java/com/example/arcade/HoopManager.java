/*
 * Runs timed basketball rounds on arcade machines on the server, with all state kept in three
 * static maps that must stay in step: sessions by player, by numeric id, and machine key to
 * player. A round begins in insertToken or clicked, passes canStart, and start adds it to all
 * three maps. throwBall spawns a ball entity that carries the session id, and the entity later
 * calls ballScored or ballMissed, which find the session through that id. tick ends rounds on
 * timeout, disconnection or walking away, and finish removes the session from all three maps
 * before paying out.
 */
package com.example.arcade;

import com.example.ModItems;
import com.example.block.HoopShotBlock;
import com.example.block.entity.HoopMachineBlockEntity;
import com.example.entity.HoopBallEntity;
import com.example.network.ArcadeNetworking;
import com.example.network.HoopNetworking;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Runs Hoop Shot rounds. One player owns a machine for a {@link ArcadeEconomy#HOOP_ROUND_TICKS}
 * round and throws the arcade basketball at the hoop: a swish scores
 * {@link ArcadeEconomy#HOOP_SWISH_POINTS}, any other basket {@link ArcadeEconomy#HOOP_BANK_POINTS};
 * in the last {@link ArcadeEconomy#HOOP_MOVING_TICKS} the hoop slides and baskets count double.
 * {@link ArcadeEconomy#HOOP_ON_FIRE_STREAK} baskets in a row set the player on fire; a basket
 * thrown in the last {@link ArcadeEconomy#HOOP_BUZZER_BEATER_TICKS} is a buzzer beater. Balls
 * still in the air when time runs out have {@link ArcadeEconomy#HOOP_OVERTIME_TICKS} to land.
 *
 * <p>Each throw becomes a {@link HoopBallEntity} replaying {@link HoopSim}; it reports its
 * basket or miss back here.
 */
public final class HoopManager {
    /**
     * At most one round per player, since put replaces any earlier entry under the same UUID.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Ball entities hold only the session id. Once finish removes it, reports from balls still in
     * the air find nothing and are ignored.
     */
    private static final Map<Long, Session> BY_ID = new HashMap<>();
    /** Machines in use, keyed by dimension and BOTTOM position. */
    private static final Map<String, UUID> MACHINES = new HashMap<>();
    /**
     * Incremented on each start and never reset, so a ball from an ended round cannot match a
     * newer session.
     */
    private static long nextId = 1;

    /**
     * Converts milliseconds to ticks at 50 ms per tick, truncating: a 520 ms cooldown becomes 10
     * ticks.
     */
    private static final long COOLDOWN_TICKS = ArcadeEconomy.HOOP_THROW_COOLDOWN_MS / 50;

    private HoopManager() {}

    /**
     * Must be called once at startup. A disconnect ends the round without payout and passes no
     * player, so the session packet and the loaned ball are both skipped.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(HoopManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            Session s = SESSIONS.get(handler.player.getUUID());
            if (s != null) {
                finish(server, null, s, false);
            }
        });
    }

    public static boolean isToken(ItemStack stack) {
        return stack.is(ArcadeEconomy.playItem());
    }

    public static boolean isBall(ItemStack stack) {
        return stack.is(ModItems.ARCADE_BASKETBALL);
    }

    /**
     * Only the BOTTOM block counts as the machine, matching the position used in session and
     * MACHINES keys.
     */
    private static boolean isMachine(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof HoopShotBlock && state.getValue(HoopShotBlock.PART) == HoopShotBlock.Part.BOTTOM;
    }

    /**
     * Falls back to NORTH when the block is gone, so coordinate conversion still returns a result.
     */
    private static Direction facing(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof HoopShotBlock ? state.getValue(HoopShotBlock.FACING) : Direction.NORTH;
    }

    /**
     * Skips the action when the chunk is unloaded or the block entity is of another type, so
     * display updates there are dropped.
     */
    private static void machine(ServerLevel level, BlockPos pos, Consumer<HoopMachineBlockEntity> action) {
        if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof HoopMachineBlockEntity be) {
            action.accept(be);
        }
    }

    /** A world position in machine coordinates: {@code {a, y, c}} (see {@link HoopSim}). */
    public static double[] toMachine(BlockPos machine, Direction f, Vec3 at) {
        // a is the offset from the block centre projected on the facing, c the offset projected on
        // its clockwise neighbour, and y the height above the block's bottom. For a machine at
        // (0,64,0) facing SOUTH with the point at (0.5,65.5,3.5): dx=0 and dz=3, giving a=3,
        // y=1.5, c=0.
        Direction right = f.getClockWise();
        double dx = at.x - (machine.getX() + 0.5);
        double dz = at.z - (machine.getZ() + 0.5);
        return new double[] {dx * f.getStepX() + dz * f.getStepZ(), at.y - machine.getY(),
                dx * right.getStepX() + dz * right.getStepZ()};
    }

    /** Whether a point (machine coordinates) is inside the throwing area in front of the machine. */
    public static boolean inThrowArea(double a, double c) {
        // The near edge is exclusive and the far edge inclusive: a must be past 0.5 and at most
        // range+0.5, and the sideways distance |c| must be within HOOP_THROW_SIDE.
        return a > 0.5 && a <= ArcadeEconomy.HOOP_THROW_RANGE + 0.5 && Math.abs(c) <= ArcadeEconomy.HOOP_THROW_SIDE;
    }

    // --- Flow: insert / click / throw / score / tick ---

    public static void insertToken(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        // All checks run before payment, so a refused start costs nothing.
        if (!isMachine(level, pos) || !ArcadeNetworking.inReach(player, pos) || !canStart(player, level, pos)) {
            return;
        }
        // Players with infinite materials play without paying. The free flag later skips the
        // jackpot contribution and the refund.
        boolean free = player.hasInfiniteMaterials();
        if (!free && !LaneSessions.pay(player, ArcadeEconomy.HOOP_COST)) {
            return;
        }
        start(player, pos, free);
    }

    public static void clicked(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        if (!isMachine(level, pos) || !ArcadeNetworking.inReach(player, pos)) {
            return;
        }
        Session own = SESSIONS.get(player.getUUID());
        // Clicking one's own machine mid-round only shows the current score. Clicking any other
        // machine goes on to the start checks.
        if (own != null && own.pos.equals(pos)) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.hoop_shot.score_hud", own.score)
                    .withStyle(ChatFormatting.GOLD));
            return;
        }
        if (!canStart(player, level, pos)) {
            return;
        }
        // Free players start with a click alone. Everyone else is told the cost and the round
        // length in seconds (ticks / 20).
        if (player.hasInfiniteMaterials()) {
            start(player, pos, true);
        } else {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.hoop_shot.insert",
                    ArcadeEconomy.HOOP_COST, ArcadeEconomy.HOOP_ROUND_TICKS / 20));
        }
    }

    private static boolean canStart(ServerPlayer player, ServerLevel level, BlockPos pos) {
        Session current = SESSIONS.get(player.getUUID());
        // The player's current machine position, or null, and whether this machine is taken are
        // both decided here and then passed to the shared check.
        return LaneSessions.canStart(player, current == null ? null : current.pos, pos,
                MACHINES.containsKey(LaneSessions.key(level.dimension(), pos)), "hoop_shot");
    }

    private static void start(ServerPlayer player, BlockPos pos, boolean free) {
        ServerLevel level = player.level();
        long now = level.getGameTime();
        // immutable() keeps a mutable position passed by the caller from changing the session's
        // key later. The round's end tick is set in the constructor.
        Session s = new Session(nextId++, player.getUUID(), level.dimension(), pos.immutable(), free, now);
        SESSIONS.put(player.getUUID(), s);
        BY_ID.put(s.id, s);
        MACHINES.put(LaneSessions.key(level.dimension(), pos), player.getUUID());
        if (!free) {
            // Only paid rounds feed the jackpot, by the per-token amount times the cost.
            ArcadeJackpotSavedData.get(level.getServer()).add(ArcadeEconomy.JACKPOT_PER_TOKEN * ArcadeEconomy.HOOP_COST);
        }
        ArcadeProgress.onHoopStarted(player, free);
        // A ball is handed out only when the player has none, and gaveBall records this so finish
        // takes exactly one back.
        if (ArcadeNetworking.countItems(player, ModItems.ARCADE_BASKETBALL) == 0) {
            ArcadeNetworking.giveStack(player, new ItemStack(ModItems.ARCADE_BASKETBALL));
            s.gaveBall = true;
        }
        List<ScoreEntry> top = ArcadeScoresSavedData.get(level).top(pos, ArcadeEconomy.HOOP_ID);
        // The machine display gets the player name, the start and end ticks, and the current top
        // scores.
        machine(level, pos, be -> be.start(player.getPlainTextName(), s.start, s.end, top));
        sendSession(player, s.pos, true);
        level.playSound(null, pos, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.BLOCKS, 1.0F, 1.2F);
        player.sendOverlayMessage(Component.translatable("minigamesarcade.hoop_shot.started",
                ArcadeEconomy.HOOP_ROUND_TICKS / 20).withStyle(ChatFormatting.GREEN));
    }

    private static void sendSession(ServerPlayer player, BlockPos pos, boolean active) {
        // Clients that cannot receive this payload get no packet.
        if (ServerPlayNetworking.canSend(player, HoopNetworking.SessionPayload.TYPE)) {
            ServerPlayNetworking.send(player, new HoopNetworking.SessionPayload(pos, active));
        }
    }

    /** The basketball let go after {@code chargeTicks} of charging: throws it along the player's look. */
    public static void throwBall(ServerPlayer player, int chargeTicks) {
        Session s = SESSIONS.get(player.getUUID());
        if (s == null || !(player.level() instanceof ServerLevel level) || !level.dimension().equals(s.dimension)) {
            return;
        }
        long now = level.getGameTime();
        // Throws are refused silently when the charge is too short, the round is over, the
        // cooldown is still running, too many balls are in the air, or the throw cap is reached.
        // Because lastThrow starts at -1000, the first throw is not held back by any cooldown
        // under 1000 ticks.
        if (chargeTicks < ArcadeEconomy.HOOP_MIN_CHARGE_TICKS || now >= s.end || now < s.lastThrow + COOLDOWN_TICKS
                || s.inFlight >= ArcadeEconomy.HOOP_MAX_IN_FLIGHT || s.throwsMade >= ArcadeEconomy.HOOP_MAX_THROWS) {
            return;
        }
        Direction f = facing(level, s.pos);
        // The release point is 0.2 below the eyes. The same point, in machine coordinates, both
        // decides the throw area and becomes the ball's launch point.
        Vec3 hand = player.getEyePosition().subtract(0, 0.2, 0);
        double[] p = toMachine(s.pos, f, hand);
        if (!inThrowArea(p[0], p[2])) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.hoop_shot.too_far")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        // Charge is a fraction capped at 1, and speed is linear between min and max. Charging for
        // half of HOOP_CHARGE_TICKS gives the midpoint speed, and overcharging gives max.
        double charge = Math.min(1.0, chargeTicks / (double) ArcadeEconomy.HOOP_CHARGE_TICKS);
        double speed = ArcadeEconomy.HOOP_MIN_SPEED + charge * (ArcadeEconomy.HOOP_MAX_SPEED - ArcadeEconomy.HOOP_MIN_SPEED);
        Vec3 look = player.getViewVector(1.0F);
        Direction right = f.getClockWise();
        // The look vector is turned into machine axes the same way toMachine does it, then scaled
        // by speed. The vertical part is only scaled.
        double va = (look.x * f.getStepX() + look.z * f.getStepZ()) * speed;
        double vc = (look.x * right.getStepX() + look.z * right.getStepZ()) * speed;
        double vy = look.y * speed;
        // Once the slide has begun, the ball gets a phase equal to the ticks since the slide
        // started. Before that it gets STILL, which makes HoopSim keep the hoop at offset 0. The
        // multiplier is fixed at throw time, not at scoring time.
        long slideStart = s.end - ArcadeEconomy.HOOP_MOVING_TICKS;
        boolean moving = now >= slideStart;
        HoopBallEntity ball = new HoopBallEntity(level, player, s.pos, f,
                new Vector3f((float) p[0], (float) p[1], (float) p[2]),
                new Vector3f((float) va, (float) vy, (float) vc),
                moving ? now - slideStart : HoopSim.STILL, s.onFire);
        ball.sessionId = s.id;
        ball.multiplier = moving ? ArcadeEconomy.HOOP_MOVING_MULTIPLIER : 1;
        // Ticks left at release. ballScored uses this for the buzzer-beater test, even if the ball
        // lands after time runs out.
        ball.thrownTicksLeft = (int) (s.end - now);
        level.addFreshEntity(ball);
        // Counted only after the ball is spawned. ballScored and ballMissed lower it, and tick
        // waits for it to reach zero.
        s.inFlight++;
        s.throwsMade++;
        s.lastThrow = now;
        level.playSound(null, hand.x, hand.y, hand.z, SoundEvents.WOOL_HIT, SoundSource.PLAYERS, 0.6F, 1.4F);
    }

    /** A ball dropped through the hoop. */
    public static void ballScored(HoopBallEntity ball, HoopSim sim) {
        Session s = BY_ID.get(ball.sessionId);
        if (s == null || !(ball.level() instanceof ServerLevel level)) {
            return;
        }
        // Clamped at zero so extra reports never drive the count negative.
        s.inFlight = Math.max(0, s.inFlight - 1);
        boolean swish = sim.swish();
        // For example, a swish during the slide earns HOOP_SWISH_POINTS times
        // HOOP_MOVING_MULTIPLIER.
        int points = (swish ? ArcadeEconomy.HOOP_SWISH_POINTS : ArcadeEconomy.HOOP_BANK_POINTS) * ball.multiplier;
        s.score += points;
        s.streak++;
        // Null when the player is offline. The score is still counted, but messages, progress and
        // packets are skipped.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(s.player);
        Vec3 at = ball.position();
        level.playSound(null, at.x, at.y, at.z, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 0.9F,
                swish ? 1.6F : 1.2F);
        if (swish) {
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, at.x, at.y + 0.2, at.z, 6, 0.15, 0.1, 0.15, 0.02);
        }
        boolean lit = false;
        // Set only on the change into the on-fire state, so later baskets in the same streak do
        // not repeat the sound or the award. Balls thrown afterwards carry onFire.
        if (s.streak >= ArcadeEconomy.HOOP_ON_FIRE_STREAK && !s.onFire) {
            s.onFire = true;
            lit = true;
            level.playSound(null, at.x, at.y, at.z, SoundEvents.BLAZE_SHOOT, SoundSource.BLOCKS, 0.8F, 1.0F);
        }
        // A ball thrown with 10 ticks left and a threshold of 20 counts as a buzzer beater even if
        // it drops after the buzzer.
        boolean buzzer = ball.thrownTicksLeft <= ArcadeEconomy.HOOP_BUZZER_BEATER_TICKS;
        if (player != null) {
            if (swish) ArcadeProgress.onHoopSwish(player);
            if (lit) {
                ArcadeProgress.onHoopOnFire(player);
                player.sendOverlayMessage(Component.translatable("minigamesarcade.hoop_shot.on_fire")
                        .withStyle(ChatFormatting.GOLD));
            }
            if (buzzer) {
                ArcadeProgress.onHoopBuzzerBeater(player);
                player.sendSystemMessage(Component.translatable("minigamesarcade.hoop_shot.buzzer_beater")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            if (ServerPlayNetworking.canSend(player, HoopNetworking.ScorePayload.TYPE)) {
                ServerPlayNetworking.send(player, new HoopNetworking.ScorePayload(s.pos, points, swish, s.score));
            }
        }
        machine(level, s.pos, be -> be.update(s.score, s.streak, s.onFire));
    }

    /** A ball hit the floor without scoring: the streak is over. */
    public static void ballMissed(HoopBallEntity ball) {
        Session s = BY_ID.get(ball.sessionId);
        if (s == null || !(ball.level() instanceof ServerLevel level)) {
            return;
        }
        // A single miss clears both the streak and the on-fire state.
        s.inFlight = Math.max(0, s.inFlight - 1);
        s.streak = 0;
        s.onFire = false;
        machine(level, s.pos, be -> be.update(s.score, s.streak, s.onFire));
    }

    private static void tick(MinecraftServer server) {
        if (SESSIONS.isEmpty()) {
            return;
        }
        // Copied to an array because finish removes entries from SESSIONS during this loop, and
        // iterating the live view would throw ConcurrentModificationException.
        for (Session s : SESSIONS.values().toArray(new Session[0])) {
            ServerPlayer player = server.getPlayerList().getPlayer(s.player);
            ServerLevel level = server.getLevel(s.dimension);
            // Player offline, dimension unloaded or machine broken: the round ends without payout.
            if (player == null || level == null || !isMachine(level, s.pos)) {
                finish(server, player, s, false);
                continue;
            }
            // Walking away ends the round with payout, so the score so far still earns tickets.
            if (LaneSessions.walkedAway(player, s.dimension, s.pos, 100.0, "hoop_shot")) {
                finish(server, player, s, true);
                continue;
            }
            long now = level.getGameTime();
            long left = s.end - now;
            // Equality tests fire on one tick each as left drops by one every tick. This one
            // announces that the hoop starts sliding.
            if (left == ArcadeEconomy.HOOP_MOVING_TICKS) {
                level.playSound(null, s.pos, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.BLOCKS, 1.0F, 1.5F);
                player.sendOverlayMessage(Component.translatable("minigamesarcade.hoop_shot.moving",
                        ArcadeEconomy.HOOP_MOVING_MULTIPLIER).withStyle(ChatFormatting.AQUA));
            }
            // Beeps at 100, 80, 60, 40 and 20 ticks left: five countdown beeps.
            if (left > 0 && left <= 100 && left % 20 == 0) {
                level.playSound(null, s.pos, SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.BLOCKS, 0.8F, 1.6F);
            }
            if (left == 0) {
                level.playSound(null, s.pos, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.BLOCKS, 1.3F, 0.6F);
            }
            // The round ends once time is up and no balls are in the air, or when overtime runs
            // out even with balls still flying. With an overtime of 60, it is forced at left =
            // -60.
            if ((left <= 0 && s.inFlight == 0) || left <= -ArcadeEconomy.HOOP_OVERTIME_TICKS) {
                finish(server, player, s, true);
            }
        }
    }

    /** Ends the player's round; the tokens are refunded if no ball was thrown yet. */
    public static boolean quit(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        if (s == null) {
            return false;
        }
        // Tokens come back only for paid rounds with no throws, and payout happens only if at
        // least one ball was thrown.
        if (s.throwsMade == 0 && !s.free) {
            ArcadeSessions.refund(player, ArcadeEconomy.HOOP_COST);
        }
        finish(player.level().getServer(), player, s, s.throwsMade > 0);
        return true;
    }

    /**
     * The session leaves all three maps first, so late ball reports and a second finish for the
     * same round find nothing.
     */
    private static void finish(MinecraftServer server, @Nullable ServerPlayer player, Session s, boolean payOut) {
        SESSIONS.remove(s.player);
        BY_ID.remove(s.id);
        MACHINES.remove(LaneSessions.key(s.dimension, s.pos));
        ServerLevel level = server.getLevel(s.dimension);
        if (player != null) {
            sendSession(player, s.pos, false);
            // Takes back only the ball this round handed out, and only while the player is online
            // to hold it.
            if (s.gaveBall) {
                ArcadeNetworking.takeItems(player, ModItems.ARCADE_BASKETBALL, 1);
            }
        }
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        // Without payout the display shows -1 tickets and no score is submitted.
        if (player == null || !payOut) {
            machine(level, s.pos, be -> be.finish(s.score, -1, now,
                    ArcadeScoresSavedData.get(level).top(s.pos, ArcadeEconomy.HOOP_ID)));
            return;
        }
        String name = player.getPlainTextName();
        int tickets = ArcadeEconomy.hoopTickets(s.score);
        if (tickets > 0) {
            ArcadeNetworking.giveTickets(player, tickets);
        }
        boolean topTier = ArcadeEconomy.hoopJackpotTier(s.score);
        // topTierBonus gets both the tier test and the free flag. The amount it returns is added
        // to tickets for the progress call.
        int jackpot = LaneSessions.topTierBonus(player, ArcadeEconomy.HOOP_ID, "minigamesarcade.game.hoop_shot",
                topTier, s.free);
        // submit returns the rank, which highScore then uses.
        int rank = LaneSessions.submit(server, level, s.pos, ArcadeEconomy.HOOP_ID, name, s.score);
        int paid = tickets;
        machine(level, s.pos, be -> be.finish(s.score, paid, now,
                ArcadeScoresSavedData.get(level).top(s.pos, ArcadeEconomy.HOOP_ID)));
        level.playSound(null, s.pos, tickets > 0 ? SoundEvents.PLAYER_LEVELUP : SoundEvents.NOTE_BLOCK_BASS.value(),
                SoundSource.BLOCKS, 0.8F, tickets > 0 ? 1.2F : 0.7F);
        player.sendSystemMessage(Component.translatable("minigamesarcade.hoop_shot.final", s.score, tickets)
                .withStyle(tickets > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        LaneSessions.highScore(player, rank, "hoop_shot");
        ArcadeProgress.onHoopFinished(player, s.score, tickets + jackpot);
    }

    /**
     * One round's state: the final fields identify the round, and the rest change with throws and
     * reports.
     */
    private static final class Session {
        final long id;
        final UUID player;
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final boolean free;
        final long start;
        final long end;
        int score;
        int streak;
        boolean onFire;
        int inFlight;
        int throwsMade;
        /**
         * Far in the past, so the cooldown test lets the first throw through.
         */
        long lastThrow = -1000L;
        boolean gaveBall;

        Session(long id, UUID player, ResourceKey<Level> dimension, BlockPos pos, boolean free, long start) {
            this.id = id;
            this.player = player;
            this.dimension = dimension;
            this.pos = pos;
            this.free = free;
            this.start = start;
            // Fixed when the round begins. throwBall, tick and the slide timing all measure from
            // it.
            this.end = start + ArcadeEconomy.HOOP_ROUND_TICKS;
        }
    }
}
