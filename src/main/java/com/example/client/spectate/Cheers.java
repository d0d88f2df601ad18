/*
 * Keeps one static list of cheer bubbles shared by every screen. add() appends a bubble stamped
 * with the current time and one of three lanes, and plays a chime pitched by the cheer kind.
 * register() hooks each screen that implements Streamable once it is initialised, so that screen's
 * extract pass calls draw with its stream rectangle. draw drops expired bubbles and animates the
 * rest: they pop in, rise with an ease-out, sway sideways and fade during the last third of their
 * life.
 */
package com.example.client.spectate;

import com.example.arcade.ArcadeEconomy;
import com.example.client.ArcadeFrame;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Floating cheer bubbles drawn over streamable screens, each with a soft chime.
 */
public final class Cheers {
    private Cheers() {}

    /**
     * Lifetime of a bubble; draw removes bubbles older than this.
     */
    private static final long LIFE_MS = 2400;

    /** Bubble colors/labels per cheer kind. */
    private static final int[] COLORS = {
            0xFF5CFF7A, 0xFFFFE04A, 0xFFFF5FD2, 0xFFFF8A4A, 0xFF4DF3FF, 0xFFB98CFF
    };
    private static final float[] PITCH = { 1.2f, 1.5f, 1.8f, 0.8f, 1.35f, 1.6f };

    /**
     * floorMod wraps any kind, including negative ones, e.g. 7 → index 1 and -1 → index 5.
     */
    public static int color(int kind) { return COLORS[Math.floorMod(kind, COLORS.length)]; }
    public static String label(int kind) {
        // Label keys wrap by ArcadeEconomy.CHEER_KINDS, not by the length of COLORS.
        return Component.translatable("minigamesarcade.spectate.cheer." + Math.floorMod(kind, ArcadeEconomy.CHEER_KINDS))
                .getString();
    }
    static void chime(Minecraft mc, int kind) {
        mc.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.NOTE_BLOCK_CHIME.value(), PITCH[Math.floorMod(kind, PITCH.length)], 0.5f));
    }

    private record Bubble(int kind, String from, long born, int lane) {}

    private static final List<Bubble> BUBBLES = new ArrayList<>();
    /**
     * Cycles 0, 1, 2 through add(), so consecutive bubbles take neighbouring columns.
     */
    private static int nextLane;

    static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (screen instanceof Streamable st) {
                // A listener is attached to each new screen instance when it is initialised.
                ScreenEvents.afterExtract(screen).register((s, g, mx, my, t) ->
                        draw(g, client.font, st.streamRect()));
            }
        });
    }

    static void add(Minecraft mc, int kind, String from) {
        // At most 24 bubbles are kept; the oldest is dropped first.
        if (BUBBLES.size() >= 24) BUBBLES.remove(0);
        BUBBLES.add(new Bubble(kind, from, System.currentTimeMillis(), nextLane++ % 3));
        chime(mc, kind);
    }

    static void clear() { BUBBLES.clear(); }

    private static void draw(GuiGraphicsExtractor g, Font font, int[] rect) {
        if (BUBBLES.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Rise is 55% of the rectangle height, capped at 130 px; e.g. a height of 200 gives 110
        // and a height of 300 gives 130.
        float rise = Math.min(rect[3] * 0.55f, 130f);
        Iterator<Bubble> it = BUBBLES.iterator();
        while (it.hasNext()) {
            Bubble b = it.next();
            long age = now - b.born();
            // Expired bubbles are removed only here, so the list does not shrink while no
            // streamable screen is drawing.
            if (age > LIFE_MS) { it.remove(); continue; }
            float p = age / (float) LIFE_MS;
            float pop = Math.min(1f, age / 140f);                 // pop-in
            // E.g. p = 0.5 gives 1.5, clamped to 255; p = 0.9 gives 0.3, so 76.
            int alpha = (int) (255 * Math.min(1f, (1f - p) * 3f)); // fade over the last third
            // Nearly faded bubbles are skipped but stay in the list until LIFE_MS.
            if (alpha < 24) continue;
            String text = label(b.kind());
            int col = color(b.kind());
            float sway = (float) Math.sin(age / 260.0 + b.lane() * 2.1) * 3f;
            // Each lane sits 20 px further left of a point 22 px inside the right edge.
            float cx = rect[0] + rect[2] - 22 - b.lane() * 20 + sway;
            // Ease-out: halfway through its life, a bubble has covered 75% of the rise.
            float eased = 1f - (1f - p) * (1f - p);
            float cy = rect[1] + rect[3] - 30 - eased * rise;
            // Half the box width is the larger of half the label width and a quarter of the sender
            // width (the sender is drawn at half scale), grown by pop plus 4 px padding.
            float half = Math.max(font.width(text) * 0.5f, font.width(b.from()) * 0.25f) * pop + 4;
            int x0 = (int) (cx - half), x1 = (int) (cx + half), y0 = (int) cy - 3;
            g.fill(x0, y0, x1, y0 + 19, ArcadeFrame.withAlpha(0x0A0814, alpha * 3 / 4));
            g.outline(x0, y0, x1 - x0, 19, ArcadeFrame.withAlpha(col, alpha));
            ArcadeFrame.scaledText(g, font, text, cx, cy, pop, ArcadeFrame.withAlpha(col, alpha), false);
            ArcadeFrame.scaledText(g, font, b.from(), cx, cy + 10, 0.5f,
                    ArcadeFrame.withAlpha(0xFFFFFF, alpha * 3 / 4), false);
        }
    }

}
