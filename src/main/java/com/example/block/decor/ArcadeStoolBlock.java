/*
 * Gives a decorative stool with a fixed seat, post and foot outline. Using it on the server spawns
 * a SeatEntity at the top of the seat and mounts the player on it. The block itself keeps no
 * state: it decides whether the stool is taken by looking for a SeatEntity inside the block's own
 * cube.
 */
package com.example.block.decor;

import com.example.entity.SeatEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A round arcade stool: right-click to sit on it. */
public class ArcadeStoolBlock extends Block {
    public static final MapCodec<ArcadeStoolBlock> CODEC = simpleCodec(ArcadeStoolBlock::new);
    /**
     * The seat's top at 10 pixels is the height SEAT_Y uses, so the sitter rests on the visible
     * seat.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(3, 8, 3, 13, 10, 13),   // seat
            Block.box(7, 1, 7, 9, 8, 9),      // post
            Block.box(4, 0, 4, 12, 1, 12));   // foot
    /** Where a sitter's feet go, above the block's floor: the top of the seat. */
    private static final double SEAT_Y = 10 / 16.0;

    public ArcadeStoolBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /** Sit down, unless someone already sits here or the player is riding something. */
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A sneaking player or one already riding gets PASS, and the interaction falls through to
        // other handling.
        if (player.isPassenger() || player.isSecondaryUseActive()) return InteractionResult.PASS;
        if (!level.isClientSide()) {
            // new AABB(pos) is this block's unit cube. A seat spawned at 0.625 up lies inside it,
            // so an existing seat there means someone is sitting.
            if (!level.getEntitiesOfClass(SeatEntity.class, new AABB(pos)).isEmpty()) return InteractionResult.PASS;
            // The seat is centred in x and z. For a stool at (4, 64, -2) it goes to (4.5, 64.625,
            // -1.5).
            SeatEntity seat = SeatEntity.create(level, pos.getX() + 0.5, pos.getY() + SEAT_Y, pos.getZ() + 0.5);
            level.addFreshEntity(seat);
            player.startRiding(seat);
        }
        // SUCCESS is returned on the client as well, though only the server spawns and mounts.
        return InteractionResult.SUCCESS;
    }
}
