package com.example.block;

import com.example.ModBlockEntities;
import com.example.arcade.ClawStock;
import com.example.block.entity.ClawMachineBlockEntity;
import com.example.network.ClawNetworking;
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
import net.minecraft.world.phys.shapes.Shapes;

import org.jspecify.annotations.Nullable;

/**
 * The claw machine: two blocks tall, facing the player who placed it. The lower half hosts the
 * {@link ClawMachineBlockEntity} (the pit's stock), which the server restocks when due; using
 * either half opens the claw screen at the lower half ({@link ClawNetworking#open}).
 */
public class ClawMachineBlock extends TallMachineBlock implements EntityBlock {
  public static final MapCodec<ClawMachineBlock> CODEC = simpleCodec(ClawMachineBlock::new);

  public ClawMachineBlock(final BlockBehaviour.Properties properties) {
    super(properties,
        // Lower half: the cabinet with the prize door.
        Block.box(1, 0, 1, 15, 16, 15),
        // Upper half: the glass case over the pit and the marquee on top.
        Shapes.or(Block.box(1, 0, 1, 15, 13, 15), Block.box(0, 13, 0, 16, 16, 16)));
  }

  @Override
  protected MapCodec<ClawMachineBlock> codec() {
    return CODEC;
  }

  @Override
  protected void use(final ServerPlayer player, final BlockState state, final BlockPos lowerPos) {
    ClawNetworking.open(player, lowerPos);
  }

  // ---------- Block entity ----------

  @Nullable
  @Override
  public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
    return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new ClawMachineBlockEntity(pos, state) : null;
  }

  /** On the server the pit restocks itself when due, so a sold-out machine refills unattended. */
  @Nullable
  @Override
  public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level,
      final BlockState state, final BlockEntityType<T> type) {
    if (level.isClientSide() || type != ModBlockEntities.CLAW_MACHINE) return null;
    return (level0, pos, state0, blockEntity) ->
        ClawStock.ensureStocked((ClawMachineBlockEntity) blockEntity, level0.getGameTime());
  }
}
