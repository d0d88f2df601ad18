/*
 * Runs the client side of a block-stacking arcade game, where the player stops a sweeping row and
 * each row keeps only the part that overlaps the row below. A small state machine drives the run:
 * requestStart sends a start request, onBegin arms the run with a server token and seed, stop and
 * lock place rows locally, onResult corrects a row from the server's verdict, decide sends the
 * choice at the minor-prize row, and onEnd fills the summary. The sweep position comes from
 * StackerRules.leftAt using the seed, row, width and elapsed wall-clock milliseconds, and each
 * stop sends both the elapsed time and the computed left edge. Drawing happens in a scaled virtual
 * canvas, and every mouse handler divides by the same uiScale so widgets stay hit-testable. Effect
 * lists are advanced once per frame in extractRenderState and drawn by drawFx.
 */
package com.example.client;

import com.example.ModBlocks;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.StackerRules;
import com.example.block.GoldenCabinetBlock;
import com.example.client.spectate.Streamable;
import com.example.network.StackerNetworking;

import java.util.ArrayList;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import org.lwjgl.glfw.GLFW;

/** The Block Stacker client screen. The server referees every stop: the
 *  client locks each row optimistically, then reconciles with the server's
 *  result (left + width). Every placed block, sweeping row, falling part and
 *  break burst uses the vanilla block's own 16px texture. */
public class StackerScreen extends Screen implements Streamable {
    /**
     * Board size and the minor-prize row count come from ArcadeEconomy; lock enters the DECISION
     * state when the locked row count reaches MINOR.
     */
    private static final int COLS = ArcadeEconomy.STACKER_COLS;
    private static final int ROWS = ArcadeEconomy.STACKER_ROWS;
    private static final int MINOR = ArcadeEconomy.STACKER_MINOR_ROW;
    /**
     * Width of each side panel in virtual pixels; it is counted twice in panelW, once for each
     * side.
     */
    private static final int SIDE_W = 108;
    private static final int PANEL_H = 30; // cabinet header strip
    /**
     * Only counted into panelH so the hint line under the buttons has room.
     */
    private static final int FOOTER_H = 14;
    /**
     * Space kept free at each window edge when uiScale is computed.
     */
    private static final int MARGIN = 4;

    /**
     * Cabinet position: used for the golden-cabinet check, every outgoing payload, the best-score
     * lookup and streamPos.
     */
    private final BlockPos pos;
    /**
     * Chooses where leave() goes (back to ArcadeMenuScreen or a plain close) and whether the best
     * score is shown.
     */
    private final boolean fromCabinet;

    /** Attract mode replays this fixed seed every cycle. */
    private static final long DEMO_SEED = 1592635660L;

    /** Block textures in tower order, bottom to top. */
    private static final String[] BLOCKS = {"dirt", "cobblestone", "stone", "oak_planks", "bricks",
            "copper_block", "iron_block", "lapis_block", "redstone_block", "gold_block",
            "amethyst_block", "diamond_block", "emerald_block", "ancient_debris_side", "netherite_block"};
    /**
     * One ARGB glow color per tower row, in the same order as BLOCKS; drawBoard and drawRightPanel
     * index it by row with no clamp, so it needs at least ROWS entries.
     */
    static final int[] GLOW = {0xFF9A6B45, 0xFFA0A0A0, 0xFFC8C8C8, 0xFFD8B070, 0xFFE0705A,
            0xFFF0905A, 0xFFE8E8F0, 0xFF4A7BFF, 0xFFFF3030, 0xFFFFD54F,
            0xFFC27BFF, 0xFF5CF5E8, 0xFF2EE87A, 0xFFB07A60, 0xFFFF6EC7};
    /**
     * Texture ids parallel to BLOCKS, filled once by the static block below; blitBlock clamps its
     * index to the last entry.
     */
    private static final Identifier[] TEX = new Identifier[BLOCKS.length];

    static {
        for (int i = 0; i < BLOCKS.length; i++) {
            // Builds a vanilla path such as "textures/block/dirt.png" from each name.
            TEX[i] = Identifier.withDefaultNamespace("textures/block/" + BLOCKS[i] + ".png");
        }
    }

    /**
     * ATTRACT is the idle demo, WAITING has sent a start with no token yet, PLAYING has a live
     * sweep, DECISION sits at the minor line, RESOLVING waits for the server's end message,
     * SUMMARY shows it.
     */
    private enum State { ATTRACT, WAITING, PLAYING, DECISION, RESOLVING, SUMMARY }

