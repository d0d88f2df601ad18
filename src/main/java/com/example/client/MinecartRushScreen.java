/*
 * Runs an endless rail runner on a fixed 200x150 field with RushRules.LANES rails. tickGame turns
 * frame time into fixed 1/120 s steps. Each step moves the cart forward at the speed RushRules
 * gives for the time ridden, adds rows up to VIEW_BLOCKS ahead, drops rows that have scrolled off
 * and tests the cart's rail against every row. The first overlap starts a crash timer that ends
 * the run after CRASH_S. Drawing maps track distance to screen y around the cart's front through
 * trackY, so sleepers and rows scroll as distance grows.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.RushRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/**
 * Minecart Rush: a minecart rides up three parallel rails, ever faster; rows of blocks stand on one
 * or two of the rails ahead, and the rider switches rails (A/D or the arrow keys) to get past them.
 * The score is the distance ridden in blocks; the first block hit ends the run.
 */
public class MinecartRushScreen extends ArcadeGameScreen {
    private static final double STEP = 1.0 / 120;  // fixed simulation step, 120 per second
    private static final int FIELD_W = 200, FIELD_H = 150;
    private static final int LANE_W = 36;
    /**
     * Left edge of the rail area, chosen so the lanes sit centred in the field; with three 36 px
     * lanes it is (200 - 108) / 2 = 46.
     */
    private static final int TRACK_X = (FIELD_W - RushRules.LANES * LANE_W) / 2;
    /** Field pixels per block of track, and how many blocks of track show behind the cart's front. */
    private static final float PPB = FIELD_H / (float) RushRules.VIEW_BLOCKS;
    private static final float BEHIND = 2.5f;
    /**
     * Seconds between the hit and finishRun, during which the cart flashes and lane keys are
     * ignored.
     */
    private static final double CRASH_S = 0.9;

    /** A row of obstacles across the track at distance {@code z}; {@code kind} picks the block drawn. */
    private static final class Row {
        final float z;
        final boolean[] blocked = new boolean[RushRules.LANES];
        final int kind;
        Row(float z, int kind) { this.z = z; this.kind = kind; }
    }

    /**
     * Rows are appended as nextRowZ advances, and step removes those that have scrolled off the
     * bottom.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * lane is the rail used for collisions and changes at once on a key press; laneDraw trails it
     * so the drawn cart slides between rails.
     */
    private int lane;
    private float laneDraw;
    /**
     * distance is blocks ridden up to the cart's front, rideS is seconds ridden and feeds the
     * speed curve, and nextRowZ is where the next row goes.
     */
    private double distance, rideS, nextRowZ;
    private float speed;
    /**
     * The 3-block and 100-block marks already sounded, so each mark plays once.
     */
    private int lastClack, lastMilestone;
    /**
     * Seconds since the crash, or -1 while riding; any value of 0 or more freezes movement and
     * steering.
     */
    private double crashT = -1;
    /**
     * Unsimulated time in seconds, carried between frames.
     */
    private double acc;
    private long lastMs;

    public MinecartRushScreen(BlockPos cabinetPos) {
        super(cabinetPos, ArcadeGame.MINECART_RUSH);
    }

    // -------------------------------------------------- hooks

    @Override protected void layoutField(int width, int height) {
        // Fixed field size whatever the screen size; the track constants assume 200x150.
        fw = FIELD_W;
        fh = FIELD_H;
    }

    @Override protected String startHintKey() { return "minigamesarcade.minecart_rush.start"; }

    @Override protected String hudCenter(long now) {
        return Component.translatable("minigamesarcade.minecart_rush.hud", String.format("%.1f", speed)).getString();
    }

    @Override protected String overDetail() {
        return Component.translatable("minigamesarcade.minecart_rush.detail", String.format("%.1f", speed)).getString();
    }

    @Override protected void resetGame() {
        rows.clear();
        // Starts on the middle rail.
        lane = RushRules.LANES / 2;
        laneDraw = lane;
        distance = 0;
        rideS = 0;
        speed = RushRules.START_SPEED;
        // Places the first row 14 blocks out, giving some free riding before the first obstacle.
        nextRowZ = 14;
        lastClack = 0;
        lastMilestone = 0;
        crashT = -1;
    }

    @Override protected void startGame(long now) {
        resetGame();
        // Resets the clock so the first tick does not count time spent before the start.
        lastMs = now;
        acc = 0;
        playUi(SoundEvents.MINECART_RIDING, 1.0f, 0.4f);
    }

    // -------------------------------------------------- input

    @Override protected boolean gameKeyPressed(KeyEvent event) {
        int k = event.key();
        if (k == GLFW.GLFW_KEY_A || k == GLFW.GLFW_KEY_LEFT) { switchLane(-1); return true; }
        if (k == GLFW.GLFW_KEY_D || k == GLFW.GLFW_KEY_RIGHT) { switchLane(1); return true; }
        return false;
    }

