/*
 * Runs a single player pinball game on the client for one machine block and draws it as a full
 * screen: a cabinet, a dot matrix display, the playfield and two side panels. A start request goes
 * to the server, and an accepted reply (onStarted) brings a fresh PinballTable and a token. From
 * then on each render frame calls update, which advances the table in fixed physics steps, and
 * handleEvents, which turns the table's queued events into sounds, sparks, floating texts, screen
 * shake, light shows and display callouts. When the table reports game over, or the screen closes
 * mid game, submit sends the score with the token. onResult then stores the server's verdict for
 * the result displays. The Phase field decides which input is accepted and what the display,
 * overlay and side panels show.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ScoreEntry;
import com.example.client.spectate.Streamable;
import com.example.network.PinballNetworking;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * CREEPER PINBALL. The playfield sits in a cabinet body with the dot
 * matrix display above it and info panels on either side.
 *
 * Physics runs client side at a fixed 720 Hz step. SPACE pulls and
 * fires the plunger, A D (or the arrow keys and shift) flip, W or up
 * nudges.
 */
public class PinballScreen extends Screen implements Streamable {
    /**
     * Width of each side panel in GUI pixels; the panels sit 12 pixels outside the cabinet on
     * either side, and rule() uses this width for its hairlines.
     */
    private static final int SIDE_W = 108;
    private static final int AMBER = 0xFFFF9A2E;
    /**
     * One dot matrix buffer shared by every instance of this screen; composeDmd clears and redraws
     * it each frame before it is drawn, so nothing carries over from one frame to the next.
     */
    private static final PinballDmd DMD = new PinballDmd();

    /**
     * IDLE or DONE goes to STARTING on a start request. STARTING goes to PLAY on an accepted
     * reply, or back to IDLE on a refusal or after 4 seconds with no reply. PLAY goes to
     * SUBMITTING when the score is sent, and SUBMITTING goes to DONE when the verdict arrives.
     */
    private enum Phase { IDLE, STARTING, PLAY, SUBMITTING, DONE }

    /** a floating score text over the table: "+1,500", "COMBO" */
    private record Floater(float x, float y, String text, int color, long born, float scale) {}

    /**
     * Identifies the machine. It goes out with start and submit payloads, and replies that carry
     * any other position are ignored.
     */
    private final BlockPos pos;
    /**
     * Personal best given when the screen opens; the displays show whichever is larger of this and
     * resultBest.
     */
    private final int best;
    /**
     * Leaderboard rows, replaced by the list carried in each result payload.
     */
    private List<ScoreEntry> top;
    /**
     * Jackpot pot shown on the attract display and the right panel; zero or less is drawn as a
     * dash.
     */
    private int pot;

    private Phase phase = Phase.IDLE;
    /**
     * Replaced by a new table on each accepted start. Rendering reads it in every phase, so a
     * finished game's table stays on screen behind the overlay.
     */
    private PinballTable table = new PinballTable();
    /**
     * Server token for the running game; zero means no game is waiting to be submitted, and submit
     * sets it back to zero after sending.
     */
    private long token;
    /**
     * When the last start request was sent; update gives up on the reply 4000 ms after this.
     */
    private long startRequestMs;
    /**
     * Nanosecond time of the previous update, or -1, which makes the next play frame add no time
     * so a new game does not begin with a catch-up burst.
     */
    private long lastNanos = -1L;
    /**
     * Seconds of real time not yet used up by whole physics steps; the fraction left over carries
     * into the next frame.
     */
    private float acc;

    // ---- layout, computed in init from the screen size
    private int tx, ty;          // playfield top-left on screen
    /**
     * Set in init from the window height; extractRenderState and streamRect rebuild the table's on
     * screen size from it.
     */
    private float scale = 0.6f;  // table scale
    private int dmdW, dmdH;      // dot matrix blit size

    // ---- juice: every feel event rolls through here
    private record Spark(float x, float y, float vx, float vy, int color, long born, long life) {}
    /**
     * Each floater lives 900 ms; the list holds at most 24, dropping the oldest first.
     */
    private final List<Floater> floaters = new ArrayList<>();
    /**
     * At most 200 sparks are kept; drawTable removes each one once its own life has passed.
     */
    private final List<Spark> sparks = new ArrayList<>();
    // DMD callouts play one after another so big moments read
    private record Callout(int style, String title, String sub, long ms, int priority, int tint) {}
    /**
     * Callouts waiting behind the one on display; at most four wait, and any further one that
     * cannot interrupt is dropped.
     */
    private final ArrayDeque<Callout> callouts = new ArrayDeque<>();
    /**
     * The callout now on the display, or null; calloutAt holds the frame time it started.
     */
    private Callout callout;
    private long calloutAt;
    /**
     * shakeMs starts at 1 so the divisions by it in shake and extractRenderState never see zero.
     */
    private long shakeAt, shakeMs = 1L;
    private float shakeMag;
    /**
     * End time of the cabinet light show, not its start; showing() compares the frame time against
     * it.
     */
    private long showAt;       // light show window after a big hit
    /**
     * Start time of the short full field flash that drawTable fades over 160 ms, in flashColor.
     */
    private long flashAt;
    private int flashColor;
    /**
     * lastScored is the score the display last saw; when it changes, scoreBumpAt is set and the
     * score draws brighter for 90 ms.
     */
    private long lastScored = -1L, scoreBumpAt;
    /**
     * Limits spinner ticks to one sound per 45 ms however many SPIN events arrive.
     */
    private long lastSpinTick;
    /**
     * Count of bumper hits that each followed the previous one within 700 ms, capped at 14; it
     * raises the pitch of the bumper chime.
     */
    private int bumperChain;
    private long lastBumperAt;
    /**
     * Flipper angle from the previous draw, index 0 left and 1 right. drawFlipper compares against
     * it to decide on afterimages, so the seed value only matters for the first frame.
     */
    private final float[] flipPrev = new float[]{0.52f, 0.52f};
    /**
     * Recent positions of each free ball, newest first. Keys are compared by identity, so each
     * ball object owns its own trail whatever its equals does.
     */
    private final Map<PinballTable.Ball, ArrayDeque<float[]>> trails = new IdentityHashMap<>();

    /**
     * Text for the overlay box; bad selects the warning colour instead of the rainbow.
     */
    private String message = "";
    private boolean bad;
    /**
     * Score captured at submit time and kept as a long; the left panel and attract display show it
     * once the game has been sent.
     */
    private long resultScore;
    /**
     * resultTickets stays -1 until a verdict arrives. resultRank is -1 when there is no
     * leaderboard place, otherwise it is the zero based place, so 0 means the top spot.
     */
    private int resultTickets = -1, resultBest, resultRank = -1, resultJackpot;
    private boolean resultAccepted;

    /**
     * One slot per key bound to each flipper, indexed by leftIndex and rightIndex, so a flipper
     * drops only when all its keys are up.
     */
    private final boolean[] leftHeld = new boolean[3];
    private final boolean[] rightHeld = new boolean[3];

    /**
     * resultBest starts equal to best, so the best shown before any verdict is the one given here.
     */
    public PinballScreen(BlockPos pos, int best, List<ScoreEntry> top, int pot) {
        super(Component.translatable("block.minigamesarcade.pinball_machine"));
        this.pos = pos;
        this.best = best;
        this.resultBest = best;
        this.top = top;
        this.pot = pot;
    }

    /**
     * Runs when the screen opens and again when the window is resized, so every layout field
     * follows the current window size.
     */
    @Override
    protected void init() {
        // scale the table so the full length always fits under the marquee
        scale = Math.max(0.35f, Math.min(1f, (height - 30) / 474f));
        // The scale line above clamps to 0.35..1; for example, a 330 pixel high window gives (330
        // - 30) / 474, about 0.63, and tw and th are the table's pixel size at that scale.
        int tw = Math.round(PinballArt.TABLE_W * scale);
        int th = Math.round(PinballArt.TABLE_H * scale);
        // the dot matrix is a little wider than the table so it reads as
        // a real panel
        dmdW = tw + 12;
        // The display is a quarter as tall as it is wide, but never under 16; a table 139 pixels
        // wide gives dmdW 151 and dmdH 37.
        dmdH = Math.max(16, dmdW / 4);
        // centre of the window, but with the marquee clear of the top rail
        tx = width / 2 - tw / 2;
        // The cabinet top is drawn at ty - dmdH - 14, so keeping ty at least dmdH + 16 leaves that
        // top 2 pixels inside the window even when the table would otherwise centre higher.
        ty = Math.max(dmdH + 16, (height - th + dmdH + 12) / 2);
        // build the neon sprites for this table
        PinballArt.ensure(table);
    }

    // ---- sound + coins --------------------------------------------------

    private void play(SoundEvent sound, float pitch, float volume) {
        // UI sound instances play at the listener rather than at a world position, so the
        // machine's location does not change the volume.
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    private boolean canPlay() {
        // Only the client side gate for the start prompt and requestStart; the server's start
        // reply can still refuse.
        return ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= ArcadeEconomy.PINBALL_COST;
    }

    private static String num(long value) {
        // Formats with grouping separators, so 1500 becomes "1,500" in an English locale.
        return String.format("%,d", value);
    }

    /** Resolves a translation key with its arguments to a plain string. */
    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    // ---- gameplay ---------------------------------------------------------

    private void requestStart() {
        // Requests are ignored while STARTING, PLAY or SUBMITTING, so holding space cannot send a
        // second start for a game already under way.
        if (phase != Phase.IDLE && phase != Phase.DONE) return;
        if (!canPlay()) {
            message = tr("minigamesarcade.coin.need", ArcadeEconomy.PINBALL_COST);
            bad = true;
            play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
            return;
        }
        phase = Phase.STARTING;
        // Timestamp for the 4 second reply timeout checked in update.
        startRequestMs = ArcadeFrame.now();
        message = "";
        play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.6f, 0.5f);
        // The phase stays STARTING until onStarted accepts a matching reply or update times the
        // request out.
        ClientPlayNetworking.send(new PinballNetworking.StartPayload(pos));
    }

    /** Called with the server's reply to a start request. */
    public void onStarted(PinballNetworking.StartedPayload payload) {
        // Drops replies for another machine and late replies, for example one that arrives after
        // the timeout has already reset the phase to IDLE.
        if (!payload.pos().equals(this.pos) || this.phase != Phase.STARTING) return;
        if (!payload.ok()) {
            phase = Phase.IDLE;
            bad = true;
            // A no funds status shows the need coins text; any other refusal shows the invalid
            // text, both with the cost filled in.
            message = tr(payload.status() == PinballNetworking.START_NO_FUNDS
                    ? "minigamesarcade.coin.need" : "minigamesarcade.coin.invalid", ArcadeEconomy.PINBALL_COST);
            play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
            return;
        }
        this.token = payload.token();
        // a fresh table for the new game
        this.table = new PinballTable();
        phase = Phase.PLAY;
        // Makes the first play frame add zero time, because lastNanos is otherwise only updated as
        // frames pass.
        lastNanos = -1L;
        acc = 0f;
        // Clears effects from the previous game; old trails are keyed by balls that the new table
        // no longer holds.
        floaters.clear();
        sparks.clear();
        trails.clear();
        callouts.clear();
        callout = null;
        // Resets the result sentinels so the attract and overlay displays do not show the last
        // game's tickets, rank or jackpot.
        resultTickets = -1;
        resultRank = -1;
        resultJackpot = 0;
        // a little fanfare and the first ball callout
        callout(2, tr("minigamesarcade.pinball.ball", 1), "PULL THE PLUNGER", 1800, 1, AMBER);
        // Four rising notes played in the same frame, so they sound together as a chord.
        for (float p : new float[]{1f, 1.26f, 1.5f, 2f}) play(SoundEvents.NOTE_BLOCK_BIT.value(), p, 0.35f);
        play(SoundEvents.CREEPER_PRIMED, 1.4f, 0.25f);
    }

    private void submit() {
        // Only a running game submits, so the game over check in update and the close hook in
        // removed cannot send twice.
        if (phase != Phase.PLAY) return;
        phase = Phase.SUBMITTING;
        resultScore = table.score;
        // the score travels as an int, clamped
        int wire = (int) Math.min(Integer.MAX_VALUE, table.score);
        // Jackpot count and the table's flags travel alongside the score for the server to judge.
        ClientPlayNetworking.send(new PinballNetworking.SubmitPayload(
                this.pos, this.token, wire, table.jackpots, table.flags()));
        // The spent token is cleared so removed() no longer sees a pending game.
        this.token = 0L;
    }

