/*
 * Gives a floor block whose PILES count, from 1 to MAX_PILES, picks its outline. The count grows
 * by one each time a player uses the pile's own item on it, which consumes that item, and breaking
 * the block gives the extra piles back. A player with infinite materials neither spends items nor
 * gets extras back.
 */
package com.example.block.decor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A heap of prize tickets on the floor. Using another ticket pile on it piles it higher, up to
 * {@link #MAX_PILES}; breaking it gives every pile back.
 */
public class TicketPileBlock extends Block {
    public static final MapCodec<TicketPileBlock> CODEC = simpleCodec(TicketPileBlock::new);
    public static final int MAX_PILES = 4;
    /**
     * A freshly placed block starts at 1, a single pile.
     */
    public static final IntegerProperty PILES = IntegerProperty.create("piles", 1, MAX_PILES);

    /**
     * The array is indexed by PILES minus one, so it must keep exactly MAX_PILES entries.
     */
    private static final VoxelShape[] SHAPES = {
            Block.box(2, 0, 2, 14, 3, 14),
            Block.box(1, 0, 1, 15, 5, 15),
            Block.box(1, 0, 1, 15, 8, 15),
            Block.box(0, 0, 0, 16, 11, 16)
    };

    public TicketPileBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(PILES, 1));
    }

    @Override protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PILES);
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // For example, PILES 3 gives SHAPES[2], the heap 8 pixels high.
        return SHAPES[state.getValue(PILES) - 1];
    }

    /** Another ticket pile in hand heaps this one higher. */
    @Override protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                                    Player player, InteractionHand hand, BlockHitResult hit) {
        int piles = state.getValue(PILES);
        // Any other item, or a heap already at 4, gets TRY_WITH_EMPTY_HAND, so the stack is not
        // consumed.
        if (!stack.is(asItem()) || piles >= MAX_PILES) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (!level.isClientSide()) {
            // Only the server stores the new count. The client still returns SUCCESS below.
            level.setBlock(pos, state.setValue(PILES, piles + 1), Block.UPDATE_ALL);
            // consume leaves the stack alone for a player with infinite materials.
            stack.consume(1, player);
            // The pitch rises with the old count as 0.8 + 0.15 × piles. Going from 2 to 3, for
            // example, gives 1.1.
            level.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 0.8f, 0.8f + piles * 0.15f);
        }
        return InteractionResult.SUCCESS;
    }

    /** The block's own drop is one pile; the others come back here. */
    @Override public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Players with infinite materials get nothing back, just as heaping cost them nothing.
        if (!level.isClientSide() && !player.hasInfiniteMaterials()) {
            // For 4 piles, extra is 3, which drops as one stack of 3 at the block's position.
            int extra = state.getValue(PILES) - 1;
            if (extra > 0) popResource(level, pos, new ItemStack(asItem(), extra));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
