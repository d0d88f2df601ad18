/*
 * Runs a reaction-time game of ReactionRules.ROUNDS rounds. startGame resets the state and opens a
 * red WAIT phase of random length. tickGame runs fixed steps that count down phaseLeftMs and move
 * the game from WAIT to GO to RESULT, then on to the next round or to finishRun. A key press or
 * click calls react, which writes the round's outcome into results. drawField and overDetail then
 * read those results.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.ReactionRules;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/**
 * Reaction Rush — the lamp glows red for a random while, then turns green: hit space (or
 * click) as fast as you can. Five rounds; each scores more the quicker the reaction, so a
 * run is worth 1000 minus the average reaction time. Pressing before green is a false
 * start and the round scores nothing.
 */
public class ReactionRushScreen extends ArcadeGameScreen {
    /**
     * Each step takes about 8.33 ms off phaseLeftMs, so phase changes land on that grid.
     */
    private static final double STEP = 1.0 / 120;  // fixed simulation step, 120 per second

    private enum Phase { WAIT, GO, RESULT }

    private Phase phase = Phase.WAIT;
    private int round;
    /**
     * Time left in the current phase. step counts it down, and the phase switches once it reaches
     * zero or below.
     */
    private double phaseLeftMs;
    /** Frame time the green signal first showed. */
    private long goMs;
    /** Each round's reaction in ms; -1 for a false start, -2 for too slow, 0 until played. */
    private final long[] results = new long[ReactionRules.ROUNDS];
    /**
     * Seconds of frame time not yet consumed by whole steps.
     */
    private double acc;
    private long lastMs;

    public ReactionRushScreen(BlockPos cabinetPos) {
        super(cabinetPos, ArcadeGame.REACTION_RUSH);
    }

    // -------------------------------------------------- layout

    @Override protected void layoutField(int sw, int sh) {
        fw = 200;
        fh = sh >= 260 ? 160 : 140;
    }

    @Override protected String startHintKey() { return "minigamesarcade.reaction_rush.start"; }

    @Override protected String hudCenter(long now) {
        // After the last RESULT, step sets round to ROUNDS before finishRun. The min keeps the
        // display from passing the total: with 5 rounds and round at 5, it shows 5/5.
        return Component.translatable("minigamesarcade.reaction_rush.hud",
                Math.min(round + 1, ReactionRules.ROUNDS), ReactionRules.ROUNDS).getString();
    }

    @Override protected String overDetail() {
        long sum = 0, best = Long.MAX_VALUE;
        int counted = 0;
        for (long r : results) {
            // Only real reaction times count. False starts (-1), timeouts (-2) and unplayed rounds
            // (0) are skipped.
            if (r <= 0) continue;
            sum += r;
            best = Math.min(best, r);
            counted++;
        }
        // If counted is zero, best would still be Long.MAX_VALUE, so that case returns a separate
        // message.
        if (counted == 0) return Component.translatable("minigamesarcade.reaction_rush.detail_none").getString();
        // The average uses integer division: 250 and 301 ms give 551 / 2 = 275.
        return Component.translatable("minigamesarcade.reaction_rush.detail", sum / counted, best).getString();
    }

    // -------------------------------------------------- lifecycle

    @Override protected void resetGame() {
        round = 0;
        phase = Phase.WAIT;
        phaseLeftMs = 0;
        // Zero marks every round as unplayed, which drawField shows as grey pips.
        Arrays.fill(results, 0);
    }

    @Override protected void startGame(long now) {
        resetGame();
        // tickGame measures its first dt from the start instead of from an old frame time.
        lastMs = now;
        acc = 0;
        beginWait();
    }

    private void beginWait() {
        phase = Phase.WAIT;
        // The red phase length is drawn from a random value in [0, 1) through
        // ReactionRules.waitMs.
        phaseLeftMs = ReactionRules.waitMs(random.nextDouble());
    }

    // -------------------------------------------------- input

    @Override protected boolean gameKeyPressed(KeyEvent e) {
        int k = e.key();
        // Returning false leaves every other key unhandled by this game.
        if (k != GLFW.GLFW_KEY_SPACE && k != GLFW.GLFW_KEY_ENTER && k != GLFW.GLFW_KEY_KP_ENTER) return false;
        react(ArcadeFrame.now());
        return true;
    }

    @Override protected boolean gameMouseClicked(double fx, double fy, int button) {
        // Only button 0, the left button, reacts.
        if (button != 0) return false;
        react(ArcadeFrame.now());
        return true;
    }

    private void react(long now) {
        switch (phase) {
            case WAIT -> {
                // False start: the round is lost.
                results[round] = -1;
                playSound(SoundEvents.NOTE_BLOCK_BASS, 0.6f, 0.8f);
                shake(200, 2.0f);
                endRound();
            }
            case GO -> {
                // The floor of 1 keeps a same-frame press positive. A stored 0 would read as
                // unplayed and be left out of the stats and pips.
                long ms = Math.max(1, now - goMs);
                results[round] = ms;
                int points = ReactionRules.points(ms);
                // The 150-point cutoff picks green over amber, the same test the pips use.
                addScore(points, fw / 2f, fh * 0.62f, points >= 150 ? 0xFF39FF6A : 0xFFFFD54F);
                // Pitch rises with the score: 100 points gives 0.8 + 0.5 = 1.3.
                playSound(SoundEvents.NOTE_BLOCK_PLING, 0.8f + points / 200f, 0.7f);
                if (points >= 150) burst(fw / 2f, fh / 2f, 24, 0xFF39FF6A, 0.08f, 500);
                endRound();
            }
            // Presses between rounds are ignored.
            case RESULT -> { }
        }
    }

