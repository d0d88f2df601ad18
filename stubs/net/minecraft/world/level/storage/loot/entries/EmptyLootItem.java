// Stand-in for Minecraft's EmptyLootItem: a loot entry giving nothing (weights the other entries down).
package net.minecraft.world.level.storage.loot.entries;

import net.minecraft.world.item.ItemStack;

public class EmptyLootItem extends LootPoolEntryContainer {
    private EmptyLootItem(int weight) {
        super(weight);
    }

    @Override
    public ItemStack createItemStack() {
        return ItemStack.EMPTY;
    }

    public static Builder emptyItem() {
        return new Builder();
    }

    /**
     * Sets only the weight, while Minecraft's builder also takes quality, conditions and
     * functions.
     */
    public static class Builder extends LootPoolEntryContainer.Builder<Builder> {
        @Override
        protected Builder getThis() {
            return this;
        }

        @Override
        public EmptyLootItem build() {
            return new EmptyLootItem(weight);
        }
    }
}
