package com.example.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The golden arcade cabinet: plays the regular cabinet games and pays double tickets for
 * every run ({@link com.example.network.ArcadeNetworking}). Also the prize wheel's jackpot prize.
 */
public class GoldenCabinetBlock extends ArcadeCabinetBlock {
  public static final MapCodec<GoldenCabinetBlock> CODEC = simpleCodec(GoldenCabinetBlock::new);

  public GoldenCabinetBlock(final BlockBehaviour.Properties properties) {
    super(properties);
  }

  @Override
  protected MapCodec<GoldenCabinetBlock> codec() {
    return CODEC;
  }
}
