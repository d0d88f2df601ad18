/*
 * Parses block_slayer/levels.txt into a list of levels, cached after the first all() call. Header
 * lines set the name, default wall character, floor and ceiling flats, light and par. A line that
 * is exactly "map" then collects raw rows until a line that is exactly "end". Header values are
 * not reset between levels, so each one carries over to later levels until it is set again. Map
 * characters become wall texture indices through wallTexture.
 */
package com.example.client.slayer;

import com.example.MiniGamesArcade;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class SlayerLevel {
    /** Character written in a level → index into the wall texture cells. */
    private static final String WALL_CHARS = "BKCTO.....?MRSGLFN";

    public final String name;
    public final int w, h;
    public final char[][] map;
    public final int defaultWall, floorFlat, ceilFlat;
    public final float light;
    public final int par;

    private SlayerLevel(String name, char[][] map, char wall, int floor, int ceil,
                        float light, int par) {
        this.name = name;
        this.map = map;
        this.h = map.length;
        // Width comes from the first row only. A map with no rows throws here, which ends loading.
        this.w = map[0].length;
        // A wall character missing from the table falls back to texture 0.
        this.defaultWall = wallTexture(wall, 0);
        this.floorFlat = floor;
        this.ceilFlat = ceil;
        this.light = light;
        this.par = par;
    }

    /** Wall texture index for a level character. */
    public static int wallTexture(char c, int def) {
        int i = WALL_CHARS.indexOf(c);
        return (i < 0 || c == '.' || c == '?') ? def : i;
    }

    public static boolean isWallChar(char c) {
        // '#', '=' and 'X' count as walls even though they have no texture index; '.', '?' and
        // characters outside the table do not.
        return c == '#' || c == '=' || c == 'X' || wallTexture(c, -1) >= 0 && c != '.' && c != '?';
    }

    private static List<SlayerLevel> cache;

    public static List<SlayerLevel> all() {
        // Loaded once; an empty or partial result from a failed read stays cached.
        if (cache == null) cache = load();
        return cache;
    }

    private static List<SlayerLevel> load() {
        List<SlayerLevel> out = new ArrayList<>();
        Identifier id = Identifier.fromNamespaceAndPath("minigamesarcade", "block_slayer/levels.txt");
        try (BufferedReader r = Minecraft.getInstance().getResourceManager().openAsReader(id)) {
            String line, name = "?";
            char wall = 'B';
            int floor = 0, ceil = 0;
            float light = 1f;
            int par = 90;
            List<String> rows = null;
            while ((line = r.readLine()) != null) {
                // While collecting rows, every line, including blank and '#' lines, becomes a map
                // row until the exact line "end".
                if (rows != null) { // collecting map rows
                    if (line.equals("end")) {
                        char[][] m = new char[rows.size()][];
                        for (int i = 0; i < rows.size(); i++) m[i] = rows.get(i).toCharArray();
                        out.add(new SlayerLevel(name, m, wall, floor, ceil, light, par));
                        rows = null;
                    } else rows.add(line);
                    continue;
                }
                if (line.startsWith("#") || line.isBlank()) continue;
                // The value is the trimmed text after the first space, e.g. "light 0.6" → "0.6". A
                // bad number or an empty "wall" value throws and stops loading.
                String val = line.indexOf(' ') > 0 ? line.substring(line.indexOf(' ') + 1).trim() : "";
                if (line.startsWith("level ")) name = val;
                else if (line.startsWith("wall ")) wall = val.charAt(0);
                else if (line.startsWith("floor ")) floor = Integer.parseInt(val);
                else if (line.startsWith("ceil ")) ceil = Integer.parseInt(val);
                else if (line.startsWith("light ")) light = Float.parseFloat(val);
                else if (line.startsWith("par ")) par = Integer.parseInt(val);
                else if (line.equals("map")) rows = new ArrayList<>();
            }
        } catch (Exception e) {
            // Levels finished before the error are kept, and a map with no "end" before the file
            // ends is dropped.
            MiniGamesArcade.LOGGER.error("BLOCK SLAYER: couldn't read levels", e);
        }
        return out;
    }
}
