/*
 * Defines a six-cell air hockey table whose cells share one block type and are told apart by a
 * PART property that gives each cell's row and column relative to a master corner. Placement
 * checks the five cells reached from the clicked block with partPos, and setPlacedBy then fills
 * them. updateShape turns any cell whose grid neighbour no longer matches into air, so breaking
 * one cell clears the whole table. Clicks are resolved to the master with masterPos, and the hit
 * point's offset from centre picks the end the player uses. Only the master cell gets the block
 * entity.
 */
package com.example.block;

import com.example.arcade.AirHockeyManager;
import com.example.block.entity.AirHockeyBlockEntity;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Air Hockey — a 3-deep x 2-wide multiblock table.
 *
 * The block state only carries FACING and which {@link Part} each of the six cells is.
 * The A_LEFT cell hosts the block entity.
 */
public class AirHockeyBlock extends Block implements EntityBlock {

  public enum Part implements StringRepresentable {
    A_LEFT("a_left", 0, 0), A_RIGHT("a_right", 0, 1),
    MID_LEFT("mid_left", 1, 0), MID_RIGHT("mid_right", 1, 1),
    B_LEFT("b_left", 2, 0), B_RIGHT("b_right", 2, 1);

    private final String name;
    /** 0 = the A end, 1 = middle, 2 = the B end. */
    public final int row;
    /** 0 = the left column, 1 = the right column. */
    public final int col;

    Part(final String name, final int row, final int col) {
      this.name = name;
      this.row = row;
      this.col = col;
    }

    @Override
    public String getSerializedName() {
      return this.name;
    }

    @Nullable
    public static Part at(final int row, final int col) {
      // Linear search over the six constants; any row outside 0..2 or column outside 0..1 gives
      // null, which callers use to mean "no cell there".
      for (final Part p : values()) {
        if (p.row == row && p.col == col) return p;
      }
      return null;
    }
  }

  public static final MapCodec<AirHockeyBlock> CODEC = simpleCodec(AirHockeyBlock::new);
  public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
  public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

  /** Length of each end wall segment, in pixels. */
  private static final double SLOT = 11.36;

  /**
   * Full-width body 12 pixels tall, so the playing surface sits at y + 0.75, the height used by
   * centre and animateTick.
   */
  private static final VoxelShape BODY = Block.box(0, 0, 0, 16, 12, 16);

  /**
   * Keyed by part, then by facing; rotateHorizontal turns each north-facing shape into one shape
   * per horizontal direction.
   */
  private static final Map<Part, Map<Direction, VoxelShape>> SHAPES = new EnumMap<>(Part.class);

  static {
    // Rails run along the long sides; each end wall leaves a gap in the middle of the end.
    final VoxelShape railW = Block.box(0, 12, 0, 2, 14, 16);
    final VoxelShape railE = Block.box(14, 12, 0, 16, 14, 16);
    // Each column's end wall runs SLOT pixels in from its outer rail, so across the two 16-pixel
    // columns the walls cover 0..11.36 and 20.64..32, leaving a 9.28-pixel goal gap in the middle.
    final VoxelShape endSouthL = Block.box(0, 12, 14, SLOT, 14, 16);
    final VoxelShape endSouthR = Block.box(16 - SLOT, 12, 14, 16, 14, 16);
    final VoxelShape endNorthL = Block.box(0, 12, 0, SLOT, 14, 2);
    final VoxelShape endNorthR = Block.box(16 - SLOT, 12, 0, 16, 14, 2);

    // In the north-facing frame the table grows north from the master, so the A end's outer edge
    // is south and the B end's is north; left cells are on the west side, right cells on the east.
    SHAPES.put(Part.A_LEFT, Shapes.rotateHorizontal(Shapes.or(BODY, railW, endSouthL)));
    SHAPES.put(Part.A_RIGHT, Shapes.rotateHorizontal(Shapes.or(BODY, railE, endSouthR)));
    SHAPES.put(Part.MID_LEFT, Shapes.rotateHorizontal(Shapes.or(BODY, railW)));
    SHAPES.put(Part.MID_RIGHT, Shapes.rotateHorizontal(Shapes.or(BODY, railE)));
    SHAPES.put(Part.B_LEFT, Shapes.rotateHorizontal(Shapes.or(BODY, railW, endNorthL)));
    SHAPES.put(Part.B_RIGHT, Shapes.rotateHorizontal(Shapes.or(BODY, railE, endNorthR)));
  }

  public AirHockeyBlock(final BlockBehaviour.Properties properties) {
    super(properties);
    registerDefaultState(this.stateDefinition.any()
        .setValue(FACING, Direction.NORTH)
        .setValue(PART, Part.A_LEFT));
  }

