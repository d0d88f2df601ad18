/*
 * Runs a coin-operated snake game inside a cabinet screen: a run begins only after the server
 * confirms the coin and hands back a token, and the final score goes back with that token. Each
 * render frame calls update, which plays scheduled sounds, fires queued eat effects, handles the
 * start timeout and advances the fixed-step simulation through step. Drawing then interpolates the
 * head and the vacated tail using how far the clock is into the current step. Play moves through
 * READY, STARTING, PLAYING and OVER. Key presses, server callbacks and the simulation all read and
 * write the same state, score and effect fields.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.ScoreEntry;
import com.example.arcade.SnakeRules;
import com.example.client.spectate.Streamable;
import com.example.network.ArcadeNetworking;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Snake cabinet screen.
 *
 * Fixed-timestep simulation; the head and the vacated tail are interpolated
 * between steps for smooth motion, and the board is drawn on a finer
 * sub-cell canvas. Input is queued in a small direction buffer so quick
 * corners never eat turns, and the speed ramps up with eaten apples.
 *
 * Effects: apple pop bursts, pitch-climbing chimes for streaks, a tapered
 * gradient body with an eyed head and a flickering tongue, floating score
 * text, a COMBO readout, a center banner when a prize tier is crossed, and
 * flash, shake, sparks, fanfares and confetti around death and payouts.
 */
public class SnakeScreen extends Screen implements ArcadeRunScreen, Streamable {
    /**
     * Cells are indexed row-major as y * W + x throughout. SUB is the factor by which drawSmooth
     * and drawSparks scale the canvas down, so one canvas unit is 1/SUB of a GUI pixel.
     */
    private static final int W = SnakeRules.BOARD_W, H = SnakeRules.BOARD_H, SUB = 4;
    /**
     * spawnApple makes an apple gold when nextInt(GOLD_CHANCE) is 0, so with 8 about one apple in
     * eight is gold.
     */
    private static final int GOLD_CHANCE = 8;
    /**
     * Height of the score strip above the grid; drawHud fills it from gy0 - HUD_H down to gy0.
     */
    private static final int HUD_H = 11;
    /**
     * Height of the control panel under the grid, counted in init's vertical centering and passed
     * to the cabinet frame and streamRect.
     */
    private static final int PANEL_H = 26;
    /**
     * Width of the side prize board, which init places only when the screen has room for it.
     */
    private static final int BOARD_W = 98;
    /**
     * keyPressed refuses new turns once this many are waiting, and step takes one per tick, so two
     * quick presses for a corner both survive even if they land within a single step.
     */
    private static final int MAX_QUEUED_TURNS = 2;
    /** Client start watchdog: how long to wait for the server's answer. */
    private static final long START_TIMEOUT_MS = 4000;
    /** Combo chain window + restart delay. */
    private static final long COMBO_WINDOW_MS = 2200;
    /**
     * Measured from overMs; the game-over panel waits the same 600 ms before it shows the restart
     * prompt.
     */
    private static final long RESTART_DELAY_MS = 600;
    /**
     * Identifies this cabinet in every request, and each server payload is checked against it.
     */
    private final BlockPos cabinetPos;
    /**
     * One generator serves apple placement, gold rolls, particles and shake jitter.
     */
    private final Random random = new Random();

    /**
     * READY waits for a start key, STARTING waits for the server's answer, PLAYING runs the
     * simulation, OVER shows results until a restart.
     */
    private enum State { READY, STARTING, PLAYING, OVER }

    /** A spark: positions in board pixels, velocity per ms, gravity per ms². */
    private record Spark(float x, float y, float vx, float vy, long born, long life,
                         int color, float size, float gravity) {}

    /** A rising score label anchored to a board coordinate. */
    private record FloatText(float x, float y, long born, String text, int color, float scale) {}

    /** A sound deferred for the scheduler. */
    private record PendingSound(long at, Holder<SoundEvent> sound, float pitch, float volume) {}

    /** An eat effect deferred until the mouth reaches the apple, so particles,
     *  the flash, and the ascending note land with the bite instead of
     *  firing an interpolation-travel earlier. */
    private record PendingPop(long at, int cell, boolean gold, int points, int combo) {}

    /**
     * Body cells with the head first (step uses addFirst) and the tail last.
     */
    private final ArrayDeque<Integer> snake = new ArrayDeque<>();
    /**
     * Mirrors the cells in snake for constant-time collision checks and free-cell scans; every add
     * or remove on snake must update it too, or spawnApple can place an apple on the body.
     */
    private final boolean[] occupied = new boolean[W * H];
    /**
     * Pending turns as {dx, dy} vectors, consumed by step in arrival order.
     */
    private final ArrayDeque<int[]> inputQueue = new ArrayDeque<>();

    /**
     * Heading as a unit step in cells; y grows downward. It starts rightward, so the head at
     * column 5 leads a body laid out to its left.
     */
    private int dirX = 1, dirY = 0;
    /**
     * -1 means no free cell was left; eat treats that as a full board.
     */
    private int apple = -1;
    private boolean appleGold;
    private int score;
    private int applesEaten;
    private State state = State.READY;
    /**
     * Set only when the board fills up; it keeps the snake in live colors after the run and picks
     * the perfect title.
     */
    private boolean perfect;

    /**
     * The nanoTime at which the last step was due. update advances it by intervalNs per step
     * instead of setting it to now, so leftover time carries into the next step and the cadence
     * stays fixed.
     */
    private long lastStepNs;
    /**
     * Step length for the current apple count; update recomputes it after every step.
     */
    private long intervalNs = SnakeRules.stepIntervalNanos(0);
    /** Tail cell vacated on the last step, or -1 when it grew (tail ghost). */
    private int oldTail = -1;

    /** Server-issued run token (0 = none); forfeit on leave-mid-run. */
    private long runToken;
    /** Client start watchdog, measured from the start REQUEST. */
    private long startRequestedMs;
    /**
     * Shown on the ready panel; an empty string means there is no message. readyMessageBad
     * switches it to the warning color.
     */
    private String readyMessage = "";
    private boolean readyMessageBad;

    /** Streak chain. */
    private int combo;
    /**
     * Time of the previous eat; 0 means none yet, which makes the next eat restart the chain at 1.
     */
    private long lastEatMs;
    /**
     * When the combo readout last popped in; -1 until the first bite with a combo of 2 or more
     * lands.
     */
    private long comboShownMs = -1;
    /** Highest prize tier already celebrated, so unlocks fire once each. */
    private int tierReached = -1;
    /**
     * When the tier banner appears. It may lie in the future because tierUnlocked adds the bite
     * delay; -1 hides the banner.
     */
    private long tierBannerMs = -1;
    private String tierBanner = "";
    /** Whether the revealed tier is a jackpot (rainbow center banner). */
    private boolean tierBannerJackpot;

    /** The apple being swallowed, shrinking until the mouth reaches it. */
    private int eatenApple = -1;
    /**
     * Together with eatenAtMs, drives the shrink in drawApples. eatenDurMs is the divisor there,
     * so eat keeps it at 1 or more.
     */
    private boolean eatenGold;
    private long eatenAtMs;
    private long eatenDurMs = 1;
    /**
     * Particles in board pixels. drawSparks drops each one when its life ends and keeps at most
     * 600.
     */
    private final List<Spark> sparks = new ArrayList<>();
    /**
     * drawFloats removes each label 750 ms after it was created.
     */
    private final List<FloatText> floats = new ArrayList<>();
    /** Scheduled sounds (staircase + fanfares), played when due. */
    private final List<PendingSound> pendingSounds = new ArrayList<>();
    /** Eat effects queued to fire at the bite frame (see eat). */
    private final List<PendingPop> pendingPops = new ArrayList<>();
    /**
     * -1 until the first flash. Every flash call overwrites start, duration, color and alpha, so a
     * new flash replaces one in progress; shake works the same way.
     */
    private long flashStartMs = -1;
    private long flashDurMs = 180;
    private int flashColor;
    private int flashAlpha = 110;
    private long shakeStartMs = -1;
    private long shakeDurMs = 1;
    private float shakeAmt;

    /** Apple pop-in animation start. */
    private long appleSpawnMs;

    /**
     * Drives the game-over backdrop fade and the restart delay.
     */
    private long overMs;
    /** Confetti storm end time (payout celebrations). */
    private long confettiUntilMs;

    /**
     * True from the score submission until onServerScores answers; the panel shows a counting line
     * meanwhile.
     */
    private boolean awaitingServer;
    private boolean rejected;
    /**
     * Zero-based leaderboard position from the server, shown as lastRank + 1; -1 means no new high
     * score.
     */
    private int lastRank = -1;
    /** Server's awarded payout (-1 = not yet known this run). */
    private int payout = -1;
    /** Jackpot share the server reported (0 = not a winner). */
    private int jackpotWon;
    /**
     * Start of the prize line's pop-in animation.
     */
    private long payoutShownMs;

    /**
     * cell is in GUI pixels (8 or 10, chosen by init). gx0 and gy0 are the grid's top-left corner.
     */
    private int cell = 8, gx0, gy0;
    /**
     * -1 when the side board is hidden; the ready panel then draws a compact tier line instead.
     */
    private int boardX = -1;

    /**
     * resetGame runs here, before init has sized anything, so the screen opens in READY with an
     * apple already placed and cell still at its default of 8.
     */
    public SnakeScreen(BlockPos cabinetPos) {
        super(Component.translatable("minigamesarcade.snake.title"));
        this.cabinetPos = cabinetPos;
        resetGame();
    }

