package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.BlockDropRules;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/**
 * Block Drop — four-block pieces fall into a well; a full row clears and scores by the level.
 *
 * <p>Left/right (A/D) move the piece, up (W/X) turns it clockwise and Z counter-clockwise,
 * down (S) drops it one row and space drops it all the way. A piece that cannot fall any
 * further locks at the next gravity step; the run ends when a new piece has no room.
 */
public class BlockDropScreen extends ArcadeGameScreen {
    private static final int COLS = BlockDropRules.COLS, ROWS = BlockDropRules.ROWS;
    private static final double STEP = 1.0 / 60;  // fixed simulation step, 60 per second

    /** The seven pieces as four (x, y) cells in an n x n box, n from {@link #BOX}. */
    private static final int[][][] SHAPES = {
            {{0, 1}, {1, 1}, {2, 1}, {3, 1}},  // I
            {{0, 0}, {1, 0}, {0, 1}, {1, 1}},  // O
            {{1, 0}, {0, 1}, {1, 1}, {2, 1}},  // T
            {{1, 0}, {2, 0}, {0, 1}, {1, 1}},  // S
            {{0, 0}, {1, 0}, {1, 1}, {2, 1}},  // Z
            {{0, 0}, {0, 1}, {1, 1}, {2, 1}},  // J
            {{2, 0}, {0, 1}, {1, 1}, {2, 1}},  // L
    };
    private static final int[] BOX = {4, 2, 3, 3, 3, 3, 3};
    /** Block colours: diamond, gold, amethyst, emerald, redstone, lapis, copper. */
    private static final int[] COLORS = {0xFF4AEDD9, 0xFFFCDB4A, 0xFFA77BE0, 0xFF2EC454, 0xFFD42A2A, 0xFF2E5BD4, 0xFFE07A4A};
    /** Sideways nudges tried when a turn doesn't fit in place. */
    private static final int[] KICKS = {0, -1, 1, -2, 2};

    /** Settled cells: 0 empty, else the piece kind + 1. */
    private final int[][] well = new int[ROWS][COLS];
    private int kind, next, rot, px, py;
    private int lines, level;
    private double acc;
    private long lastMs;
    private double gravityLeft;

    private int cs = 7;  // cell size (layoutField)

    public BlockDropScreen(BlockPos cabinetPos) {
        super(cabinetPos, ArcadeGame.BLOCK_DROP);
    }

    // -------------------------------------------------- layout

    @Override protected void layoutField(int sw, int sh) {
        cs = sh >= 300 ? 10 : sh >= 260 ? 8 : 7;
        fw = Math.max(200, cs * COLS + 12 + 80);
        fh = cs * ROWS + 8;
    }

    @Override protected String startHintKey() { return "minigamesarcade.block_drop.start"; }

    @Override protected String hudCenter(long now) {
        return Component.translatable("minigamesarcade.block_drop.hud", level, lines).getString();
    }

    @Override protected String overDetail() {
        return Component.translatable("minigamesarcade.block_drop.detail", lines, level).getString();
    }

    /** Left edge of the well in field coordinates. */
    private int wellX() { return 6; }
    private int wellY() { return (fh - cs * ROWS) / 2; }

    // -------------------------------------------------- lifecycle

    @Override protected void resetGame() {
        for (int[] row : well) Arrays.fill(row, 0);
        lines = 0;
        level = 1;
        next = random.nextInt(SHAPES.length);
        kind = -1;
    }

    @Override protected void startGame(long now) {
        resetGame();
        lastMs = now;
        acc = 0;
        gravityLeft = BlockDropRules.gravityMs(level);
        spawn();
    }

    /** Brings the next piece in at the top; no room for it ends the run. */
    private void spawn() {
        kind = next;
        next = random.nextInt(SHAPES.length);
        rot = 0;
        px = (COLS - BOX[kind]) / 2;
        py = 0;
        gravityLeft = BlockDropRules.gravityMs(level);
        if (!fits(kind, rot, px, py)) {
            kind = -1;
            playSound(SoundEvents.NOTE_BLOCK_BASS, 0.6f, 0.8f);
            queueSound(160, SoundEvents.NOTE_BLOCK_BASS, 0.5f, 0.8f);
            shake(300, 2.0f);
            finishRun();
        }
    }

    // -------------------------------------------------- piece maths

    /** Cell {@code i} of piece {@code k} turned clockwise {@code r} times, inside its box. */
    private static int[] cell(int k, int r, int i) {
        int x = SHAPES[k][i][0], y = SHAPES[k][i][1], n = BOX[k];
        for (int j = 0; j < (r & 3); j++) {
            int t = x;
            x = n - 1 - y;
            y = t;
        }
        return new int[]{x, y};
    }

