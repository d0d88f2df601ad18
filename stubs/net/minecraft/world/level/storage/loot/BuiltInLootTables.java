// Stand-in for Minecraft's BuiltInLootTables: the keys of the vanilla loot tables the mod names.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class BuiltInLootTables {
    private BuiltInLootTables() {
    }

    private static final java.util.Set<ResourceKey<LootTable>> LOCATIONS = new java.util.LinkedHashSet<>();

    public static final ResourceKey<LootTable> SIMPLE_DUNGEON = key("chests/simple_dungeon");
    public static final ResourceKey<LootTable> ABANDONED_MINESHAFT = key("chests/abandoned_mineshaft");
    public static final ResourceKey<LootTable> WOODLAND_MANSION = key("chests/woodland_mansion");
    public static final ResourceKey<LootTable> VILLAGE_PLAINS_HOUSE = key("chests/village/village_plains_house");
    public static final ResourceKey<LootTable> VILLAGE_DESERT_HOUSE = key("chests/village/village_desert_house");
    public static final ResourceKey<LootTable> VILLAGE_SAVANNA_HOUSE = key("chests/village/village_savanna_house");
    public static final ResourceKey<LootTable> VILLAGE_SNOWY_HOUSE = key("chests/village/village_snowy_house");
    public static final ResourceKey<LootTable> VILLAGE_TAIGA_HOUSE = key("chests/village/village_taiga_house");
    public static final ResourceKey<LootTable> ANCIENT_CITY = key("chests/ancient_city");

    /** Every built-in table key named here. */
    public static java.util.Set<ResourceKey<LootTable>> all() {
        // This holds only the keys declared in this stub, not every vanilla loot table.
        return java.util.Collections.unmodifiableSet(LOCATIONS);
    }

    private static ResourceKey<LootTable> key(String path) {
        ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE, Identifier.withDefaultNamespace(path));
        // A repeated path is ignored here, while the real class throws IllegalArgumentException
        // for a duplicate key.
        LOCATIONS.add(key);
        return key;
    }
}
