package com.example.block;

import java.util.LinkedHashMap;
import java.util.Locale;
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

import org.jspecify.annotations.Nullable;

/**
 * A machine of several blocks that stand in the world together, all facing one way (FACING),
 * each of them one PART of it. The master part is the block the player placed: it hosts the
 * block entity and is the machine's key into its manager. The other parts are placed with it
 * ({@link #parts}), and a part whose neighbouring part is gone (or turned) goes too, so the
 * machine breaks as one. Using any part acts on the machine at its master ({@link #use}); with
 * tokens in hand ({@link #isToken}) they are inserted ({@link #insertToken}).
 *
 * @param <P> the parts, the master first
 */
public abstract class MultiPartMachineBlock<P extends Enum<P> & MultiPartMachineBlock.NamedPart>
    extends Block implements EntityBlock {
  public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

  /** A part of a machine, named in its block states by its constant's name in lower case. */
  public interface NamedPart extends StringRepresentable {
    String name();

    @Override
    default String getSerializedName() {
      // Locale.ROOT keeps the name the same under every default locale, which block state values
      // need.
      return name().toLowerCase(Locale.ROOT);
    }
  }

  private final P masterPart;

  protected MultiPartMachineBlock(final BlockBehaviour.Properties properties, final P masterPart) {
    super(properties);
    this.masterPart = masterPart;
    registerDefaultState(this.stateDefinition.any()
        .setValue(FACING, Direction.NORTH)
        .setValue(partProperty(), masterPart));
  }

  /** The PART property (a static one: the state definition is built before any field is set). */
  protected abstract EnumProperty<P> partProperty();

  /** Every part of the machine whose master is at {@code master}, by position, the master first. */
  protected abstract Map<BlockPos, BlockState> parts(BlockState base, BlockPos master);

  /** The master of the machine that {@code pos} (of any part, {@code state}) belongs to. */
  protected abstract BlockPos master(BlockState state, BlockPos pos);

  /** The block entity the master part hosts. */
  protected abstract BlockEntity newMasterEntity(BlockPos pos, BlockState state);

  /** Uses the machine at {@code master} for {@code player} on the server (any part, empty hand). */
  protected abstract void use(ServerPlayer player, BlockPos master);

  /** Whether a click with {@code stack} goes through to the item (the ball that charges a throw). */
  protected boolean passesThrough(final ItemStack stack) {
    return false;
  }

  /** Whether {@code stack} holds tokens this machine takes; none by default. */
  protected boolean isToken(final ItemStack stack) {
    return false;
  }

  /** Inserts tokens from {@code player}'s main hand into the machine at {@code master}. */
  protected void insertToken(final ServerPlayer player, final BlockPos master) {
  }

  /** The way a machine placed in {@code context} faces: by default the way the player looks. */
  protected Direction placedFacing(final BlockPlaceContext context) {
    return context.getHorizontalDirection();
  }

  /** Whether {@code there}, where another part is to stand, may give way to it. */
  protected boolean canReplace(final BlockState there, final BlockPlaceContext context) {
    return there.canBeReplaced();
  }

  /**
   * A layout that holds {@code base} with each part in turn, in their declared order, at
   * {@code places} (the master first).
   */
  protected final Map<BlockPos, BlockState> layoutOf(final BlockState base, final BlockPos... places) {
    // Parts are matched to places by declaration order. More places than constants throws, and
    // fewer places leave the later parts out.
    final P[] all = this.masterPart.getDeclaringClass().getEnumConstants();
    // Insertion order keeps the master first and makes placement run in a fixed order.
    final Map<BlockPos, BlockState> parts = new LinkedHashMap<>();
    for (int i = 0; i < places.length; i++) {
      parts.put(places[i], base.setValue(partProperty(), all[i]));
    }
    return parts;
  }

  protected final boolean isMaster(final BlockState state) {
    return state.getValue(partProperty()) == this.masterPart;
  }

  // ---------- Placement / breaking ----------

  @Nullable
  @Override
  public BlockState getStateForPlacement(final BlockPlaceContext context) {
    final BlockState base = this.defaultBlockState().setValue(FACING, placedFacing(context));
    final Level level = context.getLevel();
    final BlockPos master = context.getClickedPos();
    // Only the other parts are checked here; the clicked position is checked by the normal
    // placement.
    for (final BlockPos p : parts(base, master).keySet()) {
      if (p.equals(master)) {
        continue;
      }
      // One blocked or out-of-height part cancels the whole machine, so it is never placed in
      // part.
      if (level.isOutsideBuildHeight(p) || !canReplace(level.getBlockState(p), context)) {
        return null;
      }
    }
    return base;
  }

  @Override
  public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state,
      @Nullable final LivingEntity by, final ItemStack stack) {
    // The master is already set when this runs. A part checks a neighbour only when that neighbour
    // changes, so placing the parts one at a time never tears down the ones already placed.
    parts(state, pos).forEach((p, s) -> {
      if (!p.equals(pos)) {
        level.setBlock(p, s, Block.UPDATE_ALL);
      }
    });
  }

  /** A part whose neighbouring part is gone (or turned) goes too, so the machine breaks as one. */
  @Override
  protected BlockState updateShape(final BlockState state, final LevelReader level,
      final ScheduledTickAccess ticks, final BlockPos pos, final Direction dir,
      final BlockPos neighbourPos, final BlockState neighbourState, final RandomSource random) {
    // Block states are shared instances, so an identity check is enough. Any difference in facing
    // or part counts as a turned or foreign neighbour. Positions outside the layout give null and
    // fall through to the default.
    final BlockState expected = parts(state, master(state, pos)).get(neighbourPos);
    if (expected != null && neighbourState != expected) {
      return Blocks.AIR.defaultBlockState();
    }
    return super.updateShape(state, level, ticks, pos, dir, neighbourPos, neighbourState, random);
  }

  /** In creative, breaking any other part takes the master without a drop. */
  @Override
  public BlockState playerWillDestroy(final Level level, final BlockPos pos,
      final BlockState state, final Player player) {
    // Clearing the master first with drops suppressed keeps it from dropping when the rest of the
    // machine falls apart after a creative break.
    if (!level.isClientSide() && player.preventsBlockDrops() && !isMaster(state)) {
      final BlockPos master = master(state, pos);
      // Skipped when the master position holds another block, so that block is never cleared.
      if (level.getBlockState(master).is(this)) {
        level.setBlock(master, Blocks.AIR.defaultBlockState(),
            Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
      }
    }
    return super.playerWillDestroy(level, pos, state, player);
  }

  // ---------- Interaction ----------

  @Override
  protected InteractionResult useItemOn(final ItemStack stack, final BlockState state,
      final Level level, final BlockPos pos, final Player player, final InteractionHand hand,
      final BlockHitResult hit) {
    // PASS leaves the click to the held item's own use.
    if (passesThrough(stack)) {
      return InteractionResult.PASS;
    }
    // Off-hand clicks and non-tokens fall back to the empty-hand use below. insertToken reads only
    // the main hand.
    if (hand != InteractionHand.MAIN_HAND || !isToken(stack)) {
      return InteractionResult.TRY_WITH_EMPTY_HAND;
    }
    // The client still answers SUCCESS so the arm swings; only the server acts.
    if (!level.isClientSide() && player instanceof ServerPlayer sp) {
      insertToken(sp, master(state, pos));
    }
    return InteractionResult.SUCCESS;
  }

  @Override
  protected InteractionResult useWithoutItem(final BlockState state, final Level level,
      final BlockPos pos, final Player player, final BlockHitResult hit) {
    if (!level.isClientSide() && player instanceof ServerPlayer sp) {
      use(sp, master(state, pos));
    }
    return InteractionResult.SUCCESS;
  }

  // ---------- Block entity / state ----------

  @Nullable
  @Override
  public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
    // Only the master hosts a block entity; every other part has none.
    return isMaster(state) ? newMasterEntity(pos, state) : null;
  }

  @Override
  protected BlockState rotate(final BlockState state, final Rotation rotation) {
    // Only FACING turns; each part's position follows from its master and FACING.
    return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
  }

  @Override
  protected BlockState mirror(final BlockState state, final Mirror mirror) {
    return state.rotate(mirror.getRotation(state.getValue(FACING)));
  }

  @Override
  protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
    // partProperty() is called while the superclass constructor runs, before this class's fields
    // are set.
    builder.add(FACING, partProperty());
  }
}
