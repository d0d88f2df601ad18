// Stand-in for Minecraft's LootPoolEntryContainer: one weighted entry of a loot pool, giving a stack or nothing.
package net.minecraft.world.level.storage.loot.entries;

import net.minecraft.world.item.ItemStack;

public abstract class LootPoolEntryContainer {
    /**
     * Minecraft keeps the weight on single entries (LootPoolSingletonContainer), not on this
     * class.
     */
    private final int weight;

    protected LootPoolEntryContainer(int weight) {
        this.weight = weight;
    }

    public int weight() {
        return weight;
    }

    /** The stack this entry gives; empty for none. */
    public abstract ItemStack createItemStack();

    public abstract static class Builder<T extends Builder<T>> {
        protected int weight = 1;

        public T setWeight(int weight) {
            this.weight = weight;
            return getThis();
        }

        protected abstract T getThis();

        public abstract LootPoolEntryContainer build();
    }
}
