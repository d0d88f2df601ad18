/*
 * Runs one arcade round as a state machine driven by server replies: requestStart sends a start
 * request and moves READY to STARTING, onRunStarted turns an accepted reply into PLAYING with a
 * run token, finishRun submits the score and moves to OVER, and onServerScores fills in the prize
 * result for the game-over panel. Each frame, extractRenderState first calls update, which fires
 * due queued sounds, times out an unanswered start request and ticks the subclass game only while
 * PLAYING. It then draws the cabinet, HUD, clipped field and sparks, floating texts, flash, tier
 * banner and the overlay panel for the current state. Subclasses supply layout and simulation
 * through the abstract hooks and report score and effects back through addScore, burst, confetti,
 * flash and shake. The run token is cleared after a submit or forfeit, so each run is reported to
 * the server at most once.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ScoreEntry;
import com.example.client.spectate.StreamClient;
import com.example.client.spectate.Streamable;
import com.example.network.ArcadeNetworking;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/**
 * Shared skeleton for arcade games. Subclasses provide the {@link ArcadeGame} identity and
 * implement the abstract hooks below; everything else - READY/STARTING/PLAYING/OVER flow, the
 * arcade cabinet chrome, CRT overlays, juice (sparks / floating text / screen flash / shake /
 * tier banners), the wallet HUD and the OVER-time confetti prize show - lives here once.
 *
 * <h3>Coordinates</h3>
 * The play field is the rect {@code [gx0, gx0+fw) x [gy0, gy0+fh)} in absolute GUI space.
 * {@link #layoutField} is called from {@link #init()} and must set {@code fw/fh} (and anything
 * derived, e.g. cell sizes). Mouse clicks reach {@link #gameMouseClicked} relative to the field's
 * top-left corner. Particles ({@link Spark}) and floating texts live in field coordinates.
 *
 * <h3>Input</h3>
 * Click-to-start is the default; games that use the mouse during play override
 * {@link #clickToStart()} to false and handle the click in {@link #gameMouseClicked} instead.
 */
public abstract class ArcadeGameScreen extends Screen implements ArcadeRunScreen, Streamable {
    /** Height of the HUD strip above the field. */
    protected static final int HUD_H = 11;
    /**
     * Height of the control panel under the field; init and streamRect both reserve it below the
     * field.
     */
    protected static final int PANEL_H = 26;
    /** Prize board width (pixels); omitted on screens too small to host it beside the cabinet. */
    protected static final int BOARD_W = 98;
    /**
     * How long STARTING waits for onRunStarted before update falls back to READY with the
     * no-response message.
     */
    private static final long START_TIMEOUT_MS = 4000L;
    /**
     * Minimum time after entering OVER before startOrRestart accepts input; it also delays the
     * blinking restart hint.
     */
    private static final long RESTART_DELAY_MS = 700L;

    /**
     * Normal flow is READY to STARTING (requestStart), STARTING to PLAYING (accepted reply),
     * PLAYING to OVER (finishRun or forfeit), and OVER back to READY (prepareNewRun); a rejection
     * or timeout sends STARTING back to READY.
     */
    protected enum State { READY, STARTING, PLAYING, OVER }
    /** A particle in field coordinates. */
    protected record Spark(float x, float y, float vx, float vy, long born, long life, int color, float size, float gravity) {}
    /**
     * A popup text in field coordinates; drawFloats gives each one a fixed 800 ms life measured
     * from born.
     */
    protected record FloatText(float x, float y, long born, String text, int color, float scale) {}
    /**
     * Holds an absolute play time; update plays the sound once the clock reaches it, then drops
     * it.
     */
    private record PendingSound(long at, SoundEvent sound, float pitch, float volume) {}

    /**
     * Every incoming payload is matched against this position, and it keys the best score and
     * score list in ClientArcadeState.
     */
    protected final BlockPos cabinetPos;
    protected final ArcadeGame game;
    /**
     * Shared by particle spawns, confetti colours and the per-frame shake jitter.
     */
    protected final Random random = new Random();

    protected State state = State.READY;
    protected int score;
    /**
     * The base only clears this; it picks the title text and border colour of the game-over panel,
     * so a subclass must set it during play.
     */
    protected boolean perfect;
    /** Time the current round started. */
    protected long playStartMs;
    /**
     * Token from the accepted start reply; zero means there is nothing to submit or forfeit.
     */
    private long runToken;
    /**
     * Start of the STARTING phase, used for the timeout and the ready-panel icon animation.
     */
    private long startRequestedMs;
    /**
     * Status line on the ready panel; empty means no line, unless the player cannot pay.
     */
    private String readyMessage = "";
    private boolean readyMessageBad;
    /**
     * Time OVER was entered; it drives the restart delay and the panel fade-in.
     */
    protected long overMs;

    /**
     * These lists are appended by effects and pruned while drawing, so expired entries live until
     * the next render.
     */
    protected final List<Spark> sparks = new ArrayList<>();
    protected final List<FloatText> floats = new ArrayList<>();
    private final List<PendingSound> pendingSounds = new ArrayList<>();

    // Non-particle juice effects: screen flash, shake and tier banner.
    private long flashStartMs = -1, flashDurMs = 180; private int flashColor, flashAlpha = 110;
    /**
     * shakeStartMs and flashStartMs of -1 mean the effect is inactive.
     */
    private long shakeStartMs = -1, shakeDurMs = 1; private float shakeAmt;
    /**
     * Highest tier index already announced this round; checkTier only reacts when the tier index
     * rises above it.
     */
    private int tierReached = -1;
    private long tierBannerMs = -1; private String tierBanner = ""; private boolean tierBannerJackpot;
    /**
     * While the clock is below this, update keeps adding confetti after a prize.
     */
    private long confettiUntilMs;

    /**
     * awaitingServer lasts from score submission until the matching ScoresPayload; rejected
     * records a payload that was not accepted.
     */
    private boolean awaitingServer, rejected;
    /**
     * lastRank -1 means no leaderboard place, and is shown one-based when set. payout -1 means no
     * result, so the prize line stays empty; 0 means the run earned no prize.
     */
    private int lastRank = -1, payout = -1, jackpotWon;
    /**
     * Start of the payout text's shrink-in animation.
     */
    private long payoutShownMs;

    // Layout - fw/fh set by layoutField(), gx0/gy0 by init(); readable by subclasses anywhere after init().
    protected int fw = 200, fh = 150;
    /**
     * Absolute GUI position of the field's top-left corner.
     */
    protected int gx0, gy0;
    /**
     * X of the prize board, or -1 when the screen is too narrow for it.
     */
    private int boardX = -1;

