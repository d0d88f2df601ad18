package com.example.block.entity;

import com.example.arcade.ScoreEntry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A synced machine that shows its board: the best scores played on it, at most
 * {@link ScoreEntry#BOARD_SIZE} of them, saved (and synced) as {@code top}.
 */
public abstract class ScoreBoardBlockEntity extends SyncedBlockEntity {

    private final List<ScoreEntry> top = new ArrayList<>();

    protected ScoreBoardBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public List<ScoreEntry> top() {
        return top;
    }

    /** Takes the first {@link ScoreEntry#BOARD_SIZE} entries of {@code top} as the board. */
    protected void setTop(List<ScoreEntry> top) {
        this.top.clear();
        this.top.addAll(top.subList(0, Math.min(top.size(), ScoreEntry.BOARD_SIZE)));
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        setTop(input.read("top", ScoreEntry.CODEC.listOf()).orElse(List.of()));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.store("top", ScoreEntry.CODEC.listOf(), List.copyOf(top));
    }
}
