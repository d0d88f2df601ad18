/*
 * Runs a side-scrolling flight in fixed 1/120 s steps. A flap from a key or click only sets the
 * upward speed. step applies gravity, scrolls and recycles pillars, scores passed gaps, and calls
 * crash on contact with a pillar or the ground. A crash sets deadT, which stops flaps, scrolling
 * and scoring while the phantom keeps falling for FALL_S seconds before finishRun. resetGame seeds
 * the one pillar that step reads as the last in the list, and startGame follows it with a first
 * flap.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.FlappyRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/**
 * Flappy Phantom: a phantom flies through a night of obsidian pillars. Each flap (space, W, up or
 * a click) sets it rising; gravity pulls it down again. Each gap passed is a point; touching a
 * pillar or the ground ends the run, while the sky only bumps its head.
 * Field units are {@link FlappyRules}' (one unit a pixel here).
 */
public class FlappyPhantomScreen extends ArcadeGameScreen {
    private static final double STEP = 1.0 / 120;  // fixed simulation step, 120 per second
    private static final double FALL_S = 0.8;

    /** A pillar at {@code x} with its gap starting at {@code gapTop}; {@code passed} once scored. */
    private static final class Pillar {
        float x;
        final float gapTop;
        boolean passed;
        Pillar(float x, float gapTop) { this.x = x; this.gapTop = gapTop; }
    }

    private final List<Pillar> pillars = new ArrayList<>();
    /**
     * y is the phantom's top edge and grows downward, so a positive vy means falling.
     */
    private float y, vy;
    /**
     * -1 while flying; from the crash on, the seconds since it.
     */
    private double deadT = -1;
    /**
     * Time of the last flap, used only to draw the wings raised.
     */
    private long flapMs;
    private double acc;
    private long lastMs;

    public FlappyPhantomScreen(BlockPos cabinetPos) {
        super(cabinetPos, ArcadeGame.FLAPPY_PHANTOM);
    }

    // -------------------------------------------------- hooks

    @Override protected void layoutField(int width, int height) {
        fw = (int) FlappyRules.FIELD_W;
        fh = (int) FlappyRules.FIELD_H;
    }

    @Override protected String startHintKey() { return "minigamesarcade.flappy_phantom.start"; }

    @Override protected String overDetail() {
        return Component.translatable("minigamesarcade.flappy_phantom.detail", score).getString();
    }

    @Override protected void resetGame() {
        pillars.clear();
        pillars.add(new Pillar(FlappyRules.FIRST_PILLAR_X, FlappyRules.gapTop(random.nextFloat())));
        y = (FlappyRules.FIELD_H - FlappyRules.PHANTOM_H) / 2f;
        vy = 0;
        deadT = -1;
    }

    @Override protected void startGame(long now) {
        resetGame();
        lastMs = now;
        acc = 0;
        flap(now);
    }

    // -------------------------------------------------- input

    @Override protected boolean gameKeyPressed(KeyEvent event) {
        int k = event.key();
        if (k == GLFW.GLFW_KEY_SPACE || k == GLFW.GLFW_KEY_W || k == GLFW.GLFW_KEY_UP) {
            flap(ArcadeFrame.now());
            return true;
        }
        return false;
    }

    @Override protected boolean gameMouseClicked(double fx, double fy, int button) {
        if (button != 0) return false;
        flap(ArcadeFrame.now());
        return true;
    }

    private void flap(long now) {
        // No flaps once the phantom has crashed.
        if (deadT >= 0) return;
        vy = FlappyRules.FLAP_SPEED;
        flapMs = now;
        playUi(SoundEvents.PHANTOM_FLAP, 1.2f + random.nextFloat() * 0.2f, 0.4f);
    }

    // -------------------------------------------------- simulation

    @Override protected void tickGame(long now) {
        double dt = Math.min(0.1, (now - lastMs) / 1000.0);
        lastMs = now;
        acc += dt;
        while (acc >= STEP) {
            acc -= STEP;
            step((float) STEP);
            if (state != State.PLAYING) return;
        }
    }

    private void step(float dt) {
        // Speed is updated before position, and falling speed is capped at MAX_FALL.
        vy = Math.min(FlappyRules.MAX_FALL, vy + FlappyRules.GRAVITY * dt);
        y += vy * dt;
        // Gravity above still acts after a crash, and the return skips scrolling, scoring and
        // collisions.
        if (deadT >= 0) {
            // Tumbling down after a crash; then the run is over.
            deadT += dt;
            if (deadT >= FALL_S) finishRun();
            return;
        }
        if (y < 0) {
            // The sky is no wall: the phantom bumps its head and keeps going.
            y = 0;
            vy = 0;
            playSound(SoundEvents.NOTE_BLOCK_BASS, 1.4f, 0.3f);
        }
        for (Pillar p : pillars) p.x -= FlappyRules.SCROLL_SPEED * dt;
        // A pillar is dropped once its right edge has left the field.
        pillars.removeIf(p -> p.x + FlappyRules.PILLAR_W < 0);
        Pillar last = pillars.get(pillars.size() - 1);
        // The new pillar goes exactly PILLAR_SPACING behind the last one rather than at a fixed x,
        // so spacing stays even however far the last one passed the threshold.
        if (last.x <= FlappyRules.FIRST_PILLAR_X - FlappyRules.PILLAR_SPACING) {
            pillars.add(new Pillar(last.x + FlappyRules.PILLAR_SPACING, FlappyRules.gapTop(random.nextFloat())));
        }
        for (Pillar p : pillars) {
            // The return stops further scoring and the ground check once the phantom has crashed.
            if (FlappyRules.hits(y, p.x, p.gapTop)) { crash(); return; }
            // Each pillar scores once, when its right edge passes the phantom's x.
            if (!p.passed && p.x + FlappyRules.PILLAR_W < FlappyRules.PHANTOM_X) {
                p.passed = true;
                addScore(1, FlappyRules.PHANTOM_X + 6, y - 4, 0xFFFFD54F);
                // Chime pitch rises 0.01 per point, capped at 0.5 extra from 50 points on.
                playSound(SoundEvents.NOTE_BLOCK_CHIME, 1.5f + Math.min(0.5f, score * 0.01f), 0.5f);
                // A burst plays whenever the score reaches a multiple of ten.
                if (score % 10 == 0) burst(FlappyRules.PHANTOM_X, y, 16, 0xFF6FA8FF, 0.06f, 500);
            }
        }
        if (y + FlappyRules.PHANTOM_H >= FlappyRules.FIELD_H) crash();
    }

