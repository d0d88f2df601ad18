package com.example.arcade;

import com.example.network.ArcadeNetworking;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The session steps the one-player machines ({@link SkeeBallManager}, {@link HoopManager},
 * {@link BowlingManager}) share: paying and starting, the walk-away check, and the jackpot and
 * boards of a finished game. Messages use the game's keys, {@code minigamesarcade.<game>.*}.
 */
final class LaneSessions {
    private LaneSessions() {}

    /** The key of a machine in use: its dimension and position. */
    static String key(ResourceKey<Level> dim, BlockPos pos) {
        return dim + "@" + pos.asLong();
    }

    /**
     * Whether the player may start a game at {@code pos}: not while they play elsewhere
     * ({@code current}, told to finish first) or here, nor when the machine is {@code busy}.
     */
    static boolean canStart(ServerPlayer player, @Nullable BlockPos current, BlockPos pos, boolean busy, String game) {
        if (current != null) {
            if (!current.equals(pos)) {
                player.sendOverlayMessage(Component.translatable("minigamesarcade." + game + ".finish_first")
                        .withStyle(ChatFormatting.YELLOW));
            }
            return false;
        }
        if (busy) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade." + game + ".busy")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        return true;
    }

    /** Takes the game's {@code cost} in tokens; tells the player when they have too few. */
    static boolean pay(ServerPlayer player, int cost) {
        if (!ArcadeNetworking.payPlay(player, cost)) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.coin.need", cost)
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        return true;
    }

    /**
     * Whether the player has left the machine at {@code pos}: another dimension, spectating, or
     * farther than {@code maxDistanceSqr}. If so they are told they walked away.
     */
    static boolean walkedAway(ServerPlayer player, ResourceKey<Level> dimension, BlockPos pos, double maxDistanceSqr,
                              String game) {
        boolean away = !player.level().dimension().equals(dimension)
                || player.isSpectator()
                || player.distanceToSqr(Vec3.atCenterOf(pos)) > maxDistanceSqr;
        if (away) {
            player.sendSystemMessage(Component.translatable("minigamesarcade." + game + ".walked_away")
                    .withStyle(ChatFormatting.YELLOW));
        }
        return away;
    }

    /**
     * A top-tier game claims the jackpot (paid games only) and the Gamba bonus, both named by
     * {@code nameKey}. Returns the jackpot won, 0 if none.
     */
    static int topTierBonus(ServerPlayer player, String board, String nameKey, boolean topTier, boolean free) {
        int jackpot = 0;
        if (topTier && !free) {
            jackpot = ArcadeNetworking.claimJackpot(player, board, nameKey);
        }
        if (topTier) {
            GambaCompat.bonus(player, jackpot > 0 ? GambaCompat.Occasion.JACKPOT : GambaCompat.Occasion.TOP_TIER,
                    free, Component.translatable(nameKey));
        }
        return jackpot;
    }

    /** Posts a score above 0 to the machine's board and the global one; returns its rank here, -1 if none. */
    static int submit(MinecraftServer server, ServerLevel level, BlockPos pos, String board, String name, int score) {
        int rank = score > 0 ? ArcadeScoresSavedData.get(level).submit(pos, board, name, score) : -1;
        if (score > 0) {
            ArcadeGlobalScoresSavedData.get(server).submit(board, name, score, level);
        }
        return rank;
    }

    /** Tells the player a rank-0 score is the machine's new high score. */
    static void highScore(ServerPlayer player, int rank, String game) {
        if (rank == 0) {
            player.sendSystemMessage(Component.translatable("minigamesarcade." + game + ".high_score")
                    .withStyle(ChatFormatting.AQUA));
        }
    }
}
