package com.example.block.entity;

import com.example.ModBlockEntities;
import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A Pig Rush cabinet's state: the race in progress (who rides, on which track) and the last
 * result for the marquee, and per track the ghost of the cabinet's best lap — its rider, time
 * and the pig's progress sampled through the lap, which later races show beside the player.
 * The race itself runs on the rider's client and in {@link com.example.arcade.RaceManager}.
 */
public class RaceCabinetBlockEntity extends SyncedBlockEntity {

    public static final int TRACKS = 2;

    private boolean active;
    private String player = "";
    private int track;
    private int lastPlace;
    private int lastTimeCs;
    private final String[] ghostName = {"", ""};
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

    public int lastPlace() {
        return lastPlace;
    }

    public int lastTimeCs() {
        return lastTimeCs;
    }

    /** The best lap's time on the track in centiseconds, or 0 when none was run. */
    public int ghostCs(int track) {
        return ghostCs[clamp(track)];
    }

    public String ghostName(int track) {
        return ghostName[clamp(track)];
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

    /** The race is over: its place (0 = not finished) and time. */
    public void finish(int place, int timeCs) {
        this.active = false;
        this.lastPlace = place;
        this.lastTimeCs = timeCs;
        sync();
    }

    /** Keeps the lap as the track's ghost when it beats the one kept; whether it did. */
    public boolean offerGhost(int track, String name, int timeCs, int[] samples) {
        int t = clamp(track);
        if (ghostCs[t] > 0 && ghostCs[t] <= timeCs) {
            return false;
        }
        ghostName[t] = name;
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
        lastPlace = input.getIntOr("lastPlace", 0);
        lastTimeCs = input.getIntOr("lastTime", 0);
        for (int t = 0; t < TRACKS; t++) {
            ghostName[t] = input.getStringOr("ghostName" + t, "");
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
        output.putInt("lastPlace", lastPlace);
        output.putInt("lastTime", lastTimeCs);
        for (int t = 0; t < TRACKS; t++) {
            output.putString("ghostName" + t, ghostName[t]);
            output.putInt("ghostTime" + t, ghostCs[t]);
            output.store("ghost" + t, Codec.INT.listOf(),
                    java.util.Arrays.stream(ghostSamples[t]).boxed().toList());
        }
    }
}
