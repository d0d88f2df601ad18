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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A machine two blocks wide. The main half is where it was placed; the side half stands to
 * its clockwise side ({@code FACING.getClockWise()}), which is the machine's +x when it faces
 * north. Using either half opens the machine at the main half; breaking either half takes both.
 */
public abstract class WideMachineBlock extends Block {
  public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
  /** True on the side half, false on the main half. */
  public static final BooleanProperty SIDE = BooleanProperty.create("side");

  private final Map<Direction, VoxelShape> shapes;

  /** {@code shape} is the outline of each half when the machine faces north. */
  protected WideMachineBlock(final BlockBehaviour.Properties properties, final VoxelShape shape) {
    super(properties);
    // Shapes.rotateHorizontal turns the north outline once for each horizontal facing. Both halves
    // use the same outline, picked by FACING alone.
    this.shapes = Shapes.rotateHorizontal(shape);
    registerDefaultState(this.stateDefinition.any()
        .setValue(FACING, Direction.NORTH)
        .setValue(SIDE, false));
  }

  @Override
  protected abstract MapCodec<? extends WideMachineBlock> codec();

  /** Opens the machine for {@code player}; {@code pos} is the main half. */
  protected abstract void open(ServerPlayer player, BlockPos pos);

  /** The main half of the machine {@code pos} belongs to. */
  public static BlockPos mainPos(final BlockState state, final BlockPos pos) {
    // The side half sits one step clockwise of the main half, so stepping counter-clockwise from
    // it comes back. Facing north, main at x=0 puts the side at x=1, and west of x=1 is x=0.
    return state.getValue(SIDE) ? pos.relative(state.getValue(FACING).getCounterClockWise()) : pos;
  }

  /** The half that pairs with {@code pos}. */
  private static BlockPos otherPos(final BlockState state, final BlockPos pos) {
    final Direction f = state.getValue(FACING);
    // Flips between the halves. This is the only cell updateShape checks for a partner.
    return pos.relative(state.getValue(SIDE) ? f.getCounterClockWise() : f.getClockWise());
  }

  // ---------- Shape ----------

  @Override
  protected VoxelShape getShape(final BlockState state, final BlockGetter level,
      final BlockPos pos, final CollisionContext context) {
    return this.shapes.get(state.getValue(FACING));
  }

  // ---------- Placement / breaking ----------

  @Nullable
  @Override
  public BlockState getStateForPlacement(final BlockPlaceContext context) {
    // The player's looking direction is reversed so the front faces the one placing it.
    final Direction f = context.getHorizontalDirection().getOpposite();
    final BlockPos side = context.getClickedPos().relative(f.getClockWise());
    final Level level = context.getLevel();
    // Returning null refuses the placement, so setPlacedBy never writes the side half over a block
    // or outside the world.
    if (level.isOutsideBuildHeight(side) || !level.getBlockState(side).canBeReplaced(context)) {
      return null;
    }
    return this.defaultBlockState().setValue(FACING, f).setValue(SIDE, false);
  }

  @Override
  public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state,
      @Nullable final LivingEntity by, final ItemStack stack) {
    // The side half copies the main half's FACING, so each half's otherPos points at the other.
    level.setBlock(otherPos(state, pos), state.setValue(SIDE, true), Block.UPDATE_ALL);
  }

  /** A half whose partner is gone (or turned) goes too. */
  @Override
  protected BlockState updateShape(final BlockState state, final LevelReader level,
      final ScheduledTickAccess ticks, final BlockPos pos, final Direction dir,
      final BlockPos neighbourPos, final BlockState neighbourState, final RandomSource random) {
    if (neighbourPos.equals(otherPos(state, pos))) {
      // A partner counts only if it is this block, faces the same way and is the other half. A
      // replaced or turned neighbour fails this, and this half becomes air.
      final boolean ok = neighbourState.is(this)
          && neighbourState.getValue(FACING) == state.getValue(FACING)
          && neighbourState.getValue(SIDE) != state.getValue(SIDE);
      if (!ok) return Blocks.AIR.defaultBlockState();
    }
    return super.updateShape(state, level, ticks, pos, dir, neighbourPos, neighbourState, random);
  }

  /** In creative, breaking the side half takes the main half without a drop. */
  @Override
  public BlockState playerWillDestroy(final Level level, final BlockPos pos,
      final BlockState state, final Player player) {
    // This runs only on the server, for a player whose breaks drop nothing, and only from the side
    // half. The main half is cleared here with drops suppressed instead of being left to
    // updateShape.
    if (!level.isClientSide() && player.preventsBlockDrops() && state.getValue(SIDE)) {
      final BlockPos main = mainPos(state, pos);
      // The main half may already be gone or replaced. Only this block is cleared.
      if (level.getBlockState(main).is(this)) {
        level.setBlock(main, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
      }
    }
    // super runs in every case, so the broken half still gets the usual handling.
    return super.playerWillDestroy(level, pos, state, player);
  }

  // ---------- Interaction ----------

  @Override
  protected InteractionResult useWithoutItem(final BlockState state, final Level level,
      final BlockPos pos, final Player player, final BlockHitResult hit) {
    // The client returns SUCCESS without opening. Only a ServerPlayer on the server opens the
    // machine.
    if (!level.isClientSide() && player instanceof ServerPlayer sp) {
      // Whichever half was used, the machine opens at the main half.
      open(sp, mainPos(state, pos));
    }
    return InteractionResult.SUCCESS;
  }

  @Override
  protected BlockState rotate(final BlockState state, final Rotation rotation) {
    // SIDE is kept: rotating turns both halves together, so the partner is still clockwise or
    // counter-clockwise as before.
    return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
  }

  @Override
  protected BlockState mirror(final BlockState state, final Mirror mirror) {
    // A mirror swaps clockwise and counter-clockwise, so after it the side half would sit on the
    // wrong side. Flipping SIDE on both halves swaps their roles. Facing north with main at x=0
    // and side at x=1, an east-west mirror keeps the facing. The old main, now with its partner to
    // the west, becomes the side half.
    final BlockState rotated = state.rotate(mirror.getRotation(state.getValue(FACING)));
    return mirror == Mirror.NONE ? rotated : rotated.setValue(SIDE, !rotated.getValue(SIDE));
  }

  @Override
  protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
    // Every state of this block carries both properties. mainPos and otherPos read them
    // unconditionally.
    builder.add(FACING, SIDE);
  }
}
