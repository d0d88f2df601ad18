package com.example.block;

import com.example.network.PlinkoNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * The Plinko machine: two blocks tall, facing the player who placed it. Using either half opens
 * the Plinko board at the lower half ({@link PlinkoNetworking#open}, which lets a player watch
 * another's game instead when one is streaming there).
 */
public class PlinkoMachineBlock extends TallMachineBlock {
  public static final MapCodec<PlinkoMachineBlock> CODEC = simpleCodec(PlinkoMachineBlock::new);

  public PlinkoMachineBlock(final BlockBehaviour.Properties properties) {
    super(properties,
        // Lower half: the cabinet with the prize slots and the control deck.
        Shapes.or(Block.box(1, 0, 3, 15, 16, 15), Block.box(1, 8, 1, 15, 11, 3)),
        // Upper half: the upright peg board under its marquee.
        Block.box(1, 0, 5, 15, 16, 14));
  }

  @Override
  protected MapCodec<PlinkoMachineBlock> codec() {
    return CODEC;
  }

  @Override
  protected void use(final ServerPlayer player, final BlockState state, final BlockPos lowerPos) {
    PlinkoNetworking.open(player, lowerPos);
  }
}
