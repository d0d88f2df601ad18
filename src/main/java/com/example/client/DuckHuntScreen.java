/*
 * Plays waves of ducks in fixed 1/60 s steps, and timers keep each wave's three phases apart. An
 * intro countdown ends in launch. In the flying phase, clicks spend shells and step moves each
 * duck through its stages. Once every duck is GONE, an outro countdown begins the next wave or
 * finishes the run. Clicks, step and flyAway share the duck list, the shell count and the per-wave
 * counters. startGame must call beginWave, because the intro timer it sets is what starts the
 * cycle.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.DuckHuntRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Duck Hunt — ducks take off from the reeds and zig-zag over the pond; aim with the mouse and
 * click to shoot. Ten waves of two ducks, three shells a wave: a duck still flying when its
 * time is up or the shells are gone flies away. Later waves fly faster and pay more.
 */
public class DuckHuntScreen extends ArcadeGameScreen {
    private static final double STEP = 1.0 / 60;  // fixed simulation step, 60 per second
    /**
     * Height of the reed strip at the bottom; groundY is its top edge.
     */
    private static final int GRASS_H = 26;
    private static final double FALL_SPEED = 130, ESCAPE_SPEED = 110;  // px per second
    /**
     * HANG_MS is how long a hit duck stays frozen before it falls; OUTRO_MS is the pause after the
     * last duck is gone.
     */
    private static final double HANG_MS = 300, OUTRO_MS = 600;

    /**
     * A duck only moves forward: FLYING, HIT, FALLING, GONE when shot, or FLYING, ESCAPING, GONE
     * when it gets away.
     */
    private enum Stage { FLYING, HIT, FALLING, ESCAPING, GONE }

    /** A duck in field coordinates. */
    private static final class Duck {
        /**
         * Velocity is in field pixels per second and y grows downward; stageMs only counts while
         * HIT.
         */
        double x, y, vx, vy;
        double flyLeftMs, stageMs;
        Stage stage = Stage.FLYING;
    }

    private final List<Duck> ducks = new ArrayList<>();
    /**
     * wave counts from 0; shot counts hits over the whole run, waveHits hits in the current wave.
     */
    private int wave, shells, shot, waveHits;
    private double introLeftMs, outroLeftMs;
    private double acc;
    private long lastMs;

    public DuckHuntScreen(BlockPos cabinetPos) {
        super(cabinetPos, ArcadeGame.DUCK_HUNT);
    }

    // -------------------------------------------------- layout

    @Override protected void layoutField(int sw, int sh) {
        // The larger field is used only when the screen is at least 260 tall.
        fw = sh >= 260 ? 260 : 220;
        fh = sh >= 260 ? 180 : 150;
    }

    @Override protected String startHintKey() { return "minigamesarcade.duck_hunt.start"; }

    @Override protected String hudCenter(long now) {
        // After the last outro, wave equals WAVES, so the shown number is clamped.
        return Component.translatable("minigamesarcade.duck_hunt.hud",
                Math.min(wave + 1, DuckHuntRules.WAVES), DuckHuntRules.WAVES, shells).getString();
    }

    @Override protected String overDetail() {
        return Component.translatable("minigamesarcade.duck_hunt.detail",
                shot, DuckHuntRules.WAVES * DuckHuntRules.DUCKS_PER_WAVE).getString();
    }

    private int groundY() { return fh - GRASS_H; }

    // -------------------------------------------------- lifecycle

    @Override protected void resetGame() {
        // The intro timer is left at zero, so nothing happens until beginWave runs.
        ducks.clear();
        wave = 0;
        shells = DuckHuntRules.SHELLS;
        shot = 0;
        waveHits = 0;
        introLeftMs = 0;
        outroLeftMs = 0;
    }

    @Override protected void startGame(long now) {
        resetGame();
        lastMs = now;
        acc = 0;
        beginWave();
    }

    private void beginWave() {
        ducks.clear();
        // Shells refill at the start of every wave.
        shells = DuckHuntRules.SHELLS;
        waveHits = 0;
        introLeftMs = DuckHuntRules.INTRO_MS;
        outroLeftMs = 0;
        floatText(fw / 2f, fh * 0.4f, Component.translatable("minigamesarcade.duck_hunt.wave", wave + 1).getString(), 0xFFB388FF, 1.2f);
    }

    /** The wave's ducks take off from the reeds, each up and to one side. */
    private void launch() {
        double speed = DuckHuntRules.speed(wave);
        for (int i = 0; i < DuckHuntRules.DUCKS_PER_WAVE; i++) {
            Duck d = new Duck();
            // Take-off x stays 20 pixels inside each side of the field.
            d.x = 20 + random.nextDouble() * (fw - 40);
            d.y = groundY() - 4;
            // The angle is between 30 and 70 degrees above level, and vy is negative because up is
            // smaller y: at 45 degrees and speed 100, vx is about ±70.7 and vy about -70.7.
            double ang = Math.toRadians(30 + random.nextDouble() * 40);
            double side = random.nextBoolean() ? 1 : -1;
            d.vx = Math.cos(ang) * speed * side;
            d.vy = -Math.sin(ang) * speed;
            // Every duck in a wave gets the same flight time, so their timers run out in the same
            // step.
            d.flyLeftMs = DuckHuntRules.flyMs(wave);
            ducks.add(d);
        }
        playUi(SoundEvents.BAT_TAKEOFF, 1.2f, 0.5f);
    }

