package com.example.block;

import com.example.arcade.BowlingManager;
import com.example.block.entity.BowlingLaneBlockEntity;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The bowling alley — a lane {@value #LENGTH} blocks long. FACING is the way the ball rolls
 * (the way the bowler looks). The START block (the approach and foul line) hosts the block
 * entity; LANE blocks follow, then the pin DECK with the pinsetter HOOD above it, and the ball
 * RETURN stands on the bowler's right of the START block. SEGMENT is how many blocks down the
 * lane a part stands.
 *
 * <p>Lane coordinates, as {@link #toWorld} takes them: {@code across} from the lane's centre
 * line toward the bowler's right, {@code along} from the START block's back edge down the lane
 * (0 to {@value #LENGTH}), {@code y} up from the floor.
 */
public class BowlingAlleyBlock extends MultiPartMachineBlock<BowlingAlleyBlock.Part> {

  public enum Part implements NamedPart {
    START, LANE, DECK, HOOD, RETURN
  }

  /** Blocks from the START block to the pin DECK, both counted. */
  public static final int LENGTH = 6;
  /** The foul line, in lane coordinates (the far edge of the START block). */
  public static final double FOUL_LINE = 1.0;
  /** Height of the lane's surface. */
  public static final double SURFACE_Y = 2 / 16.0;

  public static final MapCodec<BowlingAlleyBlock> CODEC = simpleCodec(BowlingAlleyBlock::new);
  public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);
  public static final IntegerProperty SEGMENT = IntegerProperty.create("segment", 0, LENGTH - 1);

  private static final VoxelShape FLOOR = Block.box(0, 0, 0, 16, 2, 16);
  private static final VoxelShape HOOD_SHAPE = Block.box(0, 4, 0, 16, 16, 16);
  private static final VoxelShape RETURN_SHAPE = Block.box(2, 0, 2, 14, 10, 14);

  public BowlingAlleyBlock(BlockBehaviour.Properties properties) {
    super(properties, Part.START);
    registerDefaultState(this.defaultBlockState().setValue(SEGMENT, 0));
  }

  @Override
  protected MapCodec<? extends Block> codec() {
    return CODEC;
  }

  @Override
  protected EnumProperty<Part> partProperty() {
    return PART;
  }

  /** The bowler's right, looking down the lane. */
  public static Direction right(Direction f) {
    return f.getClockWise();
  }

  /** The START block — the block entity host, and the key into BowlingManager. */
  public static BlockPos startPos(BlockState state, BlockPos pos) {
    Direction f = state.getValue(FACING);
    int seg = state.getValue(SEGMENT);
    return switch (state.getValue(PART)) {
      case HOOD -> pos.below().relative(f.getOpposite(), seg);
      case RETURN -> pos.relative(right(f).getOpposite());
      default -> pos.relative(f.getOpposite(), seg);
    };
  }

  /** Every part of the lane that starts at {@code start}, by position. */
  public static Map<BlockPos, BlockState> layout(BlockState base, BlockPos start) {
    Direction f = base.getValue(FACING);
    Map<BlockPos, BlockState> parts = new LinkedHashMap<>();
    for (int seg = 0; seg < LENGTH; seg++) {
      Part part = seg == 0 ? Part.START : seg == LENGTH - 1 ? Part.DECK : Part.LANE;
      parts.put(start.relative(f, seg), base.setValue(PART, part).setValue(SEGMENT, seg));
    }
    parts.put(start.relative(f, LENGTH - 1).above(), base.setValue(PART, Part.HOOD).setValue(SEGMENT, LENGTH - 1));
    parts.put(start.relative(right(f)), base.setValue(PART, Part.RETURN).setValue(SEGMENT, 0));
    return parts;
  }

  @Override
  protected Map<BlockPos, BlockState> parts(BlockState base, BlockPos start) {
    return layout(base, start);
  }

  @Override
  protected BlockPos master(BlockState state, BlockPos pos) {
    return startPos(state, pos);
  }

  /** Lane coordinates (see the class comment) turned into a world position. */
  public static Vec3 toWorld(BlockPos start, Direction f, double across, double y, double along) {
    Direction r = right(f);
    double ox = start.getX() + 0.5 - 0.5 * f.getStepX();
    double oz = start.getZ() + 0.5 - 0.5 * f.getStepZ();
    return new Vec3(ox + r.getStepX() * across + f.getStepX() * along,
        start.getY() + y,
        oz + r.getStepZ() * across + f.getStepZ() * along);
  }

  /** A world position in lane coordinates: {@code {across, along}}. */
  public static double[] toLane(BlockPos start, Direction f, Vec3 at) {
    Direction r = right(f);
    double dx = at.x - (start.getX() + 0.5 - 0.5 * f.getStepX());
    double dz = at.z - (start.getZ() + 0.5 - 0.5 * f.getStepZ());
    return new double[] {dx * r.getStepX() + dz * r.getStepZ(), dx * f.getStepX() + dz * f.getStepZ()};
  }

  // ---------- Shape ----------

  @Override
  protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    return switch (state.getValue(PART)) {
      case HOOD -> HOOD_SHAPE;
      case RETURN -> RETURN_SHAPE;
      default -> FLOOR;
    };
  }

  @Override
  protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    return state.getValue(PART) == Part.HOOD ? HOOD_SHAPE : state.getValue(PART) == Part.RETURN
        ? RETURN_SHAPE : Shapes.empty();
  }

  // ---------- Interaction ----------

  /** With the ball in hand: let the click through to the ball, which charges the throw. */
  @Override
  protected boolean passesThrough(ItemStack stack) {
    return BowlingManager.isBall(stack);
  }

  /** With a token in hand: insert it and start a game. */
  @Override
  protected boolean isToken(ItemStack stack) {
    return BowlingManager.isToken(stack);
  }

  @Override
  protected void insertToken(ServerPlayer player, BlockPos start) {
    BowlingManager.insertToken(player, start);
  }

  /** Without a token: a creative player bowls free, anyone else gets the hint. */
  @Override
  protected void use(ServerPlayer player, BlockPos start) {
    BowlingManager.clicked(player, start);
  }

  // ---------- Block entity / state ----------

  @Override
  protected BlockEntity newMasterEntity(BlockPos pos, BlockState state) {
    return new BowlingLaneBlockEntity(pos, state);
  }

  @Override
  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    super.createBlockStateDefinition(builder);
    builder.add(SEGMENT);
  }
}