    private boolean fits(int k, int r, int x, int y) {
        for (int i = 0; i < 4; i++) {
            int[] c = cell(k, r, i);
            int cx = x + c[0], cy = y + c[1];
            if (cx < 0 || cx >= COLS || cy >= ROWS) return false;
            if (cy >= 0 && well[cy][cx] != 0) return false;
        }
        return true;
    }

    /** How many rows the current piece can still fall. */
    private int dropDistance() {
        int d = 0;
        while (fits(kind, rot, px, py + d + 1)) d++;
        return d;
    }

    // -------------------------------------------------- input

    @Override protected boolean gameKeyPressed(KeyEvent e) {
        int k = e.key();
        boolean left = k == GLFW.GLFW_KEY_LEFT || k == GLFW.GLFW_KEY_A;
        boolean right = k == GLFW.GLFW_KEY_RIGHT || k == GLFW.GLFW_KEY_D;
        boolean turnCw = k == GLFW.GLFW_KEY_UP || k == GLFW.GLFW_KEY_W || k == GLFW.GLFW_KEY_X;
        boolean turnCcw = k == GLFW.GLFW_KEY_Z;
        boolean down = k == GLFW.GLFW_KEY_DOWN || k == GLFW.GLFW_KEY_S;
        boolean drop = k == GLFW.GLFW_KEY_SPACE;
        if (!(left || right || turnCw || turnCcw || down || drop)) return false;
        if (kind < 0) return true;
        if (left || right) {
            int dx = left ? -1 : 1;
            if (fits(kind, rot, px + dx, py)) {
                px += dx;
                playSound(SoundEvents.NOTE_BLOCK_HAT, 1.4f, 0.25f);
            }
        } else if (turnCw || turnCcw) {
            turn(turnCw ? 1 : 3);
        } else if (down) {
            if (fits(kind, rot, px, py + 1)) {
                py++;
                score += BlockDropRules.SOFT_DROP;
                gravityLeft = BlockDropRules.gravityMs(level);
            } else {
                lock();
            }
        } else {
            int d = dropDistance();
            py += d;
            if (d > 0) addScore(BlockDropRules.HARD_DROP * d, cellCx(px + BOX[kind] / 2f), cellCy(py), 0xFFE6ECFF);
            shake(90, 1.0f);
            lock();
        }
        return true;
    }

    /** Turns the piece {@code quarter} quarter-turns, nudging it sideways if it must; a turn with no room is refused. */
    private void turn(int quarter) {
        int r = (rot + quarter) & 3;
        for (int kick : KICKS) {
            if (fits(kind, r, px + kick, py)) {
                rot = r;
                px += kick;
                playSound(SoundEvents.NOTE_BLOCK_HAT, 1.8f, 0.3f);
                return;
            }
        }
        playSound(SoundEvents.NOTE_BLOCK_BASS, 1.2f, 0.3f);  // blocked
    }

    // -------------------------------------------------- simulation

    @Override protected void tickGame(long now) {
        double dt = Math.min(0.1, (now - lastMs) / 1000.0);
        lastMs = now;
        acc += dt;
        while (acc >= STEP) {
            acc -= STEP;
            gravityLeft -= STEP * 1000;
            if (gravityLeft <= 0) {
                gravityLeft += BlockDropRules.gravityMs(level);
                if (kind >= 0 && fits(kind, rot, px, py + 1)) py++;
                else if (kind >= 0) lock();
            }
            if (state != State.PLAYING) return;
        }
    }

