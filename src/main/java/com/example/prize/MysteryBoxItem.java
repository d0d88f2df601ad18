/*
 * Implements a three-layer mystery box: using one on the server plays a barrel sound and swaps the
 * box for the next smaller box, or, on the innermost layer, for a prize from
 * ModPrizes.randomBoxPrize with extra sound and particles. The layer number fixed at construction
 * picks the outcome and raises the pitch of the opening sound.
 */
package com.example.prize;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.level.Level;

/**
 * Nested mystery boxes: each open reveals a smaller box, until the tiny one pays out a
 * prize.
 */
public class MysteryBoxItem extends NoveltyItem {
    /**
     * 0 is the outer box, 1 the smaller and 2 the tiny one; any value of 2 or more pays out.
     */
    private final int layer;

    public MysteryBoxItem(Item.Properties props, int layer) {
        super(props);
        this.layer = layer;
    }

    @Override
    public InteractionResult use(Level world, Player user, InteractionHand hand) {
        ItemStack held = user.getItemInHand(hand);
        if (!(world instanceof ServerLevel level) || !(user instanceof ServerPlayer player)) {
            // The client reports success without changing the stack; the server decides the result
            // and syncs it.
            return InteractionResult.SUCCESS;
        }
        // Pitch rises with depth: 1.0 for layer 0, 1.35 for layer 1, 1.70 for layer 2.
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BARREL_OPEN, SoundSource.PLAYERS, 0.8f, 1.0f + layer * 0.35f);
        ItemStack result;
        if (layer < 2) {
            result = new ItemStack(layer == 0 ? ModPrizes.MYSTERY_BOX_SMALLER
                    : ModPrizes.MYSTERY_BOX_TINY);
            // The translation key ends in the layer number, so only keys ending in 0 and 1 are
            // used here.
            player.sendOverlayMessage(Component.translatable(
                            "item.minigamesarcade.mystery_box.inner." + layer)
                    .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
        } else {
            // The last layer pays out a plushie or a novelty.
            result = ModPrizes.randomBoxPrize(level.getRandom());
            player.sendOverlayMessage(Component.translatable(
                            "item.minigamesarcade.mystery_box.prize", result.getHoverName())
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.5f);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.TOTEM_OF_UNDYING,
                    player.getX(), player.getY() + 1.2, player.getZ(), 20, 0.3, 0.3, 0.3, 0.2);
        }
        // createFilledResult takes one box from the held stack and either makes the result the new
        // held item, when the stack runs out, or adds the result to the inventory.
        return InteractionResult.SUCCESS.heldItemTransformedTo(
                ItemUtils.createFilledResult(held, user, result, false));
    }
}
