package com.example.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Garden Defense's art: the sprite atlas (32 x 32 cells, 16 columns; rows of mobs, mob walk frames, mob hit
 * flashes, defenders, defender frames, defender flashes, cards and icons, effects, and the crack stages) and
 * the 300 x 180 lawn backdrop.
 *
 * <p>The art is a blank placeholder: the textures are registered blank at the sizes the screen draws them with,
 * under the ids it uses, so the game draws its shapes and text over nothing.
 */
public final class GardenArt {
    /** Atlas width in pixels (16 cells). */
    public static final int ATLAS_W = 512;
    /** Atlas rows: 0-2 mobs, 3-5 defenders, 6 cards and icons, 7 effects, 8 crack stages. */
    public static final int ATLAS_ROWS = 9;
    /** The lawn backdrop's size (the screen's virtual size). */
    public static final int LAWN_W = 300, LAWN_H = 180;

    private static final Identifier ATLAS = id("garden/atlas");
    private static final Identifier LAWN = id("garden/lawn");

    private static boolean built;

    private GardenArt() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    /** Registers the blank textures once. */
    private static void ensure() {
        if (built) return;
        built = true;
        register(ATLAS, ATLAS_W, atlasH());
        register(LAWN, LAWN_W, LAWN_H);
    }

    private static void register(Identifier id, int w, int h) {
        DynamicTexture texture = new DynamicTexture(id::toString, w, h, true);
        texture.upload();
        Minecraft.getInstance().getTextureManager().register(id, texture);
    }

    /** The sprite atlas texture. */
    public static Identifier atlas() {
        ensure();
        return ATLAS;
    }

    /** The atlas height in pixels. */
    public static int atlasH() {
        return ATLAS_ROWS * 32;
    }

    /** The lawn backdrop texture (300 x 180). */
    public static Identifier lawn() {
        ensure();
        return LAWN;
    }

    /** True when the atlas holds the crack stages row (row 8), drawn over damaged block-like defenders. */
    public static boolean cracks() {
        return atlasH() >= ATLAS_ROWS * 32;
    }
}
