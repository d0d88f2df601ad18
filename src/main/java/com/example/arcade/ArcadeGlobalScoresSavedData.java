package com.example.arcade;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The server-wide boards that leaderboard walls and the stats book read: one line per player
 * (their best) per board, kept for the whole server, for each world (dimension) and for today.
 * Every submitted score also reaches the player's bests ({@link ArcadePlayerBestsSavedData}).
 */
public class ArcadeGlobalScoresSavedData extends SavedData {
    /** Lines kept on each board: the deepest leaderboard wall shows 20 rows. */
    public static final int BOARD_SIZE = 20;
    /** Scopes of {@link #top(int, String, String)}. */
    public static final int SCOPE_SERVER = 0, SCOPE_WORLD = 1, SCOPE_DAILY = 2;

    private static final Codec<Map<String, List<ScoreEntry>>> BOARDS =
            Codec.unboundedMap(Codec.STRING, ScoreEntry.CODEC.listOf());
    private static final Codec<ArcadeGlobalScoresSavedData> CODEC = RecordCodecBuilder.create(i -> i.group(
            BOARDS.fieldOf("server").forGetter(d -> d.server),
            BOARDS.fieldOf("worlds").forGetter(d -> d.worlds),
            BOARDS.fieldOf("daily").forGetter(d -> d.daily),
            Codec.LONG.fieldOf("day").forGetter(d -> d.day)
    ).apply(i, ArcadeGlobalScoresSavedData::new));

    public static final SavedDataType<ArcadeGlobalScoresSavedData> TYPE = new SavedDataType<>(
            "minigamesarcade_global_scores", ArcadeGlobalScoresSavedData::new, CODEC, null);

    /** Bumped on every change, so that leaderboards can tell when to refresh. */
    private static int version;

    private final Map<String, List<ScoreEntry>> server = new HashMap<>();
    /** Keyed by {@code dimensionId + "|" + board}. */
    private final Map<String, List<ScoreEntry>> worlds = new HashMap<>();
    /** Today's boards; cleared when the day turns. */
    private final Map<String, List<ScoreEntry>> daily = new HashMap<>();
    private long day = ArcadeDailySavedData.today();

    public ArcadeGlobalScoresSavedData() {}

    private ArcadeGlobalScoresSavedData(Map<String, List<ScoreEntry>> server, Map<String, List<ScoreEntry>> worlds,
                                        Map<String, List<ScoreEntry>> daily, long day) {
        server.forEach((k, v) -> this.server.put(k, new ArrayList<>(v)));
        worlds.forEach((k, v) -> this.worlds.put(k, new ArrayList<>(v)));
        daily.forEach((k, v) -> this.daily.put(k, new ArrayList<>(v)));
        this.day = day;
    }

    public static ArcadeGlobalScoresSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** The change counter: it moves whenever any board changes. */
    public static int version() {
        return version;
    }

    /** Records a score on the server, world and daily boards and in the player's bests. */
    public void submit(String board, String name, int score, ServerLevel level) {
        if (score <= 0) return;
        rollDay();
        String dim = level.dimension().identifier().toString();
        boolean changed = ScoreEntry.insertBest(server.computeIfAbsent(board, k -> new ArrayList<>()), name, score, BOARD_SIZE) >= 0;
        changed |= ScoreEntry.insertBest(worlds.computeIfAbsent(dim + "|" + board, k -> new ArrayList<>()), name, score, BOARD_SIZE) >= 0;
        changed |= ScoreEntry.insertBest(daily.computeIfAbsent(board, k -> new ArrayList<>()), name, score, BOARD_SIZE) >= 0;
        if (changed) {
            version++;
            setDirty();
        }
        ArcadePlayerBestsSavedData.get(level.getServer()).record(name, board, score);
    }

    /** The server-wide board, best first. */
    public List<ScoreEntry> top(String board) {
        return List.copyOf(server.getOrDefault(board, List.of()));
    }

    /** A board by scope: 0 the server, 1 the world {@code dimensionId}, 2 today. */
    public List<ScoreEntry> top(int scope, String board, String dimensionId) {
        return switch (scope) {
            case SCOPE_WORLD -> List.copyOf(worlds.getOrDefault(dimensionId + "|" + board, List.of()));
            case SCOPE_DAILY -> {
                rollDay();
                yield List.copyOf(daily.getOrDefault(board, List.of()));
            }
            default -> top(board);
        };
    }

    private void rollDay() {
        long today = ArcadeDailySavedData.today();
        if (today != day) {
            day = today;
            daily.clear();
            version++;
            setDirty();
        }
    }
}