  @Override
  protected MapCodec<? extends Block> codec() {
    return CODEC;
  }

  /** The corner block A_LEFT — the block entity host, and the key into AirHockeyManager. */
  public static BlockPos masterPos(final BlockState state, final BlockPos pos) {
    final Direction f = state.getValue(FACING);
    final Part part = state.getValue(PART);
    // Inverse of partPos: step back row blocks against FACING, then col blocks counter-clockwise.
    // Example: facing NORTH, B_RIGHT at (1, 64, -2) goes 2 south to z = 0, then 1 west to x = 0,
    // giving the master at (0, 64, 0).
    return pos.relative(f.getOpposite(), part.row).relative(f.getCounterClockWise(), part.col);
  }

  /** The block position of {@code part} in a table whose corner is {@code master}. */
  public static BlockPos partPos(final BlockPos master, final Direction f, final Part part) {
    return master.relative(f, part.row).relative(f.getClockWise(), part.col);
  }

  // ---------- Coordinates (true world: +x east, +z south) ----------

  /** Centre of the playfield, on the top plane. */
  public static Vec3 centre(final BlockPos master, final Direction f) {
    final Direction r = f.getClockWise();
    // The centre is one block forward, to the middle row, and half a block toward the right
    // column. Example: facing NORTH with the master at (0, 64, 0), this gives (1.0, 64.75, -0.5).
    return new Vec3(
        master.getX() + 0.5 + 1.0 * f.getStepX() + 0.5 * r.getStepX(),
        master.getY() + 0.75,
        master.getZ() + 0.5 + 1.0 * f.getStepZ() + 0.5 * r.getStepZ());
  }

  /** {@code across} toward the right column (+), {@code along} toward the B end (+). */
  public static Vec3 toWorld(final BlockPos master, final Direction f,
      final double across, final double yOff, final double along) {
    final Vec3 c = centre(master, f);
    final Direction r = f.getClockWise();
    // Builds a point from table-relative offsets, using the clockwise direction as the across axis
    // and FACING as the along axis.
    return new Vec3(
        c.x + r.getStepX() * across + f.getStepX() * along,
        c.y + yOff,
        c.z + r.getStepZ() * across + f.getStepZ() * along);
  }

  // ---------- Shape ----------

  @Override
  protected VoxelShape getShape(final BlockState state, final BlockGetter level,
      final BlockPos pos, final CollisionContext context) {
    return SHAPES.get(state.getValue(PART)).get(state.getValue(FACING));
  }

  @Override
  protected boolean canSurvive(final BlockState state, final LevelReader level, final BlockPos pos) {
    // A cell stays even when the block below it is removed; only updateShape removes cells.
    return true;
  }

  // ---------- Placement / breaking ----------

  @Nullable
  @Override
  public BlockState getStateForPlacement(final BlockPlaceContext context) {
    // The player's horizontal facing becomes FACING, so the table extends forward from the clicked
    // block, which becomes A_LEFT.
    final Direction f = context.getHorizontalDirection();
    final BlockPos pos = context.getClickedPos();
    final Level level = context.getLevel();
    for (final Part part : Part.values()) {
      if (part == Part.A_LEFT) continue;
      final BlockPos bp = partPos(pos, f, part);
      // Any one of the five cells that is out of build height, outside the world border or not
      // replaceable cancels the whole placement by returning null.
      if (level.isOutsideBuildHeight(bp) || !level.getWorldBorder().isWithinBounds(bp)
          || !level.getBlockState(bp).canBeReplaced(context)) {
        return null;
      }
    }
    return this.defaultBlockState().setValue(FACING, f).setValue(PART, Part.A_LEFT);
  }

