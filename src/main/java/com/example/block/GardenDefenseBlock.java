package com.example.block;

import com.example.arcade.GardenManager;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * The Garden Defense machine: two blocks tall. Using either half opens the lawn-defense game at
 * the lower half ({@link GardenManager#open}).
 */
public class GardenDefenseBlock extends TallMachineBlock {
  public static final MapCodec<GardenDefenseBlock> CODEC = simpleCodec(GardenDefenseBlock::new);

  public GardenDefenseBlock(final BlockBehaviour.Properties properties) {
    super(properties,
        // Lower half: the cabinet with the planting deck.
        Shapes.or(Block.box(1, 0, 3, 15, 16, 15), Block.box(1, 8, 1, 15, 11, 3)),
        // Upper half: the screen under its marquee.
        Block.box(1, 0, 4, 15, 16, 15));
  }

  @Override
  protected MapCodec<GardenDefenseBlock> codec() {
    return CODEC;
  }

  @Override
  protected void use(final ServerPlayer player, final BlockState state, final BlockPos lowerPos) {
    GardenManager.open(player, lowerPos);
  }
}
