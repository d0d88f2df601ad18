/*
 * Runs a timed whack-a-mole round on a GRID x GRID field of holes below a time bar. Four parallel
 * per-hole arrays hold the round's state. pop fills a random empty hole, step clears mobs whose
 * time is up and ends the round at WhackRules.GAME_MS, and whack, reached from a click or a number
 * key, scores a hit or a miss. All timing uses simMs, advanced in fixed 1/60 s steps by tickGame,
 * so hit windows and animations do not depend on frame rate. drawField reads the same arrays to
 * animate rising, sinking and knocked mobs.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.WhackRules;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/**
 * Mob Whack — mobs pop out of a 3x3 field of holes and hide again; click one (or press its
 * number, 1-9 from the top left; the keypad keeps its own layout) before it hides. Zombies,
 * skeletons, creepers and the odd quick piglin are worth more in that order. A whack on an
 * empty hole costs points. The run lasts thirty seconds and gets faster as it goes.
 */
public class MobWhackScreen extends ArcadeGameScreen {
    private static final int GRID = WhackRules.GRID, HOLES = GRID * GRID;
    private static final double STEP = 1.0 / 60;  // fixed simulation step, 60 per second
    /** Time a mob takes to rise or sink, and to drop after a whack. */
    private static final double POP_MS = 120, KNOCK_MS = 250;

    /** Per hole: the mob kind up in it (-1 none), when it rose, when it goes down, whether it was whacked. */
    private final int[] mob = new int[HOLES];
    /**
     * Times in simMs; downAt is when a live mob starts to sink, or when a whacked one is gone.
     */
    private final double[] upAt = new double[HOLES];
    private final double[] downAt = new double[HOLES];
    private final boolean[] whacked = new boolean[HOLES];

    /**
     * Milliseconds of the round elapsed, advanced only by step.
     */
    private double simMs;
    /**
     * Countdown to the next pop in ms; any overshoot below zero carries into the next interval.
     */
    private double spawnLeftMs;
    private int hits, misses;
    private double acc;
    private long lastMs;

    public MobWhackScreen(BlockPos cabinetPos) {
        super(cabinetPos, ArcadeGame.MOB_WHACK);
    }

    // -------------------------------------------------- layout

    @Override protected void layoutField(int sw, int sh) {
        // Larger field on screens at least 260 px tall.
        fw = sh >= 260 ? 240 : 200;
        fh = sh >= 260 ? 180 : 150;
    }

    @Override protected String startHintKey() { return "minigamesarcade.mob_whack.start"; }

    @Override protected String hudCenter(long now) {
        // Whole seconds left, rounded up so the HUD shows 1 until the very end; 12,300 ms left
        // reads 13.
        long left = (long) Math.ceil(Math.max(0, WhackRules.GAME_MS - simMs) / 1000.0);
        return Component.translatable("minigamesarcade.mob_whack.hud", left).getString();
    }

    @Override protected String overDetail() {
        return Component.translatable("minigamesarcade.mob_whack.detail", hits, misses).getString();
    }

    private static final int TOP = 8;  // time bar strip
    private float cellW() { return fw / (float) GRID; }
    private float cellH() { return (fh - TOP) / (float) GRID; }
    /**
     * Hole centre x in field coordinates: column i % GRID, mid-cell.
     */
    private float holeX(int i) { return (i % GRID + 0.5f) * cellW(); }
    /** The hole's rim line, in field coordinates. */
    private float holeY(int i) { return TOP + (i / GRID + 0.8f) * cellH(); }
    /**
     * Side length of a head, half the smaller cell dimension.
     */
    private float headSize() { return Math.min(cellW(), cellH()) * 0.5f; }

    // -------------------------------------------------- lifecycle

    @Override protected void resetGame() {
        // -1 marks an empty hole; upAt and downAt are read only while a hole holds a mob, so they
        // need no reset.
        Arrays.fill(mob, -1);
        Arrays.fill(whacked, false);
        simMs = 0;
        spawnLeftMs = 0;
        hits = 0;
        misses = 0;
    }

    @Override protected void startGame(long now) {
        resetGame();
        lastMs = now;
        acc = 0;
        // First mob half a second in; with the 0 that resetGame leaves, a mob would pop on the
        // very first step.
        spawnLeftMs = 500;
    }

    // -------------------------------------------------- input

    @Override protected boolean gameKeyPressed(KeyEvent e) {
        int k = e.key();
        int hole = -1;
        if (k >= GLFW.GLFW_KEY_1 && k <= GLFW.GLFW_KEY_9) {
            // Number keys 1 to 9 map straight to holes 0 to 8, row by row from the top left.
            hole = k - GLFW.GLFW_KEY_1;
        } else if (k >= GLFW.GLFW_KEY_KP_1 && k <= GLFW.GLFW_KEY_KP_9) {
            int n = k - GLFW.GLFW_KEY_KP_1;  // keypad: 7 8 9 on the top row
            // Flips the row so the keypad's bottom row hits the bottom holes: with GRID 3, KP_1 (n
            // 0) gives (2 - 0) * 3 + 0 = hole 6 and KP_7 (n 6) gives (2 - 2) * 3 + 0 = hole 0.
            hole = (GRID - 1 - n / GRID) * GRID + n % GRID;
        }
        if (hole < 0) return false;
        whack(hole);
        return true;
    }

