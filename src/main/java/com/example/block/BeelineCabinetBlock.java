package com.example.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The Beeline cabinet: a dedicated cabinet that plays only Beeline; the client opens
 * {@code BeelineScreen} for it instead of the arcade menu.
 */
public class BeelineCabinetBlock extends ArcadeCabinetBlock {
  public static final MapCodec<BeelineCabinetBlock> CODEC = simpleCodec(BeelineCabinetBlock::new);

  public BeelineCabinetBlock(final BlockBehaviour.Properties properties) {
    super(properties);
  }

  @Override
  protected MapCodec<BeelineCabinetBlock> codec() {
    return CODEC;
  }
}
