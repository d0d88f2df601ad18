/*
 * Loads five PNG sheets from the mod's resources and slices each into fixed-size cells, each cell
 * a flat row-major array of pixel ints as NativeImage.getPixel returns them. The first get() call
 * does all the loading through the client's resource manager, and later calls reuse that one
 * instance. read turns a sheet into a width, height and pixel array, and cut splits it into a grid
 * of cells numbered row by row.
 */
package com.example.client.slayer;

import com.example.MiniGamesArcade;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/** Sprite and texture sheets, cut into tile grids for the renderer. */
public final class SlayerArt {
    /**
     * Cell sizes in pixels for each sheet; the constructor passes them to cut.
     */
    public static final int TEX  = 32;
    public static final int CELL = 64;
    public static final int WEAPON_W = 128, WEAPON_H = 96;
    public static final int FACE_W = 24, FACE_H = 30;

    /** Wall texture tiles, flat texture tiles, entity sprite cells, viewmodel cells. */
    public final int[][] walls, flats, sprites, weapons;
    /** Hero face cells. */
    public final int[][] faces;

    /**
     * Built lazily by get(), so nothing is read until the art is first needed.
     */
    private static SlayerArt inst;

    public static SlayerArt get() {
        if (inst == null) inst = new SlayerArt();
        return inst;
    }

    private SlayerArt() {
        walls   = cut(read("walls"),   TEX, TEX);
        flats   = cut(read("flats"),   TEX, TEX);
        sprites = cut(read("sprites"), CELL, CELL);
        weapons = cut(read("weapons"), WEAPON_W, WEAPON_H);
        faces   = cut(read("faces"),   FACE_W, FACE_H);
    }

    private record Sheet(int w, int h, int[] px) {}

    private static Sheet read(String name) {
        Identifier id = Identifier.fromNamespaceAndPath("minigamesarcade",
                "textures/gui/block_slayer/" + name + ".png");
        // On any failure the sheet becomes TEX×TEX of zero pixels, so cut still returns at least
        // one cell instead of failing.
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(id);
             NativeImage img = NativeImage.read(in)) {
            int w = img.getWidth(), h = img.getHeight();
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    px[y * w + x] = img.getPixel(x, y);
            return new Sheet(w, h, px);
        } catch (Exception e) {
            MiniGamesArcade.LOGGER.error("BLOCK SLAYER: missing art {}", id, e);
            return new Sheet(TEX, TEX, new int[TEX * TEX]);
        }
    }

    /** Slice a sheet into an array of cw*ch pixel arrays, row-major. */
    private static int[][] cut(Sheet s, int cw, int ch) {
        // Partial cells at the right or bottom edge are dropped; e.g. a 256×192 weapons sheet
        // gives 2×2 = 4 cells with index r*cols+c. Math.max(1, …) keeps at least one cell for
        // undersized sheets: the 32×32 fallback cut at 128×96 gives one cell whose top-left 32×32
        // is copied and the rest stays zero.
        int cols = Math.max(1, s.w / cw), rows = Math.max(1, s.h / ch);
        int[][] out = new int[cols * rows][cw * ch];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                int[] cell = out[r * cols + c];
                // A sheet smaller than one cell only fills the part it covers.
                for (int y = 0; y < ch && r * ch + y < s.h; y++) {
                    System.arraycopy(s.px, (r * ch + y) * s.w + c * cw, cell, y * cw,
                            Math.min(cw, s.w - c * cw));
                }
            }
        return out;
    }
}