    private void switchLane(int dir) {
        // No steering once crashed.
        if (crashT >= 0) return;
        int to = lane + dir;
        if (to < 0 || to >= RushRules.LANES) {
            // No rail that way: the cart just rocks on its wheels.
            playSound(SoundEvents.NOTE_BLOCK_BASS, 0.6f, 0.4f);
            shake(80, 1.0f);
            return;
        }
        // Collisions use the new lane from the next step on, while laneDraw catches up for
        // drawing.
        lane = to;
        playSound(SoundEvents.NOTE_BLOCK_HAT, dir < 0 ? 1.2f : 1.4f, 0.35f);
    }

    // -------------------------------------------------- simulation

    @Override protected void tickGame(long now) {
        // Frame time in seconds, capped at 0.1 s so a stall runs at most 12 steps instead of
        // leaping the cart through rows.
        double dt = Math.min(0.1, (now - lastMs) / 1000.0);
        lastMs = now;
        acc += dt;
        // Consumes the accumulator in fixed slices and keeps the remainder for the next frame, so
        // ride speed does not depend on frame rate.
        while (acc >= STEP) {
            acc -= STEP;
            step(STEP);
            // Stops once the run has ended; the rest of the accumulated time is not simulated.
            if (state != State.PLAYING) return;
        }
    }

    private void step(double dt) {
        // Moves laneDraw toward lane by at most 12 lanes per second without overshooting, so a
        // one-rail switch takes 10 steps; it also runs during the crash, so a switch just before
        // the hit still completes.
        laneDraw += Math.signum(lane - laneDraw) * Math.min(Math.abs(lane - laneDraw), (float) (dt * 12));
        if (crashT >= 0) {
            crashT += dt;
            // The run ends after 0.9 s of crash time, about 108 steps.
            if (crashT >= CRASH_S) finishRun();
            return;
        }
        rideS += dt;
        // Speed follows time ridden, not distance.
        speed = RushRules.speed((float) rideS);
        distance += speed * dt;
        // Score is the whole blocks ridden, truncated.
        score = (int) distance;

        while (nextRowZ < distance + RushRules.VIEW_BLOCKS) addRow();
        // The loop above spawns rows until the next would lie past the view, so they appear just
        // off the top. This line drops a row once its far edge is more than BEHIND blocks behind
        // the cart's front; at distance 30 a row at z 26 goes (27 < 27.5) and one at z 27 stays.
        rows.removeIf(r -> r.z + 1 < distance - BEHIND);
        for (Row r : rows) {
            // The cart spans [distance-1, distance], a block [z, z+1].
            if (r.blocked[lane] && r.z < distance && distance < r.z + 2) { crash(); return; }
        }

        // Soft click each time the score passes another multiple of 3; scores 3 to 5 give quotient
        // 1, so the click plays once at 3.
        if (score / 3 > lastClack) { lastClack = score / 3; playSound(SoundEvents.NOTE_BLOCK_HAT, 0.7f, 0.15f); }
        // Every 100 blocks a floating marker such as 200m and a chime.
        if (score / 100 > lastMilestone) {
            lastMilestone = score / 100;
            floatText(fw / 2f, fh * 0.35f, lastMilestone * 100 + "m", 0xFFFFD54F, 1.1f);
            playSound(SoundEvents.NOTE_BLOCK_CHIME, 1.5f, 0.5f);
        }
    }

    /** The next row of obstacles: one rail blocked, or two as the run goes on, never all three. */
    private void addRow() {
        // kind 0 to 2 selects cobblestone, TNT or hay in drawBlock.
        Row row = new Row((float) nextRowZ, random.nextInt(3));
        // The chance of a two-lane row grows with distance and caps at 0.6: 0.15 at 300 blocks,
        // 0.6 from 1200 on.
        int count = random.nextDouble() < Math.min(0.6, distance / 2000.0) ? 2 : 1;
        int open = random.nextInt(RushRules.LANES);
        // Blocks every lane except open, so a row always leaves a rail clear.
        for (int i = 0; i < RushRules.LANES; i++) row.blocked[i] = i != open;
        // For a single blocker, also clears one other lane, picked by an offset of 1 to LANES-1
        // from open so it can never land on open again; open 2 with a draw of 1 gives (2 + 1 + 1)
        // % 3 = lane 1.
        if (count == 1) row.blocked[(open + 1 + random.nextInt(RushRules.LANES - 1)) % RushRules.LANES] = false;
        rows.add(row);
        // Gap to the next row is g plus up to 60% more, where g is RushRules.rowGap at the current
        // speed; g = 6 gives 6 to 9.6 blocks.
        nextRowZ += RushRules.rowGap(speed) + random.nextFloat() * RushRules.rowGap(speed) * 0.6f;
    }

    private void crash() {
        // Setting crashT to 0 is what freezes the ride; from then on step only counts crash time.
        crashT = 0;
        // Effects start at the cart's front on its logical lane, not the drawn one.
        float cx = laneX(lane), cy = cartY();
        burst(cx, cy, 30, 0xFF8A8A8A, 0.08f, 700);
        burst(cx, cy, 14, 0xFFFF8A3D, 0.05f, 500);
        playSound(SoundEvents.GENERIC_EXPLODE, 1.4f, 0.5f);
        playUi(SoundEvents.ANVIL_LAND, 1.2f, 0.5f);
        flash(0xFF5252, 200, 110);
        shake(320, 3.0f);
    }

