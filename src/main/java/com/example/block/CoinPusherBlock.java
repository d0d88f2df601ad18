package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.entity.CoinPusherBlockEntity;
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
 * The coin pusher: two blocks tall, facing the player who placed it. The lower half hosts the
 * {@link CoinPusherBlockEntity}, whose simulation the server ticks; using either half inserts a
 * token ({@link CoinPusherBlockEntity#insert}).
 */
public class CoinPusherBlock extends Block implements EntityBlock {
  public static final MapCodec<CoinPusherBlock> CODEC = simpleCodec(CoinPusherBlock::new);
  public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
  public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

  /** Lower half: the cabinet with the playfield and the payout tray jutting out at the front. */
  private static final Map<Direction, VoxelShape> LOWER_SHAPES = Shapes.rotateHorizontal(Shapes.or(
      Block.box(1, 0, 1, 15, 16, 16),
      Block.box(3, 2, 0, 13, 5, 1)));
  /** Upper half: the glass hood over the pusher, the coin chute and the display. */
  private static final Map<Direction, VoxelShape> UPPER_SHAPES = Shapes.rotateHorizontal(
      Block.box(1, 0, 2, 15, 14, 16));

  public CoinPusherBlock(final BlockBehaviour.Properties properties) {
    super(properties);
    registerDefaultState(this.stateDefinition.any()
        .setValue(FACING, Direction.NORTH)
        .setValue(HALF, DoubleBlockHalf.LOWER));
  }

  @Override
  protected MapCodec<CoinPusherBlock> codec() {
    return CODEC;
  }

  /** The lower half of the machine that {@code pos} belongs to. */
  public static BlockPos lowerPos(final BlockState state, final BlockPos pos) {
    return state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
  }

  @Override
  protected VoxelShape getShape(final BlockState state, final BlockGetter level,
      final BlockPos pos, final CollisionContext context) {
    return (state.getValue(HALF) == DoubleBlockHalf.UPPER ? UPPER_SHAPES : LOWER_SHAPES)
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
    if (dir == toPartner && !(neighbourState.is(this) && neighbourState.getValue(HALF) != half)) {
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
    if (!level.isClientSide() && player instanceof ServerPlayer sp
        && level.getBlockEntity(lowerPos(state, pos)) instanceof CoinPusherBlockEntity be) {
      be.insert(sp);
    }
    return InteractionResult.SUCCESS;
  }

  // ---------- Block entity + state ----------

  @Nullable
  @Override
  public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
    return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new CoinPusherBlockEntity(pos, state) : null;
  }

  /** The server runs the pusher's simulation; clients only draw the snapshots it sends. */
  @Nullable
  @Override
  public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level,
      final BlockState state, final BlockEntityType<T> type) {
    if (level.isClientSide() || type != ModBlockEntities.COIN_PUSHER) return null;
    return (level0, pos, state0, blockEntity) -> CoinPusherBlockEntity.serverTick(
        level0, pos, state0, (CoinPusherBlockEntity) blockEntity);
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
