package com.example.item;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.BowlingManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemUseAnimation;

/**
 * The bowling ball: hold use to charge the throw, let go to bowl it down the lane the player
 * is bowling on. The charge counts the ticks held, up to {@link ArcadeEconomy#BOWL_CHARGE_TICKS};
 * {@link BowlingManager} turns it into the ball's speed when the ball is let go.
 */
public class BowlingBallItem extends ChargedBallItem {

    public BowlingBallItem(Properties properties) {
        super(properties, ArcadeEconomy.BOWL_CHARGE_TICKS, ItemUseAnimation.BOW);
    }

    @Override
    protected void startCharge(ServerPlayer player) {
        BowlingManager.startCharge(player);
    }

    @Override
    protected void release(ServerPlayer player, int charge) {
        BowlingManager.release(player, charge);
    }

    /** How full the charge is after {@code ticksUsed} of holding, 0 to 1 (for the charge meter). */
    public static float chargeFraction(int ticksUsed) {
        return chargeFraction(ticksUsed, ArcadeEconomy.BOWL_CHARGE_TICKS);
    }
}
