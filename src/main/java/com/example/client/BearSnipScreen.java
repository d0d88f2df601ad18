/*
 * Runs a two-axis crane minigame in which holding space or the left mouse button slides a blade
 * along X and then Z, and the blade must end up over a swaying wire. tickGame polls the held input
 * each frame and drives the stage machine: aim moves and coasts the blade, nextStage switches axis
 * or schedules the snip, snap scores the hit, and the RESULT timers finish the run. The stage, its
 * start time, the blade coordinates and the particle list are shared between the tick path and
 * drawField. drawField paints the front view of the case, the wire and prize, the cutter, a side
 * panel for the Z axis and the particles, in that order so that later layers cover earlier ones.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.BearSnipRules;
import com.example.block.BearSnipMachineBlock;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.state.BlockState;

import org.lwjgl.glfw.GLFW;

/** Bear Snip: skill crane with a two-axis blade that snips the toy's wire. */
public class BearSnipScreen extends ArcadeGameScreen {

    /**
     * Distance in machine units that the blade keeps travelling after a release; aim derives its
     * deceleration from it so the glide length does not depend on how long the button was held.
     */
    private static final float COAST = 2.4f;
    /**
     * A stage in which the blade never starts moving ends on its own after this many milliseconds,
     * counted from stageMs.
     */
    private static final long IDLE_SNAP_MS = 15_000;
    /**
     * Length of the RESULT stage before finishRun is called, counted from the snip.
     */
    private static final long RESULT_MS = 2800;

    /**
     * Drop time of a cut prize; tickGame uses the same value to time the landing sound so it
     * matches the animation.
     */
    private static final float FALL_MS = 520f;
    /**
     * Length of the bounce and squash that follows the drop.
     */
    private static final float BOUNCE_MS = 420f;

    /**
     * Stages only advance in this order, through nextStage and snap; resetGame returns to AIM_X.
     */
    private enum Stage { AIM_X, AIM_Z, SNAP, RESULT }
    private Stage stage = Stage.AIM_X;
    /**
     * Start time of the current stage; the idle timeout, the result timers, the fall animation and
     * the wire twang all measure from it.
     */
    private long stageMs;
    /**
     * Origin of the sway clock during a run, so the hit test in snap and the wire drawn by wireX
     * use the same time base.
     */
    private long runStartMs;

    private float bladeX, bladeZ;      // blade position in machine coords
    /**
     * coastLeft above zero means the blade is gliding after a release; coastV is its current glide
     * speed.
     */
    private float coastLeft, coastV;
    /**
     * armed turns true only once no press is held, so a press carried over from the previous stage
     * cannot start the next axis.
     */
    private boolean moving, armed;

    private float restX, restZ, phase; // toy rest point + sway phase
    private boolean cut;
    private float missBy;              // shown after a miss
    /**
     * Moment the snip resolves; drawCutter also reads it to animate the blades closing.
     */
    private long snapAtMs;
    private long lastMs;
    /**
     * Throttles the movement tick sound to one every 90 ms.
     */
    private long nextTickSound;
    /**
     * Makes the landing effects fire once per result.
     */
    private boolean landedSound;

    /**
     * ARGB colours shared by the cabinet, cutter and side-view art.
     */
    private static final int CHROME_L = 0xFFE8EAF2;
    private static final int CHROME = 0xFFB4B8C6;
    private static final int CHROME_D = 0xFF6E7282;
    private static final int WIRE = 0xFFF2F4FA;
    private static final int CUTTER = 0xFFE8343E;
    private static final int CUTTER_D = 0xFFA81E2C;

    /**
     * Particle kind codes, stored as a float in slot 5 of each particle.
     */
    private static final int HEART = 0, DUST = 1, SPARK = 2;
    /**
     * Start times in slot 4 may lie in the future to stagger particles; drawBits removes each
     * particle once its lifetime has passed.
     */
    private final List<float[]> bits = new ArrayList<>(); // x,y,vx,vy,t0,kind

    public BearSnipScreen(BlockPos cabinetPos) {
        super(cabinetPos, ArcadeGame.BEAR_SNIP);
    }

    /**
     * Uses the larger field only when both limits pass, e.g. a 400x300 screen fails the width test
     * and gets 230x156.
     */
    @Override protected void layoutField(int scrW, int scrH) {
        boolean big = scrH >= 270 && scrW >= 420;
        this.fw = big ? 280 : 230;
        this.fh = big ? 190 : 156;
    }

    @Override protected String startHintKey() { return "minigamesarcade.bear_snip.start"; }

    /**
     * A miss leaves the centre text empty during RESULT.
     */
    @Override protected String hudCenter(long now) {
        return switch (stage) {
            case AIM_X -> Component.translatable("minigamesarcade.bear_snip.stage_x").getString();
            case AIM_Z -> Component.translatable("minigamesarcade.bear_snip.stage_z").getString();
            case SNAP -> "SNIP...";
            case RESULT -> cut ? "!!!" : "";
        };
    }

    /**
     * missBy is printed to one decimal with String.format, e.g. 2.36 becomes "2.4"; the default
     * locale picks the decimal mark.
     */
    @Override protected String overDetail() {
        return cut ? Component.translatable("minigamesarcade.bear_snip.detail_win").getString()
                : Component.translatable("minigamesarcade.bear_snip.detail_miss",
                String.format("%.1f", missBy)).getString();
    }