    /**
     * The screen title comes from the game's title key, and the cabinet and game are fixed for the
     * screen's lifetime.
     */
    protected ArcadeGameScreen(BlockPos cabinetPos, ArcadeGame game) {
        super(Component.translatable(game.titleKey()));
        this.cabinetPos = cabinetPos;
        this.game = game;
    }

    // ---------- hooks ----------

    /** Compute fw/fh (and any derived sizes) for this screen so everything fits. */
    protected abstract void layoutField(int width, int height);
    /** Reset per-round state. Called on init and restart. */
    protected abstract void resetGame();
    /** Begin a round now. */
    protected abstract void startGame(long now);
    /** Advance the simulation one frame. */
    protected abstract void tickGame(long now);
    /** Render the play field (not the dimming overlays - the base draws those). */
    protected abstract void drawField(GuiGraphicsExtractor g, long now, int mouseX, int mouseY);
    /** Lang key of the idle hint under the overlay ("press/tap to start"). */
    protected abstract String startHintKey();

    /** Text shown centered on the HUD line while PLAYING. */
    protected String hudCenter(long now) { return ""; }
    /** Game-specific keys while PLAYING; return true when consumed. Escape is handled by the base. */
    protected boolean gameKeyPressed(KeyEvent event) { return false; }
    /**
     * Counterpart of gameKeyPressed; it is only offered key releases while PLAYING.
     */
    protected boolean gameKeyReleased(KeyEvent event) { return false; }
    /** Clicks while PLAYING; coords are relative to the field, (0,0) = field top-left. */
    protected boolean gameMouseClicked(double fx, double fy, int button) { return false; }
    /** Extra result line drawn under the GAME OVER banner. */
    protected String overDetail() { return ""; }
    /** Whether clicking inside the (ready) field starts the round. */
    protected boolean clickToStart() { return true; }

    // ---------- lifecycle ----------

    @Override
    protected void init() {
        // Must run first: every position below depends on fw and fh.
        layoutField(width, height);
        // The cabinet adds 8 px of frame on each side of the field.
        int cabinetW = fw + 16;
        // The prize board needs clear space beside the cabinet; skip it on small GUI scales.
        boolean board = width >= cabinetW + 10 + BOARD_W + 16;
        // Example: fw=200 gives cabinetW=216, and the board needs width >= 340. At width 400,
        // totalW=324, left=38, gx0=46 and boardX=46+200+8+10=264.
        int totalW = cabinetW + (board ? BOARD_W + 10 : 0);
        int left = width / 2 - totalW / 2;
        gx0 = left + 8;
        // Marquee, HUD strip, field and control panel stack vertically.
        int totalH = ArcadeFrame.MARQUEE_H + 6 + HUD_H + fh + PANEL_H + 6;
        // Clamped so that a layout taller than the screen starts 4 px from the top rather than
        // above it.
        int top = Math.max(4, height / 2 - totalH / 2);
        gy0 = top + ArcadeFrame.MARQUEE_H + 6 + HUD_H;
        boardX = board ? gx0 + fw + 8 + 10 : -1;
        // init also runs on resize; resetting only while READY and before any round has started
        // keeps a resize from wiping a game in progress.
        if (state == State.READY && playStartMs == 0L) resetGame();
    }

    /** Ask the server to start a round; the reply drives {@link #onRunStarted}. */
    protected final void requestStart() {
        // Only READY may request; repeated presses while STARTING send nothing more.
        if (state != State.READY) return;
        // Local affordability check before any packet; a failure gives sound and shake feedback
        // and leaves the state READY.
        if (!ClientArcadeState.canPlay(game)) {
            readyMessage = Component.translatable("minigamesarcade.coin.need", game.cost()).getString();
            readyMessageBad = true;
            playSound(SoundEvents.NOTE_BLOCK_BASS, 0.6f, 0.8f);
            shake(160, 1.5f);
            return;
        }
        // The state must be STARTING before the send, because onRunStarted ignores replies in any
        // other state.
        state = State.STARTING;
        startRequestedMs = ArcadeFrame.now();
        readyMessage = "";
        playUi(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.6f, 0.5f); // coin insert
        ClientPlayNetworking.send(new ArcadeNetworking.StartRunPayload(cabinetPos, game.id()));
    }

    /**
     * Returns true when the payload was for this cabinet and game and a start was pending;
     * otherwise it returns false and changes nothing.
     */
    @Override
    public boolean onRunStarted(ArcadeNetworking.RunStartedPayload payload) {
        // Replies for another cabinet or game are left to whoever else handles them.
        if (!payload.pos().equals(cabinetPos) || !game.id().equals(payload.game())) return false;
        if (state != State.STARTING) return false;
        // Rejected start: each status maps to a message key, all formatted with the game's cost;
        // unknown statuses get the invalid message.
        if (!payload.ok()) {
            state = State.READY;
            readyMessageBad = true;
            String key = switch (payload.status()) {
                case ArcadeNetworking.START_NO_FUNDS -> "minigamesarcade.coin.need";
                case ArcadeNetworking.START_COOLDOWN -> "minigamesarcade.coin.cooldown";
                default -> "minigamesarcade.coin.invalid";
            };
            readyMessage = Component.translatable(key, game.cost()).getString();
            playSound(SoundEvents.NOTE_BLOCK_BASS, 0.6f, 0.8f);
            return true;
        }
        // Kept for either finishRun's submission or forfeitIfRunning.
        runToken = payload.token();
        state = State.PLAYING;
        playStartMs = ArcadeFrame.now();
        // Reset so that every tier banner plays again in the new round.
        tierReached = -1;
        // Ascending arpeggio + flash: your coin just bought a run.
        playSound(SoundEvents.NOTE_BLOCK_BIT, 1.0f, 0.5f);
        // Arpeggio notes at 0, 90, 180 and 270 ms, delivered by update.
        queueSound(90, SoundEvents.NOTE_BLOCK_BIT, 1.26f, 0.5f);
        queueSound(180, SoundEvents.NOTE_BLOCK_BIT, 1.5f, 0.5f);
        queueSound(270, SoundEvents.NOTE_BLOCK_BIT, 2.0f, 0.5f);
        flash(game.accent(), 200, 80);
        // startGame gets the same timestamp stored in playStartMs.
        startGame(playStartMs);
        return true;
    }

