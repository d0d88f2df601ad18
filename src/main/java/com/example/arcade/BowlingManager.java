package com.example.arcade;

import com.example.ModItems;
import com.example.block.BowlingAlleyBlock;
import com.example.block.entity.BowlingLaneBlockEntity;
import com.example.network.ArcadeNetworking;
import com.example.network.BowlingNetworking;
import com.example.network.StatsBookNetworking;

import java.util.ArrayList;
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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Runs bowling games. One player owns a lane for a full ten-frame game; two tokens a game.
 *
 * <p>The throw: the player holds use on the bowling ball to charge it (up to
 * {@link ArcadeEconomy#BOWL_CHARGE_TICKS}, at least {@link ArcadeEconomy#BOWL_MIN_CHARGE_TICKS})
 * and lets go. The charge sets the speed, where the player looks (against the lane's line) the
 * aim, and how far they swept their view while charging the spin. They must stand behind the
 * foul line, at most {@link ArcadeEconomy#BOWL_THROW_BACK} blocks back and
 * {@link ArcadeEconomy#BOWL_THROW_SIDE} to the side. The ball and the pins are simulated by the
 * lane's block entity; a settled roll shows its count, the pins are swept and the next ball is
 * due. Frames score by the bowling rules (see {@link #frameScores}); a full game pays by
 * {@link ArcadeEconomy#BOWL_TIERS}, and a perfect 300 claims the jackpot.
 */
public final class BowlingManager {
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /** Lanes in use, keyed by dimension and START position. */
    private static final Map<String, UUID> LANES = new HashMap<>();

    private BowlingManager() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(BowlingManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            Session s = SESSIONS.get(handler.player.getUUID());
            if (s != null) {
                finish(server, null, s, false);
            }
        });
        // The stats book's bowling row: best game, and the best strike count beside it.
        boolean listed = StatsBookNetworking.EXTRA_ROWS.stream()
                .anyMatch(r -> ArcadeEconomy.BOWL_ID.equals(r.board()));
        if (!listed) {
            StatsBookNetworking.EXTRA_ROWS.add(new StatsBookNetworking.Row(ArcadeEconomy.BOWL_ID,
                    "minigamesarcade.stats.game.bowling", StatsBookNetworking.K_BOWLING, 0, -1, -1, -1, -1));
        }
    }

    /** Whether the stack is the token used to start a game. */
    public static boolean isToken(ItemStack stack) {
        return stack.is(ArcadeEconomy.playItem());
    }

    public static boolean isBall(ItemStack stack) {
        return stack.is(ModItems.BOWLING_BALL);
    }

    private static boolean isStart(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof BowlingAlleyBlock
                && state.getValue(BowlingAlleyBlock.PART) == BowlingAlleyBlock.Part.START;
    }

    private static Direction facing(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof BowlingAlleyBlock ? state.getValue(BowlingAlleyBlock.FACING) : Direction.NORTH;
    }

    private static void lane(ServerLevel level, BlockPos pos, Consumer<BowlingLaneBlockEntity> action) {
        if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof BowlingLaneBlockEntity be) {
            action.accept(be);
        }
    }

    private static @Nullable BowlingLaneBlockEntity lane(ServerLevel level, BlockPos pos) {
        return level.isLoaded(pos) && level.getBlockEntity(pos) instanceof BowlingLaneBlockEntity be ? be : null;
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.BLOCKS, volume, pitch);
    }

    private static Vec3 pinsPos(ServerLevel level, BlockPos start) {
        return BowlingAlleyBlock.toWorld(start, facing(level, start), 0, 0.3, BowlingLaneBlockEntity.HEAD_PIN_A + 0.25);
    }

    // ---------- Frame scoring ----------

    /**
     * The running total after each of the ten frames, by the bowling rules: a strike scores 10
     * plus the next two rolls, a spare 10 plus the next roll, an open frame its pins; the tenth
     * frame is its own pins (two rolls, three after a strike or spare). A frame whose score is
     * not known yet (it waits on bonus rolls, or is not bowled) is -1.
     */
    public static int[] frameScores(List<Integer> rolls) {
        int[] out = new int[10];
        java.util.Arrays.fill(out, -1);
        int n = rolls.size();
        int i = 0;
        int total = 0;
        for (int f = 0; f < 10; f++) {
            if (i >= n) break;
            int r1 = rolls.get(i);
            if (f < 9) {
                if (r1 == 10) {
                    if (i + 2 >= n) break;
                    total += 10 + rolls.get(i + 1) + rolls.get(i + 2);
                    i += 1;
                } else {
                    if (i + 1 >= n) break;
                    int r2 = rolls.get(i + 1);
                    if (r1 + r2 == 10) {
                        if (i + 2 >= n) break;
                        total += 10 + rolls.get(i + 2);
                    } else {
                        total += r1 + r2;
                    }
                    i += 2;
                }
            } else {
                if (i + 1 >= n) break;
                int r2 = rolls.get(i + 1);
                if (r1 == 10 || r1 + r2 == 10) {
                    if (i + 2 >= n) break;
                    total += r1 + r2 + rolls.get(i + 2);
                } else {
                    total += r1 + r2;
                }
            }
            out[f] = total;
        }
        return out;
    }

    /** The game's score so far: the last frame whose score is known. */
    public static int total(List<Integer> rolls) {
        int total = 0;
        for (int s : frameScores(rolls)) {
            if (s >= 0) total = s;
        }
        return total;
    }

    /**
     * Where the next roll stands: its frame (0-9), its ball in the frame (0-2), whether it faces
     * a fresh rack of ten, and whether the game is already complete.
     */
    public record Next(int frame, int ball, boolean freshRack, boolean over) {}

    public static Next next(List<Integer> rolls) {
        int n = rolls.size();
        int i = 0;
        for (int f = 0; f < 9; f++) {
            if (i >= n) return new Next(f, 0, true, false);
            if (rolls.get(i) == 10) {
                i++;
                continue;
            }
            if (i + 1 >= n) return new Next(f, 1, false, false);
            i += 2;
        }
        if (i >= n) return new Next(9, 0, true, false);
        int r1 = rolls.get(i);
        if (i + 1 >= n) return new Next(9, 1, r1 == 10, false);
        int r2 = rolls.get(i + 1);
        boolean bonus = r1 == 10 || r1 + r2 == 10;
        if (!bonus || i + 2 < n) return new Next(9, 2, false, true);
        // The third ball: a fresh rack after two strikes or a spare, else what the second left.
        return new Next(9, 2, r1 == 10 ? r2 == 10 : true, false);
    }

    public static boolean complete(List<Integer> rolls) {
        return next(rolls).over();
    }

    // ---------- The throw ----------

    /** The release speed for a charge, in blocks a second. */
    public static double speedFor(int chargeTicks) {
        double t = Mth.clamp(chargeTicks / (double) ArcadeEconomy.BOWL_CHARGE_TICKS, 0.0, 1.0);
        return ArcadeEconomy.BOWL_MIN_SPEED + (ArcadeEconomy.BOWL_MAX_SPEED - ArcadeEconomy.BOWL_MIN_SPEED) * t;
    }

    /** The ball started charging: the view's yaw now is what the spin is measured from. */
    public static void startCharge(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        if (s != null) {
            s.chargeYaw = player.getYRot();
        }
    }

    /** The ball is let go after {@code chargeTicks} of charging: bowl it if the lane is ready. */
    public static void release(ServerPlayer player, int chargeTicks) {
        Session s = SESSIONS.get(player.getUUID());
        if (s == null) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.bowling.no_lane", ArcadeEconomy.BOWL_COST)
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        ServerLevel level = player.level();
        BowlingLaneBlockEntity be = lane(level, s.pos);
        if (be == null || !level.dimension().equals(s.dimension)) {
            return;
        }
        if (s.phase != BowlingLaneBlockEntity.PHASE_READY) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.bowling.wait")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        if (chargeTicks < ArcadeEconomy.BOWL_MIN_CHARGE_TICKS) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.bowling.too_weak")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        Direction f = facing(level, s.pos);
        double[] at = BowlingAlleyBlock.toLane(s.pos, f, player.position());
        double back = BowlingAlleyBlock.FOUL_LINE - at[1];
        if (Math.abs(at[0]) > ArcadeEconomy.BOWL_THROW_SIDE || back < 0 || back > ArcadeEconomy.BOWL_THROW_BACK) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.bowling.foul_line")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        double aim = Mth.clamp(Mth.wrapDegrees(player.getYRot() - f.toYRot()),
                -ArcadeEconomy.BOWL_MAX_AIM_DEGREES, ArcadeEconomy.BOWL_MAX_AIM_DEGREES);
        double sweep = Mth.wrapDegrees(player.getYRot() - s.chargeYaw);
        double spin = Mth.clamp(sweep / ArcadeEconomy.BOWL_FULL_SPIN_DEGREES, -1.0, 1.0);
        bowl(player, s, be, at[0], chargeTicks, aim, spin);
    }

    /** Lets the ball go on the session's lane; the lane's block entity rolls it from here. */
    static void bowl(ServerPlayer player, Session s, BowlingLaneBlockEntity be, double x, int chargeTicks,
                     double aim, double spin) {
        ServerLevel level = player.level();
        long now = level.getGameTime();
        s.standingBefore = be.standingCount();
        s.freshBefore = next(s.rolls).freshRack();
        s.phase = BowlingLaneBlockEntity.PHASE_ROLLING;
        s.phaseStart = now;
        s.lastThrow = now;
        be.launch(x, speedFor(chargeTicks), aim, spin);
        Vec3 from = BowlingAlleyBlock.toWorld(s.pos, facing(level, s.pos), x, 0.2, BowlingAlleyBlock.FOUL_LINE);
        sound(level, from, SoundEvents.WOOD_PLACE, 0.9F, 0.6F);
        player.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
    }

    // ---------- Flow: start / clicked / tick ----------

    /** Inserts a token at the lane and starts a game. */
    public static void insertToken(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        if (!isStart(level, pos) || !ArcadeNetworking.inReach(player, pos)) {
            return;
        }
        Session own = SESSIONS.get(player.getUUID());
        if (!LaneSessions.canStart(player, own == null ? null : own.pos, pos,
                LANES.containsKey(LaneSessions.key(level.dimension(), pos)), "bowling")) {
            return;
        }
        boolean free = player.hasInfiniteMaterials();
        if (!free && !LaneSessions.pay(player, ArcadeEconomy.BOWL_COST)) {
            return;
        }
        start(player, pos, free);
    }

    /** Click on the lane without a token: creative players bowl free, anyone else gets the hint. */
    public static void clicked(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        if (!isStart(level, pos) || !ArcadeNetworking.inReach(player, pos)) {
            return;
        }
        Session own = SESSIONS.get(player.getUUID());
        if (own != null) {
            if (!own.pos.equals(pos)) {
                player.sendOverlayMessage(Component.translatable("minigamesarcade.bowling.finish_first")
                        .withStyle(ChatFormatting.YELLOW));
            } else {
                player.sendOverlayMessage(Component.translatable("minigamesarcade.bowling.how"));
            }
            return;
        }
        if (LANES.containsKey(LaneSessions.key(level.dimension(), pos))) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.bowling.busy")
                    .withStyle(ChatFormatting.RED));
        } else if (player.hasInfiniteMaterials()) {
            start(player, pos, true);
        } else {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.bowling.insert", ArcadeEconomy.BOWL_COST));
        }
    }

    private static void start(ServerPlayer player, BlockPos pos, boolean free) {
        ServerLevel level = player.level();
        long now = level.getGameTime();
        Session s = new Session(player.getUUID(), level.dimension(), pos.immutable(), free, now);
        SESSIONS.put(player.getUUID(), s);
        LANES.put(LaneSessions.key(level.dimension(), pos), player.getUUID());
        if (!free) {
            ArcadeJackpotSavedData.get(level.getServer()).add(4);
        }
        // The ball return hands a ball over when the bowler has none.
        if (ArcadeNetworking.countItems(player, ModItems.BOWLING_BALL) == 0) {
            ArcadeNetworking.giveItems(player, ModItems.BOWLING_BALL, 1);
            s.gaveBall = true;
        }
        ArcadeProgress.onBowlingStarted(player, free);
        lane(level, pos, be -> be.start(player.getPlainTextName()));
        sound(level, Vec3.atCenterOf(pos), SoundEvents.EXPERIENCE_ORB_PICKUP, 0.7F, 1.2F);
        ServerPlayNetworking.send(player, new BowlingNetworking.SessionPayload(pos.immutable(), true));
        player.sendOverlayMessage(Component.translatable("minigamesarcade.bowling.started")
                .withStyle(ChatFormatting.GREEN));
    }

    private static void tick(MinecraftServer server) {
        if (SESSIONS.isEmpty()) {
            return;
        }
        for (Session s : SESSIONS.values().toArray(new Session[0])) {
            ServerPlayer player = server.getPlayerList().getPlayer(s.player);
            ServerLevel level = server.getLevel(s.dimension);
            if (player == null || level == null || !isStart(level, s.pos)) {
                finish(server, player, s, false);
                continue;
            }
            BowlingLaneBlockEntity be = lane(level, s.pos);
            if (be == null) {
                finish(server, player, s, false);
                continue;
            }
            long now = level.getGameTime();
            if (LaneSessions.walkedAway(player, s.dimension, s.pos, 16.0 * 16.0, "bowling")) {
                finish(server, player, s, false);
                continue;
            }
            if (ArcadeNetworking.countItems(player, ModItems.BOWLING_BALL) > 0) {
                s.lastHadBall = now;
            } else if (now - s.lastHadBall > ArcadeEconomy.BOWL_NO_BALL_TICKS) {
                player.sendSystemMessage(Component.translatable("minigamesarcade.bowling.no_ball")
                        .withStyle(ChatFormatting.YELLOW));
                finish(server, player, s, false);
                continue;
            }
            switch (s.phase) {
                case BowlingLaneBlockEntity.PHASE_READY -> {
                    if (now - s.lastThrow > ArcadeEconomy.BOWL_IDLE_TICKS) {
                        player.sendSystemMessage(Component.translatable("minigamesarcade.bowling.idle")
                                .withStyle(ChatFormatting.YELLOW));
                        finish(server, player, s, false);
                    }
                }
                case BowlingLaneBlockEntity.PHASE_ROLLING -> {
                    if (be.step()) {
                        settle(player, level, s, be, now);
                    }
                }
                case BowlingLaneBlockEntity.PHASE_RESULT -> {
                    if (now - s.phaseStart >= ArcadeEconomy.BOWL_RESULT_TICKS) {
                        if (complete(s.rolls)) {
                            finish(server, player, s, true);
                        } else {
                            s.phase = BowlingLaneBlockEntity.PHASE_SWEEP;
                            s.phaseStart = now;
                            be.setPhase(BowlingLaneBlockEntity.PHASE_SWEEP);
                            sound(level, pinsPos(level, s.pos), SoundEvents.PISTON_CONTRACT, 0.5F, 1.2F);
                        }
                    }
                }
                case BowlingLaneBlockEntity.PHASE_SWEEP -> {
                    if (now - s.phaseStart >= ArcadeEconomy.BOWL_SWEEP_TICKS) {
                        be.rack(next(s.rolls).freshRack());
                        s.phase = BowlingLaneBlockEntity.PHASE_READY;
                        s.phaseStart = now;
                        be.setPhase(BowlingLaneBlockEntity.PHASE_READY);
                    }
                }
                default -> {
                }
            }
        }
    }

    /** The roll has settled: count the pins, score it, tell the bowler. */
    private static void settle(ServerPlayer player, ServerLevel level, Session s, BowlingLaneBlockEntity be, long now) {
        int down = Math.max(0, s.standingBefore - be.standingCount());
        s.rolls.add(down);
        be.addRoll(down);
        boolean strike = s.freshBefore && down == 10;
        boolean spare = !s.freshBefore && down > 0 && down == s.standingBefore;
        Vec3 pins = pinsPos(level, s.pos);
        if (down > 0) {
            sound(level, pins, SoundEvents.WOOD_BREAK, 1.0F, 0.8F + down * 0.04F);
        }
        if (strike) {
            s.strikes++;
            s.streak++;
            ArcadeProgress.onBowlingStrike(player, s.streak);
            sound(level, pins, SoundEvents.PLAYER_LEVELUP, 0.8F, 1.4F);
            level.sendParticles(ParticleTypes.FIREWORK, pins.x, pins.y + 0.5, pins.z, 20, 0.3, 0.3, 0.3, 0.05);
            player.sendOverlayMessage(Component.translatable(s.streak >= 3 ? "minigamesarcade.bowling.turkey"
                    : "minigamesarcade.bowling.strike").withStyle(ChatFormatting.GOLD));
        } else {
            s.streak = 0;
            if (spare) {
                sound(level, pins, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.8F, 1.5F);
                player.sendOverlayMessage(Component.translatable("minigamesarcade.bowling.spare")
                        .withStyle(ChatFormatting.AQUA));
            } else if (be.gutter() && down == 0) {
                player.sendOverlayMessage(Component.translatable("minigamesarcade.bowling.gutter")
                        .withStyle(ChatFormatting.GRAY));
            } else {
                player.sendOverlayMessage(Component.translatable("minigamesarcade.bowling.pins", down,
                        total(s.rolls)));
            }
        }
        s.phase = BowlingLaneBlockEntity.PHASE_RESULT;
        s.phaseStart = now;
        be.setPhase(BowlingLaneBlockEntity.PHASE_RESULT);
    }

    /** Ends the player's game; the tokens come back if no ball was bowled yet. */
    public static boolean quit(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        if (s == null) {
            return false;
        }
        if (s.rolls.isEmpty() && s.phase != BowlingLaneBlockEntity.PHASE_ROLLING && !s.free) {
            ArcadeSessions.refund(player, ArcadeEconomy.BOWL_COST);
        }
        finish(player.level().getServer(), player, s, false);
        return true;
    }

    /**
     * Ends a game. A complete game ({@code complete}) pays by its tier, records the score and
     * strikes and may claim the jackpot; an unfinished one only shows its score.
     */
    private static void finish(MinecraftServer server, @Nullable ServerPlayer player, Session s, boolean complete) {
        SESSIONS.remove(s.player);
        LANES.remove(LaneSessions.key(s.dimension, s.pos));
        ServerLevel level = server.getLevel(s.dimension);
        int score = total(s.rolls);
        int tickets = 0;
        int jackpot = 0;
        if (player != null) {
            if (s.gaveBall) {
                ArcadeNetworking.takeItems(player, ModItems.BOWLING_BALL, 1);
            }
            if (player.isUsingItem() && isBall(player.getUseItem())) {
                player.stopUsingItem();
            }
            ServerPlayNetworking.send(player, new BowlingNetworking.SessionPayload(s.pos, false));
        }
        if (player != null && complete && level != null) {
            String name = player.getPlainTextName();
            tickets = ArcadeEconomy.bowlTickets(score);
            if (tickets > 0) {
                ArcadeNetworking.giveTickets(player, tickets);
            }
            boolean perfect = score >= ArcadeEconomy.BOWL_JACKPOT_SCORE;
            jackpot = LaneSessions.topTierBonus(player, ArcadeEconomy.BOWL_ID, "block.minigamesarcade.bowling_alley",
                    perfect, s.free);
            int rank = LaneSessions.submit(server, level, s.pos, ArcadeEconomy.BOWL_ID, name, score);
            if (s.strikes > 0) {
                ArcadePlayerBestsSavedData.get(server).record(name, ArcadeEconomy.BOWL_ID + ".strikes", s.strikes);
            }
            Vec3 pins = pinsPos(level, s.pos);
            sound(level, pins, tickets > 0 ? SoundEvents.PLAYER_LEVELUP : SoundEvents.NOTE_BLOCK_BASS.value(), 0.8F, 1.0F);
            player.sendSystemMessage(Component.translatable("minigamesarcade.bowling.final", score, s.strikes, tickets)
                    .withStyle(tickets > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
            LaneSessions.highScore(player, rank, "bowling");
            ArcadeProgress.onBowlingFinished(player, score, true, perfect, tickets + jackpot);
        } else if (player != null) {
            player.sendSystemMessage(Component.translatable("minigamesarcade.bowling.ended", score)
                    .withStyle(ChatFormatting.GRAY));
            ArcadeProgress.onBowlingFinished(player, score, false, false, 0);
        }
        if (level != null) {
            long now = level.getGameTime();
            int paid = complete ? tickets : -1;
            lane(level, s.pos, be -> be.finish(paid, now));
        }
    }

    /** The player's live game's rolls, for tests and the lane's sheet; empty when not bowling. */
    public static List<Integer> rolls(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        return s == null ? List.of() : List.copyOf(s.rolls);
    }

    static final class Session {
        final UUID player;
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final boolean free;
        final List<Integer> rolls = new ArrayList<>();
        int phase = BowlingLaneBlockEntity.PHASE_READY;
        long phaseStart;
        long lastThrow;
        long lastHadBall;
        float chargeYaw;
        int standingBefore = 10;
        boolean freshBefore = true;
        int strikes;
        int streak;
        boolean gaveBall;

        Session(UUID player, ResourceKey<Level> dimension, BlockPos pos, boolean free, long now) {
            this.player = player;
            this.dimension = dimension;
            this.pos = pos;
            this.free = free;
            this.phaseStart = now;
            this.lastThrow = now;
            this.lastHadBall = now;
        }
    }
}
