package com.example.prize;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Sticky Hand: right-click flings the hand out on its cord ({@link StickyHandEntity}). It
 * grabs the items it meets and reels them back. One hand out at a time: the item stays on
 * cooldown until the hand comes home.
 */
public class StickyHandItem extends NoveltyItem {
    /** Longer than the hand can be out, so it is the hand's return that frees the item. */
    private static final int OUT_COOLDOWN = 200;

    public StickyHandItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel server) {
            server.addFreshEntity(StickyHandEntity.fling(server, player));
            server.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                    SoundEvents.SLIME_JUMP_SMALL, SoundSource.PLAYERS, 0.7f, 1.7f);
            player.getCooldowns().addCooldown(stack, OUT_COOLDOWN);
        }
        return InteractionResult.SUCCESS;
    }
}
