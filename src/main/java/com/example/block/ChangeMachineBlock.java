package com.example.block;

import com.example.network.ShopNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The change machine: emeralds in, arcade tokens out.
 * A {@link ShopCounterBlock} of kind {@link ShopNetworking#KIND_CHANGE}.
 */
public class ChangeMachineBlock extends ShopCounterBlock {
  public static final MapCodec<ChangeMachineBlock> CODEC = simpleCodec(ChangeMachineBlock::new);

  public ChangeMachineBlock(final BlockBehaviour.Properties properties) {
    super(properties, ShopNetworking.KIND_CHANGE);
  }

  @Override
  protected MapCodec<ChangeMachineBlock> codec() {
    return CODEC;
  }
}
