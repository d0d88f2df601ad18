package com.example.client;

import com.example.arcade.PhotoFrames;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Draws 128 x 128 pictures of map colour bytes (photo previews) in the GUI. Each key keeps one dynamic texture,
 * re-filled from the palette only when the bytes it shows change.
 */
public final class PhotoTextures {
    private PhotoTextures() {}

    private static final int N = PhotoFrames.N;

    private static final class Entry {
        final Identifier id;
        final DynamicTexture texture;
        byte[] shown;

        Entry(Identifier id, DynamicTexture texture) {
            this.id = id;
            this.texture = texture;
        }
    }

    private static final Map<String, Entry> CACHE = new HashMap<>();

    /** Draws {@code mapColors} (128 x 128 map colour bytes) as a {@code size} x {@code size} square at (x, y). */
    public static void draw(GuiGraphicsExtractor g, String key, byte[] mapColors, int x, int y, int size) {
        Entry e = CACHE.computeIfAbsent(key, PhotoTextures::create);
        if (e.shown != mapColors) {
            fill(e.texture, mapColors);
            e.shown = mapColors;
        }
        g.blit(RenderPipelines.GUI_TEXTURED, e.id, x, y, 0f, 0f, size, size, N, N, N, N, 0xFFFFFFFF);
    }

    private static Entry create(String key) {
        String path = "photo/" + key.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
        Identifier id = Identifier.fromNamespaceAndPath("minigamesarcade", path);
        DynamicTexture texture = new DynamicTexture(id::toString, N, N, true);
        Minecraft.getInstance().getTextureManager().register(id, texture);
        return new Entry(id, texture);
    }

    private static void fill(DynamicTexture texture, byte[] mapColors) {
        NativeImage image = texture.getPixels();
        if (image == null) return;
        for (int y = 0; y < N; y++) {
            for (int x = 0; x < N; x++) {
                int i = y * N + x;
                image.setPixel(x, y, i < mapColors.length ? PhotoFrames.argb(mapColors[i]) : 0);
            }
        }
        texture.upload();
    }
}
