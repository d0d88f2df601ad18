package com.example.item;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.HoopManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemUseAnimation;

/**
 * The arcade basketball: hold use to charge the shot, let go to throw it at the hoop of the
 * Hoop Shot round the player is playing. The charge counts the ticks held, up to
 * {@link ArcadeEconomy#HOOP_CHARGE_TICKS}; {@link HoopManager} turns it into the throw's speed.
 * Its use effects (set where it is registered) keep the player at full speed while charging.
 */
public class ArcadeBasketballItem extends ChargedBallItem {

    public ArcadeBasketballItem(Properties properties) {
        super(properties, ArcadeEconomy.HOOP_CHARGE_TICKS, ItemUseAnimation.SPEAR);
    }

    @Override
    protected void release(ServerPlayer player, int charge) {
        HoopManager.throwBall(player, charge);
    }

    /** How full the charge is after {@code ticksUsed} of holding, 0 to 1 (for the charge meter). */
    public static float chargeFraction(int ticksUsed) {
        return chargeFraction(ticksUsed, ArcadeEconomy.HOOP_CHARGE_TICKS);
    }
}
