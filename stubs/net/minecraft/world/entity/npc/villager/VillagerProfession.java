// Stand-in for Minecraft's VillagerProfession: a registered profession: its name and which job sites (points of interest) it takes.
package net.minecraft.world.entity.npc.villager;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/**
 * A villager's profession: its display name, the job sites it holds and may acquire, the items it gathers, extra
 * blocks it works at and its work sound (none here: nothing plays).
 */
public record VillagerProfession(Component name, Predicate<Holder<PoiType>> heldJobSite,
        Predicate<Holder<PoiType>> acquirableJobSite, Set<Item> requestedItems, Set<Block> secondaryPoi,
        @Nullable SoundEvent workSound) {
}
