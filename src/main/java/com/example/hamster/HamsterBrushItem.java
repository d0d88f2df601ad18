package com.example.hamster;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** A little brush for your hamster — using it on an owned hamster restyles its fur,
 *  cycling the palette one step. */
public class HamsterBrushItem extends Item {

    /**
     * Stateless; the fur cycling happens in HamsterEntity.mobInteract when an owner uses this
     * item.
     */
    public HamsterBrushItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.minigamesarcade.hamster_brush.tooltip1").withStyle(ChatFormatting.GRAY));
        // Passes the fur count so the tooltip tracks the size of the FURS table.
        tooltip.accept(Component.translatable("item.minigamesarcade.hamster_brush.tooltip2", HamsterLook.FURS.length)
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
