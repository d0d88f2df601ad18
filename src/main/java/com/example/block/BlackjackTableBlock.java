/*
 * Registers a two-wide blackjack table on top of WideMachineBlock, with a 14.5-pixel-tall shape.
 * Opening is handed to the networking layer. Only the main half, where SIDE is false, gets a block
 * entity, which ticks on the server only.
 */
package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.entity.BlackjackBlockEntity;
import com.example.network.BlackjackNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Two-wide blackjack table. Only the main (non-side) half hosts the block entity.
 */
public class BlackjackTableBlock extends WideMachineBlock implements EntityBlock {
  public static final MapCodec<BlackjackTableBlock> CODEC = simpleCodec(BlackjackTableBlock::new);

  public BlackjackTableBlock(final BlockBehaviour.Properties properties) {
    super(properties, Block.box(0, 0, 0, 16, 14.5, 16));
  }

  @Override
  protected MapCodec<BlackjackTableBlock> codec() {
    return CODEC;
  }

  @Override
  protected void open(final ServerPlayer player, final BlockPos pos) {
    BlackjackNetworking.open(player, pos);
  }

  @Nullable
  @Override
  public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
    // The side half returns no block entity, so any lookup of table state has to use the main
    // half's position.
    return state.getValue(SIDE) ? null : new BlackjackBlockEntity(pos, state);
  }

  @Nullable
  @Override
  public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level,
      final BlockState state, final BlockEntityType<T> type) {
    // Client levels and other block entity types get no ticker. The cast below relies on the type
    // matching BLACKJACK.
    if (level.isClientSide() || type != ModBlockEntities.BLACKJACK) return null;
    return (level0, pos, state0, blockEntity) -> BlackjackBlockEntity.serverTick(
        level0, pos, state0, (BlackjackBlockEntity) blockEntity);
  }
}