    // -------------------------------------------------- input

    @Override protected boolean gameMouseClicked(double fx, double fy, int button) {
        if (button != 0) return false;
        // Clicks during the intro or outro, or once nothing is flying, are taken without spending
        // a shell.
        if (introLeftMs > 0 || outroLeftMs > 0 || ducks.stream().noneMatch(d -> d.stage == Stage.FLYING)) return true;
        if (shells <= 0) {
            playUi(SoundEvents.DISPENSER_FAIL, 1.4f, 0.5f);  // empty
            return true;
        }
        shells--;
        playUi(SoundEvents.CROSSBOW_SHOOT, 0.8f, 0.7f);
        flash(0xFFFFFF, 60, 40);

        Duck hit = null;
        // Starting bestD at HIT_RADIUS means only ducks inside the radius count, and each closer
        // one takes over: with radius 8, ducks 5 and 3 pixels away give the one at 3.
        double bestD = DuckHuntRules.HIT_RADIUS;
        for (Duck d : ducks) {
            if (d.stage != Stage.FLYING) continue;
            double dist = Math.hypot(d.x - fx, d.y - fy);
            if (dist <= bestD) { bestD = dist; hit = d; }
        }
        if (hit != null) {
            hit.stage = Stage.HIT;
            hit.stageMs = 0;
            shot++;
            waveHits++;
            addScore(DuckHuntRules.points(wave), (float) hit.x, (float) hit.y - 6, 0xFFFFD54F);
            burst((float) hit.x, (float) hit.y, 14, 0xFFF5F0E0, 0.07f, 500);
            playSound(SoundEvents.CHICKEN_HURT_BABY, 1.1f, 0.8f);
        } else {
            floatText((float) fx, (float) fy, Component.translatable("minigamesarcade.duck_hunt.miss").getString(), 0xFFFF8A80, 0.8f);
        }
        // This is checked after the shot is resolved, so the last shell can still hit before the
        // rest fly away.
        if (shells == 0) flyAway();
        return true;
    }

    /** Every duck still flying gives up and heads off the top. */
    private void flyAway() {
        // The message and sound play only when some duck was still flying.
        boolean any = false;
        for (Duck d : ducks) {
            if (d.stage != Stage.FLYING) continue;
            d.stage = Stage.ESCAPING;
            any = true;
        }
        if (any) {
            floatText(fw / 2f, fh * 0.3f, Component.translatable("minigamesarcade.duck_hunt.fly_away").getString(), 0xFFFFB74D, 1.0f);
            playUi(SoundEvents.BAT_TAKEOFF, 0.9f, 0.6f);
        }
    }

    // -------------------------------------------------- simulation

    @Override protected void tickGame(long now) {
        // With dt capped at 0.1 s, a stall runs at most 6 steps in one tick.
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
        double ms = STEP * 1000;
        if (introLeftMs > 0) {
            introLeftMs -= ms;
            if (introLeftMs <= 0) launch();
            // Ducks don't move during the intro; launch runs in the step where the timer crosses
            // zero.
            return;
        }
        if (outroLeftMs > 0) {
            outroLeftMs -= ms;
            if (outroLeftMs <= 0) {
                wave++;
                if (wave >= DuckHuntRules.WAVES) {
                    // perfect is set only when every duck of every wave was shot.
                    perfect = shot == DuckHuntRules.WAVES * DuckHuntRules.DUCKS_PER_WAVE;
                    finishRun();
                } else {
                    beginWave();
                }
            }
            // The outro branch always returns, so movement and the all-gone check wait for the
            // next wave.
            return;
        }

        boolean timeUp = false;
        for (Duck d : ducks) {
            switch (d.stage) {
                case FLYING -> {
                    d.x += d.vx * STEP;
                    d.y += d.vy * STEP;
                    // Ducks bounce off the margins only when heading toward the edge, so a duck
                    // past a margin isn't flipped back and forth each step. The margins are 8
                    // pixels at the sides and 10 below the top and above the ground.
                    if (d.x < 8 && d.vx < 0 || d.x > fw - 8 && d.vx > 0) d.vx = -d.vx;
                    if (d.y < 10 && d.vy < 0 || d.y > groundY() - 10 && d.vy > 0) d.vy = -d.vy;
                    d.flyLeftMs -= ms;
                    // A single duck running out of time sends the whole wave away.
                    if (d.flyLeftMs <= 0) timeUp = true;
                }
                case HIT -> {
                    d.stageMs += ms;
                    if (d.stageMs >= HANG_MS) d.stage = Stage.FALLING;
                }
                case FALLING -> {
                    d.y += FALL_SPEED * STEP;
                    if (d.y >= groundY()) {
                        d.stage = Stage.GONE;
                        playUi(SoundEvents.GRASS_BREAK, 1.0f, 0.5f);
                    }
                }
                case ESCAPING -> {
                    d.y -= ESCAPE_SPEED * STEP;
                    if (d.y < -12) d.stage = Stage.GONE;
                }
                case GONE -> { }
            }
        }
        // This runs after the loop so that every duck has moved this step before the stages
        // change.
        if (timeUp) flyAway();
        // The non-empty check matters because allMatch is true for an empty list. Once outroLeftMs
        // is set, the outro branch returns early, so this fires once per wave.
        if (!ducks.isEmpty() && ducks.stream().allMatch(d -> d.stage == Stage.GONE)) {
            outroLeftMs = OUTRO_MS;
            if (waveHits == DuckHuntRules.DUCKS_PER_WAVE) {
                playSound(SoundEvents.NOTE_BLOCK_BELL, 1.5f, 0.6f);
                // A wave with every duck hit gets a second, higher bell 100 ms later.
                queueSound(100, SoundEvents.NOTE_BLOCK_BELL, 2.0f, 0.6f);
            } else {
                playSound(SoundEvents.NOTE_BLOCK_DIDGERIDOO, 0.9f, 0.5f);
            }
        }
    }

