/*
 * Runs a tile-maze chase game on a fixed 120-per-second simulation. tickGame banks elapsed wall
 * time and calls step in fixed slices; step advances the pause timers, the scatter/chase clock and
 * the fright timer, then moves the bee, moves the four mobs, releases house mobs and checks
 * collisions, in that order. The bee and the mobs share the Mover model: a cell, plus fractional
 * progress toward the next cell along a heading. drawField turns their cell-unit positions into
 * pixels using the tile size from layoutField and the maze origin it recomputes each frame. Dots,
 * honeycombs and the flower live in two boolean grids and a countdown; eating the last dot or
 * touching an unscared mob starts a timed pause, after which positions reset.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.BeelineRules;

import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import org.lwjgl.glfw.GLFW;

/**
 * Beeline — a maze game where you are a bee collecting pollen while four mobs hunt you.
 *
 * <p>Each mob has a <em>scatter corner</em> it retreats to on a clock-driven schedule and its own
 * chase rule otherwise. Honeycombs scare the mobs (they turn blue); a scared mob that touches the
 * bee gets stung and flies home as eyes. A flower bonus appears below the house after 70 and 150
 * dots: Creeper follows the bee, Enderman cuts it off, Blaze aims off the creeper, Phantom hunts
 * from afar and shies away up close.
 */
public class BeelineScreen extends ArcadeGameScreen {
    //                     0         1
    //                     0123456789012345678
    private static final String[] MAZE = {
            "###################",  // 0   X = outside the maze, T = wrap tunnel
            "#........#........#",  // 1   - = house door
            "#o##.###.#.###.##o#",  // 2
            "#.................#",  // 3
            "#.##.#.#####.#.##.#",  // 4
            "#....#...#...#....#",  // 5
            "####.###.#.###.####",  // 6
            "XXX#.#   B   #.#XXX",  // 7   B = creeper start, just above the door
            "####.# ##-## #.####",  // 8
            "T   .  #GGG#  .   T",  // 9   tunnel row; GGG = mob house
            "####.# ##### #.####",  // 10
            "XXX#.#       #.#XXX",  // 11  flower appears at (9,11)
            "####.# ##### #.####",  // 12
            "#........#........#",  // 13
            "#.##.###.#.###.##.#",  // 14
            "#o.#.....P.....#.o#",  // 15  P = bee start
            "##.#.#.#####.#.#.##",  // 16
            "#....#...#...#....#",  // 17
            "#.######.#.######.#",  // 18
            "#.................#",  // 19
            "###################",  // 20
    };

    /**
     * W and H must match the row length and row count of MAZE, because at() and every grid loop
     * index MAZE with them directly.
     */
    private static final int W = 19, H = 21;
    /**
     * at() reports 'T' for out-of-range columns only on this row, so open() lets movers step off
     * either side edge here, and wrapX brings them back on the opposite side.
     */
    private static final int TUNNEL_ROW = 9;
    /**
     * The door cell is where leaving mobs become ACTIVE, where the creeper starts, and where
     * returning eyes switch to ENTERING.
     */
    private static final int DOOR_X = 9, DOOR_Y = 7;
    /**
     * The flower cell is a blank, open cell in MAZE row 11, so it never holds a dot.
     */
    private static final int HOUSE_Y = 9, FLOWER_X = 9, FLOWER_Y = 11;
    /**
     * The order UP, LEFT, DOWN, RIGHT pairs each index with its opposite two places away, so (d +
     * 2) % 4 reverses a heading; for example LEFT (1) becomes RIGHT (3).
     */
    private static final int[] DX = {0, -1, 0, 1}, DY = {-1, 0, 1, 0};  // UP LEFT DOWN RIGHT
    private static final int UP = 0, LEFT = 1, DOWN = 2, RIGHT = 3;
    /**
     * Because the step is fixed, speeds are in cells per second; the level-0 bee moves 5.6 / 120,
     * about 0.047 of a cell, per step.
     */
    private static final double STEP = 1.0 / 120;  // fixed simulation step, 120 per second

    /** A grid mover: current cell, heading, progress t∈[0,1) from (tx,ty) toward the next cell. */
    private static final class Mover {
        /**
         * tx,ty is the last cell entered and t is the fraction travelled toward tx+DX[dir],
         * ty+DY[dir]; a fresh mover heads LEFT.
         */
        int tx, ty, dir = LEFT;
        double t;
        boolean stopped;
        /**
         * Positions are in cell units, with +0.5 marking a cell centre. Walkers set them through
         * sync, while the HOUSE, LEAVING and ENTERING code writes them directly.
         */
        double px, py;  // render position
        /**
         * place resets progress and centres the render position but keeps the current heading.
         */
        void place(int x, int y) { tx = x; ty = y; t = 0; px = x + 0.5; py = y + 0.5; }
        /**
         * For example, tx=4 heading RIGHT with t=0.25 gives px=4.75.
         */
        void sync() { px = tx + 0.5 + DX[dir] * t; py = ty + 0.5 + DY[dir] * t; }
    }