    @Override protected boolean gameMouseClicked(double fx, double fy, int button) {
        // Only left clicks inside the field and below the time strip count; fx and fy are already
        // field-relative.
        if (button != 0 || fx < 0 || fx >= fw || fy < TOP || fy >= fh) return false;
        // min pulls a coordinate that rounds onto the far edge back into the last column or row.
        int col = Math.min(GRID - 1, (int) (fx / cellW()));
        int row = Math.min(GRID - 1, (int) ((fy - TOP) / cellH()));
        whack(row * GRID + col);
        return true;
    }

    private void whack(int i) {
        float x = holeX(i), y = holeY(i) - headSize();
        // A hit needs a mob that is up, not yet whacked and not yet sinking; anything else, an
        // empty hole included, counts as a miss.
        if (mob[i] >= 0 && !whacked[i] && simMs < downAt[i]) {
            whacked[i] = true;
            // Cuts the mob's time short: it drops over KNOCK_MS and step clears it then.
            downAt[i] = simMs + KNOCK_MS;
            hits++;
            int kind = mob[i];
            // Points float from the top of the head, gold for a piglin.
            addScore(WhackRules.points(kind), x, y, kind == WhackRules.PIGLIN ? 0xFFFFD54F : 0xFF39FF6A);
            burst(x, y + headSize() / 2, 10, FACE[kind], 0.06f, 400);
            // Pitch rises with the mob kind.
            playUi(SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, 1.2f + kind * 0.1f, 0.5f);
            playSound(SoundEvents.NOTE_BLOCK_PLING, 1.0f + kind * 0.2f, 0.5f);
            if (kind == WhackRules.PIGLIN) flash(0xFFD54F, 160, 70);
        } else {
            misses++;
            // A miss subtracts WhackRules.MISS.
            addScore(-WhackRules.MISS, x, y, 0xFFFF5252);
            playSound(SoundEvents.NOTE_BLOCK_BASEDRUM, 0.7f, 0.6f);
            shake(90, 1.0f);
        }
    }

    // -------------------------------------------------- simulation

    @Override protected void tickGame(long now) {
        // Frame time capped at 0.1 s, so a stall runs at most 6 steps; the loop stops once the
        // round has ended.
        double dt = Math.min(0.1, (now - lastMs) / 1000.0);
        lastMs = now;
        acc += dt;
        while (acc >= STEP) {
            acc -= STEP;
            step();
            if (state != State.PLAYING) return;
        }
    }

    private void step() {
        // About 16.67 ms per step.
        simMs += STEP * 1000;
        if (simMs >= WhackRules.GAME_MS) {
            playSound(SoundEvents.NOTE_BLOCK_BELL, 1.0f, 0.8f);
            // A second, lower bell follows 150 ms later.
            queueSound(150, SoundEvents.NOTE_BLOCK_BELL, 0.75f, 0.8f);
            finishRun();
            return;
        }
        for (int i = 0; i < HOLES; i++) {
            // An unwhacked mob stays POP_MS past downAt so it can sink on screen; a whacked one
            // goes at downAt, which whack set to the hit time plus KNOCK_MS.
            if (mob[i] >= 0 && simMs >= downAt[i] + (whacked[i] ? 0 : POP_MS)) {
                mob[i] = -1;
                whacked[i] = false;
            }
        }
        spawnLeftMs -= STEP * 1000;
        if (spawnLeftMs <= 0) {
            // Adding rather than assigning keeps the overshoot, so the spawnMs intervals hold on
            // average; at most one mob pops per step.
            spawnLeftMs += WhackRules.spawnMs(simMs);
            pop();
        }
    }

    /** Raises a random mob in a random empty hole (none when every hole is taken). */
    private void pop() {
        int empty = 0;
        for (int m : mob) if (m < 0) empty++;
        if (empty == 0) return;
        // pick is a uniform index among the empty holes only.
        int pick = random.nextInt(empty);
        for (int i = 0; i < HOLES; i++) {
            // pick-- runs only for empty holes, since || skips it for taken ones; with empties 1,
            // 4, 7 and pick 1, hole 1 takes pick to 0 and hole 4 is chosen.
            if (mob[i] >= 0 || pick-- > 0) continue;
            // The kind comes from a 0 to 99 roll through WhackRules.kindFor.
            int kind = WhackRules.kindFor(random.nextInt(100));
            mob[i] = kind;
            whacked[i] = false;
            upAt[i] = simMs;
            // How long the mob stays up depends on elapsed time and kind.
            downAt[i] = simMs + WhackRules.upMs(simMs, kind);
            playSound(SoundEvents.NOTE_BLOCK_HAT, 1.6f + random.nextFloat() * 0.3f, 0.2f);
            return;
        }
    }

