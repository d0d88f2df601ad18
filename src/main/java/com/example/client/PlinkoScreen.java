/*
 * Runs the client screen for a Plinko machine: it sends drop requests to the server and replays
 * the returned results as animated balls on a peg board. A drop request is sent from requestDrop,
 * and onResult turns the reply into Ball objects, each carrying its own PlinkoSim seeded from the
 * payload. Every frame, extractRenderState first calls update, which steps each ball's sim on a
 * real-time clock, feeds peg hits and landings into shared effect state (peg flashes, sparks,
 * floaters, history, sounds), and eases the camera. The draw methods then only read that state.
 * The waiting, roundPending and roundEndMs fields coordinate timeouts, round messages and
 * auto-drop.
 */
package com.example.client;

import com.example.MiniGamesArcade;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.PlinkoSim;
import com.example.client.spectate.Streamable;
import com.example.network.PlinkoNetworking;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Plinko client: a peg board with a drop aim, a zooming camera, a rolling
 * result history, jackpot/win/near-miss feedback, auto-drop, and a lit
 * celebration cabinet.
 *
 * <p>IMPORTANT separation: the slot and tickets come from the
 * {@link PlinkoNetworking.ResultPayload}; the local {@link PlinkoSim} here ONLY
 * animates the path to that decided slot. Everything below is cosmetic.
 */
public class PlinkoScreen extends Screen implements Streamable {
    /**
     * Sim steps per second of real time. update adds dt × 120 to Ball.acc and takes one step per
     * whole unit, so at 60 fps a ball advances about two steps per frame, and with dt capped at
     * 0.1 s it never takes more than twelve.
     */
    private static final double STEPS_PER_SEC = 120.0;
    /**
     * Gap between the starts of consecutive balls from one result. Ball i starts at receipt + i ×
     * 260 ms, so a ten-ball batch spreads its starts over 2.34 s.
     */
    private static final long STAGGER_NS = 260_000_000L;
    /**
     * Width of each side panel in pixels. init also subtracts it twice from the width budget when
     * sizing the board.
     */
    private static final int SIDE_W = 112;
    /**
     * Number of landings kept in history and the number of chips drawHistory lays out, filled or
     * empty.
     */
    private static final int HISTORY = 10;
    /**
     * Pause after the last ball of a round lands before auto mode sends the next drop.
     */
    private static final long AUTO_DELAY_MS = 750L;
    /** Multiplier from which a landing counts as a big win. */
    private static final int BIG_MULT = 20;
    /**
     * Semitone offsets within one octave. pegHit indexes this by combo and adds 12 per wrap, so a
     * long run keeps rising into the next octave.
     */
    private static final int[] PENTA = {0, 2, 4, 7, 9};
    /** Most balls animated at once; older ones are landed instantly past this. */
    private static final int MAX_FLYING = 60;
    /**
     * Hard limit on balls in the air when a drop is requested, counting the new batch. Unlike
     * MAX_FLYING, this refuses the request rather than fast-forwarding balls.
     */
    private static final int MAX_ON_BOARD = 90;
    /**
     * Capacity of each ball's trail ring. Ball.push asks for 6, 14 or this full 22 depending on
     * load and whether the ball is golden.
     */
    private static final int TRAIL_MAX = 22;
    /**
     * Size of the spark pool. spark() simply ignores new sparks while the pool is full.
     */
    private static final int SPARK_CAP = 320;
    /**
     * One texture sheet holds all the sprites. The blits below choose regions by u offset: balls
     * at 0 and 8, halo/glow at 16, peg at 32, trail stamp at 40, coin at 48.
     */
    private static final Identifier FX =
            Identifier.fromNamespaceAndPath("minigamesarcade", "textures/gui/plinko_fx.png");
    private static final int FX_W = 64, FX_H = 16;

    /**
     * Block position of the machine. It is sent with every drop request and reported by streamPos.
     */
    private final BlockPos pos;
    /**
     * Aim position in board units. Keys and boardX both keep it within 8..152 of the 160-unit-wide
     * board.
     */
    private double dropX = 80.0;
    /**
     * Index into ArcadeEconomy.PLINKO_DROPS that picks how many balls one drop buys.
     */
    private int countIndex = 0;

    /** A replayed ball, with a small ring of recent points for the fading motion trail. */
    private static final class Ball {
        /**
         * Local replay sim. It is built with the server's drop x and this ball's seed, and only
         * advanced by update or enforceCap.
         */
        final PlinkoSim sim;
        /**
         * Slot decided by the server; land uses this, not sim.slot, for payout display.
         */
        final int slot;
        final boolean golden;
        final int tickets;
        final long startNs;
        /**
         * Fractional sim steps carried between frames so that uneven frame times still average
         * STEPS_PER_SEC.
         */
        double acc;
        /**
         * The sim's pegHits count as of the last check. A difference means the latest steps
         * touched a new peg.
         */
        int lastHits;
        boolean landed;
        /**
         * Number of consecutive peg hits, each within 280 ms of the previous one. It drives hit
         * color and pitch in pegHit.
         */
        int combo;
        long lastHitMs;
        /**
         * Parallel ring buffers of past positions. tHead is the newest entry, and tSize entries
         * counting backward from it are valid.
         */
        final float[] tx = new float[TRAIL_MAX];
        final float[] ty = new float[TRAIL_MAX];
        int tHead, tSize;

        Ball(PlinkoSim sim, int slot, boolean golden, int tickets, long startNs) {
            this.sim = sim;
            this.slot = slot;
            this.golden = golden;
            this.tickets = tickets;
            this.startNs = startNs;
        }

        /**
         * Advances the head before writing, so tHead always points at the newest point. tSize
         * grows by one per call but is cut to trailLen, so a drop from 22 to 6 shortens the trail
         * at once.
         */
        void push(float x, float y, int trailLen) {
            tHead = (tHead + 1) % TRAIL_MAX;
            tx[tHead] = x;
            ty[tHead] = y;
            tSize = Math.min(trailLen, tSize + 1);
        }
    }

    /**
     * Text in board units that rises 26 units and fades out over 1400 ms, after which update
     * removes it.
     */
    private record Floater(float x, float y, String text, int color, long born, float scale) {}

    /**
     * One history chip: the landed cup's multiplier, tickets, golden flag and landing time, the
     * last of which drives the chip's pop-in.
     */
    private record Result(int mult, int tickets, boolean golden, long ms) {}
    /** A {@link #play} call deferred to a timestamp. */
    private record Queued(long at, SoundEvent sound, float pitch, float volume) {}

    /**
     * Full-screen celebration particle in screen pixels, not board units. Its motion is updated in
     * update and it is drawn in drawCelebration.
     */
    private static final class Particle {
        /** 1 = fluttering confetti, 2 = tumbling coin. */
        final int kind;
        /**
         * rot/vr are angle and spin rate. Confetti rotates by rot, while coins use cos(rot) as a
         * horizontal squash to fake tumbling.
         */
        float x, y, vx, vy, rot, vr;
        final int color;
        final long born, life;
        final float size;

        Particle(int kind, float x, float y, float vx, float vy, int color, long born, long life, float size) {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.color = color;
            this.born = born;
            this.life = life;
            this.size = size;
        }
    }

    /**
     * Balls in the order their results arrived, since onResult only appends. enforceCap relies on
     * this order to find the oldest. Landed balls stay listed until their cup flash expires.
     */
    private final List<Ball> balls = new ArrayList<>();
    /**
     * Last hit time per peg, indexed by row × PlinkoSim.MAX_PEGS + column. Zero means the peg was
     * never hit.
     */
    private final long[] pegFlashMs = new long[156];
    private final int[] pegFlashColor = new int[156];
    /**
     * Last landing time per slot. It lights the cup and also decides when landed balls are dropped
     * from balls.
     */
    private final long[] slotFlash = new long[13];
    private final List<Floater> floaters = new ArrayList<>();

    // Spark pool as parallel arrays; dead sparks are swap-removed.
    private final float[] spX = new float[SPARK_CAP], spY = new float[SPARK_CAP];
    private final float[] spVx = new float[SPARK_CAP], spVy = new float[SPARK_CAP];
    private final int[] spColor = new int[SPARK_CAP];
    private final long[] spBorn = new long[SPARK_CAP];
    private final int[] spLife = new int[SPARK_CAP];
    private final byte[] spSize = new byte[SPARK_CAP];
    /**
     * Live sparks occupy indices 0..sparkCount-1 in every spark array.
     */
    private int sparkCount;
    /** Rate-limits per-landing clunks so a busy board doesn't stack them into a buzz. */
    private long lastLandSound;
    /**
     * Confetti and coins spawned by celebrate. Particles are removed when expired or below the
     * screen.
     */
    private final List<Particle> screenFx = new ArrayList<>();
    /**
     * Newest result first. land trims it to HISTORY entries.
     */
    private final Deque<Result> history = new ArrayDeque<>();
    /** Deferred sounds. */
    private final List<Queued> queued = new ArrayList<>();
    /** Starfield: {x, y, layer 1..3, twinkle phase}. */
    private final float[][] stars;
    /**
     * Unseeded source used only for cosmetic randomness: spark spread, confetti, coin and XP-orb
     * pitches.
     */
    private final Random fxRandom = new Random();
    /** Rate-limiter so a wall of simultaneous bounces is one fast riff, not a machine gun. */
    private long lastTickSound;

