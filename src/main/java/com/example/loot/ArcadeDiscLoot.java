package com.example.loot;

import com.example.arcade.ArcadeDiscs;

import java.util.List;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.EmptyLootItem;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

/**
 * Puts the arcade discs in dungeon, mineshaft and mansion chests: one extra roll per chest that
 * finds one of the discs (each as likely as the others) about one time in five.
 */
public final class ArcadeDiscLoot {
    /** The vanilla chests that may hold an arcade disc. */
    public static final List<ResourceKey<LootTable>> TABLES = List.of(
            BuiltInLootTables.SIMPLE_DUNGEON,
            BuiltInLootTables.ABANDONED_MINESHAFT,
            BuiltInLootTables.WOODLAND_MANSION);

    /** Weight of "no disc" against a weight of 1 per disc. */
    private static final int EMPTY_WEIGHT = 20;

    private ArcadeDiscLoot() {
    }

    public static void register() {
        LootTableEvents.MODIFY.register((key, tableBuilder, source, registries) -> {
            if (!source.isBuiltin() || !TABLES.contains(key)) return;
            LootPool.Builder pool = LootPool.lootPool().setRolls(ConstantValue.exactly(1))
                    .add(EmptyLootItem.emptyItem().setWeight(EMPTY_WEIGHT));
            for (Item disc : ArcadeDiscs.items()) {
                pool.add(LootItem.lootTableItem(disc).setWeight(1));
            }
            tableBuilder.withPool(pool);
        });
    }
}
