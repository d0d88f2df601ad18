package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ScoreEntry;

import java.awt.Color;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The whole "arcade machine" look in one place: neon detail, the cabinet body, the CRT
 * overlay, prize board, wallet, coin slot and score table. Everything is animated off
 * {@link System#nanoTime()} at render time.
 */
public final class ArcadeFrame {
    // Palette.
    public static final int BODY = 0xFF22103C;       // cabinet shell
    public static final int BODY_DARK = 0xFF120722;  // shell lower shade
    public static final int NEON_PINK = 0xFFFF3EC8;
    public static final int NEON_CYAN = 0xFF3EF0FF;
    public static final int NEON_GREEN = 0xFF39FF6A;
    public static final int EMERALD = 0xFF2EE87A;
    public static final int AMBER = 0xFFFFB74D;
    public static final int BEZEL = 0xFF07070D;
    public static final int SCREEN = 0xFF030806;
    public static final int TEXT_DIM = 0xFF8A93A8;
    public static final int TEXT = 0xFFE6ECFF;
    public static final int GOLD = 0xFFFFD54F;
    public static final int SILVER = 0xFFCFD8DC;
    public static final int BRONZE = 0xFFE0915A;
    public static final int RED = 0xFFFF5252;

    public static final int MARQUEE_H = 22;
    public static final int SIDE = 8;

    private ArcadeFrame() {}

    /** Shared animation clock (ms). One clock so all effects stay phase-locked. */
    public static long now() {
        // nanoTime has an arbitrary origin, so only differences and modulo phases of this value
        // mean anything.
        return System.nanoTime() / 1_000_000L;
    }

    public static int withAlpha(int rgb, int a) {
        // Alpha is clamped, so 300 becomes 255 and -5 becomes 0; withAlpha(NEON_PINK, 208) gives
        // 0xD0FF3EC8.
        return (Math.max(0, Math.min(255, a)) << 24) | (rgb & 0xFFFFFF);
    }

    /** Linear blend between two ARGB colors, t in [0,1]. */
    public static int lerpColor(int a, int b, float t) {
        // Clamping t keeps each channel between its two endpoints instead of extrapolating.
        t = Math.max(0f, Math.min(1f, t));
        // Alpha uses >>> so the top byte is not sign-extended; the other channels are masked
        // anyway.
        int aa = (a >>> 24) & 0xFF, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF, br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int al = (int) (aa + (ba - aa) * t);
        int r = (int) (ar + (br - ar) * t);
        int g = (int) (ag + (bg - ag) * t);
        int bl = (int) (ab + (bb - ab) * t);
        return (al << 24) | (r << 16) | (g << 8) | bl;
    }

    /** Fully opaque color from hue (0-1), sat, val. */
    public static int hsv(float hue, float sat, float val) {
        return Color.HSBtoRGB(hue, sat, val) | 0xFF000000;
    }

    /** Slow rainbow cycle over ~3s, phase-offset for per-element variety. */
    public static int rainbow(long t, float offset) {
        // HSBtoRGB wraps the hue by its fractional part, so offset + phase may exceed 1.
        return hsv((t % 3000L) / 3000f + offset, 0.6f, 1f);
    }

    /** Fill a circle (disc) with the GUI fill rect - rows shrink toward the ends. For big
     *  radii rows are stepped 2 px to bound the row count. */
    public static void disc(GuiGraphicsExtractor g, float cx, float cy, float r, int color) {
        // Sub-pixel radii still draw as a single pixel instead of nothing.
        if (r <= 0.5f) {
            g.fill(Math.round(cx - 0.5f), Math.round(cy - 0.5f),
                    Math.round(cx + 0.5f), Math.round(cy + 0.5f), color);
            return;
        }
        // Big discs use 2 px rows to halve the fill count; r = 20 takes 20 fills instead of 40.
        final int step = r > 10f ? 2 : 1;
        int y0 = Math.round(cy - r);
        int y1 = Math.round(cy + r);
        for (int y = y0; y < y1; y += step) {
            // Each row is sampled at its vertical middle, so dy is measured from the centre of the
            // band.
            float dy = (y + step * 0.5f) - cy;
            float half = (float) Math.sqrt(Math.max(0f, r * r - dy * dy));
            if (half <= 0f) {
                continue;
            }
            // The bottom is clamped to y1 so the last 2 px band never runs past the disc.
            g.fill(Math.round(cx - half), y, Math.round(cx + half),
                    Math.min(y1, y + step), color);
        }
    }

    /** Text with a 1px outline in {@code color} at {@code glowAlpha}. */
    public static void glowText(GuiGraphicsExtractor g, Font font, String s, int x, int y, int color, int glowAlpha) {
        // The four offset copies carry no shadow; the main text is drawn last so it sits on top of
        // them.
        int ga = withAlpha(color, glowAlpha);
        g.text(font, s, x - 1, y, ga, false);
        g.text(font, s, x + 1, y, ga, false);
        g.text(font, s, x, y - 1, ga, false);
        g.text(font, s, x, y + 1, ga, false);
        g.text(font, s, x, y, color, true);
    }

    public static void glowTextCentered(GuiGraphicsExtractor g, Font font, String s, int cx, int y, int color, int glowAlpha) {
        glowText(g, font, s, cx - font.width(s) / 2, y, color, glowAlpha);
    }

    /** Centered text at {@code scale} around (cx, y). {@code glow} draws the outline pass too. */
    public static void scaledText(GuiGraphicsExtractor g, Font font, String s, float cx, float y,
                                  float scale, int color, boolean glow) {
        // The push and pop must pair; translate comes before scale so scaling happens about (cx,
        // y).
        g.pose().pushMatrix();
        g.pose().translate(cx, y);
        g.pose().scale(scale, scale);
        int x = -font.width(s) / 2;
        if (glow) {
            // Alpha is read with an unsigned shift so opaque colors, whose top bit is set, give
            // 255 rather than a negative value; the glow is a third of that, capped at 96, so an
            // opaque color glows at 85.
            glowText(g, font, s, x, 0, color, Math.min(96, (color >>> 24) / 3));
        } else {
            g.text(font, s, x, 0, color, true);
        }
        g.pose().popMatrix();
    }

    private static ItemStack emeraldStack;
    private static ItemStack prizeStack;

    /** The configured play item (coin), drawn scaled. */
    public static void playIcon(GuiGraphicsExtractor g, float x, float y, float size) {
        // The stack is cached and rebuilt only when the configured play item changes, so no
        // ItemStack is allocated per frame.
        if (emeraldStack == null || !emeraldStack.is(ArcadeEconomy.playItem())) {
            emeraldStack = new ItemStack(ArcadeEconomy.playItem());
        }
        itemIcon(g, emeraldStack, x, y, size);
    }

    /** The configured prize item (ticket). */
    public static void prizeIcon(GuiGraphicsExtractor g, float x, float y, float size) {
        if (prizeStack == null || !prizeStack.is(ArcadeEconomy.prizeItem())) {
            prizeStack = new ItemStack(ArcadeEconomy.prizeItem());
        }
        itemIcon(g, prizeStack, x, y, size);
    }

    /** Same as {@link #playIcon}. */
    public static void emeraldIcon(GuiGraphicsExtractor g, float x, float y, float size) {
        playIcon(g, x, y, size);
    }

    /** One 16px item render scaled to {@code size}px. */
    public static void itemIcon(GuiGraphicsExtractor g, ItemStack stack, float x, float y, float size) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        // Items render at 16 px, so a size of 10 scales by 0.625.
        g.pose().scale(size / 16f, size / 16f);
        g.item(stack, 0, 0);
        g.pose().popMatrix();
    }

    /** Screen rect (x, y, w, h) the full cabinet occupies, clamped to the GUI - chrome
     *  included. */
    public static int[] cabinetRect(int x0, int y0, int x1, int y1, int panelH, int screenW, int screenH) {
        // These margins cover drawCabinet's body (8 px out), its 3 glow rings and its 4 px drop
        // shadow, so the returned rect encloses everything drawCabinet paints.
        int fx0 = x0 - SIDE - 4;
        int fy0 = y0 - MARQUEE_H - 10;
        int fx1 = x1 + SIDE + 4;
        int fy1 = y1 + panelH + 10;
        return clampRect(fx0, fy0, fx1 - fx0, fy1 - fy0, screenW, screenH);
    }

    /** Clamp an (x, y, w, h) rect to a {screenW, screenH} screen. */
    public static int[] clampRect(int x, int y, int w, int h, int screenW, int screenH) {
        int ax = Math.max(0, x);
        int ay = Math.max(0, y);
        int bx = Math.min(screenW, x + w);
        int by = Math.min(screenH, y + h);
        // Width and height are never below 1, even when the rect lies fully off-screen; for
        // example x = -20, w = 10 gives (0, y, 1, h).
        return new int[]{ax, ay, Math.max(1, bx - ax), Math.max(1, by - ay)};
    }

    /** Draw the whole cabinet chrome around the game area. */
    public static void drawCabinet(GuiGraphicsExtractor g, Font font, int x0, int y0, int x1, int y1, String marquee, int panelH) {
        long t = now();
        int left = x0 - 8;
        int right = x1 + 8;
        int top = y0 - MARQUEE_H - 6;
        int bottom = y1 + panelH + 6;

        // Cabinet body with a soft drop shadow.
        g.fill(left + 4, top + 4, right + 4, bottom + 4, 0x70000000);
        g.fillGradient(left, top, right, bottom, BODY, BODY_DARK);

        // Side neon tubes alternating hues, with a wider faint glow pass.
        float pulse = 0.5f + 0.5f * (float) Math.sin(t / 420.0);
        // The two tubes use opposite blends, so they swap pink and cyan as pulse moves.
        int tubeA = lerpColor(NEON_PINK, NEON_CYAN, pulse);
        int tubeB = lerpColor(NEON_CYAN, NEON_PINK, pulse);
        g.fill(left + 2, top + 6, left + 3, bottom - 6, withAlpha(tubeA, 208));
        g.fill(right - 3, top + 6, right - 2, bottom - 6, withAlpha(tubeB, 208));
        g.fill(left + 1, top + 6, left + 4, bottom - 6, withAlpha(tubeA, 48));
        g.fill(right - 4, top + 6, right - 1, bottom - 6, withAlpha(tubeB, 48));

        // Outer neon glow: concentric outline rings fading outward.
        for (int i = 3; i >= 1; i--) {
            int a = (int) ((20f + 30f * pulse) / i);
            g.outline(left - i, top - i, (right - left) + 2 * i, (bottom - top) + 2 * i, withAlpha(NEON_PINK, a));
        }
        g.outline(left, top, right - left, bottom - top, NEON_PINK);
        g.outline(left + 1, top + 1, right - left - 2, bottom - top - 2, 0x803EF0FF);

        // Marquee header.
        int mTop = top + 3;
        // The marquee stops 5 px above y0, where the bezel outline begins.
        int mBottom = y0 - 5;
        g.fillGradient(x0 - 2, mTop, x1 + 2, mBottom, 0xFFC0168A, 0xFF5A0C96);
        g.fillGradient(x0 - 2, mTop, x1 + 2, mTop + (mBottom - mTop) / 2, 0x40FFFFFF, 0x00FFFFFF);
        g.outline(x0 - 3, mTop - 1, (x1 - x0) + 6, (mBottom - mTop) + 2, 0xFF2A0A3A);

        // Chasing lights along the marquee edges.
        chaseLights(g, x0 - 2, mTop, x1 + 2, mBottom, t);

        // Neon title - each letter its own hue, glowing, gently bobbing.
        neonTitle(g, font, marquee, (x0 + x1) / 2f, (mTop + mBottom) / 2f, 1.35f, t);

        // Inner screen bezel + screen.
        g.fill(x0 - 4, y0 - 4, x1 + 4, y1 + 4, BEZEL);
        g.outline(x0 - 5, y0 - 5, (x1 - x0) + 10, (y1 - y0) + 10, 0xFF3A2A55);
        g.outline(x0 - 1, y0 - 1, (x1 - x0) + 2, (y1 - y0) + 2, withAlpha(NEON_GREEN, (int) (48f + 32f * pulse)));
        // The screen is filled after the bezel so it covers the bezel's centre.
        g.fill(x0, y0, x1, y1, SCREEN);

        // Control panel.
        int pTop = y1 + 6;
        int pBottom = y1 + panelH + 2;
        g.fillGradient(x0 - 2, pTop, x1 + 2, pBottom, 0xFF1C1C2A, 0xFF0E0E16);
        g.fill(x0 - 2, pTop, x1 + 2, pTop + 1, 0x30FFFFFF);
        g.outline(x0 - 2, pTop, (x1 - x0) + 4, pBottom - pTop, 0xFF3A3A50);
    }

    /** Each letter its own hue, glowing, bobbing - with a periodic dim flicker like
     *  neon tubes warming up. */
    public static void neonTitle(GuiGraphicsExtractor g, Font font, String text, float cx, float cy,
                                 float scale, long t) {
        // The tubes dim during two windows of every 5.2 s cycle, from 0 to 89 ms and from 161 to
        // 209 ms.
        boolean flicker = (t % 5200L) < 90 || ((t % 5200L) > 160 && (t % 5200L) < 210);
        g.pose().pushMatrix();
        // The shift up by 4 * scale centers the glyph row vertically on cy.
        g.pose().translate(cx, cy - 4f * scale);
        g.pose().scale(scale, scale);
        int x = -font.width(text) / 2;
        float base = (t % 4000L) / 4000f;
        for (int i = 0; i < text.length(); i++) {
            String ch = String.valueOf(text.charAt(i));
            int hue = Color.HSBtoRGB(base + i * 0.06f, 0.55f, flicker ? 0.45f : 1f) | 0xFF000000;
            // sin * 0.6 stays within ±0.6, so rounding gives only -1, 0 or 1 and each letter bobs
            // by at most 1 px.
            int bob = (int) Math.round(Math.sin(t / 260.0 + i * 0.55) * 0.6);
            glowText(g, font, ch, x, bob, hue, flicker ? 16 : 80);
            x += font.width(ch);
        }
        g.pose().popMatrix();
    }

    private static void chaseLights(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, long t) {
        // Every third lamp is lit, and the lit one moves every 110 ms.
        int phase = (int) ((t / 110L) % 3L);
        int i = 0;
        for (int x = x0 + 2; x < x1 - 2; x += 6) {
            boolean lit = (i++ % 3) == phase;
            int c = lit ? 0xFFFFF59D : 0xFF7A4A10;
            if (lit) {
                g.fill(x - 1, y0, x + 3, y0 + 4, 0x40FFF59D);
                g.fill(x - 1, y1 - 4, x + 3, y1, 0x40FFF59D);
            }
            g.fill(x, y0 + 1, x + 2, y0 + 3, c);
            g.fill(x, y1 - 3, x + 2, y1 - 1, c);
        }
    }

    /** CRT overlay over the screen: scanlines, a slow bright sweep, corner vignette. */
    public static void drawCrt(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
        long t = now();
        int w = x1 - x0;
        int h = y1 - y0;

        // Dimming scanlines, drawn in a new stratum above the game.
        g.nextStratum();
        for (int y = y0; y < y1; y += 2) {
            g.fill(x0, y, x1, y + 1, 0x22000000);
        }

        // Bright horizontal sweep rolling down the phosphor.
        float p = (t % 5600L) / 5600f;
        // The band runs from 12 px above the screen to 12 px below it, so it rolls fully in and
        // out; b0 and b1 clip it to the screen.
        int band = y0 - 12 + (int) (p * (h + 24));
        int b0 = Math.max(y0, band);
        int b1 = Math.min(y1, band + 10);
        if (b1 > b0) {
            g.fillGradient(x0, b0, x1, b1, 0x00FFFFFF, 0x0EFFFFFF);
        }

        // Top glass highlight + edge vignette + corner shading.
        g.fillGradient(x0, y0, x1, y0 + h / 3, 0x12FFFFFF, 0x00FFFFFF);
        g.fill(x0 + 3, y0 + 2, x0 + w / 3, y0 + 3, 0x10FFFFFF);
        // Eight nested outlines with alpha 120 * f * f: 120 at the edge, 30 at i = 4 and 1 at i =
        // 7.
        for (int i = 0; i < 8; i++) {
            float f = 1f - i / 8f;
            g.outline(x0 + i, y0 + i, w - 2 * i, h - 2 * i, withAlpha(0x000000, (int) (120f * f * f)));
        }
        // The corner size is capped at 10 and at a sixth of the shorter side; screens narrower
        // than 6 px get no corners.
        int c = Math.min(10, Math.min(w, h) / 6);
        for (int i = 0; i < c; i++) {
            int a = (int) (60f * (1f - i / (float) c));
            int len = c - i;
            g.fill(x0 + i, y0 + i, x0 + i + len, y0 + i + 1, withAlpha(0x000000, a));
            g.fill(x1 - i - len, y0 + i, x1 - i, y0 + i + 1, withAlpha(0x000000, a));
            g.fill(x0 + i, y1 - i - 1, x0 + i + len, y1 - i, withAlpha(0x000000, a));
            g.fill(x1 - i - len, y1 - i - 1, x1 - i, y1 - i, withAlpha(0x000000, a));
        }
    }

    /** The Snake prize ladder, highest tier first. Returns the panel height. */
    public static int drawPrizeBoard(GuiGraphicsExtractor g, Font font, int x, int y, int w, int score, boolean free) {
        return drawPrizeBoard(g, font, ArcadeGame.SNAKE, x, y, w, score, free);
    }

    /** Per-game prize ladder, highest tier first. Reached tiers are highlighted, the next
     *  tier outlined, and the jackpot tier reads in rainbow with a JACKPOT tag. Returns
     *  the panel height. */
    public static int drawPrizeBoard(GuiGraphicsExtractor g, Font font,
            ArcadeGame game, int x, int y, int w, int score, boolean free) {
        long t = now();
        List<ArcadeEconomy.Tier> tiers = game.tiers();
        final int rowH = 12;
        // The height is an 18 px header, 12 px per tier and a 16 px footer; five tiers give 94.
        int h = 18 + tiers.size() * rowH + 16;
        float pulse = 0.5f + 0.5f * (float) Math.sin(t / 300.0);

        g.fill(x + 3, y + 3, x + w + 3, y + h + 3, 0x70000000);
        g.fillGradient(x, y, x + w, y + h, 0xF0180A2C, 0xF00A0514);
        for (int i = 2; i >= 1; i--) {
            g.outline(x - i, y - i, w + 2 * i, h + 2 * i, withAlpha(GOLD, (int) ((25f + 25f * pulse) / i)));
        }
        g.outline(x, y, w, h, GOLD);
        // Chasing lights along the top and bottom edges.
        int phase = (int) ((t / 120L) % 4L);
        int i = 0;
        for (int bx = x + 3; bx < x + w - 3; bx += 5) {
            boolean lit = (i++ % 4) == phase;
            int c = lit ? 0xFFFFF59D : 0xFF6A4A10;
            g.fill(bx, y + 2, bx + 2, y + 3, c);
            g.fill(bx, y + h - 3, bx + 2, y + h - 2, c);
        }
        glowTextCentered(g, font, "PRIZE BOARD", x + w / 2, y + 6, GOLD, 64);

        // A negative score marks no run: no tier is reached and none is marked as next.
        int reached = score >= 0 ? game.tierIndex(score) : -1;
        ArcadeEconomy.Tier next = score >= 0 ? game.nextTier(score) : null;
        int ry = y + 18;
        // The list is walked from its last index so the highest tier prints on top; every index up
        // to reached counts as won.
        for (int k = tiers.size() - 1; k >= 0; k--) {
            ArcadeEconomy.Tier tier = tiers.get(k);
            boolean jackpot = game.isJackpot(k);
            boolean got = k <= reached;
            // This is an identity check, so the row is outlined only when nextTier returns the
            // very instance held in the tiers() list.
            boolean isNext = next != null && next == tier;
            if (got) {
                g.fill(x + 2, ry - 1, x + w - 2, ry + rowH - 2,
                        withAlpha(EMERALD, k == reached ? (int) (48f + 48f * pulse) : 32));
            } else if (isNext) {
                g.outline(x + 2, ry - 1, w - 4, rowH - 1,
                        withAlpha(AMBER, (int) (80f + 112f * pulse)));
            }
            // The jackpot score reads in rainbow and gets a small JACKPOT tag.
            int labelColor = jackpot ? rainbow(t, 0f) : (got ? NEON_GREEN : TEXT);
            String scoreText = tier.minScore() + "+";
            g.text(font, scoreText, x + 5, ry + 1, labelColor, true);
            if (jackpot) {
                g.pose().pushMatrix();
                g.pose().translate(x + 7 + font.width(scoreText), ry + 2.5f);
                g.pose().scale(0.6f, 0.6f);
                g.text(font, "JACKPOT", 0, 0, rainbow(t, 0.4f), true);
                g.pose().popMatrix();
            }
            String amount = String.valueOf(tier.tickets());
            int iconX = x + w - 14;
            g.text(font, amount, iconX - 1 - font.width(amount), ry + 1,
                    got ? GOLD : 0xFFB0F0C8, true);
            prizeIcon(g, iconX, ry, 10f);
            ry += rowH;
        }

        g.fill(x + 4, ry, x + w - 4, ry + 1, 0x40FFD54F);
        String foot = free ? "FREE PLAY" : "1 PLAY = " + game.cost();
        // 11 px is reserved for the 10 px coin icon plus a 1 px gap, so text and icon center as
        // one unit.
        int fw = font.width(foot) + (free ? 0 : 11);
        int fx = x + w / 2 - fw / 2;
        g.text(font, foot, fx, ry + 4, free ? rainbow(t, 0.2f) : TEXT_DIM, true);
        if (!free) {
            playIcon(g, fx + font.width(foot) + 1, ry + 3, 10f);
        }
        return h;
    }

    /** Player's play-item wallet strip. */
    public static void drawWallet(GuiGraphicsExtractor g, Font font, int x, int y, int w, int count, boolean free) {
        long t = now();
        int h = 20;
        g.fillGradient(x, y, x + w, y + h, 0xF0102018, 0xF0060C08);
        g.outline(x, y, w, h, withAlpha(EMERALD, 192));
        float bob = (float) Math.sin(t / 300.0);
        emeraldIcon(g, x + 3, y + 2 + bob, 16f);
        if (free) {
            g.text(font, "FREE PLAY", x + 22, y + 6, rainbow(t, 0f), true);
        } else {
            String s = "x " + count;
            glowText(g, font, s, x + 22, y + 6, count > 0 ? NEON_GREEN : AMBER, 64);
        }
    }

    /** A coin acceptor: drop slot plus a blinking label. {@code compact} puts the label
     *  inline to the right of the slot; otherwise it sits centered above it. Uses a
     *  per-play cost of 1. */
    public static void drawCoinSlot(GuiGraphicsExtractor g, Font font, int cx, int y, boolean canPlay, boolean free, boolean compact) {
        drawCoinSlot(g, font, cx, y, canPlay, free, compact, 1);
    }

    /** {@link #drawCoinSlot} carrying the actual per-play cost for the label. */
    public static void drawCoinSlot(GuiGraphicsExtractor g, Font font, int cx, int y, boolean canPlay, boolean free, boolean compact, int cost) {
        long t = now();
        boolean blink = (t / 500L) % 2L == 0L; // 1 Hz blink
        int glow = canPlay ? NEON_GREEN : AMBER;
        String label = free ? Component.translatable("minigamesarcade.coin.free_short").getString()
                : canPlay
                        ? Component.translatable("minigamesarcade.coin.slot", new Object[]{cost}).getString()
                        : Component.translatable("minigamesarcade.coin.insert_short", new Object[]{cost}).getString();
        // The non-compact layout leaves 10 px above the slot for the centered label.
        int slotY = compact ? y : y + 10;

        // When play is possible the label blinks at 1 Hz; when it is not, it stays lit.
        if (!compact && (blink || !canPlay)) {
            glowTextCentered(g, font, label, cx, y, free ? rainbow(t, 0f) : glow,
                    canPlay ? 80 : 80);
        }
        // Slot body, a recessed machine throat.
        int pw = 30;
        int ph = 10;
        g.fillGradient(cx - pw / 2, slotY, cx + pw / 2, slotY + ph, 0xFF4A4A5C, 0xFF24242E);
        g.outline(cx - pw / 2, slotY, pw, ph, 0xFF707088);
        int ga = canPlay ? (blink ? 192 : 96) : (blink ? 192 : 96);
        g.fill(cx - 9, slotY + 3, cx + 9, slotY + ph - 3, withAlpha(glow, ga / 2));
        // The black throat is drawn over the glow fill, leaving a 1 px glowing rim.
        g.fill(cx - 8, slotY + 4, cx + 8, slotY + ph - 4, 0xFF050505);
        g.fill(cx - 8, slotY + 4, cx + 8, slotY + 5, withAlpha(glow, ga));

        if (compact && (blink || !canPlay)) {
            g.text(font, label, cx + pw / 2 + 4, slotY + 1, free ? rainbow(t, 0f) : glow, true);
        }
    }

    /** Top-N table: gold/silver/bronze styling for the medals (procedural discs,
     *  no font strokes), the highlighted row blinking in cyan, the best score
     *  pulsing-bright. */
    public static void drawScoreTable(GuiGraphicsExtractor g, Font font, List<ScoreEntry> scores, int cx, int y, int highlightRank) {
        if (scores.isEmpty()) {
            g.centeredText(font, Component.translatable("minigamesarcade.scores.empty").getString(), cx, y, TEXT_DIM);
            return;
        }
        long t = now();
        boolean blink = (t / 300L) % 2L == 0L;
        for (int i = 0; i < scores.size(); i++) {
            ScoreEntry e = scores.get(i);
            // 0 marks no medal, which works because every medal color is opaque and so never 0.
            int medal = i == 0 ? GOLD : i == 1 ? SILVER : i == 2 ? BRONZE : 0;
            int color = medal != 0 ? medal : TEXT;
            // The first row's medal color is replaced by a pulse between gold and pale gold.
            if (i == 0) {
                color = lerpColor(GOLD, 0xFFFFF8E1, 0.5f + 0.5f * (float) Math.sin(t / 250.0));
            }
            // highlightRank is compared to the 0-based row index; a value outside the list
            // highlights nothing.
            if (i == highlightRank) {
                g.fill(cx - 72, y - 1, cx + 72, y + 9, withAlpha(NEON_CYAN, blink ? 64 : 24));
                if (blink) {
                    color = NEON_CYAN;
                }
            }
            // Rank: a drawn medal disc for the medals, a plain rank number for the rest.
            if (medal != 0) {
                // A shadow disc 0.5 px larger sits under the medal, with a small highlight offset
                // up and to the left.
                disc(g, cx - 64, y + 3.5f, 4.5f, withAlpha(0x000000, 128));
                disc(g, cx - 64, y + 3.5f, 4.0f, medal);
                disc(g, cx - 65, y + 2.5f, 1.5f, 0x80FFFFFF);
                g.pose().pushMatrix();
                g.pose().translate(cx - 64, y + 1.5f);
                g.pose().scale(0.6f, 0.6f);
                String n = String.valueOf(i + 1);
                g.text(font, n, -font.width(n) / 2, 0, 0xFF2A1A00, false);
                g.pose().popMatrix();
            } else {
                String rank = (i + 1) + ".";
                g.text(font, rank, cx - 64 - font.width(rank) / 2, y, TEXT_DIM, true);
            }
            // Names are cut to 16 chars to fit between the rank column and the right-aligned
            // score.
            String name = e.name().length() > 16 ? e.name().substring(0, 16) : e.name();
            String score = String.valueOf(e.score());
            g.text(font, name, cx - 54, y, color, true);
            g.text(font, score, cx + 70 - font.width(score), y, color, true);
            // Rows are 10 px apart, which matches the 10 px highlight strip.
            y += 10;
        }
    }
}