    /**
     * A value of -1 makes the first update's dt zero, so balls don't jump by a huge first
     * interval.
     */
    private long lastNs = -1L;
    /**
     * Count of balls in the air in the previous frame. pegHit and land read it to thin sparks,
     * trails and sounds under load, because the current frame's count is still being tallied.
     */
    private int lastFlying;
    /** Tickets and balls this session. */
    private int sessionTickets, sessionBalls;
    /** Tickets won by the current drop round, and its balls still to land. */
    private int roundTickets, roundPending;
    /**
     * Time the last round's final ball landed. Auto-drop waits AUTO_DELAY_MS past this, and
     * toggleAuto zeroes it so auto fires at once.
     */
    private long roundEndMs;
    private boolean auto;
    private String message = "";
    private boolean messageBad;
    /**
     * Start time of the current celebration banner. drawCabinet also reads it to run rainbow party
     * lights for 2.5 s.
     */
    private long bannerMs;
    private String banner = "";
    private int bannerColor = 0xFFFFD54F;
    private String bigText = "";
    private long flashMs;
    private int flashColor = 0xFFFFFF;
    private long shakeMs;
    /**
     * Divisor for the shake decay in extractRenderState. It starts at 1 rather than 0, and the
     * decay is only computed while a shake is active.
     */
    private long shakeLen = 1L;
    private float shakeAmp;
    /** Eased camera; drifts toward the flying balls while the board is busy. */
    private float camX = 80f;
    private float camY = 210f;
    private float camZoom = 1f;
    /**
     * A value of -1 tells update to snap to the real ticket count on the first frame instead of
     * counting up from zero.
     */
    private float shownTickets = -1f;
    /**
     * Screen pixels per board unit, computed in init and clamped to 0.6..1.8.
     */
    private float scale = 1f;
    /**
     * Screen position of the board's top-left corner. Board unit (0,0) maps here.
     */
    private int bx, by;
    private final List<NeonButton> countButtons = new ArrayList<>();
    private NeonButton autoButton;

    /**
     * A fixed seed makes the starfield identical every time the screen opens. Stars span x 0..160
     * and y -14..210, matching the board plus the drop strip above it.
     */
    public PlinkoScreen(BlockPos pos) {
        super(Component.translatable("block.minigamesarcade.plinko_machine"));
        this.pos = pos;
        Random r = new Random(0x9111C0L);
        stars = new float[48][];
        for (int i = 0; i < stars.length; i++) {
            stars[i] = new float[]{r.nextFloat() * 160f,
                    r.nextFloat() * 224f - 14,
                    1 + r.nextInt(3), r.nextFloat() * 6.28f};
        }
    }

    @Override
    protected void init() {
        // Fits the 160×210 board into the height minus chrome and into the width minus both side
        // panels. For example, 854×480 gives byHeight 1.92 and byWidth 3.64, so the smaller value
        // clamps to 1.8, bw 288, bh 378, bx 283 and by 50.
        float byHeight = (this.height - 76) / 210f;
        float byWidth = (this.width - 2 * SIDE_W - 48) / 160f;
        scale = Math.max(0.6f, Math.min(1.8f, Math.min(byHeight, byWidth)));
        int bw = Math.round(160f * scale);
        int bh = Math.round(210f * scale);
        bx = this.width / 2 - bw / 2;
        by = Math.max(30, (this.height - bh - 26) / 2 + 12);

        // init runs again on resize, so the button list is rebuilt and its indices stay aligned
        // with countIndex.
        countButtons.clear();
        int px = bx + bw + 16;
        for (int i = 0; i < ArcadeEconomy.PLINKO_DROPS.length; i++) {
            final int idx = i;
            int n = ArcadeEconomy.PLINKO_DROPS[i];
            // One button per drop-count option, 36 pixels apart. Clicking one only changes
            // countIndex.
            NeonButton b = addRenderableWidget(new NeonButton(px + i * 36, by + 56, 32, 16,
                    Component.literal("x" + n), 0xFF3EF0FF, () -> countIndex = idx));
            countButtons.add(b);
        }
        addRenderableWidget(new NeonButton(px, by + 78, 104, 18,
                Component.translatable("minigamesarcade.plinko.drop"), 0xFFFFD54F, this::requestDrop));
        // The auto button's tag reads the auto field on every draw, so it always shows the current
        // ON/OFF state.
        autoButton = addRenderableWidget(new NeonButton(px, by + 100, 104, 16,
                Component.translatable("minigamesarcade.plinko.auto"), 0xFFFF3EC8, this::toggleAuto)
                .tag(() -> auto ? "ON" : "OFF"));
    }

    /**
     * Plays through the UI sound path, so the sound is not positioned at the machine.
     */
    private void play(SoundEvent sound, float pitch, float volume) {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    /**
     * Queues a sound for update to play once now reaches now + delayMs. Order is not guaranteed
     * for sounds due in the same frame.
     */
    private void later(long now, long delayMs, SoundEvent sound, float pitch, float volume) {
        queued.add(new Queued(now + delayMs, sound, pitch, volume));
    }

    private int count() {
        return ArcadeEconomy.PLINKO_DROPS[countIndex];
    }

    /** One token per ball. */
    private int cost() {
        return count();
    }

    /**
     * Free play skips the check; otherwise the client's wallet copy must cover one token per ball.
     * The server can still refuse, which onResult reports as NO_FUNDS.
     */
    private boolean canPay() {
        return ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= cost();
    }

    /**
     * Appends at the end of the live range. When the pool is full, the spark is dropped rather
     * than replacing an older one.
     */
    private void spark(float x, float y, float vx, float vy, int color, long born, int life, int size) {
        if (sparkCount >= SPARK_CAP) return;
        int i = sparkCount++;
        spX[i] = x;
        spY[i] = y;
        spVx[i] = vx;
        spVy[i] = vy;
        spColor[i] = color;
        spBorn[i] = born;
        spLife[i] = life;
        spSize[i] = (byte) size;
    }

    /** Number of balls not yet landed. */
    private int flyingCount() {
        int n = 0;
        for (Ball b : balls) if (!b.landed) n++;
        return n;
    }

    /** Whether any ball has not yet landed. */
    private boolean anyFlying() {
        for (Ball b : balls) if (!b.landed) return true;
        return false;
    }

    /**
     * Reset so that auto fires on the next eligible frame instead of waiting out AUTO_DELAY_MS
     * from an old round.
     */
    private void toggleAuto() {
        auto = !auto;
        roundEndMs = 0L; // a fresh press should fire immediately
        message = "";
        play(SoundEvents.NOTE_BLOCK_BIT.value(), auto ? 1.6f : 0.9f, 0.5f);
    }

    /**
     * Checks run in order: one request in flight, funds, then board capacity. Only then is the
     * payload sent. Each refusal sets a red message, but only the funds failure also stops auto.
     */
    private void requestDrop() {
        long now = ArcadeFrame.now();
        // While a reply is pending, any new drop from key, click or auto is ignored silently.
        if (waiting) return;
        if (!canPay()) {
            message = Component.translatable("minigamesarcade.plinko.need_tokens",
                    cost()).getString();
            messageBad = true;
            // Turning auto off here stops update from retrying the same failed drop on every
            // frame.
            auto = false;
            play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.6f);
            return;
        }
        // Don't dump a batch into a board that can't show it.
        if (flyingCount() + count() > MAX_ON_BOARD) {
            message = Component.translatable("minigamesarcade.plinko.board_full").getString();
            messageBad = true;
            return;
        }
        // waitSinceMs starts the four-second timeout that update checks.
        waiting = true;
        waitSinceMs = now;
        message = "";
        play(SoundEvents.ITEM_PICKUP, 0.7f, 0.5f);
        // Sends x at half-unit precision: dropX 80.5 becomes 161, and onResult divides p.x2() by 2
        // to get 80.5 back.
        int x2 = (int) Math.round(dropX * 2.0);
        ClientPlayNetworking.send(new PlinkoNetworking.DropPayload(pos, x2, count()));
    }

    /**
     * Set by requestDrop and cleared by onResult or by update's timeout. It also hides the
     * drop-line dashes and switches the status text to "inserting".
     */
    private boolean waiting;
    private long waitSinceMs;

    /* ----- result handling -------------------------------------------------- */

