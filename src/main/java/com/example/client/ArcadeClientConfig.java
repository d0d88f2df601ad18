/*
 * Keeps the client's arcade options in mutable static fields and persists them as a Java
 * Properties file in the Fabric config directory. load fills every field from that file, using a
 * default for each missing key, clamping numbers into fixed ranges and falling back to the default
 * when a number does not parse. It then calls save, which writes every field back under the same
 * keys, so the file is normalized after each load. I/O failures are only logged, so the fields
 * always hold usable values.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Client-side arcade options, stored as a Properties file in the config dir
 * ({@code minigamesarcade-client.properties}).
 */
public final class ArcadeClientConfig {

    public static boolean attractMode = true;

    /** Attract distance in blocks (4-128). */
    public static int attractDistance = 32;

    /** Dance timing offset in milliseconds (-400 to 400). */
    public static int danceOffsetMs = 0;

    /** Dance speed (1.0 to 5.0). */
    public static double danceSpeed = 2.0;

    /**
     * Ambient music options: volume 0..1, range 4-16, at most 1-4 sources,
     * and the lower-cased sound category name ({@code records} by default).
     */
    public static boolean ambientMusic = ArcadeEconomy.AMBIENT_ENABLED;
    public static float ambientVolume = ArcadeEconomy.AMBIENT_VOLUME;
    public static int ambientRange = ArcadeEconomy.AMBIENT_RANGE;
    public static int ambientMaxSources = ArcadeEconomy.AMBIENT_MAX_SOURCES;
    public static String ambientCategory = ArcadeEconomy.AMBIENT_CATEGORY;
    public static boolean ambientDuckScreens = true;

    public static boolean escQuitsSessions = true;

    // Per-category client volume faders. All 0..1, default 1.0.
    public static float arcadeVolume = 1f;
    public static float musicVolume = 1f;
    public static float sfxVolume = 1f;
    public static float attractVolume = 1f;

    public static boolean muteAllMachines = false;

    /** Disco quality: 0=off, 1=low, 2=high. */
    public static int discoQuality = 2;

    public static boolean discoBeams = true;

    private ArcadeClientConfig() {}

