// Stand-in for Minecraft's ReloadableServerRegistries: the loot tables a server loads when it opens; here the built-in tables (empty of vanilla pools), each passed through Fabric's LootTableEvents.MODIFY as a datapack load would.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableSource;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    /** The loaded tables of one server. */
    public static final class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();

        /** Builds every built-in table, letting the MODIFY listeners add their pools. */
        Holder(HolderLookup.Provider registries) {
            for (ResourceKey<LootTable> key : BuiltInLootTables.all()) {
                LootTable.Builder builder = LootTable.lootTable();
                LootTableEvents.MODIFY.invoker().modifyLootTable(key, builder, LootTableSource.VANILLA, registries);
                lootTables.put(key, builder.build());
            }
        }

        /** The loaded table, or an empty one for an unknown key. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            LootTable table = lootTables.get(key);
            return table != null ? table : LootTable.lootTable().build();
        }
    }
}
