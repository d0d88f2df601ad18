// Stand-in for Minecraft's LootPool: a number of rolls, each picking one weighted entry.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class LootPool {
    private final NumberProvider rolls;
    private final List<LootPoolEntryContainer> entries;

    private LootPool(NumberProvider rolls, List<LootPoolEntryContainer> entries) {
        this.rolls = rolls;
        this.entries = List.copyOf(entries);
    }

    public static Builder lootPool() {
        return new Builder();
    }

    public List<LootPoolEntryContainer> entries() {
        return entries;
    }

    /** Rolls the pool: each roll picks one entry by weight and hands its stack (if any) to {@code out}. */
    public void addRandomItems(Consumer<ItemStack> out, RandomSource random) {
        int total = 0;
        for (LootPoolEntryContainer e : entries) total += e.weight();
        if (total <= 0) return;
        int n = rolls.getInt(random);
        for (int i = 0; i < n; i++) {
            int r = random.nextInt(total);
            for (LootPoolEntryContainer e : entries) {
                r -= e.weight();
                if (r < 0) {
                    ItemStack stack = e.createItemStack();
                    if (!stack.isEmpty()) out.accept(stack);
                    break;
                }
            }
        }
    }

    public static class Builder {
        private NumberProvider rolls = ConstantValue.exactly(1);
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();

        public Builder setRolls(NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        public Builder add(LootPoolEntryContainer.Builder<?> entry) {
            entries.add(entry.build());
            return this;
        }

        public LootPool build() {
            return new LootPool(rolls, entries);
        }
    }
}