    /** Called with the server's verdict on a submitted game. */
    public void onResult(PinballNetworking.ResultPayload payload) {
        // There is no phase check, so any result for this machine moves the screen to DONE and
        // overwrites the stored result fields.
        if (!payload.pos().equals(this.pos)) return;
        phase = Phase.DONE;
        resultAccepted = payload.accepted();
        resultTickets = payload.tickets();
        resultBest = payload.best();
        resultRank = payload.rank();
        resultJackpot = payload.jackpot();
        // The leaderboard is replaced even on a rejection, before the early return.
        top = payload.top();
        if (!resultAccepted) {
            message = tr("minigamesarcade.pinball.rejected");
            bad = true;
            return;
        }
        // Picks the message form with the jackpot amount only when the payload reports one above
        // zero.
        message = resultJackpot > 0
                ? tr("minigamesarcade.pinball.result_jackpot", num(resultScore), resultTickets, resultJackpot)
                : tr("minigamesarcade.pinball.result", num(resultScore), resultTickets);
        bad = false;
        if (resultTickets > 0) {
            for (float p : new float[]{1f, 1.26f, 1.5f, 2f, 2f}) play(SoundEvents.NOTE_BLOCK_PLING.value(), p, 0.4f);
        }
        // A first place finish or any jackpot starts a 2.5 second cabinet light show through
        // showAt.
        if (resultRank == 0 || resultJackpot > 0) {
            play(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1f, 0.6f);
            showAt = ArcadeFrame.now() + 2500;
        }
    }

    /**
     * Runs when the screen closes. super.removed runs only after any pending score has been sent.
     */
    @Override
    public void removed() {
        // closing mid game still submits the score
        if (phase == Phase.PLAY && token != 0L) submit();
        super.removed();
    }

    // ---- input ------------------------------------------------------------

    private static int leftIndex(int key) {
        // Maps a raw key code to its slot in leftHeld, or -1 when the key does not work the left
        // flipper.
        return switch (key) {
            case 65 -> 0;  // A
            case 263 -> 1; // left arrow
            case 340 -> 2; // left shift
            default -> -1;
        };
    }

    /**
     * Same scheme as leftIndex for the right flipper and rightHeld.
     */
    private static int rightIndex(int key) {
        return switch (key) {
            case 68 -> 0;  // D
            case 262 -> 1; // right arrow
            case 344 -> 2; // right shift
            default -> -1;
        };
    }

