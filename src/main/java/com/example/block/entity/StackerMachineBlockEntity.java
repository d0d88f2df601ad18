package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.network.StackerNetworking;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The Block Stacker machine's lower half: who is playing it and how high the tower stands (the
 * run in progress, or the last one). {@link StackerNetworking} sets both; the renderer shows the
 * tower on the machine's screen.
 */
public class StackerMachineBlockEntity extends SyncedBlockEntity {
    private boolean busy;
    /** The player whose run holds the machine, empty when free. */
    private String player = "";
    /** Rows on the tower shown on the machine. */
    private int rows;

    public StackerMachineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.STACKER_MACHINE, pos, state);
    }

    public boolean busy() { return busy; }
    public String player() { return player; }
    public int rows() { return rows; }

    /** Marks the machine held by {@code name}'s run, or free; a new run starts an empty tower. */
    public void setBusy(boolean busy, @Nullable String name) {
        this.busy = busy;
        this.player = busy && name != null ? name : "";
        if (busy) rows = 0;
        sync();
    }

    public void setRows(int rows) {
        this.rows = Math.max(0, rows);
        sync();
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        busy = input.getBooleanOr("busy", false);
        player = input.getStringOr("player", "");
        rows = input.getIntOr("rows", 0);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("busy", busy);
        output.putString("player", player);
        output.putInt("rows", rows);
    }
}
