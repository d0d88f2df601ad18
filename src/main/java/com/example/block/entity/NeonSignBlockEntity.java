package com.example.block.entity;

import com.example.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A neon sign's two lines and their colour (RGB), saved and synced to every client. */
public class NeonSignBlockEntity extends SyncedBlockEntity {
    /** Neon pink, the colour a new sign lights up in. */
    public static final int DEFAULT_COLOR = 0xFF3EC8;

    private String line1 = "";
    private String line2 = "";
    private int color = DEFAULT_COLOR;

    public NeonSignBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.NEON_SIGN, pos, state);
    }

    public String line1() {
        return line1;
    }

    public String line2() {
        return line2;
    }

    /** The text colour as RGB (no alpha). */
    public int color() {
        return color;
    }

    /** Sets the text and colour and sends them to the clients. */
    public void setText(String line1, String line2, int color) {
        this.line1 = line1;
        this.line2 = line2;
        this.color = color & 0xFFFFFF;
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        line1 = input.getStringOr("line1", "");
        line2 = input.getStringOr("line2", "");
        color = input.getIntOr("color", DEFAULT_COLOR) & 0xFFFFFF;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString("line1", line1);
        output.putString("line2", line2);
        output.putInt("color", color);
    }
}