    /** Call when the round is lost; submits the score to the server for its reward. */
    protected final void finishRun() {
        // Guard: only the first call in a round has any effect.
        if (state != State.PLAYING) return;
        state = State.OVER;
        overMs = ArcadeFrame.now();
        // With no token the screen still goes OVER, but awaitingServer stays false and payout
        // stays -1, so no prize line appears.
        if (runToken != 0L) {
            awaitingServer = true;
            ClientPlayNetworking.send(new ArcadeNetworking.SubmitScorePayload(cabinetPos, game.id(), score, runToken));
            runToken = 0L;
        }
    }

    /** Abandon a running round without scoring (screen closed mid-run). */
    private void forfeitIfRunning() {
        // Only a live round with a token is forfeited; READY, STARTING and OVER close without any
        // packet.
        if (state == State.PLAYING && runToken != 0L) {
            ClientPlayNetworking.send(new ArcadeNetworking.ForfeitRunPayload(cabinetPos, runToken));
            runToken = 0L;
            state = State.OVER;
        }
    }

    @Override
    public void removed() {
        // Runs when the screen closes, including by Escape and Backspace, so a running round is
        // always forfeited before leaving.
        forfeitIfRunning();
        super.removed();
    }

    @Override
    public void onServerScores(ArcadeNetworking.ScoresPayload payload) {
        // Results are ignored unless they match this cabinet and game and the screen is still
        // OVER, so a late reply cannot overwrite a new round.
        if (!payload.pos().equals(cabinetPos) || !game.id().equals(payload.game())) return;
        if (state != State.OVER) return;
        long now = ArcadeFrame.now();
        awaitingServer = false;
        rejected = !payload.accepted();
        lastRank = payload.rank();
        payout = payload.payout();
        jackpotWon = payload.jackpotWon();
        payoutShownMs = now;
        // Prize show: tier chord, then a short fanfare when tickets were banked.
        long d = 0;
        if (payout > 0 || jackpotWon > 0) {
            // A big show is played for a jackpot win or a score in tier index 2 or higher; for 7
            // notes the bell lands at 630 ms and a jackpot toast at 780 ms.
            boolean big = jackpotWon > 0 || game.tierIndex(score) >= 2;
            float[] chord = big ? new float[]{1.0f, 1.26f, 1.5f, 2.0f, 1.5f, 2.0f, 2.0f} : new float[]{1.26f, 1.5f, 2.0f};
            for (int i = 0; i < chord.length; i++) {
                queueSound(i * 90, SoundEvents.NOTE_BLOCK_PLING, chord[i], 0.75f);
                queueSound(i * 90 + 45, SoundEvents.NOTE_BLOCK_CHIME, chord[i], 0.4f);
            }
            d = chord.length * 90;
            queueSound(d, SoundEvents.NOTE_BLOCK_BELL, 2.0f, 0.8f);
            // Example: a big jackpot win rains confetti for 2200+2000 = 4200 ms; a small prize for
            // 1200 ms.
            confettiUntilMs = now + (big ? 2200 : 1200) + (jackpotWon > 0 ? 2000 : 0);
            flash(0xFFD54F, 300, 90);
            if (jackpotWon > 0) queueSoundUi(d + 150, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 0.8f);
            d += 200;
        } else if (payload.accepted()) {
            queueSound(0, SoundEvents.NOTE_BLOCK_DIDGERIDOO, 0.8f, 0.5f); // no prize, still a nice tune
            d = 250;
        }
        // Only a placement on the score list adds the three rising bells.
        if (lastRank >= 0) {
            queueSound(d, SoundEvents.NOTE_BLOCK_BELL, 1.2f, 0.7f);
            queueSound(d + 120, SoundEvents.NOTE_BLOCK_BELL, 1.6f, 0.7f);
            queueSound(d + 240, SoundEvents.NOTE_BLOCK_BELL, 2.0f, 0.7f);
        }
    }

    // ---------- juice ----------

    protected void addScore(int points, float fx, float fy, int color) {
        // The score never drops below 0. The popup carries the sign of points, "+10" or "-5", and
        // a zero change shows nothing.
        score = Math.max(0, score + points);
        if (points != 0) floats.add(new FloatText(fx, fy, ArcadeFrame.now(), (points > 0 ? "+" : "") + points, color, 0.9f));
    }

    /**
     * Called every PLAYING frame after tickGame. Jumping several tiers in one frame announces only
     * the highest one reached.
     */
    private void checkTier(long now) {
        int tier = game.tierIndex(score);
        if (tier <= tierReached) return;
        tierReached = tier;
        // game.tiers() is indexed by the same tier index that tierIndex returns.
        ArcadeEconomy.Tier t = game.tiers().get(tier);
        boolean jackpot = game.isJackpot(tier);
        float[] chime = jackpot ? new float[]{1.0f, 1.26f, 1.5f, 2.0f, 2.0f} : new float[]{1.5f, 2.0f};
        for (int i = 0; i < chime.length; i++) queueSound(i * 80, SoundEvents.NOTE_BLOCK_CHIME, chime[i], 0.7f);
        tierBannerMs = now;
        tierBannerJackpot = jackpot;
        tierBanner = Component.translatable(jackpot ? "minigamesarcade.prize.jackpot_unlocked" : "minigamesarcade.prize.unlocked", t.tickets()).getString();
        // A jackpot tier gets a longer chime and 60 confetti pieces instead of 24.
        confetti(jackpot ? 60 : 24);
    }

    /** Solid-colored burst in field coordinates. */
    protected void burst(float x, float y, int count, int color, float speed, long life) {
        // Each spark gets a random direction and 30–100% of speed. Velocities are per millisecond,
        // because drawSparks multiplies them by age in ms.
        long now = ArcadeFrame.now();
        for (int i = 0; i < count; i++) {
            double ang = random.nextDouble() * Math.PI * 2;
            float sp = speed * (0.3f + random.nextFloat() * 0.7f);
            sparks.add(new Spark(x, y, (float) Math.cos(ang) * sp, (float) Math.sin(ang) * sp,
                now, life, color, 1.0f + random.nextFloat() * 1.5f, 0.00012f));
        }
    }

    /** Downward firework confetti across the field top. */
    protected void confetti(int count) {
        // Spawns 2 px above the field top at a random x across fw, drifting sideways slightly and
        // falling at 0.02–0.05 px per ms with light gravity.
        long now = ArcadeFrame.now();
        for (int i = 0; i < count; i++) {
            int color = switch (random.nextInt(4)) {
                case 0 -> 0xFF2EE87A; case 1 -> 0xFFFFD54F;
                case 2 -> 0xFF3EF0FF; default -> 0xFFFF3EC8;
            };
            sparks.add(new Spark(random.nextFloat() * fw, -2, (random.nextFloat() - 0.5f) * 0.03f, 0.02f + random.nextFloat() * 0.03f,
                now, 1400, color, 1.5f + random.nextFloat(), 0.00004f));
        }
    }