  @Override
  public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state,
      @Nullable final LivingEntity by, final ItemStack stack) {
    final Direction f = state.getValue(FACING);
    // Runs after the master has been placed, writing each other cell with the master's facing so
    // that later updateShape checks find matching neighbours.
    for (final Part part : Part.values()) {
      if (part == Part.A_LEFT) continue;
      level.setBlock(partPos(pos, f, part), state.setValue(PART, part), Block.UPDATE_ALL);
    }
  }

  @Override
  protected BlockState updateShape(final BlockState state, final LevelReader level,
      final ScheduledTickAccess ticks, final BlockPos pos, final Direction dir,
      final BlockPos neighbourPos, final BlockState neighbourState, final RandomSource random) {
    final Direction f = state.getValue(FACING);
    final Part part = state.getValue(PART);
    int row = part.row;
    int col = part.col;
    // Converts the direction of the changed neighbour into a grid step. Up and down are left to
    // the default handling.
    if (dir == f) row++;
    else if (dir == f.getOpposite()) row--;
    else if (dir == f.getClockWise()) col++;
    else if (dir == f.getCounterClockWise()) col--;
    else return super.updateShape(state, level, ticks, pos, dir, neighbourPos, neighbourState, random);

    // A null result means the neighbour lies outside the table, so it is not checked. Example: for
    // MID_LEFT (1, 0), the neighbour in the FACING direction must be B_LEFT (2, 0).
    final Part expected = Part.at(row, col);
    if (expected != null) {
      final boolean ok = neighbourState.is(this)
          && neighbourState.getValue(FACING) == f
          && neighbourState.getValue(PART) == expected;
      // Turning into air sets off the same check in this cell's neighbours, so removing any one
      // cell clears the rest in a chain.
      if (!ok) return Blocks.AIR.defaultBlockState();
    }
    return super.updateShape(state, level, ticks, pos, dir, neighbourPos, neighbourState, random);
  }

  @Override
  public BlockState playerWillDestroy(final Level level, final BlockPos pos,
      final BlockState state, final Player player) {
    // When the breaking player does not get drops, breaking a non-master cell also removes the
    // master with drops suppressed, and the chain in updateShape then clears the remaining cells.
    if (!level.isClientSide() && player.preventsBlockDrops() && state.getValue(PART) != Part.A_LEFT) {
      final BlockPos master = masterPos(state, pos);
      if (level.getBlockState(master).is(this)) {
        level.setBlock(master, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
      }
    }
    return super.playerWillDestroy(level, pos, state, player);
  }

  // ---------- Interaction ----------

  @Override
  protected InteractionResult useItemOn(final ItemStack stack, final BlockState state,
      final Level level, final BlockPos pos, final Player player, final InteractionHand hand,
      final BlockHitResult hit) {
    // Only the main hand continues; off-hand clicks pass, so one click is not handled twice.
    if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
    return use(state, level, pos, player, hit);
  }

  @Override
  protected InteractionResult useWithoutItem(final BlockState state, final Level level,
      final BlockPos pos, final Player player, final BlockHitResult hit) {
    return use(state, level, pos, player, hit);
  }

  private InteractionResult use(final BlockState state, final Level level, final BlockPos pos,
      final Player player, final BlockHitResult hit) {
    if (!level.isClientSide() && player instanceof ServerPlayer sp) {
      final BlockPos master = masterPos(state, pos);
      final Direction f = state.getValue(FACING);
      final Vec3 c = centre(master, f);
      final Vec3 at = hit.getLocation();
      // Projects the hit point onto the FACING axis relative to the centre; a negative value is
      // the A half (side 0). Example: facing NORTH with centre z = -0.5, a hit at z = 0.2 gives
      // -0.7, so side 0.
      final double along = (at.x - c.x) * f.getStepX() + (at.z - c.z) * f.getStepZ();
      AirHockeyManager.use(sp, master, along < 0 ? 0 : 1, sp.isSecondaryUseActive());
    }
    // Returns SUCCESS on both sides, including client-side, where the manager is not called.
    return InteractionResult.SUCCESS;
  }

  // ---------- Effects + block entity ----------

  @Override
  public void animateTick(final BlockState state, final Level level, final BlockPos pos,
      final RandomSource random) {
    // Runs on about one call in five, picking a point 0.15..0.85 across the cell and 0.02 above
    // the 0.75 surface.
    if (random.nextInt(5) != 0) return;
    // A faint shimmer over the playfield only.
    final double x = pos.getX() + 0.15 + random.nextDouble() * 0.7;
    final double z = pos.getZ() + 0.15 + random.nextDouble() * 0.7;
    level.addParticle(ParticleTypes.END_ROD, x, pos.getY() + 0.75 + 0.02, z, 0, 0.012, 0);
  }

  @Nullable
  @Override
  public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
    // Only the master cell, the key that masterPos returns, has a block entity.
    return state.getValue(PART) == Part.A_LEFT ? new AirHockeyBlockEntity(pos, state) : null;
  }

  @Override
  protected BlockState rotate(final BlockState state, final Rotation rotation) {
    // Parts are relative to FACING, so rotating only FACING keeps the layout intact.
    return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
  }

  @Override
  protected BlockState mirror(final BlockState state, final Mirror mirror) {
    final BlockState rotated = state.rotate(mirror.getRotation(state.getValue(FACING)));
    final Part part = state.getValue(PART);
    // Mirroring swaps left and right, so each cell moves to the other column; with col in 0..1, 1
    // - col always names an existing part.
    return mirror == Mirror.NONE ? rotated : rotated.setValue(PART, Part.at(part.row, 1 - part.col));
  }

  @Override
  protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(FACING, PART);
  }
}
