package com.example.block;

import com.example.network.ShopNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The ticket muncher: loose tickets in, one ticket voucher out.
 * A {@link ShopCounterBlock} of kind {@link ShopNetworking#KIND_MUNCHER}.
 */
public class TicketMuncherBlock extends ShopCounterBlock {
  public static final MapCodec<TicketMuncherBlock> CODEC = simpleCodec(TicketMuncherBlock::new);

  public TicketMuncherBlock(final BlockBehaviour.Properties properties) {
    super(properties, ShopNetworking.KIND_MUNCHER);
  }

  @Override
  protected MapCodec<TicketMuncherBlock> codec() {
    return CODEC;
  }
}
