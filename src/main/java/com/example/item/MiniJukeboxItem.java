/*
 * Gives the mini jukebox's block item two grey tooltip lines, read from translation keys and added
 * in order; everything else comes from the plain block item it extends.
 */
package com.example.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/** The mini jukebox's item; its tooltip says how to play it. */
public class MiniJukeboxItem extends BlockItem {
    public MiniJukeboxItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        // Both lines are the same for every stack, whatever components it carries; their wording
        // lives in the language files under these two keys.
        tooltip.accept(Component.translatable("block.minigamesarcade.mini_jukebox.tooltip1")
                .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("block.minigamesarcade.mini_jukebox.tooltip2")
                .withStyle(ChatFormatting.GRAY));
    }
}
