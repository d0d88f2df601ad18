/*
 * Gives an abstract block that faces the player who placed it and, when a player uses it with an
 * empty hand, calls ShopNetworking.open on the server with the block's position and the block's
 * shop kind. Each subclass fixes the kind through the protected constructor and supplies its own
 * codec, as TicketMuncherBlock does with KIND_MUNCHER.
 */
package com.example.block;

import com.example.network.ShopNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A one-block shop counter facing whoever placed it; using it opens its screen through
 * {@link ShopNetworking#open} with the counter's shop kind ({@link ShopNetworking#KIND_CHANGE},
 * {@link ShopNetworking#KIND_PRIZE} or {@link ShopNetworking#KIND_MUNCHER}).
 */
public abstract class ShopCounterBlock extends HorizontalDirectionalBlock {
  /**
   * Fixed when the block is built; passed unchanged to ShopNetworking.open on every use.
   */
  private final int kind;

  protected ShopCounterBlock(final BlockBehaviour.Properties properties, final int kind) {
    super(properties);
    this.kind = kind;
    // NORTH is only the default. Real placements take their facing from getStateForPlacement.
    registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
  }

  @Override
  protected abstract MapCodec<? extends ShopCounterBlock> codec();

  @Override
  protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(FACING);
  }

  @Override
  public BlockState getStateForPlacement(final BlockPlaceContext context) {
    // The placer looks along getHorizontalDirection, so a player looking north gets a counter
    // facing south, back at them.
    return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
  }

  @Override
  protected InteractionResult useWithoutItem(final BlockState state, final Level level,
      final BlockPos pos, final Player player, final BlockHitResult hit) {
    // This also runs on the client, where the player is not a ServerPlayer. Only the server opens
    // the screen, yet both sides return SUCCESS.
    if (player instanceof ServerPlayer serverPlayer) {
      ShopNetworking.open(serverPlayer, pos, this.kind);
    }
    return InteractionResult.SUCCESS;
  }
}