    /**
     * Mobs cycle HOUSE → LEAVING → ACTIVE; a stung ACTIVE mob goes EYES → ENTERING → LEAVING,
     * skipping HOUSE.
     */
    private enum MobState { HOUSE, LEAVING, ACTIVE, EYES, ENTERING }
    /** A hunting mob; its kind picks the scatter corner, chase rule and sprite. */
    private static final class Mob {
        /**
         * kind indexes the scatter-corner table, MOB_PALS and the release arrays, so it must stay
         * within 0–3.
         */
        final int kind;  // 0 creeper, 1 enderman, 2 blaze, 3 phantom
        final Mover m = new Mover();
        MobState state = MobState.HOUSE;
        boolean scared;
        /**
         * bobT advances only while the mob is in HOUSE and sets the phase of its sine bob.
         */
        double bobT;
        Mob(int kind) { this.kind = kind; }
    }

    // -------------------------------------------------- state

    private final Mover bee = new Mover();
    /**
     * Array order matters: the blaze rule in target reads mobs[0] as the creeper.
     */
    private final Mob[] mobs = {new Mob(0), new Mob(1), new Mob(2), new Mob(3)};
    /**
     * Both grids are indexed [y][x]; a cell true in either one counts toward dotsLeft.
     */
    private final boolean[][] pollen = new boolean[H][W];
    private final boolean[][] combs = new boolean[H][W];
    /**
     * The queued direction is never cleared by moving, only by resetPositions, so the bee takes
     * that turn at the first cell where it opens.
     */
    private int queued = -1;
    private int level, lives, dotsLeft, dotsEaten;
    /**
     * Reset only in resetGame, so at most one bonus life is granted per run.
     */
    private boolean extraLifeGiven;
    // timing
    private double acc;
    private long lastMs;
    /**
     * modeT advances only while no fright is active, so a honeycomb pauses the scatter/chase
     * schedule.
     */
    private double modeT;            // scatter/chase clock
    private boolean chase;
    private double frightLeft;
    /**
     * Counts stings since the last honeycomb and sets the point multiplier.
     */
    private int stingChain;
    private double levelT;           // time this level (house release schedule)
    private double flowerLeft;
    private double readyLeft;        // ready pause at level start
    /**
     * deathT and clearT are -1 when idle and count up from 0 during their sequence; freezeT is
     * checked first in step, so it also holds those sequences still.
     */
    private double deathT = -1, clearT = -1, freezeT;
    private boolean wakaFlip;
    /**
     * Throttles the fright flute to one note per 260 ms.
     */
    private long nextSirenMs;

    public BeelineScreen(BlockPos cabinetPos) {
        super(cabinetPos, ArcadeGame.BEELINE);
    }

    // -------------------------------------------------- layout

    private int ts = 8, ox, oy;  // tile size (layoutField) + maze origin (drawField)

    private static final int WALL_FILL = 0xFF2A1806, WALL_EDGE = 0xFFFFB82A;
    private static final int BG = 0xFF0E0802;

    /**
     * The tile size depends on screen height. For sh=250: ts=9, fw=max(200, 9·19+60)=231,
     * fh=9·21+14=203; the extra height leaves 12 pixels above the maze for the HUD row.
     */
    @Override protected void layoutField(int sw, int sh) {
        ts = sh >= 280 ? 10 : sh >= 240 ? 9 : 7;
        fw = Math.max(200, ts * W + 60);
        fh = ts * H + 14;
    }

    @Override protected String startHintKey() { return "minigamesarcade.beeline.start"; }
    /**
     * level is zero-based, so the displayed level is level + 1.
     */
    @Override protected String hudCenter(long now) {
        return net.minecraft.network.chat.Component.translatable("minigamesarcade.beeline.hud", level + 1).getString();
    }
    @Override protected String overDetail() {
        return net.minecraft.network.chat.Component.translatable("minigamesarcade.beeline.detail", level + 1).getString();
    }

    // -------------------------------------------------- lifecycle

    @Override protected void resetGame() {
        level = 0;
        // Counts spare lives: the run ends only when lives drops below 0 after a death, so 2 gives
        // three attempts.
        lives = 2;
        extraLifeGiven = false;
        fillMaze();
        resetPositions();
        // Leaves no ready pause here; startGame sets its own pause after calling this.
        readyLeft = 0;
    }

    @Override protected void startGame(long now) {
        resetGame();
        // Resetting lastMs makes the first tick measure time from the start instead of from a
        // stale timestamp.
        lastMs = now;
        acc = 0;
        readyLeft = 2.2;
        float[] jingle = {1.0f, 1.26f, 1.5f, 1.26f, 1.68f, 1.5f, 2.0f};
        // Passes 150 ms multiples, so the seven pitches sound one after another.
        for (int i = 0; i < jingle.length; i++) queueSound(i * 150L, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BELL, jingle[i], 0.5f);
    }

