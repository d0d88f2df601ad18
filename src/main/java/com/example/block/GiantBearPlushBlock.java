/*
 * Builds a plush two blocks tall, with the body as the lower half and the head as the upper half,
 * told apart by HALF. Placement is refused unless the block above is inside build height and
 * replaceable. After placement, setPlacedBy writes the head as a copy of the placed state with
 * HALF set to UPPER. Each half watches the block on its other side in updateShape and turns to air
 * once that block stops being the opposite half, so removing either half removes both.
 */
package com.example.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A giant plushie, two blocks tall: the lower half is its body, the upper half its head. The
 * item places both; breaking either half takes the whole plushie. A squeeze sounds deep.
 */
public class GiantBearPlushBlock extends PlushBlock {
    public static final MapCodec<GiantBearPlushBlock> CODEC = simpleCodec(GiantBearPlushBlock::new);
    /**
     * The vanilla double-block property, so both halves share the same lower and upper values.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    private static final VoxelShape BODY = Block.box(1, 0, 1, 15, 16, 15);
    /**
     * The head is 12 px wide and 13 px tall, so it sits narrower and lower than the full-height
     * body.
     */
    private static final VoxelShape HEAD = Block.box(2, 0, 2, 14, 13, 14);

    public GiantBearPlushBlock(BlockBehaviour.Properties properties) {
        super(properties, 7.0F, 16.0F, null, -0.5F);
        registerDefaultState(defaultBlockState().setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(HALF);
    }

    /** Placed as the lower half; the space above must be free for the head. */
    @Override public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockPos pos = ctx.getClickedPos();
        Level level = ctx.getLevel();
        // Returning null cancels the placement, so the body is never placed without room for the
        // head.
        if (level.isOutsideBuildHeight(pos.above()) || !level.getBlockState(pos.above()).canBeReplaced()) return null;
        // The parent may itself refuse placement, so its null passes through unchanged.
        BlockState state = super.getStateForPlacement(ctx);
        return state == null ? null : state.setValue(HALF, DoubleBlockHalf.LOWER);
    }

    /** The head goes on top of the body. */
    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        // The head copies the placed state, so it keeps the body's facing and other properties.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? BODY : HEAD;
    }

    /** Either half alone goes too. */
    @Override protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                               Direction direction, BlockPos neighbourPos, BlockState neighbourState,
                                               RandomSource random) {
        DoubleBlockHalf half = state.getValue(HALF);
        Direction toOther = half == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN;
        // Example: when the head is broken, the body gets an UP update with air as the neighbour
        // and returns air. A neighbour of this block with the same HALF also fails the check.
        if (direction == toOther && !(neighbourState.is(this) && neighbourState.getValue(HALF) != half)) {
            return Blocks.AIR.defaultBlockState();
        }
        // Updates from any other side leave the half as it is.
        return state;
    }
}
