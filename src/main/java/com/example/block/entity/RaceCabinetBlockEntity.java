package com.example.block.entity;

import com.example.ModBlockEntities;
import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A Pig Rush cabinet's state: the race in progress (who rides, on which track), and per track
 * the ghost of the cabinet's best lap — its time and the pig's progress sampled through the lap,
 * which later races show beside the player.
 * The race itself runs on the rider's client and in {@link com.example.arcade.RaceManager}.
 */
public class RaceCabinetBlockEntity extends SyncedBlockEntity {

    public static final int TRACKS = 2;

    private boolean active;
    private String player = "";
    private int track;
    private final int[] ghostCs = new int[TRACKS];
    private final int[][] ghostSamples = {new int[0], new int[0]};

    public RaceCabinetBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RACE_CABINET, pos, state);
    }

    public boolean active() {
        return active;
    }

    public String player() {
        return player;
    }

    public int track() {
        return track;
    }

    /** The best lap's time on the track in centiseconds, or 0 when none was run. */
    public int ghostCs(int track) {
        return ghostCs[clamp(track)];
    }

    /** The best lap's progress samples (see RaceManager#SAMPLE_TICKS), empty when none was run. */
    public int[] ghostSamples(int track) {
        return ghostSamples[clamp(track)];
    }

    private static int clamp(int track) {
        return Math.max(0, Math.min(TRACKS - 1, track));
    }

    public void start(String player, int track) {
        this.active = true;
        this.player = player;
        this.track = clamp(track);
        sync();
    }

    /** The race is over. */
    public void finish() {
        this.active = false;
        sync();
    }

    /** Keeps the lap as the track's ghost when it beats the one kept; whether it did. */
    public boolean offerGhost(int track, int timeCs, int[] samples) {
        int t = clamp(track);
        if (ghostCs[t] > 0 && ghostCs[t] <= timeCs) {
            return false;
        }
        ghostCs[t] = timeCs;
        ghostSamples[t] = samples.clone();
        sync();
        return true;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        active = input.getBooleanOr("active", false);
        player = input.getStringOr("player", "");
        track = clamp(input.getIntOr("track", 0));
        for (int t = 0; t < TRACKS; t++) {
            ghostCs[t] = input.getIntOr("ghostTime" + t, 0);
            ghostSamples[t] = input.read("ghost" + t, Codec.INT.listOf()).orElse(List.of())
                    .stream().mapToInt(Integer::intValue).toArray();
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("active", active);
        output.putString("player", player);
        output.putInt("track", track);
        for (int t = 0; t < TRACKS; t++) {
            output.putInt("ghostTime" + t, ghostCs[t]);
            output.store("ghost" + t, Codec.INT.listOf(),
                    java.util.Arrays.stream(ghostSamples[t]).boxed().toList());
        }
    }
}
