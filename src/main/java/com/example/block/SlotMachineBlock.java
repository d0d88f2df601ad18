package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.entity.SlotMachineBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The slot machine: two blocks tall, the lower half hosting the block entity.
 *
 * Right-clicking the base (the lower half) cycles the bet; right-clicking the cabinet above,
 * with its reels and lever, pulls. While the reels turn, either half quick-stops them.
 */
public class SlotMachineBlock extends TallMachineBlock implements EntityBlock {
  public static final MapCodec<SlotMachineBlock> CODEC = simpleCodec(SlotMachineBlock::new);

  /** Both halves: the cabinet, set back a pixel behind the reel glass and the button ledge. */
  private static final VoxelShape SHAPE = Block.box(0, 0, 1, 16, 16, 16);

  public SlotMachineBlock(final BlockBehaviour.Properties properties) {
    super(properties, SHAPE, SHAPE);
  }

  @Override
  protected MapCodec<SlotMachineBlock> codec() {
    return CODEC;
  }

  /** A half whose other half is gone (or turned) goes too. */
  @Override
  protected boolean isPartner(final BlockState state, final BlockState other) {
    return super.isPartner(state, other) && other.getValue(FACING) == state.getValue(FACING);
  }

  @Override
  protected void use(final ServerPlayer player, final BlockState state, final BlockPos lowerPos) {
    if (player.level().getBlockEntity(lowerPos) instanceof SlotMachineBlockEntity be) {
      be.use(player, state.getValue(HALF) == DoubleBlockHalf.LOWER);
    }
  }

  // ---------- Block entity ----------

  @Nullable
  @Override
  public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
    return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new SlotMachineBlockEntity(pos, state) : null;
  }

  @Nullable
  @Override
  public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level,
      final BlockState state, final BlockEntityType<T> type) {
    if (level.isClientSide() || type != ModBlockEntities.SLOT_MACHINE) return null;
    return (level0, pos, state0, blockEntity) -> SlotMachineBlockEntity.serverTick(
        level0, pos, state0, (SlotMachineBlockEntity) blockEntity);
  }
}