    @Override
    protected void init() {
        // A 480×270 window gets 10-pixel cells; anything under 440 wide or 250 tall gets 8.
        cell = height >= 250 && width >= 440 ? 10 : 8;
        int gw = W * cell, gh = H * cell;
        int cabinetW = gw + 16;
        // The side board needs the cabinet width plus a 10-pixel gap, BOARD_W and a 16-pixel
        // margin; otherwise the cabinet is centered alone.
        boolean board = width >= cabinetW + 10 + BOARD_W + 16;
        int totalW = cabinetW + (board ? BOARD_W + 10 : 0);
        int left = width / 2 - totalW / 2;
        gx0 = left + 8;
        // Stacks a 22-pixel title, a 6-pixel gap, the HUD, the grid, the panel and a 6-pixel
        // margin. The grid top sits below the title, gap and HUD, and Math.max keeps the cabinet
        // top at least 4 pixels from the window edge on short windows.
        int totalH = 22 + 6 + HUD_H + gh + PANEL_H + 6;
        gy0 = Math.max(4, height / 2 - totalH / 2) + 22 + 6 + HUD_H;
        // Puts the board past the grid's right edge, the 8-pixel cabinet border and a 10-pixel
        // gap.
        boardX = board ? gx0 + gw + 8 + 10 : -1;
    }

    /**
     * Restores a fresh run, including chain, tier and server-result fields, so banners fire again
     * and the game-over panel shows nothing stale. Existing sparks, queued sounds, flash and shake
     * are left alone and play out across a restart.
     */
    private void resetGame() {
        snake.clear();
        Arrays.fill(occupied, false);
        inputQueue.clear();
        // Start horizontal on the middle row, three segments.
        int sy = H / 2;
        // Lays the body leftward on row H / 2 from column 5, head first. With START_LENGTH 3 that
        // gives columns 5, 4 and 3.
        for (int i = 0; i < SnakeRules.START_LENGTH; i++) {
            int c = sy * W + (5 - i);
            snake.addLast(c);
            occupied[c] = true;
        }
        dirX = 1;
        dirY = 0;
        score = 0;
        applesEaten = 0;
        perfect = false;
        oldTail = -1;
        intervalNs = SnakeRules.stepIntervalNanos(0);
        combo = 0; lastEatMs = 0; comboShownMs = -1; tierReached = -1; tierBannerMs = -1;
        eatenApple = -1; pendingPops.clear(); floats.clear();
        awaitingServer = false; rejected = false; lastRank = -1; payout = -1; jackpotWon = 0;
        // 0 means no confirmed run, so endRun will not submit a score.
        runToken = 0;
        confettiUntilMs = 0;
        state = State.READY;
        // Places an apple now so the ready screen already shows one.
        spawnApple();
    }

    /** Ask the server to insert a coin and deal a fresh token. The game starts
     *  only once the server confirms ({@link #onRunStarted}), so a denied coin
     *  never starts a free run. */
    private void requestStart() {
        // Repeat presses while STARTING, PLAYING or OVER are ignored; the restart path calls
        // resetGame first, so the state is READY again by the time it gets here.
        if (state != State.READY) return;
        // This check is local only; the server still answers with its own status in onRunStarted.
        if (!ClientArcadeState.canPlay(ArcadeGame.SNAKE)) {
            readyMessage = Component.translatable("minigamesarcade.coin.need",
                    ArcadeGame.SNAKE.cost()).getString();
            readyMessageBad = true;
            playSound(SoundEvents.NOTE_BLOCK_BASS, 0.6f, 0.8f);
            shake(160, 1.5f);
            return;
        }
        // STARTING blocks further requests and arms the timeout checked in update.
        state = State.STARTING;
        startRequestedMs = ArcadeFrame.now();
        readyMessage = "";
        playUi(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.6f, 0.5f);
        // The "snake" game id must match the string onRunStarted and onServerScores compare
        // against.
        ClientPlayNetworking.send(new ArcadeNetworking.StartRunPayload(cabinetPos, "snake"));
    }

    @Override
    public boolean onRunStarted(ArcadeNetworking.RunStartedPayload payload) {
        // Returns false for payloads meant for another cabinet or game. An answer that arrives
        // after the timeout already put the state back to READY is also refused here.
        if (!payload.pos().equals(cabinetPos) || !"snake".equals(payload.game())
                || state != State.STARTING) return false;
        if (payload.ok()) {
            runToken = payload.token();
            beginPlaying();
        } else {
            state = State.READY;
            readyMessageBad = true;
            // Maps the status to a message key; any status other than the two named ones reads as
            // invalid. Each key gets the game cost as its argument.
            readyMessage = Component.translatable(switch (payload.status()) {
                case ArcadeNetworking.START_NO_FUNDS -> "minigamesarcade.coin.need";
                case ArcadeNetworking.START_COOLDOWN -> "minigamesarcade.coin.cooldown";
                default -> "minigamesarcade.coin.invalid";
            }, ArcadeGame.SNAKE.cost()).getString();
            playSound(SoundEvents.NOTE_BLOCK_BASS, 0.6f, 0.8f);
        }
        // A denial still counts as handled for this screen.
        return true;
    }

    private void beginPlaying() {
        state = State.PLAYING;
        // Starting the step clock now makes the first move come one full interval later, instead
        // of update trying to catch up on the time spent waiting.
        lastStepNs = System.nanoTime();
        intervalNs = SnakeRules.stepIntervalNanos(0);
        // A four-note start jingle at 0, 90, 180 and 270 ms.
        playSound(SoundEvents.NOTE_BLOCK_BIT, 1.0f, 0.5f);
        queueSound(90, SoundEvents.NOTE_BLOCK_BIT, 1.26f, 0.5f);
        queueSound(180, SoundEvents.NOTE_BLOCK_BIT, 1.5f, 0.5f);
        queueSound(270, SoundEvents.NOTE_BLOCK_BIT, 2.0f, 0.5f);
        flash(0x39FF6A, 200, 80);
    }

    /** Place the next apple on a uniformly-random free cell. ~1/GOLD_CHANCE
     *  apples are GOLD (three times the points). */
    private void spawnApple() {
        // Counts unoccupied cells, which holds because snake and occupied always agree.
        int free = W * H - snake.size();
        if (free <= 0) {
            apple = -1;
            return;
        }
        // Chooses the k-th free cell in row-major order. With free = 5 and pick = 2, the loop
        // passes two free cells and takes the third, so each free cell is equally likely.
        int pick = random.nextInt(free);
        for (int c = 0; c < W * H; c++) {
            // Short-circuit evaluation means pick is decremented only on free cells.
            if (!occupied[c] && pick-- == 0) { apple = c; break; }
        }
        // The gold roll is independent of where the apple lands.
        appleGold = random.nextInt(GOLD_CHANCE) == 0;
        appleSpawnMs = ArcadeFrame.now();
    }

    // ---- Simulation ---------------------------------------------------------

    private void update() {
        // Called once per rendered frame, so timers here resolve only to the frame rate.
        long now = ArcadeFrame.now();
        // Fire due staircase chimes / fanfare notes.
        var it = pendingSounds.iterator();
        // Removes each entry through its iterator after playing it, so a sound fires exactly once.
        while (it.hasNext()) {
            PendingSound ps = it.next();
            if (now >= ps.at()) {
                playSound(ps.sound(), ps.pitch(), ps.volume());
                it.remove();
            }
        }
        // Fire eat effects as the mouth reaches the apple.
        var pops = pendingPops.iterator();
        // Pops run after the sound loop, so sounds that popEffects queues are picked up on a later
        // frame at the earliest.
        while (pops.hasNext()) {
            PendingPop pop = pops.next();
            if (now >= pop.at()) { popEffects(pop); pops.remove(); }
        }
        // Confetti storm: steady rain while active.
        if (now < confettiUntilMs && random.nextInt(2) == 0) confetti(2);

        // Start watchdog: give the player their turn back.
        if (state == State.STARTING && now - startRequestedMs > START_TIMEOUT_MS) {
            state = State.READY;
            readyMessage = Component.translatable("minigamesarcade.coin.no_response").getString();
            readyMessageBad = true;
        }
        if (state != State.PLAYING) return;
        long nowNs = System.nanoTime();
        int steps = 0;
        // Each pass consumes one interval. The state check stops the loop as soon as step ends the
        // run.
        while (state == State.PLAYING && nowNs - lastStepNs >= intervalNs) {
            lastStepNs += intervalNs;
            step();
            // A speed-up from an apple applies from the next step on, and the render's t uses the
            // new interval too.
            intervalNs = SnakeRules.stepIntervalNanos(applesEaten);
            // Spiral-of-death guard after long stalls.
            if (++steps >= 3) { lastStepNs = nowNs; break; }
        }
    }

    private void step() {
        // Takes one queued turn per step. keyPressed already dropped reversals of the turn queued
        // before each one, and this line checks again against the heading actually in use.
        int[] next = inputQueue.poll();
        if (next != null && (next[0] != -dirX || next[1] != -dirY)) { // no 180s
            dirX = next[0];
            dirY = next[1];
        }
        int head = snake.peekFirst();
        // Splits the index into x = c % W and y = c / W. Leaving the board ends the run; there is
        // no wrap-around.
        int nx = head % W + dirX;
        int ny = head / W + dirY;
        if (nx < 0 || ny < 0 || nx >= W || ny >= H) { die(); return; }
        int c = ny * W + nx;
        // apple is -1 when none exists, which never equals a valid cell.
        boolean eat = c == apple;

        // Tail vacates unless eating; self-collision is fatal.
        int removed = -1;
        // The tail leaves before the collision test, so moving into the cell the tail is just
        // leaving is legal.
        if (!eat) {
            removed = snake.removeLast();
            occupied[removed] = false;
        }
        if (occupied[c]) {
            // Restoring the tail leaves the body whole for the death frame, and die reads the head
            // from the unmoved snake.
            if (removed >= 0) { // undo the (non-eating) tail move before dying
                snake.addLast(removed);
                occupied[removed] = true;
            }
            die();
            return;
        }
        // oldTail stays -1 after an eating step, so no sliding tail ghost is drawn while the body
        // grows by one.
        snake.addFirst(c);
        occupied[c] = true;
        oldTail = removed;
        if (eat) eat(c);
    }

