package com.example.block;

import com.example.arcade.DanceManager;
import com.example.block.entity.DanceMachineBlockEntity;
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
 * Dance Dash — a low dance pad with the cabinet in front of it, three blocks in all. The PAD is
 * where the player stands and holds the block entity; FACING is the way a player on the pad
 * looks, toward the cabinet: its MID block stands one step that way and the TOP (the big
 * screen) on top of it.
 */
public class DanceMachineBlock extends MultiPartMachineBlock<DanceMachineBlock.Part> {

  public enum Part implements NamedPart {
    PAD, MID, TOP
  }

  public static final MapCodec<DanceMachineBlock> CODEC = simpleCodec(DanceMachineBlock::new);
  public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

  /** The pad is 3 px high: a player standing on it is still in the pad's block. */
  private static final VoxelShape PAD_SHAPE = Block.box(0, 0, 0, 16, 3, 16);

  public DanceMachineBlock(BlockBehaviour.Properties properties) {
    super(properties, Part.PAD);
  }

  @Override
  protected MapCodec<? extends Block> codec() {
    return CODEC;
  }

  @Override
  protected EnumProperty<Part> partProperty() {
    return PART;
  }

  /** The pad block of the machine that {@code pos} (of any part) belongs to. */
  public static BlockPos padPos(BlockState state, BlockPos pos) {
    Direction back = state.getValue(FACING).getOpposite();
    return switch (state.getValue(PART)) {
      case PAD -> pos;
      case MID -> pos.relative(back);
      case TOP -> pos.below().relative(back);
    };
  }

  /** The PAD, the MID block one step the way it faces, and the TOP on that. */
  @Override
  protected Map<BlockPos, BlockState> parts(BlockState base, BlockPos pad) {
    BlockPos mid = pad.relative(base.getValue(FACING));
    return layoutOf(base, pad, mid, mid.above());
  }

  @Override
  protected BlockPos master(BlockState state, BlockPos pos) {
    return padPos(state, pos);
  }

  // ---------- Shape ----------

  @Override
  protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    return state.getValue(PART) == Part.PAD ? PAD_SHAPE : Shapes.block();
  }

  @Override
  protected boolean canReplace(BlockState there, BlockPlaceContext context) {
    return there.canBeReplaced(context);
  }

  // ---------- Interaction ----------

  /** Clicking any part opens the song menu, as stepping onto the pad does. */
  @Override
  protected void use(ServerPlayer player, BlockPos pad) {
    DanceManager.open(player, pad);
  }

  // ---------- Block entity / state ----------

  @Override
  protected BlockEntity newMasterEntity(BlockPos pos, BlockState state) {
    return new DanceMachineBlockEntity(pos, state);
  }

  @Override
  protected BlockState mirror(BlockState state, Mirror mirror) {
    return state.rotate(mirror.getRotation(state.getValue(FACING)));
  }
}