    public void onResult(PlinkoNetworking.ResultPayload p) {
        waiting = false;
        if (p.status() != PlinkoNetworking.OK) {
            message = Component.translatable(p.status() == PlinkoNetworking.NO_FUNDS
                    ? "minigamesarcade.plinko.no_tokens" : "minigamesarcade.plinko.rejected").getString();
            messageBad = true;
            auto = false;
            play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.6f);
            return;
        }
        // Start times use System.nanoTime, the same clock update and drawBoard compare startNs
        // against. The millisecond ArcadeFrame.now would not match.
        long ns = System.nanoTime();
        double x = p.x2() / 2.0;
        // If the payload lists differ in length, only the shortest length is replayed, so no index
        // goes out of range.
        int n = Math.min(p.seeds().size(), Math.min(p.slots().size(),
                Math.min(p.golden().size(), p.tickets().size())));
        // A fresh round starts its ticket count from 0.
        if (roundPending <= 0) roundTickets = 0;
        for (int i = 0; i < n; i++) {
            // A golden byte of zero means a plain ball; any other value means golden.
            balls.add(new Ball(new PlinkoSim(x, p.seeds().get(i)), p.slots().get(i),
                    p.golden().get(i) != 0, p.tickets().get(i), ns + i * STAGGER_NS));
        }
        // land counts this back down, and the round's summary message and auto timing wait for it
        // to reach zero.
        roundPending += n;
        play(SoundEvents.NOTE_BLOCK_HAT.value(), 1.6f, 0.6f);
        // Applied after appending, so a large batch on a busy board immediately lands the oldest
        // balls beyond MAX_FLYING.
        enforceCap(ArcadeFrame.now());
    }

    /** Keeps the newest balls animating; instantly lands the oldest if over cap.
     * Payouts are unaffected — landing only shows an already-decided result. */
    private void enforceCap(long now) {
        // For example, 75 balls in the air gives over = 15, so the first 15 unlanded balls in list
        // order are finished instantly.
        int over = flyingCount() - MAX_FLYING;
        // Oldest first = earliest startNs = first in the balls list.
        for (int i = 0; i < balls.size() && over > 0; i++) {
            Ball b = balls.get(i);
            if (b.landed) continue;
            while (!b.sim.done) b.sim.step();
            b.lastHits = b.sim.pegHits;
            b.landed = true;
            // Clearing the trail keeps a fast-forwarded ball from drawing a streak to its cup.
            b.tSize = 0;
            land(b, now);
            over--;
        }
    }

    /* ----- input ------------------------------------------------------------ */

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // 256 is the GLFW code for Escape. The other codes below follow the same key table, as
        // their inline notes say.
        if (key == 256) {
            onClose();
            return true;
        }
        if (key == 65 || key == 263) { // A / left
            dropX = Math.max(8.0, dropX - 2);
            return true;
        }
        if (key == 68 || key == 262) { // D / right
            dropX = Math.min(152.0, dropX + 2);
            return true;
        }
        if (key >= 49 && key <= 51) { // 1-3
            // Keys 1, 2 and 3 map to indices 0, 1 and 2, clamped to the last option if there are
            // fewer.
            countIndex = Math.min(ArcadeEconomy.PLINKO_DROPS.length - 1, key - 49);
            play(SoundEvents.NOTE_BLOCK_HAT.value(), 1.2f + countIndex * 0.2f, 0.5f);
            return true;
        }
        if (key == 82) { // R
            toggleAuto();
            return true;
        }
        if (key == 32 || key == 257 || key == 335) { // space / enter
            requestDrop();
            return true;
        }
        return super.keyPressed(event);
    }

    /** Whether the mouse is over the board, including the strip just above it. */
    private boolean overBoard(double mx, double my) {
        // The strip above the board is 20 screen pixels tall, not scaled. Pointing there still
        // aims, which lets the player aim at the drop bar itself.
        return mx >= bx && mx < bx + PlinkoSim.W * scale
                && my >= by - 20 && my < by + PlinkoSim.H * scale;
    }

    /** Screen pixels to peg units, accounting for the zoomed camera. */
    private double boardX(double mx) {
        // Inverts drawBoard's camera transform, where a board x shows at (x − camX) × zoom + camX.
        // For example, with camX 80 and zoom 1.04, a local 132 becomes 52 / 1.04 + 80 = 130.
        double local = (mx - bx) / scale;
        double x = (local - camX) / camZoom + camX;
        return Math.max(8.0, Math.min(152.0, x));
    }

    @Override
    public void mouseMoved(double mx, double my) {
        // Simply hovering over the board moves the aim; only a click or key sends a drop.
        if (overBoard(mx, my)) dropX = boardX(mx);
        super.mouseMoved(mx, my);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Button 0 is the left button. A left click aims at the click point and drops in one
        // action.
        if (event.button() == 0 && overBoard(event.x(), event.y())) {
            dropX = boardX(event.x());
            requestDrop();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /* ----- simulation / effects -------------------------------------------- */

    /** Gold → red → violet → blue → grey ladder: the magnitude is readable before the number is. */
    private static int multColor(int mult) {
        // The first threshold met wins, so 50 gets the ≥20 magenta, 3 gets the ≥2 teal, and 0 gets
        // dark grey.
        return mult >= 100 ? 0xFFFFC107
                : mult >= 20 ? 0xFFFF3EC8
                : mult >= 5 ? 0xFF9C6BFF
                : mult >= 2 ? 0xFF26E0C8
                : mult == 1 ? 0xFF7FA0B8 : 0xFF3A4450;
    }

    /** A weaker shake never interrupts a stronger one still in flight. */
    private void shake(long now, long ms, float amp) {
        // A new shake takes over when the old one has expired or when it is at least as strong.
        if (now - shakeMs < shakeLen && amp < shakeAmp) return;
        shakeMs = now;
        shakeLen = ms;
        shakeAmp = amp;
    }

    /**
     * Called once per frame at the start of extractRenderState, so all draw methods read state
     * that has just been advanced.
     */
    private void update(long now) {
        long ns = System.nanoTime();
        // Real elapsed seconds, capped at 0.1 s so a stall such as a window drag doesn't fling
        // balls through many steps at once.
        double dt = lastNs < 0 ? 0.0 : Math.min(0.1, (ns - lastNs) / 1_000_000_000.0);
        lastNs = ns;

        // Give up on the server after four seconds without a reply.
        boolean late = waiting && now - waitSinceMs > 4000L;
        // With no reply after 4 s, the screen stops waiting and turns auto off, so no further
        // requests are sent on their own.
        if (late) {
            waiting = false;
            auto = false;
            message = Component.translatable("minigamesarcade.coin.no_response").getString();
            messageBad = true;
        }

        // Iterates backward so remove(i) doesn't shift an unvisited entry into the slot just
        // checked.
        for (int i = queued.size() - 1; i >= 0; i--) {
            Queued q = queued.get(i);
            if (now >= q.at()) {
                play(q.sound(), q.pitch(), q.volume());
                queued.remove(i);
            }
        }

        // Advance flying balls; hits drive pegs, camera, and sound.
        float focusX = 0, focusY = 0;
        int flying = 0;
        for (Ball b : balls) {
            // Landed balls and balls whose staggered start time is still ahead are skipped, so
            // they neither move nor count as flying.
            if (b.landed || ns < b.startNs) continue;
            b.acc += dt * STEPS_PER_SEC;
            // The done check stops a ball from stepping past its end even when acc still holds
            // whole steps.
            while (b.acc >= 1.0 && !b.sim.done) {
                b.acc -= 1.0;
                b.sim.step();
                if (b.sim.pegHits != b.lastHits) {
                    b.lastHits = b.sim.pegHits;
                    // Passes lastFlying, the previous frame's total, because this frame's flying
                    // count is only partly tallied at this point.
                    pegHit(b, now, lastFlying);
                }
            }
            // Trail shrinks under load; gold balls get a longer one otherwise.
            // Uses the previous frame's flying count.
            b.push((float) b.sim.x, (float) b.sim.y,
                    lastFlying > 20 ? 6 : b.golden ? TRAIL_MAX : 14);
            // Golden balls shed a spark with chance 1 in 3 per frame, or 1 in 9 when more than 12
            // balls were flying.
            if (b.golden && fxRandom.nextInt(lastFlying > 12 ? 9 : 3) == 0) {
                spark((float) b.sim.x, (float) b.sim.y,
                        (fxRandom.nextFloat() - 0.5f) * 20, (fxRandom.nextFloat() - 0.8f) * 20,
                        0xFFFFE082, now, 400, 1);
            }
            if (b.sim.done) {
                b.landed = true;
                land(b, now);
            } else {
                focusX += (float) b.sim.x;
                focusY += (float) b.sim.y;
                flying++;
            }
        }

        // Stored so that next frame's peg hits, trails and landings can scale effects to this
        // frame's load.
        lastFlying = flying;

        // Camera eases toward the flying balls' average x while busy; off-zoom when idle.
        float tx = flying > 0 ? 80f
                + (focusX / flying - 80f) * 0.25f : 80f;
        float ty = 210f;
        float tz = flying > 0 ? 1.04f : 1.0f;
        // A frame-rate-independent ease factor. At 60 fps, k ≈ 1 − e^(−0.043) ≈ 0.042, so camX
        // covers about 4% of the remaining gap per frame.
        float k = (float) (1.0 - Math.exp(-dt * 2.6));
        camX += (tx - camX) * k;
        camY += (ty - camY) * k;
        camZoom += (tz - camZoom) * k;

        // A landed ball is dropped 900 ms after its slot last flashed. Another landing in the same
        // slot refreshes slotFlash, which keeps every ball resting there a little longer.
        balls.removeIf(b -> b.landed && now - slotFlash[Math.max(0, Math.min(12, b.slot))] > 900);
        floaters.removeIf(f -> now - f.born() > 1400);

        // Gravity sparks.
        float fdt = (float) dt;
        // Swap-remove: the last spark is copied into slot i and i is not advanced, so that moved
        // spark is checked in the same pass.
        for (int i = 0; i < sparkCount; ) {
            if (now - spBorn[i] > spLife[i]) {
                int last = --sparkCount;
                spX[i] = spX[last]; spY[i] = spY[last]; spVx[i] = spVx[last];
                spVy[i] = spVy[last]; spColor[i] = spColor[last];
                spBorn[i] = spBorn[last]; spLife[i] = spLife[last]; spSize[i] = spSize[last];
            } else {
                // Gravity of 90 board units per second squared, applied before moving the spark.
                spVy[i] += 90f * fdt;
                spX[i] += spVx[i] * fdt;
                spY[i] += spVy[i] * fdt;
                i++;
            }
        }
        // Confetti flutters and coins tumble; anything off-screen is dropped.
        for (Particle p : screenFx) {
            if (p.kind == 1) {
                // Confetti falls with 120 units/s² gravity, capped at 70 units/s. A sine sway is
                // seeded from each particle's size, so pieces drift out of step with each other.
                p.vy = Math.min(p.vy + 60f * 2 * fdt, 70f);
                p.vx += (float) Math.sin((now - p.born) / 180.0 + p.size * 7) * 40f * fdt;
            } else {
                // Coins fall faster: 260 units/s² gravity with a terminal speed of 260 units/s.
                p.vy = Math.min(p.vy + 130f * 2 * fdt, 260f);
            }
            p.x += p.vx * fdt;
            p.y += p.vy * fdt;
            p.rot += p.vr * fdt;
        }
        // Particles are dropped when they expire or once they pass 20 pixels below the screen,
        // whichever comes first.
        screenFx.removeIf(p -> now - p.born > p.life || p.y > this.height + 20);

        // Ease the ticket readout toward the truth; snap outright on the first
        // frame or on a jump of more than 5000.
        float target = ClientArcadeState.prizes();
        // Large jumps snap immediately instead of counting up for several seconds.
        if (shownTickets < 0 || Math.abs(target - shownTickets) > 5000f) {
            shownTickets = target;
        } else {
            // Eases toward the real count at a rate of 6 per second. The next line snaps the last
            // half ticket so the rounded display lands exactly on the target.
            shownTickets += (target - shownTickets) * (float) (1.0 - Math.exp(-dt * 6.0));
            if (Math.abs(target - shownTickets) < 0.5f) shownTickets = target;
        }

        // Auto-drop: fire the next round once the previous one has fully landed.
        if (auto && !waiting && roundPending == 0 && !anyFlying()
                && now - roundEndMs > AUTO_DELAY_MS) {
            if (canPay()) {
                requestDrop();
            } else {
                auto = false;
                message = Component.translatable("minigamesarcade.plinko.auto_off").getString();
                messageBad = true;
            }
        }
    }

    /**
     * Handles one new peg contact: it updates the ball's combo, lights the peg, sprays sparks and
     * plays a rate-limited tick. flying is the previous frame's count.
     */
    private void pegHit(Ball b, long now, int flying) {
        // A hit within 280 ms of the previous one extends the combo; a slower one restarts it at
        // 1.
        b.combo = now - b.lastHitMs < 280 ? b.combo + 1 : 1;
        b.lastHitMs = now;

        // The combo walks along the hue wheel from cyan as it climbs.
        int color = b.golden ? 0xFFFFE082
                : ArcadeFrame.hsv((0.52f + b.combo * 0.045f) % 1f, 0.55f, 1f);
        int peg = b.sim.lastPeg;
        // The index is checked against the flash arrays before being written.
        if (peg >= 0 && peg < pegFlashMs.length) {
            pegFlashMs[peg] = now;
            pegFlashColor[peg] = color;
        }
        // Sparks die with the crowd: a solo ball sprays 3 per peg, a loaded
        // board throttles.
        int sparks = flying > 20 ? (fxRandom.nextInt(4) == 0 ? 1 : 0)
                : flying > 8 ? 1 : 3;
        for (int s = 0; s < sparks; s++) {
            spark((float) b.sim.lastPegX, (float) b.sim.lastPegY,
                    (fxRandom.nextFloat() - 0.5f) * 50f, -fxRandom.nextFloat() * 40f,
                    color, now, 260 + fxRandom.nextInt(200), 1);
        }

        // Pitch climbs a note per hit in a major pentatonic, so any run sounds
        // melodic. Under load the gap between ticks widens.
        long gap = flying > 12 ? 90L : flying > 4 ? 55L : 30L;
        if (now - lastTickSound > gap) {
            lastTickSound = now;
            // Pitch worked: combo 7 gives n 6, so 12 + PENTA[1] = 14 semitones and 0.6 × 2^(14/12)
            // ≈ 1.35. From combo 9 (21 semitones) it is clamped at 2.0.
            int n = Math.min(b.combo - 1, 21);
            int semis = 12 * (n / PENTA.length) + PENTA[n % PENTA.length];
            float pitch = Math.min(2.0f, 0.6f * (float) Math.pow(2.0, semis / 12.0));
            play(SoundEvents.NOTE_BLOCK_PLING.value(), pitch, 0.22f);
            // A soft hat layered on each tick while the board is quiet.
            if (flying <= 4) play(SoundEvents.NOTE_BLOCK_HAT.value(), 1.7f, 0.1f);
        }
    }

    /**
     * Shows one ball's landing: it updates session and round totals, the history, floaters, sparks
     * and sound, then picks big-win, near-miss or golden feedback. Each ball reaches this exactly
     * once, from update or enforceCap.
     */
    private void land(Ball b, long now) {
        // The server decided the slot; re-derivation is purely to animate the
        // exact path that produced it. On desync we trust the server and flag it.
        int slot = b.slot;
        // A mismatch is only logged; the server's slot still decides every value shown below.
        if (b.sim.slot != slot) {
            MiniGamesArcade.LOGGER.warn(
                    "Plinko replay desync: local slot {} vs server slot {}", b.sim.slot, slot);
        }
        // Clamped to the 13 cups so that slot + 1 stays a valid EDGES index.
        slot = Math.max(0, Math.min(12, slot));
        slotFlash[slot] = now;
        int mult = ArcadeEconomy.PLINKO_MULTIPLIERS[slot];
        // The cup's center x is the midpoint of its two edges. Floaters, sparks and celebrations
        // are placed from it.
        float cx = (float) ((PlinkoSim.EDGES[slot] + PlinkoSim.EDGES[slot + 1]) / 2.0);
        sessionTickets += b.tickets;
        sessionBalls++;
        roundTickets += b.tickets;
        // Never goes below zero, even if balls land beyond what a round counted. Reaching zero
        // stamps roundEndMs for the auto delay.
        roundPending = Math.max(0, roundPending - 1);
        if (roundPending == 0) roundEndMs = now;

        // ABSOLUTE amount ("+76") rather than the multiplier.
        String label = (b.tickets > 0 ? "+" + b.tickets : "0");
        int color = mult >= 100 ? 0xFFFFD54F : mult >= 20 ? 0xFFFF3EC8
                : mult >= 2 ? 0xFF3EF0FF : mult == 1 ? 0xFFFFFFFF : 0xFF807F80;
        floaters.add(new Floater(cx, 172f, label, color, now, mult >= 20 ? 1.4f : 1.0f));

        history.addFirst(new Result(mult, b.tickets, b.golden, now));
        while (history.size() > HISTORY) history.removeLast();

        // Landing burst in the cup's own color, thinned under board load.
        int cupColor = multColor(mult);
        boolean busy = lastFlying > 8;
        // Winning cups get 10 sparks, or 3 when more than 8 balls were flying. Zero-multiplier
        // cups get 4, or 1 under load.
        int landSparks = busy ? (mult > 0 ? 3 : 1)
                : (mult > 0 ? 10 : 4);
        for (int i = 0; i < landSparks; i++) {
            spark(cx, 200f,
                    (fxRandom.nextFloat() - 0.5f) * 60f, -40f - fxRandom.nextFloat() * 70f,
                    ArcadeFrame.lerpColor(cupColor, 0xFFFFFFFF, 0.4f),
                    now, 500 + fxRandom.nextInt(300), 1);
        }

        // Landing sound by tier, rate-limited so many landings at once don't
        // stack; big wins are never silenced here.
        boolean quietLand = mult < BIG_MULT && now - lastLandSound < (busy ? 70L : 25L);
        if (!quietLand) lastLandSound = now;
        if (!quietLand) {
            if (mult == 0) {
                play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5f, 0.5f);
            } else if (mult < 5) {
                play(SoundEvents.NOTE_BLOCK_PLING.value(), 1.0f + mult * 0.2f, 0.6f);
            } else if (mult < 20) {
                play(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.4f, 0.8f);
                later(now, 90L, SoundEvents.NOTE_BLOCK_CHIME.value(), 1.8f, 0.6f);
            }
        }

        // A big multiplier or at least 40 tickets triggers the celebration. The near-miss check
        // runs only when neither holds.
        if (mult >= BIG_MULT || b.tickets >= 40) {
            celebrate(mult, b.tickets, cx, now);
        } else if (nearMiss(slot, b.sim.x)) {
            shake(now, 380, 2.5f);
            floaters.add(new Floater(cx, 158f,
                    Component.translatable("minigamesarcade.plinko.near_miss").getString(),
                    0xFFFF8A65, now, 1.1f));
            play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.7f, 0.6f);
            later(now, 140L, SoundEvents.NOTE_BLOCK_BASS.value(), 0.55f, 0.6f);
        }
        if (b.golden && b.tickets > 0) {
            play(SoundEvents.NOTE_BLOCK_CHIME.value(), 2.0f, 0.6f);
        }
        // The round total is announced only for multi-ball drops that won something, once the last
        // ball of the round has landed.
        if (roundPending == 0 && roundTickets > 0 && count() > 1) {
            message = Component.translatable("minigamesarcade.plinko.round", roundTickets).getString();
            messageBad = false;
        }
    }

    /**
     * True when the ball missed a big cup by less than 7 units. For example, in slot 3 with slot 4
     * ≥ 20×, an x 5 units short of EDGES[4] counts.
     */
    private boolean nearMiss(int slot, double x) {
        int[] m = ArcadeEconomy.PLINKO_MULTIPLIERS;
        // Landing in a big cup is a win, never a near miss.
        if (m[slot] >= BIG_MULT) return false;
        if (slot > 0 && m[slot - 1] >= BIG_MULT && x - PlinkoSim.EDGES[slot] < 7) return true;
        return slot < 12 && m[slot + 1] >= BIG_MULT && PlinkoSim.EDGES[slot + 1] - x < 7;
    }

    /**
     * Sets the flash, banner and big multiplier text, starts a shake, plays immediate and queued
     * sounds, and spawns confetti, coins and a spark burst. A jackpot (≥100×) gets stronger
     * versions of each.
     */
    private void celebrate(int mult, int tickets, float cx, long now) {
        boolean jackpot = mult >= 100;
        flashMs = now;
        flashColor = jackpot ? 0xFFE082 : 0xFFFFFF;
        bigText = mult + "x!";
        banner = Component.translatable(jackpot
                ? "minigamesarcade.plinko.jackpot" : "minigamesarcade.plinko.big_win").getString();
        bannerColor = jackpot ? 0xFFFFD54F : 0xFFFF3EC8;
        bannerMs = now;
        shake(now, jackpot ? 700 : 450, jackpot ? 6f : 3.5f);

        // Bell and level-up right away, then a deferred arpeggio.
        play(SoundEvents.NOTE_BLOCK_BELL.value(), jackpot ? 0.8f : 1.2f, 1.0f);
        play(SoundEvents.PLAYER_LEVELUP, jackpot ? 0.8f : 1.4f, 0.7f);
        if (jackpot) {
            play(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 0.6f);
        }
        // Ratios up the scale (about root, third, fifth and octave), queued 110 ms apart, starting
        // 120 ms after the bell.
        float[] jingle = {1.0f, 1.26f, 1.5f, 2.0f};
        for (int i = 0; i < jingle.length; i++) {
            later(now, 120 + i * 110L, SoundEvents.NOTE_BLOCK_BIT.value(), jingle[i], 0.55f);
        }
        // A trickle of XP-orb pings at random pitches.
        for (int i = 0; i < (jackpot ? 14 : 7); i++) {
            later(now, 300 + i * 90L, SoundEvents.EXPERIENCE_ORB_PICKUP,
                    1.2f + fxRandom.nextFloat() * 0.6f, 0.25f);
        }

        // Rainbow confetti over THE WHOLE SCREEN (not the board), capped by the
        // number of particles already alive.
        int confetti = Math.max(0, Math.min(jackpot ? 150 : 70, 240 - screenFx.size()));
        for (int i = 0; i < confetti; i++) {
            Particle p = new Particle(1, fxRandom.nextFloat() * this.width, -10f - fxRandom.nextFloat() * this.height * 0.4f,
                    (fxRandom.nextFloat() - 0.5f) * 60f, 20f + fxRandom.nextFloat() * 40f,
                    ArcadeFrame.hsv(fxRandom.nextFloat(), 0.75f, 1f), now,
                    3200 + fxRandom.nextInt(1500), fxRandom.nextFloat());
            p.vr = (fxRandom.nextFloat() - 0.5f) * 12f;
            screenFx.add(p);
        }
        // Gold coins tumbling down the screen.
        int coins = Math.max(0, Math.min(jackpot ? 70 : 28, 300 - screenFx.size()));
        for (int i = 0; i < coins; i++) {
            Particle p = new Particle(2, fxRandom.nextFloat() * this.width, -20f - fxRandom.nextFloat() * this.height * 0.6f,
                    (fxRandom.nextFloat() - 0.5f) * 30f, 30f + fxRandom.nextFloat() * 80f, 0xFFFFD54F, now,
                    3000 + fxRandom.nextInt(1000), 3.5f + fxRandom.nextFloat() * 2.5f);
            p.vr = 4f + fxRandom.nextFloat() * 8f;
            screenFx.add(p);
        }
        // A radial burst from just above the cup. Subtracting 60 from vertical speed throws it
        // mostly upward before spark gravity pulls it down.
        for (int i = 0; i < (jackpot ? 60 : 24); i++) {
            double a = fxRandom.nextDouble() * Math.PI * 2;
            double sp = 30 + fxRandom.nextDouble() * 90;
            spark(cx, 178f, (float) (Math.cos(a) * sp),
                    (float) (Math.sin(a) * sp - 60), ArcadeFrame.rainbow(now, i * 0.07f),
                    now, 700 + fxRandom.nextInt(600), 2);
        }
    }

    /* ----- rendering -------------------------------------------------------- */

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // Reads the clock once so update and every draw call in this frame share the same time.
        long now = ArcadeFrame.now();
        update(now);
        int bw = Math.round(160f * scale);
        int bh = Math.round(210f * scale);

        g.fillGradient(0, 0, this.width, this.height, 0xD0050310, 0xE0100420);

        // Camera shake over the whole composition (decays to nothing).
        float sx = 0, sy = 0;
        // Shake amplitude falls linearly from shakeAmp to 0 over shakeLen. Vertical movement is
        // 60% of horizontal and uses a different period, so the motion isn't a straight line.
        if (now - shakeMs < shakeLen) {
            float k = 1f - (float) (now - shakeMs) / shakeLen;
            sx = (float) Math.sin(now / 17.0) * shakeAmp * k;
            sy = (float) Math.cos(now / 23.0) * shakeAmp * 0.6f * k;
        }
        // The shake transform wraps the cabinet, board and history, but not the side panels,
        // buttons or celebration overlay.
        g.pose().pushMatrix();
        g.pose().translate(sx, sy);

        drawCabinet(g, bw, bh, now);
        // Clips to the board plus the 14-pixel drop strip, so zoomed or parallaxed content never
        // spills onto the cabinet.
        g.enableScissor(bx, by - 14, bx + bw, by + bh);
        g.pose().pushMatrix();
        g.pose().translate(bx, by);
        // Transform chain: board origin, then board scale, then zoom about (camX, camY). boardX
        // inverts this same chain for the mouse.
        g.pose().scale(scale, scale);
        g.pose().translate(camX, camY);
        g.pose().scale(camZoom, camZoom);
        g.pose().translate(-camX, -camY);
        drawBoard(g, now);
        g.pose().popMatrix();
        g.disableScissor();

        drawHistory(g, bx, by + bh + 6, bw, now);
        g.pose().popMatrix();

        drawLeftPanel(g, bx - 18 - SIDE_W, by, now);
        drawRightPanel(g, bx + bw + 16, by, now);
        // Widgets draw here, and the selection and auto outlines follow so that they sit on top of
        // the buttons.
        super.extractRenderState(g, mouseX, mouseY, a);
        if (countIndex < countButtons.size()) {
            NeonButton sel = countButtons.get(countIndex);
            g.outline(sel.getX() - 2, sel.getY() - 2, sel.getWidth() + 4, sel.getHeight() + 4,
                    ArcadeFrame.rainbow(now, 0f));
        }
        if (auto && autoButton != null) {
            NeonButton ab = autoButton;
            g.outline(ab.getX() - 2, ab.getY() - 2, ab.getWidth() + 4, ab.getHeight() + 4,
                    ArcadeFrame.withAlpha(0xFFFF3EC8, (now / 300) % 2 == 0 ? 0xFF : 0x60));
        }
        // Drawn last so the flash, banner and confetti cover everything, including the panels.
        drawCelebration(g, bw, bh, now);
    }

    /** The framed cabinet: glowing double border with chase lights, and the title. */
    private void drawCabinet(GuiGraphicsExtractor g, int bw, int bh, long now) {
        // The cabinet extends 10 pixels past the board on each side, 32 above it for the title,
        // and 26 below it for the history.
        int x0 = bx - 10, y0 = by - 32, x1 = bx + bw + 10, y1 = by + bh + 26;
        g.fill(x0 - 3, y0 - 3, x1 + 3, y1 + 3, ArcadeFrame.withAlpha(0xFFFF3EC8, 48 + (int) (32 * Math.sin(now / 400.0))));
        g.fillGradient(x0, y0, x1, y1, 0xFFE0A526, 0xFF8A5A12);
        g.fillGradient(x0 + 3, y0 + 3, x1 - 3, y1 - 3, 0xFF1A0F33, 0xFF0B0718);
        g.outline(x0 + 3, y0 + 3, x1 - x0 - 6, y1 - y0 - 6, 0xFF5A3A0A);
        for (int[] c : new int[][]{{x0 + 1, y0 + 1}, {x1 - 3, y0 + 1}, {x0 + 1, y1 - 3}, {x1 - 3, y1 - 3}}) {
            g.fill(c[0], c[1], c[0] + 2, c[1] + 2, 0xFFFFF3C0);
        }
        // Chase lights around the rim.
        int per = 2 * ((x1 - x0) / 8) + 2 * ((y1 - y0) / 8);
        int i = 0;
        long phase = now / 110;
        boolean big = now - bannerMs < 2500;
        for (int x = x0 + 4; x < x1 - 2; x += 8) {
            bulb(g, x, y0 + 1, i, phase, big, now);
            bulb(g, x, y1 - 2, per - i, phase, big, now);
            i++;
        }
        for (int y = y0 + 9; y < y1 - 6; y += 8) {
            bulb(g, x0 + 1, y, i, phase, big, now);
            bulb(g, x1 - 2, y, per - i, phase, big, now);
            i++;
        }
        ArcadeFrame.neonTitle(g, this.font, "PLINKO", bx + bw / 2f, by - 24, 1.25f, now);
    }

    private void bulb(GuiGraphicsExtractor g, int x, int y, int i, long phase, boolean party, long now) {
        // Normally every fourth bulb is lit, stepping every 110 ms. During a banner, every other
        // bulb is lit in rainbow colors.
        boolean lit = party ? (i + phase) % 2 == 0 : (i + phase) % 4 == 0;
        int c = party ? ArcadeFrame.rainbow(now, i * 0.05f) : (i % 2 == 0 ? 0xFFFFE082 : 0xFFFF7AD9);
        g.fill(x - 1, y - 1, x + 2, y + 2, lit ? ArcadeFrame.withAlpha(c, 80) : 0);
        g.fill(x, y, x + 1, y + 1, lit ? c : 0xFF4A3A20);
    }

    /**
     * Draws the board in board units (160×210 plus the strip down to −14) under the transforms set
     * up by extractRenderState.
     */
    private void drawBoard(GuiGraphicsExtractor g, long now) {
        int W = 160;
        int H = 210;

        // Starfield backdrop (fixed size, parallax with the camera) + vertical fade.
        g.fillGradient(0, -14, W, H, 0xFF0B1238, 0xFF2A0B40);
        // A soft "spotlight" pooled above the pegs.
        ArcadeFrame.disc(g, W / 2f, H * 0.45f, 70f, 0x10FFC94D);
        ArcadeFrame.disc(g, W / 2f, H * 0.45f, 44f, 0x10FF7AD9);
        for (float[] s : stars) {
            float layer = s[2];
            // Higher layers shift more with the camera and fall faster, giving three depths of
            // parallax.
            float px = s[0] - (camX - W / 2f) * 0.12f * layer;
            // Stars drift down at 0.004 × layer units per ms and wrap within −14..H.
            float py = (s[1] + 14f + now * 0.004f * layer) % (H + 14) - 14f - (camY - H / 2f) * 0.08f * layer;
            float tw = (float) Math.abs(Math.sin(now / 420.0 + s[3]));
            int al = (int) (30 + 90 * tw * layer / 3f);
            int c = layer >= 3 ? 0xFFE082 : layer >= 2 ? 0x80DEEA : 0xB39DDB;
            int ix = Math.round(px), iy = Math.round(py);
            g.fill(ix, iy, ix + 1, iy + 1, ArcadeFrame.withAlpha(c, al));
            if (layer >= 3 && tw > 0.8f) { // cross-flare the bright ones
                g.fill(ix - 1, iy, ix + 2, iy + 1, ArcadeFrame.withAlpha(c, al / 2));
                g.fill(ix, iy - 1, ix + 1, iy + 2, ArcadeFrame.withAlpha(c, al / 2));
            }
        }
        // Side rails: chasing warning lights.
        g.fill(0, -14, 2, H, 0xFF7A1E66);
        g.fill(W - 2, -14, W, H, 0xFF7A1E66);
        for (int y = -12; y < H; y += 8) {
            // Each rail segment lights when its index plus a 90 ms counter is a multiple of 5, so
            // the lit segments march down the rails.
            boolean lit = (y / 8 + now / 90) % 5 == 0;
            int c = lit ? 0xFFFF7AD9 : 0xFF4A1040;
            g.fill(0, y, 2, y + 3, c);
            g.fill(W - 2, y, W, y + 3, c);
        }

        // Drop indicator: chasing dashes + a bobbing orb.
        g.fillGradient(2, -14, W - 2, -9, 0xFFFFD54F, 0xFFB07A18);
        int hx = (int) Math.round(dropX);
        g.fill(hx - 4, -9, hx + 5, -7, 0xFFFFE9A0);
        // Dashes show the fall line from the aim only while a drop can be sent; they are hidden
        // while waiting.
        if (!waiting) {
            int off = (int) ((now / 40) % 6);
            for (int y = off; y < 178; y += 6) g.fill(hx, y, hx + 1, y + 3, 0x38FFFFFF);
        }
        float bob = (float) Math.sin(now / 250.0) * 0.6f;
        float hy = 5 + bob;
        // The aim orb dims to grey when the wallet can't cover the current drop.
        ArcadeFrame.disc(g, (float) dropX, hy, 5.5f, canPay() ? 0x40FFE082 : 0x20FFFFFF);
        ArcadeFrame.disc(g, (float) dropX, hy, 3.5f, canPay() ? 0xFFE0E6EA : 0xFF707070);
        ArcadeFrame.disc(g, (float) dropX - 1.2f, hy - 1.2f, 1.0f, 0xFFFFFFFF);
        if (auto) {
            ArcadeFrame.scaledText(g, this.font, "AUTO", (float) dropX, hy - 12, 0.5f,
                    ArcadeFrame.withAlpha(0xFF7AD9, (now / 250) % 2 == 0 ? 0xFF : 0x80), true);
        }

        // Wall bumpers on every other row.
        for (int r = 1; r < PlinkoSim.ROWS; r += 2) {
            float py = (float) PlinkoSim.pegY(r);
            ArcadeFrame.disc(g, 0, py, 7f, 0x30FFC94D);
            ArcadeFrame.disc(g, 0, py, 6f, 0xFFB07A18);
            ArcadeFrame.disc(g, W, py, 7f, 0x30FFC94D);
            ArcadeFrame.disc(g, W, py, 6f, 0xFFB07A18);
            ArcadeFrame.disc(g, 1, py - 1, 3f, 0xFFFFD54F);
            ArcadeFrame.disc(g, W - 1, py - 1, 3f, 0xFFFFD54F);
        }

        // Pegs: a circle sprite with a diagonal shimmer sweep; hit pegs glow.
        for (int r = 0; r < PlinkoSim.ROWS; r++) {
            int py = (int) PlinkoSim.pegY(r);
            for (int i = 0; i < PlinkoSim.pegCount(r); i++) {
                int px = (int) PlinkoSim.pegX(r, i);
                // Same indexing as pegHit uses when writing pegFlashMs.
                int id = r * PlinkoSim.MAX_PEGS + i;
                long fm = pegFlashMs[id];
                // Flash strength falls from 1 at the hit to 0 at 650 ms and goes negative
                // afterward, which the checks below treat as unlit.
                float k = fm == 0 ? 0f : 1f - (now - fm) / 650f;
                // A twelfth power keeps only the sine's peaks, so the shine is a narrow band. Its
                // phase depends on row + column, so it sweeps diagonally.
                float shimmer = (float) Math.pow(Math.max(0, Math.sin(now / 380.0 - (r + i) * 0.45)), 12) * 0.5f;
                int body = ArcadeFrame.lerpColor(0xFFD4A030, 0xFFFFF3C0,
                        Math.max(shimmer, Math.max(0f, k)));
                if (k > 0) {
                    int gc = pegFlashColor[id]; // the hitting ball's color
                    int gs = 6 + Math.round(10 * k);
                    // A glow sprite that shrinks from 16 to 6 units while fading, tinted with the
                    // color of the ball that hit the peg.
                    g.blit(RenderPipelines.GUI_TEXTURED, FX, px - gs / 2, py - gs / 2, 16, 0, gs, gs, 16, 16, FX_W, FX_H,
                            ArcadeFrame.withAlpha(gc & 0xFFFFFF, (int) (170 * k)));
                    body = ArcadeFrame.lerpColor(body, gc, k * 0.5f);
                }
                g.blit(RenderPipelines.GUI_TEXTURED, FX, px - 4, py - 4, 32, 0, 8, 8, 8, 8, FX_W, FX_H,
                        body | 0xFF000000);
            }
        }

        drawCups(g, now);

        // Balls: motion trails (decaying-opacity orb stamps), a soft halo, then
        // the crisp sprite so the shape stays round.
        long ns = System.nanoTime();
        for (Ball b : balls) {
            // Balls that haven't reached their start time are not drawn yet.
            if (ns < b.startNs) continue;
            int n = b.landed ? 0 : b.tSize;
            int tc = b.golden ? 0xFFD54F : 0x80DEEA;
            // Walks back from the newest trail point. Stamps shrink from about 6.6 to 2.5 units,
            // and alpha falls as (1 − i/n)², fading to almost nothing at the tail.
            for (int i = 1; i < n; i += 2) { // every other stamp: half the blits, same ribbon
                int idx = (b.tHead - i + TRAIL_MAX) % TRAIL_MAX;
                float f = 1f - (float) i / n;
                float d = 7f * (0.35f + 0.6f * f);
                g.pose().pushMatrix();
                g.pose().translate(b.tx[idx], b.ty[idx]);
                g.pose().scale(d / 8f, d / 8f);
                g.blit(RenderPipelines.GUI_TEXTURED, FX, -4, -4,
                        40, 0, 8, 8, 8, 8, FX_W, FX_H, ArcadeFrame.withAlpha(tc, (int) (150 * f * f)));
                g.pose().popMatrix();
            }
            g.pose().pushMatrix();
            g.pose().translate((float) b.sim.x, (float) b.sim.y);
            g.blit(RenderPipelines.GUI_TEXTURED, FX, -6, -6, 16, 0, 12, 12, 16, 16, FX_W, FX_H,
                    ArcadeFrame.withAlpha(tc, 96));
            g.blit(RenderPipelines.GUI_TEXTURED, FX, -4, -4,
                    b.golden ? 8 : 0, 0, 8, 8, 8, 8, FX_W, FX_H, 0xFFFFFFFF);
            g.pose().popMatrix();
        }

        // Sparks.
        for (int i = 0; i < sparkCount; i++) {
            // Alpha follows remaining life linearly, clamped to 0 for a spark that expired since
            // update ran.
            float life = 1f - (float) (now - spBorn[i]) / spLife[i];
            int sz = spSize[i] + 1;
            int x = Math.round(spX[i]), y = Math.round(spY[i]);
            g.fill(x, y, x + sz, y + sz, ArcadeFrame.withAlpha(spColor[i] & 0xFFFFFF, (int) (255 * Math.max(0f, life))));
        }

        // Floaters (+76): ease up with a quick overshoot pop.
        for (Floater f : floaters) {
            float t = (now - f.born()) / 1400f;
            // Scale rises from 0.6 to 1.2 over the first 12% of life, then eases back to 1.0 by t
            // ≈ 0.45. Meanwhile alpha falls as 1 − t².
            float pop = t < 0.12f ? 0.6f + t / 0.12f * 0.6f : 1.2f - Math.min(0.2f, (t - 0.12f) * 0.6f);
            ArcadeFrame.scaledText(g, this.font, f.text(), f.x(), f.y() - t * 26f,
                    f.scale() * 0.8f * pop,
                    ArcadeFrame.withAlpha(f.color() & 0xFFFFFF, (int) (255 * (1f - t * t))), true);
        }
    }

    private void drawCups(GuiGraphicsExtractor g, long now) {
        int top = 178;
        int floor = 204;
        int H = 210;

        // Cups run from y 178 to the bottom. Big-multiplier cups pulse and get a glowing lip, and
        // a fresh landing whitens the top for 900 ms.
        for (int s = 0; s < 13; s++) {
            int x0 = (int) Math.round(PlinkoSim.EDGES[s]);
            int x1 = (int) Math.round(PlinkoSim.EDGES[s + 1]);
            int mult = ArcadeEconomy.PLINKO_MULTIPLIERS[s];
            int base = multColor(mult);
            float fl = Math.max(0f, 1f - (now - slotFlash[s]) / 900f);
            float pulse = mult >= BIG_MULT ? 0.5f + 0.5f * (float) Math.sin(now / 260.0 + s) : 0f;
            int bodyTop = ArcadeFrame.withAlpha(base & 0xFFFFFF, 0x50 + (int) (0x30 * pulse));
            int bodyBot = ArcadeFrame.withAlpha(ArcadeFrame.lerpColor(base, 0xFF000000, 0.35f) & 0xFFFFFF, 0xE0);
            if (fl > 0) bodyTop = ArcadeFrame.lerpColor(bodyTop, 0xFFFFFFFF, fl * 0.6f);
            g.fillGradient(x0, top, x1, H, bodyTop, bodyBot);
            if (mult >= BIG_MULT) {
                g.fill(x0, top - 3, x1, top, ArcadeFrame.withAlpha(base & 0xFFFFFF, (int) (0x30 + 0x50 * pulse)));
            }
            g.fill(x0, floor, x1, H, base);
            g.fill(x0, floor, x1, floor + 1, ArcadeFrame.lerpColor(base, 0xFFFFFFFF, 0.5f));
        }
        // Dividers; the cup edges get a gold metal rim.
        for (int e = 1; e < PlinkoSim.EDGES.length - 1; e++) {
            int x = (int) Math.round(PlinkoSim.EDGES[e]);
            boolean cup = false;
            // An edge is gold when it borders any slot listed in CUP_SLOTS, on either side.
            for (int c : PlinkoSim.CUP_SLOTS) cup |= (c == e || c + 1 == e);
            g.fill(x - 1, top, x + 1, H, cup ? 0xFFFFD54F : 0xFFB0BEC5);
            g.fill(x - 1, top, x, H, cup ? 0xFFFFF3C0 : 0xFFE0E6EA);
            ArcadeFrame.disc(g, x, top, 1.6f, cup ? 0xFFFFE082 : 0xFFCFD8DC);
        }

        for (int s = 0; s < 13; s++) cupLabel(g, s, now);
    }

    private void cupLabel(GuiGraphicsExtractor g, int s, long now) {
        float x0 = (float) PlinkoSim.EDGES[s] + 1;
        float x1 = (float) PlinkoSim.EDGES[s + 1] - 1;
        float inner = x1 - x0;
        float cx = (x0 + x1) / 2f;
        int top = 178;
        int floor = 204;
        int mult = ArcadeEconomy.PLINKO_MULTIPLIERS[s];
        float fl = Math.max(0f, 1f - (now - slotFlash[s]) / 900f);
        boolean jackpot = mult >= 100;
        // Cups with less than 9 units inside stack their digits vertically instead of one line.
        boolean narrow = inner < 9.0f; // too narrow for a one-line label

        // The 100x cup gets a breathing glow under the lip, a gold fill, and a
        // sparkle scanning down the pocket.
        if (jackpot) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(now / 220.0);
            ArcadeFrame.disc(g, cx, top - 1, 7f + 2f * pulse,
                    ArcadeFrame.withAlpha(0xFFD54F, (int) (0x30 + 0x40 * pulse)));
            g.fillGradient(Math.round(x0), top + 1, Math.round(x1), floor,
                    0xFFFFE9A0, 0xFFE0A526);
            int sparkle = (int) ((now / 160) % 6);
            g.fill(Math.round(x0), top + 2 + sparkle * 4,
                    Math.round(x0) + 1, top + 3 + sparkle * 4, 0xFFFFFFFF);
        }
        String digits = String.valueOf(mult);
        int color = jackpot ? 0xFF3A2400 : mult == 0 ? 0xFFB0BEC5 : 0xFFFFFFFF;
        float bounce = 1f + 0.35f * fl * fl;

        if (!narrow) {
            // Wide cups: the classic centered "Nx" (auto-fit the number).
            String lbl = digits + "x";
            // Fits the label to the inner width, with a maximum of 0.8. bounce enlarges it by up
            // to 35% just after a landing.
            float scale = Math.min(0.8f, (inner - 0.5f) / Math.max(1, this.font.width(lbl) - 1)) * bounce;
            labelText(g, lbl, cx, floor - 9.5f, scale, color, !jackpot);
            return;
        }
        // Narrow cups: stack the digits down the cup's length so the big
        // multipliers never get crushed to a horizontal sliver.
        float scale = Math.min(0.72f, (inner - 0.3f) / 5.0f);
        float lineH = 8.0f * scale;
        int n = digits.length();
        float total = n * lineH + lineH * 0.8f;
        float y = top + 2 + Math.max(0f, (floor - top - 3 - total) / 2f);
        for (int i = 0; i < n; i++) {
            labelText(g, digits.substring(i, i + 1), cx, y + i * lineH, scale * bounce, color, !jackpot);
        }
        labelText(g, "x", cx, y + n * lineH, scale * 0.8f * bounce, color, !jackpot);
    }

    /** Scaled label, horizontally centered on cx. */
    private void labelText(GuiGraphicsExtractor g, String s, float cx, float y,
                           float scale, int color, boolean shadow) {
        g.pose().pushMatrix();
        g.pose().translate(cx, y);
        g.pose().scale(scale, scale);
        g.text(this.font, s, -this.font.width(s) / 2, 0, color, shadow);
        g.pose().popMatrix();
    }

    private void drawHistory(GuiGraphicsExtractor g, int x, int y, int w, long now) {
        // Chip width is shared over ten chips with 2-pixel gaps, but never less than 12. A
        // 288-pixel board gives 27.
        int cw = Math.max(12, (w - 9 * 2) / HISTORY);
        int ch = 14;
        int i = 0;
        for (Result r : history) {
            int cx = x + i * (cw + 2);
            float age = (now - r.ms()) / 250f;
            // Only the newest chip pops, from 0.6 to full size over 250 ms.
            float pop = (i == 0 && age < 1f) ? 0.6f + 0.4f * age : 1f;
            int c = multColor(r.mult());
            g.pose().pushMatrix();
            g.pose().translate(cx + cw / 2f, y + ch / 2f);
            g.pose().scale(pop, pop);
            g.fillGradient(-cw / 2, -ch / 2, cw / 2, ch / 2, ArcadeFrame.lerpColor(c, 0xFFFFFFFF, 0.25f),
                    ArcadeFrame.lerpColor(c, 0xFF000000, 0.4f));
            g.outline(-cw / 2, -ch / 2, cw, ch, r.golden() ? 0xFFFFD54F : ArcadeFrame.withAlpha(0x000000, 0xC0));
            g.pose().popMatrix();
            ArcadeFrame.scaledText(g, this.font, r.mult() + "x", cx + cw / 2f, y + 4,
                    0.55f * pop, r.mult() == 0 ? 0xFFB0BEC5 : 0xFFFFFFFF, false);
            i++;
        }
        // Remaining positions up to HISTORY are shown as faint placeholders.
        for (; i < HISTORY; i++) { // empty slots
            int cx = x + i * (cw + 2);
            g.fill(cx, y, cx + cw, y + ch, 0x30FFFFFF);
        }
    }

    private void drawCelebration(GuiGraphicsExtractor g, int bw, int bh, long now) {
        for (Particle p : screenFx) {
            // Particles stay fully opaque for the first two-thirds of their life, then fade out
            // over the last third.
            float life = 1f - (float) (now - p.born) / p.life;
            int al = (int) (255 * Math.min(1f, life * 3f));
            g.pose().pushMatrix();
            g.pose().translate(p.x, p.y);
            if (p.kind == 1) {
                g.pose().rotate(p.rot);
                g.fill(-2, -1, 2, 1, ArcadeFrame.withAlpha(p.color & 0xFFFFFF, al));
            } else {
                // |cos(rot)| narrows the coin horizontally as it spins, with a minimum of 0.15 so
                // it never vanishes edge-on.
                float squash = Math.max(0.15f, Math.abs((float) Math.cos(p.rot)));
                g.pose().scale(squash * p.size / 4f, p.size / 4f);
                g.blit(RenderPipelines.GUI_TEXTURED, FX, -4, -4,
                        48, 0, 8, 8, 8, 8, FX_W, FX_H, ArcadeFrame.withAlpha(0xFFFFFF, al));
            }
            g.pose().popMatrix();
        }
        // Flash over the whole GUI while the hit is fresh.
        long ft = now - flashMs;
        // A full-screen flash whose alpha falls from 160 to 0 over 320 ms.
        if (ft < 320) {
            g.fill(0, 0, this.width, this.height, ArcadeFrame.withAlpha(flashColor, (int) (160 * (1f - ft / 320f))));
        }
        long bt = now - bannerMs;
        if (bt < 2400 && !banner.isEmpty()) {
            // Punch-in: the multiplier pops up to about 4x with an overshoot,
            // then settles — the eye locks onto it before the hype line.
            float t = bt / 1000f;
            float s;
            if (t < 0.35f) {
                // u runs from −1 to 0. At t = 0 the ease is 1 − 2.7 + 1.7 = 0, so the scale is
                // 0.2; at t = 0.35 it is 1, so the scale is 4. In between, the curve goes past 1
                // before settling.
                float u = t / 0.35f - 1f;
                float ease = 1f + 2.7f * u * u * u + 1.7f * u * u; // easeOutBack
                s = 0.2f + 3.8f * ease;
            } else {
                // After the punch-in, the scale settles from 4 to 3.4 over 0.3 s with a ±0.15
                // wobble.
                float settle = Math.min(1f, (t - 0.35f) / 0.3f);
                s = 4f - 0.6f * settle + 0.15f * (float) Math.sin(now / 70.0);
            }
            // Full opacity until 1.9 s, then fading to zero at 2.4 s, when the banner stops
            // drawing.
            float fade = bt > 1900 ? 1f - (bt - 1900) / 500f : 1f;
            float cx = bx + bw / 2f, cy = by + bh * 0.36f;
            // Gold banner color is set only by jackpots, and then the big text cycles the rainbow.
            int big = bannerColor == 0xFFFFD54F ? ArcadeFrame.rainbow(now, 0) : bannerColor;
            ArcadeFrame.scaledText(g, this.font, bigText, cx, cy - 4 * s, s,
                    ArcadeFrame.withAlpha(big & 0xFFFFFF, (int) (255 * fade)), true);
            float bs = 1.6f + (float) Math.sin(now / 90.0) * 0.08f;
            ArcadeFrame.scaledText(g, this.font, banner, cx, cy + 6 * s, bs,
                    ArcadeFrame.withAlpha(bannerColor & 0xFFFFFF, (int) (255 * fade)), true);
        }
    }

    // ===== left: multiplier payout list =====

    private void drawLeftPanel(GuiGraphicsExtractor g, int x, int y, long now) {
        int w = SIDE_W, h = 150;
        g.fillGradient(x, y, x + w, y + h, 0xE0180F33, 0xE00B0718);
        g.outline(x, y, w, h, 0xFFB07A18);
        g.outline(x + 1, y + 1, w - 2, h - 2, ArcadeFrame.withAlpha(0xFFFF3EC8, 80));
        ArcadeFrame.glowText(g, this.font, Component.translatable("minigamesarcade.plinko.payouts").getString(),
                x + 6, y + 5, 0xFFFFD54F, 64);

        // Only these tiers are listed, each shown with multColor and the base ticket amount times
        // the multiplier.
        int[] shown = {100, 20, 5, 2, 1, 0};
        int yy = y + 18;
        for (int m : shown) {
            int c = multColor(m);
            g.fill(x + 6, yy - 1, x + 6 + 28, yy + 8, ArcadeFrame.withAlpha(c & 0xFFFFFF, 0x60));
            g.text(this.font, m + "x", x + 8, yy, m >= 100 ? ArcadeFrame.rainbow(now, 0) : 0xFFFFFFFF);
            g.text(this.font, "= " + ArcadeEconomy.PLINKO_BASE_TICKETS * m, x + 40, yy, 0xFFCFD8DC);
            ArcadeFrame.prizeIcon(g, x + 80, yy - 1, 9);
            yy += 11;
        }
        yy += 4;
        g.text(this.font, Component.translatable("minigamesarcade.plinko.golden", 2).getString(),
                x + 6, yy, ArcadeFrame.withAlpha(0xFFD54F, 200 + (int) (55 * Math.sin(now / 200.0))));
        yy += 14;
        for (String k : new String[]{"controls1", "controls2", "controls3", "controls4"}) {
            g.text(this.font, Component.translatable("minigamesarcade.plinko." + k).getString(), x + 6, yy, 0xFF90A4AE);
            yy += 10;
        }
    }

    // ===== right: wallet, ticket total, cost, session, status =====

    private void drawRightPanel(GuiGraphicsExtractor g, int x, int y, long now) {
        int w = SIDE_W;
        ArcadeFrame.drawWallet(g, this.font, x, y, w - 8, ClientArcadeState.wallet(),
                ClientArcadeState.freePlay());

        // Ticket readout: prize icon + animated count.
        g.fillGradient(x, y + 22, x + w - 8, y + 40, 0xF0201608, 0xF00C0804);
        g.outline(x, y + 22, w - 8, 18, ArcadeFrame.withAlpha(0xFFFFD54F, 192));
        ArcadeFrame.prizeIcon(g, x + 3, y + 23, 16);
        int shown = Math.round(shownTickets);
        // While the readout is still counting up to the real total, the number glows rainbow.
        boolean rising = shown < ClientArcadeState.prizes();
        ArcadeFrame.glowText(g, this.font, "x " + shown, x + 22, y + 27,
                rising ? ArcadeFrame.rainbow(now, 0.2f) : 0xFFFFD54F, 64);

        g.text(this.font, Component.translatable("minigamesarcade.plinko.balls").getString(),
                x, y + 45, 0xFFCFD8DC);

        g.text(this.font, Component.translatable("minigamesarcade.plinko.cost", cost()).getString(),
                x, y + 122, canPay() ? 0xFF80CBC4 : 0xFFEF5350);
        g.text(this.font, Component.translatable("minigamesarcade.plinko.session",
                        sessionTickets, sessionBalls).getString(),
                x, y + 134, 0xFFFFD54F);

        int yy = y + 148;
        // Waiting takes priority over any stored message, and the dots cycle 0–3 every 250 ms.
        if (waiting) {
            g.text(this.font, Component.translatable("minigamesarcade.coin.inserting").getString()
                    + ".".repeat((int) ((now / 250) % 4)), x, yy, 0xFF3EF0FF);
        } else if (!message.isEmpty()) {
            g.text(this.font, message, x, yy, messageBad ? 0xFFEF5350 : 0xFF81C784);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returns false so the game keeps running while the screen is open.
        return false;
    }

    @Override
    public BlockPos streamPos() {
        return pos;
    }

    @Override
    public int[] streamRect() {
        int bw = Math.round(160f * scale);
        int bh = Math.round(210f * scale);
        // Covers the cabinet around the board, title and history, clamped to the screen for
        // spectators.
        return ArcadeFrame.clampRect(bx - 8, by - 26, bw + 16, bh + 38, this.width, this.height);
    }
}
