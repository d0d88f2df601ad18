package com.example.block;

import com.example.block.entity.StackerMachineBlockEntity;
import com.example.network.StackerNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.shapes.Shapes;

import org.jspecify.annotations.Nullable;

/**
 * The Block Stacker machine: two blocks tall, facing the player who placed it, the lower half
 * holding the block entity that shows the tower. Using either half opens the game at the lower
 * half ({@link StackerNetworking#open}, which sends the open payload).
 */
public class StackerMachineBlock extends TallMachineBlock implements EntityBlock {
  public static final MapCodec<StackerMachineBlock> CODEC = simpleCodec(StackerMachineBlock::new);

  public StackerMachineBlock(final BlockBehaviour.Properties properties) {
    super(properties,
        // Lower half: the cabinet with the control deck jutting out in front.
        Shapes.or(Block.box(1, 0, 3, 15, 16, 15), Block.box(1, 8, 1, 15, 11, 3)),
        // Upper half: the tall tower screen under its marquee.
        Block.box(1, 0, 4, 15, 16, 15));
  }

  @Override
  protected MapCodec<StackerMachineBlock> codec() {
    return CODEC;
  }

  @Override
  protected void use(final ServerPlayer player, final BlockState state, final BlockPos lowerPos) {
    StackerNetworking.open(player, lowerPos);
  }

  @Nullable
  @Override
  public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
    return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new StackerMachineBlockEntity(pos, state) : null;
  }
}