    /**
     * Uses the same 800 ms rise-and-fade as score popups.
     */
    protected void floatText(float x, float y, String text, int color, float scale) {
        floats.add(new FloatText(x, y, ArcadeFrame.now(), text, color, scale));
    }

    /**
     * Alpha bits of rgb are dropped; the tint starts at alpha and fades linearly to 0 over durMs.
     * A new call replaces any running flash.
     */
    protected void flash(int rgb, long durMs, int alpha) {
        flashStartMs = ArcadeFrame.now(); flashColor = rgb & 0xFFFFFF; flashDurMs = durMs; flashAlpha = alpha;
    }

    /**
     * Replaces any running shake; its strength falls off quadratically over durMs.
     */
    protected void shake(long durMs, float amount) {
        shakeStartMs = ArcadeFrame.now(); shakeDurMs = durMs; shakeAmt = amount;
    }

    /** Plays a non-positional UI sound. */
    protected void playSound(Holder<SoundEvent> sound, float pitch, float volume) {
        // Unwraps a registry holder so that vanilla sound holders and plain events share one play
        // path.
        playUi(sound.value(), pitch, volume);
    }

    protected void playUi(SoundEvent sound, float pitch, float volume) {
        // Not positional, so volume does not depend on where the player stands.
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    /**
     * Delays are relative to the time of queuing, not to the round start.
     */
    protected void queueSound(long delayMs, Holder<SoundEvent> sound, float pitch, float volume) {
        queueSoundUi(delayMs, sound.value(), pitch, volume);
    }

    protected void queueSoundUi(long delayMs, SoundEvent sound, float pitch, float volume) {
        // Only update drains this list, so queued sounds play only while the screen is rendering.
        pendingSounds.add(new PendingSound(ArcadeFrame.now() + delayMs, sound, pitch, volume));
    }

    // ---------- input ----------

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape and Backspace are checked before the state split, so they work in every state.
        int key = event.key();
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // Closing goes through removed, which forfeits a running round.
            onClose();
            return true;
        }
        // Backspace returns to the cabinet's game menu while no round is running.
        if (key == GLFW.GLFW_KEY_BACKSPACE && state != State.PLAYING && game.onCabinet()) {
            // The menu screen replaces this one, so removed runs here too.
            minecraft.gui.setScreen(new ArcadeMenuScreen(cabinetPos));
            return true;
        }
        // While PLAYING, Space and Enter go to the game and never trigger a restart.
        if (state == State.PLAYING) {
            if (gameKeyPressed(event)) return true;
            return super.keyPressed(event);
        }
        // Outside play, these keys start from READY or restart from OVER; STARTING ignores them.
        if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            startOrRestart();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Releases reach the game only during PLAYING, matching gameKeyPressed.
        if (state == State.PLAYING && gameKeyReleased(event)) return true;
        return super.keyReleased(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Converted to field coordinates before the state check; the values may be negative or
        // beyond fw/fh.
        double fx = event.x() - gx0;
        double fy = event.y() - gy0;
        boolean inField = fx >= 0 && fy >= 0 && fx < fw && fy < fh;
        // During play every click is offered to the game, even clicks outside the field.
        if (state == State.PLAYING) {
            if (gameMouseClicked(fx, fy, event.button())) return true;
        } else if (inField && event.button() == 0 && clickToStart()) {
            startOrRestart();
            return true;
        }
        // Unconsumed clicks fall through to the Screen's default handling.
        return super.mouseClicked(event, doubleClick);
    }

    private void startOrRestart() {
        // Input within RESTART_DELAY_MS of the game ending is ignored entirely, not queued.
        if (state == State.OVER) {
            if (ArcadeFrame.now() - overMs >= RESTART_DELAY_MS) {
                // Returns the state to READY first so that requestStart's guard lets the request
                // through.
                prepareNewRun();
                playSound(SoundEvents.UI_BUTTON_CLICK, 1.2f, 0.4f);
                requestStart();
            }
        } else if (state == State.READY) {
            requestStart();
        }
    }

    /** Reset all transient state for another round on the same screen. */
    private void prepareNewRun() {
        // Sparks, queued sounds and playStartMs are not cleared, so effects from the last round
        // can finish playing over the new one.
        score = 0;
        perfect = false;
        awaitingServer = false; rejected = false; lastRank = -1; payout = -1; jackpotWon = 0;
        runToken = 0; confettiUntilMs = 0; tierReached = -1; tierBannerMs = -1;
        floats.clear();
        state = State.READY;
        resetGame();
    }

    // ---------- update & render ----------

