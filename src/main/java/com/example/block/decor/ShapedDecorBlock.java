/*
 * Gives a stateless block whose outline is a single VoxelShape given to the constructor and
 * returned for every state.
 */
package com.example.block.decor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A decoration with a fixed shape that looks the same from every side (the bar table). */
public class ShapedDecorBlock extends Block {
    private final VoxelShape shape;
    private final MapCodec<ShapedDecorBlock> codec;

    public ShapedDecorBlock(BlockBehaviour.Properties properties, VoxelShape shape) {
        super(properties);
        this.shape = shape;
        // The codec builds the block again with the same shape, because a simple codec carries
        // only the Properties and not the shape.
        this.codec = simpleCodec(p -> new ShapedDecorBlock(p, shape));
    }

    /**
     * Each instance returns its own codec, which is bound to its shape.
     */
    @Override protected MapCodec<? extends Block> codec() { return codec; }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return shape;
    }
}