    private void fillMaze() {
        dotsLeft = 0;
        dotsEaten = 0;
        // Both '.' and 'o' cells count toward dotsLeft, so honeycombs must be eaten to clear a
        // level.
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            char c = MAZE[y].charAt(x);
            pollen[y][x] = c == '.';
            combs[y][x] = c == 'o';
            if (c == '.' || c == 'o') dotsLeft++;
        }
        // Clears any flower left from the previous level.
        flowerLeft = 0;
    }

    /** Positions after a death or level clear — dots untouched. */
    private void resetPositions() {
        // (9,15) is the 'P' cell; the bee waits there stopped until a key queues an open
        // direction.
        bee.place(9, 15);
        bee.dir = LEFT;
        bee.stopped = true;
        queued = -1;
        for (Mob m : mobs) {
            m.scared = false;
            if (m.kind == 0) {
                m.state = MobState.ACTIVE;       // creeper begins at the door, like Blinky
                m.m.place(DOOR_X, DOOR_Y);
                m.m.dir = LEFT;
            } else {
                m.state = MobState.HOUSE;
                // Kinds 1–3 are placed at columns 8, 9 and 10, the three 'G' house cells.
                m.m.place(8 + (m.kind - 1), HOUSE_Y);
            }
        }
        // Restarting modeT and levelT after every death or clear restarts both the mode schedule
        // and the release timers. dotsEaten is not reset, though, so dot thresholds already met
        // release their mobs at once.
        modeT = 0;
        chase = false;
        frightLeft = 0;
        levelT = 0;
        deathT = -1;
    }

    // -------------------------------------------------- input

    @Override protected boolean gameKeyPressed(KeyEvent e) {
        int k = e.key();
        // Arrow keys and WASD map to the same four headings; any other key gives -1 and is not
        // consumed.
        int d = k == GLFW.GLFW_KEY_UP || k == GLFW.GLFW_KEY_W ? UP
                : k == GLFW.GLFW_KEY_LEFT || k == GLFW.GLFW_KEY_A ? LEFT
                : k == GLFW.GLFW_KEY_DOWN || k == GLFW.GLFW_KEY_S ? DOWN
                : k == GLFW.GLFW_KEY_RIGHT || k == GLFW.GLFW_KEY_D ? RIGHT : -1;
        // Only records the wish; moveBee decides when the turn can be taken.
        if (d >= 0) { queued = d; return true; }
        return false;
    }

    // -------------------------------------------------- simulation

    private static char at(int x, int y) {
        // Rows off the grid read as 'X'; columns off the grid read as 'T' on the tunnel row and as
        // 'X' elsewhere.
        if (y < 0 || y >= H) return 'X';
        if (x < 0 || x >= W) return y == TUNNEL_ROW ? 'T' : 'X';
        return MAZE[y].charAt(x);
    }

    private static boolean open(int x, int y) {
        char c = at(x, y);
        // '.', 'o', ' ', 'P', 'B' and 'T' are passable, while the door and the house floor are
        // closed. Walkers therefore never enter the house; LEAVING and ENTERING move by
        // coordinates and ignore walls.
        return c != '#' && c != 'X' && c != '-' && c != 'G';
    }

    /**
     * Handles only one cell past an edge (-1 → W-1, W → 0), which is enough because movers advance
     * one cell at a time.
     */
    private static int wrapX(int x) { return x < 0 ? W - 1 : x >= W ? 0 : x; }

    /**
     * Grows 0.25 per level up to level 4, capping at 6.6 cells per second.
     */
    private double beeSpeed() { return 5.6 + 0.25 * Math.min(4, level); }
    private double mobSpeed(Mob m) {
        // The order of checks matters: eyes stay fast even in a tunnel, and the tunnel slowdown
        // overrides the scared speed.
        if (m.state == MobState.EYES || m.state == MobState.ENTERING) return 11.0;
        if (m.state != MobState.ACTIVE) return 2.6;
        // The slow zone is columns 0–4 and 14–18 of the tunnel row.
        if (m.m.ty == TUNNEL_ROW && (m.m.tx < 5 || m.m.tx > 13)) return 2.9;  // slow in wrap tunnels
        if (m.scared) return 3.4;
        // For example, level 2 gives 5.3 + 0.54 = 5.84 cells per second.
        return 5.3 + 0.27 * Math.min(4, level);
    }
    /**
     * Seven seconds at level 0, one less per level, with a floor of 2 seconds from level 5 on.
     */
    private double frightTime() { return Math.max(2.0, 7.0 - level); }

    @Override protected void tickGame(long now) {
        // Clamping dt to 0.1 s limits a tick to at most 12 steps; a longer gap is dropped rather
        // than fast-forwarded.
        double dt = Math.min(0.1, (now - lastMs) / 1000.0);
        lastMs = now;
        acc += dt;
        while (acc >= STEP) {
            acc -= STEP;
            step(STEP, now);
            // Stops mid-batch once the run has ended, so no further steps run after finishRun.
            if (state != State.PLAYING) return;
        }
    }

    private void step(double dt, long now) {
        // Pauses are checked in priority order: ready, then freeze, then the clear or death
        // sequence; each one consumes the whole step.
        if (readyLeft > 0) { readyLeft -= dt; return; }
        if (freezeT > 0) { freezeT -= dt; return; }

        if (clearT >= 0) {
            clearT += dt;
            // After 1.8 s of flashing walls, the next level refills every dot, resets positions
            // and shows the ready text for 1.4 s.
            if (clearT > 1.8) { clearT = -1; level++; fillMaze(); resetPositions(); readyLeft = 1.4; }
            return;
        }
        if (deathT >= 0) {
            deathT += dt;
            // The death pause outlasts the bee's spin animation, which runs while deathT is
            // between 0.5 and 1.5.
            if (deathT > 1.6) {
                lives--;
                if (lives < 0) { finishRun(); return; }
                resetPositions();
                readyLeft = 1.4;
            }
            return;
        }

        levelT += dt;
        if (frightLeft > 0) {
            frightLeft -= dt;
            // When fright expires, scared is cleared on every mob, including those still in the
            // house.
            if (frightLeft <= 0) for (Mob mo : mobs) mo.scared = false;
            if (now >= nextSirenMs) { nextSirenMs = now + 260; playSound(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_FLUTE, wakaFlip ? 1.6f : 1.4f, 0.18f); }
        } else {
            modeT += dt;
            // Scatter for 0–7 s, chase 7–27, scatter 27–34, chase 34–54, scatter 54–59, then chase
            // for good; for example, modeT=30 gives scatter.
            boolean nowChase = modeT >= 7 && modeT < 27 || modeT >= 34 && modeT < 54 || modeT >= 59;
            if (nowChase != chase) {
                chase = nowChase;
                // Only ACTIVE mobs reverse on a mode change; mobs in the house or returning as
                // eyes keep their course.
                for (Mob mo : mobs) if (mo.state == MobState.ACTIVE) reverse(mo.m);
            }
        }
        if (flowerLeft > 0) flowerLeft -= dt;

        // The bee moves and eats first, so a honeycomb taken this step scares the mobs before
        // collide checks the new positions.
        moveBee(dt, now);
        for (Mob mo : mobs) moveMob(mo, dt);
        release();
        collide(now);
    }

    private void moveBee(double dt, long now) {
        Mover m = bee;
        // Pressing the opposite direction reverses the bee at once, even mid-cell, rather than
        // waiting for the next cell.
        if (queued >= 0 && !m.stopped && queued == (m.dir + 2) % 4) reverse(m);  // 180 turn mid-corridor
        if (m.stopped) {
            // While stopped, the bee stays centred until the queued direction leads into an open
            // cell.
            if (queued < 0 || !open(wrapX(m.tx + DX[queued]), m.ty + DY[queued])) { m.sync(); return; }
            m.dir = queued;
            m.stopped = false;
        }
        // The budget can cover more than one cell; each loop pass spends only what is needed to
        // reach the next cell. For example, t=0.9 with budget 0.047 gives t=0.947 and no cell
        // change.
        double budget = beeSpeed() * dt;
        while (budget > 0) {
            double need = 1.0 - m.t;
            if (budget < need) { m.t += budget; budget = 0; }
            else {
                budget -= need;
                m.tx = wrapX(m.tx + DX[m.dir]);
                m.ty += DY[m.dir];
                m.t = 0;
                // Dots are eaten on entering a cell, when t resets to 0, not at the cell centre.
                eat(m.tx, m.ty, now);
                if (queued >= 0 && open(wrapX(m.tx + DX[queued]), m.ty + DY[queued])) m.dir = queued;
                // At a wall ahead the bee stops and the rest of its budget is discarded.
                if (!open(wrapX(m.tx + DX[m.dir]), m.ty + DY[m.dir])) { m.stopped = true; break; }
            }
        }
        m.sync();
    }

    private void reverse(Mover m) {
        // Mid-cell, the reference cell becomes the target and t becomes 1 - t, so the position is
        // unchanged. For example, tx=4 heading RIGHT with t=0.3 becomes tx=5 heading LEFT with
        // t=0.7; both give px=4.8.
        if (m.t > 0) { m.tx = wrapX(m.tx + DX[m.dir]); m.ty += DY[m.dir]; m.t = 1 - m.t; }
        m.dir = (m.dir + 2) % 4;
    }

    private void eat(int x, int y, long now) {
        if (y < 0 || y >= H || x < 0 || x >= W) return;
        // Uses ox and oy from the latest drawField call to place the score popup relative to the
        // field origin.
        float wx = ox + (x + 0.5f) * ts - gx0, wy = oy + (y + 0.5f) * ts - gy0;
        if (pollen[y][x]) {
            pollen[y][x] = false;
            ate(BeelineRules.POLLEN, wx, wy, false);
            wakaFlip = !wakaFlip;
            playSound(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BIT, wakaFlip ? 1.25f : 1.05f, 0.22f);
        } else if (combs[y][x]) {
            combs[y][x] = false;
            ate(BeelineRules.HONEYCOMB, wx, wy, true);
            // Another honeycomb restarts the full fright time and resets the sting multiplier.
            frightLeft = frightTime();
            stingChain = 0;
            for (Mob mo : mobs) {
                // Mobs already returning as eyes or entering are not scared again; ACTIVE mobs
                // also turn around.
                if (mo.state == MobState.ACTIVE || mo.state == MobState.HOUSE || mo.state == MobState.LEAVING) {
                    mo.scared = true;
                    if (mo.state == MobState.ACTIVE) reverse(mo.m);
                }
            }
            playSound(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME, 1.0f, 0.6f);
            queueSound(90, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME, 1.5f, 0.6f);
        }
        // The flower is collected only when the bee enters its cell while the countdown runs; this
        // check follows the dot checks and happens whether or not a dot was eaten.
        if (x == FLOWER_X && y == FLOWER_Y && flowerLeft > 0) {
            flowerLeft = 0;
            int bonus = BeelineRules.flower(level);
            addScore(bonus, wx, wy, 0xFFFF3EC8);
            playUi(net.minecraft.sounds.SoundEvents.BEE_POLLINATE, 1.2f, 0.9f);
            checkExtraLife();
        }
    }

    private void ate(int points, float wx, float wy, boolean big) {
        addScore(points, wx, wy, 0xFFFFD54F);
        dotsLeft--;
        dotsEaten++;
        // Flowers bloom at 70 and 150 dots eaten.
        if (dotsEaten == 70 || dotsEaten == 150) flowerLeft = 9.5;
        checkExtraLife();
        // clearT=0 starts the clear sequence; from the next step on, step freezes play until the
        // level advances.
        if (dotsLeft <= 0) {
            clearT = 0;
            float[] fan = {1.0f, 1.26f, 1.5f, 2.0f, 1.5f, 2.0f};
            for (int i = 0; i < fan.length; i++) queueSound(i * 110L, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BELL, fan[i], 0.7f);
        }
    }

    private void checkExtraLife() {
        // Called after every score gain, so the bonus arrives on whichever gain first crosses the
        // threshold.
        if (!extraLifeGiven && score >= BeelineRules.EXTRA_LIFE_AT) {
            extraLifeGiven = true;
            lives++;
            playUi(net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP, 1.4f, 0.7f);
            floatText(fw / 2f, fh * 0.4f, net.minecraft.network.chat.Component.translatable("minigamesarcade.beeline.extra_life").getString(), 0xFF39FF6A, 1.1f);
        }
    }

    private void release() {
        for (Mob m : mobs) {
            if (m.state != MobState.HOUSE) continue;
            double[] timer     = {0, 1.0, 6.0, 12.0};
            int[]    pelletThresh = {0, 0, 25, 60};
            // Kind 1 has a dot threshold of 0, so it leaves on the first step after a reset. Kind
            // 2 leaves at 6 s or 25 dots, kind 3 at 12 s or 60 dots; kind 0 starts ACTIVE, so its
            // entries are never consulted.
            if (levelT >= timer[m.kind] || dotsEaten >= pelletThresh[m.kind]) m.state = MobState.LEAVING;
        }
    }

    private void moveMob(Mob mo, double dt) {
        Mover m = mo.m;
        double budget = mobSpeed(mo) * dt;
        switch (mo.state) {
            case HOUSE -> {
                // Only py changes while bobbing; px stays at the cell centre set by place.
                mo.bobT += dt;
                m.py = HOUSE_Y + 0.5 + Math.sin(mo.bobT * 6) * 0.18;  // bob in place until released
            }
            case LEAVING -> {
                double targetX = DOOR_X + 0.5;
                // A leaving mob first slides sideways to the door column at 2.6 cells per second,
                // then rises. From column 10 that is about 0.38 s across and 0.77 s up the two
                // rows.
                if (Math.abs(m.px - targetX) > 0.01) m.px += Math.signum(targetX - m.px) * Math.min(budget, Math.abs(targetX - m.px));
                else {
                    m.py -= budget;
                    // On reaching the door it snaps to the cell, heads LEFT and becomes ACTIVE; a
                    // scared flag set in the house carries over.
                    if (m.py <= DOOR_Y + 0.5) { m.place(DOOR_X, DOOR_Y); m.dir = LEFT; mo.state = MobState.ACTIVE; }
                }
            }
            case ENTERING -> {
                m.py += budget;  // straight down into the house
                // ENTERING ends at the house row and switches straight to LEAVING, so a stung mob
                // revives without waiting for the release rules.
                if (m.py >= HOUSE_Y + 0.5) { m.py = HOUSE_Y + 0.5; mo.scared = false; mo.state = MobState.LEAVING; }
            }
            default -> walkMob(mo, budget);
        }
    }

    private void walkMob(Mob mo, double budget) {
        Mover m = mo.m;
        while (budget > 0) {
            double need = 1.0 - m.t;
            if (budget < need) { m.t += budget; budget = 0; break; }
            budget -= need;
            m.tx = wrapX(m.tx + DX[m.dir]);
            m.ty += DY[m.dir];
            m.t = 0;
            // Eyes reaching the door hand over to ENTERING and drop the rest of their budget;
            // render position is already set by place.
            if (mo.state == MobState.EYES && m.tx == DOOR_X && m.ty == DOOR_Y) {
                m.place(DOOR_X, DOOR_Y);
                mo.state = MobState.ENTERING;
                return;
            }
            // A new heading is chosen at every cell entered, so mobs never stop the way the bee
            // does.
            m.dir = choose(mo);
        }
        m.sync();
    }

    private int choose(Mob mo) {
        Mover m = mo.m;
        int back = (m.dir + 2) % 4;
        // Picks among the non-reverse open neighbours the cell nearest the target by squared
        // distance. The strict < sends ties to the first heading in UP, LEFT, DOWN, RIGHT order.
        int[] target = target(mo);

        int best = -1;
        double bestD = Double.MAX_VALUE;
        int options = 0;
        int[] cand = new int[4];

        for (int d = 0; d < 4; d++) {
            if (d == back) continue;
            int nx = wrapX(m.tx + DX[d]), ny = m.ty + DY[d];
            if (!open(nx, ny)) continue;
            if (d == UP && mo.state == MobState.ACTIVE && ny == DOOR_Y && nx == DOOR_X) continue;
            cand[options++] = d;
            double ddx = nx - target[0], ddy = ny - target[1];
            double dd = ddx * ddx + ddy * ddy;
            if (dd < bestD) { bestD = dd; best = d; }
        }
        // Only at a dead end may a mob reverse.
        if (options == 0) return back;
        // A scared ACTIVE mob ignores the target and picks uniformly among the allowed headings.
        if (mo.scared && mo.state == MobState.ACTIVE) return cand[random.nextInt(options)];
        return best;
    }

    private int[] target(Mob mo) {
        // Eyes always steer to the door cell, ignoring the mode.
        if (mo.state == MobState.EYES) return new int[]{DOOR_X, DOOR_Y};
        int bx = bee.tx, by = bee.ty;
        // The corners lie outside the grid, so each mob circles the maze region nearest its
        // corner: kind 0 top-right, 1 top-left, 2 bottom-right, 3 bottom-left.
        int[][] corner = {{W, -2}, {-1, -2}, {W, H + 1}, {-1, H + 1}};  // 4 scatter corners
        if (!chase) return corner[mo.kind];
        int d = bee.dir;
        return switch (mo.kind) {
            case 0 -> new int[]{bx, by};                   // creeper: follow the bee
            // Uses the bee's last heading even while it is stopped.
            case 1 -> new int[]{bx + DX[d] * 4, by + DY[d] * 4};  // enderman ambush: ahead four
            case 2 -> {                                     // blaze: two ahead, doubled vector from creeper
                int px = bx + DX[d] * 2, py = by + DY[d] * 2;
                Mover o = mobs[0].m;
                // For example, a bee at (9,15) heading UP gives the point (9,13); with the creeper
                // at (9,7), the target is (9,19).
                yield new int[]{px + (px - o.tx), py + (py - o.ty)};
            }
            default -> {                                    // phantom: shy when close, aggro when far
                // Euclidean distance in cells: beyond 8 it targets the bee, otherwise its own
                // scatter corner.
                double dd = Math.hypot(mo.m.tx - bx, mo.m.ty - by);
                yield dd > 8 ? new int[]{bx, by} : corner[3];
            }
        };
    }

    private void collide(long now) {
        for (Mob mo : mobs) {
            if (mo.state != MobState.ACTIVE) continue;
            double dx = Math.abs(mo.m.px - bee.px);
            // For example, |dx|=18.3 becomes min(18.3, 0.7)=0.7, so mobs at opposite tunnel mouths
            // count as 0.7 apart.
            dx = Math.min(dx, W - dx);  // wrap-tunnel distance
            // A hit needs both axes within 0.55 of a cell, measured on render positions.
            if (dx > 0.55 || Math.abs(mo.m.py - bee.py) > 0.55) continue;
            if (mo.scared) {
                mo.scared = false;
                mo.state = MobState.EYES;
                // The shift is capped at 3, so the multiplier runs 1, 2, 4, then 8 for every later
                // sting until the next honeycomb.
                int pts = BeelineRules.FIRST_STING << Math.min(3, stingChain);  // 200, 400, 800, then 1600
                stingChain++;
                addScore(pts, ox + (float) (mo.m.px * ts) - gx0, oy + (float) (mo.m.py * ts) - gy0, 0xFF3EF0FF);
                playUi(net.minecraft.sounds.SoundEvents.BEE_STING, 1.0f + stingChain * 0.1f, 0.8f);
                playSound(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_PLING, 0.8f + stingChain * 0.3f, 0.6f);
                // The loop continues, so several scared mobs touching the bee in one step are all
                // stung.
                freezeT = 0.45;
                checkExtraLife();
            } else {
                deathT = 0;
                freezeT = 0.5;
                playUi(net.minecraft.sounds.SoundEvents.BEE_DEATH, 1.0f, 0.9f);
                float[] dir = {1.5f, 1.26f, 1.0f, 0.75f, 0.6f};
                for (int i = 0; i < dir.length; i++) queueSound(500 + i * 140L, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BIT, dir[i], 0.5f);
                shake(250, 2.0f);
                // Returning after a death skips the remaining mobs, which could otherwise sting or
                // trigger again in the same step.
                return;
            }
        }
    }

    // -------------------------------------------------- rendering

    @Override protected void drawField(GuiGraphicsExtractor g, long now, int mx, int my) {
        g.fill(gx0, gy0, gx0 + fw, gy0 + fh, BG);
        // Centres the maze horizontally within the field width.
        ox = gx0 + (fw - ts * W) / 2;
        oy = gy0 + 12;  // room up top for the life/level HUD

        // During the clear pause the wall edges alternate white every 1/6 s.
        boolean flash = clearT >= 0 && (int) (clearT * 6) % 2 == 1;
        int edgeColor = flash ? 0xFFFFFFFF : WALL_EDGE;

        // walls, dots, honey door
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            char c = MAZE[y].charAt(x);
            int px = ox + x * ts, py = oy + y * ts;
            // An edge line is drawn only on wall sides facing a non-solid cell; 'X' counts as
            // solid, so areas outside the maze get no outline.
            if (c == '#') {
                g.fill(px, py, px + ts, py + ts, WALL_FILL);
                if (!isSolid(x, y - 1)) g.fill(px, py, px + ts, py + 1, edgeColor);
                if (!isSolid(x, y + 1)) g.fill(px, py + ts - 1, px + ts, py + ts, edgeColor);
                if (!isSolid(x - 1, y)) g.fill(px, py, px + 1, py + ts, edgeColor);
                if (!isSolid(x + 1, y)) g.fill(px + ts - 1, py, px + ts, py + ts, edgeColor);
            } else if (c == '-') {
                g.fill(px, py + ts / 2 - 1, px + ts, py + ts / 2 + 1, 0xFFFF7FA8);
            } else if (c == 'G') {
                g.fill(px, py, px + ts, py + ts, 0xFF1A0E04);  // ghost-house floor
            }
            if (pollen[y][x]) {
                int s = Math.max(2, ts / 4);
                g.fill(px + (ts - s) / 2, py + (ts - s) / 2, px + (ts + s) / 2, py + (ts + s) / 2, 0xFFFFE07A);
            } else if (combs[y][x] && ((now / 220) % 2 == 0 || state != State.PLAYING)) {
                int s = ts - 2;  // honeycomb, blinking while playing
                int c0 = px + 1, r0 = py + 1;
                g.fill(c0 + 1, r0, c0 + s - 1, r0 + s, 0xFFFFC23A);
                g.fill(c0, r0 + 1, c0 + s, r0 + s - 1, 0xFFFFC23A);
                g.fill(c0 + 2, r0 + 2, c0 + s - 2, r0 + s - 2, 0xFFE8901A);
            }
        }

        // flower bonus below the house
        if (flowerLeft > 0) sprite(g, FLOWER, FLOWER_PAL, FLOWER_X + 0.5, FLOWER_Y + 0.5, false, 0);

        // mobs
        boolean blink = frightLeft > 0 && frightLeft < 2 && (int) (frightLeft * 5) % 2 == 0;
        // deathT is -1 when idle, so mobs show normally and vanish only partway through the death
        // sequence.
        if (deathT < 0.5) {
            for (Mob mo : mobs) {
                String[] art;
                Map<Character, Integer> pal;
                if (mo.state == MobState.EYES || mo.state == MobState.ENTERING) {
                    art = EYES;
                    pal = EYES_PAL;
                } else if (mo.scared) {
                    art = SCARED;
                    // blink is true during the last 2 s of fright, alternating every 0.2 s.
                    pal = blink ? SCARED_FLASH_PAL : SCARED_PAL;
                } else {
                    boolean flip = (now / 180) % 2 == 0;
                    art = switch (mo.kind) {
                        case 0 -> CREEPER;
                        case 1 -> ENDERMAN;
                        case 2 -> flip ? BLAZE : BLAZE_B;
                        default -> flip ? PHANTOM : PHANTOM_B;
                    };
                    pal = MOB_PALS[mo.kind];
                }
                sprite(g, art, pal, mo.m.px, mo.m.py, false, 0);
            }
        }

        // the bee — 7-grid art scaled 1.15×, turned to face its heading, dying = spin + shrink
        if (deathT > 0.5) {
            // s ramps from 0 to 1 as deathT goes from 0.5 to 1.5; rotation grows with s and scale
            // shrinks to 1 - s. Translating to the bee and back makes both pivot on the bee.
            float s = (float) Math.min(1, deathT - 0.5);
            g.pose().pushMatrix();
            g.pose().translate((float) (ox + bee.px * ts), (float) (oy + bee.py * ts));
            g.pose().rotate(s * 12);
            g.pose().scale(1 - s, 1 - s);
            g.pose().translate((float) (-ox - bee.px * ts), (float) (-oy - bee.py * ts));
            drawBee(g, now);
            g.pose().popMatrix();
        } else {
            drawBee(g, now);
        }

        // life icons + level flowers
        for (int i = 0; i < lives; i++) spriteAt(g, (now / 120) % 2 == 0 ? BEE : BEE_B, BEE_PAL, gx0 + 6 + i * 9, gy0 + 5, 1.0f, false, 0);
        // One flower per level reached, capped at seven icons, drawn right to left.
        for (int i = 0; i <= Math.min(6, level); i++) spriteAt(g, FLOWER, FLOWER_PAL, gx0 + fw - 6 - i * 9, gy0 + 5, 1.0f, false, 0);

        if (state == State.PLAYING && readyLeft > 0) {
            // Placed at maze coordinates (9.5, 11.15), just below the house.
            ArcadeFrame.scaledText(g, font, net.minecraft.network.chat.Component.translatable("minigamesarcade.beeline.ready").getString(), ox + 9.5f * ts, oy + 11.15f * ts, 0.8f, 0xFFFFE04A, true);
        }
        if (clearT >= 0) {
            ArcadeFrame.scaledText(g, font, net.minecraft.network.chat.Component.translatable("minigamesarcade.beeline.clear").getString(), ox + 9.5f * ts, oy + 11.15f * ts, 0.8f, 0xFF39FF6A, true);
        }
    }

    /**
     * Off-grid cells read as solid except the tunnel mouths, which read 'T'.
     */
    private static boolean isSolid(int x, int y) { char c = at(x, y); return c == '#' || c == 'X'; }

    private void drawBee(GuiGraphicsExtractor g, long now) {
        boolean flap = (now / 70) % 2 == 0;
        Mover m = bee;
        int d = m.dir;
        // The art faces right; LEFT is mirrored, UP and DOWN are rotated ±90 degrees, and RIGHT is
        // unchanged.
        float rot = d == UP ? -90 : d == DOWN ? 90 : 0;
        sprite(g, flap ? BEE : BEE_B, BEE_PAL, m.px, m.py, d == LEFT, rot);
    }

    /** Draws a 7-grid sprite centered on a maze tile, optionally mirrored or rotated. */
    private void sprite(GuiGraphicsExtractor g, String[] art, Map<Character, Integer> pal, double tx, double ty, boolean flip, float rot) {
        // Maps the 7-pixel art to 1.15 tiles; ts=10 gives a scale of about 1.64.
        float scale = ts / 7f * 1.15f;  // slight oversize
        spriteAt(g, art, pal, (float) (ox + tx * ts), (float) (oy + ty * ts), scale, flip, rot);
    }

    /** Draws 7×7 pixel art centered at (cx, cy); also used for the HUD life bees and the level flowers. */
    private void spriteAt(GuiGraphicsExtractor g, String[] art, Map<Character, Integer> pal, float cx, float cy, float scale, boolean flip, float rot) {
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        if (rot != 0) g.pose().rotate((float) Math.toRadians(rot));
        g.pose().scale(scale, scale);
        for (int y = 0; y < 7; y++) {
            String row = art[y];
            for (int x = 0; x < 7; x++) {
                int col = flip ? 6 - x : x;
                Integer c = pal.get(row.charAt(col));
                // Art pixel (x, y) becomes a 1×1 fill at (x-3, y-3) in local units, centred on the
                // origin, so rotation and scale pivot on the sprite centre; characters missing
                // from the palette are skipped.
                if (c != null) g.fill(x - 3, y - 3, x - 2, y - 2, c);
            }
        }
        g.pose().popMatrix();
    }

    // -------------------------------------------------- sprite pixel art
    // ('.' = transparent is never in a palette, so it is skipped)

    private static final String[] BEE = {
            "..ww...", ".wwww..", ".ykyky.", "sykykye", ".ykyky.", "..k.k..", "......."};
    /**
     * The second wing frame, swapped with BEE every 70 ms in play and every 120 ms on the HUD.
     */
    private static final String[] BEE_B = {
            ".......", "..ww...", ".ykyky.", "sykykye", ".ykyky.", "..k.k..", "......."};
    private static final Map<Character, Integer> BEE_PAL = Map.of(
            'w', 0xFFE0F0FF, 'y', 0xFFFFD24A, 'k', 0xFF1A1208, 's', 0xFF6A4A20, 'e', 0xFF000000);

    private static final String[] CREEPER = {
            "ggggggg", "gkkgkkg", "gkkgkkg", "gggkggg", "ggkkkgg", "ggkgkgg", "g.g.g.g"};
    private static final String[] ENDERMAN = {
            "kkkkkkk", "kkkkkkk", "kpPkPpk", "kkkkkkk", ".kkkkk.", ".k...k.", ".k...k."};
    private static final String[] BLAZE = {
            "..ooo..", ".ooooo.", ".okoko.", ".ooooo.", "..ooo..", "r.r.r.r", ".r.r.r."};
    private static final String[] BLAZE_B = {
            "..ooo..", ".ooooo.", ".okoko.", ".ooooo.", "..ooo..", ".r.r.r.", "r.r.r.r"};
    private static final String[] PHANTOM = {
            "b.....b", "bb...bb", "bbbbbbb", ".bgbgb.", "..bbb..", "...b...", "......."};
    private static final String[] PHANTOM_B = {      // wings-down flap frame
            ".......", ".......", "bbbbbbb", "bbgbgbb", "b.bbb.b", "...b...", "......."};
    private static final String[] SCARED = {
            ".bbbbb.", "bbbbbbb", "bwbbbwb", "bbbbbbb", "bwbwbwb", "wbwbwbw", "b.b.b.b"};
    private static final String[] EYES = {
            ".......", ".ww.ww.", ".wk.wk.", ".......", ".......", ".......", "......."};
    private static final String[] FLOWER = {
            "..ppp..", ".ppypp.", "..ppp..", "...g...", ".ggg...", "...ggg.", "...g..."};

    /**
     * Indexed by mob kind, so the order must match creeper, enderman, blaze, phantom.
     */
    private static final Map<Character, Integer>[] MOB_PALS = new Map[]{
            Map.of('g', 0xFF4CB848, 'k', 0xFF0A1A0A),
            Map.of('k', 0xFF141018, 'p', 0xFFB45AE8, 'P', 0xFFFF7FF0),
            Map.of('o', 0xFFFFB82A, 'k', 0xFF5A2A00, 'r', 0xFFE87A1A),
            Map.of('b', 0xFF5A7AB8, 'g', 0xFF7CFF5A),
    };
    private static final Map<Character, Integer> SCARED_PAL = Map.of('b', 0xFF2A3ADB, 'w', 0xFFE8E8FF);
    /**
     * Used in place of SCARED_PAL during the blinking final two seconds of fright.
     */
    private static final Map<Character, Integer> SCARED_FLASH_PAL = Map.of('b', 0xFFF0F0FF, 'w', 0xFFE8343E);
    private static final Map<Character, Integer> EYES_PAL = Map.of('w', 0xFFFFFFFF, 'k', 0xFF2A3ADB);
    private static final Map<Character, Integer> FLOWER_PAL = Map.of('p', 0xFFE8343E, 'y', 0xFFFFE04A, 'g', 0xFF4CB848);
}
