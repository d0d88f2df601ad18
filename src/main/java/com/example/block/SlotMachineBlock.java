package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.entity.SlotMachineBlockEntity;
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
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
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
 * The slot machine: two blocks tall, the lower half hosting the block entity.
 *
 * Right-clicking the base (the lower half) cycles the bet; right-clicking the cabinet above,
 * with its reels and lever, pulls. While the reels turn, either half quick-stops them.
 */
public class SlotMachineBlock extends Block implements EntityBlock {
  public static final MapCodec<SlotMachineBlock> CODEC = simpleCodec(SlotMachineBlock::new);
  public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
  public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

  /** Both halves: the cabinet, set back a pixel behind the reel glass and the button ledge. */
  private static final Map<Direction, VoxelShape> SHAPES =
      Shapes.rotateHorizontal(Block.box(0, 0, 1, 16, 16, 16));

  public SlotMachineBlock(final BlockBehaviour.Properties properties) {
    super(properties);
    registerDefaultState(this.stateDefinition.any()
        .setValue(FACING, Direction.NORTH)
        .setValue(HALF, DoubleBlockHalf.LOWER));
  }

  @Override
  protected MapCodec<SlotMachineBlock> codec() {
    return CODEC;
  }

  /** The lower half of the machine {@code pos} belongs to. */
  private static BlockPos lowerPos(final BlockState state, final BlockPos pos) {
    return state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
  }

  // ---------- Shape ----------

  @Override
  protected VoxelShape getShape(final BlockState state, final BlockGetter level,
      final BlockPos pos, final CollisionContext context) {
    return SHAPES.get(state.getValue(FACING));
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

  @Override
  public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state,
      @Nullable final LivingEntity by, final ItemStack stack) {
    level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
  }

  /** A half whose other half is gone (or turned) goes too. */
  @Override
  protected BlockState updateShape(final BlockState state, final LevelReader level,
      final ScheduledTickAccess ticks, final BlockPos pos, final Direction dir,
      final BlockPos neighbourPos, final BlockState neighbourState, final RandomSource random) {
    final DoubleBlockHalf half = state.getValue(HALF);
    final Direction toOther = half == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN;
    if (dir == toOther) {
      final boolean ok = neighbourState.is(this)
          && neighbourState.getValue(HALF) != half
          && neighbourState.getValue(FACING) == state.getValue(FACING);
      if (!ok) return Blocks.AIR.defaultBlockState();
    }
    return super.updateShape(state, level, ticks, pos, dir, neighbourPos, neighbourState, random);
  }

  /** In creative, breaking the top takes the base without a drop. */
  @Override
  public BlockState playerWillDestroy(final Level level, final BlockPos pos,
      final BlockState state, final Player player) {
    if (!level.isClientSide() && player.preventsBlockDrops()
        && state.getValue(HALF) == DoubleBlockHalf.UPPER) {
      final BlockPos lower = pos.below();
      if (level.getBlockState(lower).is(this)) {
        level.setBlock(lower, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
      }
    }
    return super.playerWillDestroy(level, pos, state, player);
  }

  // ---------- Interaction ----------

  @Override
  protected InteractionResult useWithoutItem(final BlockState state, final Level level,
      final BlockPos pos, final Player player, final BlockHitResult hit) {
    if (!level.isClientSide() && player instanceof ServerPlayer sp
        && level.getBlockEntity(lowerPos(state, pos)) instanceof SlotMachineBlockEntity be) {
      be.use(sp, state.getValue(HALF) == DoubleBlockHalf.LOWER);
    }
    return InteractionResult.SUCCESS;
  }

  // ---------- Block entity ----------

  @Nullable
  @Override
  public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
    return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new SlotMachineBlockEntity(pos, state) : null;
  }

  @Nullable
  @Override
  public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level,
      final BlockState state, final BlockEntityType<T> type) {
    if (level.isClientSide() || type != ModBlockEntities.SLOT_MACHINE) return null;
    return (level0, pos, state0, blockEntity) -> SlotMachineBlockEntity.serverTick(
        level0, pos, state0, (SlotMachineBlockEntity) blockEntity);
  }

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
