package com.example.arcade;

import com.example.MiniGamesArcade;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The Dance Dash song list, read once from the mod's data files:
 * {@code data/minigamesarcade/dance/songs.json} names the songs in menu order, and each song is
 * {@code data/minigamesarcade/dance/<id>.json} (see {@link DanceChart}).
 */
public final class DanceSongs {

    private static final String DIR = "/data/minigamesarcade/dance/";

    /** A loaded song and the JSON text it came from (sent to the client as is). */
    public record Entry(DanceChart.Song song, String json) {}

    private static final Map<String, Entry> SONGS = new LinkedHashMap<>();

    private DanceSongs() {}

    /** Loads the songs; a file that is missing or broken is logged and left out. */
    public static void register() {
        SONGS.clear();
        String index = read("songs.json");
        if (index == null) {
            MiniGamesArcade.LOGGER.warn("Dance Dash: no song list at {}songs.json", DIR);
            return;
        }
        for (JsonElement e : JsonParser.parseString(index).getAsJsonArray()) {
            String id = e.getAsString();
            String json = read(id + ".json");
            if (json == null) {
                MiniGamesArcade.LOGGER.warn("Dance Dash: song {} has no file", id);
                continue;
            }
            try {
                DanceChart.Song song = DanceChart.parse(json);
                SONGS.put(song.id(), new Entry(song, json));
            } catch (RuntimeException ex) {
                MiniGamesArcade.LOGGER.warn("Dance Dash: song {} is broken: {}", id, ex.getMessage());
            }
        }
    }

    @Nullable
    private static String read(String name) {
        try (InputStream in = DanceSongs.class.getResourceAsStream(DIR + name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return null;
        }
    }

    /** Every song, in menu order. */
    public static List<Entry> all() {
        return new ArrayList<>(SONGS.values());
    }

    @Nullable
    public static Entry get(String id) {
        return SONGS.get(id);
    }

    /** The machine score board of one song's chart, e.g. {@code dance_dash/warm_up/hard}. */
    public static String boardKey(String songId, DanceChart.Difficulty difficulty) {
        return ArcadeEconomy.DDR_ID + "/" + songId + "/" + difficulty.key();
    }
}
