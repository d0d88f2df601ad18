// Stand-in for Minecraft's ItemParticleOption: item-crumb particles of a given item.
package net.minecraft.core.particles;

import net.minecraft.world.level.ItemLike;

/** Crumbs of an item. */
public record ItemParticleOption(ParticleType<ItemParticleOption> type, ItemLike item) implements ParticleOptions {
    @Override
    public ParticleType<ItemParticleOption> getType() {
        return type;
    }
}
