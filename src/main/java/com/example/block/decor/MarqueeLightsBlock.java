/*
 * Gives a thin panel that attaches to the face it was clicked on. Placement takes FACING from the
 * clicked face, the outline comes from a per-direction map, and the block checks the neighbour
 * behind it, opposite FACING, both for survival and on each shape update from that side. When that
 * neighbour becomes air, the panel turns to air. Rotation and mirroring change only FACING, so the
 * shape lookup and the support check stay consistent.
 */
package com.example.block.decor;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A strip of marquee bulbs stuck flat on the face it was placed against — a wall, a floor or
 * a ceiling. {@link #FACING} points away from the supporting block; the strip drops off when
 * that block goes.
 */
public class MarqueeLightsBlock extends Block {
    public static final MapCodec<MarqueeLightsBlock> CODEC = simpleCodec(MarqueeLightsBlock::new);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    /** Two pixels deep against the support, one pixel in from the edges. */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);
    static {
        // Each box hugs the side opposite its FACING. UP means the panel rests on a floor below,
        // so the box fills y 0 to 2.
        SHAPES.put(Direction.UP, Block.box(1, 0, 1, 15, 2, 15));
        // DOWN hangs from a ceiling, so the box sits at the top, y 14 to 16.
        SHAPES.put(Direction.DOWN, Block.box(1, 14, 1, 15, 16, 15));
        // NORTH faces away from a support on its south (+z) side, so the box lies at z 14 to 16.
        SHAPES.put(Direction.NORTH, Block.box(1, 1, 14, 15, 15, 16));
        SHAPES.put(Direction.SOUTH, Block.box(1, 1, 0, 15, 15, 2));
        SHAPES.put(Direction.WEST, Block.box(14, 1, 1, 16, 15, 15));
        SHAPES.put(Direction.EAST, Block.box(0, 1, 1, 2, 15, 15));
    }

    public MarqueeLightsBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only the default. Placed panels get their facing from the clicked face.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Clicking the top of a block gives UP. Clicking a wall's side gives that side's outward
        // direction.
        return defaultBlockState().setValue(FACING, ctx.getClickedFace());
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPES.get(state.getValue(FACING));
    }

    /** Needs something behind it to hang on. */
    @Override protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Only air counts as missing support. Any other block behind the panel, even a non-solid
        // one such as water, keeps it in place.
        return !level.getBlockState(pos.relative(state.getValue(FACING).getOpposite())).isAir();
    }

    @Override protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                               Direction direction, BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
        // Only updates from the supporting side are checked. Updates from the other five
        // neighbours return the state unchanged.
        if (direction == state.getValue(FACING).getOpposite() && !canSurvive(state, level, pos)) {
            // Replacing the panel with air is how it leaves once its support is gone.
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring flips FACING across the mirror axis, and UP and DOWN stay as they are.
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }
}
