package com.example.block;

import com.example.arcade.RaceManager;
import com.example.block.entity.RaceCabinetBlockEntity;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Pig Rush cabinet — two blocks tall. FACING is the way its screen looks (toward the
 * player); the LOWER half hosts the block entity (the cabinet's ghost laps), the UPPER half
 * holds the lit marquee. A right-click on either half opens the race menu.
 */
public class RaceCabinetBlock extends MultiPartMachineBlock<RaceCabinetBlock.Part> {

  public enum Part implements NamedPart {
    LOWER, UPPER
  }

  public static final MapCodec<RaceCabinetBlock> CODEC = simpleCodec(RaceCabinetBlock::new);
  public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

  /** The body with its control deck, and the screen box above it, facing north. */
  private static final Map<Direction, VoxelShape> LOWER_SHAPES = Shapes.rotateHorizontal(Shapes.or(
      Block.box(1, 0, 3, 15, 12, 16),
      Block.box(1, 12, 0, 15, 15, 16)));
  private static final Map<Direction, VoxelShape> UPPER_SHAPES = Shapes.rotateHorizontal(
      Block.box(1, 0, 4, 15, 16, 16));

  public RaceCabinetBlock(BlockBehaviour.Properties properties) {
    super(properties, Part.LOWER);
  }

  @Override
  protected MapCodec<? extends Block> codec() {
    return CODEC;
  }

  @Override
  protected EnumProperty<Part> partProperty() {
    return PART;
  }

  /** The LOWER half — the block entity host, and the key into RaceManager. */
  public static BlockPos masterPos(BlockState state, BlockPos pos) {
    return state.getValue(PART) == Part.UPPER ? pos.below() : pos;
  }

  /** The LOWER half and the UPPER one on it. */
  @Override
  protected Map<BlockPos, BlockState> parts(BlockState base, BlockPos lower) {
    return layoutOf(base, lower, lower.above());
  }

  @Override
  protected BlockPos master(BlockState state, BlockPos pos) {
    return masterPos(state, pos);
  }

  @Override
  protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    return (state.getValue(PART) == Part.UPPER ? UPPER_SHAPES : LOWER_SHAPES).get(state.getValue(FACING));
  }

  /** The screen looks toward the player. */
  @Override
  protected Direction placedFacing(BlockPlaceContext context) {
    return context.getHorizontalDirection().getOpposite();
  }

  // ---------- Interaction ----------

  /** Opens the race menu; the tokens are paid when a race starts. */
  @Override
  protected void use(ServerPlayer player, BlockPos lower) {
    RaceManager.open(player, lower);
  }

  // ---------- Block entity / state ----------

  @Override
  protected BlockEntity newMasterEntity(BlockPos pos, BlockState state) {
    return new RaceCabinetBlockEntity(pos, state);
  }

  @Override
  protected BlockState mirror(BlockState state, Mirror mirror) {
    return state.rotate(mirror.getRotation(state.getValue(FACING)));
  }
}