    /** Apple eaten: instant score/combo (HUD ticks immediately); the sensory
     *  burst is queued to land when the interpolated mouth reaches the apple. */
    private void eat(int c) {
        // Reads gold now because spawnApple below rerolls appleGold.
        boolean gold = appleGold;
        int points = gold ? SnakeRules.GOLD_APPLE : SnakeRules.APPLE;
        score += points;
        applesEaten++;

        long now = ArcadeFrame.now();
        // Eats at 1000 and 3000 ms are 2000 apart, within 2200, so combo rises to 2; a next eat at
        // 5300 ms is 2300 later and resets it to 1.
        combo = (lastEatMs > 0 && now - lastEatMs <= COMBO_WINDOW_MS) ? combo + 1 : 1;
        lastEatMs = now;

        // Sync the effects to the mouth's arrival: the head interpolates over
        // one sim step, so by ~85% of a step it is at the apple.
        long delay = Math.max(0, (long) (intervalNs / 1_000_000L * 0.85));
        eatenApple = c;
        eatenGold = gold;
        eatenAtMs = now;
        // drawApples divides by this value, so it is never 0.
        eatenDurMs = Math.max(1, delay);
        pendingPops.add(new PendingPop(now + delay, c, gold, points, combo));

        // Uses the score that already includes this apple. tierReached starts at -1, so the first
        // tier index above it is celebrated and later eats inside the same tier are not.
        int tier = ArcadeGame.SNAKE.tierIndex(score);
        if (tier > tierReached) {
            tierReached = tier;
            // The banner and its chimes start 120 ms after the bite lands.
            tierUnlocked(tier, delay + 120);
        }

        spawnApple();
        // apple is -1 only when spawnApple found no free cell, so the run ends as perfect without
        // die; the loop in update then stops because the state is OVER.
        if (apple < 0) {
            // The whole board is body, victory lap.
            perfect = true;
            endRun();
        }
    }

    /** The instant an apple is actually swallowed: burst, flash, ascending
     *  note, combo voice, gold sparkle. */
    private void popEffects(PendingPop pop) {
        long now = ArcadeFrame.now();
        // Uses the apple count at pop time. With 10 apples and combo 3: 0.9 + 0.35 + 0.15 = 1.4,
        // and the result is capped at 2.0; combo adds at most 6 × 0.05.
        float pitch = Math.min(2.0f, 0.9f + applesEaten * 0.035f
                + Math.min(pop.combo(), 6) * 0.05f);
        playSound(SoundEvents.NOTE_BLOCK_PLING, pitch, 0.6f);
        if (pop.gold()) {
            queueSound(70, SoundEvents.NOTE_BLOCK_CHIME, Math.min(2.0f, pitch + 0.25f), 0.6f);
            queueSound(140, SoundEvents.NOTE_BLOCK_CHIME, Math.min(2.0f, pitch + 0.5f), 0.6f);
        }
        if (pop.combo() >= 2) {
            comboShownMs = now;
            queueSound(50, SoundEvents.NOTE_BLOCK_XYLOPHONE,
                    Math.min(2.0f, 1.0f + pop.combo() * 0.12f), 0.35f);
        }
        flash(pop.gold() ? 0xFFD54F : 0x7CFF5A, 160, 70);

        // Apple pop + score label, all anchored at the swallow point.
        float cx = (pop.cell() % W) * cell + cell / 2f, cy = (pop.cell() / W) * cell + cell / 2f;
        int count = pop.gold() ? 22 : 12;
        for (int i = 0; i < count; i++) {
            double ang = random.nextDouble() * Math.PI * 2;
            // Multiplying by cell / 8 makes bursts cover the same number of cells at either cell
            // size.
            float speed = (0.03f + random.nextFloat() * 0.06f) * cell / 8f;
            int color = pop.gold()
                    ? (random.nextBoolean() ? 0xFFFFD54F : 0xFFFFF59D)
                    : (random.nextBoolean() ? 0xFFFF5252 : 0xFF7CFF5A);
            // The -0.02 gives an upward kick, and gravity 0.00012 per ms² pulls it back: after 400
            // ms gravity has added 0.00012 × 400² = 19.2 px downward.
            sparks.add(new Spark(cx, cy, (float) Math.cos(ang) * speed, (float) Math.sin(ang) * speed - 0.02f,
                    now, 380 + random.nextInt(200), color, 1f + random.nextFloat() * 1.5f, 0.00012f));
        }
        // Adds the combo suffix only from 2 on, for example "+" followed by the points and then "
        // x3".
        String text = "+" + pop.points() + (pop.combo() >= 2 ? " x" + pop.combo() : "");
        floats.add(new FloatText(cx, cy - cell * 0.6f, now, text,
                pop.gold() ? 0xFFFFD54F : 0xFFB8FF8F, pop.combo() >= 3 ? 1.0f : 0.8f));
    }

    /** A prize tier was crossed: staircase + bell + center-screen banner. Every
     *  tier gets the center banner; jackpots get a longer flourish and a
     *  rainbow label. */
    private void tierUnlocked(int tier, long delay) {
        // tier indexes the rules' tier list, as returned by tierIndex in eat.
        var t = ArcadeGame.SNAKE.tiers().get(tier);
        boolean jackpot = ArcadeGame.SNAKE.isJackpot(tier);
        float[] notes = jackpot ? new float[] {1.0f, 1.26f, 1.5f, 2.0f, 1.5f, 2.0f}
                : new float[] {1.0f, 1.26f, 1.5f, 2.0f};
        // Chimes sit 85 ms apart. For a normal tier that means four notes at delay, +85, +170 and
        // +255, then the bell at +340.
        for (int i = 0; i < notes.length; i++) {
            queueSound(delay + i * 85L, SoundEvents.NOTE_BLOCK_PLING, notes[i], 0.7f);
        }
        queueSound(delay + notes.length * 85L, SoundEvents.NOTE_BLOCK_BELL,
                jackpot ? 2.0f : 1.5f, 0.7f);
        // Set in the future; drawTierBanner waits until the clock reaches it.
        tierBannerMs = ArcadeFrame.now() + delay;
        tierBannerJackpot = jackpot;
        tierBanner = Component.translatable(jackpot
                ? "minigamesarcade.prize.jackpot_unlocked" : "minigamesarcade.prize.unlocked",
                t.tickets()).getString();
    }

    private void die() {
        // Three falling bass notes at 0, 160 and 320 ms.
        playSound(SoundEvents.NOTE_BLOCK_BASS, 0.8f, 0.9f);
        queueSound(160, SoundEvents.NOTE_BLOCK_BASS, 0.6f, 0.9f);
        queueSound(320, SoundEvents.NOTE_BLOCK_BASS, 0.5f, 1.0f);
        flash(0xFF3030, 260, 130);
        shake(420, 4);
        // Knockback burst from the head.
        long now = ArcadeFrame.now();
        // The head still holds the cell before the fatal move, because step returns before
        // addFirst.
        int head = snake.peekFirst();
        float cx = (head % W) * cell + cell / 2f, cy = (head / W) * cell + cell / 2f;
        // Unlike the eat burst, these speeds are not scaled by cell size.
        for (int i = 0; i < 24; i++) {
            double ang = random.nextDouble() * Math.PI * 2;
            float speed = 0.02f + random.nextFloat() * 0.07f;
            sparks.add(new Spark(cx, cy, (float) Math.cos(ang) * speed, (float) Math.sin(ang) * speed,
                    now, 500, random.nextBoolean() ? 0xFFFF5252 : 0xFF9E9E9E, 1.5f, 0.0002f));
        }
        endRun();
    }

    /** Finish the client run and hand the score to the server. */
    private void endRun() {
        // OVER stops the step loop in update and stops keyPressed from queueing turns.
        state = State.OVER;
        overMs = ArcadeFrame.now();
        inputQueue.clear();
        // With no token (never confirmed, or already forfeited) nothing is sent; awaitingServer
        // and payout stay at their reset values, so the panel shows no result line.
        if (runToken != 0) {
            awaitingServer = true;
            ClientPlayNetworking.send(new ArcadeNetworking.SubmitScorePayload(
                    cabinetPos, "snake", score, runToken));
            runToken = 0; // one submit per token
        }
    }

    /** Closing the screen mid-run forfeits the run. Called from
     *  {@link #removed()} only. */
    private void forfeitIfRunning() {
        // Only a run still in play is forfeited; a finished run has already used and cleared its
        // token.
        if (state == State.PLAYING && runToken != 0) {
            ClientPlayNetworking.send(new ArcadeNetworking.ForfeitRunPayload(cabinetPos, runToken));
            runToken = 0;
            state = State.OVER;
        }
    }

    @Override
    public void removed() {
        // This runs whenever the screen closes or is replaced, including Escape and the Backspace
        // switch to the menu.
        forfeitIfRunning();
        super.removed();
    }

