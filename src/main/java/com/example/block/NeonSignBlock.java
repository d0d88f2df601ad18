package com.example.block;

import com.example.block.decor.FacingDecorBlock;
import com.example.block.entity.NeonSignBlockEntity;
import com.example.network.DecorNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * A neon sign hung flat on a wall, its two glowing lines facing the room. Right-click opens
 * the sign editor for its text and colour ({@link DecorNetworking}).
 */
public class NeonSignBlock extends FacingDecorBlock implements EntityBlock {
    public static final MapCodec<NeonSignBlock> CODEC = simpleCodec(NeonSignBlock::new);

    public NeonSignBlock(BlockBehaviour.Properties properties) {
        // Facing north, the sign hangs on the wall behind it at the south edge.
        super(properties, Block.box(0, 3, 14, 16, 13, 16));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every sign state hosts a block entity, and the editor below reads it.
        return new NeonSignBlockEntity(pos, state);
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                                         BlockHitResult hit) {
        // Only the server opens the editor. The client, or a sign with no block entity, still gets
        // SUCCESS and nothing opens.
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof NeonSignBlockEntity sign) {
            DecorNetworking.openSign(sp, sign);
        }
        return InteractionResult.SUCCESS;
    }
}
