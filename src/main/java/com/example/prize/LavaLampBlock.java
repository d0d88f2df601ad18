package com.example.prize;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A glowing lava lamp: a slim glass bottle on a stand. Its light comes from the block properties. */
public class LavaLampBlock extends Block {
    /**
     * Built from the constructor and returned by codec(), which the game uses to serialise this
     * block type.
     */
    public static final MapCodec<LavaLampBlock> CODEC = simpleCodec(LavaLampBlock::new);
    /**
     * Block.box takes pixel coordinates from 0 to 16: the stand is 6 pixels wide and 3 high, the
     * bottle narrows to 5, and the cap tops out at 15, one pixel short of a full block.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(5, 0, 5, 11, 3, 11),     // stand
            Block.box(5.5, 3, 5.5, 10.5, 13, 10.5), // bottle
            Block.box(6.5, 13, 6.5, 9.5, 15, 9.5)); // cap

    public LavaLampBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override protected MapCodec<? extends Block> codec() { return CODEC; }

    /**
     * The same outline is returned for every state, and block collision falls back to it by
     * default.
     */
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }
}
