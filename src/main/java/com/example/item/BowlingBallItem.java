package com.example.item;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.BowlingManager;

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
 * The bowling ball: hold use to charge the throw, let go to bowl it down the lane the player
 * is bowling on. The charge counts the ticks held, up to {@link ArcadeEconomy#BOWL_CHARGE_TICKS};
 * {@link BowlingManager} turns it into the ball's speed when the ball is let go.
 */
public class BowlingBallItem extends Item {

    /** Held longer than this the charge simply stays full. */
    private static final int USE_DURATION = 72000;

    public BowlingBallItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            BowlingManager.startCharge(sp);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        int charge = Math.min(ArcadeEconomy.BOWL_CHARGE_TICKS, getUseDuration(stack, entity) - remaining);
        if (!level.isClientSide() && entity instanceof ServerPlayer sp) {
            BowlingManager.release(sp, charge);
        }
        return true;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return USE_DURATION;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.BOW;
    }

    /** How full the charge is after {@code ticksUsed} of holding, 0 to 1 (for the charge meter). */
    public static float chargeFraction(int ticksUsed) {
        return Math.min(1.0F, ticksUsed / (float) ArcadeEconomy.BOWL_CHARGE_TICKS);
    }
}
