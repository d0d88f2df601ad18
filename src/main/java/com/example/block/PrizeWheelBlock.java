package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.entity.PrizeWheelBlockEntity;
import com.example.network.WheelNetworking;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The prize wheel: a 3 x 3 board standing upright, its face towards FACING.
 *
 * Each cell's PART is {@code row * 3 + col}: row 0 is the bottom, col 0 the left as seen from
 * the front (col grows towards {@link #right}). It is placed from the bottom middle cell; the
 * center cell (part 4) hosts the block entity. Using any cell opens the wheel; breaking any
 * cell takes the whole board.
 */
public class PrizeWheelBlock extends Block implements EntityBlock {
  public static final MapCodec<PrizeWheelBlock> CODEC = simpleCodec(PrizeWheelBlock::new);
  public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
  /**
   * 0 to 8, one value per cell, as row * 3 + col.
   */
  public static final IntegerProperty PART = IntegerProperty.create("part", 0, 8);

  /** The cell that hosts the block entity. */
  public static final int CENTER = 4;
  /** The cell the board is placed from. */
  private static final int PLACED = 1;

  /** A board six pixels thick, in the middle of each cell. */
  private static final Map<Direction, VoxelShape> SHAPES =
      Shapes.rotateHorizontal(Block.box(0, 0, 5, 16, 16, 11));

  public PrizeWheelBlock(final BlockBehaviour.Properties properties) {
    super(properties);
    registerDefaultState(this.stateDefinition.any()
        .setValue(FACING, Direction.NORTH)
        .setValue(PART, CENTER));
  }

  @Override
  protected MapCodec<PrizeWheelBlock> codec() {
    return CODEC;
  }

  /** The right-hand side of a wheel facing {@code facing}, as a player in front of it sees it. */
  public static Direction right(final Direction facing) {
    // Facing north, the player stands north of the wheel looking south, so their right is west:
    // counterclockwise of north.
    return facing.getCounterClockWise();
  }

  /** The center cell of the wheel {@code pos} belongs to. */
  public static BlockPos center(final BlockState state, final BlockPos pos) {
    final int part = state.getValue(PART);
    // Moves from this cell to column 1, row 1. Part 1 (bottom middle) gives 0 across and 1 up.
    // Part 6 (top left) gives 1 across and 1 down.
    return cell(pos, state.getValue(FACING), 1 - part % 3, 1 - part / 3);
  }

  /** The position {@code across} cells to the right and {@code up} cells above {@code from}. */
  private static BlockPos cell(final BlockPos from, final Direction facing, final int across, final int up) {
    return from.relative(right(facing), across).above(up);
  }

  /** The position of {@code part} in the wheel whose center is {@code center}. */
  private static BlockPos partPos(final BlockPos center, final Direction facing, final int part) {
    // Inverse of center(). Part 0 is one cell left of the center and one below; part 8 is one
    // right and one above.
    return cell(center, facing, part % 3 - 1, part / 3 - 1);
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
    // Faces the player placing it.
    final Direction f = context.getHorizontalDirection().getOpposite();
    final BlockState state = this.defaultBlockState().setValue(FACING, f).setValue(PART, PLACED);
    // The placed cell is bottom middle, so the center is one block above the clicked position.
    final BlockPos center = center(state, context.getClickedPos());
    final Level level = context.getLevel();
    // All eight other cells must be replaceable and inside build height, or nothing is placed.
    for (int part = 0; part < 9; part++) {
      if (part == PLACED) continue;
      final BlockPos bp = partPos(center, f, part);
      if (level.isOutsideBuildHeight(bp) || !level.getBlockState(bp).canBeReplaced(context)) {
        return null;
      }
    }
    return state;
  }

  @Override
  public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state,
      @Nullable final LivingEntity by, final ItemStack stack) {
    final Direction f = state.getValue(FACING);
    final BlockPos center = center(state, pos);
    for (int part = 0; part < 9; part++) {
      // The placed cell is already in the world, and each other cell copies its facing.
      if (part == state.getValue(PART)) continue;
      level.setBlock(partPos(center, f, part), state.setValue(PART, part), Block.UPDATE_ALL);
    }
  }

  /** A cell whose neighbour in the board is missing goes too, so the board breaks whole. */
  @Override
  protected BlockState updateShape(final BlockState state, final LevelReader level,
      final ScheduledTickAccess ticks, final BlockPos pos, final Direction dir,
      final BlockPos neighbourPos, final BlockState neighbourState, final RandomSource random) {
    final Direction f = state.getValue(FACING);
    final int part = state.getValue(PART);
    int col = part % 3;
    int row = part / 3;
    // Only neighbours in the board's plane count. Front and back neighbours go to the default.
    if (dir == right(f)) col++;
    else if (dir == right(f).getOpposite()) col--;
    else if (dir == Direction.UP) row++;
    else if (dir == Direction.DOWN) row--;
    else return super.updateShape(state, level, ticks, pos, dir, neighbourPos, neighbourState, random);

    // Edge cells have no board neighbour beyond the edge, so those sides are not checked.
    if (col >= 0 && col < 3 && row >= 0 && row < 3) {
      // Facing is compared too, so a turned neighbour also brings the board down.
      final boolean ok = neighbourState.is(this)
          && neighbourState.getValue(FACING) == f
          && neighbourState.getValue(PART) == row * 3 + col;
      if (!ok) return Blocks.AIR.defaultBlockState();
    }
    return super.updateShape(state, level, ticks, pos, dir, neighbourPos, neighbourState, random);
  }

  /** In creative, breaking any other cell takes the center without a drop. */
  @Override
  public BlockState playerWillDestroy(final Level level, final BlockPos pos,
      final BlockState state, final Player player) {
    // Clearing the center first with drops suppressed keeps it from dropping when the cascade from
    // a creative break reaches it.
    if (!level.isClientSide() && player.preventsBlockDrops() && state.getValue(PART) != CENTER) {
      final BlockPos center = center(state, pos);
      // Skipped when the center position holds another block, so that block is never cleared.
      if (level.getBlockState(center).is(this)) {
        level.setBlock(center, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
      }
    }
    return super.playerWillDestroy(level, pos, state, player);
  }

  // ---------- Interaction ----------

  @Override
  protected InteractionResult useWithoutItem(final BlockState state, final Level level,
      final BlockPos pos, final Player player, final BlockHitResult hit) {
    if (!level.isClientSide() && player instanceof ServerPlayer sp) {
      WheelNetworking.open(sp, center(state, pos));
    }
    return InteractionResult.SUCCESS;
  }

  // ---------- Block entity ----------

  @Nullable
  @Override
  public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
    // Only the center hosts a block entity, at the position center() resolves to.
    return state.getValue(PART) == CENTER ? new PrizeWheelBlockEntity(pos, state) : null;
  }

  @Nullable
  @Override
  public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level,
      final BlockState state, final BlockEntityType<T> type) {
    // Any other block entity type gets no ticker.
    if (type != ModBlockEntities.PRIZE_WHEEL) return null;
    if (level.isClientSide()) {
      // The type check above is what makes this cast hold.
      return (level0, pos, state0, blockEntity) -> ((PrizeWheelBlockEntity) blockEntity).clientTick(level0);
    }
    return (level0, pos, state0, blockEntity) -> PrizeWheelBlockEntity.serverTick(
        (ServerLevel) level0, pos, state0, (PrizeWheelBlockEntity) blockEntity);
  }

  @Override
  protected BlockState rotate(final BlockState state, final Rotation rotation) {
    return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
  }

  @Override
  protected BlockState mirror(final BlockState state, final Mirror mirror) {
    final BlockState rotated = state.rotate(mirror.getRotation(state.getValue(FACING)));
    // Worked example: part 3 (row 1, col 0) becomes 1 * 3 + 2 - 0 = 5, and the middle column keeps
    // its part.
    final int part = state.getValue(PART);
    // Same row, column counted from the other side.
    return mirror == Mirror.NONE ? rotated : rotated.setValue(PART, part / 3 * 3 + 2 - part % 3);
  }

  @Override
  protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(FACING, PART);
  }
}
