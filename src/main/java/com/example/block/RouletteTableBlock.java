/*
 * A two-block roulette table built on WideMachineBlock, which supplies the SIDE flag, that
 * supplies the SIDE flag to tell the two halves apart. Both halves open the table through
 * RouletteNetworking. Only the half with SIDE false gets a RouletteBlockEntity, and that entity is
 * ticked on the server alone.
 */
package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.entity.RouletteBlockEntity;
import com.example.network.RouletteNetworking;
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
 * Two-wide roulette table: the wheel on the main half, the betting felt on the side half.
 * Only the main half hosts the block entity, which runs the rounds.
 */
public class RouletteTableBlock extends WideMachineBlock implements EntityBlock {
  public static final MapCodec<RouletteTableBlock> CODEC = simpleCodec(RouletteTableBlock::new);

  public RouletteTableBlock(final BlockBehaviour.Properties properties) {
    // Both halves share this full-width box, 13 px high.
    super(properties, Block.box(0, 0, 0, 16, 13, 16));
  }

  @Override
  protected MapCodec<RouletteTableBlock> codec() {
    return CODEC;
  }

  @Override
  protected void open(final ServerPlayer player, final BlockPos pos) {
    RouletteNetworking.open(player, pos);
  }

  @Nullable
  @Override
  public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
    // The side half gets no block entity, so a round's state lives in one place, the main half.
    return state.getValue(SIDE) ? null : new RouletteBlockEntity(pos, state);
  }

  @Nullable
  @Override
  public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level,
      final BlockState state, final BlockEntityType<T> type) {
    // Clients get no ticker, so rounds advance only on the server. The type check also guards the
    // cast to RouletteBlockEntity below.
    if (level.isClientSide() || type != ModBlockEntities.ROULETTE) return null;
    return (level0, pos, state0, blockEntity) -> RouletteBlockEntity.serverTick(
        level0, pos, state0, (RouletteBlockEntity) blockEntity);
  }
}
