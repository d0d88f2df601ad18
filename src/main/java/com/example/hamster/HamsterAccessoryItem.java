package com.example.hamster;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** A miniature hat or outfit for hamsters. Using one on an owned hamster equips it, returning the
 *  previously worn accessory of that kind to the player's inventory; shears remove everything. */
public class HamsterAccessoryItem extends Item {

    /**
     * Selects which slot this accessory fills: true for the hat table, false for the outfit table.
     */
    private final boolean hat;
    /**
     * Slot value written into the look; HamsterLook turns anything outside 0 to the table length
     * minus 1 into 0, so an out-of-range index equips nothing.
     */
    private final int index;

    public HamsterAccessoryItem(Properties properties, boolean hat, int index) {
        super(properties);
        this.hat = hat;
        this.index = index;
    }

    public boolean hat() {
        return hat;
    }

    public int index() {
        return index;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.minigamesarcade.hamster_accessory.tooltip1").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.minigamesarcade.hamster_accessory.tooltip2").withStyle(ChatFormatting.DARK_GRAY));
    }
}
