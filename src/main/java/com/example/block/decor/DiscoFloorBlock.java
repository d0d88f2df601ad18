/*
 * Gives a full-block floor tile with a single boolean LIT state that starts on. Using it flips LIT
 * on the server and plays a click whose pitch tells the new state.
 */
package com.example.block.decor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/** A disco floor tile: lit by default, right-click switches its light. Lit tiles flash to a party's beat. */
public class DiscoFloorBlock extends Block {
    public static final MapCodec<DiscoFloorBlock> CODEC = simpleCodec(DiscoFloorBlock::new);
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public DiscoFloorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // There is no placement override, so every placed tile takes this default and starts lit.
        registerDefaultState(stateDefinition.any().setValue(LIT, true));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    /** Right-click switches the tile's light on or off. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Only the server changes the block. UPDATE_ALL notifies neighbours and sends the new
        // state to clients.
        if (!level.isClientSide()) {
            // The new value is computed once and drives both the stored state and the sound pitch.
            boolean on = !state.getValue(LIT);
            level.setBlock(pos, state.setValue(LIT, on), Block.UPDATE_ALL);
            // A null player makes the sound heard by everyone nearby, including the clicker. The
            // pitch is 1.4 when the tile turns on and 0.8 when it turns off.
            level.playSound(null, pos, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS, 0.3f, on ? 1.4f : 0.8f);
        }
        return InteractionResult.SUCCESS;
    }
}
