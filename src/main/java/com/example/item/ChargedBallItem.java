package com.example.item;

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
 * A ball thrown by charging: hold use to charge the throw, let go to throw it. The charge counts
 * the ticks held, up to the ball's {@code maxCharge}; on the server the game turns it into the
 * throw's speed ({@link #release}).
 */
public abstract class ChargedBallItem extends Item {

    /** Held longer than this the charge simply stays full. */
    private static final int USE_DURATION = 72000;

    private final int maxCharge;
    private final ItemUseAnimation animation;

    protected ChargedBallItem(Properties properties, int maxCharge, ItemUseAnimation animation) {
        super(properties);
        this.maxCharge = maxCharge;
        this.animation = animation;
    }

    /** On the server, when {@code player} starts to charge; nothing by default. */
    protected void startCharge(ServerPlayer player) {
    }

    /** On the server, when {@code player} lets go after {@code charge} ticks (at most {@code maxCharge}). */
    protected abstract void release(ServerPlayer player, int charge);

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            startCharge(sp);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        int charge = Math.min(maxCharge, getUseDuration(stack, entity) - remaining);
        if (!level.isClientSide() && entity instanceof ServerPlayer sp) {
            release(sp, charge);
        }
        return true;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return USE_DURATION;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return animation;
    }

    /** How full a charge of at most {@code maxCharge} is after {@code ticksUsed} of holding, 0 to 1. */
    protected static float chargeFraction(int ticksUsed, int maxCharge) {
        return Math.min(1.0F, ticksUsed / (float) maxCharge);
    }
}
