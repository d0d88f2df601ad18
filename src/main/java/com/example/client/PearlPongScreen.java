/*
 * Runs a fixed-step pong match against a machine paddle inside the hooks of ArcadeGameScreen.
 * tickGame turns real elapsed time into 1/120 s steps, and the held direction is read once per
 * tick. Each step moves both paddles, counts down the serve delay, then moves the pearl, bounces
 * it off the top and bottom walls, tests the paddles and checks for goals. A goal puts the pearl
 * back on the centre spot and sets who receives the next serve. Once either side reaches
 * WIN_GOALS, endT starts counting, and finishRun is called after END_S seconds. drawField only
 * reads the fields the simulation writes.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.PongRules;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/**
 * Pearl Pong: pong with an ender pearl against the machine. The player's paddle guards the left
 * goal (W/S or the arrow keys, held), the machine's the right. Returns, goals and the match score
 * points; first to {@link PongRules#WIN_GOALS} goals wins, and a win without conceding is perfect.
 * The field, paddle and pearl physics are {@link PongRules}', in field units (one unit a pixel here).
 */
public class PearlPongScreen extends ArcadeGameScreen {
    private static final double STEP = 1.0 / 120;  // fixed simulation step, 120 per second
    /**
     * Seconds the decided match stays on screen before finishRun, counted by endT.
     */
    private static final double END_S = 1.2;

    /**
     * aiAim is the machine's offset from the pearl's centre, re-rolled after each of its returns.
     */
    private float playerY, aiY, aiAim;
    private float ballX, ballY, vx, vy, speed;
    /**
     * serveIn above 0 means the pearl waits on the centre spot; endT is -1 while the match is live
     * and counts seconds once it is decided.
     */
    private double serveIn, endT = -1;
    private int serveDir;
    private int goalsFor, goalsAgainst, returns;
    /**
     * Real time not yet simulated, carried between ticks so no fraction of a step is lost.
     */
    private double acc;
    private long lastMs;

    public PearlPongScreen(BlockPos cabinetPos) {
        super(cabinetPos, ArcadeGame.PEARL_PONG);
    }

    // -------------------------------------------------- hooks

    @Override protected void layoutField(int width, int height) {
        // The field always takes the PongRules size, whatever the screen size, at one pixel per
        // field unit.
        fw = (int) PongRules.FIELD_W;
        fh = (int) PongRules.FIELD_H;
    }

    @Override protected String startHintKey() { return "minigamesarcade.pearl_pong.start"; }

    @Override protected String hudCenter(long now) {
        return Component.translatable("minigamesarcade.pearl_pong.hud", goalsFor, goalsAgainst).getString();
    }

    @Override protected String overDetail() {
        String key = goalsFor >= PongRules.WIN_GOALS ? "minigamesarcade.pearl_pong.detail_win" : "minigamesarcade.pearl_pong.detail_lose";
        return Component.translatable(key, goalsFor, goalsAgainst, returns).getString();
    }

    @Override protected void resetGame() {
        playerY = aiY = PongRules.clampPaddle((PongRules.FIELD_H - PongRules.PADDLE_H) / 2f);
        aiAim = 0;
        goalsFor = goalsAgainst = returns = 0;
        serveDir = -1;  // the first serve comes to the player
        endT = -1;
        centre();
    }

    @Override protected void startGame(long now) {
        resetGame();
        // Measuring the first tick's time from the start keeps time spent before the game from
        // being simulated.
        lastMs = now;
        acc = 0;
    }

    /** The pearl back on the centre spot, waiting to be served. */
    private void centre() {
        ballX = PongRules.FIELD_W / 2f;
        ballY = PongRules.FIELD_H / 2f;
        vx = vy = 0;
        speed = PongRules.BALL_START_SPEED;
        serveIn = PongRules.SERVE_MS / 1000.0;
    }

    // -------------------------------------------------- input

    @Override protected boolean gameKeyPressed(KeyEvent event) {
        int k = event.key();
        return k == GLFW.GLFW_KEY_W || k == GLFW.GLFW_KEY_UP || k == GLFW.GLFW_KEY_S || k == GLFW.GLFW_KEY_DOWN;
    }

    /** -1 up, 1 down, 0 while neither or both are held. */
    private int heldDir() {
        boolean up = down(GLFW.GLFW_KEY_W) || down(GLFW.GLFW_KEY_UP);
        boolean dn = down(GLFW.GLFW_KEY_S) || down(GLFW.GLFW_KEY_DOWN);
        // Holding both keys cancels out, as does holding neither.
        return up == dn ? 0 : up ? -1 : 1;
    }

