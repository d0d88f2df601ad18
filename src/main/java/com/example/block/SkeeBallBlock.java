package com.example.block;

import com.example.arcade.SkeeBallManager;
import com.example.block.entity.SkeeLaneBlockEntity;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The skee-ball lane — four blocks in a row. FACING is the way the ball rolls (the way the player
 * looks). The START block, where the player stands behind and rolls from, hosts the block entity;
 * then the LANE, the RAMP and the TARGET board with its pockets and back board.
 *
 * <p>Lane coordinates, as {@link #toWorld} and {@link com.example.arcade.SkeeBallSim} take them:
 * {@code a} down the lane from the centre of the START block, {@code c} across toward the
 * player's right, {@code y} up from the floor.
 */
public class SkeeBallBlock extends MultiPartMachineBlock<SkeeBallBlock.Part> {

  public enum Part implements NamedPart {
    START, LANE, RAMP, TARGET
  }

  public static final MapCodec<SkeeBallBlock> CODEC = simpleCodec(SkeeBallBlock::new);
  public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

  private static final VoxelShape FLOOR = Block.box(0, 0, 0, 16, 2, 16);
  private static final VoxelShape RAMP_SHAPE = Block.box(0, 0, 0, 16, 8, 16);
  private static final VoxelShape TARGET_SHAPE = Block.box(0, 0, 0, 16, 16, 16);

  public SkeeBallBlock(BlockBehaviour.Properties properties) {
    super(properties, Part.START);
  }

  @Override
  protected MapCodec<? extends Block> codec() {
    return CODEC;
  }

  @Override
  protected EnumProperty<Part> partProperty() {
    return PART;
  }

  /** The START block — the block entity host, and the key into SkeeBallManager. */
  public static BlockPos startPos(BlockState state, BlockPos pos) {
    return pos.relative(state.getValue(FACING).getOpposite(), state.getValue(PART).ordinal());
  }

  /** Every part of the lane that starts at {@code start}, by position. */
  public static Map<BlockPos, BlockState> layout(BlockState base, BlockPos start) {
    Direction f = base.getValue(FACING);
    Map<BlockPos, BlockState> parts = new LinkedHashMap<>();
    for (Part part : Part.values()) {
      parts.put(start.relative(f, part.ordinal()), base.setValue(PART, part));
    }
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
  public static Vec3 toWorld(BlockPos start, Direction f, double a, double y, double c) {
    Direction r = f.getClockWise();
    return new Vec3(start.getX() + 0.5 + f.getStepX() * a + r.getStepX() * c,
        start.getY() + y,
        start.getZ() + 0.5 + f.getStepZ() * a + r.getStepZ() * c);
  }

  // ---------- Shape ----------

  @Override
  protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    return switch (state.getValue(PART)) {
      case RAMP -> RAMP_SHAPE;
      case TARGET -> TARGET_SHAPE;
      default -> FLOOR;
    };
  }

  @Override
  protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
      CollisionContext context) {
    return state.getValue(PART) == Part.START ? Shapes.empty() : getShape(state, level, pos, context);
  }

  // ---------- Interaction ----------

  /** With a token in hand: insert it and start a game. */
  @Override
  protected boolean isToken(ItemStack stack) {
    return SkeeBallManager.isToken(stack);
  }

  @Override
  protected void insertToken(ServerPlayer player, BlockPos start) {
    SkeeBallManager.insertToken(player, start);
  }

  /** Without a token: shows the game in progress; a creative player plays free, anyone else gets the hint. */
  @Override
  protected void use(ServerPlayer player, BlockPos start) {
    SkeeBallManager.clicked(player, start);
  }

  // ---------- Block entity ----------

  @Override
  protected BlockEntity newMasterEntity(BlockPos pos, BlockState state) {
    return new SkeeLaneBlockEntity(pos, state);
  }
}