    // -------------------------------------------------- rendering

    /** Face colours by kind: zombie, skeleton, creeper, piglin. */
    private static final int[] FACE = {0xFF4C8A3C, 0xFFC8C8C0, 0xFF5FC84A, 0xFFEBA09A};
    /**
     * Eye and mouth colours, in the same kind order as FACE.
     */
    private static final int[] FEATURE = {0xFF1E3A16, 0xFF3A3A3A, 0xFF0A1A0A, 0xFFFFD54F};

    @Override protected void drawField(GuiGraphicsExtractor g, long now, int mx, int my) {
        g.fill(gx0, gy0, gx0 + fw, gy0 + fh, 0xFF2E5A1E);  // grass

        // Time left.
        float left = (float) Math.max(0, 1 - simMs / WhackRules.GAME_MS);
        // Full bar while not playing; red below 20% left.
        int barW = (int) ((fw - 4) * (state == State.PLAYING ? left : 1));
        g.fill(gx0 + 2, gy0 + 2, gx0 + fw - 2, gy0 + TOP - 2, 0xFF0A0A10);
        g.fill(gx0 + 2, gy0 + 2, gx0 + 2 + barW, gy0 + TOP - 2, left < 0.2f && state == State.PLAYING ? 0xFFFF5252 : 0xFFFFB74D);

        float s = headSize();
        for (int i = 0; i < HOLES; i++) {
            int hx = gx0 + Math.round(holeX(i)), hy = gy0 + Math.round(holeY(i));
            int hw = Math.round(s * 0.8f);
            g.fill(hx - hw, hy - 3, hx + hw, hy + 3, 0xFF1A0E06);  // hole

            // Mobs are drawn only during play.
            if (mob[i] < 0 || state != State.PLAYING) continue;
            // Height fraction from 0 to 1: the smaller of how far the mob has risen (time since
            // upAt over POP_MS, capped at 1) and how far it is from fully sunk. It is 0.5 at 60 ms
            // after rising if POP_MS is 120, and an unwhacked mob goes from 1 to 0 over POP_MS
            // after downAt.
            double rise = Math.min(Math.min(1, (simMs - upAt[i]) / POP_MS), Math.max(0, (downAt[i] + (whacked[i] ? 0 : POP_MS) - simMs) / POP_MS));
            // A whacked mob instead drops linearly over KNOCK_MS, reaching 0 at downAt.
            if (whacked[i]) rise = Math.max(0, (downAt[i] - simMs) / KNOCK_MS);
            int top = hy - (int) Math.round(s * rise);
            int half = Math.round(s / 2);
            int kind = mob[i];
            // Clips the head to above the rim line, so a partly risen mob looks cut off by the
            // hole.
            g.enableScissor(hx - half, gy0, hx + half, hy);
            g.fill(hx - half, top, hx + half, top + Math.round(s), FACE[kind]);
            int eye = Math.max(2, Math.round(s / 6));
            int ey = top + Math.round(s * 0.35f);
            if (whacked[i]) {
                // Dazed: flat eyes.
                g.fill(hx - half / 2 - eye, ey + eye / 2, hx - half / 2 + eye, ey + eye / 2 + 1, FEATURE[kind]);
                g.fill(hx + half / 2 - eye, ey + eye / 2, hx + half / 2 + eye, ey + eye / 2 + 1, FEATURE[kind]);
            } else {
                g.fill(hx - half / 2 - eye / 2, ey, hx - half / 2 + eye / 2 + 1, ey + eye, FEATURE[kind]);
                g.fill(hx + half / 2 - eye / 2, ey, hx + half / 2 + eye / 2 + 1, ey + eye, FEATURE[kind]);
            }
            if (kind == WhackRules.CREEPER) {
                g.fill(hx - eye / 2, ey + eye, hx + eye / 2 + 1, ey + eye * 3, FEATURE[kind]);
            } else if (kind == WhackRules.PIGLIN) {
                g.fill(hx - eye, ey + eye, hx + eye, ey + eye * 2, 0xFFD97A7A);  // snout
            } else {
                g.fill(hx - half / 2, ey + eye * 2, hx + half / 2, ey + eye * 2 + 1, FEATURE[kind]);
            }
            g.disableScissor();
            // Redraws the lower half of the hole after the scissor, so the rim lies in front of
            // the mob.
            g.fill(hx - hw, hy, hx + hw, hy + 3, 0xFF1A0E06);  // front rim over the mob
        }

        // Hole numbers for the keyboard, faint.
        for (int i = 0; i < HOLES; i++) {
            // Labels 1 to 9 beside the holes, matching the number keys.
            g.text(font, String.valueOf(i + 1), gx0 + Math.round(holeX(i) + s * 0.8f) + 2, gy0 + Math.round(holeY(i)) - 3, 0x60FFFFFF, false);
        }
    }
}
