package com.example.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The Block Slayer cabinet: a dedicated cabinet that plays only Block Slayer; the client opens
 * {@code BlockSlayerScreen} for it instead of the arcade menu.
 */
public class BlockSlayerCabinetBlock extends ArcadeCabinetBlock {
  public static final MapCodec<BlockSlayerCabinetBlock> CODEC = simpleCodec(BlockSlayerCabinetBlock::new);

  public BlockSlayerCabinetBlock(final BlockBehaviour.Properties properties) {
    super(properties);
  }

  @Override
  protected MapCodec<BlockSlayerCabinetBlock> codec() {
    return CODEC;
  }
}
