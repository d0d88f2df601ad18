/*
 * Item that, when used on the server, passes the player to MachineOwners.summary, and that shows a
 * three-line tooltip.
 */
package com.example.item;

import com.example.arcade.MachineOwners;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * Owner Key: using it shows the player the machine owner summary from
 * {@link MachineOwners}.
 */
public class OwnerKeyItem extends Item {
    public OwnerKeyItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only the server's player object is a ServerPlayer, so the summary runs once, on the
        // server; on the client the call just returns SUCCESS.
        if (player instanceof ServerPlayer sp) {
            MachineOwners.summary(sp);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        // Three translated lines; the first two are gray and the last is dark aqua.
        tooltip.accept(Component.translatable("item.minigamesarcade.owner_key.tooltip1").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.minigamesarcade.owner_key.tooltip2").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.minigamesarcade.owner_key.tooltip3").withStyle(ChatFormatting.DARK_AQUA));
    }
}
