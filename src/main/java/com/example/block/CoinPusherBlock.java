package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.entity.CoinPusherBlockEntity;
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
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.shapes.Shapes;

import org.jspecify.annotations.Nullable;

/**
 * The coin pusher: two blocks tall, facing the player who placed it. The lower half hosts the
 * {@link CoinPusherBlockEntity}, whose simulation the server ticks; using either half inserts a
 * token ({@link CoinPusherBlockEntity#insert}).
 */
public class CoinPusherBlock extends TallMachineBlock implements EntityBlock {
  public static final MapCodec<CoinPusherBlock> CODEC = simpleCodec(CoinPusherBlock::new);

  public CoinPusherBlock(final BlockBehaviour.Properties properties) {
    super(properties,
        // Lower half: the cabinet with the playfield and the payout tray jutting out at the front.
        Shapes.or(Block.box(1, 0, 1, 15, 16, 16), Block.box(3, 2, 0, 13, 5, 1)),
        // Upper half: the glass hood over the pusher, the coin chute and the display.
        Block.box(1, 0, 2, 15, 14, 16));
  }

  @Override
  protected MapCodec<CoinPusherBlock> codec() {
    return CODEC;
  }

  @Override
  protected void use(final ServerPlayer player, final BlockState state, final BlockPos lowerPos) {
    if (player.level().getBlockEntity(lowerPos) instanceof CoinPusherBlockEntity be) {
      be.insert(player);
    }
  }

  // ---------- Block entity ----------

  @Nullable
  @Override
  public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
    return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new CoinPusherBlockEntity(pos, state) : null;
  }

  /** The server runs the pusher's simulation; clients only draw the snapshots it sends. */
  @Nullable
  @Override
  public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level,
      final BlockState state, final BlockEntityType<T> type) {
    if (level.isClientSide() || type != ModBlockEntities.COIN_PUSHER) return null;
    return (level0, pos, state0, blockEntity) -> CoinPusherBlockEntity.serverTick(
        level0, pos, state0, (CoinPusherBlockEntity) blockEntity);
  }
}