    private void update(long now) {
        // Removal goes through the iterator because sounds are dropped while the list is being
        // walked.
        Iterator<PendingSound> ps = pendingSounds.iterator();
        while (ps.hasNext()) {
            PendingSound p = ps.next();
            if (now >= p.at()) { playUi(p.sound(), p.pitch(), p.volume()); ps.remove(); }
        }
        // The timeout resets the state locally only; a reply that arrives later is ignored because
        // the state is no longer STARTING.
        if (state == State.STARTING && now - startRequestedMs > START_TIMEOUT_MS) {
            state = State.READY;
            readyMessage = Component.translatable("minigamesarcade.coin.no_response").getString();
            readyMessageBad = true;
        }
        // About one frame in three adds 2 pieces, so the confetti density depends on the frame
        // rate.
        if (now < confettiUntilMs && random.nextInt(3) == 0) confetti(2);
        // checkTier runs after tickGame so that points scored in this frame count toward the tier.
        if (state == State.PLAYING) {
            tickGame(now);
            checkTier(now);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // The simulation advances from render, so the game ticks once per frame and not on the
        // client tick.
        long now = ArcadeFrame.now();
        update(now);
        // sTop is the top of the HUD strip, HUD_H above the field.
        int x1 = gx0 + fw, y1 = gy0 + fh, sTop = gy0 - HUD_H;

        // Example: halfway through a shake p=0.5, so amt is a quarter of shakeAmt and the offset
        // is random in [-amt, amt] on each axis.
        boolean shaking = shakeStartMs >= 0 && now - shakeStartMs < shakeDurMs;
        if (shaking) {
            float p = 1.0f - (float) (now - shakeStartMs) / shakeDurMs;
            float amt = shakeAmt * p * p;
            // Pushed here and popped near the end of the method, so the cabinet, field, panels and
            // board all shake together.
            g.pose().pushMatrix();
            g.pose().translate((random.nextFloat() - 0.5f) * 2 * amt, (random.nextFloat() - 0.5f) * 2 * amt);
        }

        // Cabinet body.
        ArcadeFrame.drawCabinet(g, font, gx0, sTop, x1, y1, title.getString(), PANEL_H);
        // Drawn before the field so that the field's top edge and the HUD's accent line sit at
        // gy0.
        drawHud(g, sTop, now);

        // Field + particles (clipped, never bleeding past the glass).
        g.enableScissor(gx0, gy0, x1, y1);
        drawField(g, now, mouseX, mouseY);
        drawSparks(g, now);
        g.disableScissor();
        // Floats render on top of the glass, like UI.
        drawFloats(g, now);

        // Juice overlays on the field (flash tint, tier banner; ready/game-over panels by state below).
        if (flashStartMs >= 0) {
            long dt = now - flashStartMs;
            if (dt < flashDurMs) {
                int alpha = (int) (flashAlpha * (1.0f - dt / (float) flashDurMs));
                g.fill(gx0, gy0, x1, y1, ArcadeFrame.withAlpha(flashColor, alpha));
            }
        }
        // Drawn over the flash but under the state panels on the next stratum.
        drawTierBanner(g, now);

        // Overlay above the dimming pass.
        g.nextStratum();
        // STARTING shares the ready panel, which switches to its inserting animation.
        if (state == State.READY || state == State.STARTING) drawReadyPanel(g, now);
        else if (state == State.OVER) drawGameOverPanel(g, now);

        // CRT sheen over the HUD strip and field.
        ArcadeFrame.drawCrt(g, gx0, sTop, x1, y1);

        // The control panel sits 6 px below the field, inside the PANEL_H space reserved by init.
        drawControlPanel(g, y1 + 6, now);
        drawWatchers(g, now);

        // Prize board + wallet beside the cabinet; the score is shown on it only once a round has begun.
        if (boardX >= 0) {
            // Before a round starts the board gets -1 instead of a score; it returns its own
            // height so the wallet can be stacked under it.
            int bh = ArcadeFrame.drawPrizeBoard(g, font, game, boardX, sTop - 4, BOARD_W,
                state == State.READY || state == State.STARTING ? -1 : score, ClientArcadeState.freePlay());
            ArcadeFrame.drawWallet(g, font, boardX + 12, sTop + bh + 4, BOARD_W - 24,
                ClientArcadeState.wallet(), ClientArcadeState.freePlay());
        }

        // Matches the push made when shaking began; shaking is computed once per frame, so push
        // and pop always pair.
        if (shaking) g.pose().popMatrix();
        // Called last, after the shake matrix is popped, so tooltips do not shake.
        super.extractRenderState(g, mouseX, mouseY, a); // renders widgets (none) + tooltips
    }

    /**
     * Score sits at the left and best at the right; the centre text from hudCenter shows only
     * while PLAYING.
     */
    private void drawHud(GuiGraphicsExtractor g, int sTop, long now) {
        int x1 = gx0 + fw;
        g.fillGradient(gx0, sTop, x1, gy0, 0xFF0A1410, 0xFF050A08);
        g.fill(gx0, gy0 - 1, x1, gy0, ArcadeFrame.withAlpha(game.accent(), 80));
        // The score and best strings reuse the snake game's translation keys for every game.
        String scoreText = Component.translatable("minigamesarcade.snake.score", score).getString();
        // Render-time max: never wait for the server packet to roll over.
        int best = Math.max(ClientArcadeState.best(cabinetPos, game), score);
        String bestText = Component.translatable("minigamesarcade.snake.best", best).getString();
        ArcadeFrame.glowText(g, font, scoreText, gx0 + 3, sTop + 2, ArcadeFrame.lerpColor(game.accent(), 0xFFFFFFFF, 0.3f), 0x30);
        g.text(font, bestText, x1 - 3 - font.width(bestText), sTop + 2, 0xFFFFD54F, true);

        // hudCenter is not called outside PLAYING, so subclasses need not guard their round state
        // there.
        String center = state == State.PLAYING ? hudCenter(now) : "";
        if (!center.isEmpty()) {
            g.pose().pushMatrix();
            // At 0.8 scale the text is 0.8 of its width wide, so shifting by 0.4 of the width
            // centres it.
            g.pose().translate((gx0 + x1) / 2.0f - font.width(center) * 0.4f, sTop + 3);
            g.pose().scale(0.8f, 0.8f);
            g.text(font, center, 0, 0, 0xFFE6ECFF, true);
            g.pose().popMatrix();
        }
    }

    /**
     * Sparks are drawn inside the scissor set by extractRenderState and are pruned here once older
     * than their life.
     */
    private void drawSparks(GuiGraphicsExtractor g, long now) {
        g.pose().pushMatrix();
        g.pose().translate(gx0, gy0);
        g.pose().scale(0.25f, 0.25f); // particles are specified in field coords, rendered in quarter-px
        Iterator<Spark> it = sparks.iterator();
        while (it.hasNext()) {
            Spark s = it.next();
            long age = now - s.born();
            if (age > s.life()) { it.remove(); continue; }
            // The position is computed from age, not stepped, so the path is the same at any frame
            // rate; gravity adds a term quadratic in age.
            float x = s.x() + s.vx() * age;
            float y = s.y() + s.vy() * age + s.gravity() * age * age; // downward gravity
            // life runs from 1 to 0; alpha stays at 255 until life reaches 0.625, then fades to 0.
            float life = 1.0f - age / (float) s.life();
            int alpha = (int) (255 * Math.min(1.0f, life * 1.6f));
            // The spark shrinks from full size to half size over its life.
            float size = s.size() * 4 * (0.5f + 0.5f * life);
            // Multiplying by 4 undoes the 0.25 pose scale, so the corners can be rounded to
            // quarter pixels.
            float sx = x * 4, sy = y * 4;
            g.fill(Math.round(sx - size / 2), Math.round(sy - size / 2),
                Math.round(sx + size / 2), Math.round(sy + size / 2), ArcadeFrame.withAlpha(s.color(), alpha));
        }
        g.pose().popMatrix();
        // The cap keeps the newest 600 sparks by dropping the oldest from the front of the list.
        if (sparks.size() > 600) sparks.subList(0, sparks.size() - 600).clear();
    }

    private void drawFloats(GuiGraphicsExtractor g, long now) {
        Iterator<FloatText> it = floats.iterator();
        while (it.hasNext()) {
            FloatText f = it.next();
            long age = now - f.born();
            // Every floating text lives 800 ms, whatever created it.
            long life = 800;
            if (age > life) { it.remove(); continue; }
            float p = age / (float) life;
            // The quadratic fade keeps the text solid early; frames with alpha under 16 are
            // skipped but the entry is kept until it expires.
            int alpha = (int) (255 * (1 - p * p));
            if (alpha < 16) continue;
            // Example: at p=0.5 the text has risen 14*0.75 = 10.5 px.
            float rise = 14 * (1 - (1 - p) * (1 - p)); // ease-out rise
            // Quick pop: grow from 60% to full size during the first moments.
            float scale = f.scale() * (p < 0.15f ? 0.6f + (p / 0.15f) * 0.4f : 1.0f);
            ArcadeFrame.scaledText(g, font, f.text(), gx0 + f.x(), gy0 + f.y() - rise, scale, ArcadeFrame.withAlpha(f.color(), alpha), true);
        }
    }

    private void drawTierBanner(GuiGraphicsExtractor g, long now) {
        // -1 means no banner; the banner shows for 1600 ms after it was set.
        if (tierBannerMs < 0 || now < tierBannerMs) return;
        long age = now - tierBannerMs;
        if (age > 1600) return;
        // Fades in over 150 ms, holds, then fades out between 1300 and 1600 ms.
        float in = Math.min(1.0f, age / 150f), out = age > 1300 ? 1.0f - (age - 1300) / 300f : 1.0f;
        int alpha = (int) (255 * in * out);
        int cy = gy0 + fh / 3;
        // The band grows from 0 to 16 px tall during the fade-in.
        int bandH = (int) (16 * in);
        g.fill(gx0, cy - bandH / 2, gx0 + fw, cy + bandH / 2, ArcadeFrame.withAlpha(0x000000, (int) (160 * out)));
        int edge = tierBannerJackpot ? ArcadeFrame.rainbow(now, 0) : 0xFFFFD54F;
        g.fill(gx0, cy - bandH / 2, gx0 + fw, cy - bandH / 2 + 1, ArcadeFrame.withAlpha(edge, alpha));
        g.fill(gx0, cy + bandH / 2 - 1, gx0 + fw, cy + bandH / 2, ArcadeFrame.withAlpha(edge, alpha));
        if (alpha > 16) {
            // Starts 15% larger and settles to 0.9 scale with a slight sine wobble.
            float scale = 0.9f + 0.15f * (1.0f - in) + 0.04f * (float) Math.sin(age / 60.0);
            int col = tierBannerJackpot ? ArcadeFrame.rainbow(now, 0.3f) : 0xFFFFD54F;
            ArcadeFrame.scaledText(g, font, tierBanner, gx0 + fw / 2.0f, cy - 4 * scale, scale, ArcadeFrame.withAlpha(col, alpha), true);
        }
    }

    /**
     * The panel is inset 6 px horizontally and 4 px vertically inside the field.
     */
    private void drawReadyPanel(GuiGraphicsExtractor g, long now) {
        int cx = gx0 + fw / 2;
        g.fill(gx0 + 6, gy0 + 4, gx0 + fw - 6, gy0 + fh - 4, 0xB8000000);
        g.outline(gx0 + 6, gy0 + 4, fw - 12, fh - 8, ArcadeFrame.withAlpha(game.accent(), 96));
        boolean free = ClientArcadeState.freePlay(), canPlay = ClientArcadeState.canPlay(game);

        int y = gy0 + 10;
        if (state == State.STARTING) {
            // Dots cycle through 0–3 every 250 ms.
            int dots = (int) ((now / 250) % 4);
            ArcadeFrame.glowTextCentered(g, font, Component.translatable(free ? "minigamesarcade.coin.starting_free" : "minigamesarcade.coin.inserting").getString() + ".".repeat(dots), cx, y, 0xFF39FF6A, 0x40);
            // The play icon slides down 8 px, repeating every 600 ms since the request.
            float p = (now - startRequestedMs) % 600 / 600f;
            ArcadeFrame.playIcon(g, cx - 6, y + 12 + p * 8, 12);
            ArcadeFrame.drawCoinSlot(g, font, cx, y + 24, true, free, true, game.cost());
        } else {
            ArcadeFrame.drawCoinSlot(g, font, cx, y, canPlay, free, false, game.cost());
            float bob = (float) Math.sin(now / 250.0) * 2;
            if (canPlay && !free) ArcadeFrame.playIcon(g, cx + 18, y + 6 + bob, 12);
            int py = y + 24;
            // The start hint blinks on a 450 ms period and is hidden when the player cannot pay.
            if (canPlay && (now / 450) % 2 == 0) g.centeredText(font, Component.translatable(startHintKey()).getString(), cx, py, 0xFF7CFF5A);
            // Shows the last status message, or the need-coins message when the player cannot pay
            // and no message is set.
            if (!readyMessage.isEmpty() || !canPlay) {
                String msg = !readyMessage.isEmpty() ? readyMessage
                    : Component.translatable("minigamesarcade.coin.need", game.cost()).getString();
                g.centeredText(font, msg, cx, py + 10, readyMessageBad || !canPlay ? 0xFFFFB74D : 0xFFE6ECFF);
            }
        }

        // Prize tiers inline (only when there is no side board), then the local top scores.
        int ty = gy0 + fh - 58;
        if (boardX < 0) { // no board beside us - compact inline fallback
            StringBuilder sb = new StringBuilder();
            for (ArcadeEconomy.Tier tier : game.tiers()) {
                if (!sb.isEmpty()) sb.append("  ");
                // Each tier is written as minScore:tickets, separated by two spaces.
                sb.append(tier.minScore()).append(":").append(tier.tickets());
            }
            g.pose().pushMatrix();
            g.pose().translate(cx, ty - 8);
            g.pose().scale(0.75f, 0.75f);
            String line = Component.translatable("minigamesarcade.prize.compact", sb.toString()).getString();
            g.text(font, line, -font.width(line) / 2, 0, 0xFFFFD54F, true);
            g.pose().popMatrix();
        }
        ArcadeFrame.glowTextCentered(g, font,
            Component.translatable("minigamesarcade.menu.top_game", title).getString(), cx, ty, 0xFFFFD54F, 0x30);
        // -1 means no row is highlighted on the ready screen.
        drawScoresCompact(g, cx, ty + 11, -1);
    }

    private void drawGameOverPanel(GuiGraphicsExtractor g, long now) {
        int cx = gx0 + fw / 2;
        // The panel fades in over 220 ms from overMs.
        long age = now - overMs;
        float in = Math.min(1.0f, age / 220f);
        int top = gy0 + 3;
        g.fill(gx0 + 5, top, gx0 + fw - 5, gy0 + fh - 3, ArcadeFrame.withAlpha(0x000000, (int) (200 * in)));
        g.outline(gx0 + 5, top, fw - 10, fh - 6, ArcadeFrame.withAlpha(perfect ? 0xFFFFD54F : 0xFFFF5252, (int) (0x90 * in)));

        // This local title hides the Screen's title field for the rest of the method.
        String title = Component.translatable(perfect ? "minigamesarcade.snake.perfect" : "minigamesarcade.snake.game_over").getString();
        // The title starts at 2.1 scale, settles to 1.5 over the fade-in, and then pulses.
        float tp = 1.5f + 0.6f * (1.0f - in) + 0.05f * (float) Math.sin(now / 160.0); // drop-in + pulse
        int titleCol = perfect ? ArcadeFrame.rainbow(now, 0) : ArcadeFrame.lerpColor(0xFFFF5252, 0xFFFF9E9E, 0.5f + 0.5f * (float) Math.sin(now / 200.0));
        ArcadeFrame.scaledText(g, font, title, cx, top + 4, tp, titleCol, true);

        // Render-time best: the run may have just beaten the previous record, before the server echoes it.
        int best = Math.max(ClientArcadeState.best(cabinetPos, game), score);
        // The best shown never falls below the score just reached.
        String line = Component.translatable("minigamesarcade.snake.final", score).getString() + "   "
            + Component.translatable("minigamesarcade.snake.best", best).getString();
        g.centeredText(font, line, cx, top + 19, 0xFFE6ECFF);
        String detail = overDetail();
        // py moves down 6 px when a detail line takes the space under the score line.
        int py = top + 31;
        if (!detail.isEmpty()) {
            g.pose().pushMatrix();
            // At 0.75 scale, shifting by 0.375 of the width centres the detail line.
            g.pose().translate(cx - font.width(detail) * 0.375f, top + 29);
            g.pose().scale(0.75f, 0.75f);
            g.text(font, detail, 0, 0, 0xFF8A93A8, true);
            g.pose().popMatrix();
            py += 6;
        }

        // Prize result: counting, rejected, won (rainbow for jackpots) or none.
        if (awaitingServer) {
            int dots = (int) ((now / 250) % 4);
            g.centeredText(font, Component.translatable("minigamesarcade.prize.counting").getString() + ".".repeat(dots), cx, py, 0xFF8A93A8);
        } else if (rejected) {
            g.centeredText(font, Component.translatable("minigamesarcade.prize.rejected").getString(), cx, py, 0xFFFF8A80);
        } else if (payout > 0) {
            float pa = (now - payoutShownMs) / 1000f; // seconds since the payout arrived
            float scale = 1.0f + Math.max(0, 0.6f - pa * 2) + 0.06f * (float) Math.sin(now / 120.0);
            // The jackpot wording is chosen from the local score's tier, not from the payload.
            boolean jackpot = game.isJackpot(game.tierIndex(score));
            String text = Component.translatable(jackpot ? "minigamesarcade.prize.won_jackpot" : "minigamesarcade.prize.won", payout).getString();
            int col = jackpot ? ArcadeFrame.rainbow(now, 0) : (now / 160 % 2 == 0 ? 0xFF39FF6A : 0xFFFFD54F);
            float tw = font.width(text) * scale;
            ArcadeFrame.scaledText(g, font, text, cx + 7, py - 1, scale, col, true);
            ArcadeFrame.prizeIcon(g, cx + 7 - tw / 2 - 15, py - 4 + (float) Math.sin(now / 150.0) * 1.5f, 14); // ticket bobs
        } else if (payout == 0) {
            // The no-prize hint quotes the first tier's minimum score.
            ArcadeEconomy.Tier first = game.tiers().get(0);
            g.centeredText(font, Component.translatable("minigamesarcade.prize.none", first.minScore()).getString(), cx, py, 0xFFFFB74D);
        }

        // The jackpot and rank lines stack downward from here, each only after the server reply.
        int ry = py + 12;
        if (!awaitingServer && jackpotWon > 0) {
            int c = ArcadeFrame.rainbow(now, 0.1f);
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.jackpot.you_won", jackpotWon).getString(),
                cx, ry - 1, 1.0f + 0.08f * (float) Math.sin(now / 90.0), c, true);
            ry += 11;
        }
        // lastRank is zero-based, so rank 0 is shown as 1.
        if (!awaitingServer && lastRank >= 0) {
            int c = now / 200 % 2 == 0 ? 0xFFFFD54F : 0xFFFF3EC8;
            g.centeredText(font, Component.translatable("minigamesarcade.snake.new_high", lastRank + 1).getString(), cx, ry, c);
        }
        // The score table is drawn only if at least 30 px remain above the restart hint line.
        if (gy0 + fh - 13 - (ry + 12) >= 30) drawScoresCompact(g, cx, ry + 12, lastRank);
        // The restart hint appears after the same delay startOrRestart enforces, then blinks on a
        // 450 ms period.
        if (age >= RESTART_DELAY_MS && (now / 450) % 2 == 0) {
            boolean free = ClientArcadeState.freePlay(), canPlay = ClientArcadeState.canPlay(game);
            String key = free ? "minigamesarcade.snake.restart_free"
                : canPlay ? "minigamesarcade.snake.restart" : "minigamesarcade.snake.restart_need";
            g.centeredText(font, Component.translatable(key, game.cost()).getString(), cx, gy0 + fh - 13, canPlay ? 0xFF7CFF5A : 0xFFFFB74D);
        }
    }

