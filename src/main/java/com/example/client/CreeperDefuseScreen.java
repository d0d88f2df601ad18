/*
 * Runs a whack-a-creeper round on a grid of pads that input, simulation and drawing all share.
 * Number keys, keypad keys and left clicks each resolve to a pad index and go through snip, which
 * either scores a live creeper or charges the miss penalty. tickGame turns wall time into fixed
 * 1/120 s steps. Each step counts down the spawn timer, every fuse and every blast, calls spawn
 * and explode, and ends the run when lives reach zero. drawField only reads the same pads, and
 * startGame must run before ticking because it resets them along with lastMs and acc.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.DefuseRules;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/**
 * Creeper Defuse: creepers pop up on a 3x3 grid of pads, hissing; snip each one (click it, or press
 * its number key 1-9, top row first) before its fuse burns down. The earlier the snip, the more it
 * scores; snipping an empty pad costs a few points. Three explosions end the run, and as it goes on
 * the fuses shorten and the creepers come faster (see {@link DefuseRules}).
 */
public class CreeperDefuseScreen extends ArcadeGameScreen {
    private static final double STEP = 1.0 / 120;  // fixed simulation step, 120 per second
    private static final int PADS = DefuseRules.COLS * DefuseRules.ROWS;
    private static final int FIELD_W = 200, FIELD_H = 150;
    private static final int PAD = 44, PAD_GAP = 6;  // pad size and spacing, field pixels
    /**
     * Left offset that centres the grid in the 200-pixel field: with three columns the grid is
     * 3*44 + 2*6 = 144 wide, so GRID_X = (200 - 144) / 2 = 28.
     */
    private static final int GRID_X = (FIELD_W - (DefuseRules.COLS * PAD + (DefuseRules.COLS - 1) * PAD_GAP)) / 2;
    private static final int GRID_Y = 2;
    /**
     * Seconds a blast stays on screen; while it runs the pad also counts as taken, so no creeper
     * spawns there.
     */
    private static final double BLAST_S = 0.5;

    /** One pad: a creeper with its fuse burning, or empty; {@code blast} counts down after an explosion. */
    private static final class Pad {
        boolean live;
        /**
         * fuse is the creeper's full fuse in seconds and left the seconds remaining, so left /
         * fuse falls from 1 toward 0.
         */
        double fuse, left, blast;
    }

    /**
     * Filled once in the constructor and reused for every round, so no slot is ever null.
     */
    private final Pad[] pads = new Pad[PADS];
    private int lives, defused;
    /**
     * playedS is simulated play time, which drives difficulty; spawnIn is seconds to the next
     * spawn attempt; nextHiss is the warning sound's cooldown.
     */
    private double playedS, spawnIn, nextHiss;
    private double acc;
    private long lastMs;

    public CreeperDefuseScreen(BlockPos cabinetPos) {
        super(cabinetPos, ArcadeGame.CREEPER_DEFUSE);
        for (int i = 0; i < PADS; i++) pads[i] = new Pad();
    }

    // -------------------------------------------------- hooks

    @Override protected void layoutField(int width, int height) {
        fw = FIELD_W;
        fh = FIELD_H;
    }

    @Override protected String startHintKey() { return "minigamesarcade.creeper_defuse.start"; }

    @Override protected String hudCenter(long now) {
        return Component.translatable("minigamesarcade.creeper_defuse.hud", lives).getString();
    }

    @Override protected String overDetail() {
        return Component.translatable("minigamesarcade.creeper_defuse.detail", defused).getString();
    }

    /** The mouse snips during play, so a click never starts a round. */
    @Override protected boolean clickToStart() { return false; }

    @Override protected void resetGame() {
        // Only live and blast are cleared; spawn rewrites fuse and left before a pad goes live
        // again.
        for (Pad p : pads) { p.live = false; p.blast = 0; }
        lives = DefuseRules.LIVES;
        defused = 0;
        playedS = 0;
        // The first creeper comes half a second in, and later gaps come from DefuseRules.spawnMs.
        spawnIn = 0.5;
        nextHiss = 0;
    }

    @Override protected void startGame(long now) {
        resetGame();
        lastMs = now;
        acc = 0;
    }

    // -------------------------------------------------- input

    @Override protected boolean gameKeyPressed(KeyEvent event) {
        int k = event.key();
        // GLFW codes for keys 1 to 9 are consecutive, so subtracting KEY_1 gives 0 to 8: key 1 is
        // pad 0 at top left, and key 4 is pad 3, the first pad of the second row.
        if (k >= GLFW.GLFW_KEY_1 && k <= GLFW.GLFW_KEY_9) { snip(k - GLFW.GLFW_KEY_1); return true; }
        if (k >= GLFW.GLFW_KEY_KP_1 && k <= GLFW.GLFW_KEY_KP_9) { snip(k - GLFW.GLFW_KEY_KP_1); return true; }
        return false;
    }