    // -------------------------------------------------- rendering

    private static float laneX(float lane) { return TRACK_X + (lane + 0.5f) * LANE_W; }

    /** Field y of the cart's front. */
    private static float cartY() { return FIELD_H - BEHIND * PPB; }

    /** Field y of a point {@code z} blocks down the track. */
    private float trackY(double z) { return (float) (cartY() - (z - distance) * PPB); }

    @Override protected void drawField(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        g.fill(gx0, gy0, gx0 + fw, gy0 + fh, 0xFF2A2118);
        // Ballast strip 4 px wider than the rails on each side.
        g.fill(gx0 + TRACK_X - 4, gy0, gx0 + TRACK_X + RushRules.LANES * LANE_W + 4, gy0 + fh, 0xFF4A3C2C);
        // Sleepers every block, then two rails per lane.
        for (int k = (int) Math.floor(distance - BEHIND - 1); k <= distance + RushRules.VIEW_BLOCKS; k++) {
            // k starts one block below the bottom of the view, so a sleeper is always scrolling in
            // from the lower edge.
            int y = gy0 + Math.round(trackY(k));
            for (int l = 0; l < RushRules.LANES; l++) {
                int cx = gx0 + Math.round(laneX(l));
                g.fill(cx - 11, y - 1, cx + 11, y + 1, 0xFF6B4A2A);
            }
        }
        // Rails are static full-height strips; only the sleepers and rows scroll.
        for (int l = 0; l < RushRules.LANES; l++) {
            int cx = gx0 + Math.round(laneX(l));
            g.fill(cx - 8, gy0, cx - 6, gy0 + fh, 0xFFA8A8B0);
            g.fill(cx + 6, gy0, cx + 8, gy0 + fh, 0xFFA8A8B0);
        }
        for (Row r : rows) {
            // A block covers z to z+1 on screen, plus 6 px of extra height on its far side so it
            // looks raised.
            int y1 = gy0 + Math.round(trackY(r.z)), y0 = gy0 + Math.round(trackY(r.z + 1)) - 6;
            for (int l = 0; l < RushRules.LANES; l++) {
                if (!r.blocked[l]) continue;
                int cx = gx0 + Math.round(laneX(l));
                drawBlock(g, r.kind, cx - 12, y0, cx + 12, y1);
            }
        }
        drawCart(g, now);
    }

    /** Cobblestone, TNT or a hay bale. */
    private static void drawBlock(GuiGraphicsExtractor g, int kind, int x0, int y0, int x1, int y1) {
        switch (kind) {
            case 0 -> {
                g.fill(x0, y0, x1, y1, 0xFF7A7A7A);
                g.fill(x0 + 3, y0 + 2, x0 + 9, y0 + 6, 0xFF5E5E5E);
                g.fill(x1 - 10, y1 - 6, x1 - 3, y1 - 2, 0xFF5E5E5E);
            }
            case 1 -> {
                g.fill(x0, y0, x1, y1, 0xFFD8342C);
                g.fill(x0, (y0 + y1) / 2 - 2, x1, (y0 + y1) / 2 + 2, 0xFFF0F0F0);
            }
            default -> {
                g.fill(x0, y0, x1, y1, 0xFFD8B43A);
                g.fill(x0, y0 + 3, x1, y0 + 5, 0xFF8A5A1A);
                g.fill(x0, y1 - 5, x1, y1 - 3, 0xFF8A5A1A);
            }
        }
        g.outline(x0, y0, x1 - x0, y1 - y0, 0xFF000000);
    }

    private void drawCart(GuiGraphicsExtractor g, long now) {
        // Drawn at laneDraw; its front is at distance and its body extends one block plus 4 px
        // down, matching the [distance-1, distance] collision span.
        int cx = gx0 + Math.round(laneX(laneDraw));
        int front = gy0 + Math.round(cartY());
        int back = front + Math.round(PPB) + 4;
        // During the crash the body turns red in alternate 80 ms intervals.
        boolean hurt = crashT >= 0 && (now / 80) % 2 == 0;
        g.fill(cx - 10, front, cx + 10, back, hurt ? 0xFFFF5252 : 0xFF5A5E66);
        g.fill(cx - 7, front + 2, cx + 7, back - 2, 0xFF2A2C30);
        g.fill(cx - 4, front + 3, cx + 4, back - 3, 0xFF3A6AD8);  // the rider
        g.fill(cx - 12, front + 1, cx - 10, front + 4, 0xFF1A1A1A);
        g.fill(cx + 10, front + 1, cx + 12, front + 4, 0xFF1A1A1A);
        g.fill(cx - 12, back - 4, cx - 10, back - 1, 0xFF1A1A1A);
        g.fill(cx + 10, back - 4, cx + 12, back - 1, 0xFF1A1A1A);
    }
}
