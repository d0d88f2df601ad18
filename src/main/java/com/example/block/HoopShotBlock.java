package com.example.block;

import com.example.arcade.HoopManager;
import com.example.block.entity.HoopMachineBlockEntity;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Hoop Shot machine — two blocks high. FACING is the way its front looks (toward the
 * player). The BOTTOM block (the ball return and the coin slot) hosts the block entity; the lit
 * TOP holds the back board, the rim and the score board. The ball's path is worked out in
 * machine coordinates by {@link com.example.arcade.HoopSim}.
 */
public class HoopShotBlock extends MultiPartMachineBlock<HoopShotBlock.Part> {

  public enum Part implements NamedPart {
    BOTTOM, TOP
  }

  public static final MapCodec<HoopShotBlock> CODEC = simpleCodec(HoopShotBlock::new);
  public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

  private static final VoxelShape BOTTOM_SHAPE = Block.box(0, 0, 0, 16, 10, 16);
  private static final VoxelShape TOP_SHAPE = Block.box(1, 0, 1, 15, 16, 15);

  public HoopShotBlock(BlockBehaviour.Properties properties) {
    super(properties, Part.BOTTOM);
  }

  @Override
  protected MapCodec<? extends Block> codec() {
    return CODEC;
  }

  @Override
  protected EnumProperty<Part> partProperty() {
    return PART;
  }

  /** The BOTTOM block — the block entity host, and the key into HoopManager. */
  public static BlockPos startPos(BlockState state, BlockPos pos) {
    return state.getValue(PART) == Part.TOP ? pos.below() : pos;
  }

  /** The BOTTOM block and the TOP on it. */
  @Override
  protected Map<BlockPos, BlockState> parts(BlockState base, BlockPos bottom) {
    return layoutOf(base, bottom, bottom.above());
  }

  @Override
  protected BlockPos master(BlockState state, BlockPos pos) {
    return startPos(state, pos);
  }

  @Override
  protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    return state.getValue(PART) == Part.TOP ? TOP_SHAPE : BOTTOM_SHAPE;
  }

  // ---------- Placement ----------

  /** The front looks toward the player. */
  @Override
  protected Direction placedFacing(BlockPlaceContext context) {
    return context.getHorizontalDirection().getOpposite();
  }

  @Override
  protected boolean canReplace(BlockState there, BlockPlaceContext context) {
    return there.canBeReplaced(context);
  }

  // ---------- Interaction ----------

  /** With the basketball in hand: let the click through to the ball, which charges the throw. */
  @Override
  protected boolean passesThrough(ItemStack stack) {
    return HoopManager.isBall(stack);
  }

  /** With tokens in hand: insert them and start a round. */
  @Override
  protected boolean isToken(ItemStack stack) {
    return HoopManager.isToken(stack);
  }

  @Override
  protected void insertToken(ServerPlayer player, BlockPos bottom) {
    HoopManager.insertToken(player, bottom);
  }

  /** Without tokens: a creative player plays free, anyone else gets the hint. */
  @Override
  protected void use(ServerPlayer player, BlockPos bottom) {
    HoopManager.clicked(player, bottom);
  }

  // ---------- Block entity ----------

  @Override
  protected BlockEntity newMasterEntity(BlockPos pos, BlockState state) {
    return new HoopMachineBlockEntity(pos, state);
  }
}