    @Override protected boolean gameMouseClicked(double fx, double fy, int button) {
        int i = padAt(fx, fy);
        // A click between pads, or with any button but the left one, is reported as not handled.
        if (i < 0 || button != 0) return false;
        snip(i);
        return true;
    }

    /** Index of the pad under a field point, or -1 between and outside the pads. */
    private static int padAt(double fx, double fy) {
        for (int i = 0; i < PADS; i++) {
            int x = padX(i), y = padY(i);
            // The bounds are half-open, so gap pixels match no pad: with GRID_X = 28, pad 0 spans
            // x 28 to 71 and pad 1 starts at 78, so fx = 72 gives -1.
            if (fx >= x && fx < x + PAD && fy >= y && fy < y + PAD) return i;
        }
        return -1;
    }

    /**
     * Index to column and row, row by row: with three columns, pad 4 is at column 1, row 1, so x =
     * 28 + 50 = 78 and y = 2 + 50 = 52.
     */
    private static int padX(int i) { return GRID_X + (i % DefuseRules.COLS) * (PAD + PAD_GAP); }
    private static int padY(int i) { return GRID_Y + (i / DefuseRules.COLS) * (PAD + PAD_GAP); }

    private void snip(int i) {
        Pad p = pads[i];
        float cx = padX(i) + PAD / 2f, cy = padY(i) + PAD / 2f;
        // A pad still showing a blast is not live, so snipping it also counts as a miss.
        if (!p.live) {
            // A snip at thin air: harmless, but it costs a little.
            addScore(-DefuseRules.MISS, cx, cy, 0xFFFF8A80);
            playSound(SoundEvents.NOTE_BLOCK_BASS, 0.7f, 0.5f);
            return;
        }
        // Clearing live first means later steps can no longer explode this creeper.
        p.live = false;
        defused++;
        // Points take the fraction of fuse left: a 2.0 s fuse snipped with 1.5 s left passes 0.75.
        addScore(DefuseRules.points((float) (p.left / p.fuse)), cx, cy, 0xFF7CFF5A);
        burst(cx, cy, 14, 0xFF4CB848, 0.05f, 500);
        playUi(SoundEvents.SHEEP_SHEAR, 1.0f + random.nextFloat() * 0.2f, 0.8f);
        // Pitch climbs 0.02 for each creeper defused, capped at 0.8 extra after 40.
        playSound(SoundEvents.NOTE_BLOCK_PLING, 1.2f + Math.min(0.8f, defused * 0.02f), 0.4f);
    }

    // -------------------------------------------------- simulation

    @Override protected void tickGame(long now) {
        // The 0.1 s cap keeps a long stall from running more than 12 steps in one tick.
        double dt = Math.min(0.1, (now - lastMs) / 1000.0);
        lastMs = now;
        acc += dt;
        while (acc >= STEP) {
            acc -= STEP;
            step(STEP);
            // Once finishRun has changed the state, the rest of the accumulated time is dropped.
            if (state != State.PLAYING) return;
        }
    }

    private void step(double dt) {
        playedS += dt;
        long playedMs = (long) (playedS * 1000);
        spawnIn -= dt;
        if (spawnIn <= 0) {
            spawn(playedMs);
            // The timer restarts even when spawn found no free pad, so a full grid skips that
            // spawn rather than retrying every step.
            spawnIn = DefuseRules.spawnMs(playedMs) / 1000.0;
        }
        boolean shortFuse = false;
        for (int i = 0; i < PADS; i++) {
            Pad p = pads[i];
            // Blasts count down whether or not the pad holds a creeper; a value a little below
            // zero reads as no blast everywhere.
            if (p.blast > 0) p.blast -= dt;
            if (!p.live) continue;
            p.left -= dt;
            if (p.left < p.fuse * 0.3) shortFuse = true;
            if (p.left <= 0) {
                explode(i);
                // The run ends on the explosion that takes the last life, and pads later in the
                // array are not updated in that step.
                if (lives <= 0) { finishRun(); return; }
            }
        }
        nextHiss -= dt;
        // nextHiss keeps falling between warnings, so the first short fuse hisses at once and
        // later ones at most every 0.25 s.
        if (shortFuse && nextHiss <= 0) {
            nextHiss = 0.25;
            playSound(SoundEvents.NOTE_BLOCK_SNARE, 1.8f, 0.25f);
        }
    }

    /** A creeper on a random empty pad; none when all nine are taken. */
    private void spawn(long playedMs) {
        int free = 0;
        for (Pad p : pads) if (!p.live && p.blast <= 0) free++;
        if (free == 0) return;
        // Picks evenly among free pads, and the loop below counts pick down over free pads only:
        // with four free, pick = 2 takes the third.
        int pick = random.nextInt(free);
        for (Pad p : pads) {
            if (p.live || p.blast > 0) continue;
            if (pick-- == 0) {
                p.live = true;
                // The fuse length is fixed at spawn time, so later speed-ups don't shorten a
                // creeper already burning.
                p.fuse = DefuseRules.fuseMs(playedMs) / 1000.0;
                p.left = p.fuse;
                playUi(SoundEvents.CREEPER_PRIMED, 0.9f + random.nextFloat() * 0.2f, 0.5f);
                return;
            }
        }
    }

