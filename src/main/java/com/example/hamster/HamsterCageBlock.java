/*
 * Defines a cage block that turns to face its placer and hands each use to its block entity on the
 * server. Both use paths end in one private helper, which acts only on the logical server, only
 * for a ServerPlayer and only when a cage block entity sits at the position. FACING is the block's
 * only state property; the shape, rotation and mirroring all read it, while the cage's contents
 * are left to the block entity.
 */
package com.example.hamster;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** A hamster cage. Using it with a hamster in the main hand houses the hamster; using it with
 *  an empty hand takes it back out (see {@link HamsterCageBlockEntity#use}). Breaking the cage
 *  drops the hamster inside as an item. */
public class HamsterCageBlock extends Block implements EntityBlock {
    public static final MapCodec<HamsterCageBlock> CODEC = simpleCodec(HamsterCageBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /**
     * One box, x 1 to 15, y 0 to 11, z 2 to 14 in pixels, rotated once for each horizontal facing;
     * getShape looks the result up by FACING, which only ever holds horizontal directions.
     */
    private static final Map<Direction, VoxelShape> SHAPES = Shapes.rotateHorizontal(Block.box(1, 0, 2, 15, 11, 14));

    public HamsterCageBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is just the default; getStateForPlacement sets the real facing when a player
        // places the block.
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The player's horizontal look direction is reversed so the cage's front turns toward
        // them: a player looking north places a cage facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    /** Something in the main hand: the cage decides (a hamster goes in; anything else is told the cage is full or empty). */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        // An empty stack or the off hand returns TRY_WITH_EMPTY_HAND so the game can fall back to
        // the empty-hand use; any other main-hand item, hamster or not, goes straight to the cage,
        // which decides what happens.
        if (stack.isEmpty() || hand != InteractionHand.MAIN_HAND) return InteractionResult.TRY_WITH_EMPTY_HAND;
        return use(level, pos, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        return use(level, pos, player);
    }

    private static InteractionResult use(Level level, BlockPos pos, Player player) {
        // A missing block entity, or one of another type at this position, is silently ignored.
        if (!level.isClientSide() && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof HamsterCageBlockEntity cage) {
            cage.use(sp);
        }
        // SUCCESS is returned on both sides and whatever the cage did, so the client's result
        // agrees with the server's.
        return InteractionResult.SUCCESS;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HamsterCageBlockEntity(pos, state);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // The rotation turns the stored facing, e.g. CLOCKWISE_90 turns a NORTH cage to EAST.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror becomes the rotation it implies for the current facing, e.g. FRONT_BACK on an
        // EAST cage is a 180 degree turn to WEST and leaves a NORTH cage unchanged.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be registered here, or every setValue(FACING, ...) above would throw for a
        // missing property.
        builder.add(FACING);
    }
}
