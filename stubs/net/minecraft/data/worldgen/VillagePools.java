// Stand-in for Minecraft's VillagePools: puts the five vanilla village "houses" pools (a few vanilla pieces each) in the template pool registry, as the worldgen data would.
package net.minecraft.data.worldgen;

import com.mojang.datafixers.util.Pair;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/** The village house pools, registered once. */
public final class VillagePools {
    /** The village kinds whose {@code minecraft:village/<kind>/houses} pools exist. */
    public static final List<String> KINDS = List.of("plains", "desert", "savanna", "snowy", "taiga");

    private VillagePools() {
    }

    /** Registers the house pools unless they are there already. */
    public static synchronized void bootstrap() {
        for (String kind : KINDS) {
            Identifier id = Identifier.withDefaultNamespace("village/" + kind + "/houses");
            if (BuiltInRegistries.TEMPLATE_POOL.containsKey(id)) continue;
            String prefix = "minecraft:village/" + kind + "/houses/" + kind + "_";
            Registry.register(BuiltInRegistries.TEMPLATE_POOL, id, new StructureTemplatePool(List.of(
                    Pair.of(StructurePoolElement.legacy(prefix + "small_house_1")
                            .apply(StructureTemplatePool.Projection.RIGID), 2),
                    Pair.of(StructurePoolElement.legacy(prefix + "medium_house_1")
                            .apply(StructureTemplatePool.Projection.RIGID), 2),
                    Pair.of(StructurePoolElement.legacy(prefix + "library_1")
                            .apply(StructureTemplatePool.Projection.RIGID), 1))));
        }
    }
}
