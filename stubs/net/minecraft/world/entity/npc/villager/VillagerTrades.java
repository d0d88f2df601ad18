// Stand-in for Minecraft's VillagerTrades: the trade lists of each profession by level (1 novice .. 5 master); only what mods add (no vanilla trades).
package net.minecraft.world.entity.npc.villager;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.trading.MerchantOffer;

import org.jspecify.annotations.Nullable;

/** Profession -> level -> the listings a villager of that level draws its offers from. */
public final class VillagerTrades {
    public static final Map<ResourceKey<VillagerProfession>, Int2ObjectMap<ItemListing[]>> TRADES = new HashMap<>();

    private VillagerTrades() {
    }

    /** Makes one offer for a trader; null when it has none to give. */
    @FunctionalInterface
    public interface ItemListing {
        @Nullable MerchantOffer getOffer(ServerLevel level, Entity trader, RandomSource random);
    }
}