    private boolean down(int key) {
        return InputConstants.isKeyDown(minecraft.getWindow(), key);
    }

    // -------------------------------------------------- simulation

    @Override protected void tickGame(long now) {
        // The 0.1 s cap means a stall runs at most 12 steps (0.1 / (1/120)) instead of a long
        // burst.
        double dt = Math.min(0.1, (now - lastMs) / 1000.0);
        lastMs = now;
        acc += dt;
        int dir = heldDir();
        while (acc >= STEP) {
            acc -= STEP;
            step((float) STEP, dir);
            // No further steps run once the run has left PLAYING.
            if (state != State.PLAYING) return;
        }
    }

    private void step(float dt, int dir) {
        // After the deciding goal only the end timer advances; the paddles and pearl stay frozen.
        if (endT >= 0) {
            endT += dt;
            if (endT >= END_S) finishRun();
            return;
        }
        playerY = PongRules.clampPaddle(playerY + dir * PongRules.PADDLE_SPEED * dt);
        moveMachine(dt);

        // The paddles keep moving while the pearl waits to be served.
        if (serveIn > 0) {
            serveIn -= dt;
            if (serveIn <= 0) serve();
            return;
        }
        ballX += vx * dt;
        ballY += vy * dt;
        float r = PongRules.BALL / 2f;
        // Clamping back inside before flipping vy keeps the pearl from staying past the wall and
        // flipping again on the next step.
        if (ballY < r) { ballY = r; vy = -vy; wallTick(); }
        if (ballY > PongRules.FIELD_H - r) { ballY = PongRules.FIELD_H - r; vy = -vy; wallTick(); }

        float px = PongRules.paddleX(0), mx = PongRules.paddleX(1);
        // Only the paddle the pearl moves toward is tested, so a pearl just sent back is not
        // caught again on the next step.
        if (vx < 0 && ballX - r <= px + PongRules.PADDLE_W && ballX + r >= px && overPaddle(playerY)) {
            rebound(playerY, 1, px + PongRules.PADDLE_W + r);
            returns++;
            addScore(PongRules.RETURN, ballX + 6, ballY, 0xFF7CFF5A);
            // Pitch climbs 0.03 per return and reaches its cap of 2.0 at the 34th return.
            playSound(SoundEvents.NOTE_BLOCK_PLING, 1.0f + Math.min(1.0f, returns * 0.03f), 0.5f);
        } else if (vx > 0 && ballX + r >= mx && ballX - r <= mx + PongRules.PADDLE_W && overPaddle(aiY)) {
            rebound(aiY, -1, mx - r);
            // The new offset lies in -0.4 to 0.4 paddle heights.
            aiAim = (random.nextFloat() - 0.5f) * PongRules.PADDLE_H * 0.8f;
            playSound(SoundEvents.NOTE_BLOCK_PLING, 0.8f, 0.4f);
        }

        // A goal counts only once the whole pearl is a full pearl width past the edge; past the
        // left edge the player concedes.
        if (ballX < -PongRules.BALL) goal(false);
        else if (ballX > PongRules.FIELD_W + PongRules.BALL) goal(true);
    }

    /** The machine follows the pearl while it comes its way (aiming off-centre a little), else drifts to the middle. */
    private void moveMachine(float dt) {
        // While the pearl is not heading its way (vx 0 during a serve wait, or negative), the
        // machine returns to the middle.
        float target = vx > 0 ? ballY + aiAim - PongRules.PADDLE_H / 2f : (PongRules.FIELD_H - PongRules.PADDLE_H) / 2f;
        float d = target - aiY;
        // The move is capped at AI_SPEED * dt and never overshoots: with a gap of 10 and a cap of
        // 2, it moves 2.
        aiY = PongRules.clampPaddle(aiY + Math.signum(d) * Math.min(Math.abs(d), PongRules.AI_SPEED * dt));
    }

    private boolean overPaddle(float top) {
        float r = PongRules.BALL / 2f;
        // True when the pearl's vertical span overlaps the paddle's, touching edges included.
        return ballY + r >= top && ballY - r <= top + PongRules.PADDLE_H;
    }