    @Override protected void resetGame() {
        stage = Stage.AIM_X;
        bladeX = 0; bladeZ = 0;
        coastLeft = 0; coastV = 0;
        moving = false; armed = false;
        cut = false; missBy = 0;
        landedSound = false;
        bits.clear();
        // The rest point is drawn in X from 70 up to 160 and in Z from 35 up to 95, and the sway
        // phase anywhere in one full turn.
        restX = 70 + random.nextFloat() * 90;
        restZ = 35 + random.nextFloat() * 60;
        phase = random.nextFloat() * (float) Math.PI * 2;
    }

    /**
     * All three clocks start at now, so the first frame's delta is zero and the sway clock begins
     * at zero.
     */
    @Override protected void startGame(long now) {
        resetGame();
        runStartMs = now;
        stageMs = now;
        lastMs = now;
    }

    /**
     * Reads the live button and key state on every tick rather than relying on events, so holding
     * down is what moves the blade.
     */
    private boolean held() {
        long win = minecraft.getWindow().handle();
        return GLFW.glfwGetMouseButton(win, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS
                || InputConstants.isKeyDown(minecraft.getWindow(), GLFW.GLFW_KEY_SPACE);
    }

    /**
     * Only space is reported back as handled; the actual movement input comes from held().
     */
    @Override protected boolean gameKeyPressed(KeyEvent key) { return key.key() == GLFW.GLFW_KEY_SPACE; }
    /**
     * Every click is reported as handled whatever the button; aiming still reads the left button
     * through held().
     */
    @Override protected boolean gameMouseClicked(double mx, double my, int button) { return true; }

    @Override protected void tickGame(long now) {
        // The frame delta is capped at 0.05 s, so a 300 ms stall moves the blade no further than a
        // 50 ms frame would.
        float dt = Math.min(0.05f, (now - lastMs) / 1000f);
        lastMs = now;
        boolean held = held();

        switch (stage) {
            case AIM_X, AIM_Z -> aim(now, dt, held);
            case SNAP -> {
                if (now >= snapAtMs) snap(now);
            }
            case RESULT -> {
                // Fires the landing sound, shake and puff exactly once, FALL_MS after the snip,
                // when drawField has the prize reach the floor.
                if (cut && !landedSound && now - stageMs >= (long) FALL_MS) {
                    landedSound = true;
                    playUi(SoundEvents.WOOL_FALL, 0.8f, 0.9f);
                    shake(160, 1.5f);
                    puff(now);
                }
                // The run ends RESULT_MS after the snip whether or not the wire was cut.
                if (now - stageMs >= RESULT_MS) finishRun();
            }
        }
    }

        /**
         * Picks the sliding speed for the current axis from the rules class.
         */
        private float speed(boolean xStage) { return xStage ? BearSnipRules.SPEED_X : BearSnipRules.SPEED_Z; }

    /**
     * Handles one axis per call: a glide in progress takes priority, then holding moves the blade,
     * a release after moving starts the glide, and a stage with no movement times out.
     */
    private void aim(long now, float dt, boolean held) {
        boolean xStage = stage == Stage.AIM_X;
        // A release, or the absence of any press while still, arms the stage for the next press.
        if (!held && !moving) armed = true;

        if (coastLeft > 0f) {
            // The blade keeps momentum but the coast distance is constant, so
            // every release overshoots by the same amount.
            float accel = speed(xStage) * speed(xStage) / (2f * COAST);
            // With accel = v*v/(2*COAST), for example v = 24 gives accel 120, so the speed reaches
            // zero after 0.2 s and 2.4 units. The 0.6*dt floor keeps the blade creeping if the
            // speed hits zero early, and the cap at coastLeft stops it at exactly COAST.
            float ds = Math.min(coastLeft, Math.max(coastV * dt, 0.6f * dt));
            coastV = Math.max(0f, coastV - accel * dt);
            // move returns false once the blade sits on the far edge, which ends the glide early.
            boolean hitWall = !move(xStage, ds);
            coastLeft -= ds;
            // The small epsilon absorbs float error, so a glide that is almost finished still ends
            // the stage.
            if (coastLeft <= 0.0001f || hitWall) nextStage(now, xStage);
            return;
        }

        if (armed && held) {
            // A press held over from the previous stage must be released
            // before this axis starts moving.
            if (!moving) {
                // Only the first frame of a press plays the start sound.
                moving = true;
                playSound(SoundEvents.NOTE_BLOCK_BIT, 1.4f, 0.4f);
            }
            float ds = speed(xStage) * dt;
            boolean hitWall = !move(xStage, ds);
            // The pitch rises from 0.8 at the near edge to 1.6 at the far edge of the axis.
            if (now >= nextTickSound) {
                nextTickSound = now + 90;
                float frac = xStage ? bladeX / BearSnipRules.CASE_W : bladeZ / BearSnipRules.CASE_D;
                playSound(SoundEvents.NOTE_BLOCK_HAT, 0.8f + frac * 0.8f, 0.25f);
            }
            // Reaching the far wall while the button is held ends the stage at once, with no
            // glide.
            if (hitWall) nextStage(now, xStage);
        } else if (moving) {
            // The glide starts at the full axis speed and the full COAST distance.
            moving = false;
            coastLeft = COAST;
            coastV = speed(xStage);
        } else if (now - stageMs > IDLE_SNAP_MS) {
            nextStage(now, xStage);
        }
    }

    /**
     * The blade only moves forward from zero and is clamped at CASE_W or CASE_D; the result is
     * false once it reaches that edge.
     */
    private boolean move(boolean xStage, float ds) {
        if (xStage) {
            bladeX = Math.min(BearSnipRules.CASE_W, bladeX + ds);
            return bladeX < BearSnipRules.CASE_W;
        }
        bladeZ = Math.min(BearSnipRules.CASE_D, bladeZ + ds);
        return bladeZ < BearSnipRules.CASE_D;
    }

    /**
     * Clears motion and arming so the next axis needs a fresh release and press.
     */
    private void nextStage(long now, boolean wasX) {
        moving = false; coastLeft = 0; coastV = 0; armed = false;
        stageMs = now;
        if (wasX) {
            stage = Stage.AIM_Z;
            playSound(SoundEvents.NOTE_BLOCK_PLING, 1.2f, 0.4f);
        } else {
            stage = Stage.SNAP;
            // The snip resolves SNAP_MS later in tickGame; the cutter uses that interval to
            // animate closing.
            snapAtMs = now + BearSnipRules.SNAP_MS;
            playUi(SoundEvents.PISTON_EXTEND, 1.6f, 0.4f);
        }
    }

    /**
     * Samples the wire at the snip moment with the same run-relative time that wireX uses, so the
     * hit test matches what was drawn.
     */
    private void snap(long now) {
        long t = now - runStartMs;
        float dx = bladeX - (restX + BearSnipRules.swayX(t, phase));
        float dz = bladeZ - (restZ + BearSnipRules.swayZ(t, phase));
        int acc = BearSnipRules.accuracy(dx, dz);
        cut = acc >= BearSnipRules.WIN;
        // The miss distance is the larger of the two offsets, e.g. dx = -1.2 and dz = 3.4 give
        // 3.4.
        missBy = Math.max(Math.abs(dx), Math.abs(dz));
        stage = Stage.RESULT;
        stageMs = now;
        playUi(SoundEvents.SHEEP_SHEAR, cut ? 1.0f : 1.3f, 1.0f);
        // The screen x of the wire at this moment anchors the score popup and the sparks; by is
        // just below the rail.
        float wx = caseX0() + wireX(now) * caseScale();
        float by = railY() + 8;
        if (cut) {
            perfect = true;
            addScore(acc, wx - gx0 + 10, 30, 0xFFFFD54F);
            flash(0xFFFFD24A, 300, 120);
            shake(300, 2f);
            confetti(80);
            queueSoundUi(650, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 0.8f);
            floatText(fw / 2f, fh * 0.30f,
                    Component.translatable("minigamesarcade.bear_snip.won").getString(), 0xFFFFD54F, 1.4f);
            // Eight sparks burst from the wire, moving up to 30 px/s sideways and 20 to 50 px/s
            // upward, since negative y points up.
            for (int i = 0; i < 8; i++) bits.add(new float[]{
                    wx, by, (random.nextFloat() - 0.5f) * 60f,
                    -20f - random.nextFloat() * 30f, now, SPARK});
        } else {
            // A near miss with a score of 70 or more gets a green score colour.
            addScore(acc, wx - gx0 + 10, 30, acc >= 70 ? 0xFF39FF6A : 0xFFE6ECFF);
            queueSound(200, SoundEvents.NOTE_BLOCK_DIDGERIDOO, 0.6f, 0.6f);
            floatText(fw / 2f, fh * 0.30f, Component.translatable(
                    "minigamesarcade.bear_snip.missed",
                    String.format("%.1f", missBy)).getString(), 0xFFFFB74D, 1.0f);
            // Miss sparks start at the blade rather than at the wire.
            float bx = caseX0() + bladeX * caseScale();
            for (int i = 0; i < 6; i++) bits.add(new float[]{
                    bx, by, (random.nextFloat() - 0.5f) * 50f,
                    -10f - random.nextFloat() * 25f, now, SPARK});
        }
    }

    /**
     * Uses the wire x frozen at stageMs, the snip time, which is where drawField lands the fallen
     * prize. Dust alternates left and right, and the hearts start 90 ms apart.
     */
    private void puff(long now) {
        float x = caseX0() + wireX(stageMs) * caseScale();
        float y = floorY();
        for (int i = 0; i < 10; i++) {
            float dir = (i % 2 == 0) ? 1f : -1f;
            bits.add(new float[]{x + dir * (6 + random.nextFloat() * 8),
                    y - 2, dir * (20 + random.nextFloat() * 25),
                    -6 - random.nextFloat() * 6, now, DUST});
        }
        // A few hearts float up, staggered.
        for (int i = 0; i < 6; i++) bits.add(new float[]{
                x + (random.nextFloat() - 0.5f) * 30, y - 30,
                (random.nextFloat() - 0.5f) * 10,
                -14 - random.nextFloat() * 10, now + i * 90, HEART});
    }

    /**
     * Layout helpers for the case: its left edge, the pixels per machine unit, the rail line and
     * the belt line.
     */
    private int caseX0() { return gx0 + 8; }
    /**
     * Maps machine units to pixels so that CASE_W units span 0.66 of fw.
     */
    private float caseScale() { return fw * 0.66f / BearSnipRules.CASE_W; }
    private int railY() { return gy0 + 22; }
    private int floorY() { return gy0 + fh - 14; }

    /**
     * During play the sway time is measured from runStartMs; in any other state the raw timestamp
     * is passed in.
     */
    private float wireX(long now) {
        if (state == State.PLAYING) return restX + BearSnipRules.swayX(now - runStartMs, phase);
        return restX + BearSnipRules.swayX(now, phase);
    }

    private float wireZ(long now) {
        if (state == State.PLAYING) return restZ + BearSnipRules.swayZ(now - runStartMs, phase);
        return restZ + BearSnipRules.swayZ(now, phase);
    }

    /** Wire wobble after a missed snip. */
    private float twang(long now) {
        // Damped sine with a 3 px amplitude and a period of about 220 ms that falls to 1/e every
        // 380 ms, e.g. roughly 1.1 px at t = 380. It applies only after a miss.
        if (stage == Stage.RESULT && !cut) {
            float t = (now - stageMs);
            return 3f * (float) Math.sin(t / 35.0) * (float) Math.exp(-t / 380.0);
        }
        return 0f;
    }

    /**
     * Smoothstep on a clamped input, e.g. ease(0.25) = 0.156 and ease(0.5) = 0.5.
     */
    private static float ease(float x) {
        x = Math.max(0f, Math.min(1f, x));
        return x * x * (3f - 2f * x);
    }

    /**
     * Draws in back-to-front order: backdrop, case, shadow, wire, prize, cutter, glass streaks
     * over the prize, side panel, particles and then the aiming hint.
     */
    @Override protected void drawField(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int x0 = gx0, y0 = gy0, x1 = x0 + fw, y1 = y0 + fh;
        // Backdrop: dark plum gradient.
        g.fillGradient(x0, y0, x1, y1, 0xFF2A0C26, 0xFF120610);

        float s = caseScale();
        int cx0 = caseX0();
        int cw = (int) (BearSnipRules.CASE_W * s);
        int railY = railY();
        int floorY = floorY();
        boolean panda = panda();

        drawCase(g, now, cx0, cw, y0, railY, floorY);

        // Wire + bear (or the empty stub after cutting).
        boolean fallen = stage == Stage.RESULT && cut;
        float since = now - stageMs;
        // After a cut the wire x is frozen at the snip time; the twang adds wobble only after a
        // miss.
        float wxu = wireX(fallen ? stageMs : now) + twang(now);
        float wx = cx0 + wxu * s;
        float clipY = railY + 30;
        float plushTop = clipY;
        // The prize leans 1.4 degrees for each unit it has swayed away from its rest point.
        float tilt = (wxu - restX) * 1.4f;
        float squash = 0f;
        if (fallen) {
            // The drop brings the prize top to 50 px above the floor line, so its roughly 48 px
            // tall art rests on the belt.
            float drop = floorY - 50 - clipY;
            if (since < FALL_MS) {
                // Falling: accelerate and tip over.
                float k = since / FALL_MS;
                // The k*k curve means that at half the fall time the prize has covered a quarter
                // of the drop.
                plushTop = clipY + drop * k * k;          // gathers speed
                tilt = 14f * k;
            } else {
                // The bounce peaks early and dies out, e.g. k = 0.5 gives sin(pi/2)*6*0.5 = 3 px,
                // while the tilt eases back to upright.
                float k = Math.min(1f, (since - FALL_MS) / BOUNCE_MS);
                float bounce = (float) Math.sin(k * Math.PI) * 6f * (1f - k);
                plushTop = clipY + drop - bounce;
                tilt = 14f * (1f - ease(k));
                // The squash happens only in the first quarter of the bounce, peaking at 0.18 when
                // k = 0.125.
                squash = k < 0.25f ? (float) Math.sin(k / 0.25f * Math.PI) * 0.18f : 0f;
            }
        }
        // Live shadow on the belt: grows as the prize gets closer.
        float hgt = Math.max(0f, floorY - (plushTop + 48));
        // Shadow width and alpha grow as the gap between the prize's bottom and the belt shrinks,
        // e.g. a 100 px gap gives a half-width of 10 and an alpha of 30, with floors at 6 and 24.
        int sw = (int) Math.max(6, 22 - hgt * 0.12f);
        int sa = (int) Math.max(24, 90 - hgt * 0.6f);
        {
            g.pose().pushMatrix();
            {
                g.pose().translate(wx, (float) floorY);
                // Shifting the alpha into the top byte gives black at that opacity; the second,
                // wider but fainter strip softens the edge.
                g.fill(-sw, -2, sw, 0, sa << 24);
                g.fill(-sw + 3, -3, sw - 3, 1, (sa / 2) << 24);

            }
            g.pose().popMatrix();
        }
        if (!fallen) {
            g.pose().pushMatrix();
            {
                g.pose().translate(wx, 0);
                g.fill(0, railY + 1, 1, (int) clipY, WIRE);
                // A 2 px highlight steps down the wire every 40 ms and repeats every 14 px.
                g.fill(0, railY + 6 + (int) ((now / 40) % 14), 1, railY + 8 + (int) ((now / 40) % 14), 0xFFFFFFFF);

            }
            g.pose().popMatrix();
        }
        else {
            // After a cut the wire stub shrinks from 10 px to 3 px over 250 ms.
            float stub = Math.max(3f, 10f * (1f - ease(since / 250f)));
            g.pose().pushMatrix();
            {
                g.pose().translate(wx, 0);
                g.fill(0, railY + 1, 1, railY + 1 + (int) stub, WIRE);

            }
            g.pose().popMatrix();
        }
        g.pose().pushMatrix();
        {
            g.pose().translate(wx, plushTop);
            // The rotation pivots on the clip point at the top of the prize, since the translation
            // is applied first.
            g.pose().rotate((float) Math.toRadians(tilt));
            if (squash != 0f) {
                g.pose().translate(0, 48);
                // Scaling about a point 48 px down keeps the feet on the belt while the body
                // squashes.
                g.pose().scale(1f + squash, 1f - squash);
                g.pose().translate(0, -48);
            }
            // The clip is drawn only while the prize still hangs.
            if (!fallen) {
                g.fill(-2, -2, 2, 1, CHROME);
                g.fill(-1, -2, 1, -1, CHROME_L);
            }
            if (panda) drawPanda(g);
            else drawBear(g);
    
        }
        g.pose().popMatrix();

        drawCutter(g, now, cx0, s, railY);
        drawGlass(g, cx0, cw, railY, floorY);
        drawSideView(g, now, cx0 + cw + 12, x1 - 6, y0, fallen, panda);
        drawBits(g, now);

        // Two aim steps, stated plainly.
        int ix0 = cx0 + cw + 12, iw = x1 - 6 - ix0;
        // These coordinates match the side panel's left edge, width and bottom in drawSideView, so
        // the hint sits just below it.
        int iy1 = y0 + 26 + 70;
        if (state == State.PLAYING && (stage == Stage.AIM_X || stage == Stage.AIM_Z)) {
            boolean xStage = stage == Stage.AIM_X;
            String hint = Component.translatable(xStage ? "minigamesarcade.bear_snip.hold_x"
                    : "minigamesarcade.bear_snip.hold_z").getString();
            // The hint colour swaps every 300 ms.
            int col = (now / 300) % 2 == 0 ? 0xFF3EF0FF : 0xFFFFD54F;
            ArcadeFrame.scaledText(g, font, hint, ix0 + iw / 2f, iy1 + 16, 0.7f, col, true);
            ArcadeFrame.scaledText(g, font, xStage ? "1 / 2" : "2 / 2",
                    ix0 + iw / 2f, iy1 + 28, 1f, 0xFFE6ECFF, true);
        }
    }

    // --- cabinet ---------------------------------------------------------

    private void drawCase(GuiGraphicsExtractor g, long now, int cx0, int cw, int y0, int railY, int floorY) {
        // The case extends 4 px past the scaled machine width on each side.
        int l = cx0 - 4, r = cx0 + cw + 4;
        // Back wall with pulsing hearts.
        g.fillGradient(l, y0 + 12, r, floorY, 0xFF6A2456, 0xFF3A1238);
        // Hearts are spread by stepping modulo the wall size; Math.max(1, ...) keeps the modulus
        // non-zero on tiny layouts. Alpha pulses between 48 and 96, offset per heart.
        for (int i = 0; i < 14; i++) {
            int hx = l + 8 + (i * 47) % Math.max(1, r - l - 16);
            int hy = y0 + 34 + (i * 29) % Math.max(1, floorY - y0 - 60);
            int a = 48 + (int) (48 * (0.5 + 0.5 * Math.sin(now / 500.0 + i)));
            int c = (a << 24) | 0xFF8AC8;
            g.fill(hx, hy, hx + 2, hy + 1, c);
            g.fill(hx + 3, hy, hx + 5, hy + 1, c);
            g.fill(hx, hy + 1, hx + 5, hy + 2, c);
            g.fill(hx + 1, hy + 2, hx + 4, hy + 3, c);
            g.fill(hx + 2, hy + 3, hx + 3, hy + 4, c);
        }
        // Belt.
        g.fill(l, floorY, r, floorY + 10, 0xFF4A2A7A);
        // Belt stripes are 6 px wide every 12 px.
        for (int x = l; x < r; x += 12) g.fill(x, floorY, x + 6, floorY + 10, 0xFF54308A);
        g.fill(l, floorY, r, floorY + 1, 0xFF8A5AC8);
        // Pillars.
        for (int px : new int[]{l - 3, r}) {
            g.fill(px, y0 + 10, px + 3, floorY + 10, CHROME);
            g.fill(px, y0 + 10, px + 1, floorY + 10, CHROME_L);
            g.fill(px + 2, y0 + 10, px + 3, floorY + 10, CHROME_D);
        }
        // Header bar.
        g.fill(l - 3, y0 + 1, r + 3, y0 + 12, 0xFFB0306A);
        g.fill(l - 3, y0 + 11, r + 3, y0 + 12, CHROME_D);
        // Chase lights: every third lamp is lit, and the pattern shifts one lamp every 140 ms.
        long step = (now / 140) % 3;
        for (int x = l; x < r; x += 6) {
            boolean lit = (((x - l) / 6 + step) % 3 == 0);
            int c = lit ? 0xFFFFE04A : 0xFF7A3A40;
            g.fill(x, y0 + 2, x + 2, y0 + 3, c);
            g.fill(x, y0 + 9, x + 2, y0 + 10, lit ? 0xFFFFFFFF : 0xFF7A3A40);
        }
        ArcadeFrame.scaledText(g, font, "BEAR SNIP", (l + r) / 2f, y0 + 3.5f,
                0.6f, 0xFFFFFFFF, true);
        // Top rail the cutter slides along.
        g.fill(l, railY - 3, r, railY, CHROME);
        g.fill(l, railY - 3, r, railY - 2, CHROME_L);
        g.fill(l, railY - 1, r, railY, CHROME_D);
        // Rail ticks every 20 machine units, with a taller tick at every multiple of 100.
        for (int u = 0; u <= BearSnipRules.CASE_W; u += 20) {
            int tx = cx0 + (int) (u * caseScale());
            g.fill(tx, railY, tx + 1, railY + (u % 100 == 0 ? 3 : 2), 0x80E8EAF2);
        }
    }

    private void drawCutter(GuiGraphicsExtractor g, long now, int cx0, float s, int railY) {
        float bx = cx0 + bladeX * s;
        float jitter = 0f;
        float open;
        if (stage == Stage.SNAP) {
            // p runs from 0 at the start of the snip to 1 at snapAtMs and is clamped by ease if a
            // frame lands late. The blade angle goes from 28 degrees fully open down to 6 degrees
            // closed.
            float p = 1f - (float) (snapAtMs - now) / BearSnipRules.SNAP_MS;
            open = 1f - ease(p);
            jitter = (float) Math.sin(now / 18.0) * 0.4f;
        } else if (stage == Stage.RESULT) {
            open = 0f;
        } else {
            open = 1f;
        }
        // The LED is green during the snip and blinks yellow every 120 ms while the blade moves or
        // glides.
        boolean busy = moving || coastLeft > 0f;
        {
            g.pose().pushMatrix();
            {
                g.pose().translate(bx + jitter, (float) railY);
                // Carriage block + LED.
                g.fill(-6, -6, 6, 3, CUTTER);
                g.fill(-6, -6, 6, -5, 0xFFFF6A72);
                g.fill(-6, 2, 6, 3, CUTTER_D);
                g.fill(-2, 3, 2, 6, CHROME_D);
                int led = stage == Stage.SNAP ? 0xFF39FF6A
                        : busy && (now / 120) % 2 == 0 ? 0xFFFFE04A : 0xFF7A5A20;
                g.fill(3, -4, 5, -2, led);
                // Two blades hinged under the carriage.
                float ang = 6f + 22f * open;
                // The blades are mirrored by rotating the same shape by plus and minus the angle
                // about the hinge 6 px below the carriage.
                for (int side = -1; side <= 1; side += 2) {
        
                    g.pose().pushMatrix();
                    {
                        g.pose().translate(0, 6);
                        g.pose().rotate((float) Math.toRadians(side * ang));
                        g.fill(-1, 0, 1, 9, CHROME);
                        g.fill(-1, 0, 0, 9, CHROME_L);
                        g.fill(-1, 9, 1, 10, CHROME_D);
        
                    }
                    g.pose().popMatrix();
                }

            }
            g.pose().popMatrix();
        }
        // Dashed drop line while aiming X.
        if (stage == Stage.AIM_X && state == State.PLAYING) {
            // The dashed guide runs from below the cutter to the belt in 2 px dashes every 4 px,
            // shown only while aiming X.
            g.pose().pushMatrix();
            {
                g.pose().translate(bx, 0);
                for (int y = railY + 18; y < floorY(); y += 4) {
                    g.fill(0, y, 1, y + 2, 0x50FF3E5A);
                }

            }
            g.pose().popMatrix();
        }
    }

    /** Glass reflection streaks. */
    private void drawGlass(GuiGraphicsExtractor g, int cx0, int cw, int railY, int floorY) {
        int h = floorY - railY;
        for (int k = 0; k < 2; k++) {
            // Two streaks at 15% and 62% of the case width, 6 px and 3 px wide.
            int base = cx0 + cw * (k == 0 ? 15 : 62) / 100;
            int w = k == 0 ? 6 : 3;
            for (int y = 0; y < h; y += 2) {
                // Shifting x by (h - y)/3 slants each streak, so it leans right toward the top.
                int x = base + (h - y) / 3;
                g.fill(x, railY + y, x + w, railY + y + 2, 0x10FFFFFF);
            }
        }
    }

    // --- side view -------------------------------------------------------

    private void drawSideView(GuiGraphicsExtractor g, long now, int ix0, int ix1, int y0,
                              boolean fallen, boolean panda) {
        int iw = ix1 - ix0;
        int iy0 = y0 + 26, ih = 70;
        // Pixels per Z unit, so CASE_D units fill the panel width.
        float zs = iw / BearSnipRules.CASE_D;
        boolean active = stage == Stage.AIM_Z && state == State.PLAYING;
        // While aiming Z the frame blinks and the header is lit.
        int frame = active ? ((now / 300) % 2 == 0 ? 0xFF3EF0FF : 0xFF2AA8C0)
                : CHROME_D;
        g.fill(ix0 - 2, iy0 - 2, ix1 + 2, iy0 + ih + 2, frame);
        g.fillGradient(ix0, iy0, ix1, iy0 + ih, 0xFF4A1A40, 0xFF26081E);
        g.fill(ix0, iy0 + ih - 6, ix1, iy0 + ih, 0xFF4A2A7A);
        for (int u = 0; u <= BearSnipRules.CASE_D; u += 20) {
            int tx = ix0 + (int) (u * zs);
            g.fill(tx, iy0 + ih - 6, tx + 1, iy0 + ih, 0xFF6A4AA0);
        }
        g.fill(ix1 - 3, iy0, ix1, iy0 + ih, 0xFF6A2456);
        g.fill(ix0, iy0, ix1, iy0 + 3, CHROME);
        ArcadeFrame.scaledText(g, font, Component.translatable(
                        "minigamesarcade.bear_snip.side").getString(),
                (ix0 + ix1) / 2f, iy0 - 11, 0.75f, active ? 0xFF3EF0FF : 0xFF8A93A8, true);
        // The wire and prize in the side view; FRONT is on the left.
        float wz = ix0 + wireZ(now) * zs;
        // The side view follows the live wire Z and hides the prize once it has been cut.
        if (!fallen) {
            int body = panda ? 0xFFF4F2EE : 0xFFAE7244;
            int limb = panda ? 0xFF2C2A30 : 0xFF8C5A34;
            {
                g.pose().pushMatrix();
                {
                    g.pose().translate(wz, (float) iy0);
                    g.fill(0, 3, 1, 22, WIRE);
                    g.fill(-6, 22, 7, 36, body);          // head in profile
                    g.fill(-7, 24, -6, 33, body);
                    g.fill(1, 19, 5, 23, panda ? 0xFF2C2A30 : body);  // ear
                    g.fill(-9, 29, -6, 32, panda ? 0xFFF4F2EE : 0xFFE8C08A); // snout
                    g.fill(-10, 29, -9, 31, 0xFF18141A);  // nose
                    g.fill(-5, 36, 6, 52, panda ? 0xFFF4F2EE : body);        // body
                    if (panda) g.fill(-5, 36, 6, 40, 0xFF2C2A30); // black collar
                    g.fill(-4, 40, 2, 48, limb);          // leg in profile
                    g.fill(-8, 50, 3, 55, limb);
    
                }
                g.pose().popMatrix();
            }
        }
        float bz = ix0 + bladeZ * zs;
        {
            g.pose().pushMatrix();
            {
                g.pose().translate(bz, (float) iy0);
                g.fill(-2, 0, 3, 5, CUTTER);
                g.fill(-2, 0, 3, 1, 0xFFFF6A72);
                g.fill(0, 5, 1, 13, CHROME);

            }
            g.pose().popMatrix();
        }
        ArcadeFrame.scaledText(g, font, "FRONT", ix0 + 10, iy0 + ih + 3, 0.6f, 0xFF8A93A8, true);
        ArcadeFrame.scaledText(g, font, "BACK", ix1 - 9, iy0 + ih + 3, 0.6f, 0xFF8A93A8, true);
    }

    /**
     * Particle positions follow simple ballistics from their start time. A spark with vy = -30 at
     * t = 0.2 s sits 6 - 2.8 = 3.2 px above where it started, with alpha 255*(1 - 0.2/0.35) = 109.
     */
    private void drawBits(GuiGraphicsExtractor g, long now) {
        Iterator<float[]> it = bits.iterator();
        while (it.hasNext()) {
            float[] b = it.next();
            // A negative age means a staggered particle that has not started yet, so it is skipped
            // without being removed.
            float t = (now - (long) b[4]) / 1000f;
            if (t < 0) continue;
            int kind = (int) b[5];
            float life = kind == HEART ? 1.4f : kind == DUST ? 0.5f : 0.35f;
            if (t > life) { it.remove(); continue; }
            // Sparks fall under gravity, dust drifts slowly upward because negative y points up,
            // and hearts keep their launch velocity.
            float grav = kind == SPARK ? 140f : kind == DUST ? -10f : 0f;
            float x = b[0] + b[2] * t;
            float y = b[1] + b[3] * t + 0.5f * grav * t * t;
            int a = (int) (255 * (1f - t / life));
            {
                g.pose().pushMatrix();
                {
                    g.pose().translate(x, y);
                    if (kind == HEART) {
                        int c = (a << 24) | 0xFF6AA8;
                        g.fill(-2, 0, 0, 1, c);
                        g.fill(1, 0, 3, 1, c);
                        g.fill(-2, 1, 3, 2, c);
                        g.fill(-1, 2, 2, 3, c);
                        g.fill(0, 3, 1, 4, c);
                    } else if (kind == DUST) {
                        g.fill(-1, -1, 2, 2, ((a / 2) << 24) | 0xE8DCC8);
                    } else {
                        g.fill(0, 0, 1, 1, (a << 24) | 0xFFE680);
                    }
    
                }
                g.pose().popMatrix();
            }
        }
    }

    // --- prizes ----------------------------------------------------------

    private boolean panda() {
        if (minecraft != null && minecraft.level != null) {
            BlockState st = minecraft.level.getBlockState(cabinetPos);
            return st.hasProperty(BearSnipMachineBlock.PANDA)
                    && st.getValue(BearSnipMachineBlock.PANDA);
        }
        return false;
    }

    /**
     * Pixel art in local coordinates, with x centred on the wire and y running down from the clip
     * at 0 to the feet near 48, so it shares the pivot used by drawField.
     */
    private void drawBear(GuiGraphicsExtractor g) {
        int fur = 0xFFAE7244, furD = 0xFF8C5A34, furL = 0xFFC88A58, tan = 0xFFE8C08A;
        int tanD = 0xFFCFA470, ink = 0xFF18141A, pink = 0xFFFFA8C8;
        ears(g, fur, pink);
        head(g, fur, furL, furD);
        // Brow tufts + eyes.
        g.fill(-9, 5, -7, 6, furD);
        g.fill(-7, 4, -5, 5, furD);
        g.fill(5, 4, 7, 5, furD);
        g.fill(7, 5, 9, 6, furD);
        eyes(g, ink, -1);
        // Cheeks + snout + little smile.
        g.fill(-11, 12, -8, 14, pink);
        g.fill(8, 12, 11, 14, pink);
        g.fill(-4, 10, 4, 11, tan);
        g.fill(-5, 11, 5, 17, tan);
        g.fill(-4, 17, 4, 18, tanD);
        g.fill(-2, 11, 2, 14, ink);
        g.fill(-1, 12, 0, 13, 0xFFFFFFFF);
        g.fill(0, 14, 1, 16, furD);
        g.fill(-2, 16, 0, 17, furD);
        g.fill(1, 16, 3, 17, furD);
        // Bow.
        g.fill(-7, 19, -1, 23, CUTTER);
        g.fill(1, 19, 7, 23, CUTTER);
        g.fill(-1, 19, 1, 23, 0xFFB01E30);
        g.fill(-6, 20, -4, 21, 0xFFFF7A82);
        // Body.
        body(g, fur, furD);
        // Tan belly and arms.
        g.fill(-7, 25, 7, 37, tan);
        g.fill(0, 25, 1, 37, tanD);
        g.fill(-16, 23, -11, 33, fur);
        g.fill(11, 23, 16, 33, fur);
        g.fill(-15, 31, -11, 34, tan);
        g.fill(11, 31, 15, 34, tan);
        // Heart on the belly.
        g.fill(-6, 26, -1, 28, CUTTER);
        g.fill(1, 26, 6, 28, CUTTER);
        g.fill(-7, 28, 7, 31, CUTTER);
        g.fill(-6, 31, 6, 33, CUTTER);
        g.fill(-4, 33, 4, 35, CUTTER);
        g.fill(-2, 35, 2, 37, 0xFFC8283A);
        g.fill(-5, 27, -3, 28, 0xFFFF9AA8);
        legs(g, fur, tan);
    }

    /**
     * The value -1 is opaque white in ARGB and serves as the eye highlights and the snout ring.
     */
    private void drawPanda(GuiGraphicsExtractor g) {
        int white = 0xFFF4F2EE, whiteD = 0xFFDAD8D4, black = 0xFF2C2A30, pink = 0xFFFFA8C8;
        ears(g, black, 0xFF5A5860);
        head(g, white, -1, whiteD);
        // Black eye patches with bright eyes.
        g.fill(-9, 5, -4, 7, black);
        g.fill(-10, 7, -4, 10, black);
        g.fill(-11, 10, -6, 12, black);
        g.fill(4, 5, 9, 7, black);
        g.fill(4, 7, 10, 10, black);
        g.fill(6, 10, 11, 12, black);
        g.fill(-8, 7, -6, 9, 0xFF5A5860);
        g.fill(6, 7, 8, 9, 0xFF5A5860);
        g.fill(-8, 7, -7, 8, -1);
        g.fill(6, 7, 7, 8, -1);
        // Blush + snout ring.
        g.fill(-12, 13, -9, 15, pink);
        g.fill(9, 13, 12, 15, pink);
        g.fill(-4, 11, 4, 17, -1);
        g.fill(-2, 11, 2, 14, black);
        g.fill(-1, 12, 0, 13, 0xFF8A8890);
        g.fill(0, 14, 1, 16, black);
        g.fill(-2, 16, 0, 17, black);
        g.fill(1, 16, 3, 17, black);
        // Body + black limbs.
        body(g, white, whiteD);
        g.fill(-12, 20, 12, 26, black);   // collar of the belly patch
        g.fill(-16, 23, -11, 33, black);
        g.fill(11, 23, 16, 33, black);
        g.fill(-15, 31, -11, 34, 0xFF5A5860);
        g.fill(11, 31, 15, 34, 0xFF5A5860);
        legs(g, black, 0xFF5A5860);
        // Bamboo stalk with leaves.
        g.fill(13, 6, 16, 36, 0xFF6AB83A);
        g.fill(13, 6, 14, 36, 0xFF8AD05A);
        g.fill(13, 14, 16, 15, 0xFF3E7A22);
        g.fill(13, 24, 16, 25, 0xFF3E7A22);
        g.fill(16, 4, 21, 6, 0xFF7CCC48);
        g.fill(18, 2, 22, 4, 0xFF7CCC48);
        g.fill(9, 8, 13, 10, 0xFF7CCC48);
    }

    /**
     * Helpers shared by both prizes; each draws one part of the figure in the same local frame,
     * with the colours passed in.
     */
    private void ears(GuiGraphicsExtractor g, int c, int inner) {
        g.fill(-13, -3, -8, -2, c);
        g.fill(-14, -2, -7, 4, c);
        g.fill(8, -3, 13, -2, c);
        g.fill(7, -2, 14, 4, c);
        g.fill(-12, -1, -9, 3, inner);
        g.fill(9, -1, 12, 3, inner);
    }

    private void head(GuiGraphicsExtractor g, int c, int light, int dark) {
        g.fill(-10, 0, 10, 1, c);
        g.fill(-12, 1, 12, 2, c);
        g.fill(-13, 2, 13, 17, c);
        g.fill(-12, 17, 12, 19, c);
        g.fill(-10, 19, 10, 20, dark);
        g.fill(-13, 15, 13, 17, dark);
        g.fill(-10, 2, -5, 3, light);
        g.fill(-11, 3, -8, 5, light);
    }

    private void eyes(GuiGraphicsExtractor g, int ink, int shine) {
        g.fill(-8, 7, -4, 11, ink);
        g.fill(-9, 8, -3, 10, ink);
        g.fill(4, 7, 8, 11, ink);
        g.fill(3, 8, 9, 10, ink);
        g.fill(-7, 8, -6, 9, shine);
        g.fill(-5, 10, -4, 11, shine);
        g.fill(5, 8, 6, 9, shine);
        g.fill(7, 10, 8, 11, shine);
    }

    private void body(GuiGraphicsExtractor g, int c, int dark) {
        g.fill(-10, 21, 10, 22, c);
        g.fill(-11, 22, 11, 39, c);
        g.fill(-10, 39, 10, 40, dark);
        g.fill(-11, 36, 11, 39, dark);
    }

    private void legs(GuiGraphicsExtractor g, int c, int pad) {
        g.fill(-11, 39, -2, 47, c);
        g.fill(2, 39, 11, 47, c);
        g.fill(-10, 47, -3, 48, c);
        g.fill(3, 47, 10, 48, c);
        // Foot pads and toes.
        g.fill(-9, 42, -4, 47, pad);
        g.fill(4, 42, 9, 47, pad);
        g.fill(-8, 44, -5, 46, 0xFFFF8AB0); // sole
        g.fill(5, 44, 8, 46, 0xFFFF8AB0);
        g.fill(-9, 42, -8, 43, 0xFFFF8AB0);
        g.fill(-7, 42, -6, 43, 0xFFFF8AB0);
        g.fill(-5, 42, -4, 43, 0xFFFF8AB0);
        g.fill(4, 42, 5, 43, 0xFFFF8AB0);
        g.fill(6, 42, 7, 43, 0xFFFF8AB0);
        g.fill(8, 42, 9, 43, 0xFFFF8AB0);
    }
}
