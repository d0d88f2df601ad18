package com.example.block;

import com.example.network.PinballNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * The pinball machine: two blocks tall, facing the player who placed it. The lower half is the
 * table, the upper half the backbox with the dot matrix display. Using either half opens the
 * table at the lower half ({@link PinballNetworking#open}, which lets a player watch another's
 * game instead when one is streaming there).
 */
public class PinballMachineBlock extends TallMachineBlock {
  public static final MapCodec<PinballMachineBlock> CODEC = simpleCodec(PinballMachineBlock::new);

  public PinballMachineBlock(final BlockBehaviour.Properties properties) {
    super(properties,
        // Lower half: the sloped table on its legs.
        Shapes.or(
            Block.box(1, 9, 0, 15, 14, 16),
            Block.box(1, 0, 1, 3, 9, 3),
            Block.box(13, 0, 1, 15, 9, 3),
            Block.box(1, 0, 13, 15, 9, 16)),
        // Upper half: the backbox standing at the back of the table.
        Block.box(1, 0, 11, 15, 16, 16));
  }

  @Override
  protected MapCodec<PinballMachineBlock> codec() {
    return CODEC;
  }

  @Override
  protected void use(final ServerPlayer player, final BlockState state, final BlockPos lowerPos) {
    PinballNetworking.open(player, lowerPos);
  }
}
