package com.example.block;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A machine two blocks tall, facing the player who placed it. The lower half is where it was
 * placed; the upper half stands on it. Using either half acts on the machine at the lower half
 * ({@link #use}); breaking either half takes both.
 */
public abstract class TallMachineBlock extends Block {
  public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
  public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

  private final Map<Direction, VoxelShape> lowerShapes;
  private final Map<Direction, VoxelShape> upperShapes;

  /** {@code lower} and {@code upper} are the outlines of the halves when the machine faces north. */
  protected TallMachineBlock(final BlockBehaviour.Properties properties, final VoxelShape lower,
      final VoxelShape upper) {
    super(properties);
    this.lowerShapes = Shapes.rotateHorizontal(lower);
    this.upperShapes = Shapes.rotateHorizontal(upper);
    registerDefaultState(this.stateDefinition.any()
        .setValue(FACING, Direction.NORTH)
        .setValue(HALF, DoubleBlockHalf.LOWER));
  }

  @Override
  protected abstract MapCodec<? extends TallMachineBlock> codec();

  /**
   * Uses the machine for {@code player} on the server (most open it): {@code state} is the half
   * that was used, {@code lowerPos} the lower half.
   */
  protected abstract void use(ServerPlayer player, BlockState state, BlockPos lowerPos);

  /** Whether {@code other}, above or below {@code state}, is its partner half. */
  protected boolean isPartner(final BlockState state, final BlockState other) {
    return other.is(this) && other.getValue(HALF) != state.getValue(HALF);
  }

  /** The lower half of the machine that {@code pos} belongs to. */
  public static BlockPos lowerPos(final BlockState state, final BlockPos pos) {
    return state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
  }

  // ---------- Shape ----------

  @Override
  protected VoxelShape getShape(final BlockState state, final BlockGetter level,
      final BlockPos pos, final CollisionContext context) {
    return (state.getValue(HALF) == DoubleBlockHalf.UPPER ? this.upperShapes : this.lowerShapes)
        .get(state.getValue(FACING));
  }

  // ---------- Placement / breaking ----------

  @Nullable
  @Override
  public BlockState getStateForPlacement(final BlockPlaceContext context) {
    final BlockPos above = context.getClickedPos().above();
    final Level level = context.getLevel();
    if (level.isOutsideBuildHeight(above) || !level.getBlockState(above).canBeReplaced(context)) {
      return null;
    }
    return this.defaultBlockState()
        .setValue(FACING, context.getHorizontalDirection().getOpposite())
        .setValue(HALF, DoubleBlockHalf.LOWER);
  }

  /** Places the upper half over the lower one that was just placed. */
  @Override
  public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state,
      @Nullable final LivingEntity by, final ItemStack stack) {
    level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
  }

  /** Either half without its partner turns to air, so breaking one breaks both. */
  @Override
  protected BlockState updateShape(final BlockState state, final LevelReader level,
      final ScheduledTickAccess ticks, final BlockPos pos, final Direction dir,
      final BlockPos neighbourPos, final BlockState neighbourState, final RandomSource random) {
    final DoubleBlockHalf half = state.getValue(HALF);
    final Direction toPartner = half == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN;
    if (dir == toPartner && !isPartner(state, neighbourState)) {
      return Blocks.AIR.defaultBlockState();
    }
    return super.updateShape(state, level, ticks, pos, dir, neighbourPos, neighbourState, random);
  }

  /** Breaking the upper half in creative takes the lower half without a drop. */
  @Override
  public BlockState playerWillDestroy(final Level level, final BlockPos pos,
      final BlockState state, final Player player) {
    if (!level.isClientSide() && player.preventsBlockDrops()
        && state.getValue(HALF) == DoubleBlockHalf.UPPER) {
      final BlockPos below = pos.below();
      if (level.getBlockState(below).is(this)) {
        level.setBlock(below, Blocks.AIR.defaultBlockState(),
            Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
      }
    }
    return super.playerWillDestroy(level, pos, state, player);
  }

  // ---------- Interaction ----------

  @Override
  protected InteractionResult useWithoutItem(final BlockState state, final Level level,
      final BlockPos pos, final Player player, final BlockHitResult hit) {
    if (!level.isClientSide() && player instanceof ServerPlayer sp) {
      use(sp, state, lowerPos(state, pos));
    }
    return InteractionResult.SUCCESS;
  }

  // ---------- State ----------

  @Override
  protected BlockState rotate(final BlockState state, final Rotation rotation) {
    return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
  }

  @Override
  protected BlockState mirror(final BlockState state, final Mirror mirror) {
    return state.rotate(mirror.getRotation(state.getValue(FACING)));
  }

  @Override
  protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(FACING, HALF);
  }
}