    private void explode(int i) {
        Pad p = pads[i];
        p.live = false;
        p.blast = BLAST_S;
        // The caller, step, checks for zero lives right after this.
        lives--;
        float cx = padX(i) + PAD / 2f, cy = padY(i) + PAD / 2f;
        burst(cx, cy, 30, 0xFFB0B0B0, 0.09f, 700);
        burst(cx, cy, 16, 0xFFFFB74D, 0.06f, 400);
        playSound(SoundEvents.GENERIC_EXPLODE, 1.0f, 0.7f);
        flash(0xFFFFFF, 220, 120);
        shake(300, 3.0f);
        floatText(cx, cy, Component.translatable("minigamesarcade.creeper_defuse.boom").getString(), 0xFFFF5252, 1.0f);
    }

    // -------------------------------------------------- rendering

    private static final String[] FACE = {
            "gggggggg", "gGgggGgg", "gkkggkkg", "gkkggkkg", "gggkkggg", "ggkkkkgg", "ggkkkkgg", "ggkggkgg"};

    @Override protected void drawField(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        g.fill(gx0, gy0, gx0 + fw, gy0 + fh, 0xFF10180C);
        // padAt works in field coordinates, so the mouse position is shifted by the field origin.
        int hover = padAt(mouseX - gx0, mouseY - gy0);
        for (int i = 0; i < PADS; i++) {
            Pad p = pads[i];
            int x = gx0 + padX(i), y = gy0 + padY(i);
            // Grass-block pad, lit under the mouse.
            g.fill(x, y, x + PAD, y + PAD, 0xFF5A3A22);
            g.fill(x, y, x + PAD, y + 6, 0xFF5DA83A);
            if (i == hover && state == State.PLAYING) g.outline(x, y, PAD, PAD, 0xFFFFFFFF);
            g.text(font, String.valueOf(i + 1), x + 2, y + PAD - 9, 0x80FFFFFF, false);
            if (p.live) drawCreeper(g, p, x, y, now);
            if (p.blast > 0) {
                // t runs from 0 to 1 as the blast fades, so r grows from 6 to 28 and alpha drops
                // from 220 to 0; with 0.25 s left, r = 17 and alpha = 110.
                float t = (float) (1 - p.blast / BLAST_S);
                int r = (int) (6 + t * PAD / 2f);
                int alpha = (int) (220 * (1 - t));
                g.fill(x + PAD / 2 - r, y + PAD / 2 - r, x + PAD / 2 + r, y + PAD / 2 + r, ArcadeFrame.withAlpha(0xFFB74D, alpha));
                g.fill(x + PAD / 2 - r / 2, y + PAD / 2 - r / 2, x + PAD / 2 + r / 2, y + PAD / 2 + r / 2, ArcadeFrame.withAlpha(0xFFFFFF, alpha));
            }
        }
    }

    /** The creeper's face, swelling and blinking white as its fuse runs low, with the fuse bar beneath. */
    private void drawCreeper(GuiGraphicsExtractor g, Pad p, int x, int y, long now) {
        float left = (float) (p.left / p.fuse);
        boolean blink = left < 0.3f && (now / 90) % 2 == 0;
        // The face grows from 1.0 on a fresh fuse to 1.15 as the fuse reaches zero.
        float swell = 1.0f + (1 - left) * 0.15f;
        g.pose().pushMatrix();
        g.pose().translate(x + PAD / 2f, y + PAD / 2f - 2);
        // Each face cell becomes 4 pixels, so the 8-cell face is 32 pixels wide, or about 37 when
        // fully swollen.
        g.pose().scale(4 * swell, 4 * swell);
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                char ch = FACE[r].charAt(c);
                // 'k' cells draw dark, 'G' cells light green and any other letter the base green;
                // during a blink every cell is white.
                int col = blink ? 0xFFF0F0F0 : ch == 'k' ? 0xFF0A1A0A : ch == 'G' ? 0xFF7CD85A : 0xFF4CB848;
                // Offsetting by 4 centres the 8 by 8 grid on the translated pad centre.
                g.fill(c - 4, r - 4, c - 3, r - 3, col);
            }
        }
        g.pose().popMatrix();
        int bw = PAD - 8;
        int barCol = left < 0.3f ? 0xFFFF5252 : left < 0.6f ? 0xFFFFB74D : 0xFF7CFF5A;
        g.fill(x + 4, y + PAD - 4, x + 4 + bw, y + PAD - 2, 0xFF000000);
        // The bar fills the fraction of the 36-pixel track still left, rounded, so half a fuse
        // fills 18 pixels.
        g.fill(x + 4, y + PAD - 4, x + 4 + Math.round(bw * left), y + PAD - 2, barCol);
    }
}
