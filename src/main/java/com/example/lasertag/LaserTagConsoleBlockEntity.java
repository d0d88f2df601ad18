/*
 * Keeps one console's round settings: the ffa flag, lives, match seconds and radius. Both set and
 * loading go through apply, which clamps each number into its ArcadeEconomy min/max range.
 * saveAdditional writes the same four keys that loadAdditional reads back.
 */
package com.example.lasertag;

import com.example.ModLaserTag;
import com.example.arcade.ArcadeEconomy;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Stores the round settings of a console. */
public class LaserTagConsoleBlockEntity extends BlockEntity {

    private boolean ffa;
    /**
     * These start at the ArcadeEconomy defaults and are not passed through apply until set or a
     * load happens.
     */
    private int lives = ArcadeEconomy.LASERTAG_LIVES;
    private int seconds = ArcadeEconomy.LASERTAG_MATCH_SECONDS;
    private int radius = ArcadeEconomy.LASERTAG_RADIUS;

    public LaserTagConsoleBlockEntity(BlockPos pos, BlockState state) {
        super(ModLaserTag.CONSOLE_BE, pos, state);
    }

    public boolean ffa() { return ffa; }
    public int lives() { return lives; }
    public int seconds() { return seconds; }
    public int radius() { return radius; }

    public void set(boolean ffa, int lives, int seconds, int radius) {
        apply(ffa, lives, seconds, radius);
        // setChanged marks the block entity dirty so the new settings get saved. Loading calls
        // apply directly and skips this step.
        setChanged();
    }

    private void apply(boolean ffa, int lives, int seconds, int radius) {
        this.ffa = ffa;
        this.lives = Mth.clamp(lives, ArcadeEconomy.LASERTAG_MIN_LIVES, ArcadeEconomy.LASERTAG_MAX_LIVES);
        this.seconds = Mth.clamp(seconds, ArcadeEconomy.LASERTAG_MIN_SECONDS, ArcadeEconomy.LASERTAG_MAX_SECONDS);
        this.radius = Mth.clamp(radius, ArcadeEconomy.LASERTAG_MIN_RADIUS, ArcadeEconomy.LASERTAG_MAX_RADIUS);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing key falls back to its default and is then clamped. A stored value outside its
        // range, such as lives above LASERTAG_MAX_LIVES, is pulled back to that bound when it is
        // read.
        apply(input.getBooleanOr("ffa", false),
              input.getIntOr("lives", ArcadeEconomy.LASERTAG_LIVES),
              input.getIntOr("seconds", ArcadeEconomy.LASERTAG_MATCH_SECONDS),
              input.getIntOr("radius", ArcadeEconomy.LASERTAG_RADIUS));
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
