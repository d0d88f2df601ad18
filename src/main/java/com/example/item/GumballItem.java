package com.example.item;

import com.example.network.GumballNetworking;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A gumball from the gumball machine: a food (its flavour's effect comes with its properties)
 * whose eating blows a bubble of its colour, seen by the eater and everyone tracking them.
 */
public class GumballItem extends Item {
    /** The flavour colour's name, as in {@code ModDecor.GUMBALL_COLORS}. */
    private final String color;
    /** The bubble's colour, 0xRRGGBB. */
    private final int rgb;

    public GumballItem(Properties properties, String color, int rgb) {
        super(properties);
        this.color = color;
        this.rgb = rgb;
    }

    public String color() {
        return color;
    }

    public int rgb() {
        return rgb;
    }

    /** Eats the gumball as food, then blows a bubble of its colour. */
    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        ItemStack left = super.finishUsingItem(stack, level, entity);
        if (!level.isClientSide()) {
            GumballNetworking.blowBubble(entity, rgb, entity instanceof ServerPlayer player ? player : null);
        }
        return left;
    }
}
