package com.example.lasertag;

import com.example.ModLaserTag;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Stores the round settings of a console. */
public class LaserTagConsoleBlockEntity extends BlockEntity {

    private boolean ffa;
    private int lives = 5;
    private int seconds = 180;
    private int radius = 40;

    public LaserTagConsoleBlockEntity(BlockPos pos, BlockState state) {
        super(ModLaserTag.CONSOLE_BE, pos, state);
    }

    public boolean ffa() { return ffa; }
    public int lives() { return lives; }
    public int seconds() { return seconds; }
    public int radius() { return radius; }

    public void set(boolean ffa, int lives, int seconds, int radius) {
        apply(ffa, lives, seconds, radius);
        setChanged();
    }

    private void apply(boolean ffa, int lives, int seconds, int radius) {
        this.ffa = ffa;
        this.lives = Mth.clamp(lives, 1, 10);
        this.seconds = Mth.clamp(seconds, 60, 600);
        this.radius = Mth.clamp(radius, 16, 64);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        apply(input.getBooleanOr("ffa", false),
              input.getIntOr("lives", 5),
              input.getIntOr("seconds", 180),
              input.getIntOr("radius", 40));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("ffa", ffa);
        output.putInt("lives", lives);
        output.putInt("seconds", seconds);
        output.putInt("radius", radius);
    }
}