    /** Settles the piece, clears full rows and brings in the next piece. */
    private void lock() {
        for (int i = 0; i < 4; i++) {
            int[] c = cell(kind, rot, i);
            int cx = px + c[0], cy = py + c[1];
            if (cy >= 0) well[cy][cx] = kind + 1;
        }
        playUi(SoundEvents.STONE_PLACE, 1.0f, 0.5f);

        int cleared = 0;
        for (int y = ROWS - 1; y >= 0; y--) {
            boolean full = true;
            for (int x = 0; x < COLS; x++) if (well[y][x] == 0) { full = false; break; }
            if (!full) continue;
            for (int x = 0; x < COLS; x++) burst(cellCx(x), cellCy(y - cleared), 3, COLORS[well[y][x] - 1], 0.05f, 450);
            for (int yy = y; yy > 0; yy--) well[yy] = well[yy - 1].clone();
            well[0] = new int[COLS];
            cleared++;
            y++;  // check row y again: the row above has fallen into it
        }
        if (cleared > 0) {
            int points = BlockDropRules.lineScore(cleared, level);
            addScore(points, cellCx(COLS / 2f), cellCy(ROWS / 2f), COLORS[kind]);
            lines += cleared;
            playUi(SoundEvents.STONE_BREAK, 0.9f + cleared * 0.15f, 0.8f);
            playSound(SoundEvents.NOTE_BLOCK_PLING, 1.0f + cleared * 0.25f, 0.6f);
            if (cleared == 4) {
                floatText(fw / 2f, fh * 0.35f, Component.translatable("minigamesarcade.block_drop.four").getString(), 0xFF3EF0FF, 1.2f);
                flash(0xFFFFFF, 250, 120);
                shake(250, 2.5f);
            }
            int newLevel = BlockDropRules.level(lines);
            if (newLevel > level) {
                level = newLevel;
                floatText(fw / 2f, fh * 0.5f, Component.translatable("minigamesarcade.block_drop.level_up", level).getString(), 0xFF39FF6A, 1.1f);
                queueSound(150, SoundEvents.NOTE_BLOCK_BELL, 1.5f, 0.6f);
            }
        }
        spawn();
    }

    private float cellCx(float x) { return wellX() + (x + 0.5f) * cs; }
    private float cellCy(float y) { return wellY() + (y + 0.5f) * cs; }

    // -------------------------------------------------- rendering

    @Override protected void drawField(GuiGraphicsExtractor g, long now, int mx, int my) {
        g.fill(gx0, gy0, gx0 + fw, gy0 + fh, 0xFF0A0E18);
        int wx = gx0 + wellX(), wy = gy0 + wellY();
        g.fill(wx - 1, wy - 1, wx + COLS * cs + 1, wy + ROWS * cs + 1, 0xFF3A3A50);
        g.fill(wx, wy, wx + COLS * cs, wy + ROWS * cs, 0xFF05060C);

        for (int y = 0; y < ROWS; y++) for (int x = 0; x < COLS; x++) {
            if (well[y][x] != 0) block(g, wx + x * cs, wy + y * cs, COLORS[well[y][x] - 1], 255);
        }

        if (kind >= 0 && state == State.PLAYING) {
            int ghost = py + dropDistance();
            for (int i = 0; i < 4; i++) {
                int[] c = cell(kind, rot, i);
                g.outline(wx + (px + c[0]) * cs, wy + (ghost + c[1]) * cs, cs, cs, ArcadeFrame.withAlpha(COLORS[kind], 90));
            }
            for (int i = 0; i < 4; i++) {
                int[] c = cell(kind, rot, i);
                if (py + c[1] >= 0) block(g, wx + (px + c[0]) * cs, wy + (py + c[1]) * cs, COLORS[kind], 255);
            }
        }

        // Side panel: next piece, lines and level.
        int sx = wx + COLS * cs + 12;
        g.text(font, Component.translatable("minigamesarcade.block_drop.next").getString(), sx, wy + 2, 0xFF8A93A8, true);
        int box = cs * 4 + 4;
        g.outline(sx, wy + 12, box, box, 0xFF3A3A50);
        for (int i = 0; i < 4; i++) {
            int[] c = cell(next, 0, i);
            int off = (4 - BOX[next]) * cs / 2;
            block(g, sx + 2 + off + c[0] * cs, wy + 14 + off + c[1] * cs, COLORS[next], 255);
        }
        int ty = wy + 12 + box + 8;
        g.text(font, Component.translatable("minigamesarcade.block_drop.lines", lines).getString(), sx, ty, 0xFFE6ECFF, true);
        g.text(font, Component.translatable("minigamesarcade.block_drop.level", level).getString(), sx, ty + 11, 0xFFFFD54F, true);
    }

    /** One bevelled block cell. */
    private void block(GuiGraphicsExtractor g, int x, int y, int color, int alpha) {
        g.fill(x, y, x + cs, y + cs, ArcadeFrame.withAlpha(ArcadeFrame.lerpColor(color, 0xFF000000, 0.35f), alpha));
        g.fill(x, y, x + cs - 1, y + cs - 1, ArcadeFrame.withAlpha(color, alpha));
        g.fill(x, y, x + cs - 1, y + 1, ArcadeFrame.withAlpha(ArcadeFrame.lerpColor(color, 0xFFFFFFFF, 0.4f), alpha));
    }
}