    // -------------------------------------------------- rendering

    @Override protected void drawField(GuiGraphicsExtractor g, long now, int mx, int my) {
        g.fillGradient(gx0, gy0, gx0 + fw, gy0 + groundY(), 0xFF3E7FD8, 0xFF9CC8F0);  // sky
        g.fill(gx0, gy0 + groundY(), gx0 + fw, gy0 + fh, 0xFF3A7A2A);  // reeds
        for (int x = 0; x < fw; x += 6) {
            // Reed height is 4 + (x * 7 % 9), which lies between 4 and 12: x = 6 gives 42 % 9 = 6,
            // so 10 pixels.
            int h = 4 + (x * 7 % 9);
            g.fill(gx0 + x, gy0 + groundY() - h, gx0 + x + 2, gy0 + groundY(), 0xFF2E6A1E);
        }

        // All ducks share one wing phase, switching every 120 ms.
        boolean flap = (now / 120) % 2 == 0;
        for (Duck d : ducks) {
            if (d.stage == Stage.GONE) continue;
            int x = gx0 + (int) Math.round(d.x), y = gy0 + (int) Math.round(d.y);
            // Facing follows vx, so an escaping duck keeps the direction it last flew.
            boolean left = d.vx < 0;
            g.fill(x - 6, y - 2, x + 5, y + 3, 0xFF6B4A2A);                     // body
            int hx = left ? x - 8 : x + 4;
            g.fill(hx, y - 5, hx + 4, y - 1, 0xFF1E7A3A);                       // green head
            g.fill(left ? hx - 2 : hx + 4, y - 3, left ? hx : hx + 6, y - 2, 0xFFFFB74D);  // bill
            if (d.stage == Stage.HIT) {
                g.fill(x - 5, y - 6, x + 4, y - 5, 0xFFFFFFFF);                 // stunned
            } else if (d.stage == Stage.FALLING) {
                g.fill(x - 1, y + 3, x + 1, y + 7, 0xFF6B4A2A);                 // legs up
            } else {
                int wy = flap ? y - 6 : y + 2;
                g.fill(x - 3, wy, x + 3, wy + 4, 0xFF8A6A44);                   // wing
            }
        }

        // Shells left, bottom left; crosshair on the mouse.
        for (int i = 0; i < DuckHuntRules.SHELLS; i++) {
            int sx = gx0 + 6 + i * 7, sy = gy0 + fh - 12;
            // Spent shells are grey, and so are all shells outside play.
            g.fill(sx, sy, sx + 4, sy + 8, i < shells && state == State.PLAYING ? 0xFFE8343E : 0xFF3A3A3A);
            g.fill(sx, sy + 6, sx + 4, sy + 8, 0xFFFFD54F);
        }
        // The crosshair is drawn in screen coordinates and only while the mouse is over the field.
        if (state == State.PLAYING && mx >= gx0 && mx < gx0 + fw && my >= gy0 && my < gy0 + fh) {
            g.fill(mx - 6, my, mx - 2, my + 1, 0xFFFF3A3A);
            g.fill(mx + 3, my, mx + 7, my + 1, 0xFFFF3A3A);
            g.fill(mx, my - 6, mx + 1, my - 2, 0xFFFF3A3A);
            g.fill(mx, my + 3, mx + 1, my + 7, 0xFFFF3A3A);
        }
    }
}
