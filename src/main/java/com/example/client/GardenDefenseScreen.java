/*
 * Runs a five-lane lawn-defense minigame on the client and reports each run to the server tied to
 * the block at pos. The menu and shop phases edit the card loadout and send purchase and start
 * requests. onStarted builds a GardenSim from the level, seed and loadout in the server's reply.
 * Each render frame calls update, which advances the simulation in fixed 50 ms steps and turns its
 * queued events into particles, banners, shakes and sounds. Every accepted player action is stored
 * as a (tick, code) pair. When the run ends, the player gives up, or the screen closes mid-run,
 * submit sends that list, and onResult then shows the outcome.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.GardenSim;
import com.example.arcade.ScoreEntry;
import com.example.client.spectate.Streamable;
import com.example.network.GardenNetworking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** Garden Defense: a five-lane lawn defense minigame screen. */
public class GardenDefenseScreen extends Screen implements Streamable {
    /**
     * Size of the virtual canvas. All drawing, layout and hit testing work in these units, and
     * scale() maps them to screen pixels.
     */
    private static final int VW = 300, VH = 180;

    /**
     * Vanilla GUI sprites. panel() uses the first one and button() picks one of the other three by
     * enabled and hover state.
     */
    private static final Identifier PANEL = Identifier.withDefaultNamespace("popup/background");
    private static final Identifier BUTTON = Identifier.withDefaultNamespace("widget/button");
    private static final Identifier BUTTON_HOVER = Identifier.withDefaultNamespace("widget/button_highlighted");
    private static final Identifier BUTTON_OFF = Identifier.withDefaultNamespace("widget/button_disabled");

    // Atlas rows/columns of the garden art.
    private static final int ROW_CRACK = 8, ATLAS_W = 512;
    /**
     * Mob and defender columns are indexed by their type. The _B rows hold the alternate animation
     * frame and the _W rows hold the white overlay that is drawn on top for hit flashes.
     */
    private static final int ROW_MOB = 0, ROW_MOB_B = 1, ROW_MOB_W = 2;
    private static final int ROW_DEF = 3, ROW_DEF_B = 4, ROW_DEF_W = 5;
    private static final int ROW_CARD = 6, ROW_FX = 7;
    /**
     * Icon columns. Most are read from ROW_CARD; the sun is read from ROW_FX, and the flag is
     * drawn from ROW_FX in the menu and from ROW_CARD in the bottom bar.
     */
    private static final int ICON_LOCK = 9, ICON_COIN = 10, ICON_SUN = 11, ICON_SHOVEL = 12, ICON_CART = 13;
    private static final int ICON_FLAG = 14, ICON_TROPHY = 15;
    /** FX strip columns. */
    private static final int FX_SHADOW = 5, FX_PUFF = 6, FX_BOOM = 9, FX_SUN = 11, FX_BUCKET = 12;
    private static final int FX_RING = 13, FX_STAR = 14, FX_HEART = 15;
    private static final int GREEN = 0xFF8BC34A;
    /** Seed-bar origin and stride, and the shovel plate after it. */
    private static final int CARD_X0 = 40, CARD_STEP = 27;
    /**
     * The shovel plate is 28 wide and starts here. The click test in mouseClicked uses the same
     * span.
     */
    private static final int SHOVEL_X = 258;
    /** Per-level tint filled over the lawn. ARGB. */
    private static final int[] THEME = {
            0,
            0,
            0,
            0,
            0x1EFF7020,
            0x26FF5010,
            0x2A402060,
            0x34301850,
            0x50101038,
            0x6A001018,
    };

    /**
     * Transitions: MENU goes to STARTING through start(); STARTING goes to PLAYING when the server
     * accepts, or back to MENU when it refuses; PLAYING goes to SUBMITTING when the run ends or is
     * given up; SUBMITTING or PLAYING goes to RESULT in onResult; SHOP and RESULT return to MENU.
     */
    private enum Phase { MENU, SHOP, STARTING, PLAYING, SUBMITTING, RESULT }
    /**
     * One clickable rectangle in virtual units. The right and bottom edges are excluded, so two
     * touching buttons never both match the same point.
     */
    private record Btn(int x, int y, int w, int h, String label, int color, boolean enabled, Runnable action) {
        boolean hit(double mx, double my) { return mx >= x && my >= y && mx < x + w && my < y + h; }
    }

    /**
     * Identifies the machine. Every incoming payload whose pos differs is ignored.
     */
    private final BlockPos pos;
    private Phase phase = Phase.MENU;
    /**
     * The player's progress as the server reports it: coins, unlocks, owned cards, slots and best
     * scores. Each open, result and progress payload replaces it.
     */
    private GardenNetworking.View view;
    private int costEarly, costLate;
    /**
     * Only the first entry is shown, as the machine best in the menu. An empty list shows nothing.
     */
    private List<ScoreEntry> top;

    // Menu.
    private int selLevel, loadout;
    /**
     * Selected shop tile: 0 to 8 are cards, 9 is the slot upgrade, and -1 means no tile is
     * selected.
     */
    private int shopSel = -1;
    private String status = "";
    private long statusMs;

    // Game.
    private @Nullable GardenSim sim;
    /**
     * Run token from the server's start reply. submit() refuses to send while it is 0.
     */
    private long token;
    private boolean free;
    /**
     * Flat list of pairs: the sim tick at which an action was applied, then the action code.
     * actionCount counts ints, not pairs.
     */
    private int[] actions = new int[256];
    private int actionCount;
    /**
     * Real milliseconds not yet simulated. update() drains it in 50 ms steps and keeps the
     * remainder for interpolation.
     */
    private double acc;
    private long lastMs;
    /**
     * Index into sim.slots of the card chosen for planting, or -1. Choosing a card turns the
     * shovel off, and toggling the shovel clears the card.
     */
    private int selSlot = -1;
    private boolean shovel;
    /**
     * Time of the first Escape press. A second press within 2000 ms gives up the run.
     */
    private long escArmMs;
    /**
     * Makes sure each run is submitted at most once, whichever of end, give-up or close happens
     * first.
     */
    private boolean submitted;
    /**
     * Fraction of the next 50 ms step that has already elapsed. Moving things are drawn at prev +
     * (cur - prev) * alpha for smooth motion between steps.
     */
    private float alpha;
    private GardenNetworking.@Nullable ResultPayload result;
    /**
     * Level of the current or last run. The level-complete banner reads it.
     */
    private int runLevel;

    // Juice.
    private static final class Part {
        int kind;               // 0 atlas sprite, 1 square bit, 2 text
        float x, y, vx, vy, grav, life, max;
        int col, row, frames, color;
        float size;
        String text;
    }
    /**
     * part() caps this list at 261 entries by dropping the oldest one.
     */
    private final List<Part> parts = new ArrayList<>();
    /**
     * start and dur are in milliseconds on the ArcadeFrame clock. big selects the larger text and
     * a lower base position.
     */
    private record Banner(String text, String sub, int color, long start, long dur, boolean big) {}
    private final List<Banner> banners = new ArrayList<>();
    /**
     * The shake ends at shakeUntil. drawGame scales shakeAmp by the time left and resets it to 0
     * once the shake has ended.
     */
    private long shakeUntil;
    private float shakeAmp;
    /**
     * Last play time for each sound slot that sfx() uses. Slots 0 to 14 are in use.
     */
    private final long[] lastSfx = new long[16];

    // Hit map for the widget layer.
    private final List<Btn> buttons = new ArrayList<>();
    /**
     * Cursor position in virtual units, updated each frame. It starts at -1 so nothing shows as
     * hovered before the first frame.
     */
    private double mouseVX = -1, mouseVY = -1;

    private long fxSeed = 12345;
    /**
     * Linear congruential generator for cosmetic randomness only. It takes the top 24 bits of the
     * state and divides by 2^24, giving a value in [0, 1). It is independent of the simulation
     * seed, so effects do not affect the run.
     */
    private float rnd() { fxSeed = fxSeed * 6364136223846793005L + 1442695040888963407L; return (fxSeed >>> 40) / 16777216f; }

    public GardenDefenseScreen(GardenNetworking.OpenPayload p) {
        super(Component.translatable("minigamesarcade.game.garden_defense"));
        pos = p.pos();
        // onOpen must run first, because the next two lines read view.
        onOpen(p);
        // Preselects the furthest unlocked level, capped at the last level.
        selLevel = Math.min(view.unlocked(), GardenSim.LEVEL_COUNT - 1);
        // A saved loadout of 0 falls back to cards 0 to 2. The result is trimmed to the cards the
        // player owns and to the slot count.
        loadout = trimLoadout(view.loadout() != 0 ? view.loadout() : 0b111);
    }

    public BlockPos pos() { return pos; }
    /**
     * True while a run is being requested, played or checked.
     */
    public boolean busy() { return phase == Phase.PLAYING || phase == Phase.SUBMITTING || phase == Phase.STARTING; }

    /**
     * Replaces only the server data. Phase, selection and loadout stay as they are.
     */
    public void onOpen(GardenNetworking.OpenPayload p) {
        view = p.view();
        costEarly = p.costEarly();
        costLate = p.costLate();
        top = p.top();
    }

    // --- Strings --------------------------------------------------------

    private static String tr(String key, Object... a) {
        // Resolves the translation immediately with the given arguments. The text is therefore
        // looked up again on every call, including every frame.
        return Component.translatable("minigamesarcade.garden." + key, a).getString();
    }

    /**
     * The index must be valid for the sim's id arrays; a bad index throws.
     */
    private static String cardName(int card) { return tr("card." + GardenSim.CARD_IDS[card]); }
    private static String mobName(int mob) { return tr("mob." + GardenSim.MOB_IDS[mob]); }
    private static String levelName(int level) { return tr("level." + GardenSim.LEVELS[level].id()); }

    /** Price shown for starting {@code level}. */
    private int cost(int level) { return level >= ArcadeEconomy.GARDEN_LATE_FROM ? costLate : costEarly; }

    // --- Sounds ---------------------------------------------------------

