package com.example.block;

import com.example.network.ShopNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The prize counter: tickets (and vouchers) in, prizes out.
 * A {@link ShopCounterBlock} of kind {@link ShopNetworking#KIND_PRIZE}.
 */
public class PrizeCounterBlock extends ShopCounterBlock {
  public static final MapCodec<PrizeCounterBlock> CODEC = simpleCodec(PrizeCounterBlock::new);

  public PrizeCounterBlock(final BlockBehaviour.Properties properties) {
    super(properties, ShopNetworking.KIND_PRIZE);
  }

  @Override
  protected MapCodec<PrizeCounterBlock> codec() {
    return CODEC;
  }
}
