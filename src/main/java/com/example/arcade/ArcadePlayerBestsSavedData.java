package com.example.arcade;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Each player's best value per key: board ids, {@code "dance_dash.grade.N"},
 * {@code "<board>.strikes"}. The stats book and spectator bets read them.
 */
public class ArcadePlayerBestsSavedData extends SavedData {
    private static final Codec<ArcadePlayerBestsSavedData> CODEC =
            Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, Codec.INT))
                    .xmap(ArcadePlayerBestsSavedData::new, d -> d.bests);

    public static final SavedDataType<ArcadePlayerBestsSavedData> TYPE = new SavedDataType<>(
            "minigamesarcade_player_bests", ArcadePlayerBestsSavedData::new, CODEC, null);

    private final Map<String, Map<String, Integer>> bests = new HashMap<>();

    public ArcadePlayerBestsSavedData() {}

    private ArcadePlayerBestsSavedData(Map<String, Map<String, Integer>> saved) {
        saved.forEach((k, v) -> bests.put(k, new HashMap<>(v)));
    }

    public static ArcadePlayerBestsSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** The player's best for {@code key}; 0 when there is none. */
    public int best(String name, String key) {
        return bests.getOrDefault(name, Map.of()).getOrDefault(key, 0);
    }

    /** Keeps {@code value} when it beats the player's best for {@code key}. */
    public void record(String name, String key, int value) {
        Map<String, Integer> mine = bests.computeIfAbsent(name, k -> new HashMap<>());
        if (value > mine.getOrDefault(key, 0)) {
            mine.put(key, value);
            setDirty();
        }
    }
}