    private void crash() {
        deadT = 0;
        // An upward kick: falling at 200 gives -60, and rising at -100 gives -160.
        vy = Math.min(vy, 0) - 60;
        float cx = FlappyRules.PHANTOM_X + FlappyRules.PHANTOM_W / 2f, cy = y + FlappyRules.PHANTOM_H / 2f;
        burst(cx, cy, 20, 0xFF6FA8FF, 0.07f, 600);
        playUi(SoundEvents.PHANTOM_HURT, 1.0f, 0.7f);
        flash(0xFF5252, 180, 100);
        shake(260, 2.5f);
    }

    // -------------------------------------------------- rendering

    @Override protected void drawField(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        g.fillGradient(gx0, gy0, gx0 + fw, gy0 + fh, 0xFF060A22, 0xFF1A2250);
        // Stars drift slowly; the moon stays put.
        for (int i = 0; i < 24; i++) {
            // Stars drift left one pixel every 120 ms; adding fw before the second modulo turns a
            // negative remainder into 0 to fw - 1.
            int sx = (int) ((i * 53 + 17 - now / 120) % fw + fw) % fw;
            // Stars stay out of the bottom 20 pixels.
            int sy = (i * 37 + 11) % (fh - 20);
            // One star in five shows bright, and which ones changes every 400 ms.
            g.fill(gx0 + sx, gy0 + sy, gx0 + sx + 1, gy0 + sy + 1, (i + now / 400) % 5 == 0 ? 0xFFFFFFFF : 0xFF9AA4D8);
        }
        g.fill(gx0 + fw - 34, gy0 + 10, gx0 + fw - 22, gy0 + 22, 0xFFEDEDD0);
        for (Pillar p : pillars) {
            int x0 = gx0 + Math.round(p.x), x1 = x0 + Math.round(FlappyRules.PILLAR_W);
            int top = gy0 + Math.round(p.gapTop), bottom = gy0 + Math.round(p.gapTop + FlappyRules.GAP);
            g.fill(x0, gy0, x1, top, 0xFF1E1030);
            g.fill(x0, bottom, x1, gy0 + fh, 0xFF1E1030);
            g.fill(x0, gy0, x0 + 2, top, 0xFF4A2A78);
            g.fill(x0, bottom, x0 + 2, gy0 + fh, 0xFF4A2A78);
            // The lip caps are 3 pixels tall and one pixel wider on each side.
            g.fill(x0 - 1, top - 3, x1 + 1, top, 0xFF6A3AA8);
            g.fill(x0 - 1, bottom, x1 + 1, bottom + 3, 0xFF6A3AA8);
        }
        g.fill(gx0, gy0 + fh - 2, gx0 + fw, gy0 + fh, 0xFF2E5A2A);
        drawPhantom(g, now);
    }

    /** The phantom: wings up for a moment after each flap, tilted by its speed, spinning once it crashed. */
    private void drawPhantom(GuiGraphicsExtractor g, long now) {
        float cx = gx0 + FlappyRules.PHANTOM_X + FlappyRules.PHANTOM_W / 2f, cy = gy0 + y + FlappyRules.PHANTOM_H / 2f;
        // Wings stay up for 150 ms after each flap.
        boolean wingsUp = now - flapMs < 150;
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        // Angles are in radians: a crashed phantom spins at 8 per second, otherwise it tilts by vy
        // / 300 clamped to -0.5 to 0.9, so falling at 150 gives 0.5.
        g.pose().rotate(deadT >= 0 ? (float) deadT * 8f : Math.max(-0.5f, Math.min(0.9f, vy / 300f)));
        // Parts are drawn around the origin so the rotation pivots on the phantom's centre.
        g.fill(-6, -2, 6, 2, 0xFF4A5EA8);             // body
        g.fill(3, -2, 6, 1, 0xFF5A7AD8);              // head
        g.fill(4, -1, 5, 0, 0xFF7CFF5A);              // eye
        if (wingsUp) {
            g.fill(-4, -6, 2, -2, 0xFF6A7AC8);
        } else {
            g.fill(-4, 2, 2, 5, 0xFF6A7AC8);
        }
        g.fill(-8, -1, -6, 1, 0xFF3A4A88);            // tail
        g.pose().popMatrix();
    }
}