    private void rebound(float paddleTop, int dirX, float x) {
        float angle = PongRules.reboundAngle(ballY, paddleTop);
        // Speed grows before the velocity is rebuilt, so each return leaves faster than it came.
        speed = PongRules.nextSpeed(speed);
        vx = dirX * (float) Math.cos(angle) * speed;
        vy = (float) Math.sin(angle) * speed;
        ballX = x;
        burst(ballX, ballY, 6, 0xFFB388FF, 0.04f, 300);
    }

    private void serve() {
        // The serve angle is within 30 degrees of horizontal either way.
        float angle = (random.nextFloat() - 0.5f) * (float) Math.toRadians(60);
        vx = serveDir * (float) Math.cos(angle) * speed;
        vy = (float) Math.sin(angle) * speed;
        playUi(SoundEvents.ENDERMAN_TELEPORT, 1.6f, 0.3f);
    }

    private void wallTick() {
        playSound(SoundEvents.NOTE_BLOCK_HAT, 1.2f, 0.25f);
    }

    private void goal(boolean forPlayer) {
        if (forPlayer) {
            goalsFor++;
            addScore(PongRules.GOAL, PongRules.FIELD_W - 20, ballY, 0xFFFFD54F);
            playSound(SoundEvents.NOTE_BLOCK_BELL, 1.5f, 0.7f);
            flash(0x2EC4B6, 160, 70);
        } else {
            goalsAgainst++;
            playSound(SoundEvents.NOTE_BLOCK_BASS, 0.7f, 0.7f);
            shake(200, 2.0f);
        }
        burst(forPlayer ? PongRules.FIELD_W - 2 : 2, ballY, 18, 0xFF2EC4B6, 0.07f, 500);
        serveDir = forPlayer ? 1 : -1;  // served toward the side that conceded
        centre();
        // The win check runs after centre(), so the end screen shows the pearl on the centre spot.
        if (goalsFor >= PongRules.WIN_GOALS) {
            addScore(PongRules.WIN, fw / 2f, fh / 2f, 0xFFFFD54F);
            if (goalsAgainst == 0) {
                perfect = true;
                addScore(PongRules.FLAWLESS, fw / 2f, fh / 2f + 12, 0xFFFF3EC8);
            }
            confetti(40);
            endT = 0;
        } else if (goalsAgainst >= PongRules.WIN_GOALS) {
            endT = 0;
        }
    }

    // -------------------------------------------------- rendering

    @Override protected void drawField(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        g.fill(gx0, gy0, gx0 + fw, gy0 + fh, 0xFF0A0614);
        // End-stone-ish centre line.
        for (int y = 0; y < fh; y += 10) g.fill(gx0 + fw / 2 - 1, gy0 + y, gx0 + fw / 2 + 1, gy0 + y + 5, 0xFF3A3050);
        ArcadeFrame.scaledText(g, font, String.valueOf(goalsFor), gx0 + fw / 2f - 20, gy0 + 6, 1.5f, 0xFF2EC4B6, true);
        ArcadeFrame.scaledText(g, font, String.valueOf(goalsAgainst), gx0 + fw / 2f + 20, gy0 + 6, 1.5f, 0xFFB388FF, true);

        drawPaddle(g, PongRules.paddleX(0), playerY, 0xFF2EC4B6);
        drawPaddle(g, PongRules.paddleX(1), aiY, 0xFFB388FF);

        // The pearl: dark teal with a bright core, blinking while it waits to be served.
        if (serveIn <= 0 || (now / 150) % 2 == 0) {
            float r = PongRules.BALL / 2f;
            int x0 = gx0 + Math.round(ballX - r), y0 = gy0 + Math.round(ballY - r);
            int s = Math.round(PongRules.BALL);
            g.fill(x0 - 1, y0 - 1, x0 + s + 1, y0 + s + 1, 0xFF0E4A40);
            g.fill(x0, y0, x0 + s, y0 + s, 0xFF2EC4B6);
            g.fill(x0 + 1, y0 + 1, x0 + s - 1, y0 + s - 1, 0xFFB8FFF0);
        }
    }

    private void drawPaddle(GuiGraphicsExtractor g, float x, float top, int color) {
        int x0 = gx0 + Math.round(x), y0 = gy0 + Math.round(top);
        g.fill(x0, y0, x0 + Math.round(PongRules.PADDLE_W), y0 + Math.round(PongRules.PADDLE_H), color);
        // A translucent one-pixel highlight along the paddle's left edge.
        g.fill(x0, y0, x0 + 1, y0 + Math.round(PongRules.PADDLE_H), 0x60FFFFFF);
    }
}
