/*
 * Tracks skee-ball games in two static maps that must stay in step: SESSIONS maps each player's
 * UUID to their game, and LANES maps a lane key to the UUID of the player using that lane.
 * insertToken and clicked run their checks and then call start, which fills both maps and readies
 * the lane block entity. throwBall spawns a ball entity, and that entity later calls ballLanded,
 * which adds the pocket's points. The game ends in finish, which clears both maps first. finish is
 * reached on the last landing, on quit, on disconnect, or from the per-tick sweep.
 */
package com.example.arcade;

import com.example.block.SkeeBallBlock;
import com.example.block.entity.SkeeLaneBlockEntity;
import com.example.entity.SkeeBallEntity;
import com.example.network.ArcadeNetworking;
import com.example.network.SkeeNetworking;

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
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Runs skee-ball games. One player owns a lane for one game of {@link ArcadeEconomy#SKEE_BALLS}
 * balls: each throw (power and aim from the client's charge meter) becomes a
 * {@link SkeeBallEntity} that replays {@link SkeeBallSim}; the pocket it drops into adds to the
 * score, and after the last ball the lane spits the tickets of the score's tier.
 *
 * <p>Server-authoritative: the throw is checked (reach, cooldown, balls left) and given a little
 * noise here; the landing comes from the same sim the clients replay.
 */
public final class SkeeBallManager {
    /**
     * One game per player: start overwrites any entry under the same UUID, and finish removes it
     * by Session.player.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /** Lanes in use, keyed by dimension and START position. */
    private static final Map<String, UUID> LANES = new HashMap<>();
    /**
     * Used only for the noise added to throws; where a ball lands comes from SkeeBallSim, not from
     * here.
     */
    private static final Random RANDOM = new Random();

    /**
     * Game time advances one tick per 50 ms at the standard 20 ticks per second. The integer
     * division truncates, so 1030 ms gives 20 ticks.
     */
    private static final long COOLDOWN_TICKS = ArcadeEconomy.SKEE_THROW_COOLDOWN_MS / 50;
    private static final long IDLE_TICKS = ArcadeEconomy.SKEE_IDLE_TIMEOUT_MS / 50;

    private SkeeBallManager() {}

    /**
     * Must be called once at startup, or idle and abandoned games are never swept.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(SkeeBallManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            Session s = SESSIONS.get(handler.player.getUUID());
            if (s != null) {
                // Passing a null player makes finish skip the session payload and the payout, so a
                // disconnect never pays tickets.
                finish(server, null, s, false);
            }
        });
    }

    /** Whether the stack is the token used to start a game. */
    public static boolean isToken(ItemStack stack) {
        return stack.is(ArcadeEconomy.playItem());
    }

    private static boolean isStart(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // PART is read only after the instanceof check, because only SkeeBallBlock states have
        // that property.
        return state.getBlock() instanceof SkeeBallBlock && state.getValue(SkeeBallBlock.PART) == SkeeBallBlock.Part.START;
    }

    private static Direction facing(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Falls back to NORTH when the block is no longer a skee-ball part, so spitting tickets
        // and spawning balls still get a direction.
        return state.getBlock() instanceof SkeeBallBlock ? state.getValue(SkeeBallBlock.FACING) : Direction.NORTH;
    }

    private static void lane(ServerLevel level, BlockPos pos, Consumer<SkeeLaneBlockEntity> action) {
        // The action is skipped without notice when the position is not loaded or holds no lane
        // block entity.
        if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof SkeeLaneBlockEntity be) {
            action.accept(be);
        }
    }

    /** Whether the player stands close enough to the START block to roll. */
    private static boolean inReach(ServerPlayer player, BlockPos start) {
        // Squared distances avoid a square root. Spectators are never in reach, so they cannot
        // roll.
        return !player.isSpectator()
                && player.distanceToSqr(Vec3.atBottomCenterOf(start)) <= ArcadeEconomy.SKEE_REACH * ArcadeEconomy.SKEE_REACH;
    }

    // --- Flow: insert / click / throw / land / tick ---

    /** Inserts a token into the lane and starts a game. */
    public static void insertToken(ServerPlayer player, BlockPos start) {
        ServerLevel level = player.level();
        // The checks run in this order (block and reach, then canStart, then payment) so a player
        // is charged only when the game will start.
        if (!isStart(level, start) || !ArcadeNetworking.inReach(player, start)) {
            return;
        }
        if (!canStart(player, level, start)) {
            return;
        }
        // Players with infinite materials play free: nothing is paid, the jackpot gets nothing,
        // and quit refunds nothing.
        boolean free = player.hasInfiniteMaterials();
        if (!free && !LaneSessions.pay(player, ArcadeEconomy.SKEE_COST)) {
            return;
        }
        start(player, start, free);
    }

    /**
     * Click on the lane without a token: the player's own game shows its score, a creative
     * player starts a free game, anyone else is told to insert a token.
     */
    public static void clicked(ServerPlayer player, BlockPos start) {
        ServerLevel level = player.level();
        if (!isStart(level, start) || !ArcadeNetworking.inReach(player, start)) {
            return;
        }
        Session own = SESSIONS.get(player.getUUID());
        // Clicking your own lane shows the score and the balls not yet thrown. Balls in flight are
        // not counted as left.
        if (own != null && own.pos.equals(start)) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.skee_ball.status",
                    own.score, ArcadeEconomy.SKEE_BALLS - own.thrown).withStyle(ChatFormatting.GOLD));
            return;
        }
        if (!canStart(player, level, start)) {
            return;
        }
        if (player.hasInfiniteMaterials()) {
            start(player, start, true);
        } else {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.skee_ball.insert",
                    ArcadeEconomy.SKEE_COST, ArcadeEconomy.SKEE_BALLS));
        }
    }

    private static boolean canStart(ServerPlayer player, ServerLevel level, BlockPos start) {
        Session current = SESSIONS.get(player.getUUID());
        // Hands the shared LaneSessions check the player's current lane (or null) and whether
        // another session already holds this lane.
        return LaneSessions.canStart(player, current == null ? null : current.pos, start,
                LANES.containsKey(LaneSessions.key(level.dimension(), start)), "skee_ball");
    }

    private static void start(ServerPlayer player, BlockPos start, boolean free) {
        ServerLevel level = player.level();
        long now = level.getGameTime();
        // immutable() keeps the stored position from changing if the caller reuses a mutable
        // BlockPos.
        Session s = new Session(player.getUUID(), level.dimension(), start.immutable(), free, now);
        SESSIONS.put(player.getUUID(), s);
        // Uses the same key form that ballLanded and finish look up, so a ball's landing finds
        // this session.
        LANES.put(LaneSessions.key(level.dimension(), start), player.getUUID());
        if (!free) {
            // Only paid games feed the shared jackpot, by JACKPOT_PER_TOKEN per token spent.
            ArcadeJackpotSavedData.get(level.getServer()).add(ArcadeEconomy.JACKPOT_PER_TOKEN * ArcadeEconomy.SKEE_COST);
        }
        ArcadeProgress.onSkeeBallStarted(player, free);
        List<ScoreEntry> top = ArcadeScoresSavedData.get(level).top(start, ArcadeEconomy.SKEE_BALL_ID);
        lane(level, start, be -> be.start(player.getPlainTextName(), ArcadeEconomy.SKEE_BALLS, top));
        sendSession(player, s.pos, true);
        level.playSound(null, start, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.7F, 1.4F);
        player.sendOverlayMessage(Component.translatable("minigamesarcade.skee_ball.started",
                ArcadeEconomy.SKEE_BALLS).withStyle(ChatFormatting.GREEN));
    }

    private static void sendSession(ServerPlayer player, BlockPos pos, boolean active) {
        // Sends only when the client has the channel, so a client without it is never sent the
        // packet.
        if (ServerPlayNetworking.canSend(player, SkeeNetworking.SessionPayload.TYPE)) {
            ServerPlayNetworking.send(player, new SkeeNetworking.SessionPayload(pos, active));
        }
    }

    /**
     * A throw from the client: {@code power} 0 to 1 from the meter, {@code aim} in degrees.
     * Refused when the player has no game, stands too far, throws too soon, or has no balls left.
     */
    public static void throwBall(ServerPlayer player, float power, float aim) {
        Session s = SESSIONS.get(player.getUUID());
        // A player who has changed dimension since starting cannot throw until they return.
        if (s == null || !(player.level() instanceof ServerLevel level) || !level.dimension().equals(s.dimension)) {
            return;
        }
        long now = level.getGameTime();
        // thrown, not landed, limits the balls, so a player cannot throw again while earlier balls
        // are still in flight.
        if (s.thrown >= ArcadeEconomy.SKEE_BALLS || now < s.lastThrow + COOLDOWN_TICKS) {
            return;
        }
        if (!inReach(player, s.pos)) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.skee_ball.too_far")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        // Checked before adding noise: Math.max and Math.min return NaN for a NaN input, so
        // clamping would not catch it.
        if (!Float.isFinite(power) || !Float.isFinite(aim)) {
            return;
        }
        // Gaussian noise is added, then the result is clamped. A meter reading of 0.95 with noise
        // of +0.08 gives 1.03, which is stored as 1.
        float p = (float) Math.max(0, Math.min(1, power + RANDOM.nextGaussian() * ArcadeEconomy.SKEE_POWER_NOISE));
        float deg = (float) Math.max(-ArcadeEconomy.SKEE_MAX_AIM_DEG, Math.min(ArcadeEconomy.SKEE_MAX_AIM_DEG,
                aim + RANDOM.nextGaussian() * ArcadeEconomy.SKEE_AIM_NOISE_DEG));
        SkeeBallEntity ball = new SkeeBallEntity(level, player, s.pos, facing(level, s.pos), p, deg);
        level.addFreshEntity(ball);
        // thrown rises at the throw and landed at the landing. While thrown exceeds landed, balls
        // are still rolling, and the idle sweep waits.
        s.thrown++;
        s.lastThrow = now;
        s.lastAction = now;
        int left = ArcadeEconomy.SKEE_BALLS - s.thrown;
        // Copied into a local because the lambda can capture only effectively final values.
        lane(level, s.pos, be -> be.update(s.score, left));
    }

    /** A ball has dropped into its pocket: score it, and end the game after the last ball. */
    public static void ballLanded(SkeeBallEntity ball, SkeeBallSim sim) {
        if (!(ball.level() instanceof ServerLevel level)) {
            return;
        }
        // The ball is matched to a game through its lane's current owner, not its thrower. When no
        // session holds the lane, the landing is ignored.
        UUID owner = LANES.get(LaneSessions.key(level.dimension(), ball.lane()));
        Session s = owner == null ? null : SESSIONS.get(owner);
        if (s == null) {
            return;
        }
        int points = sim.pocket();
        s.score += points;
        s.landed++;
        s.lastAction = level.getGameTime();
        long now = level.getGameTime();
        lane(level, s.pos, be -> be.pocket(points, s.score, now));
        // May be null when the owner is offline. Scoring and sounds still happen, but the messages
        // are skipped.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(s.player);
        Vec3 at = ball.position();
        // 100 or more rings a bell and counts for progress. From 1 to 99 a pling plays, pitched at
        // 0.8 plus points/100, so 50 gives 1.3. Zero is silent.
        if (points >= 100) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 1.0F, 1.5F);
            if (player != null) ArcadeProgress.onSkeePocket(player);
        } else if (points > 0) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.BLOCKS, 0.7F,
                    0.8F + points / 100F);
        }
        if (player != null) {
            if (ServerPlayNetworking.canSend(player, SkeeNetworking.PocketPayload.TYPE)) {
                ServerPlayNetworking.send(player, new SkeeNetworking.PocketPayload(s.pos, points, s.score,
                        ArcadeEconomy.SKEE_BALLS - s.thrown));
            }
            player.sendOverlayMessage(Component.translatable("minigamesarcade.skee_ball.pocket", points, s.score)
                    .withStyle(points >= 50 ? ChatFormatting.GOLD : ChatFormatting.AQUA));
        }
        // The game ends on the landing count, so it waits for the last ball thrown to come to
        // rest.
        if (s.landed >= ArcadeEconomy.SKEE_BALLS) {
            finish(level.getServer(), player, s, true);
        }
    }

    private static void tick(MinecraftServer server) {
        if (SESSIONS.isEmpty()) {
            return;
        }
        // Iterates over a copy because finish removes entries from SESSIONS, which would break a
        // live iteration over its values.
        for (Session s : SESSIONS.values().toArray(new Session[0])) {
            ServerPlayer player = server.getPlayerList().getPlayer(s.player);
            ServerLevel level = server.getLevel(s.dimension);
            // A missing player, an unloaded or missing level, or a broken START block ends the
            // game with no payout.
            if (player == null || level == null || !isStart(level, s.pos)) {
                finish(server, player, s, false);
                continue;
            }
            // Walking away pays out only if at least one ball has already landed.
            if (LaneSessions.walkedAway(player, s.dimension, s.pos, 64.0, "skee_ball")) {
                finish(server, player, s, s.landed > 0);
                continue;
            }
            // Idle only counts once every thrown ball has landed, so a slow ball never ends the
            // game early.
            if (level.getGameTime() - s.lastAction > IDLE_TICKS && s.landed >= s.thrown) {
                player.sendSystemMessage(Component.translatable("minigamesarcade.skee_ball.idle")
                        .withStyle(ChatFormatting.YELLOW));
                finish(server, player, s, s.landed > 0);
            }
        }
    }

    /** Ends the player's game; the token is refunded if no ball was rolled yet. */
    public static boolean quit(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        if (s == null) {
            return false;
        }
        // Refunds only a paid game with no throws. Once a ball is thrown, the token is spent.
        if (s.thrown == 0 && !s.free) {
            ArcadeSessions.refund(player, ArcadeEconomy.SKEE_COST);
        }
        finish(player.level().getServer(), player, s, s.landed > 0);
        return true;
    }

    private static void finish(MinecraftServer server, @Nullable ServerPlayer player, Session s, boolean payOut) {
        // The maps are cleared before anything else, so the session is gone even when the level
        // lookup below returns.
        SESSIONS.remove(s.player);
        LANES.remove(LaneSessions.key(s.dimension, s.pos));
        ServerLevel level = server.getLevel(s.dimension);
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        if (player != null) {
            sendSession(player, s.pos, false);
        }
        // Without a player or a payout, the lane shows the score with -1 tickets and nothing is
        // submitted to the board.
        if (player == null || !payOut) {
            lane(level, s.pos, be -> be.finish(s.score, -1, now,
                    ArcadeScoresSavedData.get(level).top(s.pos, ArcadeEconomy.SKEE_BALL_ID)));
            return;
        }
        String name = player.getPlainTextName();
        int tickets = ArcadeEconomy.skeeTickets(s.score);
        if (tickets > 0) {
            if (ArcadeEconomy.SKEE_SPIT_TICKETS) {
                // Spat tickets include the hype bonus. Given tickets and the lane's paid figure
                // use only the base count.
                spit(level, s.pos, tickets + ArcadeNetworking.hypeBonus(player, tickets), player);
            } else {
                ArcadeNetworking.giveTickets(player, tickets);
            }
        }
        // Top tier means reaching the minScore of the last entry in SKEE_TIERS.
        boolean topTier = s.score >= ArcadeEconomy.SKEE_TIERS.get(ArcadeEconomy.SKEE_TIERS.size() - 1).minScore();
        int jackpot = LaneSessions.topTierBonus(player, ArcadeEconomy.SKEE_BALL_ID, "block.minigamesarcade.skee_ball",
                topTier, s.free);
        int rank = LaneSessions.submit(server, level, s.pos, ArcadeEconomy.SKEE_BALL_ID, name, s.score);
        int paid = tickets;
        lane(level, s.pos, be -> be.finish(s.score, paid, now,
                ArcadeScoresSavedData.get(level).top(s.pos, ArcadeEconomy.SKEE_BALL_ID)));
        level.playSound(null, s.pos, tickets > 0 ? SoundEvents.PLAYER_LEVELUP : SoundEvents.NOTE_BLOCK_BASS.value(),
                SoundSource.BLOCKS, 0.8F, tickets > 0 ? 1.2F : 0.7F);
        player.sendSystemMessage(Component.translatable("minigamesarcade.skee_ball.final", s.score, tickets)
                .withStyle(tickets > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        LaneSessions.highScore(player, rank, "skee_ball");
        // Progress is told the base tickets plus any top-tier bonus, not the hype bonus.
        ArcadeProgress.onSkeeBallFinished(player, s.score, tickets + jackpot, s.free);
    }

    /** The lane spits the tickets out of its START block, toward the player, for them alone to pick up. */
    private static void spit(ServerLevel level, BlockPos start, int tickets, ServerPlayer player) {
        Direction f = facing(level, start);
        Vec3 at = SkeeBallBlock.toWorld(start, f, -0.3, 0.4, 0.0);
        // Tickets drop in stacks no larger than the item's stack size (at least 1). With a size of
        // 64, 150 tickets come out as 64, 64 and 22.
        int max = Math.max(1, ArcadeEconomy.prizeItem().getDefaultMaxStackSize());
        for (int left = tickets; left > 0; left -= max) {
            ItemEntity item = new ItemEntity(level, at.x, at.y, at.z,
                    new ItemStack(ArcadeEconomy.prizeItem(), Math.min(left, max)),
                    -f.getStepX() * 0.1, 0.15, -f.getStepZ() * 0.1);
            item.setTarget(player.getUUID());
            level.addFreshEntity(item);
        }
        level.playSound(null, start, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.8F, 0.9F);
    }

    private static final class Session {
        final UUID player;
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final boolean free;
        int thrown;
        int landed;
        int score;
        /**
         * Starting far in the past lets the first throw pass the cooldown check whenever
         * COOLDOWN_TICKS is at most 1000 and game time is non-negative.
         */
        long lastThrow = -1000L;
        /**
         * Set at start, then on each throw and landing. The idle sweep measures from it.
         */
        long lastAction;

        Session(UUID player, ResourceKey<Level> dimension, BlockPos pos, boolean free, long now) {
            this.player = player;
            this.dimension = dimension;
            this.pos = pos;
            this.free = free;
            this.lastAction = now;
        }
    }
}
