// Stand-in for Minecraft's BlockTags: the block tags the mod reads, with their members as plain ids.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> SMALL_FLOWERS = TagKey.vanilla(Registries.BLOCK, "small_flowers",
            "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip",
            "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley", "wither_rose",
            "torchflower", "open_eyeblossom", "closed_eyeblossom");

    private BlockTags() {
    }
}
