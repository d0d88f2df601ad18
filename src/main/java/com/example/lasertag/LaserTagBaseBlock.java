/*
 * Defines a base block whose one state property is its team, which moves to the next team each
 * time a player uses it with an empty hand. The change is made only on the server and written to
 * the block state, so it reaches clients as an ordinary block update. Each base also creates its
 * own block entity for its position.
 */
package com.example.lasertag;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * A laser tag base pad: a team's spawn point in the arena. Players are teleported onto shuffled
 * bases at the start, and standing on your own team's base recharges you early. Using it
 * switches its team.
 */
public class LaserTagBaseBlock extends Block implements EntityBlock {
    public static final MapCodec<LaserTagBaseBlock> CODEC = simpleCodec(LaserTagBaseBlock::new);
    public static final EnumProperty<LaserTeam> TEAM = EnumProperty.create("team", LaserTeam.class);

    public LaserTagBaseBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A newly placed base is red until someone uses it.
        registerDefaultState(this.stateDefinition.any().setValue(TEAM, LaserTeam.RED));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** Switches the base to the other team. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (!level.isClientSide()) {
            // next() gives the team that follows the current one, so repeated uses step through
            // the teams in order.
            LaserTeam team = state.getValue(TEAM).next();
            // UPDATE_ALL notifies neighbours and sends the new state to clients, which is how the
            // client learns the team changed.
            level.setBlock(pos, state.setValue(TEAM, team), Block.UPDATE_ALL);
            // Played with a null player so everyone nearby hears it, the user included; the pitch
            // is 1.0 when the new team is red and 1.3 for any other team.
            level.playSound(null, pos, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS, 0.5f,
                    team == LaserTeam.RED ? 1.0f : 1.3f);
        }
        // The client also gets SUCCESS but changes nothing itself; it waits for the server's block
        // update.
        return InteractionResult.SUCCESS;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LaserTagBaseBlockEntity(pos, state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TEAM);
    }
}
