package com.example.block.decor;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A decoration that turns to face the player who places it. The shape is given for a block
 * facing north and turned for the other three facings. Subclasses may add their own state
 * properties by extending {@link #createBlockStateDefinition}.
 */
public class FacingDecorBlock extends HorizontalDirectionalBlock {
    private final Map<Direction, VoxelShape> shapes;
    private final MapCodec<FacingDecorBlock> codec;

    public FacingDecorBlock(BlockBehaviour.Properties properties, VoxelShape northShape) {
        super(properties);
        // The outline is turned once here for all four facings. getShape only looks it up.
        this.shapes = Shapes.rotateHorizontal(northShape);
        // The codec rebuilds this class with the same north shape. A subclass with a different
        // constructor needs its own codec, as PrizeShelfBlock has.
        this.codec = simpleCodec(p -> new FacingDecorBlock(p, northShape));
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return codec; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // A subclass that adds properties has to keep FACING here by calling super. getShape and
        // placement read it on every state.
        builder.add(FACING);
    }

    /** The front faces the player placing it. */
    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Reversing the look direction makes the front face the placer.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return shapes.get(state.getValue(FACING));
    }
}
