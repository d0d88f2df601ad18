package com.example.arcade;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The machines' own top-5 boards in one level, one board per machine position and board id
 * (a game id, or a machine's board such as {@code "pinball"}).
 */
public class ArcadeScoresSavedData extends SavedData {
    private static final Codec<ArcadeScoresSavedData> CODEC =
            Codec.unboundedMap(Codec.STRING, ScoreEntry.CODEC.listOf())
                    .xmap(ArcadeScoresSavedData::new, d -> d.boards);

    public static final SavedDataType<ArcadeScoresSavedData> TYPE = new SavedDataType<>(
            "minigamesarcade_scores", ArcadeScoresSavedData::new, CODEC, null);

    private final Map<String, List<ScoreEntry>> boards = new HashMap<>();

    public ArcadeScoresSavedData() {}

    private ArcadeScoresSavedData(Map<String, List<ScoreEntry>> saved) {
        saved.forEach((k, v) -> boards.put(k, new ArrayList<>(v)));
    }

    public static ArcadeScoresSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    private static String key(BlockPos pos, String board) {
        return pos.asLong() + "/" + board;
    }

    /** The machine's board, best first; empty when nobody has scored there. */
    public List<ScoreEntry> top(BlockPos pos, String board) {
        return List.copyOf(boards.getOrDefault(key(pos, board), List.of()));
    }

    /** Adds a run's score to the machine's board. @return the rank, -1 when not placed */
    public int submit(BlockPos pos, String board, String name, int score) {
        int rank = ScoreEntry.insert(boards.computeIfAbsent(key(pos, board), k -> new ArrayList<>()),
                name, score, ScoreEntry.BOARD_SIZE);
        if (rank >= 0) setDirty();
        return rank;
    }

    /** Like {@link #submit}, but a name holds one line, its best (e.g. match wins). */
    public int submitBest(BlockPos pos, String board, String name, int score) {
        int rank = ScoreEntry.insertBest(boards.computeIfAbsent(key(pos, board), k -> new ArrayList<>()),
                name, score, ScoreEntry.BOARD_SIZE);
        if (rank >= 0) setDirty();
        return rank;
    }
}
