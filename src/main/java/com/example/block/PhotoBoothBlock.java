package com.example.block;

import com.example.network.PhotoNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The photo booth: two blocks tall, a full-block cubicle. Using either half opens the booth at
 * the lower half ({@link PhotoNetworking#openBooth}).
 */
public class PhotoBoothBlock extends TallMachineBlock {
  public static final MapCodec<PhotoBoothBlock> CODEC = simpleCodec(PhotoBoothBlock::new);

  public PhotoBoothBlock(final BlockBehaviour.Properties properties) {
    super(properties, Block.box(0, 0, 0, 16, 16, 16), Block.box(0, 0, 0, 16, 16, 16));
  }

  @Override
  protected MapCodec<PhotoBoothBlock> codec() {
    return CODEC;
  }

  @Override
  protected void use(final ServerPlayer player, final BlockState state, final BlockPos lowerPos) {
    PhotoNetworking.openBooth(player, lowerPos);
  }
}
