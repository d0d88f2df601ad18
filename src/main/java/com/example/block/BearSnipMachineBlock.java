package com.example.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * The Bear Snip machine: a dedicated cabinet that plays only Bear Snip. {@link #PANDA} says
 * whether the giant plush in the case is a panda; the server re-rolls it on both halves after
 * each grand prize, and {@code BearSnipScreen} shows it.
 */
public class BearSnipMachineBlock extends ArcadeCabinetBlock {
  public static final MapCodec<BearSnipMachineBlock> CODEC = simpleCodec(BearSnipMachineBlock::new);
  public static final BooleanProperty PANDA = BooleanProperty.create("panda");

  public BearSnipMachineBlock(final BlockBehaviour.Properties properties) {
    super(properties);
    registerDefaultState(this.defaultBlockState().setValue(PANDA, false));
  }

  @Override
  protected MapCodec<BearSnipMachineBlock> codec() {
    return CODEC;
  }

  @Override
  protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
    super.createBlockStateDefinition(builder);
    builder.add(PANDA);
  }
}
