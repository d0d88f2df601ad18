/*
 * A small block, a base with a globe on top, that plays the SnowGlobeItem snow show in a ring
 * around itself when right-clicked and no held item takes the click. The show runs only on the
 * server. Both sides return SUCCESS, so the hand swings on the client too.
 */
package com.example.prize;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A snow globe on a shelf or table: right-click gives it a shake and the snow show plays around it. */
public class SnowGlobeBlock extends Block {
    public static final MapCodec<SnowGlobeBlock> CODEC = simpleCodec(SnowGlobeBlock::new);
    /**
     * Box units are sixteenths of a block: the base is 8 wide and 2 high, and the globe is 7 wide
     * from height 2 to 9, so the shape fills only the lower middle of the cell.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(4, 0, 4, 12, 2, 12),    // base
            Block.box(4.5, 2, 4.5, 11.5, 9, 11.5)); // globe
    /** Radius of the flakes' ring around a placed globe. */
    private static final double SHOW_RADIUS = 0.7d;

    public SnowGlobeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Built from properties alone, since the block has no other settings to save.
     */
    @Override protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                                         BlockHitResult hit) {
        if (level instanceof ServerLevel server) {
            // atBottomCenterOf gives the centre of the block's floor, e.g. pos 3,64,5 gives
            // 3.5,64,5.5, which becomes the centre of the ring.
            SnowGlobeItem.shakeShow(server, Vec3.atBottomCenterOf(pos), SHOW_RADIUS);
        }
        return InteractionResult.SUCCESS;
    }
}
