package com.example.block.entity;

import com.example.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** The one item a prize shelf shows, saved and synced to clients for the renderer. */
public class PrizeShelfBlockEntity extends SyncedBlockEntity {
    private ItemStack item = ItemStack.EMPTY;

    public PrizeShelfBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PRIZE_SHELF, pos, state);
    }

    /** The item on display; empty when the shelf is bare. */
    public ItemStack getItem() {
        return item;
    }

    public boolean isEmpty() {
        return item.isEmpty();
    }

    /** Puts {@code stack} on display (empty clears the shelf) and tells clients. */
    public void setItem(ItemStack stack) {
        this.item = stack;
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** The shelf is going: its item drops where it stood. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null && !level.isClientSide() && !item.isEmpty()) {
            Block.popResource(level, pos, item);
            item = ItemStack.EMPTY;
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        item = input.read("item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (!item.isEmpty()) output.store("item", ItemStack.CODEC, item);
    }
}
