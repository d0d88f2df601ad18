package com.example.block;

import com.example.arcade.WhackManager;
import com.example.block.entity.WhackMachineBlockEntity;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Silverfish Smash — a machine two blocks wide with eight holes in its deck, in two rows of
 * four. FACING is the way its front looks (toward the player); the LEFT half, on the player's
 * left, hosts the block entity, and the RIGHT half stands to the player's right.
 *
 * <p>Machine coordinates, as {@link #toWorld} takes them: {@code x} across from the front-left
 * corner toward the right (0 to 2), {@code y} up from the floor, {@code z} from the front face
 * into the machine (0 to 1).
 */
public class WhackMachineBlock extends Block implements EntityBlock {

  public enum Part implements StringRepresentable {
    /**
     * These names are the values block states store for PART.
     */
    LEFT("left"), RIGHT("right");

    private final String name;

    Part(final String name) {
      this.name = name;
    }

    @Override
    public String getSerializedName() {
      return this.name;
    }
  }

  public static final MapCodec<WhackMachineBlock> CODEC = simpleCodec(WhackMachineBlock::new);
  public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
  public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

  /** Height of the deck the holes are cut into. */
  public static final double DECK_Y = 13 / 16.0;

  /** Deck with a raised back panel (the score board), facing north. */
  private static final Map<Direction, VoxelShape> SHAPES = Shapes.rotateHorizontal(Shapes.or(
      Block.box(0, 0, 0, 16, 13, 16),
      Block.box(0, 13, 12, 16, 16, 16)));

  public WhackMachineBlock(final BlockBehaviour.Properties properties) {
    super(properties);
    registerDefaultState(this.stateDefinition.any()
        .setValue(FACING, Direction.NORTH)
        .setValue(PART, Part.LEFT));
  }

  @Override
  protected MapCodec<? extends Block> codec() {
    return CODEC;
  }

  /** The player's right, seen from in front of the machine. */
  private static Direction right(final Direction f) {
    return f.getCounterClockWise();
  }

  /** The LEFT half — the block entity host, and the key into WhackManager. */
  public static BlockPos masterPos(final BlockState state, final BlockPos pos) {
    // The RIGHT half stands one block to the player's right of LEFT, so its master is one block
    // back the other way.
    return state.getValue(PART) == Part.RIGHT
        ? pos.relative(right(state.getValue(FACING)).getOpposite()) : pos;
  }

  /** Machine coordinates (see the class comment) turned into a world position. */
  public static Vec3 toWorld(final BlockPos master, final Direction f,
      final double x, final double y, final double z) {
    final Direction r = right(f);
    // The origin is the front-left corner, half a block from the master's centre toward the front
    // and half toward the player's left. Facing north with the master at (0, 64, 0), it sits at x
    // = 1, z = 0.
    final double ox = master.getX() + 0.5 + 0.5 * f.getStepX() - 0.5 * r.getStepX();
    final double oz = master.getZ() + 0.5 + 0.5 * f.getStepZ() - 0.5 * r.getStepZ();
    // x runs along the right direction and z against FACING, into the machine. In the example
    // above, x = 2 reaches world x = -1, the far edge of the RIGHT half.
    return new Vec3(
        ox + r.getStepX() * x - f.getStepX() * z,
        master.getY() + y,
        oz + r.getStepZ() * x - f.getStepZ() * z);
  }

  /**
   * The centre of a hole on the deck, {@code yOff} above it. Holes 0-3 are the front row, left
   * to right; 4-7 the back row.
   */
  public static Vec3 holeWorld(final BlockPos master, final Direction f, final int hole, final double yOff) {
    final int col = hole % 4;
    final int row = hole / 4;
    // Holes sit 0.5 apart from 0.25, two per block: x = 0.25, 0.75, 1.25, 1.75. The front row is
    // 0.3 deep and the back row 0.68, so hole 5 is at x = 0.75, z = 0.68.
    return toWorld(master, f, 0.25 + 0.5 * col, DECK_Y + yOff, row == 0 ? 0.3 : 0.68);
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
    // Faces the player, so the clicked cell becomes the left half and the right half lies toward
    // right(f).
    final Direction f = context.getHorizontalDirection().getOpposite();
    final BlockPos other = context.getClickedPos().relative(right(f));
    final Level level = context.getLevel();
    // Only the partner cell is checked here; if it is blocked, placement is cancelled.
    if (level.isOutsideBuildHeight(other) || !level.getBlockState(other).canBeReplaced(context)) {
      return null;
    }
    return this.defaultBlockState().setValue(FACING, f).setValue(PART, Part.LEFT);
  }

  @Override
  public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state,
      @Nullable final LivingEntity by, final ItemStack stack) {
    // The right half copies the left half's facing.
    level.setBlock(pos.relative(right(state.getValue(FACING))), state.setValue(PART, Part.RIGHT),
        Block.UPDATE_ALL);
  }

  /** A half whose partner is gone (or turned) goes too. */
  @Override
  protected BlockState updateShape(final BlockState state, final LevelReader level,
      final ScheduledTickAccess ticks, final BlockPos pos, final Direction dir,
      final BlockPos neighbourPos, final BlockState neighbourState, final RandomSource random) {
    final Direction r = right(state.getValue(FACING));
    // LEFT looks to the player's right for its partner, RIGHT looks to the left.
    final Direction toPartner = state.getValue(PART) == Part.LEFT ? r : r.getOpposite();
    if (dir == toPartner) {
      // Same facing and the other half are both required, so a turned or same-half neighbour
      // brings this half down.
      final boolean ok = neighbourState.is(this)
          && neighbourState.getValue(FACING) == state.getValue(FACING)
          && neighbourState.getValue(PART) != state.getValue(PART);
      if (!ok) return Blocks.AIR.defaultBlockState();
    }
    return super.updateShape(state, level, ticks, pos, dir, neighbourPos, neighbourState, random);
  }

  /** In creative, breaking the right half takes the left half without a drop. */
  @Override
  public BlockState playerWillDestroy(final Level level, final BlockPos pos,
      final BlockState state, final Player player) {
    // Only the right half needs this. Clearing the master first with drops suppressed keeps the
    // left half from dropping when the cascade removes it.
    if (!level.isClientSide() && player.preventsBlockDrops() && state.getValue(PART) == Part.RIGHT) {
      final BlockPos master = masterPos(state, pos);
      if (level.getBlockState(master).is(this)) {
        // Skipped when the master position holds another block, so that block is never cleared.
        level.setBlock(master, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
      }
    }
    return super.playerWillDestroy(level, pos, state, player);
  }

  // ---------- Interaction ----------

  /** With a token in hand: insert it and start a round. */
  @Override
  protected InteractionResult useItemOn(final ItemStack stack, final BlockState state,
      final Level level, final BlockPos pos, final Player player, final InteractionHand hand,
      final BlockHitResult hit) {
    // Off-hand clicks and non-tokens fall back to useWithoutItem.
    if (hand != InteractionHand.MAIN_HAND || !WhackManager.isToken(stack)) {
      return InteractionResult.TRY_WITH_EMPTY_HAND;
    }
    // Only the server inserts; SUCCESS on both sides swings the arm.
    if (!level.isClientSide() && player instanceof ServerPlayer sp) {
      WhackManager.insertToken(sp, masterPos(state, pos));
    }
    return InteractionResult.SUCCESS;
  }

  /** Without a token: a creative player plays free, anyone else gets the hint. */
  @Override
  protected InteractionResult useWithoutItem(final BlockState state, final Level level,
      final BlockPos pos, final Player player, final BlockHitResult hit) {
    if (!level.isClientSide() && player instanceof ServerPlayer sp) {
      WhackManager.clicked(sp, masterPos(state, pos));
    }
    return InteractionResult.SUCCESS;
  }

  // ---------- Block entity ----------

  @Nullable
  @Override
  public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
    // Only LEFT hosts the block entity, the cell masterPos resolves to.
    return state.getValue(PART) == Part.LEFT ? new WhackMachineBlockEntity(pos, state) : null;
  }

  @Override
  protected BlockState rotate(final BlockState state, final Rotation rotation) {
    return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
  }

  @Override
  protected BlockState mirror(final BlockState state, final Mirror mirror) {
    final BlockState rotated = state.rotate(mirror.getRotation(state.getValue(FACING)));
    // A mirror puts the partner on the other side, so LEFT and RIGHT swap.
    return mirror == Mirror.NONE ? rotated
        : rotated.setValue(PART, state.getValue(PART) == Part.LEFT ? Part.RIGHT : Part.LEFT);
  }

  @Override
  protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(FACING, PART);
  }
}