    private void endRound() {
        phase = Phase.RESULT;
        phaseLeftMs = ReactionRules.RESULT_MS;
    }

    // -------------------------------------------------- simulation

    @Override protected void tickGame(long now) {
        // The 0.1 s cap means a stalled frame replays at most 12 steps.
        double dt = Math.min(0.1, (now - lastMs) / 1000.0);
        lastMs = now;
        acc += dt;
        while (acc >= STEP) {
            acc -= STEP;
            step(now);
            // finishRun changes the screen state, so no more steps run after the last round.
            if (state != State.PLAYING) return;
        }
    }

    private void step(long now) {
        phaseLeftMs -= STEP * 1000;
        if (phaseLeftMs > 0) return;
        switch (phase) {
            case WAIT -> {
                phase = Phase.GO;
                // After green, the player has TIMEOUT_MS before the round is lost as too slow.
                phaseLeftMs = ReactionRules.TIMEOUT_MS;
                goMs = now;  // this frame is the first to show green
                playSound(SoundEvents.NOTE_BLOCK_BIT, 2.0f, 0.8f);
                flash(0x39FF6A, 120, 60);
            }
            case GO -> {
                results[round] = -2;  // too slow
                playSound(SoundEvents.NOTE_BLOCK_DIDGERIDOO, 0.7f, 0.6f);
                endRound();
            }
            case RESULT -> {
                // round only moves on after the result has shown for RESULT_MS, so drawField can
                // still read results[round] for the text.
                round++;
                if (round >= ReactionRules.ROUNDS) finishRun();
                else beginWait();
            }
        }
    }

    // -------------------------------------------------- rendering

    @Override protected void drawField(GuiGraphicsExtractor g, long now, int mx, int my) {
        boolean playing = state == State.PLAYING;
        // The background follows the phase only while playing; otherwise it is a fixed dark
        // colour.
        int bg = !playing ? 0xFF0A0E18 : switch (phase) {
            case WAIT -> 0xFF4A0A12;
            case GO -> 0xFF0C6A2A;
            case RESULT -> 0xFF101422;
        };
        g.fill(gx0, gy0, gx0 + fw, gy0 + fh, bg);

        // The signal lamp.
        float cx = gx0 + fw / 2f, cy = gy0 + fh * 0.36f;
        int lamp = playing && phase == Phase.GO ? 0xFF39FF6A : playing && phase == Phase.WAIT ? 0xFFFF3A3A : 0xFF3A3A50;
        ArcadeFrame.disc(g, cx, cy, 22, 0xFF07070D);
        ArcadeFrame.disc(g, cx, cy, 19, lamp);
        ArcadeFrame.disc(g, cx - 6, cy - 6, 5, ArcadeFrame.withAlpha(0xFFFFFF, 70));

        if (playing) {
            String text;
            int color;
            if (phase == Phase.WAIT) {
                text = Component.translatable("minigamesarcade.reaction_rush.wait").getString();
                color = 0xFFFFB74D;
            } else if (phase == Phase.GO) {
                text = Component.translatable("minigamesarcade.reaction_rush.go").getString();
                color = 0xFFFFFFFF;
            } else {
                long r = results[round];
                text = r == -1 ? Component.translatable("minigamesarcade.reaction_rush.too_soon").getString()
                        : r == -2 ? Component.translatable("minigamesarcade.reaction_rush.too_slow").getString()
                        : Component.translatable("minigamesarcade.reaction_rush.ms", r).getString();
                // Negative results are the two lost cases, shown in red.
                color = r < 0 ? 0xFFFF8A80 : 0xFFE6ECFF;
            }
            ArcadeFrame.scaledText(g, font, text, cx, gy0 + fh * 0.62f, 1.4f, color, true);
        }

        // One pip per round: grey to play, green/amber by speed, red when lost.
        int pip = 10, gap = 6;
        // This is the width of the pip row. With 5 rounds it is 5 × 10 + 4 × 6 = 74, and a
        // 200-wide field centres it 63 px in.
        int total = ReactionRules.ROUNDS * pip + (ReactionRules.ROUNDS - 1) * gap;
        int px = gx0 + (fw - total) / 2, py = gy0 + fh - 18;
        for (int i = 0; i < ReactionRules.ROUNDS; i++) {
            long r = results[i];
            // Pip colour: grey when unplayed, red when lost, otherwise green or amber by the same
            // 150-point cutoff.
            int c = r == 0 ? 0xFF3A3A50 : r < 0 ? 0xFFFF5252 : ReactionRules.points(r) >= 150 ? 0xFF39FF6A : 0xFFFFD54F;
            int x = px + i * (pip + gap);
            g.fill(x, py, x + pip, py + pip, c);
            // The white outline marks the round in play.
            if (playing && i == round) g.outline(x - 1, py - 1, pip + 2, pip + 2, 0xFFFFFFFF);
        }
    }
}
