/*
 * Exposes StructureTemplatePool's weighted piece list for reading and replacing, and its flat
 * piece list for reading, through Mixin-generated accessor methods.
 */
package com.example.client.mixin;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accessor for the private piece lists of {@link StructureTemplatePool}, so the mod can add village pieces. */
@Mixin(StructureTemplatePool.class)
public interface StructureTemplatePoolAccessor {
    /**
     * Returns the stored list itself, each piece paired with its integer weight.
     */
    @Accessor("rawTemplates")
    List<Pair<StructurePoolElement, Integer>> minigamesarcade$rawTemplates();

    @Mutable
    @Accessor("rawTemplates")
    void minigamesarcade$setRawTemplates(List<Pair<StructurePoolElement, Integer>> rawTemplates);

    /**
     * Kept separate from the weighted list, so replacing that list leaves this one unchanged.
     */
    @Accessor("templates")
    ObjectArrayList<StructurePoolElement> minigamesarcade$templates();
}