    private void ui(SoundEvent s, float pitch, float vol) {
        // UI sounds are not positioned, so they play at the same volume wherever the player
        // stands.
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(s, pitch, vol));
    }
    private void ui(Holder<SoundEvent> s, float pitch, float vol) { ui(s.value(), pitch, vol); }
    /**
     * Throttles by slot. A sound is dropped if the same slot played less than gapMs ago, so with a
     * 90 ms gap a burst of shots plays at most about eleven sounds a second. A gap of 0 never
     * throttles.
     */
    private void sfx(int slot, SoundEvent s, float pitch, float vol, long gapMs) {
        long now = ArcadeFrame.now();
        if (now - lastSfx[slot] < gapMs) return;
        lastSfx[slot] = now;
        ui(s, pitch, vol);
    }
    /**
     * The status line stays visible for 3.5 s after this call; see extractRenderState.
     */
    private void say(String s) { status = s; statusMs = ArcadeFrame.now(); }

    /**
     * Walks the cards from 0 to 8 and keeps a bit only if the card is owned and fewer than slots
     * bits have been kept so far, so lower-numbered cards win. Example: mask 0b10111 with 3 slots
     * and every card owned gives 0b111, and card 4 is dropped.
     */
    private int trimLoadout(int mask) {
        int out = 0, n = 0;
        for (int c = 0; c < 9; c++) if ((mask & 1 << c) != 0 && view.owns(c) && n < view.slots()) { out |= 1 << c; n++; }
        return out;
    }

    private boolean freePlay() {
        // Only changes the price label in the menu. The server decides whether a run is free.
        return minecraft.player != null && minecraft.player.hasInfiniteMaterials();
    }

    // --- Network --------------------------------------------------------

    private void start(int level) {
        // Ignored while a request is already pending or when the level is not yet unlocked.
        if (phase == Phase.STARTING || level > view.unlocked()) return;
        if (loadout == 0) { say(tr("err.no_cards")); return; }
        runLevel = level;
        phase = Phase.STARTING;
        say(tr("starting"));
        // The reply arrives in onStarted, and the phase stays STARTING until then.
        ClientPlayNetworking.send(new GardenNetworking.StartPayload(pos, level, loadout));
    }

    /**
     * Returns false when no start request is pending or the payload is for another machine.
     * Otherwise it returns true, refusals included.
     */
    public boolean onStarted(GardenNetworking.StartedPayload p) {
        if (phase != Phase.STARTING || !p.pos().equals(pos)) return false;
        if (!p.ok()) {
            phase = Phase.MENU;
            // A refused start returns to the menu. Status 2 shows the funds message with the
            // level's price, 4 shows the locked message, and any other code shows the generic
            // invalid message.
            String s = switch (p.status()) {
                case 2 -> tr("err.funds", cost(p.level()));
                case 4 -> tr("err.locked");
                default -> tr("err.invalid");
            };
            say(s);
            ui(SoundEvents.VILLAGER_NO, 1f, 0.5f);
            return true;
        }
        token = p.token();
        // Status 1 on an accepted start marks the run as free.
        free = p.status() == 1;
        runLevel = p.level();
        // The local simulation uses the level, seed and loadout from the server's reply, not the
        // ones the client asked for.
        sim = new GardenSim(p.level(), p.seed(), GardenSim.cardsOf(p.loadout()));
        // Makes the sim queue events. consumeEvents drains them into effects after each step and
        // each action.
        sim.recordEvents = true;
        // All per-run state is reset here, so nothing from an earlier run leaks into this one.
        actions = new int[256];
        actionCount = 0;
        acc = 0;
        // Starts the clock at the moment play begins, so the wait for the reply is not simulated.
        lastMs = ArcadeFrame.now();
        selSlot = -1;
        shovel = false;
        submitted = false;
        result = null;
        parts.clear();
        banners.clear();
        phase = Phase.PLAYING;
        status = "";
        banner(levelName(p.level()), tr("level_n", p.level() + 1), GREEN, 2600, true);
        ui(SoundEvents.CROP_PLANTED, 1f, 0.6f);
        return true;
    }

    /**
     * View and loadout are refreshed even when the phase no longer matches, so a late result still
     * updates coins and unlocks. Only a result that arrives while submitting or playing opens the
     * result panel.
     */
    public void onResult(GardenNetworking.ResultPayload p) {
        if (!p.pos().equals(pos)) return;
        view = p.view();
        loadout = trimLoadout(loadout);
        if (phase != Phase.SUBMITTING && phase != Phase.PLAYING) return;
        result = p;
        phase = Phase.RESULT;
        if (p.valid() && p.won()) {
            ui(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1f, 0.6f);
            // On a win that unlocks the next level, the menu preselects that level, capped at the
            // last one.
            if (p.unlockedNext()) selLevel = Math.min(GardenSim.LEVEL_COUNT - 1, p.level() + 1);
        }
    }

    /**
     * Handles the reply to a shop purchase. The loadout is reset to the server's saved loadout and
     * trimmed. Message 1 means bought, 2 means not enough coins, 3 means not for sale, and
     * anything else is silent.
     */
    public void onProgress(GardenNetworking.ProgressPayload p) {
        if (!p.pos().equals(pos)) return;
        view = p.view();
        loadout = trimLoadout(view.loadout());
        switch (p.message()) {
            case 1 -> { say(tr("shop.bought")); ui(SoundEvents.PLAYER_LEVELUP, 1.4f, 0.5f); }
            case 2 -> { say(tr("shop.no_coins")); ui(SoundEvents.VILLAGER_NO, 1f, 0.5f); }
            case 3 -> say(tr("shop.not_for_sale"));
            default -> {}
        }
    }

    // --- Input ----------------------------------------------------------

    private void record(int code) {
        // Makes room for two more ints by doubling. For example, 256 ints hold 128 actions, and
        // the 129th grows the array to 512.
        if (actionCount + 2 > actions.length) actions = Arrays.copyOf(actions, actions.length * 2);
        // The tick is read before the next step, so it is the tick at which the sim applied the
        // action. act() ensures sim is non-null here.
        actions[actionCount++] = sim.tick;
        actions[actionCount++] = code;
    }

    /** Apply and record one action. */
    private boolean act(int code) {
        // The limit counts pairs against MAX_ACTIONS. Actions the sim rejects are never recorded,
        // so the list holds only applied actions.
        if (sim == null || phase != Phase.PLAYING || actionCount / 2 >= GardenSim.MAX_ACTIONS) return false;
        if (!sim.apply(code)) return false;
        record(code);
        // Draining events immediately makes planting and collecting feedback appear on the same
        // frame as the click.
        consumeEvents();
        return true;
    }

    private void submit() {
        // Sends nothing for a run that was never started, and never sends twice.
        if (submitted || sim == null || token == 0) return;
        submitted = true;
        // A finished run reports the sim's end tick. A run that was given up or closed reports the
        // tick it reached.
        int end = sim.over() ? sim.endTick : sim.tick;
        // The copy trims the array to the used length, so the payload holds only real pairs.
        ClientPlayNetworking.send(new GardenNetworking.SubmitPayload(pos, token, end, Arrays.copyOf(actions, actionCount)));
    }

    private void giveUp() {
        // Only an active run can be given up. The phase changes first, so update() stops stepping
        // the sim.
        if (phase != Phase.PLAYING) return;
        phase = Phase.SUBMITTING;
        submit();
    }

    /** Closing mid-game submits what was played. */
    @Override public void removed() {
        // A run closed in the middle of play is still submitted. In SUBMITTING it has already been
        // sent, and the guard in submit() would block a second send anyway.
        if (phase == Phase.PLAYING) submit();
        super.removed();
    }

    // --- Simulation -----------------------------------------------------

    private void update() {
        // Called once per rendered frame, so the simulation only advances while the screen is
        // being drawn.
        long now = ArcadeFrame.now();
        // Elapsed time is clamped to 0..250 ms, so a stall catches up at most 5 steps and a clock
        // that jumps backward adds nothing.
        long dt = Math.min(250, Math.max(0, now - lastMs));
        lastMs = now;

        if (phase == Phase.PLAYING && sim != null) {
            acc += dt;
            // Fixed 50 ms steps, 20 per second. Example: with acc at 0 and dt of 130, two steps
            // run, acc keeps 30, and alpha becomes 0.6.
            while (acc >= 50 && !sim.over()) {
                acc -= 50;
                sim.step();
                consumeEvents();
            }
            // Once the sim is over, the run is submitted immediately. acc is cleared so the final
            // frame is drawn at the last positions.
            if (sim.over()) {
                acc = 0;
                phase = Phase.SUBMITTING;
                submit();
            }
            alpha = (float) Math.min(1, acc / 50);
        } else {
            // Outside play, entities are drawn at their current positions with no interpolation.
            alpha = 1;
        }

        float fdt = dt / 1000f;
        // Walks backwards so removing an expired particle does not skip the next one. Velocity is
        // updated before position on each frame.
        for (int i = parts.size() - 1; i >= 0; i--) {
            Part p = parts.get(i);
            p.life += fdt;
            if (p.life >= p.max) { parts.remove(i); continue; }
            p.vy += p.grav * fdt;
            p.x += p.vx * fdt;
            p.y += p.vy * fdt;
        }
        // Banners expire once their duration has passed.
        banners.removeIf(b -> now - b.start > b.dur);
    }

    private Part part(int kind, float x, float y, float vx, float vy, float life) {
        // When the list already holds more than 260 particles, the oldest is dropped before
        // adding, so heavy bursts replace old effects instead of growing the list.
        if (parts.size() > 260) parts.remove(0);
        Part p = new Part();
        p.kind = kind;
        p.x = x;
        p.y = y;
        p.vx = vx;
        p.vy = vy;
        p.max = life;
        p.size = 1f;
        parts.add(p);
        return p;
    }

    private Part sprPart(int col, int row, int frames, float x, float y, float vx, float vy, float life, float size, int color) {
        Part p = part(0, x, y, vx, vy, life);
        p.col = col;
        p.row = row;
        p.frames = frames;
        p.size = size;
        p.color = color;
        return p;
    }

    /**
     * Horizontal speed spreads over plus or minus half of speed. Vertical speed runs from -0.8 to
     * +0.2 of speed, so most bits fly upward, since screen y grows downward. Each bit lives 0.35
     * to 0.7 s, and about 30% are 2 px instead of 1 px.
     */
    private void burst(float x, float y, int n, int color, float speed, float grav) {
        for (int i = 0; i < n; i++) {
            Part p = part(1, x, y, (rnd() - 0.5f) * speed, (rnd() - 0.8f) * speed, 0.35f + rnd() * 0.35f);
            p.color = color;
            p.grav = grav;
            p.size = 1f + (rnd() < 0.3f ? 1 : 0);
        }
    }

    private void floatText(float x, float y, String s, int color) {
        // Text rises 14 px per second with no gravity and fades over 0.9 s.
        Part p = part(2, x, y, 0, -14, 0.9f);
        p.text = s;
        p.color = color;
    }

    /**
     * Three jittered three-frame puff sprites that drift upward. size scales all of them, so a
     * boss death uses 1.8.
     */
    private void puff(float x, float y, float size) {
        for (int i = 0; i < 3; i++) {
            sprPart(FX_PUFF, ROW_FX, 3, x + (rnd() - 0.5f) * 8, y - 6 + (rnd() - 0.5f) * 6, (rnd() - 0.5f) * 10,
                    -8 - rnd() * 8, 0.45f + rnd() * 0.2f, size * (0.6f + rnd() * 0.3f), 0xFFFFFFFF);
        }
    }

    private void shake(float amp, long ms) {
        // Keeps the stronger amplitude and the later end time, so a weak shake never cuts a strong
        // one short.
        shakeAmp = Math.max(shakeAmp, amp);
        shakeUntil = Math.max(shakeUntil, ArcadeFrame.now() + ms);
    }

    private void banner(String text, String sub, int color, long dur, boolean big) {
        banners.add(new Banner(text, sub, color, ArcadeFrame.now(), dur, big));
    }

    // --- Events → juice -------------------------------------------------

    private void consumeEvents() {
        // Each event is handled exactly once because the list is cleared after dispatch. Both
        // update() and act() call this.
        if (sim == null) return;
        for (GardenSim.Event e : sim.events) onEvent(e);
        sim.events.clear();
    }

    /**
     * The meaning of e.a() depends on the event type: a card or mob index, a shot kind, a row, an
     * amount, or packed wave flags.
     */
    private void onEvent(GardenSim.Event e) {
        float x = e.x(), y = e.y();
        switch (e.type()) {
            case 1 -> {                                                      // planted
                burst(x, y + 10, 8, 0xFF6B4A2A, 40, 120);
                // Planting card 6 plays the TNT fuse sound instead of the planting sound.
                ui(e.a() == 6 ? SoundEvents.TNT_PRIMED : SoundEvents.CROP_PLANTED, 1f, 0.5f);
            }
            case 2 -> {                                                      // dug up
                burst(x, y + 8, 10, 0xFF6B4A2A, 50, 140);
                ui(SoundEvents.SHOVEL_FLATTEN, 1f, 0.5f);
            }
            case 3 -> {                                                      // shot fired
                // Each shot kind has its own throttle slot, so rapid fire from one kind never
                // mutes another.
                switch (e.a()) {
                    case 0 -> sfx(0, SoundEvents.DISPENSER_LAUNCH, 1.1f + rnd() * 0.3f, 0.16f, 90);
                    case 1 -> sfx(1, SoundEvents.SNOW_GOLEM_SHOOT, 1.0f + rnd() * 0.2f, 0.22f, 90);
                    case 2 -> { sfx(2, SoundEvents.SLIME_SQUISH_SMALL, 1.4f + rnd() * 0.3f, 0.2f, 90); burst(x, y, 3, 0xFFC07AE0, 20, -10); }
                    case 3 -> sfx(3, SoundEvents.SKELETON_SHOOT, 1.0f, 0.25f, 100);
                    case 4 -> { sfx(4, SoundEvents.BLAZE_SHOOT, 1.0f, 0.3f, 100); burst(x, y, 5, 0xFFFF8A1A, 30, -20); }
                    default -> {}
                }
            }
            case 4 -> {                                                      // shot hit
                // The hit spark colour follows the shot kind in a, with a tan default for kind 0
                // and any other value.
                int c = switch (e.a()) { case 1 -> 0xFFE6F4FA; case 2 -> 0xFFC07AE0; case 3 -> 0xFFE0DCD0; case 4 -> 0xFFFF8A1A; default -> 0xFFD0B080; };
                burst(x, y - 3, 4, c, 50, 80);
                sfx(5, SoundEvents.ARROW_HIT, 1.2f + rnd() * 0.4f, 0.1f, 70);
            }
            case 5 -> {                                                      // mob killed
                boolean boss = GardenSim.isBoss(e.a());
                puff(x, y + 4, boss ? 1.8f : 1f);
                floatText(x, y - 14, "+" + GardenSim.MOB_POINTS[e.a()], 0xFFFFD54F);
                SoundEvent s = switch (e.a()) {
                    case 7 -> SoundEvents.RAVAGER_ROAR;
                    case 9 -> SoundEvents.WARDEN_ROAR;
                    default -> SoundEvents.ZOMBIE_DEATH;
                };
                // Mob 1 dies at a high pitch. Boss deaths are louder and use a gap of 0, so they
                // are never throttled.
                sfx(6, s, e.a() == 1 ? 1.6f : 0.9f + rnd() * 0.2f, boss ? 0.8f : 0.25f, boss ? 0 : 80);
                if (boss) {
                    banner(tr("boss_down"), mobName(e.a()), 0xFFFFD54F, 2200, true);
                    shake(3f, 400);
                    for (int i = 0; i < 6; i++) {
                        sprPart(FX_STAR, ROW_FX, 1, x, y, (rnd() - 0.5f) * 80, -40 - rnd() * 40, 0.9f, 0.6f, 0xFFFFFFFF).grav = 0;
                    }
                }
            }
            case 6 -> {                                                      // explosion
                sprPart(FX_BOOM, ROW_FX, 2, x, y, 0, 0, 0.45f, 2.6f, 0xFFFFFFFF);
                for (int i = 0; i < 4; i++) {
                    sprPart(FX_PUFF, ROW_FX, 3, x + (rnd() - 0.5f) * 40, y + (rnd() - 0.5f) * 30, 0, -10, 0.7f, 1.4f, 0xFF909090);
                }
                shake(4f, 350);
                ui(SoundEvents.GENERIC_EXPLODE, 1f, 0.5f);
            }
            case 7 -> {                                                      // wave starts
                // a packs three values: the wave number in its low 8 bits, bit 8 for the last
                // wave, and bit 9 for a boss. Example: a = 0x305 is wave 5, the last wave, with a
                // boss.
                int n = e.a() & 0xFF;
                boolean last = (e.a() & 0x100) != 0;
                boolean boss = (e.a() & 0x200) != 0;
                if (last) {
                    banner(tr("final_wave"), boss ? tr("boss_incoming") : tr("huge_wave"), 0xFFFF5040, 3000, true);
                    ui(SoundEvents.RAID_HORN, 1f, 0.6f);
                } else {
                    banner(tr("wave", n), n == 1 ? tr("first_wave_sub") : "", 0xFFFFE070, 1800, false);
                    ui(SoundEvents.NOTE_BLOCK_BELL, 1f, 0.5f);
                }
            }
            case 8 -> {                                                      // wave cleared
                // Only waves before the last one get a cleared banner. The final wave is covered
                // by the level-complete event.
                if (e.a() < sim.lv.waves()) {
                    banner(tr("wave_clear", e.a()), "", 0xFF9BE870, 1500, false);
                    ui(SoundEvents.NOTE_BLOCK_CHIME, 1.5f, 0.5f);
                }
            }
            case 9 -> {                                                      // boss arrives
                banner(tr("boss", mobName(e.a())), tr("boss_sub." + GardenSim.MOB_IDS[e.a()]), 0xFFFF4040, 3000, true);
                // Mob 9 uses the warden roar and other bosses the ravager roar, and mob 8 plays it
                // at a lower pitch.
                ui(e.a() == 9 ? SoundEvents.WARDEN_ROAR : SoundEvents.RAVAGER_ROAR,
                        e.a() == 8 ? 0.7f : 1f, 0.8f);
                shake(2.5f, 600);
            }
            case 10 -> {                                                     // cart launched
                ui(SoundEvents.MINECART_RIDING, 1.2f, 0.5f);
                // The burst is drawn at x 26, the lawn's left edge where the carts stand, and at
                // the event's y.
                burst(26, y + 8, 10, 0xFFB0B0B0, 50, 100);
            }
            case 11 -> {                                                     // knockback
                sfx(7, SoundEvents.IRON_GOLEM_ATTACK, 1f, 0.6f, 100);
                shake(2.5f, 250);
                for (int i = 0; i < 4; i++) sprPart(FX_PUFF, ROW_FX, 3, x + 10 + i * 12, y + 8, 30, -6, 0.5f, 1f, 0xFFC8B8A0);
                floatText(x + 20, y - 18, tr("knockback"), 0xFFE0E0E0);
            }
            case 12 -> {                                                     // teleport between rows
                // a is the row the mob came from. Its centre y uses the same grid as cellRow: 32 +
                // row * 28 + 14. Both ends of the jump get a burst.
                float fy = 32 + e.a() * 28 + 14;
                burst(x, fy, 10, 0xFFD26BFF, 40, -20);
                burst(x, y, 10, 0xFFD26BFF, 40, -20);
                sfx(8, SoundEvents.ENDERMAN_TELEPORT, 1f, 0.35f, 60);
            }
            case 13 -> {                                                     // bucket knocked off
                // The bucket is thrown up and to the right, and gravity of 220 px/s² makes it fall
                // back down.
                Part p = part(0, x, y - 12, 30 + rnd() * 20, -70, 0.9f);
                p.col = FX_BUCKET;
                p.row = ROW_FX;
                p.frames = 1;
                p.grav = 220;
                p.color = 0xFFFFFFFF;
                sfx(9, SoundEvents.ANVIL_LAND, 1.8f, 0.25f, 100);
            }
            case 14 -> sfx(10, SoundEvents.CREEPER_PRIMED, 1f, 0.45f, 100);  // fuse lit
            case 15 -> {
                puff(x, y + 6, 1f);
                burst(x, y, 8, 0xFF5CB83F, 50, 120);
                sfx(11, SoundEvents.GRASS_BREAK, 0.9f, 0.5f, 80);
            }
            case 16 -> {                                                     // sonic boom
                sprPart(FX_RING, ROW_FX, 1, x - 30, y, -90, 0, 0.6f, 1.6f, 0xFFFFFFFF);
                ui(SoundEvents.WARDEN_SONIC_BOOM, 1f, 0.5f);
                shake(3f, 300);
            }
            // The long 260 ms gap keeps several mobs eating at once from flooding the mixer.
            case 17 -> sfx(12, SoundEvents.GENERIC_EAT.value(), 0.8f + rnd() * 0.4f, 0.14f, 260);   // eating
            case 19 -> {                                                     // sun collected: flies to the counter
                // The sun counter is at (20, 16). The velocity is the distance times 2.2 per
                // second over a 0.45 s life, so the sprite covers 99% of the way. Example: from x
                // 120, vx is -220, and it travels 99 px to end near x 21.
                Part p = part(0, x, y, (20 - x) * 2.2f, (16 - y) * 2.2f, 0.45f);
                p.col = FX_SUN;
                p.row = ROW_FX;
                p.frames = 1;
                p.color = 0xFFFFFFFF;
                floatText(x, y - 8, "+" + e.a(), 0xFFFFE070);
                ui(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.9f + rnd() * 0.4f, 0.35f);
            }
            case 20 -> {                                                     // level complete
                banner(tr("level_complete"), levelName(runLevel), 0xFFFFD54F, 4000, true);
                ui(SoundEvents.PLAYER_LEVELUP, 1f, 0.7f);
                // Twenty-four stars burst from the canvas centre and fall back under gravity.
                for (int i = 0; i < 24; i++) sprPart(FX_STAR, ROW_FX, 1, 150, 90, (rnd() - 0.5f) * 220, -60 - rnd() * 90, 1.4f, 0.7f, 0xFFFFFFFF).grav = 120;
            }
            case 21 -> {                                                     // lost
                banner(tr("lost"), "", 0xFFFF4040, 4000, true);
                ui(SoundEvents.ZOMBIE_AMBIENT, 0.7f, 0.9f);
                ui(SoundEvents.NOTE_BLOCK_DIDGERIDOO, 0.5f, 0.6f);
            }
            case 22 -> {                                                     // brute throw
                sfx(13, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, 1.2f, 0.5f, 100);
                floatText(x, y - 26, tr("brute_throw"), 0xFFFF9060);
            }
            default -> {}
        }
    }

    // --- Layout ---------------------------------------------------------

    private float scale() {
        // The largest factor that fits the canvas inside the window with 6 px spare on every side,
        // but never below 0.5. Example: 640x360 gives min(628/300, 348/180), which is about 1.93.
        return Math.max(0.5f, Math.min((width - 12) / (float) VW, (height - 12) / (float) VH));
    }
    /**
     * Offsets that centre the scaled canvas in the window.
     */
    private int vx0() { return (int) ((width - VW * scale()) / 2f); }
    private int vy0() { return (int) ((height - VH * scale()) / 2f); }
    /**
     * Inverse of the canvas transform: screen pixels to virtual units.
     */
    private double toVX(double mx) { return (mx - vx0()) / scale(); }
    private double toVY(double my) { return (my - vy0()) / scale(); }

    /**
     * The lawn grid starts at (26, 32) with cells 27 wide and 28 tall. floor makes points left of
     * or above the grid give negative indices. Example: vx 80 gives column 2, and vy 60 gives row
     * 1.
     */
    private static int cellCol(double vx) { return (int) Math.floor((vx - 26.0) / 27.0); }
    private static int cellRow(double vy) { return (int) Math.floor((vy - 32.0) / 28.0); }

    // --- Input ----------------------------------------------------------

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // While playing, every key is consumed, so Escape can never close the screen directly and
        // the run cannot be left without a submit.
        if (phase == Phase.PLAYING) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                long now = ArcadeFrame.now();
                // A second Escape within 2 s gives up the run. The first one only arms the
                // confirmation and shows a warning.
                if (now - escArmMs < 2000) giveUp();
                else { escArmMs = now; say(tr("esc_confirm")); }
                return true;
            }
            if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9 && sim != null) {
                // Keys 1 to 9 map to slots 0 to 8, and selectSlot drops indices past the slot
                // count.
                selectSlot(key - GLFW.GLFW_KEY_1);
                return true;
            }
            if (key == GLFW.GLFW_KEY_S || key == GLFW.GLFW_KEY_Q) {
                shovel = !shovel; selSlot = -1;
                return true;
            }
            return true;
        }
        // Escape is swallowed while the result is being checked, so the screen stays open until
        // the reply arrives.
        if (phase == Phase.SUBMITTING && key == GLFW.GLFW_KEY_ESCAPE) return true;
        if (phase == Phase.SHOP && key == GLFW.GLFW_KEY_ESCAPE) { phase = Phase.MENU; return true; }
        if (phase == Phase.MENU && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE)) {
            start(selLevel);
            return true;
        }
        if (phase == Phase.RESULT && key == GLFW.GLFW_KEY_ESCAPE) { phase = Phase.MENU; return true; }
        // Any key not handled above falls through to the default screen handling.
        return super.keyPressed(event);
    }

    private void selectSlot(int slot) {
        // card is read before the deselect check, so the bounds check must stay ahead of it.
        if (sim == null || slot < 0 || slot >= sim.slots.length) return;
        int card = sim.slots[slot];
        // Pressing the selected slot again always deselects it, even if that card can no longer be
        // afforded.
        if (selSlot == slot) { selSlot = -1; return; }
        // A card that is still recharging or costs more sun than the player has cannot be
        // selected. It plays a low note and leaves the previous selection unchanged.
        if (sim.recharge[slot] > 0 || sim.sun < GardenSim.COST[card]) {
            sfx(14, SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.4f, 120);
            return;
        }
        selSlot = slot;
        shovel = false;
        ui(SoundEvents.UI_BUTTON_CLICK, 1.5f, 0.25f);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double vx = toVX(event.x()), vy = toVY(event.y());
        if (phase == Phase.PLAYING && sim != null) {
            // A right click cancels planting and shovelling.
            if (event.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) { selSlot = -1; shovel = false; return true; }
            if (event.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT) return true;

            // Orbs are checked before anything beneath them.
            GardenSim.Orb best = null;
            double bestD = 11 * 11;
            for (GardenSim.Orb o : sim.orbs) {
                double dx = o.x - vx, dy = o.y - vy;
                double d = dx * dx + dy * dy;
                if (d < bestD) { bestD = d; best = o; }
            }
            if (best != null && act(GardenSim.collect(best.id))) return true;

            // Everything above y 31 is the HUD strip, so a click there never reaches the grid,
            // even if it misses every card.
            if (vy < 31) {
                for (int i = 0; i < sim.slots.length; i++) {
                    int cx = CARD_X0 + i * CARD_STEP;
                    // Same card rectangles as in drawTopBar.
                    if (vx >= cx && vx < cx + 26 && vy >= 1 && vy < 31) { selectSlot(i); return true; }
                }
                if (vx >= SHOVEL_X && vx < SHOVEL_X + 28) {
                    shovel = !shovel; selSlot = -1;
                    ui(SoundEvents.UI_BUTTON_CLICK, 1.2f, 0.25f);
                }
                return true;
            }

            // Clicks outside the grid, and clicks with neither a card nor the shovel chosen, are
            // consumed and do nothing.
            int c = cellCol(vx), r = cellRow(vy);
            if (r >= 0 && r < GardenSim.ROWS && c >= 0 && c < GardenSim.COLS) {
                if (shovel) {
                    // A rejected dig keeps the shovel on.
                    if (act(GardenSim.shovel(r, c))) shovel = false;
                } else if (selSlot >= 0) {
                    // A successful plant clears the selection. A rejected one keeps it and plays a
                    // low note.
                    if (act(GardenSim.plant(selSlot, r, c))) selSlot = -1;
                    else sfx(14, SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.4f, 120);
                }
            }
            return true;
        }
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            // Buttons come from the last frame's draw. The loop runs over a copy, and the first
            // enabled button in draw order that contains the point wins.
            for (Btn b : new ArrayList<>(buttons)) if (b.enabled && b.hit(vx, vy)) {
                ui(SoundEvents.UI_BUTTON_CLICK, 1.0f, 0.3f);
                b.action.run();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    // --- Rendering ------------------------------------------------------

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        g.fillGradient(0, 0, this.width, this.height, 0xA0000000, 0xD0000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // Simulation and effects advance before anything is drawn, so each frame shows the state
        // for this moment.
        update();
        long ms = ArcadeFrame.now();
        float s = scale();
        int x0 = vx0(), y0 = vy0();
        int w = (int) (VW * s), h = (int) (VH * s);
        // Cursor position in canvas units, used by this frame's hover tests and button highlights.
        mouseVX = toVX(mouseX);
        mouseVY = toVY(mouseY);

        // Frame and green rules drawn in screen pixels around the canvas, before the transform is
        // applied.
        g.fill(x0 - 4, y0 - 4, x0 + w + 4, y0 + h + 4, 0xFF20301A);
        g.fill(x0 - 3, y0 - 3, x0 + w + 3, y0 - 2, GREEN);
        g.fill(x0 - 3, y0 + h + 2, x0 + w + 3, y0 + h + 3, GREEN);
        // Clips drawing to the canvas, then translates and scales, so everything below draws in
        // virtual units.
        g.enableScissor(x0, y0, x0 + w, y0 + h);
        g.pose().pushMatrix();
        g.pose().translate(x0, y0);
        g.pose().scale(s, s);

        // Cleared before drawing so the hit map matches exactly what this frame shows.
        buttons.clear();
        switch (phase) {
            // STARTING reuses the menu, whose buttons turn themselves off while a start is
            // pending.
            case MENU, STARTING -> drawMenu(g, ms);
            case SHOP -> drawShop(g, ms);
            case PLAYING, SUBMITTING -> drawGame(g, ms);
            // The finished board stays visible under the result overlay.
            case RESULT -> { drawGame(g, ms); drawResult(g, ms); }
        }
        // Status text shows for 3.5 s. It is hidden on the result panel, placed near the bottom
        // during a run and at the top otherwise.
        if (!status.isEmpty() && ms - statusMs < 3500 && phase != Phase.RESULT) {
            int tw = font.width(status);
            int yy = phase == Phase.PLAYING || phase == Phase.SUBMITTING ? 160 : 4;
            tooltipBox(g, VW / 2 - tw / 2 - 5, yy - 3, VW / 2 + tw / 2 + 5, yy + 11);
            g.text(font, status, VW / 2 - tw / 2, yy, 0xFFFFE070, true);
        }
        // The transform and scissor are undone before super, so any vanilla widgets draw in screen
        // coordinates.
        g.pose().popMatrix();
        g.disableScissor();
        super.extractRenderState(g, mouseX, mouseY, a);
    }

    // --- Helpers --------------------------------------------------------

    /** Blit one 32×32 cell, scaled from its top-left corner. */
    private void cell(GuiGraphicsExtractor g, int col, int row, float x, float y, float scale, int tint) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        if (scale != 1f) g.pose().scale(scale, scale);
        // Source pixels are (col * 32, row * 32) in an atlas 512 wide, with the height taken from
        // GardenArt.
        g.blit(RenderPipelines.GUI_TEXTURED, GardenArt.atlas(), 0, 0,
                col * 32f, row * 32f, 32, 32, 32, 32, ATLAS_W, GardenArt.atlasH(), tint);
        g.pose().popMatrix();
    }

    /** Blit a mob/plant anchored at its feet. */
    private void feet(GuiGraphicsExtractor g, int col, int row, float x, float y, float scale, int tint) {
        // Puts the point 16 px right of and 30 px below the cell's top-left, at the current scale,
        // on (x, y), so sprites stand on their row line.
        cell(g, col, row, x - 16 * scale, y - 30 * scale, scale, tint);
    }

    /** Blit a pickup or FX: centred in its cell, no anchoring. */
    private void centred(GuiGraphicsExtractor g, int col, int row, float x, float y, float scale, int tint) {
        cell(g, col, row, x - 16 * scale, y - 16 * scale, scale, tint);
    }

    /** Blit a cell rotated about its centre. */
    private void centredRot(GuiGraphicsExtractor g, int col, int row, float x, float y, float scale, float angle, int tint) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().rotate(angle);
        cell(g, col, row, -16 * scale, -16 * scale, scale, tint);
        g.pose().popMatrix();
    }

    /** A cost number with a small sun in front of it. */
    private void cost(GuiGraphicsExtractor g, int card, float cx, float cy, int color) {
        // A small sun sits at the card's bottom left with the price beside it, in the card's
        // coordinate frame.
        centred(g, ICON_SUN, ROW_FX, cx + 7, cy + 25.5f, 0.21f, 0xFFFFFFFF);
        text(g, String.valueOf(GardenSim.COST[card]), cx + 15.5f, cy + 24, 0.55f, color);
    }

    /** A flat shadow from the FX strip. */
    private void shadow(GuiGraphicsExtractor g, float x, float y, float scale, int alpha) {
        // The tint has alpha in its top byte and zero RGB, so the shadow sprite is drawn black at
        // that opacity.
        centred(g, FX_SHADOW, ROW_FX, x, y - 0.5f, scale, alpha << 24);
    }

    private void text(GuiGraphicsExtractor g, String s, float cx, float y, float scale, int color) {
        ArcadeFrame.scaledText(g, font, s, cx, y, scale, color, false);
    }

    private void textLeft(GuiGraphicsExtractor g, String s, float x, float y, float scale, int color) {
        // Left-aligned at (x, y), scaled about that corner, with a drop shadow.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(font, s, 0, 0, color, true);
        g.pose().popMatrix();
    }

    /**
     * The inner fill and outline are only drawn when both sides exceed 10 px, so the 4 px insets
     * never cross. The colours' own alpha is replaced: fill 80, border 0xB0.
     */
    private void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, int border) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED, PANEL, x, y, w, h);
        if (w > 10 && h > 10) {
            g.fill(x + 4, y + 4, x + w - 4, y + h - 4, ArcadeFrame.withAlpha(fill & 0xFFFFFF, 80));
            g.outline(x + 4, y + 4, w - 8, h - 8, ArcadeFrame.withAlpha(border & 0xFFFFFF, 0xB0));
        }
    }

    /**
     * Two overlapping fills give the box cut corners. The gradient side strips and the top and
     * bottom lines form the border.
     */
    private static void tooltipBox(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
        g.fill(x0 + 1, y0, x1 - 1, y1, 0xF0100010);
        g.fill(x0, y0 + 1, x1, y1 - 1, 0xF0100010);
        g.fillGradient(x0 + 1, y0 + 1, x0 + 2, y1 - 1, 0x505000FF, 0x5028007F);
        g.fillGradient(x1 - 2, y0 + 1, x1 - 1, y1 - 1, 0x505000FF, 0x5028007F);
        g.fill(x0 + 1, y0 + 1, x1 - 1, y0 + 2, 0x505000FF);
        g.fill(x0 + 1, y1 - 2, x1 - 1, y1 - 1, 0x5028007F);
    }

    /**
     * Every button is registered as it is drawn, including disabled ones. mouseClicked skips
     * those, so they stay visible but inert.
     */
    private void button(GuiGraphicsExtractor g, int x, int y, int w, int h, String label, int color, boolean enabled, Runnable action) {
        Btn b = new Btn(x, y, w, h, label, color, enabled, action);
        buttons.add(b);
        boolean hover = enabled && b.hit(mouseVX, mouseVY);
        g.blitSprite(RenderPipelines.GUI_TEXTURED, !enabled ? BUTTON_OFF : hover ? BUTTON_HOVER : BUTTON, x, y, w, h);
        // Enabled buttons get a thin underline in their accent colour.
        if (enabled) g.fill(x + 3, y + h - 3, x + w - 3, y + h - 2, ArcadeFrame.withAlpha(color & 0xFFFFFF, 0xC0));
        text(g, label, x + w / 2f, y + h / 2f - 3.5f, 0.8f, enabled ? (hover ? 0xFFFFFFA0 : 0xFFFFFFFF) : 0xFFA0A0A0);
    }

    /**
     * Draws a 26x30 card face taken from 3 px in and 1 px down within its 32x32 atlas cell.
     */
    private void card(GuiGraphicsExtractor g, int card, float x, float y, float scale, int tint) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        if (scale != 1f) g.pose().scale(scale, scale);
        // Art column 9 in the card strip is the locked-slot card; the rest are the cards.
        int col = card < 0 ? 9 : card;
        g.blit(RenderPipelines.GUI_TEXTURED, GardenArt.atlas(), 0, 0, col * 32f + 3, ROW_CARD * 32f + 1, 26, 30, 26, 30, ATLAS_W, GardenArt.atlasH(), tint);
        g.pose().popMatrix();
    }

    private void lawn(GuiGraphicsExtractor g, int level) {
        // The lawn image covers the whole canvas. The level is clamped into THEME, so any level
        // value is accepted.
        g.blit(RenderPipelines.GUI_TEXTURED, GardenArt.lawn(), 0, 0, 0, 0, VW, VH, VW, VH, VW, VH, 0xFFFFFFFF);
        int tint = THEME[Math.max(0, Math.min(THEME.length - 1, level))];
        if (tint != 0) g.fill(0, 32, VW, VH, tint);
    }

    // --- Menu -----------------------------------------------------------

    private void drawMenu(GuiGraphicsExtractor g, long ms) {
        // The menu shows the selected level's lawn, darkened behind the controls.
        lawn(g, selLevel);
        g.fill(0, 0, VW, VH, 0xB0081008);
        ArcadeFrame.neonTitle(g, font, tr("title"), VW / 2f, 10, 1.25f, ms);
        // Coins.
        cell(g, ICON_COIN, ROW_CARD, 242, -4, 0.75f, 0xFFFFFFFF);
        textLeft(g, String.valueOf(view.coins()), 264, 6, 0.8f, 0xFFFFD54F);
        textLeft(g, freePlay() ? tr("free_play") : tr("cost", cost(selLevel)), 6, 6, 0.7f, 0xFFB8E0A0);

        // Level tiles (left).
        for (int i = 0; i < GardenSim.LEVEL_COUNT; i++) {
            // Five tiles per row, 33 px apart across and 42 down. Example: level 7 is at (74, 68).
            int tx = 8 + i % 5 * 33, ty = 26 + (i / 5) * 42;
            // Levels past the highest unlocked are locked.
            boolean locked = i > view.unlocked(), sel = i == selLevel, beat = view.beat(i);
            int border = sel ? 0xFFFFD54F : locked ? 0xFF404040 : beat ? GREEN : 0xFF6A8A5A;
            panel(g, tx, ty, 30, 38, locked ? 0xE0181818 : sel ? 0xE0304820 : 0xE01A2A14, border);
            int lvIdx = i;
            // Locked tiles are registered as disabled, so clicking them does not change the
            // selection.
            buttons.add(new Btn(tx, ty, 30, 38, "", 0, !locked, () -> selLevel = lvIdx));
            text(g, String.valueOf(i + 1), tx + 15, ty + 3, 0.9f, locked ? 0xFF707070 : 0xFFFFFFFF);
            // The last boss, or the newly introduced mob, as the tile's picture.
            GardenSim.Level lv = GardenSim.LEVELS[i];
            // The tile shows the level's last boss. Without a boss it shows the introduced mob,
            // and an intro of -1 falls back to mob 0.
            int icon = lv.bosses().length > 0 ? lv.bosses()[lv.bosses().length - 1] : Math.max(0, lv.intro());
            if (locked) centred(g, ICON_LOCK, ROW_CARD, tx + 15, ty + 24, 0.6f, 0xFFFFFFFF);
            else
                feet(g, icon, ROW_MOB, tx + 15, ty + 36, GardenSim.isBoss(icon) ? 0.5f : 0.6f, 0xFFFFFFFF);
            if (beat) centred(g, ICON_FLAG, ROW_FX, tx + 25, ty + 6, 0.55f, 0xFFFFFFFF);
        }

        // Selected level detail (right).
        int px = 178, py = 26;
        panel(g, px, py, 116, 80, 0xE0101C0C, 0xFF5A7A4A);
        int L = selLevel;
        GardenSim.Level lv = GardenSim.LEVELS[L];
        textLeft(g, tr("level_n", L + 1), px + 4, py + 4, 0.65f, 0xFF9BE870);
        textLeft(g, levelName(L), px + 4, py + 11, 0.85f, 0xFFFFFFFF);
        textLeft(g, tr("waves", lv.waves()), px + 4, py + 23, 0.65f, 0xFFD0D8C8);
        if (lv.intro() >= 0)
            textLeft(g, tr("new_mob", mobName(lv.intro())), px + 4, py + 31, 0.65f, 0xFFFFD080);
        if (lv.bosses().length > 0) {
            StringBuilder b = new StringBuilder();
            // Boss names are joined with " + " in the level's order.
            for (int bo : lv.bosses()) b.append(b.length() > 0 ? " + " : "").append(mobName(bo));
            textLeft(g, tr("boss_line", b.toString()), px + 4, py + 39, 0.65f, 0xFFFF7060);
        }
        textLeft(g, tr("best", view.best()[L]), px + 4, py + 47, 0.65f, 0xFFFFD54F);
        if (lv.unlockCard() >= 0)
            textLeft(g, tr("unlocks", cardName(lv.unlockCard())), px + 4, py + 55, 0.6f, 0xFF9EC8FF);
        // The last level's payout carries an extra tag.
        textLeft(g, tr("payout", ArcadeEconomy.GARDEN_WIN_TICKETS[L])
                + (L == GardenSim.LEVEL_COUNT - 1 ? " " + tr("jackpot_tag") : ""), px + 4, py + 63, 0.6f, 0xFFE0C0FF);
        if (!top.isEmpty()) {
            ScoreEntry t0 = top.get(0);
            textLeft(g, tr("machine_best", t0.name(), t0.score()), px + 4, py + 71, 0.55f, 0xFFB0B0B0);
        }

        // Loadout editor (bottom).
        int n = Integer.bitCount(loadout);
        textLeft(g, tr("loadout", n, view.slots()), 8, 112, 0.7f, 0xFFFFFFFF);
        textLeft(g, tr("loadout_hint"), 120, 112, 0.55f, 0xFFA0B098);
        // Nine card faces, 32 px apart, along the bottom of the canvas.
        for (int c = 0; c < 9; c++) {
            int cx = 8 + c * 32, cy = 121;
            boolean owned = view.owns(c), on = (loadout & 1 << c) != 0;
            if (on) g.fill(cx - 2, cy - 2, cx + 28, cy + 32, 0xFFFFD54F);
            // Unowned cards show the locked art. Owned cards that are not selected are dimmed.
            card(g, owned ? c : -1, cx, cy, 1f, owned ? on ? 0xFFFFFFFF : 0xFFA0A0A0 : 0xFF707070);
            if (owned) {
                cost(g, c, cx, cy, 0xFFFFFFFF);
                int card = c;
                // Only owned cards get a hit rectangle, so toggleCard never adds a card the player
                // does not own.
                buttons.add(new Btn(cx, cy, 26, 30, "", 0, true, () -> toggleCard(card)));
            }
            // Hover help shows for every card, locked ones included.
            if (mouseVX >= cx && mouseVX < cx + 26 && mouseVY >= cy && mouseVY < cy + 30) {
                tooltip(g, owned ? cardName(c) + ": " + tr("card." + GardenSim.CARD_IDS[c] + ".desc") : tr("card_locked"), 152);
            }
        }

        // Buttons.
        boolean starting = phase == Phase.STARTING;
        button(g, 8, 158, 70, 16, tr("shop"), 0xFFFFD54F, !starting, () -> { phase = Phase.SHOP; shopSel = -1; });
        button(g, VW / 2 - 35, 158, 70, 16, starting ? tr("starting") : tr("play"), GREEN, !starting && loadout != 0, () -> start(selLevel));
        button(g, VW - 78, 158, 70, 16, tr("close"), 0xFFFF7070, !starting, this::onClose);
    }

    private void tooltip(GuiGraphicsExtractor g, String s, int y) {
        // The box width comes from the text width at the 0.6 scale the text is drawn at, and the
        // box is centred on the canvas.
        int tw = (int) (font.width(s) * 0.6f);
        int cx = VW / 2;
        tooltipBox(g, cx - tw / 2 - 4, y - 3, cx + tw / 2 + 4, y + 8);
        text(g, s, cx, y, 0.6f, 0xFFFFFFFF);
    }

    /**
     * Removing a card is always allowed. Adding one only works while fewer cards than slots are
     * selected; otherwise a message and a refusal sound play.
     */
    private void toggleCard(int card) {
        int bit = 1 << card;
        if ((loadout & bit) != 0) loadout &= ~bit;
        else if (Integer.bitCount(loadout) < view.slots()) loadout |= bit;
        else {
            say(tr("slots_full", view.slots()));
            ui(SoundEvents.VILLAGER_NO, 1f, 0.4f);
        }
    }

    // --- Shop -----------------------------------------------------------

    private int unlockLevel(int card) {
        // Returns the first level whose reward is this card, or -1 if no level gives it.
        for (int l = 0; l < GardenSim.LEVEL_COUNT; l++) if (GardenSim.LEVELS[l].unlockCard() == card) return l;
        return -1;
    }

    private boolean forSale(int card) {
        int l = unlockLevel(card);
        // A card is for sale when it is not owned and either no level unlocks it or that level has
        // been beaten. Example: a card unlocked by level 3 goes on sale once beat(3) is true.
        return !view.owns(card) && (l < 0 || view.beat(l));
    }

    private void drawShop(GuiGraphicsExtractor g, long ms) {
        // The shop always uses the first level's lawn.
        lawn(g, 0);
        g.fill(0, 0, VW, VH, 0xC0101008);
        ArcadeFrame.neonTitle(g, font, tr("shop_title"), VW / 2f, 10, 1.25f, ms);
        cell(g, ICON_COIN, ROW_CARD, 242, -4, 0.75f, 0xFFFFFFFF);
        textLeft(g, String.valueOf(view.coins()), 264, 6, 0.8f, 0xFFFFD54F);
        textLeft(g, tr("shop_hint"), 6, 6, 0.55f, 0xFFB8E0A0);

        // Tiles: nine cards plus the slot upgrade.
        for (int i = 0; i <= 9; i++) {
            int tx = 8 + i % 5 * 58, ty = 24 + (i / 5) * 58;
            boolean slot = i == 9;
            boolean owned = !slot && view.owns(i);
            // A negative slot price means no more upgrades, and the tile shows the maxed label.
            boolean sale = slot ? ArcadeEconomy.gardenSlotPrice(view.slots()) >= 0 : forSale(i);
            int price = slot ? ArcadeEconomy.gardenSlotPrice(view.slots()) : ArcadeEconomy.GARDEN_CARD_PRICE[i];
            boolean afford = sale && view.coins() >= price;
            boolean sel = shopSel == i;
            // Border priority: selected, then owned, then for sale (bright when affordable), then
            // unavailable.
            int border = sel ? 0xFFFFD54F : owned ? GREEN : sale ? (afford ? 0xFFFFD54F : 0xFF9A7A3A) : 0xFF404040;
            panel(g, tx, ty, 54, 54, sel ? 0xE0303818 : 0xE0141A10, border);
            int idx = i;
            // Every tile is clickable, even when not for sale, so it can be selected to read its
            // details.
            buttons.add(new Btn(tx, ty, 54, 54, "", 0, true, () -> shopClick(idx)));
            if (slot) {
                for (int k = 0; k < 3; k++) card(g, -1, tx + 8 + k * 6, ty + 6 + k * 2, 0.8f, 0xFFC0C0C0);
                text(g, tr("slot_upgrade"), tx + 27, ty + 36, 0.55f, 0xFFFFFFFF);
                text(g, sale ? tr("price", price) : tr("maxed"), tx + 27, ty + 44, 0.6f,
                        sale ? afford ? 0xFFFFD54F : 0xFFFF7060 : 0xFF9BE870);
            } else {
                // A card that is neither owned nor for sale is hidden behind the locked art and
                // "???".
                boolean visible = owned || sale;
                card(g, visible ? i : -1, tx + 14, ty + 3, 1f, visible ? 0xFFFFFFFF : 0xFF808080);
                text(g, visible ? cardName(i) : "???", tx + 27, ty + 36, 0.55f, 0xFFFFFFFF);
                String line;
                int col;
                if (owned) { line = tr("owned"); col = 0xFF9BE870; }
                else if (sale) { line = tr("price", price); col = afford ? 0xFFFFD54F : 0xFFFF7060; }
                else { line = tr("beat_level", unlockLevel(i) + 1); col = 0xFF909090; }
                text(g, line, tx + 27, ty + 44, 0.6f, col);
            }
        }

        // Detail line.
        int show = shopSel;
        for (int i = 0; i <= 9; i++) {
            int tx = 8 + i % 5 * 58, ty = 24 + (i / 5) * 58;
            if (mouseVX >= tx && mouseVX < tx + 54 && mouseVY >= ty && mouseVY < ty + 54) show = i;
        }
        panel(g, 8, 140, VW - 16, 16, 0xE0101010, 0xFF5A7A4A);
        if (show >= 0) {
            // The slot tile shows current and maximum slots. Cards show name, sun cost and
            // description, unless they are still hidden.
            String d = show == 9 ? tr("slot_desc", view.slots(), ArcadeEconomy.GARDEN_MAX_SLOTS)
                    : view.owns(show) || forSale(show)
                    ? cardName(show) + " (" + GardenSim.COST[show] + " " + tr("sun") + "): " + tr("card." + GardenSim.CARD_IDS[show] + ".desc")
                    : tr("card_locked");
            text(g, d, VW / 2f, 145, 0.6f, 0xFFE0E0E0);
        }
        // Coins are not checked here. A short balance comes back from the server as progress
        // message 2.
        boolean canBuy = shopSel >= 0 && (shopSel == 9 ? ArcadeEconomy.gardenSlotPrice(view.slots()) >= 0 : forSale(shopSel));
        button(g, 8, VH - 20, 90, 16, tr("back"), 0xFF9EC8FF, true, () -> phase = Phase.MENU);
        button(g, VW - 98, VH - 20, 90, 16, tr("buy"), 0xFFFFD54F, canBuy, () -> {
            // The slot upgrade is sent as item 100, not as its tile index 9.
            if (shopSel >= 0) ClientPlayNetworking.send(new GardenNetworking.BuyPayload(pos, shopSel == 9 ? 100 : shopSel));
        });
    }

    /**
     * The first click selects a tile. A second click on the selected tile sends the same purchase
     * as the Buy button.
     */
    private void shopClick(int i) {
        if (shopSel == i) {
            boolean canBuy = i == 9 ? ArcadeEconomy.gardenSlotPrice(view.slots()) >= 0 : forSale(i);
            if (canBuy) ClientPlayNetworking.send(new GardenNetworking.BuyPayload(pos, i == 9 ? 100 : i));
        }
        shopSel = i;
    }

    // --- Game -----------------------------------------------------------

    private void drawGame(GuiGraphicsExtractor g, long ms) {
        // A local copy of sim. The menu is drawn instead if no run has started.
        GardenSim s = sim;
        if (s == null) { drawMenu(g, ms); return; }
        float a = alpha;
        g.pose().pushMatrix();
        // Shake strength falls linearly with the time left, measured against 400 ms. Example:
        // amplitude 3 with 200 ms left gives k = 1.5, an offset of up to ±0.75 px. The offset sits
        // inside the pushed pose, so the HUD drawn later stays still.
        if (ms < shakeUntil) {
            float k = shakeAmp * (shakeUntil - ms) / 400f;
            g.pose().translate((rnd() - 0.5f) * k, (rnd() - 0.5f) * k);
        } else shakeAmp = 0;

        lawn(g, s.level);

        // Hover cell while placing.
        boolean placing = phase == Phase.PLAYING && (selSlot >= 0 || shovel);
        int hc = cellCol(mouseVX), hr = cellRow(mouseVY);
        boolean inLawn = hr >= 0 && hr < GardenSim.ROWS && hc >= 0 && hc < GardenSim.COLS;
        if (placing && inLawn) {
            boolean occupied = s.grid[hr][hc] != null;
            // Green-white when the click would make sense (the shovel on an occupied cell, a card
            // on an empty one), red otherwise. This is only a preview; sim.apply decides.
            boolean ok = shovel == occupied;
            int x = (int) (26f + hc * 27f);
            int y = (int) (32f + hr * 28f);
            g.fill(x, y, x + 27, y + 28, ok ? 0x40FFFFFF : 0x40FF3030);
            g.fill(26, y, 269, y + 1, 0x30FFFFFF);
            g.fill(26, y + 28 - 1, 269, y + 28, 0x30FFFFFF);
        }

        // Lawn carts.
        for (int r = 0; r < GardenSim.ROWS; r++) {
            // Each cart stands 10 px below its row's centre line.
            float cy = 32f + r * 28f + 14f + 10;
            // A ready cart is parked at x 14. A launched one is drawn while cartX is non-negative,
            // interpolated from cartPx unless cartPx is negative.
            if (s.cartReady[r]) feet(g, ICON_CART, ROW_CARD, 14, cy + 4, 0.6f, 0xFFFFFFFF);
            else if (s.cartX[r] >= 0) {
                float cx = s.cartPx[r] < 0 ? s.cartX[r] : s.cartPx[r] + (s.cartX[r] - s.cartPx[r]) * a;
                feet(g, ICON_CART, ROW_CARD, cx, cy + 4, 0.7f, 0xFFFFFFFF);
            }
        }

        // Entities, row by row so shadows sit on the ground.
        for (int r = 0; r < GardenSim.ROWS; r++) {
            float fy = 32f + r * 28f + 14f + 11;
            for (GardenSim.Def d : s.defs) if (d.row == r && d.hp > 0) shadow(g, d.x(), fy, 0.7f, 0x50);
            for (GardenSim.Mob m : s.mobs) if (m.row == r && !m.dead) {
                float mx = m.px + (m.x - m.px) * a;
                // Shadow size follows the mob: bosses 1.2, type 1 is 0.55, the rest 0.75. Type 5,
                // which drawMob raises off the ground, gets a fainter shadow.
                shadow(g, mx, fy, GardenSim.isBoss(m.type) ? 1.2f : m.type == 1 ? 0.55f : 0.75f,
                        m.type == 5 ? 0x30 : 0x50);
            }
            for (GardenSim.Def d : s.defs) if (d.row == r && d.hp > 0) drawDef(g, d, fy, ms);
            for (GardenSim.Mob m : s.mobs) if (m.row == r && !m.dead) drawMob(g, m, fy, a, ms);
            for (GardenSim.Shot sh : s.shots) if (sh.row == r && !sh.dead) drawShot(g, sh, a);
        }

        // Sun orbs.
        for (GardenSim.Orb o : s.orbs) {
            float ox = o.px + (o.x - o.px) * a, oy = o.py + (o.y - o.py) * a;
            // After age 11, an orb blinks to half alpha, switching every sixth of an age unit.
            boolean blink = o.age > 11f && (int) (o.age * 6) % 2 == 0;
            // The pulse is a ±7% size swing. The spin is one radian per 2400 ms, about one turn
            // every 15 s. Both are offset by the orb id so orbs never move in sync.
            float pulse = 1f + 0.07f * (float) Math.sin(ms / 160.0 + o.id);
            float spin = (float) ((ms / 2400.0 + o.id * 0.7) % (Math.PI * 2));
            centredRot(g, ICON_SUN, ROW_FX, ox, oy, pulse, spin, blink ? 0x80FFFFFF : 0xFFFFFFFF);
        }

        // Particles.
        for (Part p : parts) {
            float t = p.life / p.max;
            // Fully opaque until 37.5% of the life has passed, then fading linearly to zero.
            // Example: t = 0.7 gives alpha 122.
            int alphaV = (int) (255 * Math.min(1, (1 - t) * 1.6f));
            if (p.kind == 0) {                                       // atlas sprite, optionally animated
                // Frames advance evenly over the life and clamp at the last one. Animated sprites
                // also grow from 0.8 to 1.3 times their size.
                int frame = p.frames > 1 ? Math.min(p.frames - 1, (int) (t * p.frames)) : 0;
                centred(g, p.col + frame, p.row, p.x, p.y, p.size * (p.frames > 1 ? 0.8f + t * 0.5f : 1f),
                        ArcadeFrame.withAlpha(p.color, alphaV));
            } else if (p.kind == 1) {                                // square bit
                int sz = (int) p.size;
                g.fill((int) p.x, (int) p.y, (int) p.x + sz, (int) p.y + sz, ArcadeFrame.withAlpha(p.color, alphaV));
            } else if (p.text != null) {                             // float text
                text(g, p.text, p.x, p.y, 0.6f, ArcadeFrame.withAlpha(p.color, alphaV));
            }
        }
        // Ends the shaken layer. Everything below draws steady.
        g.pose().popMatrix();

        // --- HUD (unshaken) --------------------------------------------
        drawTopBar(g, s, ms);
        drawBottom(g, s, ms);
        drawBossBars(g, s);
        drawBanners(g, ms);

        // Ghost sprite under the cursor.
        if (placing && mouseVY > 0) {
            if (shovel) centred(g, ICON_SHOVEL, ROW_CARD, (float) mouseVX + 6, (float) mouseVY - 6, 0.7f, 0xE0FFFFFF);
            else if (selSlot >= 0 && selSlot < s.slots.length) feet(g, s.slots[selSlot], ROW_DEF, (float) mouseVX, (float) mouseVY + 12, 0.9f, 0x90FFFFFF);
        }

        // Wave countdown between waves.
        if (phase == Phase.PLAYING && !s.waveActive && s.wave < s.lv.waves()) {
            float secs = Math.max(0, (s.nextWaveTick - s.tick) / 20f);
            String t = s.wave == 0 ? tr("first_wave_in", (int) Math.ceil(secs)) : tr("next_wave_in", (int) Math.ceil(secs));
            int tw = (int) (font.width(t) * 0.7f);
            g.fill(VW / 2 - tw / 2 - 3, 34, VW / 2 + tw / 2 + 3, 42, 0x90000000);
            text(g, t, VW / 2f, 35, 0.7f, 0xFFFFFFFF);
            if (s.tick < 240 && s.wave == 0) tooltip(g, tr("hint_play"), 150);
        }

        if (phase == Phase.SUBMITTING) text(g, tr("checking"), VW / 2f, 150, 0.7f, 0xFFFFFFFF);
    }

    private void drawDef(GuiGraphicsExtractor g, GardenSim.Def d, float fy, long ms) {
        float x = d.x();
        int col = d.type, row = ROW_DEF;
        // A two-frame idle cycle that switches every 10 ticks of age.
        boolean b = d.age / 10 % 2 == 1;

        // Frame choice by defender type: types 0, 3, 4 and 5 use the idle cycle, types 1 and 8
        // switch frames once t passes 1.35, type 6 flickers every 3 ticks, and type 7 uses column
        // 9 while t2 is positive.
        switch (d.type) {
            case 0, 3, 4, 5 -> row = b ? ROW_DEF_B : ROW_DEF;
            case 1, 8 -> row = d.t > 1.35f ? ROW_DEF_B : ROW_DEF;
            case 6 -> row = d.age / 3 % 2 == 0 ? ROW_DEF_B : ROW_DEF;
            case 7 -> { if (d.t2 > 0) col = 9; }
            default -> {}
        }

        // Type 6 swells by up to 15% as t falls below 1.
        float sc = d.type == 6 ? 1f + Math.max(0, 1f - d.t) * 0.15f : 1f;
        feet(g, col, row, x, fy, sc, 0xFFFFFFFF);

        // Cracks by damage taken.
        boolean blockLike = d.type == 2 || d.type == 1 || d.type == 8 || d.type == 5;
        if (blockLike && d.hp < d.max && GardenArt.cracks()) {
            // Ten crack stages by fraction of health lost. Example: hp 30 of 100 gives (1 - 0.3) *
            // 10 = stage 7. Negative hp counts as zero, and the stage is clamped to 0..9.
            int stage = Math.max(0, Math.min(9, (int) ((1 - Math.max(0, d.hp) / d.max) * 10)));
            feet(g, stage, ROW_CRACK, x, fy, sc, 0xD0FFFFFF);
        }
        // A white overlay on a hit flash, and in step with type 6's flicker.
        if (d.flash > 0 || d.type == 6 && d.age / 3 % 2 == 0)
            feet(g, col, ROW_DEF_W, x, fy, sc, 0x90FFFFFF);

        // Timer bar above type 7.
        if (d.type == 7 && d.t > 0) {
            // The bar fills as t falls from 25 to 0.
            float f = d.t / 25f;
            int bx = (int) x - 8, by = (int) fy - 33;
            g.fill(bx, by, bx + 16, by + 2, 0xA0000000);
            g.fill(bx, by, bx + (int) (16 * (1 - f)), by + 2, 0xFF9EC8FF);
        }
        // Health bar.
        if (d.hp < d.max && d.type != 6) {
            int bx = (int) x - 8, by = (int) fy + 1;
            g.fill(bx, by, bx + 16, by + 2, 0xA0000000);
            float f = Math.max(0, d.hp / d.max);
            g.fill(bx, by, bx + (int) Math.ceil(16 * f), by + 2, f > 0.5f ? 0xFF7CDA4A : f > 0.25f ? 0xFFFFC040 : 0xFFFF4040);
        }
    }

    private void drawMob(GuiGraphicsExtractor g, GardenSim.Mob m, float fy, float a, long ms) {
        float x = m.px + (m.x - m.px) * a;
        // A mob of type 2 with no armour left is drawn in column 0.
        int col = m.type == 2 && m.armor <= 0 ? 0 : m.type;  // without armour it draws as the plain mob
        int walkPeriod = m.type == 1 ? 3 : 6;
        // Eating, aiming and fuse-lit mobs hold their first frame. Walking alternates frames every
        // walkPeriod ticks, so type 1 steps twice as fast.
        int row = m.eating || m.aiming || m.fuse >= 0 ? ROW_MOB : m.age / walkPeriod % 2 == 0 ? ROW_MOB : ROW_MOB_B;
        float y = fy, sc = switch (m.type) {
            case 7, 9 -> 1.25f;
            case 8 -> 1.35f;
            default -> 1f;
        };
        // Eating mobs shake ±0.6 px every 3 ticks.
        if (m.eating) x += m.age / 3 % 2 == 0 ? -0.6f : 0.6f;
        // Type 5 hovers 5 px up and bobs ±1.5 px. Adding a gives a smooth bob between steps.
        if (m.type == 5) y -= 5 + (float) Math.sin((m.age + a) / 5.0) * 1.5f;
        // The knockback arc is half a sine over knock from 0.5 to 0, peaking 6 px up at knock
        // 0.25.
        if (m.knock > 0) y -= (float) Math.sin(m.knock / 0.5f * Math.PI) * 6;   // hurled
        // A lit fuse swells the mob, reaching 18% larger at fuse 1.2.
        if (m.fuse >= 0) sc *= 1f + m.fuse / 1.2f * 0.18f;

        int tint = m.slow > 0 ? 0xFFA8D0FF : 0xFFFFFFFF;
        // While teleporting, the mob fades with alpha 255 * (1 - tp / 0.4), so it is nearly
        // invisible as tp approaches 0.4.
        if (m.tp > 0) tint = ArcadeFrame.withAlpha(tint, (int) (255 * (1 - m.tp / 0.4f)));
        feet(g, col, row, x, y, sc, tint);
        boolean fuseBlink = m.fuse >= 0 && (int) (m.fuse * 10) % 2 == 0;
        // The blink and the hit flash reuse the white overlay row at slightly different strengths.
        if (m.flash > 0 || fuseBlink) feet(g, col, ROW_MOB_W, x, y, sc, fuseBlink ? 0xB0FFFFFF : 0xA0FFFFFF);

        // Health and armour bar for non-bosses.
        if (!GardenSim.isBoss(m.type) && (m.hp < m.max || m.armor < m.maxArmor)) {
            int bx = (int) x - 7, by = (int) (y - 30 * sc) - 1;
            float total = m.max + m.maxArmor;
            g.fill(bx, by, bx + 14, by + 2, 0x90000000);
            g.fill(bx, by, bx + (int) Math.ceil(14 * Math.max(0, m.hp) / total), by + 2, 0xFFFF5050);
            if (m.armor > 0) {
                int ax = bx + (int) Math.ceil(14 * Math.max(0, m.hp) / total);
                g.fill(ax, by, ax + (int) Math.ceil(14 * m.armor / total), by + 2, 0xFFC8CCD4);
            }
        }
    }

    private void drawShot(GuiGraphicsExtractor g, GardenSim.Shot sh, float a) {
        float x = sh.px + (sh.x - sh.px) * a;
        // Shots fly along their row, 2 px above its centre, or 4 px for kind 4.
        float y = 32f + sh.row * 28f + 14f + (sh.kind == 4 ? -4 : -2);
        // dir is the sign of the horizontal speed, so trails work for shots moving either way.
        float dir = Math.signum(sh.vx);
        int col = sh.kind;
        // Kinds 0 and 3 get a faint line from 4 to 14 px behind them. Other kinds get three
        // shrinking ghosts, with alpha 96, 48 and 24 and scale 0.88, 0.76 and 0.64 going
        // backwards.
        if (sh.kind == 0 || sh.kind == 3) {
            // Streak behind the shot.
            int len = 10;
            int tx = (int) (x - dir * (len + 4));
            // min and max put the line's ends in order whichever way the shot travels.
            g.fill(Math.min(tx, (int) (x - dir * 4)), (int) y, Math.max(tx, (int) (x - dir * 4)), (int) y + 1, 0x40FFFFFF);
            centred(g, col, ROW_FX, x, y, 1f, 0xFFFFFFFF);
        } else {
            for (int k = 3; k >= 1; k--)
                centred(g, col, ROW_FX, x - dir * k * 4, y, 1f - k * 0.12f, (96 >> k - 1) << 24 | 0xFFFFFF);
            centred(g, col, ROW_FX, x, y, 1f, 0xFFFFFFFF);
        }
    }

    // --- HUD ------------------------------------------------------------

    private void drawTopBar(GuiGraphicsExtractor g, GardenSim s, long ms) {
        // Sun count in a small plate.
        panel(g, 2, 2, 36, 28, 0xD0302010, 0xFF6A4A20);
        // The sun icon pulses ±5% on a slow sine.
        centred(g, ICON_SUN, ROW_FX, 20, 11, 0.85f * (1 + 0.05f * (float) Math.sin(ms / 420.0)), 0xFFFFFFFF);
        text(g, String.valueOf(s.sun), 20, 20, 0.7f, 0xFFFFF0A0);

        for (int i = 0; i < s.slots.length; i++) {
            int card = s.slots[i];
            // The selected card is lifted 1 px and framed in gold.
            int cx = CARD_X0 + i * CARD_STEP, cy = selSlot == i ? 0 : 1;
            float f = s.rechargeFrac(i);
            boolean afford = s.sun >= GardenSim.COST[card];
            if (selSlot == i) g.fill(cx - 1, cy - 1, cx + 27, cy + 31, 0xFFFFD54F);
            card(g, card, cx, cy, 1f, 0xFFFFFFFF);
            // The recharge shade covers the card from the top in proportion to the time left.
            if (f > 0) g.fill(cx, cy, cx + 26, cy + (int) Math.ceil(30 * f), 0xA0000000);
            if (!afford) g.fill(cx, cy, cx + 26, cy + 30, 0x50000000);
            cost(g, card, cx, cy, afford ? 0xFFFFFFFF : 0xFFFF6060);
            // Hotkey digit.
            textLeft(g, String.valueOf(i + 1), cx + 2, cy + 2, 0.45f, 0xC0FFFFFF);
            // Card help only shows during active play.
            if (mouseVX >= cx && mouseVX < cx + 26 && mouseVY >= 1 && mouseVY < 31 && phase == Phase.PLAYING)
                tooltip(g, cardName(card) + ": " + tr("card." + GardenSim.CARD_IDS[card] + ".desc"), 36);
        }
        // Shovel toggle.
        panel(g, SHOVEL_X, 2, 28, 28, shovel ? 0xD0605020 : 0xD0302010, shovel ? 0xFFFFD54F : 0xFF6A4A20);
        centred(g, ICON_SHOVEL, ROW_CARD, SHOVEL_X + 14, 16, 0.75f, 0xFFFFFFFF);
    }

    private void drawBottom(GuiGraphicsExtractor g, GardenSim s, long ms) {
        // The bottom info strip runs from y 172 to the canvas edge.
        int y = 172;
        textLeft(g, tr("level_n", s.level + 1) + "  " + levelName(s.level) + "   " + tr("score", s.score),
                4, y + 1, 0.55f, 0xFFE8F0D8);
        // Wave progress bar.
        int mx0 = 196, mx1 = 292;
        g.fill(mx0 - 1, y + 1, mx1 + 1, y + 7, 0xFF1A2A10);
        float p = s.progress();
        // Progress fills from the right edge leftward. The mob marker at 1186 sits at the moving
        // end and the flag at the left end.
        g.fill(mx1 - (int) ((mx1 - mx0) * p), y + 2, mx1, y + 6, GREEN);
        // Wave ticks.
        for (int w = 1; w < s.lv.waves(); w++) {
            // Integer dividers between waves. Example: with 4 waves, the first divider is at 292 -
            // 96 / 4 = 268.
            int fx = mx1 - (mx1 - mx0) * w / s.lv.waves();
            g.fill(fx, y + 2, fx + 1, y + 6, 0xFF2A3A20);
        }
        centred(g, ICON_FLAG, ROW_CARD, mx0, y + 3, 0.35f, 0xFFFFFFFF);
        centred(g, 0, ROW_MOB, mx1 - (mx1 - mx0) * p, y + 3, 0.35f, 0xFFFFFFFF);
        // Shows wave 1 before the first wave starts, not wave 0.
        textLeft(g, tr("wave_of", Math.max(1, s.wave), s.lv.waves()), 150, y + 1, 0.55f, 0xFFFFE070);
    }

    private void drawBossBars(GuiGraphicsExtractor g, GardenSim s) {
        int k = 0;
        for (GardenSim.Mob m : s.mobs) {
            // At most two living bosses get a bar, in mob list order.
            if (m.dead || !GardenSim.isBoss(m.type) || k >= 2) continue;
            int y = 44 + k * 10, bx = 90, w = 120;
            g.fill(bx - 1, y - 1, bx + w + 1, y + 5, 0xC0000000);
            // Type 9 gets a cyan bar, other bosses red.
            g.fill(bx, y, bx + (int) (w * Math.max(0, m.hp / m.max)), y + 4,
                    m.type == 9 ? 0xFF39E0E0 : 0xFFE04040);
            text(g, mobName(m.type), VW / 2f, y - 1, 0.5f, 0xFFFFFFFF);
            k++;
        }
    }

    private void drawBanners(GuiGraphicsExtractor g, long ms) {
        int k = 0;
        for (Banner b : banners) {
            // Banners fade in over the first sixth of their time and out over the last fifth.
            // Example: 150 ms into 1800 ms, t is about 0.083 and in is 0.5. Nearly invisible
            // banners are skipped and do not take a stack slot.
            float t = (float) (ms - b.start) / b.dur;
            float in = Math.min(1, t * 6), out = Math.min(1, (1 - t) * 5);
            float vis = Math.min(in, out);
            int alphaV = (int) (255 * vis);
            if (alphaV < 8) continue;
            // Each visible banner stacks 22 px below the previous one.
            float y = (b.big ? 84 : 70) + k * 22;
            int band = (int) (160 * vis);
            g.fill(0, (int) y - 4, VW, (int) y + (b.sub.isEmpty() ? 14 : 22), band << 24);
            float scale = b.big ? 1.7f : 1.2f;
            // The title grows from 70% to full size as it fades in.
            ArcadeFrame.scaledText(g, font, b.text, VW / 2f, y, scale * (0.7f + 0.3f * in),
                    ArcadeFrame.withAlpha(b.color, alphaV), true);
            if (!b.sub.isEmpty())
                text(g, b.sub, VW / 2f, y + 13 * (b.big ? 1 : 0.8f) + 2, 0.7f, ArcadeFrame.withAlpha(0xFFFFFFFF, alphaV));
            k++;
        }
    }

    /**
     * Score, coins, tickets and rank come from the server's payload. Waves cleared and kills come
     * from the local simulation.
     */
    private void drawResult(GuiGraphicsExtractor g, long ms) {
        GardenNetworking.ResultPayload r = result;
        if (r == null) return;
        g.fill(0, 0, VW, VH, 0xB0000000);
        int px = 50, py = 22, pw = VW - 100, ph = 132;
        // A win only counts when the server also marked the run valid.
        boolean won = r.valid() && r.won();
        panel(g, px, py, pw, ph, 0xF0102010, won ? 0xFFFFD54F : r.valid() ? 0xFFB04040 : 0xFF808080);

        if (won) {
            float bob = (float) Math.sin(ms / 300.0) * 2;
            centred(g, ICON_TROPHY, ROW_CARD, px + 22, py + 22 + bob, 1f, 0xFFFFFFFF);
            centred(g, ICON_TROPHY, ROW_CARD, px + pw - 22, py + 22 - bob, 1f, 0xFFFFFFFF);
            ArcadeFrame.neonTitle(g, font, tr("level_complete"), VW / 2f, py + 12, 1.2f, ms);
        } else {
            ArcadeFrame.scaledText(g, font, r.valid() ? tr("game_over") : tr("rejected"), VW / 2f, py + 8, 1.4f, 0xFFFF6050, true);
        }
        text(g, tr("level_n", r.level() + 1) + "  " + levelName(r.level()), VW / 2f, py + 28, 0.7f, 0xFFD0E0C0);

        if (r.valid()) {
            int ly = py + 40;
            text(g, tr("result.score", r.score()), VW / 2f, ly, 0.85f, 0xFFFFFFFF);
            // The local sim can be missing, in which case both show 0.
            int waves = sim != null ? sim.wavesCleared : 0;
            int kills = sim != null ? sim.kills : 0;
            text(g, tr("result.waves", waves, GardenSim.LEVELS[r.level()].waves(), kills), VW / 2f, ly + 11, 0.65f, 0xFFD0D8C8);
            centred(g, ICON_COIN, ROW_CARD, 104, ly + 26, 0.5f, 0xFFFFFFFF);
            textLeft(g, tr("result.coins", r.coins(), view.coins()), 112, ly + 23, 0.65f, 0xFFFFD54F);
            text(g, tr("result.tickets", r.tickets()), VW / 2f, ly + 35, 0.7f, 0xFFE0C0FF);
            int extra = ly + 46;
            // Optional lines stack downward, each moving the next one's y.
            if (r.jackpot() > 0) { text(g, tr("result.jackpot", r.jackpot()), VW / 2f, extra, 0.8f, ArcadeFrame.rainbow(ms, 0)); extra += 10; }
            if (r.unlockedNext()) { text(g, tr("result.unlocked", r.level() + 2, levelName(r.level() + 1)), VW / 2f, extra, 0.65f, 0xFF9BE870); extra += 9; }
            int uc = GardenSim.LEVELS[r.level()].unlockCard();
            // The new-card line is shown only if the card is not owned in the refreshed view.
            if (won && uc >= 0 && !view.owns(uc)) { text(g, tr("result.new_card", cardName(uc)), VW / 2f, extra, 0.65f, 0xFF9EC8FF); extra += 9; }
            if (r.rank() >= 0) text(g, tr("result.rank", r.rank() + 1), VW / 2f, extra, 0.6f, 0xFFB0B0B0);
        } else {
            text(g, tr("rejected_sub"), VW / 2f, py + 50, 0.65f, 0xFFD0D0D0);
        }

        // After a win below the last level, the first button offers the next level, enabled only
        // if it is unlocked. Otherwise it retries the same level.
        boolean last = r.level() >= GardenSim.LEVEL_COUNT - 1;
        int by = py + ph - 22;
        if (won && !last) {
            int next = r.level() + 1;
            // The menu selection follows the level being started.
            button(g, px + 8, by, 58, 16, tr("next_level"), GREEN, next <= view.unlocked(), () -> { selLevel = next; start(next); });
        } else button(g, px + 8, by, 58, 16, tr("retry"), GREEN, true, () -> start(r.level()));
        button(g, px + pw / 2 - 29, by, 58, 16, tr("shop"), 0xFFFFD54F, true, () -> { phase = Phase.SHOP; shopSel = -1; });
        button(g, px + pw - 66, by, 58, 16, tr("menu"), 0xFF9EC8FF, true, () -> phase = Phase.MENU);
    }

    /**
     * Not a pause screen, so a single-player world keeps running while the game is open.
     */
    public boolean isPauseScreen() { return false; }
    public boolean isInGameUi() { return true; }

    @Override public BlockPos streamPos() { return pos; }
    /**
     * The canvas rectangle in screen pixels, clamped to the window by ArcadeFrame.clampRect.
     */
    @Override public int[] streamRect() {
        float s = scale();
        return ArcadeFrame.clampRect(vx0(), vy0(), Math.round(VW * s), Math.round(VH * s), width, height);
    }
}
