/*
 * Plushie block item that places its block and can add one translated tooltip line.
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

import org.jspecify.annotations.Nullable;

/** A plushie's item: placed as its block or worn on the head, with an optional tooltip line. */
public class PlushItem extends BlockItem {
    /**
     * A translation key for the extra tooltip line; null means no line.
     */
    private final @Nullable String tooltipKey;

    public PlushItem(Block block, Properties properties, @Nullable String tooltipKey) {
        super(block, properties);
        this.tooltipKey = tooltipKey;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        if (tooltipKey != null) {
            // The line is grey and italic. No super call is made, so this is the only line this
            // method adds.
            tooltip.accept(Component.translatable(tooltipKey).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
    }
}