    /**
     * Shows progress toward the next tier on the left and the wallet at the right; barRight leaves
     * 40 px for the wallet.
     */
    private void drawControlPanel(GuiGraphicsExtractor g, int pTop, long now) {
        int x0 = gx0, x1 = gx0 + fw;
        boolean free = ClientArcadeState.freePlay();
        int barRight = x1 - 40;

        int reached = game.tierIndex(score);
        ArcadeEconomy.Tier next = game.nextTier(score);
        String label;
        int labelCol;
        float fill;
        // No next tier means the top tier is reached: the top tier's tickets are shown and the bar
        // is full.
        if (next == null) {
            label = Component.translatable("minigamesarcade.prize.max", game.topTier().tickets()).getString();
            labelCol = ArcadeFrame.rainbow(now, 0);
            fill = 1.0f;
        } else {
            label = Component.translatable("minigamesarcade.prize.next", next.minScore(), next.tickets()).getString();
            labelCol = reached >= 0 ? 0xFF39FF6A : 0xFFE6ECFF;
            // Progress is measured from the last reached threshold. Example: from=100, next
            // minScore=250, score=175 gives fill 0.5, clamped to [0, 1].
            int from = game.reachedThreshold(score);
            fill = Math.max(0, Math.min(1, (score - from) / (float) (next.minScore() - from)));
        }
        g.pose().pushMatrix();
        g.pose().translate(x0 + 2, pTop + 3);
        g.pose().scale(0.75f, 0.75f);
        g.text(font, label, 0, 0, labelCol, true);
        g.pose().popMatrix();
        // The ticket icon follows the label's scaled width.
        if (next != null) ArcadeFrame.prizeIcon(g, x0 + 3 + font.width(label) * 0.75f, pTop + 1, 9);

        // Progress bar toward the next prize tier, with a bright shine sweeping the fill.
        int by0 = pTop + 12, by1 = pTop + 18;
        g.fill(x0 + 2, by0, barRight, by1, 0xFF0A0A10);
        g.outline(x0 + 1, by0 - 1, barRight - x0 - 1, by1 - by0 + 2, 0xFF3A3A50);
        // The bar's inner width is from x0+2 to barRight-2.
        int fwid = (int) ((barRight - x0 - 4) * fill);
        if (fwid > 0) {
            // MAX: whole bar becomes a rainbow; otherwise a green gradient.
            int c0 = next == null ? ArcadeFrame.rainbow(now, 0) : 0xFF2EE87A;
            int c1 = next == null ? ArcadeFrame.rainbow(now, 0.5f) : 0xFF0E8A45;
            g.fillGradient(x0 + 2, by0, x0 + 2 + fwid, by1, c0, c1);
            // The shine moves 1 px every 6 ms from -10 to fwid+9 and is drawn only while it lies
            // inside the fill.
            int shine = (int) ((now / 6) % Math.max(1, fwid + 20)) - 10;
            if (shine > 0 && shine < fwid) g.fill(x0 + 2 + shine, by0, x0 + 2 + Math.min(fwid, shine + 4), by1, 0x50FFFFFF);
        }
        // Just shy of a tier boundary, the bar pulses.
        if (next != null && fill > 0.85f && state == State.PLAYING && (now / 150) % 2 == 0)
            g.outline(x0 + 1, by0 - 1, barRight - x0 - 1, by1 - by0 + 2, 0xFFFFB74D);

        // Wallet status (informational only).
        ArcadeFrame.playIcon(g, x1 - 36, pTop + 3, 14);
        // Free play replaces the play count with a rainbow FREE label.
        if (free) {
            g.pose().pushMatrix();
            g.pose().translate(x1 - 21, pTop + 7);
            g.pose().scale(0.75f, 0.75f);
            g.text(font, "FREE", 0, 0, ArcadeFrame.rainbow(now, 0), true);
            g.pose().popMatrix();
        } else {
            int count = ClientArcadeState.wallet();
            // The count is green when positive and warning-coloured at zero.
            g.text(font, "x" + count, x1 - 21, pTop + 6, count > 0 ? 0xFF39FF6A : 0xFFFFB74D, true);
        }
    }

