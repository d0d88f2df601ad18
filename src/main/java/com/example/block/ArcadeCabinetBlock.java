package com.example.block;

import com.example.arcade.ArcadeProgress;
import com.example.block.entity.ArcadeCabinetBlockEntity;
import com.example.item.CabinetSkinItem;
import com.example.network.ArcadeNetworking;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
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
 * The arcade cabinet: two blocks tall, facing the player who placed it. The lower half hosts
 * the {@link ArcadeCabinetBlockEntity}; using either half opens the cabinet at the lower half
 * ({@link ArcadeNetworking#openCabinet}). A {@link CabinetSkinItem} used on it repaints both
 * halves. The dedicated cabinets subclass it and share its block entity.
 */
public class ArcadeCabinetBlock extends Block implements EntityBlock {
  public static final MapCodec<ArcadeCabinetBlock> CODEC = simpleCodec(ArcadeCabinetBlock::new);
  public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
  public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
  public static final EnumProperty<CabinetSkin> SKIN = EnumProperty.create("skin", CabinetSkin.class);

  /** Lower half: the body and the control panel jutting out at the front. */
  private static final Map<Direction, VoxelShape> LOWER_SHAPES = Shapes.rotateHorizontal(Shapes.or(
      Block.box(1, 0, 3, 15, 16, 16),
      Block.box(1, 9, 0, 15, 13, 3)));
  /** Upper half: the screen housing under the marquee. */
  private static final Map<Direction, VoxelShape> UPPER_SHAPES = Shapes.rotateHorizontal(Shapes.or(
      Block.box(1, 0, 4, 15, 14, 16),
      Block.box(1, 14, 2, 15, 16, 16)));

  public ArcadeCabinetBlock(final BlockBehaviour.Properties properties) {
    super(properties);
    registerDefaultState(this.stateDefinition.any()
        .setValue(FACING, Direction.NORTH)
        .setValue(HALF, DoubleBlockHalf.LOWER)
        .setValue(SKIN, CabinetSkin.CLASSIC));
  }

  @Override
  protected MapCodec<? extends ArcadeCabinetBlock> codec() {
    return CODEC;
  }

  /** The lower half of the cabinet that {@code pos} belongs to. */
  public static BlockPos lowerPos(final BlockState state, final BlockPos pos) {
    return state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
  }

  // ---------- Shape ----------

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
    final BlockPos pos = context.getClickedPos();
    final Level level = context.getLevel();
    final BlockPos above = pos.above();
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

  /** Either half without its partner above or below turns to air, so breaking one breaks both. */
  @Override
  protected BlockState updateShape(final BlockState state, final LevelReader level,
      final ScheduledTickAccess ticks, final BlockPos pos, final Direction dir,
      final BlockPos neighbourPos, final BlockState neighbourState, final RandomSource random) {
    final DoubleBlockHalf half = state.getValue(HALF);
    final Direction toPartner = half == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN;
    if (dir == toPartner
        && !(neighbourState.is(this) && neighbourState.getValue(HALF) != half)) {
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

  /** A skin item repaints the cabinet; anything else falls through to opening it. */
  @Override
  protected InteractionResult useItemOn(final ItemStack stack, final BlockState state,
      final Level level, final BlockPos pos, final Player player, final InteractionHand hand,
      final BlockHitResult hit) {
    if (!(stack.getItem() instanceof CabinetSkinItem skinItem)
        || state.getValue(SKIN) == skinItem.skin()) {
      return InteractionResult.TRY_WITH_EMPTY_HAND;
    }
    if (!level.isClientSide()) {
      repaint(level, lowerPos(state, pos), skinItem.skin());
      level.playSound(null, pos, SoundEvents.BRUSH_GENERIC, SoundSource.BLOCKS, 1.0F, 1.2F);
      if (player instanceof ServerPlayer sp) {
        ArcadeProgress.onRepaint(sp);
      }
      stack.consume(1, player);
    }
    return InteractionResult.SUCCESS;
  }

  /** Sets {@code skin} on both halves of the cabinet whose lower half is at {@code lower}. */
  private void repaint(final Level level, final BlockPos lower, final CabinetSkin skin) {
    final BlockState bottom = level.getBlockState(lower);
    if (bottom.is(this)) {
      level.setBlock(lower, bottom.setValue(SKIN, skin), Block.UPDATE_ALL);
    }
    final BlockState top = level.getBlockState(lower.above());
    if (top.is(this)) {
      level.setBlock(lower.above(), top.setValue(SKIN, skin), Block.UPDATE_ALL);
    }
  }

  @Override
  protected InteractionResult useWithoutItem(final BlockState state, final Level level,
      final BlockPos pos, final Player player, final BlockHitResult hit) {
    if (!level.isClientSide() && player instanceof ServerPlayer sp) {
      ArcadeNetworking.openCabinet(sp, lowerPos(state, pos));
    }
    return InteractionResult.SUCCESS;
  }

  // ---------- Block entity + state ----------

  @Nullable
  @Override
  public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
    return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new ArcadeCabinetBlockEntity(pos, state) : null;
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
    builder.add(FACING, HALF, SKIN);
  }
}
