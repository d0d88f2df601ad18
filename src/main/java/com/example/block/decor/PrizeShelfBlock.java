package com.example.block.decor;

import com.example.block.entity.PrizeShelfBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;

import org.jspecify.annotations.Nullable;

/**
 * A display shelf that shows off one item. Use an item on the empty shelf to put one of it
 * on display; use the shelf again to take it back. Breaking the shelf drops what it shows.
 */
public class PrizeShelfBlock extends FacingDecorBlock implements EntityBlock {
    /**
     * The codec goes through the one-argument constructor, so every shelf gets the same fixed
     * shape.
     */
    public static final MapCodec<PrizeShelfBlock> CODEC = simpleCodec(PrizeShelfBlock::new);

    public PrizeShelfBlock(BlockBehaviour.Properties properties) {
        // Box units are sixteenths of a block, given facing north. The cabinet runs from z=2 to
        // 16, and the board covers the back three sixteenths up to full height.
        super(properties, Shapes.or(
                Block.box(0, 0, 2, 16, 6, 16),     // cabinet the prize stands on
                Block.box(0, 6, 13, 16, 16, 16))); // back board
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PrizeShelfBlockEntity(pos, state);
    }

    /** An empty shelf takes one of the held item; a full one hands its item back. */
    @Override protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                                    Player player, InteractionHand hand, BlockHitResult hit) {
        // With an empty hand, no shelf entity or a shelf already holding an item,
        // TRY_WITH_EMPTY_HAND hands over to useWithoutItem. Using a full shelf while holding
        // something therefore still takes its item back.
        if (stack.isEmpty() || !(level.getBlockEntity(pos) instanceof PrizeShelfBlockEntity shelf) || !shelf.isEmpty()) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // Only the server changes the shelf. The client still answers SUCCESS.
        if (!level.isClientSide()) {
            // The copy is taken before consume, which may shrink the held stack to nothing.
            shelf.setItem(stack.copyWithCount(1));
            // Passing the player lets consume leave the stack alone for a player with infinite
            // materials.
            stack.consume(1, player);
            level.playSound(null, pos, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 0.6f, 1.4f);
        }
        return InteractionResult.SUCCESS;
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                                         BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof PrizeShelfBlockEntity shelf) || shelf.isEmpty()) {
            // Nothing on display leaves the interaction to other handlers.
            return InteractionResult.PASS;
        }
        if (!level.isClientSide()) {
            // The item is read before the slot is cleared.
            ItemStack taken = shelf.getItem();
            shelf.setItem(ItemStack.EMPTY);
            // If the inventory cannot take it, the item is dropped at the player instead of being
            // lost.
            if (!player.getInventory().add(taken)) player.drop(taken, false);
            level.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.5f, 1.2f);
        }
        return InteractionResult.SUCCESS;
    }
}
