package com.example.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * The pinball table's art: the playfield backdrop, the neon overlay over its walls, a soft glow
 * and a sprite atlas (lamps, arrows, bumper caps, ores, the ball), drawn in table units.
 *
 * <p>The art is a blank placeholder: {@link #ensure} registers blank textures of the right
 * sizes under the ids the drawing uses, so the table draws its shapes over nothing.
 */
public final class PinballArt {
    /** Playfield size in table units (and texture pixels). */
    public static final int TABLE_W = 220;
    public static final int TABLE_H = 415;
    /** Atlas size in pixels. */
    public static final int ATLAS_W = 128;
    public static final int ATLAS_H = 64;
    /** Glow texture size in pixels. */
    private static final int GLOW = 32;

    // Sprite rectangles in the atlas: {u, v, width, height}.
    public static final int[] LAMP = {0, 0, 16, 16};
    public static final int[] ARROW = {16, 0, 16, 16};
    public static final int[] RING = {32, 0, 32, 32};
    public static final int[] CREEPER = {64, 0, 32, 32};
    public static final int[] CREEPER_HOT = {96, 0, 32, 32};
    public static final int[] SHADOW = {0, 16, 16, 16};
    public static final int[] BALL = {16, 16, 16, 16};
    /** Three ore cells side by side from u, then the knocked-down target at u + 48. */
    public static final int[] ORE = {0, 32, 16, 16};

    private static final Identifier ATLAS = id("pinball/sprites");
    private static final Identifier PLAYFIELD = id("pinball/playfield");
    private static final Identifier OVERLAY = id("pinball/overlay");
    private static final Identifier GLOW_TEX = id("pinball/glow");

    private static boolean built;

    private PinballArt() {
    }

    /** Builds the art textures once (the same for every table). */
    public static void ensure(PinballTable table) {
        if (built) {
            return;
        }
        built = true;
        register(ATLAS, ATLAS_W, ATLAS_H);
        register(PLAYFIELD, TABLE_W, TABLE_H);
        register(OVERLAY, TABLE_W, TABLE_H);
        register(GLOW_TEX, GLOW, GLOW);
    }

    private static void register(Identifier id, int w, int h) {
        DynamicTexture texture = new DynamicTexture(id::toString, w, h, true);
        texture.upload();
        Minecraft.getInstance().getTextureManager().register(id, texture);
    }

    /** A soft round glow of radius {@code r} around (x, y) in {@code rgb} at {@code alpha} (0..255). */
    public static void glow(GuiGraphicsExtractor g, float x, float y, float r, int rgb, int alpha) {
        int a = Math.max(0, Math.min(255, alpha));
        if (r <= 0f || a == 0) {
            return;
        }
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(2f * r / GLOW, 2f * r / GLOW);
        g.blit(RenderPipelines.GUI_TEXTURED, GLOW_TEX, -GLOW / 2, -GLOW / 2, 0f, 0f,
                GLOW, GLOW, GLOW, GLOW, a << 24 | (rgb & 0xFFFFFF));
        g.pose().popMatrix();
    }

    /** The sprite {@code rect} centred on (x, y), its longer side {@code size} units, tinted ARGB. */
    public static void sprite(GuiGraphicsExtractor g, int[] rect, float x, float y, float size, int tint) {
        sprite(g, rect, rect[0], x, y, size, tint);
    }

    /** As {@link #sprite(GuiGraphicsExtractor, int[], float, float, float, int)}, from column {@code u} of the atlas. */
    public static void sprite(GuiGraphicsExtractor g, int[] rect, int u, float x, float y, float size, int tint) {
        int w = rect[2];
        int h = rect[3];
        if (size <= 0f || (tint >>> 24) == 0) {
            return;
        }
        float s = size / Math.max(w, h);
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(s, s);
        g.blit(RenderPipelines.GUI_TEXTURED, ATLAS, -w / 2, -h / 2, u, rect[1], w, h, ATLAS_W, ATLAS_H, tint);
        g.pose().popMatrix();
    }

    /** The playfield backdrop over the whole table. */
    public static void drawPlayfield(GuiGraphicsExtractor g) {
        g.blit(RenderPipelines.GUI_TEXTURED, PLAYFIELD, 0, 0, 0f, 0f, TABLE_W, TABLE_H, TABLE_W, TABLE_H, -1);
    }

    /** The neon wall overlay over the whole table at {@code alpha} (0..255). */
    public static void drawOverlay(GuiGraphicsExtractor g, int alpha) {
        int a = Math.max(0, Math.min(255, alpha));
        g.blit(RenderPipelines.GUI_TEXTURED, OVERLAY, 0, 0, 0f, 0f, TABLE_W, TABLE_H, TABLE_W, TABLE_H,
                a << 24 | 0xFFFFFF);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }
}
