// Stand-in for Minecraft's ItemCost: what a trade asks for: an item and a count (no component predicate).
package net.minecraft.world.item.trading;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** An item and how many of it a trade costs. */
public record ItemCost(Item item, int count) {
    public ItemCost(ItemLike item, int count) {
        this(item.asItem(), count);
    }

    public ItemCost(ItemLike item) {
        this(item, 1);
    }

    /** The cost as a stack. */
    public ItemStack itemStack() {
        return new ItemStack(item, count);
    }

    /** Whether {@code stack} is this cost's item, at least {@code count} of it. */
    public boolean test(ItemStack stack) {
        return stack.is(item) && stack.getCount() >= count;
    }
}
