package com.example.loot;

import com.example.ModBlocks;
import com.example.arcade.ArcadeEconomy;

import java.util.List;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.EmptyLootItem;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

/**
 * Puts the golden cabinet in village house chests (one chest in 200) and ancient-city chests (one
 * in 60): one extra roll per chest, the cabinet weighted 1 against the empty weight.
 */
public final class GoldenCabinetLoot {
    /** The village chests that may hold a golden cabinet. */
    public static final List<ResourceKey<LootTable>> VILLAGE_TABLES = List.of(
            BuiltInLootTables.VILLAGE_PLAINS_HOUSE,
            BuiltInLootTables.VILLAGE_DESERT_HOUSE,
            BuiltInLootTables.VILLAGE_SAVANNA_HOUSE,
            BuiltInLootTables.VILLAGE_SNOWY_HOUSE,
            BuiltInLootTables.VILLAGE_TAIGA_HOUSE);

    /** Weight of "no cabinet" against the cabinet's 1: a one-in-200 roll in villages, one-in-60 in ancient cities. */
    public static final int GOLDEN_VILLAGE_EMPTY_WEIGHT = ArcadeEconomy.GOLDEN_VILLAGE_EMPTY_WEIGHT;
    public static final int GOLDEN_ANCIENT_EMPTY_WEIGHT = ArcadeEconomy.GOLDEN_ANCIENT_EMPTY_WEIGHT;

    private GoldenCabinetLoot() {
    }

    public static void register() {
        LootTableEvents.MODIFY.register((key, tableBuilder, source, registries) -> {
            if (!source.isBuiltin()) return;
            int empty;
            if (VILLAGE_TABLES.contains(key)) empty = GOLDEN_VILLAGE_EMPTY_WEIGHT;
            else if (key.equals(BuiltInLootTables.ANCIENT_CITY)) empty = GOLDEN_ANCIENT_EMPTY_WEIGHT;
            else return;
            tableBuilder.withPool(LootPool.lootPool().setRolls(ConstantValue.exactly(1))
                    .add(EmptyLootItem.emptyItem().setWeight(empty))
                    .add(LootItem.lootTableItem(ModBlocks.GOLDEN_CABINET).setWeight(1)));
        });
    }
}
