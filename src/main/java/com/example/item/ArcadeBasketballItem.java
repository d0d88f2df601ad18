package com.example.item;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.HoopManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;

/**
 * The arcade basketball: hold use to charge the shot, let go to throw it at the hoop of the
 * Hoop Shot round the player is playing. The charge counts the ticks held, up to
 * {@link ArcadeEconomy#HOOP_CHARGE_TICKS}; {@link HoopManager} turns it into the throw's speed.
 * Its use effects (set where it is registered) keep the player at full speed while charging.
 */
public class ArcadeBasketballItem extends Item {

    /** Held longer than this the charge simply stays full. */
    private static final int USE_DURATION = 72000;

    public ArcadeBasketballItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        int charge = Math.min(ArcadeEconomy.HOOP_CHARGE_TICKS, getUseDuration(stack, entity) - remaining);
        if (!level.isClientSide() && entity instanceof ServerPlayer sp) {
            HoopManager.throwBall(sp, charge);
        }
        return true;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return USE_DURATION;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.SPEAR;
    }

    /** How full the charge is after {@code ticksUsed} of holding, 0 to 1 (for the charge meter). */
    public static float chargeFraction(int ticksUsed) {
        return Math.min(1.0F, ticksUsed / (float) ArcadeEconomy.HOOP_CHARGE_TICKS);
    }
}