    /**
     * If the file is absent or unreadable, props stays empty, every lookup returns its default,
     * and save then writes those defaults out. Clamped values are also written back, so
     * attract_distance=200 becomes 128 on disk.
     */
    public static void load() {
        Path file = FabricLoader.getInstance().getConfigDir()
                .resolve("minigamesarcade-client.properties");
        Properties props = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(reader);
            } catch (IOException e) {
                MiniGamesArcadeClient.LOGGER.warn("Couldn't read {}", file, e);
            }
        }
        // Boolean.parseBoolean accepts only "true" in any letter case; "yes" or "1" give false, so
        // a mistyped value turns the option off rather than leaving the default.
        attractMode = Boolean.parseBoolean(props.getProperty("attract_mode", "true").trim());
        try {
            // Out-of-range numbers are clamped rather than rejected: "200" becomes min(128, 200) =
            // 128, and "1" becomes max(4, 1) = 4. Text such as "far" throws NumberFormatException
            // and resets the field to 32.
            attractDistance = Math.max(4, Math.min(128,
                    Integer.parseInt(props.getProperty("attract_distance", "32").trim())));
        } catch (NumberFormatException ignored) {
            attractDistance = 32;
        }
        try {
            danceOffsetMs = Math.max(-400, Math.min(400,
                    Integer.parseInt(props.getProperty("dance_offset_ms", "0").trim())));
        } catch (NumberFormatException ignored) {
            danceOffsetMs = 0;
        }
        try {
            danceSpeed = Math.max(1.0, Math.min(5.0,
                    Double.parseDouble(props.getProperty("dance_speed", "2.0").trim())));
        } catch (NumberFormatException ignored) {
            danceSpeed = 2.0;
        }
        // The ambient defaults come from ArcadeEconomy both here and in each catch block, so the
        // fallback for a missing key and for a bad number is the same value.
        ambientMusic = Boolean.parseBoolean(
                props.getProperty("ambient_music", String.valueOf(ArcadeEconomy.AMBIENT_ENABLED)).trim());
        try {
            ambientVolume = Math.max(0f, Math.min(1f, Float.parseFloat(
                    props.getProperty("ambient_volume", String.valueOf(ArcadeEconomy.AMBIENT_VOLUME)).trim())));
        } catch (NumberFormatException ignored) {
            ambientVolume = ArcadeEconomy.AMBIENT_VOLUME;
        }
        try {
            ambientRange = Math.max(4, Math.min(16, Integer.parseInt(
                    props.getProperty("ambient_range", String.valueOf(ArcadeEconomy.AMBIENT_RANGE)).trim())));
        } catch (NumberFormatException ignored) {
            ambientRange = ArcadeEconomy.AMBIENT_RANGE;
        }
        try {
            ambientMaxSources = Math.max(1, Math.min(4, Integer.parseInt(
                    props.getProperty("ambient_max_sources", String.valueOf(ArcadeEconomy.AMBIENT_MAX_SOURCES)).trim())));
        } catch (NumberFormatException ignored) {
            ambientMaxSources = ArcadeEconomy.AMBIENT_MAX_SOURCES;
        }
        // Locale.ROOT keeps lower-casing independent of the user's locale, so a value like
        // "RECORDS" always becomes "records".
        ambientCategory = props.getProperty("ambient_category", ArcadeEconomy.AMBIENT_CATEGORY).trim().toLowerCase(Locale.ROOT);
        ambientDuckScreens = Boolean.parseBoolean(
                props.getProperty("ambient_duck_screens", "true").trim());
        escQuitsSessions = Boolean.parseBoolean(
                props.getProperty("esc_quits_sessions", "true").trim());
        // The four faders share one helper, so they get the same 0..1 range and the same 1.0
        // fallback.
        arcadeVolume = unit(props, "arcade_volume");
        musicVolume = unit(props, "arcade_music_volume");
        sfxVolume = unit(props, "arcade_sfx_volume");
        attractVolume = unit(props, "arcade_attract_volume");
        muteAllMachines = Boolean.parseBoolean(
                props.getProperty("mute_all_machines", "false").trim());
        // Words and digits are both accepted after trimming and lower-casing: "LOW " maps to 1,
        // and "false" maps to 0. Any unrecognised text, including "2" or a typo, falls to 2.
        discoQuality = switch (props.getProperty("disco_quality", "high")
                .trim().toLowerCase(Locale.ROOT)) {
            case "off", "0", "false" -> 0;
            case "low", "1" -> 1;
            default -> 2;
        };
        discoBeams = Boolean.parseBoolean(
                props.getProperty("disco_beams", "true").trim());
        // Write back so the file always lists every option with its current value.
        save();
    }

    /**
     * Parses the key with a default of "1.0", then clamps it: "1.5" gives 1, "-0.2" gives 0, and
     * unparsable text gives 1.
     */
    private static float unit(Properties props, String key) {
        try {
            return Math.max(0f, Math.min(1f,
                    Float.parseFloat(props.getProperty(key, "1.0").trim())));
        } catch (NumberFormatException e) {
            return 1f;
        }
    }

    /** Writes the current values back to disk. */
    public static void save() {
        // This must resolve the same file name as load, or load would read one file while save
        // writes another.
        Path file = FabricLoader.getInstance().getConfigDir()
                .resolve("minigamesarcade-client.properties");
        Properties props = new Properties();
        props.setProperty("attract_mode", String.valueOf(attractMode));
        props.setProperty("attract_distance", String.valueOf(attractDistance));
        props.setProperty("dance_offset_ms", String.valueOf(danceOffsetMs));
        props.setProperty("dance_speed", String.valueOf(danceSpeed));
        props.setProperty("ambient_music", String.valueOf(ambientMusic));
        props.setProperty("ambient_volume", String.valueOf(ambientVolume));
        props.setProperty("ambient_range", String.valueOf(ambientRange));
        props.setProperty("ambient_max_sources", String.valueOf(ambientMaxSources));
        props.setProperty("ambient_category", ambientCategory);
        props.setProperty("ambient_duck_screens", String.valueOf(ambientDuckScreens));
        props.setProperty("esc_quits_sessions", String.valueOf(escQuitsSessions));
        props.setProperty("arcade_volume", String.valueOf(arcadeVolume));
        props.setProperty("arcade_music_volume", String.valueOf(musicVolume));
        props.setProperty("arcade_sfx_volume", String.valueOf(sfxVolume));
        props.setProperty("arcade_attract_volume", String.valueOf(attractVolume));
        props.setProperty("mute_all_machines", String.valueOf(muteAllMachines));
        // Writes the word form that load's switch parses back to the same number, so the value
        // survives a round trip. Any value at or below 0 is saved as "off", and any value above 1
        // is saved as "high".
        props.setProperty("disco_quality", discoQuality <= 0 ? "off"
                : discoQuality == 1 ? "low" : "high");
        props.setProperty("disco_beams", String.valueOf(discoBeams));
        try {
            // The config directory may not exist yet, and newBufferedWriter would fail without it.
            // createDirectories does nothing if the directory is already there.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                // The writer replaces the whole file. Properties.store also adds the comment line
                // and a timestamp line, and it escapes special characters.
                props.store(writer, "Beans' Arcade client options");
            }
        } catch (IOException e) {
            // On a write failure, the in-memory values stay in effect for this session but are not
            // persisted.
            MiniGamesArcadeClient.LOGGER.warn("Couldn't write {}", file, e);
        }
    }
}
