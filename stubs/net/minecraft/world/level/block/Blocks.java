// Stand-in for Minecraft's Blocks: the vanilla blocks the mod names, registered in BuiltInRegistries.BLOCK under "minecraft".
package net.minecraft.world.level.block;

import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Registers only eight vanilla blocks, each a plain Block except water; in Minecraft the diamond
 * ores drop experience, the grasses are tall-grass blocks and the redstone block is its own
 * powered block class, where here it is a plain Block with a fixed signal of 15.
 */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", p -> p.air().noCollision().noOcclusion());
    public static final Block STONE = register("stone", p -> p.mapColor(MapColor.STONE).strength(1.5F, 6.0F));
    public static final Block DIAMOND_ORE = register("diamond_ore", p -> p.mapColor(MapColor.STONE).strength(3.0F, 3.0F));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore",
            p -> p.mapColor(MapColor.STONE).strength(4.5F, 3.0F).sound(SoundType.STONE));
    public static final Block SHORT_GRASS = register("short_grass",
            p -> p.mapColor(MapColor.PLANT).replaceable().noCollision().instabreak().sound(SoundType.GRASS)
                    .pushReaction(PushReaction.DESTROY));
    public static final Block FERN = register("fern",
            p -> p.mapColor(MapColor.PLANT).replaceable().noCollision().instabreak().sound(SoundType.GRASS)
                    .pushReaction(PushReaction.DESTROY));
    public static final Block WATER = registerBlock("water", key -> new LiquidBlock(Fluids.WATER,
            BlockBehaviour.Properties.of().setId(key).mapColor(MapColor.WATER).replaceable().noCollision()
                    .strength(100.0F).pushReaction(PushReaction.DESTROY)));
    /** Powers every neighbour (signal 15): how a run gives a block a redstone signal. */
    public static final Block REDSTONE_BLOCK = register("redstone_block",
            p -> p.mapColor(MapColor.FIRE).strength(5.0F, 6.0F).sound(SoundType.METAL).signal(15));

    private static Block register(String name, UnaryOperator<BlockBehaviour.Properties> settings) {
        return registerBlock(name, key -> new Block(settings.apply(BlockBehaviour.Properties.of().setId(key))));
    }

    private static Block registerBlock(String name, Function<ResourceKey<Block>, Block> factory) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(key));
    }
}
