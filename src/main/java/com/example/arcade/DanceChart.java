package com.example.arcade;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A Dance Dash song and its step charts, read from the song's JSON file. The same JSON text
 * goes to the client when a run starts, so both sides judge against the same notes.
 *
 * <p>The file: {@code id, title, artist, bpm, offsetMs, lengthMs} and {@code charts} with one
 * object per difficulty key ({@code easy, normal, hard}): {@code level} and {@code notes}, a
 * list of {@code [beat, lane]} pairs (lanes 0 left, 1 down, 2 up, 3 right; beats may be
 * fractional).
 */
public final class DanceChart {

    private DanceChart() {}

    /** The three charts a song can have. */
    public enum Difficulty {
        EASY, NORMAL, HARD;

        /** Lower-case name: the JSON key and the lang key suffix. */
        public String key() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        /** The difficulty at {@code index}, clamped to the known ones. */
        public static Difficulty byIndex(int index) {
            Difficulty[] all = values();
            return all[Math.max(0, Math.min(all.length - 1, index))];
        }
    }

    /** One arrow: when it reaches the judge line (ms from the song's start) and its lane. */
    public record Note(int timeMs, int lane) {}

    /** One difficulty's chart: its level (1-10) and its notes, in time order (then lane). */
    public record Chart(int level, List<Note> notes) {

        public int size() {
            return notes.size();
        }
    }

    /** A song: its title, tempo, length and up to one chart per difficulty. */
    public record Song(String id, String title, String artist, double bpm, int lengthMs,
                       Map<Difficulty, Chart> charts) {

        /** One beat in milliseconds. */
        public double beatMs() {
            return 60000.0 / bpm;
        }

        @Nullable
        public Chart chart(Difficulty difficulty) {
            return charts.get(difficulty);
        }
    }

    /** Reads a song from its JSON text. */
    public static Song parse(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        String id = o.get("id").getAsString();
        double bpm = o.get("bpm").getAsDouble();
        if (bpm <= 0) {
            throw new IllegalArgumentException("song " + id + " has no tempo");
        }
        double beatMs = 60000.0 / bpm;
        double offsetMs = o.has("offsetMs") ? o.get("offsetMs").getAsDouble() : 0;
        Map<Difficulty, Chart> charts = new EnumMap<>(Difficulty.class);
        JsonObject cs = o.getAsJsonObject("charts");
        for (Difficulty d : Difficulty.values()) {
            if (cs == null || !cs.has(d.key())) {
                continue;
            }
            JsonObject c = cs.getAsJsonObject(d.key());
            List<Note> notes = new ArrayList<>();
            for (JsonElement e : c.getAsJsonArray("notes")) {
                JsonArray n = e.getAsJsonArray();
                int lane = n.get(1).getAsInt();
                if (lane < 0 || lane > 3) {
                    throw new IllegalArgumentException("song " + id + " has a note in lane " + lane);
                }
                notes.add(new Note((int) Math.round(offsetMs + n.get(0).getAsDouble() * beatMs), lane));
            }
            notes.sort(Comparator.comparingInt(Note::timeMs).thenComparingInt(Note::lane));
            charts.put(d, new Chart(c.get("level").getAsInt(), List.copyOf(notes)));
        }
        return new Song(id, o.get("title").getAsString(), o.get("artist").getAsString(), bpm,
                o.get("lengthMs").getAsInt(), charts);
    }
}
