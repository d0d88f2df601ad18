package com.example.client;

import com.example.network.ShopNetworking;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * Shared body of the counter and table screens: the cabinet chrome around a {@code sw x sh}
 * screen area at ({@code x0}, {@code y0}), a control panel under it, a status line, and the
 * juice (confetti, bursts, shake, UI sounds). Subclasses size the area in {@link #layout},
 * draw it in {@link #drawContents} and the panel in {@link #drawPanel}, and take the server's
 * {@link ShopNetworking.ShopResultPayload} in {@link #onResult}.
 */
public abstract class ArcadeShopScreen extends Screen {
    /** Height of the control panel under the screen area. */
    protected static final int PANEL_H = 28;
    private static final long STATUS_MS = 2600L;
    private static final long SHAKE_MS = 220L;
    private static final float SHAKE_PX = 2.5f;

    /** A particle in GUI coordinates; speeds in px per ms. */
    private record Spark(float x, float y, float vx, float vy, long born, long life, int color, float size,
                         float gravity) {}

    protected final BlockPos pos;
    /** Top-left of the screen area and its size; {@link #layout} sets the size. */
    protected int x0, y0;
    protected int sw = 220, sh = 140;

    private final Random random = new Random();
    private final List<Spark> sparks = new ArrayList<>();
    private String statusText = "";
    private int statusColor;
    private long statusMs = -1L;
    private long shakeMs = -1L;
    private final long openedMs = ArcadeFrame.now();

    protected ArcadeShopScreen(Component title, BlockPos pos) {
        super(title);
        this.pos = pos;
    }

    /** Sets {@link #sw} and {@link #sh} for a GUI of {@code width x height}. */
    protected abstract void layout(int width, int height);

    /** Draws the screen area. */
    protected abstract void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY);

    /** Draws the control panel whose top edge is {@code panelTop}. */
    protected abstract void drawPanel(GuiGraphicsExtractor g, long now, int panelTop);

    /** The server's answer to a change, buy or munch request. */
    public abstract void onResult(ShopNetworking.ShopResultPayload payload);

    @Override
    protected void init() {
        layout(width, height);
        int totalH = ArcadeFrame.MARQUEE_H + 6 + sh + PANEL_H + 6;
        x0 = width / 2 - sw / 2;
        y0 = Math.max(4, height / 2 - totalH / 2) + ArcadeFrame.MARQUEE_H + 6;
    }

    // ---------- juice ----------

    /** The refusal: a low note and a shake. */
    protected void buzz() {
        ui(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
        shake();
    }

    /**
     * A refused request: the buzz, and why on the status line, {@code noFundsKey} when the player
     * is short of what it takes, else that the request was invalid.
     */
    protected void refused(ShopNetworking.ShopResultPayload payload, String noFundsKey) {
        buzz();
        if (payload.status() == ShopNetworking.NO_FUNDS) {
            status(Component.translatable(noFundsKey).getString(), ArcadeFrame.AMBER);
        } else {
            status(Component.translatable("minigamesarcade.shop.invalid").getString(), ArcadeFrame.RED);
        }
    }

    /** Shows {@code text} on the status line for a couple of seconds. */
    protected void status(String text, int color) {
        statusText = text;
        statusColor = color;
        statusMs = ArcadeFrame.now();
    }

    /** Confetti falling from the top of the screen area. */
    protected void confetti(int count) {
        long now = ArcadeFrame.now();
        for (int i = 0; i < count; i++) {
            int color = switch (random.nextInt(4)) {
                case 0 -> ArcadeFrame.EMERALD;
                case 1 -> ArcadeFrame.GOLD;
                case 2 -> ArcadeFrame.NEON_CYAN;
                default -> ArcadeFrame.NEON_PINK;
            };
            sparks.add(new Spark(x0 + random.nextFloat() * sw, y0 - 2, (random.nextFloat() - 0.5f) * 0.03f,
                    0.02f + random.nextFloat() * 0.03f, now, 1400, color, 1.5f + random.nextFloat(), 0.00004f));
        }
    }

    /** A non-positional UI sound. */
    protected void ui(SoundEvent sound, float pitch, float volume) {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
        }
    }

    /** A short shake of the whole cabinet. */
    protected void shake() {
        shakeMs = ArcadeFrame.now();
    }

    /** {@code count} sparks flying out of ({@code x}, {@code y}) at up to {@code speed} px per ms. */
    protected void burst(float x, float y, int count, int color, float speed) {
        long now = ArcadeFrame.now();
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            float v = speed * (0.3f + random.nextFloat() * 0.7f);
            sparks.add(new Spark(x, y, (float) Math.cos(angle) * v, (float) Math.sin(angle) * v,
                    now, 700, color, 1.0f + random.nextFloat() * 1.5f, 0.00012f));
        }
    }

    /** A panel chip: a framed strip {@code w} wide with a bobbing icon and a value. */
    protected void chip(GuiGraphicsExtractor g, int x, int y, int w, ItemStack icon, String text, int color, long now) {
        int h = 20;
        g.fillGradient(x, y, x + w, y + h, 0xF0141428, 0xF0080810);
        g.outline(x, y, w, h, ArcadeFrame.withAlpha(color, 192));
        float bob = (float) Math.sin(now / 300.0);
        ArcadeFrame.itemIcon(g, icon, x + 3, y + 2 + bob, 16f);
        ArcadeFrame.glowText(g, font, text, x + 22, y + 6, color, 64);
    }

    // ---------- frame ----------

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        int x1 = x0 + sw;
        int y1 = y0 + sh;
        boolean shaking = shakeMs >= 0 && now - shakeMs < SHAKE_MS;
        if (shaking) {
            float p = 1f - (now - shakeMs) / (float) SHAKE_MS;
            float amount = SHAKE_PX * p * p;
            g.pose().pushMatrix();
            g.pose().translate((random.nextFloat() - 0.5f) * 2 * amount, (random.nextFloat() - 0.5f) * 2 * amount);
        }
        ArcadeFrame.drawCabinet(g, font, x0, y0, x1, y1, title.getString(), PANEL_H);

        // Power-on flash: a white band opening out over the first moments.
        long sinceOpen = now - openedMs;
        if (sinceOpen < 260) {
            float p = sinceOpen / 260f;
            int band = (int) (sh * p);
            g.fill(x0, y0 + sh / 2 - band / 2, x1, y0 + sh / 2 + band / 2,
                    ArcadeFrame.withAlpha(0xFFFFFF, (int) (96 * (1f - p))));
        }

        drawContents(g, now, mouseX, mouseY);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        drawSparks(g, now);
        drawStatus(g, now);
        ArcadeFrame.drawCrt(g, x0, y0, x1, y1);
        drawPanel(g, now, y1 + 6);
        if (shaking) {
            g.pose().popMatrix();
        }
    }

    private void drawSparks(GuiGraphicsExtractor g, long now) {
        Iterator<Spark> it = sparks.iterator();
        while (it.hasNext()) {
            Spark s = it.next();
            long age = now - s.born();
            if (age > s.life()) {
                it.remove();
                continue;
            }
            float x = s.x() + s.vx() * age;
            float y = s.y() + s.vy() * age + s.gravity() * age * age;
            float life = 1f - age / (float) s.life();
            int alpha = (int) (255 * Math.min(1f, life * 1.6f));
            float size = s.size() * (0.5f + 0.5f * life);
            g.fill(Math.round(x - size / 2), Math.round(y - size / 2),
                    Math.round(x + size / 2), Math.round(y + size / 2), ArcadeFrame.withAlpha(s.color(), alpha));
        }
        if (sparks.size() > 400) {
            sparks.subList(0, sparks.size() - 400).clear();
        }
    }

    /** The status line along the bottom of the screen area, fading out. */
    private void drawStatus(GuiGraphicsExtractor g, long now) {
        if (statusMs < 0 || statusText.isEmpty()) return;
        long age = now - statusMs;
        if (age > STATUS_MS) return;
        float fade = age > STATUS_MS - 500 ? (STATUS_MS - age) / 500f : 1f;
        float pop = Math.min(1f, age / 120f);
        int y = y0 + sh - 13;
        int half = Math.min(sw / 2 - 2, (int) (font.width(statusText) * 0.4f * pop) + 6);
        int cx = x0 + sw / 2;
        g.fill(cx - half, y - 2, cx + half, y + 10, ArcadeFrame.withAlpha(0x080810, (int) (208 * fade)));
        g.outline(cx - half, y - 2, half * 2, 12, ArcadeFrame.withAlpha(statusColor, (int) (160 * fade)));
        float scale = Math.min(0.8f, (sw - 10f) / Math.max(1, font.width(statusText)));
        ArcadeFrame.scaledText(g, font, statusText, cx, y, scale,
                ArcadeFrame.withAlpha(statusColor, (int) (255 * fade)), false);
    }

    /** The status line's text while it shows, else empty. */
    public String status() {
        return statusMs >= 0 && ArcadeFrame.now() - statusMs <= STATUS_MS ? statusText : "";
    }

    @Override
    public void onClose() {
        ui(SoundEvents.NOTE_BLOCK_BIT.value(), 0.8f, 0.4f);
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }
}