    /**
     * The table is drawn at 0.75 scale around cx, and highlight selects the row to mark (-1 for
     * none).
     */
    private void drawScoresCompact(GuiGraphicsExtractor g, int cx, int y, int highlight) {
        List<ScoreEntry> scores = ClientArcadeState.scores(cabinetPos, game);
        g.pose().pushMatrix();
        g.pose().translate(cx, y);
        g.pose().scale(0.75f, 0.75f);
        ArcadeFrame.drawScoreTable(g, font, scores, 0, 0, highlight);
        g.pose().popMatrix();
    }

    // ---------- helpers for subclasses ----------

    protected static float clamp01(float v) { return Math.max(0, Math.min(1, v)); }

    /** Overshoot ease-out for snappy juice. */
    protected static float easeOutBack(float t) {
        // Gives 0 at t=0 and 1 at t=1, overshooting in between; for example t=0.5 gives about
        // 1.088.
        float c1 = 1.70158f, c3 = c1 + 1;
        float x = t - 1;
        return 1 + c3 * x * x * x + c1 * x * x;
    }

    // ---------- spectator support ----------

    @Override
    public BlockPos streamPos() { return cabinetPos; }

    /**
     * Returns the title key, not the game id.
     */
    @Override
    public String streamGame() { return game.titleKey(); }

