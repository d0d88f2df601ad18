/*
 * Defines the console block, which keeps only its facing in the block state and creates a console
 * block entity for its position. An empty-hand use on the server by a ServerPlayer passes that
 * player and the console's position to LaserTagManager.openLobby; on the client, or for any other
 * kind of player, nothing is opened. Rotation and mirroring only turn the facing, so the screen
 * keeps pointing the same way relative to the rest of a moved or mirrored build.
 */
package com.example.lasertag;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The laser tag console: the centre of an arena. Using it opens the lobby, where players join
 * teams, set the match and start it; the console's block entity keeps the settings.
 */
public class LaserTagConsoleBlock extends Block implements EntityBlock {
    public static final MapCodec<LaserTagConsoleBlock> CODEC = simpleCodec(LaserTagConsoleBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    public LaserTagConsoleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is only the default; getStateForPlacement replaces it when a player places the
        // console.
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** The screen faces whoever placed it. */
    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // For example, a player looking east places a console facing west, toward themselves.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /** Opens the lobby. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The console's own position goes along with the player, so the lobby that opens belongs
        // to this console.
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            LaserTagManager.openLobby(sp, pos);
        }
        // SUCCESS on both sides, whether or not a lobby was opened, so client and server report
        // the same result.
        return InteractionResult.SUCCESS;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LaserTagConsoleBlockEntity(pos, state);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // For example, CLOCKWISE_90 turns a NORTH console to EAST.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is applied as the rotation it implies for the current facing: LEFT_RIGHT
        // turns a NORTH console to SOUTH and leaves an EAST one alone.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be registered here, or the setValue calls on it above would throw.
        builder.add(FACING);
    }
}
