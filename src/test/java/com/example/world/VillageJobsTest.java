/*
 * Checks on a fresh server that the arcade attendant profession is registered with the change
 * machine as its job site, and what its first two trade levels offer. It then reads the village
 * house pool for each kind in VillageArcades.KINDS through a mixin accessor and counts this mod's
 * pieces twice: by weight in the raw list and by occurrence in the expanded list. The two counts
 * must match, and each kind must hold one arcade and one arcade with an extra cabinet, both at
 * weight 1.
 */
package com.example.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.ModVillagers;
import com.example.client.mixin.StructureTemplatePoolAccessor;

import com.mojang.datafixers.util.Pair;

import host.ExampleHost;
import host.Host;
import host.Play;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerTrades;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

import org.junit.jupiter.api.Test;

/** Villagers and village arcades from the start: the attendant at a placed change machine, the arcade pieces. */
class VillageJobsTest {
    @Test
    void theAttendantTakesAChangeMachineAndTradesAndEveryVillageHousePoolHoldsTheArcades() {
        Host h = ExampleHost.start();
        // The machine is placed first so that its block state can be tested against the
        // point-of-interest type.
        BlockPos pos = Play.place(h.steve(), new BlockPos(0, 64, 0), ModBlocks.CHANGE_MACHINE);

        VillagerProfession attendant = BuiltInRegistries.VILLAGER_PROFESSION.getValue(ModVillagers.ARCADE_ATTENDANT_ID);
        // The profession and its job-site type are looked up by the same id.
        Holder<PoiType> site = BuiltInRegistries.POINT_OF_INTEREST_TYPE.get(ModVillagers.ARCADE_ATTENDANT_ID).orElseThrow();
        assertTrue(site.value().is(h.level().getBlockState(pos))); // the placed machine is the job site
        // The profession's job-site predicate accepts this type, so a villager can take the placed
        // machine as its job.
        assertTrue(attendant.acquirableJobSite().test(site));
        assertEquals("Arcade Attendant", attendant.name().getString());

        // Trade lists are keyed by level, and the first offer at level 1 and at level 2 is built
        // with the level's random source.
        var trades = VillagerTrades.TRADES.get(ModVillagers.ARCADE_ATTENDANT_KEY);
        // Novice trade: 1 emerald for 4 arcade tokens.
        MerchantOffer novice = trades.get(1)[0].getOffer(h.level(), h.steve().player(), h.level().getRandom());
        assertTrue(novice.getCostA().is(Items.EMERALD));
        assertEquals(1, novice.getCostA().getCount());
        assertTrue(novice.getResult().is(ModItems.ARCADE_TOKEN));
        assertEquals(4, novice.getResult().getCount());
        // Apprentice trade: 24 prize tickets for emeralds; the emerald count is not checked.
        MerchantOffer apprentice = trades.get(2)[0].getOffer(h.level(), h.steve().player(), h.level().getRandom());
        assertTrue(apprentice.getCostA().is(ModItems.PRIZE_TICKET));
        assertEquals(24, apprentice.getCostA().getCount());
        assertTrue(apprentice.getResult().is(Items.EMERALD));

        // The pools are read from the server's registry access under the key that housesPool
        // builds for each kind.
        var pools = h.server().registryAccess().lookupOrThrow(Registries.TEMPLATE_POOL);
        for (String kind : VillageArcades.KINDS) {
            StructureTemplatePool pool = pools.get(VillageArcades.housesPool(kind)).orElseThrow().value();
            StructureTemplatePoolAccessor lists = (StructureTemplatePoolAccessor) pool;
            Map<String, Integer> arcades = new HashMap<>();
            // Raw entries pair each element with its weight, and merge adds the weights when a
            // path appears more than once.
            for (Pair<StructurePoolElement, Integer> e : lists.minigamesarcade$rawTemplates()) {
                // Only single-piece elements in the minigamesarcade namespace are counted, so the
                // other house pieces are left out.
                if (e.getFirst() instanceof SinglePoolElement s
                        && s.getTemplateLocation().getNamespace().equals("minigamesarcade")) {
                    arcades.merge(s.getTemplateLocation().getPath(), e.getSecond(), Integer::sum);
                }
            }
            Map<String, Integer> drawn = new HashMap<>(); // the weighted list holds each piece weight times
            for (StructurePoolElement e : lists.minigamesarcade$templates()) {
                if (e instanceof SinglePoolElement s
                        && s.getTemplateLocation().getNamespace().equals("minigamesarcade")) {
                    // Each entry adds 1 here, so a piece's count equals its weight only if the
                    // expanded list agrees with the raw one.
                    drawn.merge(s.getTemplateLocation().getPath(), 1, Integer::sum);
                }
            }
            // Each kind must hold exactly these two paths at weight 1 and no other arcade piece.
            assertEquals(Map.of("village/" + kind + "/arcade", 1, "village/" + kind + "/arcade_extra_cabinet", 1),
                    arcades);
            assertEquals(arcades, drawn);
        }
    }
}