    @Override
    public int[] streamRect() {
        // Covers the frame, HUD, field and panel, clamped to the screen. Example: gx0=46, gy0=40,
        // fw=200 gives x0=38, y0=19 and width 216 when unclamped.
        int x0 = Math.max(0, gx0 - 8), y0 = Math.max(0, gy0 - HUD_H - 10);
        int x1 = Math.min(width, gx0 + fw + 8), y1 = Math.min(height, gy0 + fh + 6 + PANEL_H + 4);
        return new int[] {x0, y0, x1 - x0, y1 - y0};
    }

    /** Viewer count with a blinking dot above the cabinet's top-right corner. */
    private void drawWatchers(GuiGraphicsExtractor g, long now) {
        // Nothing is drawn when no one is watching.
        int n = StreamClient.watchers();
        if (n <= 0) return;
        String s = Component.translatable("minigamesarcade.spectate.viewers", n).getString();
        // At 0.7 scale the text's half width is 0.35 of its width, so x centres it near the
        // field's right edge.
        float x = gx0 + fw - font.width(s) * 0.35f - 2;
        int dot = (now / 600) % 2 == 0 ? 0xFFFF3A3A : 0xFF7A1A1A;
        int sTop = gy0 - HUD_H;
        // The 3 px dot sits just left of the text and blinks every 600 ms.
        g.fill((int) (x - font.width(s) * 0.35f) - 6, sTop - 9, (int) (x - font.width(s) * 0.35f) - 3, sTop - 6, dot);
        ArcadeFrame.scaledText(g, font, s, x, sTop - 10, 0.7f, 0xFFE6ECFF, true);
    }

    @Override
    public boolean isPauseScreen() {
        // Not a pause screen, so the world keeps running while the game is open.
        return false;
    }

    /** Marks this screen as in-game UI. */
    @Override
    public boolean isInGameUi() {
        // Always true for arcade screens.
        return true;
    }
}