    @Override
    public void onServerScores(ArcadeNetworking.ScoresPayload payload) {
        // Results for another cabinet or game are ignored, as is any result arriving when the
        // state is not OVER; after a restart the state is READY or STARTING, so a late answer from
        // the previous run is dropped.
        if (!payload.pos().equals(cabinetPos) || !"snake".equals(payload.game())
                || state != State.OVER) return;
        long now = ArcadeFrame.now();
        awaitingServer = false;
        rejected = !payload.accepted();
        lastRank = payload.rank();
        payout = payload.payout();
        jackpotWon = payload.jackpotWon();
        payoutShownMs = now;

        // d marks where the payout sound ends, so the high-score chimes start after it.
        long d = 0; // celebration cadence
        if (jackpotWon > 0) {
            // Jackpot win: long bell fanfare + gold flash.
            float[] fanfare = {1.0f, 1.26f, 1.5f, 2.0f, 1.5f, 2.0f, 2.0f, 2.0f};
            for (int i = 0; i < fanfare.length; i++) {
                // Eight bells 110 ms apart starting at 400 ms, so the last rings at 1170 ms.
                queueSound(400 + i * 110L, SoundEvents.NOTE_BLOCK_BELL, fanfare[i], 0.9f);
            }
            flash(0xFFD54F, 500, 140);
        }
        if (payout > 0) {
            // A payout is big when it reaches the tickets of the tier at index 2.
            boolean big = payout >= ArcadeGame.SNAKE.tiers().get(2).tickets();
            // Big payouts get the rising CA-CHING arpeggio, small ones a blip.
            float[] notes = big ? new float[] {1.0f, 1.26f, 1.5f, 2.0f, 1.5f, 2.0f, 2.0f}
                    : new float[] {1.26f, 1.5f, 2.0f};
            for (int i = 0; i < notes.length; i++) {
                queueSound(i * 90L, SoundEvents.NOTE_BLOCK_PLING, notes[i], 0.75f);
                queueSound(i * 90L + 45, SoundEvents.NOTE_BLOCK_CHIME, notes[i], 0.4f);
            }
            // A big payout has 7 notes, so its bell rings at 630 ms and the rank chimes start at
            // 830. A small one has 3 notes, giving 270 and 470.
            d = notes.length * 90L;
            queueSound(d, SoundEvents.NOTE_BLOCK_BELL, 2.0f, 0.8f); // the "ca-ching"
            // Confetti lasts 2200 ms after a big payout and 1200 after a small one, plus 2500 more
            // when a jackpot share was won.
            confettiUntilMs = now + (big ? 2200L : 1200L) + (jackpotWon > 0 ? 2500L : 0L);
            flash(0x2EE87A, 300, 90);
            d += 200;
        } else if (payload.accepted()) {
            // Accepted with no payout: one low note, and rank chimes from 250 ms.
            queueSound(0, SoundEvents.NOTE_BLOCK_DIDGERIDOO, 0.8f, 0.5f);
            d = 250;
        }
        if (lastRank >= 0) {
            // High-score chime stack after the payout hits.
            queueSound(d, SoundEvents.NOTE_BLOCK_BELL, 1.2f, 0.7f);
            queueSound(d + 120, SoundEvents.NOTE_BLOCK_BELL, 1.6f, 0.7f);
            queueSound(d + 240, SoundEvents.NOTE_BLOCK_BELL, 2.0f, 0.7f);
        }
    }

    /** Spawn "count" falling confetti bits along the top of the board. */
    private void confetti(int count) {
        // Bits start at y = -2, just above the grid top; drawSparks keeps drawing down to y = -4,
        // so they show as they fall in.
        long now = ArcadeFrame.now();
        int gw = W * cell;
        for (int i = 0; i < count; i++) {
            int color = switch (random.nextInt(4)) {
                case 0 -> 0xFF2EE87A; case 1 -> 0xFFFFD54F; case 2 -> 0xFF3EF0FF; default -> 0xFFFF3EC8;
            };
            sparks.add(new Spark(random.nextFloat() * gw, -2,
                    (random.nextFloat() - 0.5f) * 0.03f, 0.02f + random.nextFloat() * 0.03f,
                    now, 1400, color, 1.5f + random.nextFloat(), 0.00004f));
        }
    }

    // ---- Fanfare helpers ------------------------------------------------------

    private void flash(int rgb, long durMs, int alpha) {
        flashStartMs = ArcadeFrame.now();
        // Only the RGB part is kept; the render pass supplies alpha from flashAlpha as the flash
        // fades.
        flashColor = rgb & 0xFFFFFF;
        flashDurMs = durMs;
        flashAlpha = alpha;
    }

    private void shake(long durMs, float amount) {
        shakeStartMs = ArcadeFrame.now();
        shakeDurMs = durMs;
        shakeAmt = amount;
    }

