/*
 * Shows the Ender eight ball's answer on the HUD. The reveal packet handler stores the answer, its
 * tone and a start time in static fields. Each frame the HUD callback measures the elapsed time
 * and draws the window, the rising die and the wrapped answer text, each with its own eased
 * progress. The callback clears the answer once the hold and fade are over, so a later reveal
 * starts fresh and a new packet restarts the timeline.
 */
package com.example.client.prize;

import com.example.prize.EnderEightBallItem;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The eight ball reveal: on the reveal packet a window opens on the HUD, the
 * die rises into it carrying the answer, and after a hold everything fades out.
 */
public final class EightBallHud {
    private static final Identifier WINDOW = Identifier.fromNamespaceAndPath("minigamesarcade",
            "textures/gui/eight_ball_window.png");
    private static final Identifier DIE = Identifier.fromNamespaceAndPath("minigamesarcade",
            "textures/gui/eight_ball_die.png");

    /** UV size of both sprites. */
    private static final int TEX = 128;

    /** Timeline (ms): window opens, die rises, hold, then fade. */
    private static final long OPEN_MS = 350, RISE_MS = 1100, HOLD_MS = 4200, FADE_MS = 600;

    /** Die tint per answer tone. */
    private static final int[] DIE_TINT = {0xFFFFFFFF, 0xFFB8FFD0, 0xFFFFC0C8, 0xFFB0FFF6};
    /** Answer text colour per tone. */
    private static final int[] TEXT = {0xFFF2F4FF, 0xFFD8FFE4, 0xFFFFE0E4, 0xFFDAFFFA};

    /**
     * Null means nothing is shown. The receiver sets it and the HUD callback clears it when the
     * timeline ends.
     */
    private static @Nullable Component answer;
    /**
     * An index into DIE_TINT and TEXT. It is already wrapped into range.
     */
    private static int tone;
    /**
     * All animation timing is measured from this reveal time.
     */
    private static long startMs;

    private EightBallHud() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(EnderEightBallItem.RevealPayload.TYPE, (payload, context) -> {
            // The fields are written inside execute on the client, the same thread that draws the
            // HUD.
            context.client().execute(() -> {
                answer = payload.answer();
                // floorMod wraps any tone into 0..3, negatives included. For example, -1 becomes 3
                // and 5 becomes 1.
                tone = Math.floorMod(payload.tone(), DIE_TINT.length);
                startMs = Util.getMillis();
            });
        });
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("minigamesarcade", "eight_ball_reveal"),
                EightBallHud::hud);
    }

    /**
     * Each phase is a clamped fraction of elapsed time, so the frame rate never changes the
     * timeline.
     */
    private static void hud(GuiGraphicsExtractor g, DeltaTracker tick) {
        Minecraft mc = Minecraft.getInstance();
        if (answer == null || mc.player == null) {
            return;
        }
        long age = Util.getMillis() - startMs;
        // The whole show lasts 4800 ms. After that the answer is cleared, and later frames return
        // at the null check.
        if (age > HOLD_MS + FADE_MS) {
            answer = null;
            return;
        }
        // HOLD_MS counts from the reveal, not from the end of the rise. At age 4500 the fade is 1
        // - 300/600 = 0.5.
        float fade = age > HOLD_MS ? 1f - (age - HOLD_MS) / (float) FADE_MS : 1f;
        float open = ease(Mth.clamp(age / (float) OPEN_MS, 0f, 1f));
        // The size is 42% of GUI height, capped at 132. A GUI height of 240 gives 100.
        int size = (int) Math.min(132f, g.guiHeight() * 0.42f);
        float cx = g.guiWidth() / 2f;
        float cy = g.guiHeight() * 0.36f;
        // The window grows from 55% to 100% of size as it opens.
        float windowScale = size * (0.55f + 0.45f * open);
        blit(g, WINDOW, cx, cy, windowScale, 0f, alpha(0xFFFFFFFF, open * fade));

        // The die starts rising before the window has fully opened.
        float rise = Mth.clamp((age - OPEN_MS * 0.6f) / RISE_MS, 0f, 1f);
        // Nothing but the window shows before 210 ms. The rise completes at 210 + 1100 = 1310 ms.
        if (rise <= 0f) {
            return;
        }
        // 0 = still below, 1 = settled in the window.
        float s = ease(rise);
        // The wobble angle is up to 0.5 while low and shrinks to 0 as the die settles.
        float wobble = (1f - s) * 0.5f * (float) Math.sin(age / 90.0);
        float dieScale = size * (0.45f + 0.37f * s);
        // The die starts 12% of size below the centre and arcs up into it.
        float arcY = (1f - s) * size * 0.12f;
        blit(g, DIE, cx, cy + arcY, dieScale, wobble, alpha(DIE_TINT[tone], (0.15f + 0.85f * s) * fade));

        // The answer fades in over the last part of the rise.
        float words = Mth.clamp((rise - 0.55f) / 0.45f, 0f, 1f) * fade;
        // The text appears once the rise passes 0.55, about 815 ms in. Near-invisible text is
        // skipped.
        if (words > 0.02f) {
            Font font = mc.font;
            float textScale = size >= 110 ? 0.75f : 0.6f;
            // The wrap width is in unscaled font units, so the scaled text spans about half the
            // die. For example, dieScale 82 with textScale 0.6 gives a wrap of 68.
            int wrap = (int) (dieScale * 0.5f / textScale);
            List<FormattedCharSequence> lines = font.split(answer, wrap);
            float lineH = (font.lineHeight + 1) * textScale;
            // The block of lines is centred vertically just above the die's centre. Each extra
            // line moves the top up by half a line height.
            float top = cy + arcY - dieScale * 0.14f - (lines.size() - 1) * lineH * 0.5f;
            int color = alpha(TEXT[tone], words);
            g.pose().pushMatrix();
            g.pose().translate(cx, top);
            // The text turns with the same wobble as the die.
            g.pose().rotate(wobble);
            g.pose().scale(textScale, textScale);
            for (int i = 0; i < lines.size(); i++) {
                FormattedCharSequence line = lines.get(i);
                // Each line is centred on x. The y offsets are in unscaled units because the scale
                // is already applied.
                g.text(font, line, -font.width(line) / 2, i * (font.lineHeight + 1), color, false);
            }
            g.pose().popMatrix();
        }
    }

    private static void blit(GuiGraphicsExtractor g, Identifier tex, float cx, float cy, float size, float rotation, int argb) {
        if (size < 1f || (argb >>> 24) < 4) {
            return;
        }
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().rotate(rotation);
        // The 128-unit sprite is scaled to `size` pixels. Drawing it at -64,-64 centres it on (cx,
        // cy).
        g.pose().scale(size / TEX, size / TEX);
        g.blit(RenderPipelines.GUI_TEXTURED, tex, -TEX / 2, -TEX / 2, 0f, 0f,
                TEX, TEX, TEX, TEX, argb);
        g.pose().popMatrix();
    }

    private static int alpha(int argb, float a) {
        // The sprite's own alpha is multiplied by the clamped factor. For example, 0xFF at 0.5
        // gives 127.
        int al = (int) (((argb >>> 24) & 0xFF) * Mth.clamp(a, 0f, 1f));
        // Scaled alpha never drops below 4.
        return (Math.max(al, 0x04) << 24) | (argb & 0x00FFFFFF);
    }

    private static float ease(float x) {
        // Cubic ease-out: fast at first, flat at 1. ease(0.5) = 0.875.
        return 1f - (1f - x) * (1f - x) * (1f - x);
    }
}
