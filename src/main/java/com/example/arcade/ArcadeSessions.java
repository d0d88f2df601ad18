package com.example.arcade;

import com.example.network.ArcadeNetworking;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Ends a player's running machine sessions and refunds tokens.
 */
public final class ArcadeSessions {
    private ArcadeSessions() {}

    /**
     * Quits the player out of every session-based machine.
     *
     * @return whether any machine had a session to quit
     */
    public static boolean quit(ServerPlayer player, int reason) {
        boolean walked = BowlingManager.quit(player);
        // The results are combined with a non-short-circuit operator, so every manager still quits
        // its session after an earlier one reports that it had one.
        walked |= HoopManager.quit(player);
        walked |= SkeeBallManager.quit(player);
        walked |= WhackManager.quit(player);
        walked |= AirHockeyManager.quit(player);
        walked |= DanceManager.quit(player);
        walked |= RaceManager.quit(player);
        // Reason 2 quits silently.
        if (walked && reason != 2) {
            player.sendOverlayMessage(
                    Component.translatable("minigamesarcade.session.quit").withStyle(ChatFormatting.YELLOW));
        }
        return walked;
    }

    /** Refunds tokens and tells the player how many came back. */
    public static void refund(ServerPlayer player, int tokens) {
        // Zero or negative amounts are ignored without a message.
        if (tokens <= 0) {
            return;
        }
        int back = ArcadeNetworking.refundTokens(player, tokens);
        // The message reports the amount returned by the refund, which is not necessarily the
        // amount requested.
        player.sendSystemMessage(Component.translatable("minigamesarcade.session.refunded", back)
                .withStyle(ChatFormatting.GRAY));
    }
}
