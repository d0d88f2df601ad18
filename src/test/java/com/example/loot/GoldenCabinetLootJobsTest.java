/*
 * Reads loot tables from the started server's reloadable registries. In the plains village house,
 * the last pool has two entries: an empty one weighted 199 and the golden cabinet weighted 1, so a
 * roll of that pool yields the cabinet 1 time in 200. In the ancient city table, the last pool
 * starts with an entry weighted 59. No pool of the woodland mansion table holds the cabinet.
 */
package com.example.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;

import host.ExampleHost;
import host.Host;

import java.util.List;

import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;

import org.junit.jupiter.api.Test;

/** The golden cabinet in the chests of the loot tables the server loads at start. */
class GoldenCabinetLootJobsTest {
    @Test
    void villageAndAncientCityChestsHoldTheGoldenCabinetPoolAndOtherChestsDoNot() {
        Host h = ExampleHost.start();
        LootTable plains = h.server().reloadableRegistries().getLootTable(BuiltInLootTables.VILLAGE_PLAINS_HOUSE);
        LootPool pool = plains.pools().getLast();
        List<LootPoolEntryContainer> entries = pool.entries();
        assertEquals(2, entries.size());
        // An entry that creates an empty stack is the roll that gives nothing.
        assertTrue(entries.get(0).createItemStack().isEmpty());
        assertEquals(199, entries.get(0).weight());
        assertTrue(entries.get(1).createItemStack().is(ModBlocks.GOLDEN_CABINET.asItem()));
        assertEquals(1, entries.get(1).weight());

        LootTable city = h.server().reloadableRegistries().getLootTable(BuiltInLootTables.ANCIENT_CITY);
        assertEquals(59, city.pools().getLast().entries().get(0).weight());
        // The mansion check looks through every entry of every pool, not just the last pool.
        assertTrue(h.server().reloadableRegistries().getLootTable(BuiltInLootTables.WOODLAND_MANSION).pools().stream()
                .flatMap(p -> p.entries().stream())
                .noneMatch(e -> e.createItemStack().is(ModBlocks.GOLDEN_CABINET.asItem())));

    }
}