    /**
     * Prefixes the key with "minigamesarcade.stacker." and resolves it to a plain String at once,
     * so text built in init stays fixed until it is set again.
     */
    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.stacker." + key, args).getString();
    }

    /** Effect particles: falling parts, texture bits, sparks and confetti. */
    private static final class Falling { int tex; float x; float y; float vx; float vy; float rot; float vr; boolean landed; }
    /**
     * tex >= 0 draws a 4x4 patch of TEX[tex] taken at (u, v); tex -1 draws a solid square of
     * color. gravity -1 means the 380 px/s² default in stepBits, and drag adds horizontal damping
     * plus a fall-speed cap.
     */
    private static final class Bit {
        int tex; int color; float x; float y; float vx; float vy; float u; float v;
        float life; int size; float gravity = -1; boolean drag;
    }
    /**
     * A row of -1 together with banner = true marks the one centered message from say(); other
     * popups float above their row. drawFx removes banners after 1600 ms and others after 1100 ms,
     * counted from born.
     */
    private static final class Popup { final String text; final int row; final int color; final long born; boolean banner; Popup(String s, int r, int c, long b) { text = s; row = r; color = c; born = b; } }

    /**
     * Cosmetic randomness only; the sweep is driven by the server seed, never by this generator.
     */
    private final Random fx = new Random();
    private final List<Falling> falling = new ArrayList<>();
    private final List<Bit> bits = new ArrayList<>();
    private final List<Popup> popups = new ArrayList<>();
    /**
     * Kept apart from bits because confetti is drawn over the whole cabinet after the scissor is
     * released, while bits are clipped to the screen rect.
     */
    private final List<Bit> confetti = new ArrayList<>();

    private State state = State.ATTRACT;
    /**
     * Run id issued by the server; 0 means no run. Stops, decisions and forfeits are only sent
     * with a non-zero token, and results or ends carrying another token are ignored.
     */
    private long token;
    /**
     * With row, width and elapsed ms, decides the sweep's left edge through StackerRules.leftAt.
     */
    private long seed;
    /**
     * Index of the row now sweeping (0 is the ground); after topping out it equals ROWS, which the
     * draw code checks for.
     */
    private int row;
    /**
     * Width of the sweeping row, taken from StackerRules.width applied to the width kept below.
     */
    private int rowWidth;
    private long rowStartMs;        // when the current sweep turns on
    /**
     * True from a stop until the next sweep is armed; it blocks repeated stops and hides the
     * moving row.
     */
    private boolean stopped;
    /**
     * Kept extent of each placed row, written before placed is raised past it, so stale entries
     * from an earlier run are never drawn.
     */
    private final int[] lefts = new int[ROWS];
    private final int[] widths = new int[ROWS];
    /**
     * Wall-clock time each row's stop was sent; onResult times the next sweep from it when it has
     * to correct a row.
     */
    private final long[] stopSentMs = new long[ROWS];
    /**
     * Number of rows drawn as placed; it can fall behind row after a server-confirmed miss.
     */
    private int placed;
    private int perfects;
    /**
     * Cleared by the first row above the ground that loses blocks; the ground row never affects
     * it.
     */
    private boolean allPerfect = true;
    /**
     * Start of the first sweep, the base of the elapsed-time readout.
     */
    private long runStartMs;
    /**
     * Base of the 60-second countdown shown in the decision overlay.
     */
    private long decisionSinceMs;
    /**
     * These -10_000 starts put the Escape arm, shake and flash well in the past for any
     * non-negative ArcadeFrame.now(), so none is in effect when the screen opens.
     */
    private long escArmedMs = -10_000;
    private String message = "";
    /**
     * Also the base of the WAITING timeout; requestStart sets it, and any say() call resets it as
     * well.
     */
    private long messageMs;
    private long shakeMs = -10_000;
    /**
     * Peak shake offset in virtual pixels; shakeMs is the time the shake ends.
     */
    private float shakeAmp;
    private long flashMs = -10_000;
    /**
     * Flash color; only its RGB is used, the alpha is recomputed while it fades.
     */
    private int flashColor;
    /**
     * Previous frame time, used to compute the effect step dt.
     */
    private long lastFrameMs = ArcadeFrame.now();

    /**
     * -1 until onEnd; drawSummary treats any value it does not list as a plain game over.
     */
    private int endOutcome = -1;
    private int endRows;
    private int endScore;
    /**
     * -1 hides the rank in the summary footer; otherwise it is shown one-based.
     */
    private int endRank = -1;
    private int endTickets;
    /**
     * EMPTY hides the prize lines in the summary.
     */
    private ItemStack endPrize = ItemStack.EMPTY;
    private int endJackpot;
    private int endPerfects;
    /**
     * When the summary began: Space/Enter only restart after 900 ms of it, and the major-win title
     * pulse uses its age.
     */
    private long endMs;

    // Layout, computed in init().
    /** The whole UI renders at this scale so the cabinet — tower, HUD and
     *  buttons — fits the window. uiScale <= 1, so virtual coords always
     *  cover the real window. */
    private float uiScale = 1f;
    private int vw; // virtual width/height: width / height in this coordinate space
    private int vh;
    private int panelLeft;
    private int panelTop;
    private int panelW;
    private int panelH;
    private int cell; // tower cell px; derived from the height we have to spend
    private int bx;
    private int by; // tower grid origin (inside the CRT rect)
    /**
     * Screen (CRT) rect with exclusive right and bottom edges; it bounds stop clicks, the effects
     * scissor, text width and the stream rect.
     */
    private int sx0; // CRT rect
    private int sy0;
    private int sx1;
    private int sy1;

    // Widgets.
    private NeonButton startButton;
    /**
     * Shares its position with startButton; updateButtons never shows both, since their states do
     * not overlap.
     */
    private NeonButton stopButton;
    private NeonButton takeTickets;
    private NeonButton takePlush;
    private NeonButton goMajor;
    private NeonButton againButton;
    private NeonButton backButton;

    /**
     * Only stores the cabinet and how the screen was opened; layout waits for init, when the
     * window size is known.
     */
    public StackerScreen(BlockPos pos, boolean fromCabinet) {
        super(Component.translatable("minigamesarcade.game.block_stacker"));
        this.pos = pos;
        this.fromCabinet = fromCabinet;
    }

    /**
     * Reads the block at pos on every call, so the multiplier follows the world live; it is false
     * before a level is loaded.
     */
    private boolean golden() {
        return minecraft != null && minecraft.level != null
                && minecraft.level.getBlockState(pos).getBlock() instanceof GoldenCabinetBlock;
    }

    /**
     * Multiplier for ticket amounts shown on labels, for example STACKER_MINOR_TICKETS ×
     * GOLDEN_MULTIPLIER on a golden cabinet and × 1 otherwise.
     */
    private int mult() {
        return golden() ? ArcadeEconomy.GOLDEN_MULTIPLIER : 1;
    }

    /**
     * Derives every size and position from width and height, then creates the widgets and syncs
     * their visibility through updateButtons.
     */
    @Override
    protected void init() {
        // Every size below derives from `cell`, which shrinks with the
        // height available for the tower.
        cell = Math.max(8, Math.min(16, (height - 112) / ROWS));

        // The screen pads the board by 32 px on each side and 8 px top and bottom; the cabinet
        // adds 8 px of frame on each side.
        int boardW = COLS * cell;
        int boardH = ROWS * cell;
        int screenW = boardW + 64;
        int screenH = boardH + 16;
        int cabinetW = screenW + 16;

        // Shrink-to-fit: when not even the shrunken cabinet fits at 1:1,
        // render the whole UI smaller (uiScale <= 1).
        panelW = SIDE_W + 12 + cabinetW + 12 + SIDE_W;
        // Header 28, screen, 30 for the button row, a 6 px gap, then the footer.
        panelH = 28 + screenH + 30 + 6 + FOOTER_H;
        // Example: a 500-wide window with panelW 600 gives (500 - 8) / 600 ≈ 0.82, and the smaller
        // of the width and height ratios wins; the cap at 1 means the UI is never enlarged.
        uiScale = Math.min(1f, Math.min((width - MARGIN * 2f) / panelW, (height - MARGIN * 2f) / panelH));
        // The 0.25 floor stops the canvas from collapsing in tiny windows, at the price of the
        // panel spilling past the edges.
        uiScale = Math.max(0.25f, uiScale);
        // Window size measured in canvas units, for example 500 / 0.82 ≈ 610; centering uses these
        // rather than width and height.
        vw = Math.round(width / uiScale);
        vh = Math.round(height / uiScale);

        // Centers the panel in the canvas; the origin goes negative when the panel is larger than
        // the canvas.
        panelLeft = (vw - panelW) / 2;
        panelTop = (vh - panelH) / 2;

        // The screen starts after the left panel, the 12 px gap and the 8 px cabinet frame.
        sx0 = panelLeft + SIDE_W + 12 + 8;
        sx1 = sx0 + screenW;
        sy0 = panelTop + 22 + 6;
        sy1 = sy0 + screenH;
        // Centers the board across the screen; the 8 px top inset matches the 16 px added to
        // screenH.
        bx = sx0 + (screenW - boardW) / 2;
        by = sy0 + 8;

        // Button row sits 8 px under the screen, centered on it.
        int py = sy1 + 8;
        int cx = (sx0 + sx1) / 2;
        // Main buttons are at most 100 px wide and at least 4 px narrower than the screen on each
        // side; paired buttons split the width around a 4 px gap.
        int mainW = Math.min(100, screenW - 8);
        int pairW = Math.min(100, screenW / 2 - 4);
        // The tag gets a supplier, so the price or FREE is read whenever the button asks for it
        // rather than fixed here.
        startButton = addRenderableWidget(new NeonButton(cx - mainW / 2, py, mainW, 18,
                Component.literal(tr("start")), 0xFF39FF6A, this::requestStart)
                .tag(() -> ClientArcadeState.freePlay() ? "FREE" : String.valueOf(ArcadeEconomy.STACKER_COST)));
        stopButton = addRenderableWidget(new NeonButton(cx - mainW / 2, py, mainW, 18,
                Component.literal(tr("stop")), 0xFFFF5252, this::stop));

        int dw = 96;
        int dy = by + 5 * cell - 6; // just above the minor-prize line
        int dx = sx1 + 8 + 12;
        // This label shows the unmultiplied count; updateButtons replaces it with the multiplied
        // one on its first call.
        takeTickets = addRenderableWidget(new NeonButton(dx, dy, dw, 18,
                Component.literal(tr("take_tickets", ArcadeEconomy.STACKER_MINOR_TICKETS)), 0xFFFFD54F, () -> decide(0)));
        takePlush = addRenderableWidget(new NeonButton(dx, dy + 22, dw, 18,
                Component.literal(tr("take_plush")), 0xFFFF3EC8, () -> decide(1)));
        goMajor = addRenderableWidget(new NeonButton(dx, dy + 48, dw, 22,
                Component.literal(tr("go_major")), 0xFF3EF0FF, () -> decide(2)));
        againButton = addRenderableWidget(new NeonButton(cx - pairW - 2, py, pairW, 18,
                Component.literal(tr("again")), 0xFF39FF6A, this::requestStart)
                .tag(() -> ClientArcadeState.freePlay() ? "FREE" : String.valueOf(ArcadeEconomy.STACKER_COST)));
        backButton = addRenderableWidget(new NeonButton(cx + 2, py, pairW, 18,
                Component.literal(tr("back")), 0xFFFF3EC8, this::leave));
        updateButtons();
    }

    /**
     * Derives every widget's visibility and enabled flag from state; it runs after each state
     * change and on every frame, and does nothing before init has built the widgets.
     */
    private void updateButtons() {
        if (startButton == null) return;
        // Start and Again stay visible but disabled when the player cannot pay, so the overlay can
        // explain why.
        boolean canPay = ClientArcadeState.canPlay(ArcadeGame.BLOCK_STACKER);
        startButton.visible = state == State.ATTRACT;
        startButton.active = canPay;
        stopButton.visible = state == State.PLAYING || state == State.WAITING || state == State.RESOLVING;
        // Stop stays visible through WAITING and RESOLVING but only works during a live, unstopped
        // sweep.
        stopButton.active = state == State.PLAYING && !stopped;

        boolean decision = state == State.DECISION;
        takeTickets.visible = decision;
        takePlush.visible = decision;
        goMajor.visible = decision;
        // Relabelled on every call because mult() reads the cabinet block live.
        takeTickets.setMessage(Component.literal(tr("take_tickets", ArcadeEconomy.STACKER_MINOR_TICKETS * mult())));

        againButton.visible = state == State.SUMMARY;
        againButton.active = canPay;
        backButton.visible = state == State.SUMMARY;
    }

    /**
     * True while a server-issued run can still change; forfeits in leave and removed depend on it.
     */
    private boolean active() {
        return token != 0 && (state == State.PLAYING || state == State.DECISION || state == State.RESOLVING);
    }

    // ── Inputs ───────────────────────────────────────────────────────────

    private void requestStart() {
        // Only from idle or the summary, so presses while waiting or playing never send a second
        // start.
        if (state != State.ATTRACT && state != State.SUMMARY) return;
        if (!ClientArcadeState.canPlay(ArcadeGame.BLOCK_STACKER)) {
            say(tr("need_token", ArcadeEconomy.STACKER_COST), 0xFFFFB74D);
            play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.6f);
            return;
        }
        // Clears the previous tower before WAITING, so the demo and old rows vanish while the
        // start is pending.
        resetBoard();
        state = State.WAITING;
        messageMs = ArcadeFrame.now(); // the waiting timeout counts from here
        // The start carries only the cabinet position; the token and seed come back in onBegin.
        ClientPlayNetworking.send(new StackerNetworking.StartPayload(pos));
        play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.5f, 0.6f);
        play(SoundEvents.NOTE_BLOCK_BIT.value(), 1.2f, 0.6f);
        updateButtons();
    }

    /**
     * lefts and widths are left as they are: placed = 0 keeps them hidden and each row is
     * rewritten before it is drawn again. Break bits are not cleared and fade out by themselves.
     */
    private void resetBoard() {
        token = 0;
        row = 0;
        rowWidth = ArcadeEconomy.STACKER_START_WIDTH;
        placed = 0;
        perfects = 0;
        allPerfect = true;
        stopped = false;
        endOutcome = -1;
        endPrize = ItemStack.EMPTY;
        falling.clear();
        popups.clear();
        confetti.clear();
    }

    /**
     * The pot is updated before the state check, so a late answer after a timeout still refreshes
     * the prize shelf.
     */
    public void onBegin(StackerNetworking.BeginPayload p) {
        ClientArcadeState.setPot(p.pot());
        if (state != State.WAITING) return;
        // START_FREE counts as success just like START_OK; any other status returns to ATTRACT
        // with a message.
        if (p.status() != StackerNetworking.START_OK && p.status() != StackerNetworking.START_FREE) {
            // Known failures map to their own message key; any unknown status falls back to
            // err.invalid.
            String key = switch (p.status()) {
                case StackerNetworking.START_NO_FUNDS -> "err.funds";
                case StackerNetworking.START_BUSY -> "err.busy";
                case StackerNetworking.START_COOLDOWN -> "err.cooldown";
                default -> "err.invalid";
            };
            say(tr(key), 0xFFFFB74D);
            play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.6f);
            state = State.ATTRACT;
            updateButtons();
            return;
        }
        token = p.token();
        seed = p.seed();
        // Sweep timing uses System.currentTimeMillis, as stop, lock and drawBoard do, so their
        // times compare directly; ArcadeFrame.now() is only used for effects and UI timers.
        long now = System.currentTimeMillis();
        ClientPlayNetworking.send(new StackerNetworking.ReadyPayload(token));
        row = 0;
        rowWidth = StackerRules.width(0, ArcadeEconomy.STACKER_START_WIDTH); // schedule derived, never sent
        // During the lead-in the elapsed time is negative, which drawBoard shows as a blinking
        // grey row and stop ignores.
        rowStartMs = now + ArcadeEconomy.STACKER_START_DELAY_MS;
        runStartMs = rowStartMs;
        stopped = false;
        state = State.PLAYING;
        say(tr("get_ready"), 0xFF3EF0FF);
        updateButtons();
    }

    /**
     * Computes the left edge locally from the elapsed time, sends both to the server and locks the
     * row at once without waiting for the reply.
     */
    private void stop() {
        if (state != State.PLAYING || stopped || token == 0) return;
        long now = System.currentTimeMillis();
        long t = now - rowStartMs;
        if (t < 0) return; // lead-in: nothing to stop
        int left = StackerRules.leftAt(seed, row, rowWidth, t);
        stopped = true;
        stopSentMs[row] = now;
        // Elapsed time is clamped to the int range before it goes into the payload.
        ClientPlayNetworking.send(new StackerNetworking.StopPayload(token, row, (int) Math.min(Integer.MAX_VALUE, t), left));
        lock(row, left, rowWidth, now); // optimistic; the server confirms or corrects
    }

    /** Cut the overhang off the row and start the next sweep. Called
     *  optimistically on stop; the server's result may correct it. */
    private void lock(int r, int left, int w, long now) {
        // The ground row keeps everything; every higher row is cut to its overlap with the row
        // below.
        int keptLeft = left;
        int keptWidth = w;
        if (r > 0) {
            // o[0] is the kept left and o[1] the kept width; a kept width of 0 or less is treated
            // as a miss.
            int[] o = StackerRules.overlap(left, w, lefts[r - 1], widths[r - 1]);
            keptLeft = o[0];
            keptWidth = o[1];
        }
        int dropped = 0;
        // Walks the row as stopped; each column outside the kept span falls, tipping left when it
        // lies left of the kept part and right otherwise. Example: a row at left 3, width 3 that
        // keeps left 3, width 2 drops column 5 to the right.
        for (int c = left; c < left + w; c++) {
            if (c < keptLeft || c >= keptLeft + keptWidth) {
                spawnFalling(r, c, c < keptLeft ? -1 : 1);
                dropped++;
            }
        }
        // The lock sound always plays; the break sound and shake only when blocks fell, with a
        // stronger shake for a total miss.
        clunk(r, keptWidth > 0);
        if (dropped > 0) {
            breakSound(r);
            shake(keptWidth > 0 ? 2.5f : 5f, 320);
        }
        // On a miss, lefts, widths and placed are untouched, so the missed row is never drawn as
        // placed; only its falling pieces show.
        if (keptWidth <= 0) {
            // MISS. The final screen comes from the server's end message,
            // so there is nothing to show here but the drama.
            state = State.RESOLVING;
            say(tr("missed"), 0xFFFF5252);
            updateButtons();
            return;
        }

        lefts[r] = keptLeft;
        widths[r] = keptWidth;
        placed = r + 1;
        // Perfect means a row above the ground kept its full width; the ground row can never
        // count.
        boolean perfect = r > 0 && keptWidth == w;
        if (perfect) {
            perfects++;
            sparkle(r, keptLeft, keptWidth);
            // r + 1 is the one-based height; the bonus amount only appears from
            // STACKER_PERFECT_BONUS_FROM_ROW up, multiplied on a golden cabinet.
            boolean bonus = r + 1 >= ArcadeEconomy.STACKER_PERFECT_BONUS_FROM_ROW;
            popup(tr("perfect") + (bonus ? "  +" + (ArcadeEconomy.STACKER_PERFECT_BONUS_TICKETS * mult()) : ""),
                    r, ArcadeFrame.rainbow(now, 0f));
            // Pitch climbs 0.06 per perfect so far in the run, so repeated perfects sound higher.
            play(SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f + perfects * 0.06f, 0.9f);
            play(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.2f + Math.min(0.8f, r * 0.05f), 0.6f);
        } else if (r > 0) {
            allPerfect = false;
        }

        // Advances to the next row, then one of three things happens: the top is reached, the
        // minor line is reached, or the next sweep is armed.
        row = r + 1;
        // After the top row, row equals ROWS, which keeps drawBoard from drawing a sweep.
        if (row >= ROWS) {
            state = State.RESOLVING; // summary comes from the server
            flash(0xFFFFD54F);
        } else if (row == MINOR) {
            state = State.DECISION;
            decisionSinceMs = now;
            flash(0xFFFFD54F);
            play(SoundEvents.PLAYER_LEVELUP, 1.3f, 0.6f);
            play(SoundEvents.BELL_BLOCK, 1.2f, 0.5f);
            say(tr("minor_reached"), 0xFFFFD54F);
        } else {
            // Example: a fully kept row of 3 whose schedule gives 2 for the next row shows the
            // narrow popup; a row that already lost blocks does not.
            rowWidth = StackerRules.width(row, keptWidth);
            if (rowWidth < w && keptWidth >= w) {
                popup(tr("narrow"), row, 0xFFFFB74D);
            }
            // The next sweep waits STACKER_ROW_GAP_MS after the stop.
            rowStartMs = now + ArcadeEconomy.STACKER_ROW_GAP_MS;
            stopped = false;
        }
        updateButtons();
    }

    /**
     * Reconciles one row with the server's verdict; replies for another run, or after the run
     * ended, are dropped.
     */
    public void onResult(StackerNetworking.ResultPayload p) {
        if (p.token() != token || token == 0) return;
        int r = p.row();
        // On a desync the client forfeits and waits in RESOLVING for the end message.
        if (p.status() == StackerNetworking.RESULT_DESYNC) {
            say(tr("err.sync"), 0xFFFF5252);
            ClientPlayNetworking.send(new StackerNetworking.ForfeitPayload(token));
            state = State.RESOLVING;
            updateButtons();
            return;
        }
        if (r < 0 || r >= ROWS) return;
        // For a miss, mismatch means the client still shows row r as placed; otherwise it means a
        // different kept extent, or the client never placed row r (it saw a miss or has not
        // stopped it yet).
        boolean mismatch = p.status() == StackerNetworking.RESULT_MISS
                ? placed > r
                : (lefts[r] != p.keptLeft() || widths[r] != p.keptWidth() || placed <= r);
        if (!mismatch) return; // optimistic already; the common case ends here
        long now = System.currentTimeMillis();
        say(tr("adjusted"), 0xFFFFB74D);
        if (p.status() == StackerNetworking.RESULT_MISS) {
            // Server saw a miss where we optimistically kept blocks:
            // drop every local block ourselves.
            for (int c = lefts[r]; c < lefts[r] + widths[r]; c++) {
                spawnFalling(r, c, fx.nextBoolean() ? 1 : -1);
            }
            breakSound(r);
            placed = r;
            state = State.RESOLVING;
            updateButtons();
            return;
        }
        // Adopts the server's extent; setting row to r + 1 drops any local progress made past row
        // r.
        lefts[r] = p.keptLeft();
        widths[r] = p.keptWidth();
        placed = r + 1;
        row = r + 1;
        switch (p.status()) {
            // If already deciding, decisionSinceMs is kept so the countdown does not restart.
            case StackerNetworking.RESULT_DECISION -> {
                if (state != State.DECISION) {
                    state = State.DECISION;
                    decisionSinceMs = now;
                }
            }
            case StackerNetworking.RESULT_RESOLVED -> state = State.RESOLVING;
            // Resumes play; the next sweep is timed from when this row's stop was sent, using the
            // same gap lock uses, so the correction does not shift the schedule. If no stop was
            // recorded for row r, the current time is used.
            default -> {
                state = State.PLAYING;
                rowWidth = StackerRules.width(row, p.keptWidth());
                long sent = stopSentMs[r] > 0 ? stopSentMs[r] : now;
                rowStartMs = sent + ArcadeEconomy.STACKER_ROW_GAP_MS;
                stopped = false;
            }
        }
        updateButtons();
    }

    /**
     * Sends the choice with the run token; CHOICE_GO_ON arms the next sweep, and any other choice
     * waits in RESOLVING for the end message.
     */
    private void decide(int choice) {
        if (state != State.DECISION || token == 0) return;
        ClientPlayNetworking.send(new StackerNetworking.DecisionPayload(token, choice));
        long now = System.currentTimeMillis();
        if (choice == StackerNetworking.CHOICE_GO_ON) {
            state = State.PLAYING;
            // The next width comes from the schedule applied to the last placed row's width, just
            // as lock does between rows.
            rowWidth = StackerRules.width(row, widths[row - 1]);
            rowStartMs = now + ArcadeEconomy.STACKER_ROW_GAP_MS;
            stopped = false;
            say(tr("risk_it"), 0xFF3EF0FF);
            play(SoundEvents.NOTE_BLOCK_PLING.value(), 1.6f, 0.8f);
            play(SoundEvents.FIREWORK_ROCKET_LAUNCH, 1.2f, 0.5f);
        } else {
            state = State.RESOLVING;
            play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0f, 0.7f);
        }
        updateButtons();
    }

    /**
     * Copies the server's summary, clears the token and switches to SUMMARY; sounds and effects
     * follow the outcome.
     */
    public void onEnd(StackerNetworking.EndPayload p) {
        if (p.token() != token || token == 0) return;
        endOutcome = p.outcome();
        endRows = p.rows();
        endScore = p.score();
        endRank = p.rank();
        endTickets = p.tickets();
        endPrize = p.prize();
        endJackpot = p.jackpot();
        endPerfects = p.perfects();
        endMs = ArcadeFrame.now();
        // With the token at 0, later results for this run are ignored and closing the screen sends
        // no forfeit.
        token = 0;
        state = State.SUMMARY;
        switch (p.outcome()) {
            case StackerNetworking.OUTCOME_MINOR_TICKETS, StackerNetworking.OUTCOME_MINOR_PLUSH -> {
                play(SoundEvents.PLAYER_LEVELUP, 1.0f, 0.8f);
                play(SoundEvents.NOTE_BLOCK_BELL.value(), 1.4f, 0.7f);
                flash(0xFFFFD54F);
                burstConfetti(40);
            }
            case StackerNetworking.OUTCOME_MAJOR -> celebrate();
            default -> {
                play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.7f, 0.8f);
                play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5f, 0.8f);
            }
        }
        // The jackpot sound plays on top of whatever the outcome played.
        if (p.jackpot() > 0) play(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 0.9f);
        updateButtons();
    }

    /**
     * Effects for the major prize: white flash, long shake, 160 confetti pieces and a stack of
     * sounds.
     */
    private void celebrate() {
        flash(0xFFFFFFFF);
        shake(4f, 600);
        burstConfetti(160);
        play(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
        play(SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 1.0f, 0.8f);
        play(SoundEvents.FIREWORK_ROCKET_TWINKLE, 1.1f, 0.8f);
        play(SoundEvents.PLAYER_LEVELUP, 0.8f, 0.8f);
    }

    /**
     * Forfeits only a live run, then returns to the cabinet menu or closes the screen.
     */
    private void leave() {
        if (active()) {
            ClientPlayNetworking.send(new StackerNetworking.ForfeitPayload(token));
            token = 0;
        }
        if (fromCabinet) {
            minecraft.gui.setScreen(new ArcadeMenuScreen(pos));
        } else {
            // Calls the base close directly, skipping the Escape guard in this class's onClose.
            super.onClose();
        }
    }

    @Override
    public void onClose() {
        // Only a live PLAYING run is guarded. Example: Escape at 5000 ms arms the prompt; a second
        // one at 6500 ms (1500 ≤ 2000) leaves, while one at 7600 ms re-arms instead. In every
        // other state leave runs at once.
        if (state == State.PLAYING && token != 0 && ArcadeFrame.now() - escArmedMs > 2000) {
            escArmedMs = ArcadeFrame.now();
            say(tr("esc_confirm"), 0xFFFFB74D);
            return;
        }
        leave();
    }

    @Override
    public void removed() {
        // Closing the screen mid-run forfeits it.
        if (active() || (state == State.WAITING && token != 0)) {
            ClientPlayNetworking.send(new StackerNetworking.ForfeitPayload(token));
            token = 0;
        }
        super.removed();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape is caught here so it always goes through the guarded onClose.
        int key = event.key();
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        // Space and Enter act by state and are always consumed, even in states where they do
        // nothing.
        if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            switch (state) {
                case ATTRACT -> requestStart();
                case PLAYING -> stop();
                // Ignored for 900 ms after the summary appears, so a press right as the run ends
                // does not start another run at once.
                case SUMMARY -> { if (ArcadeFrame.now() - endMs > 900) requestStart(); }
                default -> { }
            }
            return true;
        }
        // T/1, P/2 and M/3 send choices 0, 1 and 2, the same values as the three decision buttons.
        if (state == State.DECISION) {
            if (key == GLFW.GLFW_KEY_T || key == GLFW.GLFW_KEY_1) { decide(0); return true; }
            if (key == GLFW.GLFW_KEY_P || key == GLFW.GLFW_KEY_2) { decide(1); return true; }
            if (key == GLFW.GLFW_KEY_M || key == GLFW.GLFW_KEY_3) { decide(2); return true; }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent rawEvent, boolean doubleClick) {
        // The event is converted to canvas coordinates first, so both the screen hit test and
        // super's widget test use the scaled layout.
        MouseButtonEvent event = toCanvas(rawEvent);
        // A left click anywhere on the screen rect stops the sweep, as the stop button would.
        if (event.button() == 0 && state == State.PLAYING
                && event.x() >= sx0 && event.x() < sx1 && event.y() >= sy0 && event.y() < sy1) {
            stop();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    // The sweep runs on wall-clock time, so the game is never paused behind it.
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // ── Virtual-canvas coordinate mapping ────────────────────────────────
    // Vanilla hit-tests widgets in GUI pixels; scaling the pose makes the
    // canvas the virtual one, so dividing the mouse back out keeps every
    // widget (ours and super's) clickable in the right place.
    private MouseButtonEvent toCanvas(MouseButtonEvent event) {
        // Example: with uiScale 0.5, a click at (200, 100) maps to (400, 200) in the canvas.
        return new MouseButtonEvent(event.x() / uiScale, event.y() / uiScale, event.buttonInfo());
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(toCanvas(event));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Drag deltas are scaled too; scroll amounts below are left as they are, only the position
        // is scaled.
        return super.mouseDragged(toCanvas(event), dx / uiScale, dy / uiScale);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        return super.mouseScrolled(mx / uiScale, my / uiScale, sx, sy);
    }

    @Override
    public void mouseMoved(double mx, double my) {
        super.mouseMoved(mx / uiScale, my / uiScale);
    }

    // ── Sound helpers ────────────────────────────────────────────────────

    private void play(SoundEvent sound, float pitch, float volume) {
        // Plays as a UI sound, with pitch before volume as forUI takes them.
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    /** The lock tick: a click that climbs with the tower, plus a thud. */
    private void clunk(int r, boolean kept) {
        // Each pitch rises with the row; at row 10 the drum plays at 1.0, the stone at 1.2 and the
        // hat at 1.6. A miss plays the stone sound quieter.
        play(SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.7f + r * 0.03f, 0.9f);
        play(SoundEvents.STONE_PLACE, 0.8f + r * 0.04f, kept ? 0.8f : 0.5f);
        play(SoundEvents.NOTE_BLOCK_HAT.value(), 1.0f + r * 0.06f, 0.4f);
    }

    private static SoundEvent breakSoundFor(int r) {
        // Chooses by the row's block name, clamped to the last entry; names not listed use the
        // stone break sound.
        return switch (BLOCKS[Math.min(r, BLOCKS.length - 1)]) {
            case "dirt" -> SoundEvents.GRAVEL_BREAK;
            case "oak_planks" -> SoundEvents.WOOD_BREAK;
            case "copper_block" -> SoundEvents.COPPER_BREAK;
            case "iron_block", "gold_block", "diamond_block", "emerald_block" -> SoundEvents.METAL_BREAK;
            case "amethyst_block" -> SoundEvents.AMETHYST_BLOCK_BREAK;
            case "ancient_debris_side" -> SoundEvents.ANCIENT_DEBRIS_BREAK;
            case "netherite_block" -> SoundEvents.NETHERITE_BLOCK_BREAK;
            default -> SoundEvents.STONE_BREAK;
        };
    }

    private void breakSound(int r) {
        // Pitch varies at random between 0.9 and 1.1.
        play(breakSoundFor(r), 0.9f + fx.nextFloat() * 0.2f, 1.0f);
    }

    /**
     * Each call replaces both the amplitude and the end time, so the latest shake wins rather than
     * adding up.
     */
    private void shake(float amp, long len) {
        shakeAmp = amp;
        shakeMs = ArcadeFrame.now() + len;
    }

    private void flash(int color) {
        flashMs = ArcadeFrame.now();
        flashColor = color;
    }

    /**
     * Replaces any current banner, so only one banner message shows at a time.
     */
    private void say(String text, int color) {
        message = text;
        messageMs = ArcadeFrame.now();
        popups.removeIf(p -> p.banner);
        Popup p = new Popup(text, -1, color, ArcadeFrame.now());
        p.banner = true;
        popups.add(p);
    }

    /**
     * Row popups stack freely and each fades out on its own timer.
     */
    private void popup(String text, int row, int color) {
        popups.add(new Popup(text, row, color, ArcadeFrame.now()));
    }

    // ── Board geometry & FX ──────────────────────────────────────────────

    private float cellX(int c) { return bx + c * cell; }

    /** Grid row 0 is the ground, drawn at the bottom like a real stack. */
    private float cellY(int r) { return by + (ROWS - 1 - r) * cell; }

    /**
     * One falling block per cut column, starting at the cell center with an upward kick (negative
     * y), sideways speed and spin in the given direction, plus 10 texture bits.
     */
    private void spawnFalling(int r, int c, int dir) {
        Falling f = new Falling();
        f.tex = r;
        f.x = cellX(c) + cell / 2f;
        f.y = cellY(r) + cell / 2f;
        f.vx = dir * (25f + fx.nextFloat() * 40f);
        f.vy = -40f - fx.nextFloat() * 30f;
        f.vr = dir * (3f + fx.nextFloat() * 5f);
        falling.add(f);
        breakBits(r, f.x, f.y, 10);
    }

    /**
     * Fragments spread within half a cell of the point and live 0.6 to 1.2 seconds.
     */
    private void breakBits(int r, float x, float y, int n) {
        for (int i = 0; i < n; i++) {
            Bit b = new Bit();
            b.tex = r;
            b.x = x + (fx.nextFloat() - 0.5f) * cell;
            b.y = y + (fx.nextFloat() - 0.5f) * cell;
            b.vx = (fx.nextFloat() - 0.5f) * 120f;
            b.vy = -30f - fx.nextFloat() * 90f;
            // Offsets of 0 to 11 keep the 4x4 source patch inside the 16x16 texture.
            b.u = fx.nextInt(12);
            b.v = fx.nextInt(12);
            b.life = 0.6f + fx.nextFloat() * 0.6f;
            b.size = 2 + fx.nextInt(2);
            bits.add(b);
        }
    }

    /**
     * Spark count grows with the row: width 3 gives 18 + 18 = 36 sparks, with pastel colors and
     * light gravity.
     */
    private void sparkle(int r, int left, int w) {
        for (int i = 0; i < 18 + w * 6; i++) {
            Bit b = new Bit();
            b.tex = -1;
            b.color = ArcadeFrame.hsv(fx.nextFloat(), 0.4f, 1f);
            b.x = cellX(left) + fx.nextFloat() * w * cell;
            b.y = cellY(r) + fx.nextFloat() * cell;
            b.vx = (fx.nextFloat() - 0.5f) * 80f;
            b.vy = -20f - fx.nextFloat() * 60f;
            b.life = 0.5f + fx.nextFloat() * 0.5f;
            b.size = 1 + fx.nextInt(2);
            b.gravity = 40f;
            bits.add(b);
        }
    }

    /**
     * Confetti starts near the top center of the screen with a wide, strong launch, heavy gravity
     * and drag.
     */
    private void burstConfetti(int n) {
        for (int i = 0; i < n; i++) {
            Bit b = new Bit();
            b.tex = -1;
            b.color = ArcadeFrame.hsv(fx.nextFloat(), 0.8f, 1f);
            b.x = (sx0 + sx1) / 2f + (fx.nextFloat() - 0.5f) * 60f;
            b.y = sy0 + 20f;
            b.vx = (fx.nextFloat() - 0.5f) * 420f;
            b.vy = -80f - fx.nextFloat() * 220f;
            b.life = 2f + fx.nextFloat() * 1.5f;
            b.size = 2 + fx.nextInt(2);
            b.gravity = 160f;
            b.drag = true;
            confetti.add(b);
        }
    }

    /**
     * dt is in seconds; falling blocks use 520 px/s² gravity, stronger than the bits' default.
     */
    private void updateFx(float dt) {
        for (var it = falling.iterator(); it.hasNext(); ) {
            Falling f = it.next();
            f.vy += 520f * dt;
            f.x += f.vx * dt;
            f.y += f.vy * dt;
            f.rot += f.vr * dt;
            // A block lands the first frame it is moving down and lower than half a cell above the
            // board bottom; it bursts into bits with a sound and a small shake, and is removed at
            // once. Blocks that miss that check are dropped 40 px below the canvas.
            if (!f.landed && f.y > by + ROWS * cell - cell / 2f && f.vy > 0) {
                f.landed = true; // the part hits the ground with a crunch
                breakBits(f.tex, f.x, f.y, 14);
                play(breakSoundFor(f.tex), 0.8f + fx.nextFloat() * 0.3f, 0.6f);
                shake(2f, 180);
                it.remove();
            } else if (f.y > vh + 40) {
                it.remove();
            }
        }
        stepBits(bits, dt);
        stepBits(confetti, dt);
    }

    private void stepBits(List<Bit> list, float dt) {
        for (var it = list.iterator(); it.hasNext(); ) {
            Bit b = it.next();
            // gravity -1 selects the 380 px/s² default.
            b.vy += (b.gravity < 0 ? 380f : b.gravity) * dt;
            if (b.drag) {
                // Damping by 0.4^dt keeps the slowdown independent of frame rate: after 0.5 s the
                // horizontal speed is about 0.63 of its start.
                b.vx *= (float) Math.pow(0.4, dt);
                b.vy = Math.min(b.vy, 70f); // terminal velocity for drifting confetti
            }
            b.x += b.vx * dt;
            b.y += b.vy * dt;
            b.life -= dt;
            if (b.life <= 0) it.remove();
        }
    }

    // ── Render ───────────────────────────────────────────────────────────

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // dt is capped at 50 ms, so after a stalled frame the effects jump by at most that much.
        long t = ArcadeFrame.now();
        float dt = Math.min(0.05f, (t - lastFrameMs) / 1000f);
        lastFrameMs = t;
        updateFx(dt);
        // Called every frame so the pay state and golden label stay current.
        updateButtons();

        // Times out 6 s after messageMs if no token arrived.
        if (state == State.WAITING && t - messageMs > 6000 && token == 0) {
            state = State.ATTRACT; // the server never answered the start
            say(tr("err.timeout"), 0xFFFFB74D);
        }

        // Backdrop outside the machine: the world fades behind the glass.
        g.fillGradient(0, 0, width, height, 0xD0050310, 0xE0100420);

        // Everything below draws in the virtual canvas: the scale fits the
        // cabinet to the window, and the shrunken mouse fits the widgets.
        g.pose().pushMatrix();
        g.pose().scale(uiScale, uiScale);
        // Mouse position in canvas units, passed to the widgets below.
        int vmx = (int) Math.floor(mouseX / uiScale);
        int vmy = (int) Math.floor(mouseY / uiScale);

        // Screen shake: decaying sine, applied to the board only.
        float ox = 0, oy = 0;
        if (t < shakeMs) {
            // k fades the shake over its last 300 ms; sine and cosine with different periods, and
            // a vertical swing at 60 %, keep the motion irregular.
            float k = Math.min(1f, (shakeMs - t) / 300f);
            ox = (float) Math.sin(t / 17.0) * shakeAmp * k;
            oy = (float) Math.cos(t / 23.0) * shakeAmp * 0.6f * k;
        }

        g.pose().pushMatrix();
        g.pose().translate(ox, oy);
        ArcadeFrame.drawCabinet(g, font, sx0, sy0, sx1, sy1,
                Component.translatable("minigamesarcade.game.block_stacker").getString(), PANEL_H);
        drawBoard(g, t);
        drawFx(g, t);
        drawOverlay(g, t);
        ArcadeFrame.drawCrt(g, sx0, sy0, sx1, sy1);
        g.pose().popMatrix(); // shake never touches the side panels

        drawLeftPanel(g, panelLeft, sy0, t);
        // Same x as the decision buttons in init, so they sit over this panel when it stops
        // drawing its stats.
        drawRightPanel(g, sx1 + 8 + 12, sy0, t);
        drawPanelHint(g, t);

        // Confetti flies over the whole cabinet, unclipped.
        for (Bit b : confetti) {
            // Confetti fades only during its last second of life.
            int al = (int) (255 * Math.min(1f, b.life));
            g.fill((int) b.x, (int) b.y, (int) b.x + b.size, (int) b.y + b.size, ArcadeFrame.withAlpha(b.color & 0xFFFFFF, al));
        }

        // Widgets render in canvas coordinates, so they get the canvas mouse.
        super.extractRenderState(g, vmx, vmy, a);
        g.pose().popMatrix();

        if (t - flashMs < 260) { // full-window flash, drawn after the pose pop
            // Alpha falls from 150 to 0 over 260 ms; at 130 ms it is 75.
            int al = (int) (150 * (1f - (t - flashMs) / 260f));
            g.fill(0, 0, width, height, ArcadeFrame.withAlpha(flashColor & 0xFFFFFF, al));
        }
    }

    /**
     * Draws the whole 16x16 texture scaled to size; rows past the texture list reuse the last
     * texture.
     */
    private void blitBlock(GuiGraphicsExtractor g, int r, int x, int y, int size, int tint) {
        g.blit(RenderPipelines.GUI_TEXTURED, TEX[Math.min(r, TEX.length - 1)],
                x, y, 0, 0, size, size, 16, 16, 16, 16, tint);
    }

    /**
     * Draws the grid, prize lines, placed rows, the moving row and the win shimmer, taking rows
     * from the fixed demo seed in ATTRACT and from the run otherwise.
     */
    private void drawBoard(GuiGraphicsExtractor g, long t) {
        int cs = cell;
        long now = System.currentTimeMillis();
        boolean attract = state == State.ATTRACT;

        // Attract mode replays the tower of a fixed demo seed.
        int demoRows = 0;
        int[] demoL = null;
        int[] demoW = null;
        int demoMoving = -1;
        int demoMovingW = 0;
        long demoT = 0;
        if (attract) {
            // A 13-second loop adds a demo row every 650 ms. Example: cyc 3300 gives 5 rows
            // placed, and row 5 sweeps with demoT = 50 × 3 = 150 ms.
            long cyc = t % 13000L;
            demoRows = (int) Math.min((long) ROWS, cyc / 650L);
            demoL = new int[ROWS];
            demoW = new int[ROWS];
            int w = ArcadeEconomy.STACKER_START_WIDTH;
            int l = 2;
            // Rebuilt every frame from the fixed seed: each row takes the width schedule and
            // shifts by phase0 % 3 - 1, clamped so the row stays within 0 and COLS - w.
            for (int r = 0; r < ROWS; r++) {
                w = StackerRules.width(r, w);
                l = Math.max(0, Math.min(COLS - w, l + (StackerRules.phase0(DEMO_SEED, r) % 3 - 1)));
                demoL[r] = l;
                demoW[r] = w;
            }
            if (demoRows < ROWS) {
                demoMoving = demoRows;
                demoMovingW = demoW[demoRows];
                // Demo sweep time runs three times faster than real time.
                demoT = (cyc % 650L) * 3L;
            }
        }

        // Grid: alternating lane bands, dark cells with a dim pulse.
        for (int r = 0; r < ROWS; r++) {
            int y = (int) cellY(r);
            // Even rows get a brighter band than odd ones.
            int lane = (r % 2 == 0) ? 0x18FFFFFF : 0x0CFFFFFF; // faint lanes
            g.fill(bx, y, bx + COLS * cs, y + cs, lane);
            for (int c = 0; c < COLS; c++) {
                int x = (int) cellX(c);
                g.fill(x + 1, y + 1, x + cs - 1, y + cs - 1, 0xFF0A0A12);
                g.outline(x + 1, y + 1, cs - 2, cs - 2, ArcadeFrame.withAlpha(GLOW[r] & 0xFFFFFF, 48));
                // per-cell dim pulse: the grid feels powered on
                int pulse = (int) (12 + 10 * Math.sin(t / 500.0 + r * 0.4 + c * 0.7));
                ArcadeFrame.disc(g, x + cs / 2f, y + cs / 2f, cs * 0.18f, ArcadeFrame.withAlpha(GLOW[r] & 0xFFFFFF, pulse));
            }
        }
        // Prize lines at the minor and major heights.
        prizeLine(g, MINOR, tr("minor"), 0xFFFFD54F, t);
        // The major line is drawn at ROWS, on the top edge of the board.
        prizeLine(g, ROWS, tr("major"), 0xFFFF3EC8, t);

        // Placed rows, drawn with each block's own texture.
        int rows = attract ? demoRows : placed;
        for (int r = 0; r < rows; r++) {
            int l = attract ? demoL[r] : lefts[r];
            int w = attract ? demoW[r] : widths[r];
            for (int c = l; c < l + w; c++) {
                litCell(g, r, c, 0xFFFFFFFF, 80);
            }
        }

        // The moving row.
        if (attract && demoMoving >= 0) {
            int l = StackerRules.leftAt(DEMO_SEED, demoMoving, demoMovingW, demoT);
            for (int c = l; c < l + demoMovingW; c++) litCell(g, demoMoving, c, 0xFFFFFFFF, 144);
        } else if (state == State.PLAYING && !stopped && row < ROWS) {
            long rt = now - rowStartMs;
            boolean live = rt >= 0;
            // During the lead-in the row is drawn at its time-zero position.
            int l = StackerRules.leftAt(seed, row, rowWidth, Math.max(0, rt));
            // Readiness beat: the row blinks until the lead-in is over.
            boolean blink = live || (t / 120) % 2 == 0;
            if (blink) {
                for (int c = l; c < l + rowWidth; c++) {
                    litCell(g, row, c, live ? 0xFFFFFFFF : 0xFF909090, live ? 160 : 64);
                }
            }
            // Remaining lead-in over 600 ms shows 3, over 300 ms shows 2, otherwise 1; 450 ms left
            // shows "2".
            if (!live && row == 0) { // first block only: 3 2 1
                long left = -rt;
                String s = left > 600 ? "3" : left > 300 ? "2" : "1";
                fitText(g, s, bx + COLS * cs / 2f, by + ROWS * cs / 2f - 8, 2.5f, 0xFF3EF0FF, true, screenTextW());
            }
        }

        // On a win the summary screen makes the tower shimmer.
        if (state == State.SUMMARY && (endOutcome == StackerNetworking.OUTCOME_MAJOR
                || endOutcome == StackerNetworking.OUTCOME_MINOR_TICKETS || endOutcome == StackerNetworking.OUTCOME_MINOR_PLUSH)) {
            // Highlights every fourth placed row in a band pattern that shifts every 90 ms.
            for (int r = 0; r < placed; r++) {
                if ((t / 90 + r) % 4 == 0) {
                    g.fill(bx, (int) cellY(r), bx + COLS * cs, (int) cellY(r) + cs, 0x40FFFFFF);
                }
            }
        }
    }

    /** A placed or moving block: glow halo, block texture, rim. */
    private void litCell(GuiGraphicsExtractor g, int r, int c, int tint, int glowAlpha) {
        int cs = cell;
        int x = (int) cellX(c);
        int y = (int) cellY(r);
        int glow = GLOW[r] & 0xFFFFFF;
        g.fill(x - 1, y - 1, x + cs + 1, y + cs + 1, ArcadeFrame.withAlpha(glow, glowAlpha / 2));
        blitBlock(g, r, x + 1, y + 1, cs - 2, tint);
        g.outline(x + 1, y + 1, cs - 2, cs - 2, ArcadeFrame.withAlpha(glow, glowAlpha + 64));
        g.fill(x + 2, y + 2, x + cs - 2, y + 3, 0x40FFFFFF); // top gleam
    }

    /** Dashed prize line above the given row count, labelled to the right
     *  of the board in whatever room the screen leaves. */
    private void prizeLine(GuiGraphicsExtractor g, int line, String label, int color, long t) {
        // cellY(line - 1) is the top edge of the row below the line, so the line sits above that
        // many rows.
        int y = (int) cellY(line - 1);
        int x0 = bx - 4;
        int x1 = bx + COLS * cell + 4;
        int pulse = (int) (144 + 96 * Math.sin(t / 240.0));
        for (int x = x0; x < x1; x += 4) { // dashed
            g.fill(x, y - 1, x + 2, y + 1, ArcadeFrame.withAlpha(color & 0xFFFFFF, pulse));
        }
        g.fill(x0, y - 2, x1, y + 2, ArcadeFrame.withAlpha(color & 0xFFFFFF, 32));
        g.pose().pushMatrix();
        // The label scales to the space between the board and the screen edge, between 0.25 and
        // 0.6; 30 px of room for a 60 px label gives 0.5.
        float room = (sx1 - 3f) - (x1 + 3f);
        float sc = Math.max(0.25f, Math.min(0.6f, room / Math.max(1, font.width(label))));
        g.pose().translate(x1 + 3, y - 3);
        g.pose().scale(sc, sc);
        g.text(font, label, 0, 0, color, true);
        g.pose().popMatrix();
    }

    /**
     * Everything here is clipped to the screen rect.
     */
    private void drawFx(GuiGraphicsExtractor g, long t) {
        int cs = cell;
        g.enableScissor(sx0, sy0, sx1, sy1);
        for (Falling f : falling) {
            g.pose().pushMatrix();
            g.pose().translate(f.x, f.y);
            // The angle is the rotation accumulated from vr in updateFx.
            g.pose().rotate(f.rot);
            blitBlock(g, f.tex, -cs / 2 + 1, -cs / 2 + 1, cs - 2, 0xFFE0E0E0);
            g.pose().popMatrix();
        }
        for (Bit b : bits) {
            // Bits stay fully opaque until their last half second.
            int al = (int) (255 * Math.min(1f, b.life * 2));
            if (b.tex >= 0) {
                // Copies a 4x4 patch at (u, v) from the 16x16 block texture.
                g.blit(RenderPipelines.GUI_TEXTURED, TEX[b.tex],
                        (int) b.x, (int) b.y, b.u, b.v, b.size, b.size, 4, 4, 16, 16,
                        ArcadeFrame.withAlpha(0xFFFFFF, al));
            } else {
                g.fill((int) b.x, (int) b.y, (int) b.x + b.size, (int) b.y + b.size,
                        ArcadeFrame.withAlpha(b.color & 0xFFFFFF, al));
                if (b.size > 1) { // big sparks get a faint horizontal streak
                    g.fill((int) b.x - 1, (int) b.y + b.size / 2, (int) b.x + b.size + 1, (int) b.y + b.size / 2 + 1,
                            ArcadeFrame.withAlpha(b.color & 0xFFFFFF, al / 2));
                }
            }
        }
        for (var it = popups.iterator(); it.hasNext(); ) {
            Popup p = it.next();
            long age = t - p.born;
            long life = p.banner ? 1600 : 1100;
            if (age > life) {
                it.remove();
                continue;
            }
            float k = age / (float) life;
            // Popups grow from 60 % to full size over the first 120 ms; banners are 1.3 times
            // larger.
            float sc = (p.banner ? 1.3f : 1f) * (age < 120 ? 0.6f + 0.4f * age / 120f : 1f);
            // Banners sit near the board's center and drift up 6 px; row popups start above their
            // row and rise 14 px.
            float y = p.row < 0
                    ? by + ROWS * cs * 0.42f - k * 6
                    : cellY(p.row) - 4 - k * 14;
            // Full alpha for the first two thirds of the life, then a fade, floored at 8 until
            // removal.
            int al = (int) (255 * Math.min(1f, (1f - k) * 3f));
            fitText(g, p.text, bx + COLS * cs / 2f, y, sc, ArcadeFrame.withAlpha(p.color & 0xFFFFFF, Math.max(8, al)), true,
                    screenTextW());
        }
        g.disableScissor();
    }

    /**
     * Draws state-specific text over the screen; PLAYING and RESOLVING draw nothing here.
     */
    private void drawOverlay(GuiGraphicsExtractor g, long t) {
        float cx = bx + COLS * cell / 2f;
        float cy = by + ROWS * cell / 2f;
        boolean blink = (t / 500) % 2 == 0;

        if (state == State.ATTRACT) {
            fitText(g, tr("attract_title"), cx, by + 18, 1.2f, ArcadeFrame.rainbow(t, 0f), true, screenTextW());
            if (blink) {
                boolean can = ClientArcadeState.canPlay(ArcadeGame.BLOCK_STACKER);
                fitText(g, can ? tr("press_start") : tr("need_token", ArcadeEconomy.STACKER_COST),
                        cx, cy + 30, 0.8f, can ? 0xFF39FF6A : 0xFFFFB74D, true, screenTextW());
            }
        } else if (state == State.WAITING) {
            fitText(g, tr("inserting"), cx, cy, 0.9f, 0xFF3EF0FF, true, screenTextW());
        } else if (state == State.DECISION) {
            // The decision buttons sit on the right panel; the countdown
            // stays on the screen.
            g.fill(sx0 + 4, (int) cy - 26, sx1 - 4, (int) cy + 22, 0xC0000000);
            fitText(g, tr("decide"), cx, cy - 20, 1f, 0xFFFFD54F, true, screenTextW());
            fitText(g, tr("decide_sub"), cx, cy - 6, 0.6f, 0xFFE6ECFF, false, screenTextW());
            // A display-only 60-second countdown from decisionSinceMs, floored at 0, blinking red
            // under 10 s; no code here acts when it reaches zero.
            long left = Math.max(0, 60000L - (System.currentTimeMillis() - decisionSinceMs));
            fitText(g, tr("decide_timer", left / 1000), cx, cy + 8, 0.6f,
                    left < 10_000 && blink ? 0xFFFF5252 : 0xFF8A93A8, false, screenTextW());
        } else if (state == State.SUMMARY) {
            drawSummary(g, cx, cy, t);
        }
    }

    /**
     * A 92 px box centered on the board: title, row count, then optional tickets, prize and
     * jackpot lines stacked with ly, and a footer at a fixed position.
     */
    private void drawSummary(GuiGraphicsExtractor g, float cx, float cy, long t) {
        long age = t - endMs;
        int w = sx1 - sx0 - 8;
        int x0 = (int) cx - w / 2;
        int y0 = (int) cy - 46;
        g.fill(x0, y0, x0 + w, y0 + 92, 0xD0000000);
        g.outline(x0, y0, w, 92, ArcadeFrame.withAlpha(0xFFD54F, 160));

        String title;
        int color;
        float sc = 1.2f;
        switch (endOutcome) {
            case StackerNetworking.OUTCOME_MINOR_TICKETS, StackerNetworking.OUTCOME_MINOR_PLUSH -> { title = tr("win_minor"); color = 0xFFFFD54F; }
            case StackerNetworking.OUTCOME_MAJOR -> {
                title = tr("win_major");
                color = ArcadeFrame.rainbow(t, 0f);
                // The major title swells by up to 0.25 over its first 500 ms (half a sine), then
                // keeps a small wobble.
                sc = 1.2f + 0.25f * (float) Math.max(0, Math.sin(Math.min(1.0, age / 500.0) * Math.PI))
                        + 0.04f * (float) Math.sin(t / 120.0);
            }
            case StackerNetworking.OUTCOME_FORFEIT -> { title = tr("forfeit"); color = 0xFFFFB74D; }
            default -> { title = tr("game_over"); color = 0xFFFF5252; }
        }
        fitText(g, title, cx, y0 + 6, sc, color, true, screenTextW());

        int ly = y0 + 24;
        fitText(g, tr("rows", endRows, ROWS), cx, ly, 0.7f, 0xFFE6ECFF, false, screenTextW());
        ly += 10;
        if (endTickets > 0) {
            ArcadeFrame.prizeIcon(g, cx - 34, ly - 1, 8);
            fitText(g, tr("tickets_won", endTickets), cx + 4, ly, 0.75f, 0xFFFFE070, true, screenTextW());
            ly += 11;
        }
        if (!endPrize.isEmpty()) {
            ArcadeFrame.itemIcon(g, endPrize, cx - 8, ly, 16);
            ly += 17;
            fitText(g, endPrize.getCount() + "x " + endPrize.getHoverName().getString(), cx, ly, 0.6f, 0xFFFF3EC8, false,
                    screenTextW());
            ly += 9;
        }
        if (endJackpot > 0) {
            fitText(g, tr("jackpot", endJackpot), cx, ly, 0.75f,
                    ArcadeFrame.rainbow(t, 0.3f), true, screenTextW());
            ly += 10;
        }
        // Rank is shown one-based and left out when endRank is negative.
        String foot = tr("score", endScore) + (endRank >= 0 ? "  " + tr("rank", endRank + 1) : "");
        fitText(g, foot, cx, y0 + 82, 0.6f, 0xFF3EF0FF, false, screenTextW());
    }

    /** One hint line under the whole cabinet, per state. */
    private void drawPanelHint(GuiGraphicsExtractor g, long t) {
        // One line under the button row; states without their own hint show the attract hint.
        int y = sy1 + 30 + 9;
        String hint = switch (state) {
            case PLAYING -> tr("hint.play");
            case DECISION -> tr("hint.decide");
            case SUMMARY -> tr("hint.summary");
            default -> tr("hint.attract");
        };
        fitText(g, hint, (sx0 + sx1) / 2f, y, 1f, 0xFF8A93A8, false, panelW - 8);
    }

    /** A plush from the given price bracket, cycling over time; falls back
     *  to a plain item when the bracket is empty. */
    private ItemStack shelfPlush(boolean rare, long t) {
        // Rebuilt on every call. Rare plushies are those at or above the rare minimum price and
        // common ones those at or below the common maximum; prices between the two appear in
        // neither pool.
        List<Block> pool = new ArrayList<>();
        for (Block b : ModBlocks.PLUSHIES) {
            int price = ArcadeEconomy.plushPrice(ArcadeEconomy.plushId(b));
            if (rare ? price >= ArcadeEconomy.STACKER_RARE_PLUSH_MIN_PRICE : price <= ArcadeEconomy.STACKER_COMMON_PLUSH_MAX_PRICE) pool.add(b);
        }
        if (pool.isEmpty()) {
            return new ItemStack(rare ? Items.DIAMOND : Items.GOLD_INGOT);
        }
        // a new plush every 1.8 s
        return new ItemStack(pool.get((int) ((t / 1800) % pool.size())));
    }

    // ── Left panel: the prize shelf ──────────────────────────────────────
    // MAJOR on top, MINOR under it, then the community pot.

    private void drawLeftPanel(GuiGraphicsExtractor g, int x, int y, long t) {
        // Ticket counts on the shelf use the golden multiplier.
        int w = SIDE_W;
        int m = mult();

        // MAJOR PRIZE.
        int h = 64;
        g.fillGradient(x, y, x + w, y + h, 0xE0301040, 0xE0100618);
        g.outline(x, y, w, h, ArcadeFrame.withAlpha(0xFF3EC8, 192));
        ArcadeFrame.glowTextCentered(g, font, tr("major_prize"), x + w / 2, y + 4, 0xFFFF3EC8, 80);
        // The two major icons bob in opposite directions.
        float bob = (float) Math.sin(t / 400.0) * 1.5f;
        ArcadeFrame.itemIcon(g, new ItemStack(Items.DIAMOND, ArcadeEconomy.STACKER_MAJOR_DIAMONDS), x + 14, y + 18 + bob, 20);
        ArcadeFrame.itemIcon(g, shelfPlush(true, t), x + w - 34, y + 18 - bob, 20);
        g.centeredText(font, tr("or"), x + w / 2, y + 24, 0xFF8A93A8);
        ArcadeFrame.prizeIcon(g, x + 8, y + 44, 9);
        g.text(font, tr("shelf_tickets", ArcadeEconomy.STACKER_MAJOR_TICKETS * m), x + 20, y + 45, 0xFFFFE070, true);

        // MINOR PRIZE.
        y += h + 6;
        h = 54;
        g.fillGradient(x, y, x + w, y + h, 0xE0302010, 0xE0140C06);
        g.outline(x, y, w, h, ArcadeFrame.withAlpha(0xFFD54F, 192));
        ArcadeFrame.glowTextCentered(g, font, tr("minor_prize"), x + w / 2, y + 4, 0xFFFFD54F, 80);
        ArcadeFrame.prizeIcon(g, x + 8, y + 22, 9);
        g.text(font, tr("shelf_tickets", ArcadeEconomy.STACKER_MINOR_TICKETS * m), x + 20, y + 23, 0xFFFFE070, true);
        g.text(font, tr("or"), x + 8, y + 38, 0xFF8A93A8, false);
        ArcadeFrame.itemIcon(g, shelfPlush(false, t), x + 26, y + 32, 16);
        g.text(font, tr("plush"), x + 46, y + 38, 0xFFFF3EC8, false);

        // Community pot.
        y += h + 6;
        int pot = ClientArcadeState.pot();
        // The pot box only appears when the pot is positive; y moves 44 to make room for the
        // chance line drawn just below the box.
        if (pot > 0) {
            g.fill(x, y, x + w, y + 30, 0xC0000000);
            g.outline(x, y, w, 30, ArcadeFrame.rainbow(t, 0.5f));
            g.centeredText(font, tr("pot_label"), x + w / 2, y + 4, 0xFF8A93A8);
            ArcadeFrame.glowTextCentered(g, font, String.valueOf(pot), x + w / 2, y + 16, ArcadeFrame.rainbow(t, 0.2f), 96);
            g.pose().pushMatrix();
            g.pose().translate(x + w / 2f, y + 34);
            g.pose().scale(0.6f, 0.6f);
            // The chance is shown as a whole percent: 0.05 shows 5.
            g.centeredText(font, tr("pot_chance", Math.round(ArcadeEconomy.STACKER_MAJOR_JACKPOT_CHANCE * 100)), 0, 0, 0xFF8A93A8);
            g.pose().popMatrix();
            y += 44;
        }
        // The golden label only shows when the multiplier exceeds 1.
        if (m > 1) {
            ArcadeFrame.glowTextCentered(g, font, tr("golden", m), x + w / 2, y, 0xFFFFD54F, 96);
        }
    }

    /**
     * Wallet and ticket count are always shown; the run stats below are hidden during a decision.
     */
    private void drawRightPanel(GuiGraphicsExtractor g, int x, int y, long t) {
        int w = SIDE_W;
        ArcadeFrame.drawWallet(g, font, x, y, w, ClientArcadeState.wallet(), ClientArcadeState.freePlay());
        y += 26;

        // Ticket wallet.
        g.fill(x, y, x + w, y + 14, 0xA0000000);
        ArcadeFrame.prizeIcon(g, x + 3, y + 2, 9);
        g.text(font, String.valueOf(ClientArcadeState.prizes()), x + 16, y + 3, 0xFFFFE070, true);
        y += 20;

        if (state == State.DECISION) return; // the decision buttons live on this panel

        boolean live = state == State.PLAYING || state == State.RESOLVING;
        // During play this is the sweeping row; otherwise the last placed row, or 0. It is capped
        // at ROWS - 1 because row reaches ROWS after the top.
        int shownRow = Math.min(ROWS - 1, live ? row : Math.max(0, placed - 1));
        // One-based counter: with 4 placed and a live run it reads 5 of ROWS.
        g.text(font, tr("row", Math.min(ROWS, placed + (live ? 1 : 0)), ROWS), x, y, 0xFFE6ECFF, true);
        y += 11;

        // Row's block, as an icon and as a name.
        ArcadeFrame.itemIcon(g, new ItemStack(rowItem(shownRow)), x, y, 12);
        g.text(font, Component.translatable(rowItem(shownRow).getDescriptionId()).getString(),
                x + 15, y + 2, GLOW[shownRow], false);
        y += 16;

        // Speed meter: a label, then lit segments.
        g.text(font, tr("speed"), x, y, 0xFF8A93A8, false);
        // Speed is the start step divided by the current row's step; lit counts segments for
        // (speed - 1) against maxSpeed - 1, and segment 0 is lit even at speed 1 because the test
        // is i <= lit.
        float speed = (float) ArcadeEconomy.STACKER_START_STEP_MS / StackerRules.stepMs(shownRow);
        float maxSpeed = 4.181818f;
        int segs = 12;
        int lit = Math.round(segs * (speed - 1f) / Math.max(0.01f, maxSpeed - 1f));
        for (int i = 0; i < segs; i++) {
            // Lit segments shade from green to red across the meter.
            int c = i <= lit ? ArcadeFrame.lerpColor(0xFF39FF6A, 0xFFFF5252, i / (float) segs) : 0xFF20202A;
            g.fill(x + 36 + i * 6, y, x + 36 + i * 6 + 4, y + 7, c);
        }
        y += 12;

        g.text(font, tr("perfects", perfects), x, y,
                allPerfect && placed > 1 ? ArcadeFrame.rainbow(t, 0f) : 0xFF8A93A8, false);
        y += 11;
        if (state == State.PLAYING && runStartMs > 0) {
            // Time since the first sweep began, shown only while playing.
            long el = Math.max(0, System.currentTimeMillis() - runStartMs);
            g.text(font, tr("time", String.format("%.1f", el / 1000.0)), x, y, 0xFF8A93A8, false);
        }
        y += 14;

        if (fromCabinet) {
            int best = ClientArcadeState.best(pos, ArcadeGame.BLOCK_STACKER);
            if (best > 0) {
                // The stored best is shown divided by 1000 with integer division.
                g.text(font, tr("best", best / 1000), x, y, 0xFFFFD54F, false);
                y += 11;
            }
        }
        ArcadeGame daily = ClientArcadeState.dailyGame();
        if (daily == ArcadeGame.BLOCK_STACKER) {
            boolean done = ClientArcadeState.dailyDone();
            g.text(font, tr(done ? "daily_done" : "daily", ClientArcadeState.dailyTarget() / 1000), x, y,
                    done ? 0xFF2EE87A : ArcadeFrame.rainbow(t, 0.1f), false);
        }
    }

    private Item rowItem(int r) {
        return switch (BLOCKS[r]) {
            case "dirt" -> Items.DIRT;
            case "cobblestone" -> Items.COBBLESTONE;
            case "stone" -> Items.STONE;
            case "oak_planks" -> Items.OAK_PLANKS;
            case "bricks" -> Items.BRICKS;
            case "copper_block" -> Items.COPPER_BLOCK.asList().get(0);
            case "iron_block" -> Items.IRON_BLOCK;
            case "lapis_block" -> Items.LAPIS_BLOCK;
            case "redstone_block" -> Items.REDSTONE_BLOCK;
            case "gold_block" -> Items.GOLD_BLOCK;
            case "amethyst_block" -> Items.AMETHYST_BLOCK;
            case "diamond_block" -> Items.DIAMOND_BLOCK;
            case "emerald_block" -> Items.EMERALD_BLOCK;
            case "ancient_debris_side" -> Items.ANCIENT_DEBRIS;
            default -> Items.NETHERITE_BLOCK;
        };
    }

    // ── Text fitting ─────────────────────────────────────────────────────

    /** Centered, shrunk just enough to fit {@code maxW}, optionally glowing. */
    private void fitText(GuiGraphicsExtractor g, String s, float cx, float y, float scale, int color,
                          boolean glow, float maxW) {
        // The width floor of 1 keeps the divisor positive. Text only shrinks, never grows past
        // scale: 200 px of text with maxW 100 at scale 1.2 draws at 0.5.
        int w = Math.max(1, font.width(s));
        float sc = Math.min(scale, maxW / w);
        ArcadeFrame.scaledText(g, font, s, cx, y, sc, color, glow);
    }

    /** Text width available inside the screen. */
    private float screenTextW() {
        // Screen width less 10 px of padding.
        return (sx1 - sx0) - 10f;
    }

    @Override
    public BlockPos streamPos() {
        return pos;
    }

    @Override
    public int[] streamRect() {
        // Passes the screen rect, header height and window size to ArcadeFrame to get the region
        // that is streamed.
        return ArcadeFrame.cabinetRect(sx0, sy0, sx1, sy1, PANEL_H, width, height);
    }
}
