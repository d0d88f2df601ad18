package com.example.world;

import com.example.MiniGamesArcade;
import com.example.arcade.ArcadeEconomy;
import com.example.client.mixin.StructureTemplatePoolAccessor;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/**
 * Arcades in villages: when the server starts, the arcade pieces join the house pools of the five
 * village kinds. The arcade weighs {@link ArcadeEconomy#VILLAGE_ARCADE_WEIGHT} in each pool, split
 * between the plain arcade and the one with an extra cabinet by
 * {@link ArcadeEconomy#VILLAGE_ARCADE_EXTRA_CABINET_CHANCE}. The structure templates themselves
 * ({@code minigamesarcade:village/<kind>/arcade} and {@code .../arcade_extra_cabinet}) are world art.
 */
public final class VillageArcades {
    /** The village kinds whose house pools get an arcade. */
    public static final List<String> KINDS = List.of("plains", "desert", "savanna", "snowy", "taiga");

    private VillageArcades() {
    }

    public static void register() {
        if (!ArcadeEconomy.VILLAGE_ARCADES) return;
        ServerLifecycleEvents.SERVER_STARTING.register(VillageArcades::addToPools);
    }

    /** The house pool of a village kind, e.g. {@code minecraft:village/plains/houses}. */
    public static ResourceKey<StructureTemplatePool> housesPool(String kind) {
        return ResourceKey.create(Registries.TEMPLATE_POOL,
                Identifier.withDefaultNamespace("village/" + kind + "/houses"));
    }

    /** The arcade template of a village kind, plain or with the extra cabinet. */
    public static Identifier arcadeTemplate(String kind, boolean extraCabinet) {
        return Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID,
                "village/" + kind + "/arcade" + (extraCabinet ? "_extra_cabinet" : ""));
    }

    /** Weight of the extra-cabinet arcade: its share of the arcade weight. */
    public static int extraCabinetWeight() {
        return Math.round(ArcadeEconomy.VILLAGE_ARCADE_WEIGHT * ArcadeEconomy.VILLAGE_ARCADE_EXTRA_CABINET_CHANCE);
    }

    /** Adds the arcade pieces to every village house pool the server has (once per pool). */
    static void addToPools(MinecraftServer server) {
        HolderLookup.RegistryLookup<StructureTemplatePool> pools =
                server.registryAccess().lookupOrThrow(Registries.TEMPLATE_POOL);
        int extra = extraCabinetWeight();
        int plain = ArcadeEconomy.VILLAGE_ARCADE_WEIGHT - extra;
        for (String kind : KINDS) {
            pools.get(housesPool(kind)).map(Holder::value).ifPresent(pool -> {
                if (holdsArcade(pool, kind)) return;
                add(pool, arcadeTemplate(kind, false), plain);
                add(pool, arcadeTemplate(kind, true), extra);
            });
        }
    }

    private static void add(StructureTemplatePool pool, Identifier template, int weight) {
        if (weight <= 0) return;
        StructurePoolElement element = StructurePoolElement.legacy(template.toString())
                .apply(StructureTemplatePool.Projection.RIGID);
        StructureTemplatePoolAccessor lists = (StructureTemplatePoolAccessor) pool;
        List<Pair<StructurePoolElement, Integer>> raw = new ArrayList<>(lists.minigamesarcade$rawTemplates());
        raw.add(Pair.of(element, weight));
        lists.minigamesarcade$setRawTemplates(raw);
        for (int i = 0; i < weight; i++) {
            lists.minigamesarcade$templates().add(element);
        }
    }

    /** Whether the pool already has this kind's arcade (the server started before in this run). */
    private static boolean holdsArcade(StructureTemplatePool pool, String kind) {
        Identifier plain = arcadeTemplate(kind, false);
        for (Pair<StructurePoolElement, Integer> entry
                : ((StructureTemplatePoolAccessor) pool).minigamesarcade$rawTemplates()) {
            if (entry.getFirst() instanceof SinglePoolElement single
                    && single.getTemplateLocation().equals(plain)) {
                return true;
            }
        }
        return false;
    }
}