    /**
     * True while any of the three bound keys for one flipper is still down.
     */
    private static boolean any(boolean[] keys) {
        return keys[0] || keys[1] || keys[2];
    }

    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        int key = keyEvent.key();
        // Escape is checked before anything else, so it closes the screen in every phase,
        // including mid game.
        if (key == 256) { // escape
            onClose();
            return true;
        }
        int li = leftIndex(key);
        int ri = rightIndex(key);
        // During play every key is consumed, including unbound ones, so none of them reach the
        // default screen key handling.
        if (phase == Phase.PLAY) {
            if (li >= 0) {
                // Marks this key's slot and raises the flipper; the table decides the swing
                // itself.
                leftHeld[li] = true;
                table.setFlipper(true, true);
                return true;
            }
            if (ri >= 0) {
                rightHeld[ri] = true;
                table.setFlipper(false, true);
                return true;
            }
            if (key == 32) { // space
                // The plunger stays pulled while space is held; keyReleased lets it go.
                table.setPlunger(true);
                return true;
            }
            if (key == 87 || key == 265) { // W or up arrow
                // Every press of W or up asks the table for one nudge; the tilt meter on the left
                // panel reads the table's response.
                table.nudge();
                return true;
            }
            return true;
        }
        // Outside play these keys start a game; requestStart itself rejects the request unless the
        // phase is IDLE or DONE.
        if (key == 32 || key == 257 || key == 335) { // space, enter, keypad enter
            requestStart();
            return true;
        }
        return super.keyPressed(keyEvent);
    }

    /**
     * Releases are handled in every phase, so a key let go after the game ended still clears its
     * slot.
     */
    @Override
    public boolean keyReleased(KeyEvent keyEvent) {
        int key = keyEvent.key();
        int li = leftIndex(key);
        int ri = rightIndex(key);
        if (li >= 0) {
            leftHeld[li] = false;
            // The flipper stays raised while any other bound key is down; holding A and left
            // shift, then releasing A, leaves slot 2 true and the flipper up.
            table.setFlipper(true, any(leftHeld));
            return true;
        }
        if (ri >= 0) {
            rightHeld[ri] = false;
            table.setFlipper(false, any(rightHeld));
            return true;
        }
        if (key == 32) { // space
            // Letting go of space releases the plunger, and the table produces the shot from its
            // pull.
            table.setPlunger(false);
            return true;
        }
        return super.keyReleased(keyEvent);
    }

    // ---- per frame: run the physics ----------------------------------------

    private void update(long nowMs) {
        // Called once per render frame from extractRenderState, so the physics runs at the frame
        // rate's pace in whole steps.
        long now = System.nanoTime();
        // a lost reply must never strand the screen
        if (phase == Phase.STARTING && nowMs - startRequestMs > 4000) {
            // After 4 seconds in STARTING without a reply the screen returns to IDLE with a
            // warning, and onStarted then ignores the late reply.
            phase = Phase.IDLE;
            message = tr("minigamesarcade.coin.no_response");
            bad = true;
        }
        if (phase == Phase.PLAY) {
            // Frame time is capped at 0.05 s, so after a long stall the game slows down instead of
            // running hundreds of catch-up steps; the first play frame adds nothing.
            float frame = lastNanos < 0 ? 0f : Math.min(0.05f, (now - lastNanos) / 1_000_000_000f);
            acc += frame;
            // fixed 1/720 s physics steps
            int steps = (int) (acc / PinballTable.STEP);
            if (steps > 0) {
                acc -= steps * PinballTable.STEP;
                // Hands the table the time of the whole steps only, so the remainder stays behind
                // for the next frame.
                table.advance(steps * PinballTable.STEP);
            }
            // Runs after advance so the events raised by this frame's steps get their sounds and
            // effects on the same frame.
            handleEvents(nowMs);
            // submit moves the phase to SUBMITTING, so this fires once per game.
            if (table.gameOver) submit();
        }
        // Updated in every phase; onStarted resets it to -1 so idle time before a game is never
        // counted.
        lastNanos = now;
    }

    // ---- the juice ----------------------------------------------------------

    private void floater(float x, float y, String text, int color, float scale) {
        // Stamps the floater with the frame clock; drawTable ages it from that stamp.
        floaters.add(new Floater(x, y, text, color, ArcadeFrame.now(), scale));
        // Keeps at most 24, removing the oldest from the front.
        if (floaters.size() > 24) floaters.remove(0);
    }

    /**
     * Each spark gets a random direction, a speed of 0.4 to 1.2 times the given speed, and a life
     * of 350 to 650 ms; speed 90 gives 36 to 108 pixels per second. Beyond 200 sparks, the oldest
     * are removed.
     */
    private void sparks(float x, float y, int count, int color, float speed) {
        long nowMs = ArcadeFrame.now();
        for (int i = 0; i < count; i++) {
            double angle = Math.random() * Math.PI * 2;
            float power = speed * (0.4f + (float) Math.random() * 0.8f);
            sparks.add(new Spark(x, y,
                    (float) Math.cos(angle) * power, (float) Math.sin(angle) * power,
                    color, nowMs, 350 + (long) (Math.random() * 300)));
        }
        while (sparks.size() > 200) sparks.remove(0);
    }

    /**
     * A new shake replaces a running one only if its magnitude is at least what the running one
     * has decayed to.
     */
    private void shake(long nowMs, long ms, float mag) {
        // the biggest recent hit wins the slot
        if (nowMs - shakeAt < shakeMs) {
            // Linear decay; a 3.0 shake over 320 ms that is 160 ms old counts as 1.5, so a new 1.0
            // shake is ignored while a 2.0 shake takes over and restarts the timer.
            float decay = shakeMag * (1f - (nowMs - shakeAt) / (float) shakeMs);
            if (mag < decay) return;
        }
        shakeAt = nowMs;
        // Duration is kept at 1 ms or more because it is used as a divisor.
        shakeMs = Math.max(1, ms);
        shakeMag = mag;
    }

    /**
     * The show end only moves later, never earlier, while the flash restarts now and takes the new
     * colour.
     */
    private void showLight(long nowMs, long ms, int flashColor) {
        showAt = Math.max(showAt, nowMs + ms);
        flashAt = nowMs;
        this.flashColor = flashColor;
    }

    private void callout(int style, String title, String sub, long ms, int priority, int tint) {
        // The frame clock is used to judge whether the current callout has outlasted its duration.
        Callout c = new Callout(style, title, sub, ms, priority, tint);
        long nowMs = ArcadeFrame.now();
        // a bigger hit interrupts, a smaller one queues behind
        if (callout == null || priority > callout.priority() || nowMs - calloutAt > callout.ms()) {
            // Takes over when nothing is showing, when the new priority is higher, or when the
            // current callout is past its time. ORBIT at priority 0 during a 2.6 s MULTIBALL at
            // priority 6 waits in line, while JACKPOT at 7 cuts in at once and the interrupted
            // callout is discarded rather than queued.
            callout = c;
            calloutAt = nowMs;
        } else if (callouts.size() < 4) {
            // Queued callouts play in arrival order regardless of priority.
            callouts.addLast(c);
        }
    }

    /**
     * Turns every event the table queued since the last call into feedback, then empties the
     * queue.
     */
    private void handleEvents(long nowMs) {
        // A local copy of the field is used for the whole pass over the events.
        PinballTable table = this.table;
        for (PinballTable.Event event : table.events) {
            // Most branches show this signed and grouped value, for example "+1,500".
            String plus = "+" + num(event.value());
            switch (event.type()) {
                case BUMPER -> {
                    // A hit within 700 ms of the last adds one to the chain, up to 14; a slower
                    // hit restarts it at 0.
                    bumperChain = nowMs - lastBumperAt < 700 ? Math.min(bumperChain + 1, 14) : 0;
                    lastBumperAt = nowMs;
                    // During frenzy bumpers also get an explosion sound, red sparks and a stronger
                    // shake instead of the plain one.
                    boolean creeper = table.frenzy();
                    // stacked kicks so a hot bumper chain reads
                    play(SoundEvents.NOTE_BLOCK_SNARE.value(), 1.3f + (float) Math.random() * 0.2f, 0.35f);
                    // Chain 0 plays at pitch 1.2 and chain 10 at 1.8; chain 14 would give 2.04, so
                    // it is held at 2.
                    play(SoundEvents.NOTE_BLOCK_PLING.value(),
                            Math.min(2f, 1.2f + bumperChain * 0.06f), 0.22f);
                    if (creeper) {
                        play(SoundEvents.GENERIC_EXPLODE.value(), 1.6f + (float) Math.random() * 0.3f, 0.18f);
                        sparks(event.x(), event.y(), 14, 0xFFFF5A3A, 130);
                        shake(nowMs, 160, 2.2f);
                    } else shake(nowMs, 90, 1f);
                    sparks(event.x(), event.y(), 10, 0xFF7CFF5A, 90);
                    sparks(event.x(), event.y(), 4, 0xFFFFFFFF, 130);
                    floater(event.x(), event.y() - 16, plus, creeper ? 0xFFFF7043 : 0xFF7CFF5A, 0.75f);
                }
                case SLING -> {
                    play(SoundEvents.NOTE_BLOCK_HAT.value(), 1.2f, 0.4f);
                    play(SoundEvents.SLIME_SQUISH_SMALL, 1.4f, 0.25f);
                    sparks(event.x(), event.y(), 6, 0xFFFF4F9A, 80);
                }
                case FLIP -> {
                    play(SoundEvents.PISTON_EXTEND, 1.9f, 0.13f);
                    play(SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 1.4f, 0.12f);
                }
                case LANE -> {
                    // Pitch rises with the lane's x; an event at x 73 plays at 1 + 14 / 84 * 0.6 =
                    // 1.1, and one at x 129 at 1.5.
                    play(SoundEvents.NOTE_BLOCK_BIT.value(), 1.0f + (event.x() - 59f) / 84f * 0.6f, 0.4f);
                    sparks(event.x(), event.y(), 8, 0xFFFF5252, 60);
                    floater(event.x(), event.y() + 14, plus, 0xFFFF5252, 0.7f);
                }
                case LANES_DONE -> {
                    play(SoundEvents.GENERIC_EXPLODE.value(), 1.3f, 0.35f);
                    // Uses the explosion callout style at priority 3, with sparks from a fixed
                    // point near the top lanes rather than the event position.
                    callout(4, "TNT!", tr("minigamesarcade.pinball.tnt", table.bonusX), 1700, 3, 0xFFFF6A3A);
                    sparks(101, 49, 40, 0xFFFF7043, 160);
                    shake(nowMs, 320, 3f);
                    showLight(nowMs, 700, 0xFFFF5A3A);
                }
                case DROP -> {
                    play(SoundEvents.STONE_BREAK, 1.2f, 0.5f);
                    // Pitch rises across the targets; an event at x 75 plays at 1.0 and one at x
                    // 126 at 1.5.
                    play(SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 1.0f + (event.x() - 75f) / 51f * 0.5f, 0.35f);
                    sparks(event.x(), event.y(), 12, 0xFF4DD0E1, 70);
                    floater(event.x(), event.y() + 12, plus, 0xFF4DD0E1, 0.7f);
                }
                case BANK -> {
                    play(SoundEvents.PLAYER_LEVELUP, 1.6f, 0.4f);
                    // Mode wipe callout at priority 2, with the awarded value as its second line.
                    callout(2, "ORES MINED!", plus, 1400, 2, 0xFF7FF3FF);
                    sparks(101, 230, 30, 0xFF80DEEA, 120);
                    shake(nowMs, 200, 2f);
                }
                case SPIN -> {
                    // SPIN can arrive many times per frame while the spinner turns, so only one
                    // tick sound is played per 45 ms.
                    if (nowMs - lastSpinTick > 45) {
                        lastSpinTick = nowMs;
                        play(SoundEvents.NOTE_BLOCK_HAT.value(), 1.9f, 0.22f);
                    }
                }
                case ORBIT -> {
                    play(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.2f, 0.35f);
                    play(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.6f, 0.3f);
                    floater(event.x(), event.y(), plus, 0xFF3EF0FF, 0.8f);
                    // Priority 0 means it never interrupts and waits in line behind anything
                    // showing.
                    callout(3, "ORBIT", plus, 1000, 0, AMBER);
                }
                case RAMP -> {
                    play(SoundEvents.CHAIN_PLACE, 1.2f, 0.5f);
                    for (float p : new float[]{1f, 1.26f, 1.5f})
                        play(SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), p, 0.3f);
                    floater(event.x(), event.y(), plus, 0xFFFFCC80, 0.8f);
                    callout(3, "MINECART RAMP", plus, 1100, 0, AMBER);
                }
                case PORTAL -> {
                    play(SoundEvents.ENDERMAN_TELEPORT, 0.7f, 0.35f);
                    sparks(event.x(), event.y(), 18, 0xFFB04DFF, 80);
                    floater(event.x(), event.y(), plus, 0xFFD58CFF, 0.8f);
                    // Portal swirl style at priority 0, with purple sparks at the event position.
                    callout(5, "NETHER PORTAL", plus, 1200, 0, 0xFFD58CFF);
                }
                case LOCK_LIT -> {
                    play(SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.2f, 0.45f);
                    // Priority 3 lets it interrupt lower priority callouts.
                    callout(5, "LOCK IS LIT", "SHOOT THE PORTAL", 1800, 3, 0xFFD58CFF);
                }
                case LOCK -> {
                    play(SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 1.0f, 0.5f);
                    play(SoundEvents.ENDERMAN_TELEPORT, 0.6f, 0.35f);
                    // The second line appears only while exactly one ball is locked; otherwise it
                    // is empty and the title is laid out alone.
                    callout(5, "BALL " + table.locked + " LOCKED",
                            table.locked == 1 ? "LOCK 1 MORE" : "", 1900, 4, 0xFFD58CFF);
                    sparks(event.x(), event.y(), 30, 0xFFB04DFF, 120);
                    shake(nowMs, 250, 2.5f);
                }
                case MULTIBALL -> {
                    play(SoundEvents.BEACON_ACTIVATE, 1.2f, 0.6f);
                    for (float p : new float[]{1f, 1.26f, 1.5f, 1.68f, 2f})
                        play(SoundEvents.NOTE_BLOCK_CHIME.value(), p, 0.4f);
                    // Priority 6 lets it cut in over most callouts, and it starts a 2.2 second
                    // light show in purple.
                    callout(5, "MULTIBALL!", "SHOOT PORTAL + RAMP", 2600, 6, 0xFFFFD54F);
                    shake(nowMs, 450, 4.5f);
                    showLight(nowMs, 2200, 0xFFB04DFF);
                }
                // Shows the table's current jackpot value in its second line rather than the
                // event's value.
                case MULTIBALL_END -> callout(2, "MULTIBALL OVER", "JACKPOT " + num(table.jackpotValue),
                        1500, 2, AMBER);
                case JACKPOT -> {
                    play(SoundEvents.ENDER_DRAGON_GROWL, 1.3f, 0.3f);
                    play(SoundEvents.PLAYER_LEVELUP, 1.0f, 0.5f);
                    play(SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 1.0f, 0.5f);
                    // Style 6 counts the number in its second line up from zero, which is why the
                    // value goes there grouped.
                    callout(6, "JACKPOT", num(event.value()), 2400, 7, 0xFFFFD54F);
                    floater(event.x(), event.y() - 10, plus, 0xFFFFD54F, 1.2f);
                    sparks(event.x(), event.y(), 70, 0xFFFFD54F, 190);
                    sparks(event.x(), event.y(), 30, 0xFFB04DFF, 140);
                    shake(nowMs, 650, 6f);
                    showLight(nowMs, 1800, 0xFFFFD54F);
                }
                case SUPER_LIT -> {
                    play(SoundEvents.BEACON_POWER_SELECT, 1.0f, 0.6f);
                    callout(0, "SUPER JACKPOT", "IS LIT: PORTAL!", 2000, 6, 0xFFFFD54F);
                }
                case SUPER_JACKPOT -> {
                    play(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 0.7f);
                    play(SoundEvents.ENDER_DRAGON_GROWL, 0.9f, 0.35f);
                    play(SoundEvents.FIREWORK_ROCKET_TWINKLE, 1.0f, 0.6f);
                    // Priority 9 is enough to take the display over from the end of ball bonus
                    // count in composeDmd.
                    callout(6, "SUPER JACKPOT", num(event.value()), 3200, 9, 0xFFFFE082);
                    floater(event.x(), event.y() - 10, plus, 0xFFFFD54F, 1.5f);
                    sparks(event.x(), event.y(), 120, 0xFFFFD54F, 230);
                    sparks(101, 200, 60, 0xFFFFFFFF, 200);
                    shake(nowMs, 900, 8f);
                    showLight(nowMs, 3000, 0xFFFFFFFF);
                }
                case FRENZY_LIT -> {
                    play(SoundEvents.CREEPER_PRIMED, 1.0f, 0.4f);
                    callout(0, "FRENZY IS LIT", "SHOOT RIGHT ORBIT", 1900, 4, 0xFF9CFF7A);
                }
                case FRENZY -> {
                    play(SoundEvents.CREEPER_PRIMED, 0.8f, 0.6f);
                    play(SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.45f);
                    // Explosion style at priority 6; the display tints green for as long as the
                    // table reports frenzy.
                    callout(4, "CREEPER FRENZY", "2X SCORING!", 2400, 6, 0xFF9CFF7A);
                    sparks(event.x(), event.y(), 50, 0xFF7CFF5A, 180);
                    shake(nowMs, 600, 5f);
                    showLight(nowMs, 1600, 0xFF7CFF5A);
                }
                case FRENZY_END -> callout(2, "FRENZY TOTAL", num(event.value()),
                        1800, 3, 0xFF9CFF7A);
                case EXTRA_LIT -> {
                    play(SoundEvents.NOTE_BLOCK_PLING.value(), 1.5f, 0.5f);
                    callout(0, "EXTRA BALL LIT", "SHOOT MINECART RAMP", 1900, 4, AMBER);
                }
                case EXTRA_BALL -> {
                    play(SoundEvents.TOTEM_USE, 1.2f, 0.4f);
                    // Bonus pop style with an empty second line, so the title is drawn alone.
                    callout(1, "EXTRA BALL", "", 2200, 7, 0xFFFFE0B0);
                    shake(nowMs, 400, 4f);
                    showLight(nowMs, 1500, 0xFFFFFFFF);
                }
                case SHOOT_AGAIN -> {
                    callout(0, "SHOOT AGAIN", "SAME PLAYER", 2000, 5, AMBER);
                    play(SoundEvents.NOTE_BLOCK_BELL.value(), 1.5f, 0.5f);
                }
                case BEACON -> {
                    play(SoundEvents.BEACON_ACTIVATE, 1.6f, 0.5f);
                    callout(1, "BEACON LIT", plus, 1700, 4, 0xFF7FF3FF);
                    showLight(nowMs, 900, 0xFF7FF3FF);
                }
                case COMBO -> {
                    // The chime climbs 0.15 per combo step, held at 2; the callout shows one more
                    // than table.combo.
                    play(SoundEvents.NOTE_BLOCK_CHIME.value(), Math.min(2f, 1f + table.combo * 0.15f), 0.45f);
                    callout(3, "COMBO X" + (table.combo + 1), plus, 1100, 2, AMBER);
                    // The rainbow colour is sampled now and stored, so the floater keeps this
                    // colour for its whole life.
                    floater(event.x(), event.y(), "COMBO", ArcadeFrame.rainbow(nowMs, 0f), 0.9f);
                }
                case INLANE -> play(SoundEvents.NOTE_BLOCK_HARP.value(), 1.6f, 0.25f);
                case OUTLANE -> {
                    play(SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.8f, 0.4f);
                    floater(event.x(), event.y() - 10, plus, 0xFFFFB74D, 0.7f);
                }
                case DRAIN -> {
                    play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.6f);
                    play(SoundEvents.LAVA_POP, 0.8f, 0.6f);
                    play(SoundEvents.LAVA_EXTINGUISH, 1.2f, 0.25f);
                    // Sparks rise from a fixed height inside the lava strip that drawTable paints
                    // at the bottom of the field.
                    sparks(event.x(), 401, 20, 0xFFFFB03A, 90);
                }
                case SAVED -> {
                    callout(2, "BALL SAVED", "", 1300, 4, 0xFF9CFF7A);
                    play(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.5f, 0.4f);
                }
                case TILT_WARN -> {
                    // Priority 8 with a red field flash of its own, but no cabinet light show.
                    callout(0, "DANGER", "ONE MORE = TILT", 1500, 8, 0xFFFF7A3A);
                    play(SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 1.2f, 0.5f);
                    flashAt = nowMs;
                    flashColor = 0xFFFF3A2A;
                }
                case TILT -> {
                    // Priority 10, the highest used, so nothing can interrupt it for its 3
                    // seconds.
                    callout(0, "TILT", "", 3000, 10, 0xFFFF4A2A);
                    play(SoundEvents.ANVIL_LAND, 0.6f, 0.4f);
                    shake(nowMs, 500, 5f);
                }
                case BONUS_LINE -> {
                    // The event value is an index into table.bonusLines; kind 7 is the total line
                    // and gets the level up sound, while the other lines step 0.08 higher in pitch
                    // per index.
                    long[] line = table.bonusLines.get((int) event.value());
                    boolean total = line[0] == 7;
                    play(total ? SoundEvents.PLAYER_LEVELUP : SoundEvents.NOTE_BLOCK_BIT.value(),
                            total ? 1.3f : 1f + 0.08f * event.value(), 0.35f);
                }
                case BALL_END -> play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5f, 0.4f);
                case GAME_OVER -> {
                    // Priority 10 and 4 seconds long, showing the final score as its second line.
                    callout(0, tr("minigamesarcade.pinball.game_over"), num(event.value()),
                            4000, 10, AMBER);
                    play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5f, 0.6f);
                }
                // A stronger plunge plays higher; a value of 100 gives pitch 1.7.
                case PLUNGE -> play(SoundEvents.PISTON_CONTRACT, 1.2f + event.value() / 200f, 0.35f);
                case SKILL -> {
                    callout(1, tr("minigamesarcade.pinball.skill"), plus, 1800, 6, 0xFF9CFF7A);
                    play(SoundEvents.NOTE_BLOCK_BELL.value(), 2f, 0.5f);
                    play(SoundEvents.NOTE_BLOCK_BELL.value(), 1.5f, 0.4f);
                    sparks(event.x(), event.y(), 30, 0xFF39FF6A, 140);
                    shake(nowMs, 250, 2.5f);
                    showLight(nowMs, 800, 0xFF7CFF5A);
                }
                case HIT -> play(SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 1.6f, 0.15f);
                case NUDGE -> {
                    play(SoundEvents.WOOD_HIT, 0.6f, 0.4f);
                    shake(nowMs, 140, 2f);
                }
                // Priority 5 with the ball number filled into the translated title.
                case NEW_BALL -> callout(2, tr("minigamesarcade.pinball.ball", event.value()),
                        "PULL THE PLUNGER", 1800, 5, AMBER);
                case TRANSIT_OUT -> {
                    // A value of 1 gets the purple ender effect; any other value gets a chain
                    // sound only.
                    if (event.value() == 1) {
                        play(SoundEvents.ENDERMAN_TELEPORT, 1.3f, 0.25f);
                        sparks(event.x(), event.y(), 12, 0xFFD58CFF, 60);
                    } else {
                        play(SoundEvents.CHAIN_PLACE, 0.8f, 0.3f);
                    }
                }
            }
        }
        // Cleared after the loop so each event is handled once.
        table.events.clear();
    }

    // ---- dot matrix display ---------------------------------------------------
    // a 128x32 screen showing: score + ball strip + status line when
    // in game, callouts as they pop, and a marquee that cycles the title /
    // coins / high score / top scores / jackpot when idle

    /** Creeper face: 8 by 8, dark pixels drawn by blank cells. */
    private static final String[] CREEPER_FACE = {
            "aaaaaaaa", "aaaaaaaa", "a..aa..a", "a..aa..a",
            "aaa..aaa", "aa....aa", "aa....aa", "aa.aa.aa"
    };
    private static final String[] BALL_ICON = {
            ".9.", "9f9", ".9."
    };

    /** a creeper face on the dot grid */
    private void dmdCreeper(PinballDmd dmd, int x, int y, int scale, int shade) {
        // The scale multiplies the 8 by 8 face, so scale 2 covers 16 by 16 dots; the shade goes
        // through to dmd.sprite unchanged.
        dmd.sprite(CREEPER_FACE, x, y, scale, shade);
    }

    /**
     * Chooses what the display shows this frame in order: the attract pages when not playing, then
     * the bonus count, then a callout, then the score layout.
     */
    private void composeDmd(long nowMs) {
        PinballDmd dmd = PinballScreen.DMD;
        dmd.clear();
        int w = PinballDmd.W;
        int h = PinballDmd.H;
        // the current callout plays, then the next one in line
        if (callout != null && nowMs - calloutAt >= callout.ms()) {
            // An expired callout gives way to the next queued one, or to null when the queue is
            // empty; at most one advance happens per frame.
            callout = callouts.pollFirst();
            calloutAt = nowMs;
        }
        // SUBMITTING counts as playing, so the game over callout and bonus count stay up until the
        // verdict arrives.
        boolean playing = phase == Phase.PLAY || phase == Phase.SUBMITTING;
        if (!playing) {
            // Leaving play drops the current and queued callouts so they cannot resurface in the
            // next game.
            callout = null;
            callouts.clear();
            composeAttract(dmd, nowMs, w, h);
            return;
        }
        PinballTable table = this.table;
        // the end of ball bonus count takes the display unless a top callout runs
        if (table.bonusCounting && table.bonusShown > 0
                && (callout == null || callout.priority() < 9)) {
            // The bonus count takes the display unless the current callout has priority 9 or
            // above, which means SUPER_JACKPOT, TILT or GAME_OVER.
            composeBonus(dmd, table, w);
            return;
        }
        if (callout != null) {
            // Age since the callout started drives its animation.
            composeCallout(dmd, callout, nowMs - calloutAt, nowMs, w, h);
            return;
        }
        // ---- in play: score up top, ball strip below
        if (table.score != lastScored) {
            // Detects a change in score so the digits can flash brighter for 90 ms.
            lastScored = table.score;
            scoreBumpAt = nowMs;
        }
        String score = num(table.score);
        int scorePx = PinballDmd.width(score, true, 2);
        int scoreShade = nowMs - scoreBumpAt < 90 ? 15 : 13;
        // Draws at double size when that fits within four dots of the width, otherwise single size
        // lower down, so long scores shrink instead of being clipped.
        if (scorePx <= w - 4) {
            dmd.center(score, w / 2, 1, true, 2, scoreShade);
        } else {
            // big score runs on past 2x, shrink rather than clip
            dmd.center(score, w / 2, 4, true, 1, scoreShade);
        }
        // Divider between the score and the lower two lines.
        dmd.rect(0, 17, w, 1, 3);
        // ball + multiplier line
        dmd.text(tr("minigamesarcade.pinball.ball", table.ball), 1, 20, false, 1, 9);
        String mult = table.bonusX + "X";
        // The multiplier is right aligned by measuring its width first.
        dmd.text(mult, w - PinballDmd.width(mult, false, 1) - 1, 20, false, 1, 9);
        // status line: the most urgent mode or lit shot, else the creeper meter
        boolean blink = (nowMs / 250) % 2 == 0;
        // The first matching condition wins: tilt, frenzy countdown, super jackpot, multiball,
        // skill shot, lock, frenzy lit, extra ball, then the creeper meter. Blinking texts swap
        // every 250 ms, and the frenzy countdown rounds up, so 4.2 seconds left shows 5.
        String status;
        if (table.tilted) status = blink ? "TILT" : "";
        else if (table.frenzy()) status = "FRENZY " + (int) Math.ceil(table.frenzyUntil - table.time);
        else if (table.superLit()) status = blink ? "SUPER JACKPOT" : "SHOOT PORTAL";
        else if (table.multiball()) status = blink ? "MULTIBALL" : "JP " + num(table.jackpotValue);
        else if (table.waitingPlunge || table.skillUntil > table.time) status = "SKILL SHOT";
        else if (table.lockLit > table.locked) status = blink ? "LOCK IS LIT" : "";
        else if (table.frenzyLit) status = blink ? "FRENZY IS LIT" : "";
        else if (table.extraLit) status = blink ? "EXTRA BALL LIT" : "";
        else status = "CREEPERS " + table.creeperHits + "/" + table.frenzyNeed;
        dmd.center(status, w / 2, 20, false, 1, 12);
        // locked balls on the left as tiny icons, extras on the right
        for (int i = 0; i < table.locked; i++) dmd.sprite(BALL_ICON, 1 + i * 5, 28, 1, 0);
        // At most three extra ball icons are drawn, stacked leftwards from the right edge.
        for (int i = 0; i < Math.min(3, table.extraBalls); i++) {
            dmd.sprite(BALL_ICON, w - 4 - i * 5, 28, 1, 0);
        }
        // the ball saver blinks a frame while it is active
        if (table.saveUntil > table.time && blink) {
            // The border flashes with the same 250 ms blink while the ball saver is running.
            dmd.frame(0, 0, w, h, 6);
        }
    }

    /**
     * Five pages of 3 seconds each, so the marquee repeats every 15 seconds.
     */
    private void composeAttract(PinballDmd dmd, long nowMs, int w, int h) {
        // idle marquee: cycle a few pages with a little slide between them
        long period = 3000;
        int pages = 5;
        int page = (int) ((nowMs / period) % pages);
        long within = nowMs % period;
        // Quadratic ease over the first 300 ms of a page; on a 128 dot display, 150 ms in gives
        // 128 * 0.5 * 0.5 = 32 dots of offset, and from 300 ms the text is centred.
        int slide = within < 300
                ? (int) (w * (1f - within / 300f) * (1f - within / 300f)) : 0;
        // After a scoring game, the result replaces the even pages 0, 2 and 4, leaving the coin
        // page and the leaderboard page.
        if (phase == Phase.DONE && resultScore > 0) {
            // the result takes every other page
            if (page % 2 == 0) {
                dmd.center(tr("minigamesarcade.pinball.game_over"), w / 2 + slide, 1, true, 1,
                        (nowMs / 300) % 2 == 0 ? 15 : 10);
                dmd.fit(num(resultScore), w / 2 + slide, 10, w - 4, 14);
                // The ticket line waits for the verdict, since resultTickets stays -1 until then.
                if (resultTickets >= 0) {
                    dmd.center(resultTickets + " TICKETS"
                            + (resultJackpot > 0 ? " + JACKPOT" : ""), w / 2 + slide, 26, false, 1, 10);
                }
                return;
            }
        }
        switch (page) {
            case 0 -> {
                // big drifting creepers and the title
                int bob = (int) Math.round(Math.sin(nowMs / 300.0) * 1.5);
                // The two faces bob in opposite directions and swap shades every 400 ms.
                dmdCreeper(dmd, 3, 6 + bob, 2, (nowMs / 400) % 2 == 0 ? 3 : 0);
                dmdCreeper(dmd, w - 19, 6 - bob, 2, (nowMs / 400) % 2 == 0 ? 0 : 3);
                dmd.center("CREEPER", w / 2 + slide, 3, true, 1, 15);
                dmd.center("PINBALL", w / 2 - slide, 13, true, 1, 12);
                dmd.center("MULTIBALL - FRENZY", w / 2, 25, false, 1, 6);
            }
            case 1 -> {
                String coins = tr(ClientArcadeState.freePlay()
                        ? "minigamesarcade.pinball.dmd_free" : "minigamesarcade.pinball.dmd_insert");
                dmd.fit(coins, w / 2 + slide, 3, w - 4, (nowMs / 400) % 2 == 0 ? 15 : 9);
                dmd.center("PRESS SPACE", w / 2, 19, false, 1, 12);
                dmd.center(tr("minigamesarcade.pinball.per_token", PinballTable.BALLS), w / 2, 26, false, 1, 7);
            }
            case 2 -> {
                dmd.center(tr("minigamesarcade.pinball.dmd_high"), w / 2 + slide, 2, true, 1, 13);
                // Shows whichever is higher of the best given at open and the best in the last
                // verdict.
                dmd.fit(num(Math.max(best, resultBest)), w / 2 + slide, 12, w - 4, 15);
            }
            case 3 -> {
                dmd.center(tr("minigamesarcade.pinball.top5"), w / 2, 0, false, 1, 15);
                int y = 6;
                // Up to four rows fit below the header, with names cut to 10 characters.
                for (int i = 0; i < Math.min(4, top.size()); i++) {
                    ScoreEntry e = top.get(i);
                    String name = e.name().length() > 10 ? e.name().substring(0, 10) : e.name();
                    dmd.text((i + 1) + " " + name, 2 + slide, y, false, 1, i == 0 ? 15 : 10);
                    String score = num(e.score());
                    dmd.text(score, w - 2 - PinballDmd.width(score, false, 1) + slide, y,
                            false, 1, i == 0 ? 15 : 10);
                    y += 6;
                }
                if (top.isEmpty()) dmd.center("BE THE FIRST", w / 2, 14, true, 1, 12);
            }
            default -> {
                // jackpot page: a creeper swells and explodes beside the pot
                long cycles = nowMs % 1500;
                // In each 1.5 second cycle the face is scale 2 until 900 ms and scale 3 until 1000
                // ms, then bursts; from 500 ms it flickers in even hundreds.
                int explode = cycles < 900 ? 2 : 3;
                int ex = w / 2 - 4 * explode;
                if (cycles < 1000) {
                    dmdCreeper(dmd, ex, 16 - 4 * explode, explode,
                            cycles / 100 % 2 == 0 && cycles > 500 ? 5 : 0);
                } else {
                    // The burst radius grows one dot per 18 ms to 27, while the dot shade falls
                    // from 15 to 6.
                    int r = (int) ((cycles - 1000) / 18);
                    for (int i = 0; i < 24; i++) {
                        double a = i * Math.PI / 12.0;
                        dmd.dot(w / 2 + (int) (Math.cos(a) * r),
                                16 + (int) (Math.sin(a) * r * 0.6), 15 - r / 3);
                    }
                    dmd.center("BOOM!", w / 2, 12, true, 1, 15);
                }
                dmd.text("JACKPOT", 1, 1, false, 1, 8);
                // Zero or less shows a dash.
                dmd.text(pot > 0 ? num(pot) : "-", 1, 7, false, 1, 8);
            }
        }
    }

    /** end of ball bonus rolling up on the dot matrix. */
    private void composeBonus(PinballDmd dmd, PinballTable table, int w) {
        // Called only while bonusShown is above zero, so shown - 1 indexes the line most recently
        // counted.
        dmd.center("BONUS", w / 2, 0, false, 1, 12);
        // Clamped to the list size, so the last line stays up if the count runs past the end.
        int shown = Math.min(table.bonusShown, table.bonusLines.size());
        long[] line = table.bonusLines.get(shown - 1);
        int kind = (int) line[0];
        // Kinds 0 to 5 name the counted items, 6 shows the multiplier held at index 1, and any
        // other kind is labelled as the total.
        String label = switch (kind) {
            case 0 -> "CREEPERS";
            case 1 -> "ORES";
            case 2 -> "RAMPS";
            case 3 -> "ORBITS";
            case 4 -> "SPINNER";
            case 5 -> "TNT LANES";
            case 6 -> "BONUS X" + line[1];
            default -> "TOTAL BONUS";
        };
        boolean total = kind == 7;
        if (total) {
            dmd.center(label, w / 2, 7, true, 1, 15);
            // The total line shows its amount from index 3, scaled to fit.
            dmd.fit(num(line[3]), w / 2, 16, w - 4, 15);
        } else if (kind == 6) {
            dmd.center(label, w / 2, 8, true, 2, 15);
        } else {
            dmd.center(line[1] + " " + label, w / 2, 8, true, 1, 14);
            // Count lines read "count X value : amount" from indexes 1, 2 and 3 of the line.
            dmd.center(line[1] + " X " + num(line[2]) + " : " + num(line[3]),
                    w / 2, 20, false, 1, 11);
        }
    }

    /** A callout blooms in the style of its moment. */
    private void composeCallout(PinballDmd dmd, Callout c, long age, long nowMs, int w, int h) {
        // Each style is a time based animation driven by age in milliseconds; the sub line sits at
        // row 24, and a lone title drops to a middle baseline.
        String title = c.title();
        String sub = c.sub();
        boolean two = !sub.isEmpty();
        // Titles sit higher when a second line follows and lower, nearer the middle, when alone.
        int baseline = two ? 2 : 9;
        switch (c.style()) {
            case 0 -> { // warning: hard blink
                // Blinks in 110 ms slots for the first 600 ms, then stays lit; the second line
                // appears after 250 ms.
                if (age > 600 || (age / 110) % 2 == 0) dmd.fit(title, w / 2, baseline, w - 2, 15);
                if (two && age > 250) dmd.center(sub, w / 2, 24, false, 1, 11);
            }
            case 1 -> { // bonus pop: burst ring behind the word
                for (int i = 0; i < 20; i++) {
                    double a = i * Math.PI / 10 + age / 700.0;
                    // Each of the 20 dots moves out one step per 7 ms and wraps at half the width,
                    // staggered 9 dots apart, so the ring keeps bursting.
                    int r = (int) ((age / 7 + i * 9) % (w / 2));
                    dmd.dot(w / 2 + (int) (Math.cos(a) * r), h / 2 + (int) (Math.sin(a) * r * 0.4), 8);
                }
                // For the first 250 ms the title is plain and 3 dots low, then it switches to the
                // fitted, flickering form.
                if (age < 250) dmd.center(title, w / 2, baseline + 3, false, 1, 15);
                else dmd.fit(title, w / 2, baseline, w - 2, (nowMs / 90) % 2 == 0 ? 15 : 11);
                if (two && age > 350) dmd.center(sub, w / 2, 24, false, 1, 11);
            }
            case 2 -> { // mode wipe: a moving edge uncovers the text
                dmd.fit(title, w / 2, baseline, w - 2, 15);
                if (two) dmd.center(sub, w / 2, 24, false, 1, 10);
                // A mask hides everything right of the wipe edge; on a 128 dot display, 190 ms in
                // reveals 64 dots, and from 380 ms it is fully open.
                int wipe = (int) Math.min(w, age * w / 380);
                if (wipe < w) {
                    // dark mask behind a bright leading edge
                    dmd.rect(wipe, 0, w - wipe, h, 0);
                    dmd.rect(wipe, 0, 1, h, 15);
                }
            }
            case 3 -> { // ticker slide: the title rides in from the right
                int slide = age < 300 ? (int) (w * (1f - age / 300f) * (1f - age / 300f)) : 0;
                // Double size is used only when the title fits within two dots of the width.
                int scale = PinballDmd.width(title, true, 2) <= w - 2 ? 2 : 1;
                dmd.center(title, w / 2 + slide, baseline, true, scale, 15);
                if (two) dmd.center(sub, w / 2 - slide, 24, false, 1, 11);
            }
            case 4 -> { // explosion: a creeper swells, bursts, then the word
                if (age < 700) {
                    // The face grows by one scale step every 240 ms, 1, then 2, then 3, and stays
                    // centred by offsetting it 4 dots per step.
                    int es = 1 + (int) (age / 240);
                    int ex = w / 2 - 4 * es, ey = h / 2 - 4 * es;
                    int shade = (age / 80) % 2 == 0 ? 5 : 0;
                    dmdCreeper(dmd, ex, ey, es, shade);
                } else if (age < 1000) {
                    // Between 700 and 1000 ms two rings expand, one step per 6 ms, up to a radius
                    // of 49.
                    int r = (int) ((age - 700) / 6);
                    for (int i = 0; i < 32; i++) {
                        double a = i * Math.PI / 16;
                        dmd.dot(w / 2 + (int) (Math.cos(a) * r), h / 2 + (int) (Math.sin(a) * r * 0.5), 15);
                        dmd.dot(w / 2 + (int) (Math.cos(a) * r * 0.6), h / 2 + (int) (Math.sin(a) * r * 0.3), 9);
                    }
                } else {
                    dmd.fit(title, w / 2, baseline, w - 2, 15);
                    if (two) dmd.center(sub, w / 2, 24, false, 1, 11);
                }
            }
            case 5 -> { // portal swirl: dots orbit and rise
                for (int i = 0; i < 40; i++) {
                    double a = i * 0.7 + age / 160.0;
                    // Radii climb and wrap at 40, while angles turn with age, so the dots spiral
                    // outwards.
                    double r = ((i * 3 + age / 30.0) % 40);
                    dmd.dot(w / 2 + (int) (Math.cos(a) * r * 1.4),
                            h / 2 + (int) (Math.sin(a) * r * 0.45), 3 + (i % 4));
                }
                dmd.fit(title, w / 2, baseline, w - 2, 15);
                if (two && age > 200) dmd.center(sub, w / 2, 24, false, 1, 12);
            }
            default -> { // jackpot: pulsing rays with the value counting up
                for (int i = 0; i < 16; i++) {
                    double a = i * Math.PI / 8 + age / 400.0;
                    for (int r = 6; r < 64; r += 3) {
                        if ((r / 3 + i + age / 60) % 4 == 0) {
                            dmd.dot(w / 2 + (int) (Math.cos(a) * r),
                                    h / 2 + (int) (Math.sin(a) * r * 0.45), 5);
                        }
                    }
                }
                // The title flickers every 100 ms at the top while the value counts up below.
                dmd.fit(title, w / 2, 1, w - 2, (nowMs / 100) % 2 == 0 ? 15 : 12);
                long shown = 0;
                try {
                    // Non digits are stripped first, so "1,500,000" parses as 1500000; a sub line
                    // with no digits, or too many for a long, leaves shown at 0.
                    shown = Long.parseLong(sub.replaceAll("[^0-9]", ""));
                } catch (NumberFormatException ignored) {
                }
                // The value counts up over 900 ms; 1500000 at 450 ms shows 750,000. Text that gave
                // no number is shown as it is.
                float grow = Math.min(1f, age / 900f);
                String value = shown > 0 ? num((long) (shown * grow)) : sub;
                dmd.center(value, w / 2, 20, true, 1, 15);
            }
        }
    }

    // ---- rendering ----------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // Drives the whole frame. update runs first so everything drawn reflects this frame's
        // physics steps and events.
        long nowMs = ArcadeFrame.now();
        update(nowMs);
        // Makes sure art exists for the current table, which onStarted may have just replaced.
        PinballArt.ensure(table);
        int tw = Math.round(PinballArt.TABLE_W * scale);
        int th = Math.round(PinballArt.TABLE_H * scale);

        // dark backdrop over the world
        g.fillGradient(0, 0, width, height, 0xD0050608, 0xE00A0C10);

        // one shake offset moves the cabinet, DMD and table together
        float px = 0, py = 0;
        // Shake amplitude falls linearly to zero over shakeMs, with different sine rates on x and
        // y so the motion wanders.
        if (nowMs - shakeAt < shakeMs) {
            float t = 1f - (nowMs - shakeAt) / (float) shakeMs;
            px = (float) Math.sin(nowMs / 15.0) * shakeMag * t;
            py = (float) Math.cos(nowMs / 21.0) * shakeMag * 0.7f * t;
        }

        // dmdW is 12 wider than the table, so starting 6 to the left centres the display over it.
        int dmdX = tx - 6;
        int dmdY = ty - dmdH - 9;
        g.pose().pushMatrix();
        // The cabinet and display move by the rounded shake offset; the table below gets the raw
        // fractional offset.
        g.pose().translate(Math.round(px), Math.round(py));

        drawCabinet(g, tw, th, nowMs);

        // dot matrix display above the playfield, tinted green in frenzy
        composeDmd(nowMs);
        g.fill(dmdX - 3, dmdY - 3, dmdX + dmdW + 3, dmdY + dmdH + 3, 0xFF3A3F4A);
        g.fill(dmdX - 1, dmdY - 1, dmdX + dmdW + 1, dmdY + dmdH + 1, 0xFF050505);
        // The display turns green only while frenzy runs in play, amber otherwise.
        int tint = table.frenzy() && phase == Phase.PLAY ? 0xFF8CFF6A : AMBER;
        DMD.draw(g, dmdX, dmdY, dmdW, dmdH, tint, nowMs);
        // A faint line across the top of the display.
        g.fill(dmdX, dmdY, dmdX + dmdW, dmdY + 1, 0x18FFFFFF);
        g.pose().popMatrix();

        // ---- the table, clipped to the playfield window
        g.enableScissor(tx, ty, tx + tw, ty + th);
        // The scissor uses the unshaken rectangle, so the shake slides the table inside a fixed
        // window.
        g.pose().pushMatrix();
        g.pose().translate(tx + px, ty + py);       // the shake moves the table too
        // From here drawTable works in table units, and everything is scaled to the screen.
        g.pose().scale(scale, scale);
        drawTable(g, nowMs);
        g.pose().popMatrix();
        g.disableScissor();

        // side panels
        drawLeftPanel(g, tx - 12 - SIDE_W, ty, nowMs);
        // The panels and the overlay draw after the shake transform is popped, so they stay still;
        // each panel skips itself when it does not fit.
        drawRightPanel(g, tx + tw + 12, ty, nowMs);

        drawOverlay(g, tw, th, nowMs);
        // Default screen drawing runs last, on top of the game.
        super.extractRenderState(g, mouseX, mouseY, a);
    }

    // ---- the cabinet flashes in time with the light show ----

    /** true while the table's big moment is still showing. */
    private boolean showing(long nowMs) {
        // Compares the frame time to the end time that showLight and onResult set.
        return nowMs < showAt;
    }

    /**
     * Draws the cabinet frame around the display and playfield, with a halo and rail lights that
     * follow the light show.
     */
    private void drawCabinet(GuiGraphicsExtractor g, int tw, int th, long nowMs) {
        int left = tx - 9;
        int right = tx + tw + 9;
        int top = ty - dmdH - 14;     // cover for the display
        int bottom = ty + th + 5;
        boolean big = showing(nowMs);

        // outer halo, pulsing in the flash colour during a light show
        if (big) {
            // The halo alpha swings between 56 and 104 during a show.
            int a = 80 + (int) (24 * Math.sin(nowMs / 60.0));
            g.fill(left - 2, top - 2, right + 2, bottom + 2, ArcadeFrame.withAlpha(flashColor & 0xFFFFFF, a));
        } else {
            g.fill(left - 2, top - 2, right + 2, bottom + 2, 0x60000000);
        }
        // body
        g.fillGradient(left, top, right, bottom, 0xFF1C1F25, 0xFF101216);
        // side rails (steel strips down the cabinet edges)
        g.fillGradient(left, ty - 4, left + 6, bottom, 0xFFD5DCE0, 0xFF5B6770);
        g.fillGradient(right - 6, ty - 4, right, bottom, 0xFFD5DCE0, 0xFF5B6770);
        g.fill(left + 1, ty - 4, left + 2, bottom, 0x90FFFFFF);
        g.fill(right - 5, ty - 4, right - 4, bottom, 0x90FFFFFF);
        g.fill(left + 6, ty - 4, left + 7, bottom, 0x80000000);
        g.fill(right - 7, ty - 4, right - 6, bottom, 0x80000000);
        // side rail lights chase down the cabinet (in the flash colour during a show)
        int n = 0;
        // One pair of lights every 14 pixels down both rails.
        for (int y = ty + 4; y < bottom - 4; y += 14, n++) {
            // Idle, one light in every eight is lit and the pattern moves every 140 ms; during a
            // show alternate lights blink every 80 ms in the flash colour.
            boolean lit = big ? (nowMs / 80 + n) % 2 == 0 : (n + nowMs / 140) % 8 == 0;
            int c = lit ? (big ? flashColor : 0xFF7CFF5A) : 0xFF26302A;
            g.fill(left + 2, y, left + 4, y + 3, c);
            g.fill(right - 4, y, right - 2, y + 3, c);
        }
        // A dark outer edge with a faint inner highlight.
        g.outline(left, top, right - left, bottom - top, 0xFF07080A);
        g.outline(left + 1, top + 1, right - left - 2, bottom - top - 2, 0x30FFFFFF);
    }

    // ---- neon drawing primitives --------------------------------------------

    /**
     * A thick line between two points: one rotated fill, drawn at 4x
     * resolution so fractional half widths survive the rounding.
     */
    private void line(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, float halfW, int color) {
        // Builds a local frame along the segment, so a single axis aligned fill draws the rotated
        // bar.
        float dx = x1 - x0, dy = y1 - y0;
        float length = (float) Math.hypot(dx, dy);
        g.pose().pushMatrix();
        g.pose().translate(x0, y0);
        g.pose().rotate((float) Math.atan2(dy, dx));
        // At 4x, a half width of 1.3 becomes round(5.2) = 5, drawing 1.25 units instead of the 1
        // that rounding at 1x would give.
        g.pose().scale(0.25f, 0.25f); // pixels below are 4x the table units
        // Very short segments still draw at least a quarter unit of length.
        g.fill(0, Math.round(-halfW * 4), Math.max(1, Math.round(length * 4)), Math.round(halfW * 4), color);
        g.pose().popMatrix();
    }

    /** sine breathing between two alphas */
    private static int pulse(long nowMs, long periodMs, int min, int max) {
        // Example: a 1400 ms period with min 0x10 and max 0x38 breathes between 16 and 56.
        double phase = 0.5 + 0.5 * Math.sin(nowMs * Math.PI * 2 / periodMs);
        return min + (int) ((max - min) * phase);
    }

    // ---- the playfield -------------------------------------------------------

    /** A lamp: nothing when out, a glowing sprite when lit; a blinking lamp dims every other beat. */
    private void lamp(GuiGraphicsExtractor g, float x, float y, float r, int rgb, boolean lit, boolean flashing, long nowMs) {
        // An unlit lamp draws nothing at all.
        if (!lit) return;
        // A flashing lamp shows only a small dim glow on every other 180 ms beat.
        if (flashing && (nowMs / 180) % 2 != 0) {
            PinballArt.glow(g, x, y, r * 1.6f, rgb, 48);
            return;
        }
        PinballArt.glow(g, x, y, r * 2.4f, rgb, 144);
        PinballArt.sprite(g, PinballArt.LAMP, x, y, r * 2f, 0xFF000000 | rgb);
    }

    /** A shot arrow, optionally blinking. */
    private void arrow(GuiGraphicsExtractor g, float x, float y, int rgb, boolean lit, float flash, long nowMs) {
        // a freshly made shot strobes white
        if (flash > 0) {
            // A fresh shot strobes between white and its colour every 60 ms, and the blink below
            // is turned off meanwhile.
            rgb = (nowMs / 60) % 2 == 0 ? 0xFFFFFF : rgb;
            lit = false;
        }
        // When blinking, the off beat draws a faint arrow without a glow.
        if (lit && (nowMs / 220) % 2 != 0) {
            PinballArt.sprite(g, PinballArt.ARROW, x, y - 2, 12, ArcadeFrame.withAlpha(rgb, 96));
            return;
        }
        PinballArt.glow(g, x, y - 2, 13, rgb, 128);
        PinballArt.sprite(g, PinballArt.ARROW, x, y - 2, 13, 0xFF000000 | rgb);
    }

    /**
     * Draws in table units, in layers: floor, lamps and arrows, moving parts, balls, the wall
     * overlay, balls in transit, then effects.
     */
    private void drawTable(GuiGraphicsExtractor g, long nowMs) {
        PinballTable t = this.table;
        boolean big = showing(nowMs);

        // ---- playfield backdrop
        PinballArt.drawPlayfield(g);

        // ---- the lava pit under the drain, with embers rising off it
        int waveA = pulse(nowMs, 1400, 0x10, 0x38);
        // The strip along the bottom of the field breathes every 1.4 seconds; 220 by 415 is the
        // field area used for the full field fills.
        g.fill(0, 391, 220, 415, ArcadeFrame.withAlpha(0xFF8A00, waveA));
        for (int i = 0; i < 4; i++) {
            // Four embers are staggered by 777 ms; each rises 6 units over 1.8 seconds while
            // growing and fading.
            long phase = (nowMs + i * 777L) % 1800;
            float wx = 30 + i * 47 + (float) Math.sin(i * 3.1) * 10;
            float wy = 405 - phase / 300f;
            PinballArt.glow(g, wx, wy, 3f + phase / 600f, 0xFFC040,
                    (int) (160 * (1f - phase / 1800f)));
        }

        // ---- the portal swirl, brighter while a lock or jackpot waits there
        float spin2 = (nowMs % 3000) / 3000f * 6.2832f;
        // The swirl gets 96 more alpha while a lock is lit, a super jackpot is lit, or jackpot 0
        // is lit.
        int lockBoost = t.lockLit > t.locked || t.superLit() || t.jackpotLit[0] ? 96 : 0;
        for (int i = 0; i < 5; i++) {
            // Five glows spaced a fifth of a turn apart go round a tall ellipse every 3 seconds.
            float a = spin2 + i * 1.2566f;
            PinballArt.glow(g, 38 + (float) Math.cos(a) * 5,
                    172 + (float) Math.sin(a) * 14, 7f, 0xB04DFF, 80 + lockBoost);
        }

        // frenzy tints the whole playfield green so you know what mode it is
        if (t.frenzy()) {
            int greenPulse = pulse(nowMs, 500, 0x08, 0x22);
            g.fill(0, 0, 220, 415, ArcadeFrame.withAlpha(0x39FF6A, greenPulse));
        }

        // ---- top lanes T N T, the skill shot lane blinks green
        boolean skill = t.waitingPlunge || t.skillUntil > t.time;
        for (int i = 0; i < 3; i++) {
            float lx = 73 + i * 28;
            // A lane lights when made, or during a light show in a pattern that rotates every 90
            // ms.
            boolean lit = t.lanes[i] || big && (nowMs / 90 + i) % 3 == 0;
            lamp(g, lx, 49, 4.2f, 0xFF3A2A, lit, false, nowMs);
            // The skill shot lane blinks green over an unmade lane.
            if (skill && i == t.skillLane && !t.lanes[i]) {
                lamp(g, lx, 49, 4.2f, 0x39FF6A, true, true, nowMs);
            }
            // letter plate, drawn as text over the lamp
            ArcadeFrame.scaledText(g, font, i == 1 ? "N" : "T",
                    lx, 46, 0.5f,
                    lit ? 0xFF000000 : 0xFF7A3030, false);
        }

        // ---- bonus multiplier lamps, 2X to 6X
        for (int m = 0; m < 5; m++) {
            float mx = 61 + m * 20;
            // Lamp m stands for (m + 2)X, so a bonusX of 4 lights 2X, 3X and 4X.
            boolean lit = t.bonusX >= m + 2 || big && (nowMs / 100 + m) % 2 == 0;
            lamp(g, mx, 290, 4.2f, 0xFFC940, lit, false, nowMs);
            ArcadeFrame.scaledText(g, font, "" + (m + 2) + "X",
                    mx, 287.5f, 0.55f,
                    lit ? 0xFF000000 : 0xFF6A5A40, false);
        }

        // ---- shot arrows
        boolean ready = t.lockLit > t.locked && !t.multiball();
        // The portal arrow is white when super is lit, gold for jackpot 0, purple when a lock is
        // ready outside multiball, and dull purple otherwise.
        int portalColor = t.superLit() ? 0xFFFFFF : t.jackpotLit[0] ? 0xFFD54F : ready ? 0xB04DFF : 0x7A4DAA;
        int rampColor = t.jackpotLit[1] ? 0xFFD54F : t.extraLit ? 0xFFB74D : 0xA07040;
        int orbitColor = t.frenzyLit ? 0x39FF6A : 0x3EF0FF;
        boolean portal = t.superLit() || t.jackpotLit[0] || ready || big;
        boolean ride = t.jackpotLit[1] || t.extraLit || big;
        // Each arrow shows when its condition holds or its shot flash is live. The flashing
        // argument is true for all four, so lit arrows blink.
        arrowIf(g, 17, 236, 0x3EF0FF, !t.torches[0] || big, true, t.shotFlash[0], nowMs);
        arrowIf(g, 38, 214, portalColor, portal, true, t.shotFlash[1], nowMs);
        arrowIf(g, 164, 214, rampColor, ride, true, t.shotFlash[2], nowMs);
        arrowIf(g, 185, 236, orbitColor, t.frenzyLit || !t.torches[3] || big, true, t.shotFlash[3], nowMs);

        for (int i = 0; i < 4; i++) { // torches
            float lx = 79.5f + i * 15;
            // Lit torches flicker in size on a sine of the frame clock, offset per torch.
            boolean lit = t.torches[i] || big;
            if (lit) {
                float flick = 1.0f + 0.2f * (float) Math.sin(nowMs / 70.0 + i * 2);
                PinballArt.glow(g, lx, 259, 6f * flick, 0xFFB03A, 176);
                PinballArt.sprite(g, PinballArt.LAMP, lx, 259, 4.5f * flick, 0xFFFFE082);
            }
        }

        // ---- lock lamps, frenzy and extra ball lamps
        lamp(g, 38, 230, 4.2f, 0xB04DFF, t.lockLit >= 1 || t.locked >= 1, t.locked < 1, nowMs);
        // The second lock lamp lights once lockLit or locked reaches 2, and blinks until a second
        // ball is actually locked.
        lamp(g, 38, 242, 4.2f, 0xB04DFF, t.lockLit >= 2 || t.locked >= 2, t.locked < 2, nowMs);
        lamp(g, 185, 254, 4.6f, 0x39FF6A, t.frenzyLit || t.frenzy(), t.frenzyLit, nowMs);
        lamp(g, 164, 230, 4.2f, 0xFFB74D, t.extraLit || t.extraBalls > 0, t.extraLit, nowMs);
        // the ball saver + the shoot again lamp
        boolean saving = t.saveUntil > t.time && !t.tilted;
        // The saver lamp blinks during the last 3 seconds of the save, and stays lit for shoot
        // again while extra balls remain.
        lamp(g, 101, 386, 5f, 0x39FF6A, saving || t.extraBalls > 0, saving && t.saveUntil - t.time < 3f, nowMs);
        ArcadeFrame.scaledText(g, font, t.extraBalls > 0 ? "SHOOT AGAIN" : "SAVE",
                101, 393, 0.45f, saving || t.extraBalls > 0 ? 0xFF39FF6A : 0xFF1F3A26, false);

        // ---- plunger rod, drawn lower as it is pulled
        float pullY = 390 + t.pull * 16;
        // The rod drops 16 units per unit of pull, so a pull of 0.5 draws it 8 units lower.
        g.fill(196, Math.round(pullY), 210, Math.round(pullY) + 4, 0xFFB0BEC5);
        g.fill(201, Math.round(pullY) + 4, 205, 415, 0xFF78909C);
        // The charge glow starts above 5 percent pull and brightens and grows with it.
        if (t.pull > 0.05f) {
            // the charge glows brighter as you pull
            PinballArt.glow(g, 203, pullY, 6f + t.pull * 6f,
                    0xFF5252, (int) (t.pull * 192));
        }

        // ---- slings flare when they fire
        for (int s = 0; s < 2; s++) {
            if (t.slingFlash[s] <= 0) continue;
            float x0 = s == 0 ? 44f : 158f;
            float x1 = s == 0 ? 60f : 142f;
            // A sling flash of 0.05 gives alpha 100, and larger values are held at 255.
            int a = (int) Math.min(255, t.slingFlash[s] * 2000);
            line(g, x0, 280, x1, 330, 2f, ArcadeFrame.withAlpha(0xFFFFFF, a));
            PinballArt.glow(g, (x0 + x1) / 2, 305, 16f, 0x9CFF7A, a / 2);
        }

        // ---- ore drop targets: bright while up, dim when knocked down
        for (int i = 0; i < 3; i++) {
            float cx = (t.drops[i].x0() + t.drops[i].x1()) / 2f;
            // Knocked down targets draw smaller and translucent from another part of the sprite
            // sheet.
            if (t.dropDown[i]) {
                PinballArt.sprite(g, PinballArt.ORE, PinballArt.ORE[0] + 48,
                        cx, 228, 12f, 0x90FFFFFF);
            } else {
                // a fresh hit flares white
                int tint = t.dropFlash[i] > 0 ? 0xFFFFFFFF : 0xFFE0E0E0;
                PinballArt.sprite(g, PinballArt.ORE, PinballArt.ORE[0] + i * 16,
                        cx, 228, 15f, tint);
            }
            if (t.dropFlash[i] > 0) {
                // The hit glow alpha is the flash value times 600, so it fades as the table counts
                // the flash down.
                PinballArt.glow(g, cx, 228, 14f, 0x80DEEA,
                        (int) (t.dropFlash[i] * 600));
            }
        }

        // ---- spinner: the blade narrows as it turns
        float sp = (float) Math.cos(t.spinAngle);
        // The blade's half height is |cos| of the angle times 3, but never under 0.6, with the
        // light face shown while the cosine is positive.
        float spHalf = Math.max(0.6f, Math.abs(sp) * 3f);
        g.fill(9, Math.round(180 - spHalf), 25, Math.round(180 + spHalf),
                sp > 0 ? 0xFFCFD8DC : 0xFF78909C);
        g.fill(8, 179, 26, 181, 0xFF455A64);
        // The spinner glows only above 2 in speed, brighter as it spins faster, capped at 0x90.
        if (Math.abs(t.spinVel) > 2f) {
            PinballArt.glow(g, 17, 180, 10f, 0x3EF0FF, (int) Math.min(0x90, Math.abs(t.spinVel) * 3));
        }

        // ---- bumpers: creeper caps that light up when hit
        for (PinballTable.Circle bumper : t.bumpers) {
            float flash = t.bumperFlash[bumper.id()];
            // A bumper is boosted while its hit flash runs, or during frenzy on alternating 150 ms
            // beats staggered by bumper id.
            boolean boosted = flash > 0 || t.frenzy() && (nowMs / 150 + bumper.id()) % 2 == 0;
            PinballArt.sprite(g, PinballArt.SHADOW, bumper.x() + 2, bumper.y() + 3,
                    bumper.r() * 2.6f, 0x90000000);
            PinballArt.glow(g, bumper.x(), bumper.y(), bumper.r() * (boosted ? 2.4f : 1.7f),
                    boosted ? 0x9CFF7A : 0x39FF6A, boosted ? 192 : 80);
            // A hit bumper draws 12 percent larger while its flash lasts.
            float size = bumper.r() * 2 * (flash > 0 ? 1.12f : 1.0f);
            PinballArt.sprite(g, PinballArt.RING, bumper.x(), bumper.y(), size + 5, boosted ? 0xFFFFFFFF : 0xFFB0BEC5);
            PinballArt.sprite(g, boosted ? PinballArt.CREEPER_HOT : PinballArt.CREEPER,
                    bumper.x(), bumper.y(), size, 0xFFFFFFFF);
        }

        // ---- flippers
        drawFlipper(g, t.left, 0);
        drawFlipper(g, t.right, 1);

        // ---- balls: fast balls leave a glowing trail
        for (PinballTable.Ball ball : t.balls) {
            // Balls in a transit skip the trail code and are drawn after the wall overlay.
            if (ball.transit != 0) continue; // riding a transit, drawn below
            // Keeps the newest position first and at most eight positions per ball.
            ArrayDeque<float[]> tr = trails.computeIfAbsent(ball, key -> new ArrayDeque<>());
            tr.addFirst(new float[]{ball.x, ball.y});
            while (tr.size() > 8) tr.removeLast();
            // Trails show only above 250; alpha rises to full by 850, so at 550 it is half. A
            // slower ball drops its trail.
            float speed = (float) Math.hypot(ball.vx, ball.vy);
            if (speed > 250) {
                int i = 0;
                for (float[] p : tr) {
                    if (i > 0) {
                        // older points fade out
                        float fade = 1f - i / (float) tr.size();
                        PinballArt.glow(g, p[0], p[1], 6f * (0.8f + 0.8f * fade),
                                t.frenzy() ? 0x9CFF7A : 0xB0E0FF,
                                (int) (Math.min(1f, (speed - 250) / 600f) * 0x90 * fade));
                    }
                    i++;
                }
            } else tr.clear();
            PinballArt.sprite(g, PinballArt.SHADOW, ball.x + 1.8f, ball.y + 2.4f, 12f * 1.2f, 0x80000000);
            PinballArt.sprite(g, PinballArt.BALL, ball.x, ball.y, 12f, 0xFFFFFFFF);
        }
        // Forgets trails of balls the table no longer holds, so the map does not grow across
        // balls.
        trails.keySet().retainAll(t.balls);

        // ---- neon overlay over the walls, then balls in transit on top
        PinballArt.drawOverlay(g, 0xE0);
        for (PinballTable.Ball ball : t.balls) {
            if (ball.transit == 0) continue;
            // The portal ride measures progress against 0.9, any other transit against 1.0.
            float len = ball.transit == 1 ? 0.9f : 1.0f;
            float p = ball.transitT / len;
            float[] at = PinballTable.transitPath(ball.transit, p);
            if (ball.transit == 1) {
                // portal ride: only visible entering and leaving
                boolean shown = p < 0.3f || p > 0.9f;
                // The portal ride is visible only on entry, below 0.3, and on exit, above 0.9.
                if (shown) {
                    PinballArt.glow(g, at[0], at[1], 10f, 0xB04DFF, 160);
                    PinballArt.sprite(g, PinballArt.BALL, at[0], at[1], 12f,
                            0xFFE1BEE7);
                }
            } else {
                PinballArt.sprite(g, PinballArt.BALL, at[0], at[1], 12f, 0xFFFFFFFF);
                PinballArt.glow(g, at[0], at[1], 9f, 0xFFCC80, 96);
            }
        }

        // ---- sparks (table space, velocities in pixels/second)
        for (int i = sparks.size() - 1; i >= 0; i--) {
            // Walking backwards keeps the indices valid while expired sparks are removed.
            Spark s = sparks.get(i);
            long age = nowMs - s.born();
            if (age > s.life()) {
                sparks.remove(i);
                continue;
            }
            float time = age / 1000f;
            float sx = s.x() + s.vx() * time;
            // Position comes from the launch velocity plus a downward pull of 60 units per second
            // squared, computed from age rather than stored.
            float sy = s.y() + s.vy() * time + 60 * time * time; // a touch of gravity
            float life = 1f - age / (float) s.life();
            // Sparks draw 2 units wide for the first 40 percent of their life, then 1.
            int size = life > 0.6f ? 2 : 1;
            g.fill(Math.round(sx), Math.round(sy), Math.round(sx) + size, Math.round(sy) + size,
                    ArcadeFrame.withAlpha(s.color() & 0xFFFFFF, (int) (0xFF * life)));
        }

        // ---- floating score texts
        for (int i = floaters.size() - 1; i >= 0; i--) {
            // Iterates backwards for the same removal reason as the sparks.
            Floater f = floaters.get(i);
            long age = nowMs - f.born();
            if (age > 900) {
                floaters.remove(i);
                continue;
            }
            // Fully opaque until 600 ms, then fading to zero at 900 ms; the draw keeps at least
            // alpha 10.
            int alpha = age > 600 ? (int) (0xFF * (1 - (age - 600) / 300f)) : 0xFF;
            // Pops from 0.6 to 1.1 in the first 100 ms, then settles to 1.0 by 200 ms, while
            // rising one unit per 30 ms.
            float grow = age < 100 ? 0.6f + (age / 100f) * 0.5f : 1.1f - Math.min(0.1f, (age - 100) / 1000f);
            ArcadeFrame.scaledText(g, font, f.text(), f.x(), f.y() - age / 30f,
                    f.scale() * grow, ArcadeFrame.withAlpha(f.color() & 0xFFFFFF, Math.max(10, alpha)), true);
        }

        // ---- the short field wide flash
        if (nowMs - flashAt < 160) {
            // The flash starts at alpha 0x50 and fades to nothing over 160 ms.
            float fade = 1f - (nowMs - flashAt) / 160f;
            g.fill(0, 0, 220, 415, ArcadeFrame.withAlpha(flashColor & 0xFFFFFF, (int) (0x50 * fade)));
        }

        // tilt banner
        if (t.tilted) {
            // A large banner across the middle of the field, blinking between two reds every 200
            // ms.
            String note = "TILT";
            float grow = 3f;
            ArcadeFrame.scaledText(g, font, note, 101, 200, grow,
                    (nowMs / 200) % 2 == 0 ? 0xFFFF5252 : 0xFF600000, true);
        }
    }

    private void arrowIf(GuiGraphicsExtractor g, float cx, float cy, int rgb, boolean lit, boolean flashing, float flash, long nowMs) {
        // The lit flag is passed as arrow's blink switch, and arrows with a live shot flash draw
        // even when unlit.
        if (lit || flash > 0) arrow(g, cx, cy, rgb, flashing, flash, nowMs);
    }

    /**
     * A flipper in three layered passes (dark outline, green body, pale
     * core) with afterimages behind a fast swing.
     */
    private void drawFlipper(GuiGraphicsExtractor g, PinballTable.Flipper f, int idx) {
        // the angle drawn last frame
        float prev = flipPrev[idx];
        // The angle change since the last draw; more than 0.04 radians in a frame counts as a fast
        // swing.
        float swing = f.angle - prev;
        if (Math.abs(swing) > 0.04f) {
            // ghosted afterimages behind the fast swing
            for (int k = 3; k >= 1; k--) {
                // Three ghosts at two thirds, one third and zero of the way back along the swing,
                // with alpha 24, 40 and 56.
                float tail = f.angle - swing * k / 3f;
                float tx = f.px + (float) f.side * (float) Math.cos(tail) * PinballTable.FLIPPER_LENGTH;
                float ty = f.py + (float) Math.sin(tail) * PinballTable.FLIPPER_LENGTH;
                line(g, f.px, f.py, tx, ty, 4f, ArcadeFrame.withAlpha(0xE8F5E0, 72 - k * 16));
            }
        }
        // Stored after the ghosts so the next frame compares against this draw.
        flipPrev[idx] = f.angle;
        float tipX = f.tipX(), tipY = f.tipY();
        float midX = (f.px + tipX) / 2, midY = (f.py + tipY) / 2;
        // A held flipper gets a soft green glow around its middle.
        if (f.held) {
            PinballArt.glow(g, midX, midY, 20f, 0x9CFF7A, 48);
        }
        // The blade tapers from a fat pivot to a thin tip, built from three overlapping bars of
        // shrinking length and growing width.
        float half0 = 6f;     // pivot end, fatter
        float half1 = 3.8f;   // tip end
        float quarterX = f.px + (tipX - f.px) * 0.25f, quarterY = f.py + (tipY - f.py) * 0.25f;
        // drop shadow
        line(g, f.px + 1, f.py + 2, tipX + 1, tipY + 2, half1 + 0.4f, 0x50000000);
        // Pass 0 is a dark outline 0.6 wider, pass 1 the green body, pass 2 a pale core 1.1
        // thinner, each with round caps.
        for (int pass = 0; pass < 3; pass++) {
            float grow = pass == 0 ? 0.6f : pass == 1 ? 0f : -1.1f;
            int color = pass == 0 ? 0xFF0A1A0A : pass == 1 ? 0xFF3FAF3A : 0xFFF2F2F2;
            line(g, f.px, f.py, tipX, tipY, half1 + grow, color);
            line(g, f.px, f.py, midX, midY, (half0 + half1) / 2 + grow, color);
            line(g, f.px, f.py, quarterX, quarterY, half0 - 0.4f + grow, color);
            // rounded caps at both ends
            PinballArt.sprite(g, PinballArt.LAMP, tipX, tipY, (half1 + grow) * 2, color);
            PinballArt.sprite(g, PinballArt.LAMP, f.px, f.py, (half0 + grow) * 2, color);
        }
        // a faint glass highlight up the blade
        line(g, f.px, f.py - 1.2f, tipX, tipY - 0.8f, 0.45f, 0x90FFFFFF);
        // pivot cap
        PinballArt.sprite(g, PinballArt.LAMP, f.px, f.py, 3.2f, 0xFF7D8890);
        PinballArt.sprite(g, PinballArt.LAMP, f.px - 0.4f, f.py - 0.4f, 1.4f, 0xFFE0E6EA);
    }

    // ---- the side panels ------------------------------------------------------

    /** A text scaled by a fixed factor, anchored top left. */
    private void small(GuiGraphicsExtractor g, String text, int x, int y, float scale, int color) {
        // Scales about the top left corner, so the text's anchor stays at x, y.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(font, text, 0, 0, color, true);
        g.pose().popMatrix();
    }

    /**
     * Draws a shadowed box with a gradient header and a centred title.
     */
    private void panel(GuiGraphicsExtractor g, int x, int y, int width, int height, String title, int accent) {
        g.fill(x + 2, y + 2, x + width + 2, y + height + 2, 0x60000000);
        g.fill(x, y, x + width, y + height, 0xF00E1014);
        g.outline(x, y, width, height, 0xFF2A2F38);
        g.fillGradient(x + 1, y + 1, x + width - 1, y + 15, accent, ArcadeFrame.lerpColor(accent, 0xFF000000, 0.55f));
        // a glassy highlight band under the header
        g.fill(x + 1, y + 15, x + width - 1, y + 16, ArcadeFrame.withAlpha(ArcadeFrame.lerpColor(accent, 0xFFFFFFFF, 0.4f) & 0xFFFFFF, 0xC0));
        g.fill(x + 1, y + 1, x + width - 1, y + 2, 0x30FFFFFF);
        // The title never grows above 1x and shrinks to fit the header less 8 pixels.
        ArcadeFrame.scaledText(g, font, title, x + width / 2f, y + 4,
                Math.min(1f, (width - 8f) / Math.max(1, font.width(title))), 0xFFE6ECFF, true);
    }

    /** A one line stat with a small coloured key square in front. */
    private void row(GuiGraphicsExtractor g, String text, int x, int y, int keyColor) {
        // a tiny lit key cap square, the way instruction panels mark buttons
        g.fill(x + 6, y + 1, x + 10, y + 5, keyColor);
        // A light top edge on the key square.
        g.fill(x + 6, y + 1, x + 10, y + 2, 0x50FFFFFF);
        small(g, text, x + 13, y, 0.75f, 0xFFE6ECFF);
    }

    /** A hairline rule between sections of the side panels. */
    private void rule(GuiGraphicsExtractor g, int x, int y) {
        // A hairline inset 5 pixels from each panel edge.
        g.fill(x + 5, y, x + SIDE_W - 5, y + 1, 0x24FFFFFF);
    }

    /**
     * Draws nothing when the panel would start within 2 pixels of the left window edge.
     */
    private void drawLeftPanel(GuiGraphicsExtractor g, int x, int y, long nowMs) {
        if (x < 2) return;
        PinballTable t = this.table;
        // The panel height is capped at 232 and shrinks to fit the window below y.
        int ph = Math.min(height - y - 4, 232);
        panel(g, x, y, SIDE_W, ph, tr("minigamesarcade.pinball.title"),
                t.frenzy() ? 0xFF2E8B3A : 0xFF1F5A2B);

        // score well: the live score in play, the submitted score afterwards
        long scoreView = phase == Phase.DONE || phase == Phase.SUBMITTING
                ? resultScore : t.score;
        // After submit the panel shows the sent score rather than the table's live value.
        String score = num(scoreView);
        g.fill(x + 5, y + 19, x + SIDE_W - 5, y + 35, 0xFF050505);
        g.outline(x + 5, y + 19, SIDE_W - 10, 16, 0xFF3A3222);
        ArcadeFrame.scaledText(g, font, score, x + SIDE_W / 2f, y + 23,
                Math.min(1.3f, (SIDE_W - 14f) / Math.max(1, font.width(score))),
                0xFFFFD54F, true);

        float line = 40;
        // The ball number is capped at the regular balls plus awarded extras, so it cannot run
        // past the real total.
        row(g, tr("minigamesarcade.pinball.ball_n",
                Math.min(t.ball, PinballTable.BALLS + t.extraAwarded), PinballTable.BALLS), x, y + (int) line, 0xFFCFD8DC);
        line += 9;
        row(g, tr("minigamesarcade.pinball.mult", t.bonusX), x, y + (int) line, 0xFFFFD54F);
        line += 9;
        row(g, tr("minigamesarcade.pinball.locks", t.locked, t.lockLit), x, y + (int) line, 0xFFB04DFF);
        line += 9;
        // creeper hits charge the frenzy
        row(g, tr("minigamesarcade.pinball.creepers", t.creeperHits, t.frenzyNeed), x, y + (int) line, 0xFF39FF6A);
        line += 9;
        row(g, "JP " + num(t.jackpotValue), x, y + (int) line, 0xFFFFB74D);
        line += 11;

        // tilt meter with its warning tick
        rule(g, x, y + (int) line - 2);
        small(g, tr("minigamesarcade.pinball.tilt_meter"), x + 6, y + (int) line, 0.7f, 0xFF8A93A8);
        line += 7;
        int mw = SIDE_W - 12;
        g.fill(x + 5, y + (int) line, x + 5 + mw + 2, y + (int) line + 6, 0xFF050505);
        g.fill(x + 6, y + (int) line + 1, x + 6 + mw, y + (int) line + 5, 0xFF1A1D22);
        // The meter fills at a tilt of 3.2; a tilt of 1.6 fills half. It turns orange from 2 and
        // red when tilted.
        float fill = Math.min(1f, t.tilt / 3.2f);
        int meterColor = t.tilted ? 0xFFFF5252 : t.tilt >= 2 ? 0xFFFFB74D : 0xFF39FF6A;
        g.fill(x + 6, y + (int) line + 1, x + 6 + Math.round(mw * fill), y + (int) line + 5, meterColor);
        // warning tick
        int warnX = x + 6 + Math.round(mw * 2.0f / 3.2f);
        // The tick marks 2 of 3.2, so on the 96 pixel meter it sits 60 pixels in.
        g.fill(warnX, y + (int) line, warnX + 1, y + (int) line + 6, 0xFFFFB74D);
        line += 10;

        // ---- the next ticket tier to reach
        String next = tr("minigamesarcade.pinball.max_tier");
        // Takes the first tier, in list order, whose minimum is above the shown score; if none is,
        // the max tier text stays.
        for (ArcadeEconomy.Tier tier : ArcadeEconomy.PINBALL_TIERS) {
            if (scoreView < tier.minScore()) {
                next = tr("minigamesarcade.pinball.next_tier", num(tier.minScore()), tier.tickets());
                break;
            }
        }
        small(g, next, x + 6, y + (int) line, 0.66f, 0xFF8A93A8);
        line += 9;

        // ---- personal best
        small(g, tr("minigamesarcade.pinball.best", num(Math.max(best, resultBest))), x + 6, y + (int) line, 0.66f, 0xFFCFD8DC);
        line += 11;

        // ---- top 5 board
        if (line + 50 < ph - 26) {
            // The board is drawn only when at least 50 pixels fit above the panel's last 26.
            rule(g, x, y + (int) line - 3);
            small(g, tr("minigamesarcade.pinball.top5"), x + 6, y + (int) line, 0.7f, 0xFFFFD54F);
            line += 9;
            for (int i = 0; i < Math.min(5, top.size()); i++) {
                ScoreEntry e = top.get(i);
                // After a verdict, the player's own leaderboard row blinks cyan every 200 ms.
                boolean mine = i == resultRank && phase == Phase.DONE;
                int c = mine && (nowMs / 200) % 2 == 0 ? 0xFF3EF0FF
                        : i == 0 ? 0xFFFFD54F : 0xFFE6ECFF;
                String name = e.name().length() > 9 ? e.name().substring(0, 9) : e.name();
                small(g, (i + 1) + ". " + name, x + 6, y + (int) line, 0.62f, c);
                // right aligned score
                String s = num(e.score());
                g.pose().pushMatrix();
                g.pose().translate(x + SIDE_W - 6, y + (int) line);
                g.pose().scale(0.62f, 0.62f);
                g.text(font, s, -font.width(s), 0, c, true);
                g.pose().popMatrix();
                line += 8;
            }
        }

        // ---- wallet under the panel
        if (y + ph + 26 < height) {
            // The wallet is drawn under the panel only when 26 pixels remain above the window
            // bottom.
            ArcadeFrame.drawWallet(g, font, x + 6, y + ph + 4, SIDE_W - 50,
                    ClientArcadeState.wallet(), ClientArcadeState.freePlay());
        }
    }

    /**
     * The translation key suffixes drawn in order on the controls panel; the four control lines
     * come first, then the rules lines in a dimmer colour.
     */
    private static final String[] HELP_KEYS = {
            "flip_l", "flip_r", "plunger", "nudge",
            "rules1", "rules2", "rules3", "rules4",
            "rules5", "rules6", "rules7", "rules8"
    };

    private void drawRightPanel(GuiGraphicsExtractor g, int x, int y, long nowMs) {
        // Skipped when the panel would reach within 2 pixels of the right edge.
        if (x + SIDE_W > width - 2) return;
        // 18 for the header plus 9 per help line plus 26 for the foot gives 152, unless the window
        // is shorter.
        int ph = Math.min(height - y - 4, 18 + HELP_KEYS.length * 9 + 26);
        panel(g, x, y, SIDE_W, ph, tr("minigamesarcade.pinball.controls_title"), 0xFF2A3644);
        g.pose().pushMatrix();
        g.pose().translate(x + 4, y + 18);
        g.pose().scale(0.66f, 0.66f);
        int line = 0;
        // Space for help text, converted to the 0.66 scale units the lines are laid out in.
        int cap = (int) ((ph - 30) / 0.66f);
        for (String key : HELP_KEYS) {
            if (line > cap) break;
            g.text(font, tr("minigamesarcade.pinball.help." + key), 0, line,
                    key.startsWith("rules") ? 0xFF8A93A8 : 0xFFE6ECFF, true);
            // Lines are 13 scaled units apart, with an extra gap after nudge to separate the
            // controls from the rules.
            line += key.equals("nudge") ? 17 : 13;
        }
        g.pose().popMatrix();

        // pot at the foot of the panel
        rule(g, x, y + ph - 15);
        // The pot line sits under a rule at the foot, shrunk to fit the width.
        String pot = tr("minigamesarcade.pinball.pot", this.pot > 0 ? num(this.pot) : "-");
        ArcadeFrame.scaledText(g, font, pot, x + SIDE_W / 2f, y + ph - 11,
                Math.min(0.75f, (SIDE_W - 8f) / Math.max(1, font.width(pot))), 0xFFFFD54F, true);
    }

    // ---- modal overlay ---------------------------------------------------------

    private void drawOverlay(GuiGraphicsExtractor g, int tw, int th, long nowMs) {
        // Draws the start and result box over the table in IDLE, STARTING and DONE, and a counting
        // line while SUBMITTING.
        int cx = tx + tw / 2;
        // start / result box over the middle of the table
        if (phase == Phase.IDLE || phase == Phase.STARTING || phase == Phase.DONE) {
            // The box is 68 pixels tall, centred on the table, and inset 4 pixels from each side.
            int top = ty + th / 2 - 34;
            g.fill(tx + 4, top, tx + tw - 4, top + 68, 0xD0000000);
            g.outline(tx + 4, top, tw - 8, 68, 0xFF2A2F38);
            g.fill(tx + 5, top + 1, tx + tw - 5, top + 2, 0x507CFF5A);
            if (phase == Phase.STARTING) {
                // The inserting text cycles through 0 to 3 dots, one step every 250 ms.
                g.centeredText(font, tr("minigamesarcade.coin.inserting") + ".".repeat((int) ((nowMs / 250) % 4)),
                        cx, top + 8, 0xFF39FF6A);
            } else {
                if (!message.isEmpty()) {
                    // Messages shrink to fit the box but never grow beyond 1x.
                    float grow = Math.min(1f, (float) (tw - 12) / Math.max(1, font.width(message)));
                    ArcadeFrame.scaledText(g, font, message, cx, top + 6, grow,
                            bad ? 0xFFFFB74D : ArcadeFrame.rainbow(nowMs, 0f), true);
                } else {
                    ArcadeFrame.scaledText(g, font, tr("minigamesarcade.pinball.title"), cx,
                            top + 6, Math.min(1.2f, (tw - 12) / 90f), ArcadeFrame.rainbow(nowMs, 0f), true);
                }
                // The rank is zero based, so place 0 is shown as 1.
                if (phase == Phase.DONE && resultRank >= 0 && resultAccepted) {
                    String rank = tr("minigamesarcade.pinball.new_high", resultRank + 1);
                    ArcadeFrame.scaledText(g, font, rank, cx, top + 17,
                            Math.min(0.8f, (float) (tw - 12) / Math.max(1, font.width(rank))),
                            (nowMs / 150) % 2 == 0 ? 0xFF3EF0FF : 0xFFFFFFFF, true);
                }
                if (canPlay()) {
                    // The start prompt blinks on 450 ms beats.
                    if ((nowMs / 450) % 2 == 0) {
                        String start = ClientArcadeState.freePlay()
                                ? "minigamesarcade.pinball.start_free" : "minigamesarcade.pinball.start";
                        String text = tr(start, ArcadeEconomy.PINBALL_COST);
                        ArcadeFrame.scaledText(g, font, text, cx, top + 30,
                                Math.min(0.8f, (float) (tw - 12) / Math.max(1, font.width(text))), 0xFF7CFF5A, true);
                    }
                } else {
                    String text = tr("minigamesarcade.coin.need", ArcadeEconomy.PINBALL_COST);
                    ArcadeFrame.scaledText(g, font, text, cx, top + 30,
                            Math.min(0.8f, (float) (tw - 12) / Math.max(1, font.width(text))), 0xFFFFB74D, true);
                }
                ArcadeFrame.scaledText(g, font,
                        tr("minigamesarcade.pinball.per_token", PinballTable.BALLS),
                        cx, top + 43, 0.7f, 0xFF8A93A8, true);
                // The hint always quotes the first tier in the list.
                ArcadeEconomy.Tier first = ArcadeEconomy.PINBALL_TIERS.get(0);
                String hint = tr("minigamesarcade.pinball.next_tier", num(first.minScore()), first.tickets());
                ArcadeFrame.scaledText(g, font, hint, cx, top + 54,
                        Math.min(0.66f, (float) (tw - 12) / Math.max(1, font.width(hint))), 0xFFFFD54F, true);
            }
        }
        // Shown below the centre of the table while the screen waits for the verdict.
        if (phase == Phase.SUBMITTING) {
            g.centeredText(font, tr("minigamesarcade.pinball.counting"), cx, ty + th / 2 + 20, 0xFFFFD54F);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // False keeps the game world running behind the screen in single player.
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    @Override
    public BlockPos streamPos() {
        // The machine's position, reported through the Streamable interface.
        return pos;
    }

    @Override
    public int[] streamRect() {
        int tw = Math.round(PinballArt.TABLE_W * scale);
        int th = Math.round(PinballArt.TABLE_H * scale);
        // Covers the display and the table with a 10 pixel margin, and passes it through clampRect
        // with the window size.
        return ArcadeFrame.clampRect(tx - 10, ty - dmdH - 12, tw + 20, th + dmdH + 20, width, height);
    }
}
