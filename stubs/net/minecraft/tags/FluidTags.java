// Stand-in for Minecraft's FluidTags: the fluid tags the mod reads, with their members as plain ids.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = TagKey.vanilla(Registries.FLUID, "water", "water", "flowing_water");

    private FluidTags() {
    }
}
