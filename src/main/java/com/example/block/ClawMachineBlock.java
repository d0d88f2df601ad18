package com.example.block;

import com.example.ModBlockEntities;
import com.example.arcade.ClawStock;
import com.example.block.entity.ClawMachineBlockEntity;
import com.example.network.ClawNetworking;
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
 * The claw machine: two blocks tall, facing the player who placed it. The lower half hosts the
 * {@link ClawMachineBlockEntity} (the pit's stock), which the server restocks when due; using
 * either half opens the claw screen at the lower half ({@link ClawNetworking#open}).
 */
public class ClawMachineBlock extends Block implements EntityBlock {
  public static final MapCodec<ClawMachineBlock> CODEC = simpleCodec(ClawMachineBlock::new);
  public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
  public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

  /** Lower half: the cabinet with the prize door. */
  private static final Map<Direction, VoxelShape> LOWER_SHAPES = Shapes.rotateHorizontal(
      Block.box(1, 0, 1, 15, 16, 15));
  /** Upper half: the glass case over the pit and the marquee on top. */
  private static final Map<Direction, VoxelShape> UPPER_SHAPES = Shapes.rotateHorizontal(Shapes.or(
      Block.box(1, 0, 1, 15, 13, 15),
      Block.box(0, 13, 0, 16, 16, 16)));

  public ClawMachineBlock(final BlockBehaviour.Properties properties) {
    super(properties);
    registerDefaultState(this.stateDefinition.any()
        .setValue(FACING, Direction.NORTH)
        .setValue(HALF, DoubleBlockHalf.LOWER));
  }

  @Override
  protected MapCodec<ClawMachineBlock> codec() {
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
    if (!level.isClientSide() && player instanceof ServerPlayer sp) {
      ClawNetworking.open(sp, lowerPos(state, pos));
    }
    return InteractionResult.SUCCESS;
  }

  // ---------- Block entity + state ----------

  @Nullable
  @Override
  public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
    return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new ClawMachineBlockEntity(pos, state) : null;
  }

  /** On the server the pit restocks itself when due, so a sold-out machine refills unattended. */
  @Nullable
  @Override
  public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level,
      final BlockState state, final BlockEntityType<T> type) {
    if (level.isClientSide() || type != ModBlockEntities.CLAW_MACHINE) return null;
    return (level0, pos, state0, blockEntity) ->
        ClawStock.ensureStocked((ClawMachineBlockEntity) blockEntity, level0.getGameTime());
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