    private void playSound(Holder<SoundEvent> sound, float pitch, float volume) {
        // playSound takes the Holder form that SoundEvents entries use here, while playUi takes a
        // plain SoundEvent; both play as non-positional UI sounds.
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound.value(), pitch, volume));
    }

    private void playUi(SoundEvent sound, float pitch, float volume) {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    private void queueSound(long delayMs, Holder<SoundEvent> sound, float pitch, float volume) {
        // The delay counts from now; update plays the sound on the first frame at or after that
        // time.
        pendingSounds.add(new PendingSound(ArcadeFrame.now() + delayMs, sound, pitch, volume));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // Escape closes the screen, and the removed hook forfeits a run still in play.
        if (keyCode == InputConstants.KEY_ESCAPE) { onClose(); return true; }
        if (keyCode == InputConstants.KEY_BACKSPACE) {
            // Replacing the screen also triggers removed, so leaving mid-run forfeits.
            minecraft.gui.setScreen(new ArcadeMenuScreen(cabinetPos));
            return true;
        }
        // Screen y grows downward, so up is {0, -1}.
        int[] dir = switch (keyCode) {
            case InputConstants.KEY_W, InputConstants.KEY_UP -> new int[] {0, -1};
            case InputConstants.KEY_S, InputConstants.KEY_DOWN -> new int[] {0, 1};
            case InputConstants.KEY_A, InputConstants.KEY_LEFT -> new int[] {-1, 0};
            case InputConstants.KEY_D, InputConstants.KEY_RIGHT -> new int[] {1, 0};
            default -> null;
        };
        if (dir != null) {
            if (state == State.READY || state == State.STARTING) {
                // Arrows steer and start; seed direction so the first queued
                // move isn't inverted relative to the key pressed.
                if (dir[0] != -dirX || dir[1] != -dirY) { dirX = dir[0]; dirY = dir[1]; }
                // While STARTING, requestStart ignores the call, so the key only changes the
                // heading.
                requestStart();
            } else if (state == State.PLAYING) {
                // Queue relative to the last queued turn (or current heading).
                int[] last = inputQueue.peekLast();
                int lx = last != null ? last[0] : dirX;
                int ly = last != null ? last[1] : dirY;
                boolean same = dir[0] == lx && dir[1] == ly;
                boolean reverse = dir[0] == -lx && dir[1] == -ly;
                if (!same && !reverse && inputQueue.size() < MAX_QUEUED_TURNS) {
                    inputQueue.addLast(dir);
                }
            }
            // Direction keys count as handled in every state, even OVER, where they do nothing.
            return true;
        }
        if (keyCode == InputConstants.KEY_SPACE || keyCode == InputConstants.KEY_RETURN
                || keyCode == InputConstants.KEY_NUMPADENTER) {
            if (state == State.OVER) {
                // Restart resets and requests a coin in one press; if the player cannot pay,
                // requestStart leaves READY with the need message.
                if (ArcadeFrame.now() - overMs >= RESTART_DELAY_MS) {
                    resetGame();
                    playSound(SoundEvents.UI_BUTTON_CLICK, 1.2f, 0.4f);
                    requestStart();
                }
            } else if (state == State.READY) {
                requestStart();
            }
            return true;
        }
        return super.keyPressed(event);
    }

    // ---- Rendering ------------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The simulation advances from the render call, so it runs only while this screen is
        // drawn.
        update();
        long now = ArcadeFrame.now();
        // Fraction of the current step elapsed, clamped to 0..1 and fixed at 1 outside play. 60 ms
        // into a 120 ms step gives 0.5, so the head is drawn halfway between its cells.
        float t = state == State.PLAYING
                ? Math.max(0f, Math.min(1f, (System.nanoTime() - lastStepNs) / (float) intervalNs))
                : 1f;

        int gw = W * cell, gh = H * cell;
        int x1 = gx0 + gw, y1 = gy0 + gh;
        int sTop = gy0 - HUD_H;

        // Death shake rumbles the whole cabinet.
        boolean shaking = shakeStartMs >= 0 && now - shakeStartMs < shakeDurMs;
        if (shaking) {
            // p falls from 1 to 0 over the shake, and the squared falloff makes it fade fast:
            // halfway through a 4-pixel shake the jitter is at most 4 × 0.25 = 1 pixel each way.
            float p = 1f - (now - shakeStartMs) / (float) shakeDurMs;
            float amt = shakeAmt * p * p;
            g.pose().pushMatrix();
            g.pose().translate((random.nextFloat() - 0.5f) * 2 * amt, (random.nextFloat() - 0.5f) * 2 * amt);
        }

        // Later draws land on top: cabinet, HUD, grid, apples and snake, sparks, labels, flash,
        // then the tier banner.
        ArcadeFrame.drawCabinet(g, font, gx0, sTop, x1, y1, this.title.getString(), PANEL_H);
        drawHud(g, sTop, now);
        drawGrid(g);
        drawSmooth(g, t, now);
        drawSparks(g, now);
        drawFloats(g, now);
        if (flashStartMs >= 0) {
            long dt = now - flashStartMs;
            if (dt < flashDurMs) {
                int alpha = (int) (flashAlpha * (1f - dt / (float) flashDurMs));
                g.fill(gx0, gy0, x1, y1, ArcadeFrame.withAlpha(flashColor, alpha));
            }
        }
        drawTierBanner(g, now);
        g.nextStratum();

        if (state == State.READY || state == State.STARTING) drawReadyPanel(g, now);
        else if (state == State.OVER) drawGameOverPanel(g, now);

        ArcadeFrame.drawCrt(g, gx0, sTop, x1, y1);
        drawControlPanel(g, y1 + 6, now);
        if (boardX >= 0) {
            // Before play starts the board gets -1 instead of the score.
            int bh = ArcadeFrame.drawPrizeBoard(g, font, boardX, sTop - 4, BOARD_W,
                    (state == State.READY || state == State.STARTING) ? -1 : score, ClientArcadeState.freePlay());
            ArcadeFrame.drawWallet(g, font, boardX + 12, sTop + bh + 4, BOARD_W - 24,
                    ClientArcadeState.emeralds(), ClientArcadeState.freePlay());
        }

        // Uses the shaking flag computed at the top, so the pop always matches the push even if
        // the shake ends during this frame.
        if (shaking) g.pose().popMatrix();
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    private void drawHud(GuiGraphicsExtractor g, int sTop, long now) {
        int x1 = gx0 + W * cell;
        g.fillGradient(gx0, sTop, x1, gy0, 0xFF0A1410, 0xFF050A08);
        g.fill(gx0, gy0 - 1, x1, gy0, 0x5039FF6A);
        String scoreText = Component.translatable("minigamesarcade.snake.score", score).getString();
        // Shows the live score as best once it beats the stored one.
        int best = Math.max(ClientArcadeState.best(cabinetPos), score);
        String bestText = Component.translatable("minigamesarcade.snake.best", best).getString();
        ArcadeFrame.glowText(g, font, scoreText, gx0 + 3, sTop + 2, 0xFF7CFF5A, 48);
        g.text(font, bestText, x1 - 3 - font.width(bestText), sTop + 2, 0xFFFFD54F, true);

        // Floating combo readout, pops in large, shrinks back.
        if (combo >= 2 && comboShownMs >= 0 && now - lastEatMs < 2500) {
            float age = (now - comboShownMs) / 1000f;
            // pop starts at 1.5 when the readout appears and settles to 1 after 0.2 s; the text
            // also shifts up slightly while enlarged.
            float pop = 1f + Math.max(0f, 0.5f - age * 2.5f);
            // left falls from 1 to 0 over 2500 ms after the last eat. Alpha stays full until left
            // is 0.5, then fades: at 1875 ms left is 0.25 and alpha is 127.
            float left = 1f - Math.min(1f, (now - lastEatMs) / 2500f);
            int alpha = (int) (255 * Math.min(1f, left * 2f));
            if (alpha > 0x10) {
                int col = ArcadeFrame.withAlpha(
                        ArcadeFrame.rainbow(now, 0f), alpha);
                ArcadeFrame.scaledText(g, font, "COMBO x" + combo, (gx0 + x1) / 2f,
                        sTop + 2 + (1f - pop) * 4, 0.8f * pop, col, true);
                // Streak meter: shrinking bar under the HUD.
                int bw = (int) (40f * left);
                int cx = (gx0 + x1) / 2;
                g.fill(cx - bw / 2, gy0 - 2, cx + bw / 2, gy0 - 1, ArcadeFrame.withAlpha(col, alpha));
            }
        }
    }

    private void drawGrid(GuiGraphicsExtractor g) {
        int c = cell;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int px = gx0 + x * c, py = gy0 + y * c;
                // Java parses x + y & 1 as (x + y) & 1, so cells alternate in a checkerboard.
                g.fill(px, py, px + c, py + c, (x + y & 1) == 0 ? 0xFF07130B : 0xFF050D08);
                // faint lattice marks at the cell's top-left corner
                if (x > 0 && y > 0) g.fill(px, py, px + 1, py + 1, 0x1839FF6A);
            }
        }
    }

    // ---- Smooth body rendering --------------------------------------------------

    /** Sub-canvas cell center (space the scaled-down canvas is drawn in). */
    private float cellCx(int c) { return (c % W + 0.5f) * cell * SUB; }

    /**
     * Row r's center in sub-canvas units is (r + 0.5) × cell × SUB.
     */
    private float cellCy(int c) { return (c / W + 0.5f) * cell * SUB; }

    /**
     * Draws apples + snake on a board-space canvas scaled down {@link #SUB}x,
     * so plain rects give sub-pixel smooth shapes and motion.
     */
    private void drawSmooth(GuiGraphicsExtractor g, float t, long now) {
        // The scissor keeps the canvas drawing inside the grid. The transform maps canvas point
        // (x, y) to (gx0 + x / SUB, gy0 + y / SUB).
        g.enableScissor(gx0, gy0, gx0 + W * cell, gy0 + H * cell);
        g.pose().pushMatrix();
        g.pose().translate(gx0, gy0);
        g.pose().scale(1f / SUB, 1f / SUB);
        drawApples(g, now);
        drawSnake(g, t, now);
        g.pose().popMatrix();
        g.disableScissor();
    }

    /**
     * Draws the apple being swallowed (shrinking) and the live apple (spawn
     * pop-in, pulse and bob).
     */
    private void drawApples(GuiGraphicsExtractor g, long now) {
        // One cell's size in canvas units.
        float cs = cell * SUB;
        // The fruit shrinks away as the mouth arrives.
        if (eatenApple >= 0) {
            // p runs from 0 to 1 over eatenDurMs, and the radius shrinks to 30%; at p = 0.5 the
            // factor is 0.65.
            float p = (float) (now - eatenAtMs) / eatenDurMs;
            if (p < 1f) {
                drawAppleAt(g, cellCx(eatenApple), cellCy(eatenApple),
                        cs * 0.36f * (1f - p * 0.7f), eatenGold, now, false);
            } else {
                // The shrinking copy is cleared once the bite time passes, the moment its pending
                // pop fires.
                eatenApple = -1;
            }
        }
        if (apple < 0) return;
        // Spawn spring-in, gentle breathe + bob.
        float spawn = Math.min(1f, (now - appleSpawnMs) / 180f);
        float pop = spawn < 1f ? (float) Math.sin(spawn * Math.PI * 0.5)
                * (1f + 0.25f * (float) Math.sin(spawn * Math.PI)) : 1f;
        float pulse = 1f + 0.07f * (float) Math.sin(now / 170.0);
        float bob = (float) Math.sin(now / 260.0) * cs * 0.06f;
        float cx = cellCx(apple), cy = cellCy(apple) + bob;
        drawAppleAt(g, cx, cy, cs * 0.36f * pulse * pop, appleGold, now, true);
    }

    /** Draws one fruit (glow, body, shine, stem, leaf, golden sparkle). */
    private void drawAppleAt(GuiGraphicsExtractor g, float cx, float cy, float r, boolean gold, long now, boolean glow) {
        // Skips tiny radii, which also hides the eaten copy near the end of its shrink.
        if (r <= 0.5f) return;
        int body = gold ? 0xFFFFC107 : 0xFFE53935;
        int dark = gold ? 0xFFC88A00 : 0xFF9A1414;
        int glowRgb = gold ? 0xFFD54F : 0xFF3B3B;
        // Layered soft glow behind the disc (skipped on the eaten copy).
        if (glow) {
            float gp = 0.5f + 0.5f * (float) Math.sin(now / 200.0);
            ArcadeFrame.disc(g, cx, cy, r * 2.1f, ArcadeFrame.withAlpha(glowRgb, (int) (10 + 12 * gp)));
            ArcadeFrame.disc(g, cx, cy, r * 1.6f, ArcadeFrame.withAlpha(glowRgb, (int) (16 + 18 * gp)));
        }
        // Drop shadow, body, specular shine.
        ArcadeFrame.disc(g, cx + r * 0.08f, cy + r * 0.12f, r, dark);
        ArcadeFrame.disc(g, cx - r * 0.06f, cy - r * 0.04f, r * 0.88f, body);
        ArcadeFrame.disc(g, cx - r * 0.4f, cy - r * 0.38f, r * 0.24f, 0xD0FFFFFF);
        // Stem + a small leaf.
        int sx = Math.round(cx - r * 0.06f);
        g.fill(sx, Math.round(cy - r * 1.25f), Math.round(cx + r * 0.10f), Math.round(cy - r * 0.70f), 0xFF6D4C41);
        ArcadeFrame.disc(g, cx + r * 0.38f, cy - r * 1.05f, r * 0.26f, 0xFF43A047);
        // Golden sparkle orbiting the gold apple.
        if (gold && glow) {
            for (int k = 0; k < 3; k++) {
                // Three sparkles spaced 2.094 radians apart orbit at 1.75r, taking about 650 × 2π
                // ≈ 4084 ms per revolution.
                double ang = now / 650.0 + k * 2.094;
                float tw = 0.5f + 0.5f * (float) Math.sin(now / 110.0 + k * 1.7);
                float sx2 = cx + (float) Math.cos(ang) * r * 1.75f;
                float sy2 = cy + (float) Math.sin(ang) * r * 1.75f;
                float s = r * 0.55f * tw;
                int col = ArcadeFrame.withAlpha(0xFFF9C4, (int) (120 + 135 * tw));
                // Each sparkle is a plus made of two thin rectangles whose arm length twinkles
                // with tw.
                g.fill(Math.round(sx2 - s), Math.round(sy2 - 1), Math.round(sx2 + s), Math.round(sy2 + 1), col);
                g.fill(Math.round(sx2 - 1), Math.round(sy2 - s), Math.round(sx2 + 1), Math.round(sy2 + s), col);
            }
        }
    }

    /**
     * The body: a polyline through the cell centers (head lerped toward its
     * new cell, the vacated tail sliding in) drawn as a drop shadow, tapered
     * head-to-tail pieces with a highlight stripe, round joints at corners,
     * and segment rings; then the head with eyes and a flickering tongue.
     */
    private void drawSnake(GuiGraphicsExtractor g, float t, long now) {
        // A head-first snapshot: cells[0] is the head and cells[n - 1] the tail.
        Integer[] cells = snake.toArray(new Integer[0]);
        int n = cells.length;
        if (n == 0) return;
        float cs = cell * SUB;
        // A perfect ending keeps live colors; only a real death grays the snake.
        boolean dead = state == State.OVER && !perfect;

        // Node spine in canvas coords: cell centers with the HEAD position
        // lerped; the tail ghost is an extra node slid off the end.
        float[] px = new float[n + 1], py = new float[n + 1];
        int m = 0;
        // The head moved one cell from what is now cells[1], so it is drawn sliding from the neck
        // at t = 0 onto its own cell at t = 1.
        if (n >= 2) {
            px[m] = lerp(cellCx(cells[1]), cellCx(cells[0]), t);
            py[m] = lerp(cellCy(cells[1]), cellCy(cells[0]), t);
        } else {
            px[m] = cellCx(cells[0]);
            py[m] = cellCy(cells[0]);
        }
        m++;
        for (int i = 1; i < n; i++) { px[m] = cellCx(cells[i]); py[m] = cellCy(cells[i]); m++; }
        // The extra node exists only when the last step vacated a tail. It slides from the vacated
        // cell toward the current tail, so shortening looks continuous; the arrays have n + 1
        // slots to hold it.
        if (oldTail >= 0 && t < 1f && state == State.PLAYING) {
            px[m] = lerp(cellCx(oldTail), cellCx(cells[n - 1]), t);
            py[m] = lerp(cellCy(oldTail), cellCy(cells[n - 1]), t);
            m++;
        }
        // Arc length along the spine.
        float[] acc = new float[m];
        // Every segment is axis-aligned, so the summed x and y differences give its exact length;
        // acc[i] is the distance from the head node.
        for (int i = 1; i < m; i++)
            acc[i] = acc[i - 1] + Math.abs(px[i] - px[i - 1]) + Math.abs(py[i] - py[i - 1]);
        // At least 1, so a one-node spine does not divide by zero.
        float total = Math.max(1f, acc[m - 1]);

        int headCol = dead ? 0xFFBDBDBD : 0xFFB6FF7A;
        int tailCol = dead ? 0xFF3A3A3A : 0xFF127036;
        // Half-widths taper from 0.4 of a cell at the head to 0.26 at the tail, by arc length.
        float rMax = cs * 0.4f, rMin = cs * 0.26f;

        // Drop shadow.
        for (int i = 0; i + 1 < m; i++) {
            // The shadow sits (4, 6) canvas units off, which is 1 and 1.5 GUI pixels at SUB 4.
            float r = lerp(rMax, rMin, acc[i] / total) + 2f;
            leg(g, px[i] + 4, py[i] + 6, px[i + 1] + 4, py[i + 1] + 6, r, 0x50000000);
        }
        // Body in short pieces so width and color taper smoothly, each with a
        // highlight stripe.
        float chunk = cs * 0.5f;
        for (int i = 0; i + 1 < m; i++) {
            float len = acc[i + 1] - acc[i];
            // A full-cell segment of length cs splits into 2 half-cell pieces, each sized and
            // colored by the arc position of its midpoint.
            int pieces = Math.max(1, (int) Math.ceil(len / chunk));
            for (int k = 0; k < pieces; k++) {
                float f0 = (float) k / pieces, f1 = (float) (k + 1) / pieces;
                float ax = lerp(px[i], px[i + 1], f0), ay = lerp(py[i], py[i + 1], f0);
                float bx = lerp(px[i], px[i + 1], f1), by = lerp(py[i], py[i + 1], f1);
                float s = (acc[i] + len * (f0 + f1) * 0.5f) / total;
                float r = lerp(rMax, rMin, s);
                int col = ArcadeFrame.lerpColor(headCol, tailCol, s);
                leg(g, ax, ay, bx, by, r, col);
                int hi = ArcadeFrame.withAlpha(0xFFFFFF, dead ? 24 : 56);
                // The highlight runs along the top of horizontal pieces and the left side of
                // vertical ones.
                if (Math.abs(by - ay) < 0.01f) {
                    g.fill(Math.round(Math.min(ax, bx)), Math.round(ay - r * 0.72f), Math.round(Math.max(ax, bx)),
                            Math.round(ay - r * 0.38f), hi);
                } else {
                    g.fill(Math.round(ax - r * 0.72f), Math.round(Math.min(ay, by)), Math.round(ax - r * 0.38f),
                            Math.round(Math.max(ay, by)), hi);
                }
            }
        }
        // Round joints at corners and at the tail end.
        for (int i = 1; i < m; i++) {
            boolean last = i == m - 1;
            // A node is a corner when exactly one of its two segments is vertical; the disc fills
            // the notch where two rectangles meet at a right angle.
            boolean corner = !last && (px[i - 1] == px[i]) != (px[i] == px[i + 1]);
            if (corner || last) {
                float s = acc[i] / total;
                ArcadeFrame.disc(g, px[i], py[i], lerp(rMax, rMin, s), ArcadeFrame.lerpColor(headCol, tailCol, s));
            }
        }
        // Segment rings, sliding with the body.
        int ring = ArcadeFrame.withAlpha(0x000000, dead ? 48 : 64);
        for (int i = 1; i < n; i++) {
            // prev is where segment i sat before the step: cells[i + 1] now holds that spot, and
            // the tail's old spot is oldTail. An eating step has no ghost, so the tail ring stays
            // put.
            int prev = i < n - 1 ? cells[i + 1]
                    : oldTail >= 0 && state == State.PLAYING ? oldTail : cells[i];
            float sx = lerp(cellCx(prev), cellCx(cells[i]), t);
            float sy = lerp(cellCy(prev), cellCy(cells[i]), t);
            // Ring size follows the index ratio i / n, not arc length.
            float sr = lerp(rMax, rMin, (float) i / n) * 0.8f;
            // Movement along a row gets a vertical bar across the body, and movement along a
            // column a horizontal one.
            boolean horizontal = cellCy(prev) == cellCy(cells[i]);
            if (horizontal) {
                g.fill(Math.round(sx - 1), Math.round(sy - sr), Math.round(sx + 1), Math.round(sy + sr), ring);
            } else {
                g.fill(Math.round(sx - sr), Math.round(sy - 1), Math.round(sx + sr), Math.round(sy + 1), ring);
            }
        }

        // Head, facing away from the neck.
        float hx = px[0], hy = py[0];
        int fdx = dirX, fdy = dirY;
        if (n >= 2) {
            // Facing comes from the head and neck cells, so it matches the drawn body; dirX and
            // dirY serve only a one-cell snake.
            fdx = Integer.signum(cells[0] % W - cells[1] % W);
            fdy = Integer.signum(cells[0] / W - cells[1] / W);
        }
        float rh = cs * 0.47f;
        ArcadeFrame.disc(g, hx + 4, hy + 6, rh + 2, 0x50000000);
        ArcadeFrame.disc(g, hx, hy, rh, headCol);
        ArcadeFrame.disc(g, hx - rh * 0.3f, hy - rh * 0.35f, rh * 0.35f,
                ArcadeFrame.withAlpha(0xFFFFFF, dead ? 32 : 69));
        // Tongue flicker.
        if (!dead && now % 1400 < 170) {
            float tx0 = hx + fdx * rh * 0.9f, ty0 = hy + fdy * rh * 0.9f;
            float tx1 = hx + fdx * (rh + cs * 0.28f), ty1 = hy + fdy * (rh + cs * 0.28f);
            // The tongue runs along the facing axis, padded by 1 unit on each side across it.
            g.fill(Math.round(Math.min(tx0, tx1) - (fdx == 0 ? 1 : 0)),
                    Math.round(Math.min(ty0, ty1) - (fdy == 0 ? 1 : 0)),
                    Math.round(Math.max(tx0, tx1) + (fdx == 0 ? 1 : 0)),
                    Math.round(Math.max(ty0, ty1) + (fdy == 0 ? 1 : 0)), 0xFFFF4D6D);
        }
        // Eyes (crosses when dead).
        float side = rh * 0.48f, fwd = rh * 0.3f;
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            // (-fdy, fdx) is perpendicular to the facing, and sgn picks the side. Facing right (1,
            // 0), the eyes sit at (hx + fwd, hy ∓ side).
            float ex = hx + fdx * fwd + -fdy * side * sgn;
            float ey = hy + fdy * fwd + fdx * side * sgn;
            if (dead) {
                float s = rh * 0.22f;
                int crossCol = 0xFF5D0000;
                // Five dots along each diagonal draw an X.
                for (int d = -2; d <= 2; d++) {
                    float o = d * s / 2f;
                    g.fill(Math.round(ex + o - 1), Math.round(ey + o - 1), Math.round(ex + o + 1),
                            Math.round(ey + o + 1), crossCol);
                    g.fill(Math.round(ex + o - 1), Math.round(ey - o - 1), Math.round(ex + o + 1),
                            Math.round(ey - o + 1), crossCol);
                }
            } else {
                ArcadeFrame.disc(g, ex, ey, rh * 0.3f, 0xFFFFFFFF);
                ArcadeFrame.disc(g, ex + fdx * rh * 0.1f, ey + fdy * rh * 0.1f, rh * 0.16f, 0xFF06210A);
                ArcadeFrame.disc(g, ex - rh * 0.06f, ey - rh * 0.08f, rh * 0.05f + 0.5f, 0xFFFFFFFF);
            }
        }
    }

    /** One axis-aligned body piece of half-width {@code r} from a to b. */
    private void leg(GuiGraphicsExtractor g, float ax, float ay, float bx, float by, float r, int color) {
        // Pieces whose ends share y within 0.01 are horizontal and all others vertical; the
        // rectangle spans 2r across the axis.
        if (Math.abs(by - ay) < 0.01f) {
            g.fill(Math.round(Math.min(ax, bx)), Math.round(ay - r), Math.round(Math.max(ax, bx)), Math.round(ay + r),
                    color);
        } else {
            g.fill(Math.round(ax - r), Math.round(Math.min(ay, by)), Math.round(ax + r), Math.round(Math.max(ay, by)),
                    color);
        }
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    // ---- Overlays ---------------------------------------------------------------

    private void drawSparks(GuiGraphicsExtractor g, long now) {
        // Grid size in board pixels, the space spark positions use.
        int gw = W * cell, gh = H * cell;
        g.pose().pushMatrix();
        g.pose().translate(gx0, gy0);
        // Drawing through the 1/SUB scale and multiplying positions by SUB keeps board-pixel
        // positions while letting sizes land on sub-pixel steps.
        g.pose().scale(1f / SUB, 1f / SUB);
        var sit = sparks.iterator();
        while (sit.hasNext()) {
            Spark s = sit.next();
            long age = now - s.born();
            if (age > s.life()) { sit.remove(); continue; }
            float x = s.x() + s.vx() * age;
            // Position is start + velocity × age + gravity × age².
            float y = s.y() + s.vy() * age + s.gravity() * age * age;
            // Off-grid sparks are skipped this frame but stay in the list until their life ends; y
            // down to -4 lets confetti spawned at -2 show.
            if (x < 0 || y < -4 || x >= gw || y >= gh) continue;
            float life = 1f - age / (float) s.life();
            // Alpha stays full for the first 37.5% of a spark's life and then fades linearly.
            int alpha = (int) (255 * Math.min(1f, life * 1.6f));
            float size = s.size() * SUB * (0.5f + 0.5f * life);
            float sx = x * SUB, sy = y * SUB;
            g.fill(Math.round(sx - size / 2), Math.round(sy - size / 2), Math.round(sx + size / 2),
                    Math.round(sy + size / 2), ArcadeFrame.withAlpha(s.color(), alpha));
        }
        g.pose().popMatrix();
        // New sparks are appended, so trimming from the front drops the oldest first.
        if (sparks.size() > 600) sparks.subList(0, sparks.size() - 600).clear();
    }

    private void drawFloats(GuiGraphicsExtractor g, long now) {
        var it = floats.iterator();
        while (it.hasNext()) {
            FloatText f = it.next();
            long age = now - f.born();
            if (age > 750) { it.remove(); continue; }
            float p = age / 750f;
            // Alpha falls as 1 − p². The label rises 14 pixels with an ease-out, and its scale
            // grows from 0.6 to full during the first 15% of its life.
            int alpha = (int) (255 * (1f - p * p));
            if (alpha < 0x10) continue;
            float rise = 14f * (1f - (1f - p) * (1f - p));
            float scale = f.scale() * (p < 0.15f ? 0.6f + (p / 0.15f) * 0.4f : 1f);
            ArcadeFrame.scaledText(g, font, f.text(), gx0 + f.x(), gy0 + f.y() - rise, scale,
                    ArcadeFrame.withAlpha(f.color(), alpha), true);
        }
    }

    private void drawTierBanner(GuiGraphicsExtractor g, long now) {
        // The banner waits for its scheduled start and lasts 1600 ms: a 150 ms fade-in, then a
        // fade-out from 1300 ms.
        if (tierBannerMs < 0 || now < tierBannerMs) return;
        long age = now - tierBannerMs;
        if (age > 1600) return;
        float in = Math.min(1f, age / 150f);
        float out = age > 1300 ? 1f - (age - 1300) / 300f : 1f;
        int alpha = (int) (255 * in * out);
        int gw = W * cell;
        // The band sits a third of the way down the grid and opens from 0 to 16 pixels tall as it
        // fades in.
        int cy = gy0 + H * cell / 3;
        int bandH = (int) (16 * in);
        g.fill(gx0, cy - bandH / 2, gx0 + gw, cy + bandH / 2, ArcadeFrame.withAlpha(0x000000, (int) (160 * out)));
        int edge = tierBannerJackpot ? ArcadeFrame.rainbow(now, 0f) : 0xFFFFD54F;
        g.fill(gx0, cy - bandH / 2, gx0 + gw, cy - bandH / 2 + 1, ArcadeFrame.withAlpha(edge, alpha));
        g.fill(gx0, cy + bandH / 2 - 1, gx0 + gw, cy + bandH / 2, ArcadeFrame.withAlpha(edge, alpha));
        if (alpha > 0x10) {
            // Scale starts at 1.05 and settles to 0.9, wobbling by 0.04.
            float scale = 0.9f + 0.15f * (1f - in) + 0.04f * (float) Math.sin(age / 60.0);
            int col = tierBannerJackpot ? ArcadeFrame.rainbow(now, 0.3f) : 0xFFFFD54F;
            ArcadeFrame.scaledText(g, font, tierBanner, gx0 + gw / 2f, cy - 4 * scale, scale,
                    ArcadeFrame.withAlpha(col, alpha), true);
        }
    }

    // ---- Panels ---------------------------------------------------------------

    private void drawReadyPanel(GuiGraphicsExtractor g, long now) {
        int gw = W * cell, gh = H * cell;
        int cx = gx0 + gw / 2;
        g.fill(gx0 + 6, gy0 + 4, gx0 + gw - 6, gy0 + gh - 4, 0xB8000000);
        g.outline(gx0 + 6, gy0 + 4, gw - 12, gh - 8, 0x6039FF6A);

        boolean free = ClientArcadeState.freePlay();
        boolean canPlay = ClientArcadeState.canPlay(ArcadeGame.SNAKE);
        int y = gy0 + 10;
        if (state == State.STARTING) {
            // The dot count cycles 0 to 3, changing every 250 ms.
            int dots = (int) ((now / 250) % 4);
            ArcadeFrame.glowTextCentered(g, font,
                    Component.translatable(free ? "minigamesarcade.coin.starting_free"
                            : "minigamesarcade.coin.inserting").getString() + ".".repeat(dots),
                    cx, y, 0xFF39FF6A, 64);
            // Emerald drop slides into the slot.
            float p = (now - startRequestedMs) % 600 / 600f;
            ArcadeFrame.emeraldIcon(g, cx - 6, y + 12 + p * 8, 12);
            ArcadeFrame.drawCoinSlot(g, font, cx, y + 24, true, free, true, ArcadeGame.SNAKE.cost());
        } else {
            ArcadeFrame.drawCoinSlot(g, font, cx, y, canPlay, free, false, ArcadeGame.SNAKE.cost());
            float bob = (float) Math.sin(now / 250.0) * 2;
            if (canPlay && !free) ArcadeFrame.emeraldIcon(g, cx + 18, y + 6 + bob, 12);
            int py = y + 24;
            // The start prompt blinks on and off every 450 ms, and only when the player can pay.
            if (canPlay && (now / 450) % 2 == 0) {
                g.centeredText(font, Component.translatable("minigamesarcade.snake.start").getString(), cx, py, 0xFF7CFF5A);
            }
            if (!readyMessage.isEmpty() || !canPlay) {
                // A stored message wins; if there is none and the player cannot pay, the default
                // need message shows.
                String msg = !readyMessage.isEmpty() ? readyMessage
                        : Component.translatable("minigamesarcade.coin.need", ArcadeGame.SNAKE.cost()).getString();
                g.centeredText(font, msg, cx, py + 10, readyMessageBad || !canPlay ? 0xFFFFB74D : 0xFFE6ECFF);
            }
        }

        // The leaderboard block starts 58 pixels above the grid bottom.
        int ty = gy0 + gh - 58;
        if (boardX < 0) { // compact fallback when there's no room for the prize board
            StringBuilder sb = new StringBuilder();
            // Builds entries of the form minScore:tickets, separated by two spaces.
            for (var t : ArcadeGame.SNAKE.tiers()) {
                if (!sb.isEmpty()) sb.append("  ");
                sb.append(t.minScore()).append(":").append(t.tickets());
            }
            g.pose().pushMatrix();
            g.pose().translate(cx, ty - 8);
            g.pose().scale(0.75f, 0.75f);
            String line = Component.translatable("minigamesarcade.prize.compact", sb.toString()).getString();
            g.text(font, line, -font.width(line) / 2, 0, 0xFFFFD54F, true);
            g.pose().popMatrix();
        }
        ArcadeFrame.glowTextCentered(g, font, Component.translatable("minigamesarcade.menu.top").getString(),
                cx, ty, 0xFFFFD54F, 48);
        // -1 highlights no row.
        drawScoresCompact(g, cx, ty + 11, -1);
    }

    private void drawGameOverPanel(GuiGraphicsExtractor g, long now) {
        int gw = W * cell, gh = H * cell;
        int cx = gx0 + gw / 2;
        long age = now - overMs;
        // Backdrop fades in over ~220 ms.
        float in = Math.min(1f, age / 220f);
        int top = gy0 + 3;
        g.fill(gx0 + 5, top, gx0 + gw - 5, gy0 + gh - 3, ArcadeFrame.withAlpha(0x000000, (int) (200 * in)));
        g.outline(gx0 + 5, top, gw - 10, gh - 6,
                ArcadeFrame.withAlpha(perfect ? 0xFFFFD54F : 0xFFFF5252, (int) (144 * in)));
        // Title: slam-in from oversize, then a gentle wobble; rainbow on a perfect run.
        String title = Component.translatable(perfect
                ? "minigamesarcade.snake.perfect" : "minigamesarcade.snake.game_over").getString();
        // The title scale starts at 2.1 and settles to 1.5 over 220 ms, wobbling by 0.05.
        float tp = 1.5f + 0.6f * (1f - in) + 0.05f * (float) Math.sin(now / 160.0);
        int titleCol = perfect ? ArcadeFrame.rainbow(now, 0f)
                : ArcadeFrame.lerpColor(0xFFFF5252, 0xFFFF9E9E, 0.5f + 0.5f * (float) Math.sin(now / 200.0));
        ArcadeFrame.scaledText(g, font, title, cx, top + 4, tp, titleCol, true);

        int best = Math.max(ClientArcadeState.best(cabinetPos), score);
        String line = Component.translatable("minigamesarcade.snake.final", score).getString()
                + "   " + Component.translatable("minigamesarcade.snake.best", best).getString();
        g.centeredText(font, line, cx, top + 19, 0xFFE6ECFF);

        // One result line: counting, then rejected, then won, then none. A payout of -1 (no
        // submission) shows nothing.
        int py = top + 31;
        if (awaitingServer) {
            int dots = (int) ((now / 250) % 4);
            g.centeredText(font,
                    Component.translatable("minigamesarcade.prize.counting").getString() + ".".repeat(dots),
                    cx, py, 0xFF8A93A8);
        } else if (rejected) {
            g.centeredText(font,
                    Component.translatable("minigamesarcade.prize.rejected").getString(), cx, py, 0xFFFF8A80);
        } else if (payout > 0) {
            // Prize line: pops in large and settles, with a bobbing ticket icon.
            float pa = (now - payoutShownMs) / 1000f;
            float scale = 1f + Math.max(0f, 0.6f - pa * 2f) + 0.06f * (float) Math.sin(now / 120.0);
            // Counts as a jackpot when the payout reaches the last tier's tickets.
            boolean jackpot = payout >= ArcadeGame.SNAKE.tiers()
                    .get(ArcadeGame.SNAKE.tiers().size() - 1).tickets();
            String text = Component.translatable(jackpot
                    ? "minigamesarcade.prize.won_jackpot" : "minigamesarcade.prize.won", payout).getString();
            int col = jackpot ? ArcadeFrame.rainbow(now, 0f)
                    : (now / 160) % 2 == 0 ? 0xFF39FF6A : 0xFFFFD54F;
            float tw = font.width(text) * scale;
            ArcadeFrame.scaledText(g, font, text, cx + 7, py - 1, scale, col, true);
            // The text is centered 7 pixels right of cx; the icon sits 15 pixels left of the
            // text's scaled left edge.
            ArcadeFrame.prizeIcon(g, cx + 7 - tw / 2 - 15, py - 4 + (float) Math.sin(now / 150.0) * 1.5f, 14);
        } else if (payout == 0) {
            var first = ArcadeGame.SNAKE.tiers().get(0);
            g.centeredText(font, Component.translatable("minigamesarcade.prize.none", first.minScore()).getString(),
                    cx, py, 0xFFFFB74D);
        }
        // The jackpot toast and the rank line each push the score table down.
        int ry = py + 12;

        if (!awaitingServer && jackpotWon > 0) {
            // Jackpot toast.
            float pulse = 1f + 0.08f * (float) Math.sin(now / 90.0);
            ArcadeFrame.scaledText(g, font,
                    Component.translatable("minigamesarcade.jackpot.you_won", jackpotWon).getString(),
                    cx, ry, pulse, ArcadeFrame.rainbow(now, 0.2f), true);
            ry += 11;
        }
        if (!awaitingServer && lastRank >= 0) {
            int col = now / 200 % 2 == 0 ? 0xFFFFD54F : 0xFFFF3EC8;
            g.centeredText(font, Component.translatable("minigamesarcade.snake.new_high", lastRank + 1).getString(),
                    cx, ry, col);
        }
        // lastRank highlights the new entry; -1 highlights none.
        drawScoresCompact(g, cx, ry + 12, lastRank);

        // Appears after 600 ms, matching RESTART_DELAY_MS, and blinks every 450 ms.
        if (age >= 600 && (now / 450) % 2 == 0) {
            boolean free = ClientArcadeState.freePlay();
            String key = free ? "minigamesarcade.snake.restart_free"
                    : ClientArcadeState.canPlay(ArcadeGame.SNAKE)
                    ? "minigamesarcade.snake.restart" : "minigamesarcade.snake.restart_need";
            g.centeredText(font, Component.translatable(key, ArcadeGame.SNAKE.cost()).getString(),
                    cx, gy0 + gh - 13, ClientArcadeState.canPlay(ArcadeGame.SNAKE)
                            ? 0xFF7CFF5A : 0xFFFFB74D);
        }
    }

    private void drawControlPanel(GuiGraphicsExtractor g, int pTop, long now) {
        int x0 = gx0, x1 = gx0 + W * cell;
        boolean free = ClientArcadeState.freePlay();
        // Prize progress bar across, wallet on the right.
        int barRight = x1 - 40;

        int reached = ArcadeGame.SNAKE.tierIndex(score);
        var next = ArcadeGame.SNAKE.nextTier(score);
        String label;
        int labelCol;
        float fill;
        // No next tier means every tier is reached; the bar shows full with the top tier's
        // tickets.
        if (next == null) {
            label = Component.translatable("minigamesarcade.prize.max",
                    ArcadeGame.SNAKE.tiers().get(ArcadeGame.SNAKE.tiers().size() - 1).tickets()).getString();
            labelCol = ArcadeFrame.rainbow(now, 0f);
            fill = 1f;
        } else {
            label = Component.translatable("minigamesarcade.prize.next",
                    next.minScore(), next.tickets()).getString();
            labelCol = reached >= 0 ? 0xFF39FF6A : 0xFFE6ECFF;
            // Progress from the last reached threshold toward the next tier.
            int from = ArcadeGame.SNAKE.reachedThreshold(score);
            // Fills between the last reached threshold and the next tier: from 50, next at 100, a
            // score of 80 gives 0.6.
            fill = Math.max(0f, Math.min(1f, (score - from) / (float) (next.minScore() - from)));
        }
        g.pose().pushMatrix();
        g.pose().translate(x0 + 2, pTop + 3);
        g.pose().scale(0.75f, 0.75f);
        g.text(font, label, 0, 0, labelCol, true);
        g.pose().popMatrix();
        if (next != null) ArcadeFrame.prizeIcon(g, x0 + 3 + font.width(label) * 0.75f, pTop + 1, 9);

        // The bar.
        int by0 = pTop + 12, by1 = pTop + 18;
        g.fill(x0 + 2, by0, barRight, by1, 0xFF0A0A10);
        g.outline(x0 + 1, by0 - 1, barRight - x0 - 1, by1 - by0 + 2, 0xFF3A3A50);
        // The filled width scales the bar's inner width, barRight − x0 − 4.
        int fw = (int) ((barRight - x0 - 4) * fill);
        if (fw > 0) {
            // Green by default, rainbow once maxed.
            int c0 = next == null ? ArcadeFrame.rainbow(now, 0f) : 0xFF2EE87A;
            int c1 = next == null ? ArcadeFrame.rainbow(now, 0.5f) : 0xFF0E8A45;
            g.fillGradient(x0 + 2, by0, x0 + 2 + fw, by1, c0, c1);
            // The shine moves 1 pixel per 6 ms through a cycle of fw + 20 starting at -10, drawn
            // only while inside the bar.
            int shine = (int) ((now / 6) % Math.max(1, fw + 20)) - 10;
            if (shine > 0 && shine < fw) {
                g.fill(x0 + 2 + shine, by0, x0 + 2 + Math.min(fw, shine + 4), by1, 0x50FFFFFF);
            }
        }
        // Blink the border when close to the next tier.
        if (next != null && fill > 0.85f && state == State.PLAYING && (now / 150) % 2 == 0) {
            g.outline(x0 + 1, by0 - 1, barRight - x0 - 1, by1 - by0 + 2, 0xFFFFB74D);
        }
        ArcadeFrame.emeraldIcon(g, x1 - 36, pTop + 3, 14);
        if (free) {
            g.pose().pushMatrix();
            g.pose().translate(x1 - 21, pTop + 7);
            g.pose().scale(0.75f, 0.75f);
            g.text(font, "FREE", 0, 0, ArcadeFrame.rainbow(now, 0f), true);
            g.pose().popMatrix();
        } else {
            int count = ClientArcadeState.emeralds();
            // The count is green when positive and switches to the warning color at zero.
            g.text(font, "x" + count, x1 - 21, pTop + 6, count > 0 ? 0xFF39FF6A : 0xFFFFB74D, true);
        }
    }

    private void drawScoresCompact(GuiGraphicsExtractor g, int cx, int y, int highlight) {
        List<ScoreEntry> scores = ClientArcadeState.snakeScores(cabinetPos);
        g.pose().pushMatrix();
        g.pose().translate(cx, y);
        g.pose().scale(0.75f, 0.75f);
        ArcadeFrame.drawScoreTable(g, font, scores, 0, 0, highlight);
        g.pose().popMatrix();
    }

    // ---- Screen flags + spectator streaming ---------------------------------

    @Override
    public boolean isPauseScreen() {
        // Not a pause screen, so opening it does not pause the game.
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    @Override
    public BlockPos streamPos() {
        return cabinetPos;
    }

    @Override
    public int[] streamRect() {
        // The streamed area covers the HUD top through the grid bottom; cabinetRect also gets the
        // panel height and window size.
        return ArcadeFrame.cabinetRect(gx0, gy0 - HUD_H, gx0 + W * cell, gy0 + H * cell,
                PANEL_H, width, height);
    }
}
