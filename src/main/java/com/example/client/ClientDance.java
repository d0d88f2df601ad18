/*
 * Runs a dance minigame on the client. The server's open payload builds a song menu, and a pick
 * there sends a start request. The started reply either puts a status on the menu or parses the
 * chart and opens a play screen. That screen judges lane key presses against note times on its own
 * clock and folds judged notes, in order, into a tally. It sends throttled step reports while
 * playing, sends the timing errors once the run ends or fails, and sends an abort if closed first.
 * Step relays from the server write the machine block entity's panel and live fields.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.DanceChart;
import com.example.arcade.DanceRules;
import com.example.arcade.ScoreEntry;
import com.example.block.entity.DanceMachineBlockEntity;
import com.example.network.DanceNetworking;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The client's side of Dance Dash: the song menu, the play screen (arrows scroll up four lanes
 * to the judge line; the arrow keys or A/S/W/D step), the live judging, the submit and the
 * result; and the machine's live panel/score fields for the renderer, from the steps the
 * server relays.
 */
public final class ClientDance {

    /** Lane keys: left, down, up, right, and the same on A, S, W, D. */
    private static final int[][] LANE_KEYS = {
            {GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_A},
            {GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_S},
            {GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_W},
            {GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_D}};
    /**
     * Indexed by lane 0 to 3, in the same order as the rows of LANE_KEYS; LANE_COLOR also colours
     * the menu's difficulty buttons by difficulty index.
     */
    private static final String[] LANE_ARROW = {"<", "v", "^", ">"};
    private static final int[] LANE_COLOR = {0xFFFF3EC8, 0xFF3EF0FF, 0xFF3EF0FF, 0xFFFF3EC8};
    /**
     * Indexed by the judge value kept in lastJudge, so JUDGE_KEY and JUDGE_COLOR must keep the
     * same length and order as the values DanceRules.judge and DanceRules.MISSED produce.
     */
    private static final String[] JUDGE_KEY = {"perfect", "great", "good", "miss"};
    private static final int[] JUDGE_COLOR = {0xFF5CF5FF, 0xFF6CFF6C, 0xFFFFD23C, 0xFFFF4A4A};
    /**
     * Indexed by difficulty 0 to 2; used for the button labels and to build the "songId/key"
     * lookup into the menu's tops map.
     */
    private static final String[] DIFF_KEY = {"easy", "normal", "hard"};

    private ClientDance() {}

    /**
     * Each handler hops onto the client thread with execute before touching screens or block
     * entities.
     */
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(DanceNetworking.OpenPayload.TYPE,
                (p, c) -> c.client().execute(() -> c.client().gui.setScreen(new MenuScreen(p))));
        ClientPlayNetworking.registerGlobalReceiver(DanceNetworking.StartedPayload.TYPE,
                (p, c) -> c.client().execute(() -> onStarted(c.client(), p)));
        ClientPlayNetworking.registerGlobalReceiver(DanceNetworking.StepFxPayload.TYPE,
                (p, c) -> c.client().execute(() -> onStepFx(c.client(), p)));
        ClientPlayNetworking.registerGlobalReceiver(DanceNetworking.ResultPayload.TYPE,
                (p, c) -> c.client().execute(() -> {
                    // A result for another machine, or one arriving after the play screen has
                    // closed, is dropped.
                    if (c.client().gui.screen() instanceof PlayScreen play && play.pos.equals(p.pos())) {
                        play.result = p;
                    }
                }));
    }

    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.dance." + key, args).getString();
    }

    private static void onStarted(Minecraft mc, DanceNetworking.StartedPayload p) {
        // A refused start only shows its status while the menu is still open; otherwise it is
        // ignored.
        if (!p.ok()) {
            if (mc.gui.screen() instanceof MenuScreen menu) {
                menu.status = tr("status." + p.status());
            }
            return;
        }
        DanceChart.Song song = DanceChart.parse(p.chartJson());
        DanceChart.Difficulty d = DanceChart.Difficulty.byIndex(p.difficulty());
        DanceChart.Chart chart = song.chart(d);
        // If the difficulty the server started has no chart in the parsed song, the run is aborted
        // at once, so it is not left started with no screen to submit or abort it.
        if (chart == null) {
            ClientPlayNetworking.send(new DanceNetworking.AbortPayload(p.pos(), p.token()));
            return;
        }
        mc.gui.setScreen(new PlayScreen(p.pos(), p.token(), song, d, chart));
    }

    /** A step at a machine: light its panel and update its screen's live values. */
    private static void onStepFx(Minecraft mc, DanceNetworking.StepFxPayload p) {
        // Steps at machines whose block entity is not loaded here are ignored.
        if (mc.level == null || !(mc.level.getBlockEntity(p.pos()) instanceof DanceMachineBlockEntity be)) {
            return;
        }
        long now = ArcadeFrame.now();
        // The lane is bounds-checked because it indexes the four-slot panelMs array; an
        // out-of-range lane still updates the live values.
        if (p.lane() >= 0 && p.lane() < 4) {
            be.panelMs[p.lane()] = now;
        }
        be.liveScore = p.score();
        be.liveCombo = p.combo();
        be.liveLife = p.life();
        // A negative judge is a step that hit no note: score, combo and life still update, but the
        // last judgement and its time are kept.
        if (p.judge() >= 0) {
            be.liveJudge = p.judge();
            be.liveJudgeMs = now;
        }
    }

    // ---------- the song menu ----------

    /** The song list: one row per song, a button per difficulty it has. */
    public static final class MenuScreen extends Screen {
        final BlockPos pos;
        final List<DanceNetworking.SongInfo> songs;
        /**
         * Best entries keyed by song id, a slash and the difficulty key, as looked up when
         * drawing.
         */
        final Map<String, List<ScoreEntry>> tops;
        String status = "";

        MenuScreen(DanceNetworking.OpenPayload p) {
            super(Component.translatable("minigamesarcade.dance.title"));
            this.pos = p.pos();
            this.songs = p.songs();
            this.tops = p.tops();
        }

        @Override
        protected void init() {
            // Rows are 28 pixels apart from y 40, the same layout extractRenderState draws, so
            // both must change together; for instance the third song (i = 2) sits at y 96 with
            // buttons at x, x + 60 and x + 120.
            int x = width / 2 + 20;
            for (int i = 0; i < songs.size(); i++) {
                DanceNetworking.SongInfo s = songs.get(i);
                int y = 40 + i * 28;
                for (int d = 0; d < 3; d++) {
                    // A difficulty with no steps gets no button, leaving a gap in its column
                    // rather than shifting the others.
                    if (s.steps()[d] <= 0) {
                        continue;
                    }
                    int diff = d;
                    addRenderableWidget(new NeonButton(x + d * 60, y, 56, 16,
                            Component.translatable("minigamesarcade.dance.diff_level",
                                    Component.translatable("minigamesarcade.dance.diff." + DIFF_KEY[d]), s.levels()[d]),
                            LANE_COLOR[d], () -> pick(s, diff)));
                }
            }
        }

        /**
         * The status shows until the started reply; on success that reply replaces this screen.
         */
        private void pick(DanceNetworking.SongInfo s, int difficulty) {
            status = tr("starting");
            ClientPlayNetworking.send(new DanceNetworking.StartPayload(pos, s.id(), difficulty));
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            g.fill(0, 0, width, height, 0xC0100820);
            ArcadeFrame.glowTextCentered(g, font, tr("title"), width / 2, 12, ArcadeFrame.NEON_PINK, 64);
            g.centeredText(font, tr("menu_hint", ArcadeEconomy.DDR_COST), width / 2, 24, ArcadeFrame.TEXT_DIM);
            for (int i = 0; i < songs.size(); i++) {
                DanceNetworking.SongInfo s = songs.get(i);
                int y = 40 + i * 28;
                g.text(font, s.title(), 20, y, ArcadeFrame.GOLD);
                g.text(font, tr("song_info", s.artist(), s.bpm(), s.lengthSec()), 20, y + 10, ArcadeFrame.TEXT_DIM);
                for (int d = 0; d < 3; d++) {
                    // Shows the top entry of each difficulty's board under its button; missing or
                    // empty boards show nothing.
                    List<ScoreEntry> top = tops.get(s.id() + "/" + DIFF_KEY[d]);
                    if (top != null && !top.isEmpty()) {
                        g.text(font, top.get(0).name() + " " + top.get(0).score(),
                                width / 2 + 20 + d * 60, y + 18, ArcadeFrame.TEXT_DIM);
                    }
                }
            }
            g.centeredText(font, status, width / 2, height - 16, ArcadeFrame.AMBER);
            super.extractRenderState(g, mouseX, mouseY, partialTick);
        }
    }

    // ---------- the play screen ----------

    /** One run: the chart scrolls, the lane keys are judged, and the result shows at the end. */
    public static final class PlayScreen extends Screen {
        /** How long an arrow takes to scroll from the bottom to the judge line at speed 1. */
        private static final double SCROLL_MS = 2400.0;
        private static final int JUDGE_Y = 30;
        private static final int LANE_W = 24;

        final BlockPos pos;
        final long token;
        final DanceChart.Song song;
        final DanceChart.Difficulty difficulty;
        final DanceChart.Chart chart;
        /**
         * Taken when the screen opens, so the lead-in is counted from here, not from the server's
         * start.
         */
        final long startMs;
        /** Per note: its timing error, {@link DanceRules#MISS}, or unset. */
        final int[] results;
        /**
         * Kept apart from results because a stored error of 0 is a perfect step and cannot mark a
         * note as open.
         */
        final boolean[] judged;
        /** Notes judged in order from the first; the tally covers exactly these. */
        int done;
        final DanceRules.Tally tally;
        /**
         * -1 means nothing has been judged yet, which hides the judgement flash.
         */
        int lastJudge = -1;
        long lastJudgeMs;
        final long[] laneMs = new long[4];
        boolean submitted;
        /**
         * Start of the current one-second window for the step throttle in step().
         */
        long stepWindowMs;
        int stepWindowCount;
        DanceNetworking.@Nullable ResultPayload result;

        PlayScreen(BlockPos pos, long token, DanceChart.Song song, DanceChart.Difficulty difficulty,
                   DanceChart.Chart chart) {
            super(Component.literal(song.title()));
            this.pos = pos;
            this.token = token;
            this.song = song;
            this.difficulty = difficulty;
            this.chart = chart;
            this.startMs = ArcadeFrame.now();
            this.results = new int[chart.size()];
            this.judged = new boolean[chart.size()];
            this.tally = new DanceRules.Tally(chart.size());
        }

        /** Song time now, ms: negative during the lead-in, shifted by the player's timing offset. */
        long songMs() {
            // With offset 0, songMs is minus the lead-in when the screen opens, so a note at 0 ms
            // is due one lead-in later; a positive offset lowers song time, so every note falls
            // due later by that much.
            return ArcadeFrame.now() - startMs - ArcadeEconomy.DDR_LEAD_IN_MS - ArcadeClientConfig.danceOffsetMs;
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public void tick() {
            // Updates also run from rendering; the tick keeps misses and the final submit going on
            // a steady beat as well.
            update();
        }

        /** Marks notes gone past the window as missed, advances the tally, and submits at the end. */
        void update() {
            if (submitted) {
                return;
            }
            long t = songMs();
            List<DanceChart.Note> notes = chart.notes();
            // Notes are taken to be in time order: the scan starts at the first untallied note and
            // stops at the first one still in the future.
            for (int i = done; i < notes.size(); i++) {
                if (notes.get(i).timeMs() > t) {
                    break;
                }
                // A note passed by more than the good window with no matching step becomes a miss.
                if (!judged[i] && t - notes.get(i).timeMs() > ArcadeEconomy.DDR_GOOD_MS) {
                    judged[i] = true;
                    results[i] = DanceRules.MISS;
                    lastJudge = DanceRules.MISSED;
                    lastJudgeMs = ArcadeFrame.now();
                }
            }
            // Only the unbroken judged prefix is tallied, so a note judged early waits until every
            // earlier note is judged; tallying stops once the tally has failed.
            while (done < notes.size() && judged[done] && !tally.failed) {
                tally.add(results[done], difficulty);
                done++;
            }
            // The submit happens once, on failure or when every note is tallied, and carries only
            // the tallied prefix, so notes after a failure are never sent.
            if (tally.failed || done == notes.size()) {
                submitted = true;
                ClientPlayNetworking.send(new DanceNetworking.SubmitPayload(pos, token, Arrays.copyOf(results, done)));
            }
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            if (event.isEscape()) {
                // Closing runs removed(), which sends the abort unless the run was already
                // submitted.
                onClose();
                return true;
            }
            // The first lane whose keys include the pressed key takes the step.
            for (int lane = 0; lane < 4; lane++) {
                for (int key : LANE_KEYS[lane]) {
                    if (event.key() == key) {
                        step(lane);
                        return true;
                    }
                }
            }
            return super.keyPressed(event);
        }

        /** A step on {@code lane}: judges the nearest open note of that lane in the window. */
        void step(int lane) {
            if (submitted) {
                return;
            }
            long t = songMs();
            laneMs[lane] = ArcadeFrame.now();
            int judge = -1;
            List<DanceChart.Note> notes = chart.notes();
            for (int i = done; i < notes.size(); i++) {
                DanceChart.Note n = notes.get(i);
                // Stops at notes more than the good window ahead; notes up to the window behind
                // are still considered.
                if (n.timeMs() - t > ArcadeEconomy.DDR_GOOD_MS) {
                    break;
                }
                // Takes the earliest open note of this lane within the window, in chart order,
                // even when a later one of the same lane is closer.
                if (!judged[i] && n.lane() == lane && Math.abs(t - n.timeMs()) <= ArcadeEconomy.DDR_GOOD_MS) {
                    judged[i] = true;
                    // Signed error: a step at 1000 ms on a note at 1030 ms stores -30 (early), one
                    // at 1045 ms on a note at 1030 ms stores 15 (late).
                    results[i] = (int) (t - n.timeMs());
                    judge = DanceRules.judge(results[i]);
                    lastJudge = judge;
                    lastJudgeMs = ArcadeFrame.now();
                    break;
                }
            }
            // Runs update first so this judgement is tallied before the step report below reads
            // combo, score and life.
            update();
            // at most DDR_MAX_STEPS_PER_SEC steps a second go to the server
            long now = ArcadeFrame.now();
            // Fixed windows: the first step a second or more after the window start opens a new
            // one, and steps past the cap in a window are judged locally but not sent.
            if (now - stepWindowMs >= 1000) {
                stepWindowMs = now;
                stepWindowCount = 0;
            }
            if (++stepWindowCount <= ArcadeEconomy.DDR_MAX_STEPS_PER_SEC) {
                // The report's judge is -1 when the step matched no note.
                ClientPlayNetworking.send(new DanceNetworking.StepPayload(pos, token, lane, judge,
                        tally.combo, tally.score(), tally.life));
            }
        }

        @Override
        public void removed() {
            // submitted also stops any later update or step from judging or sending.
            if (!submitted) {
                submitted = true;
                ClientPlayNetworking.send(new DanceNetworking.AbortPayload(pos, token));
            }
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            // Updating per frame makes misses show as soon as they happen instead of on the next
            // tick.
            update();
            long now = ArcadeFrame.now();
            long t = songMs();
            int cx = width / 2;
            int x0 = cx - 2 * LANE_W;
            g.fill(x0 - 4, 0, x0 + 4 * LANE_W + 4, height, 0xC0100820);

            // judge line targets, lit briefly when stepped
            for (int lane = 0; lane < 4; lane++) {
                int lx = x0 + lane * LANE_W;
                boolean lit = now - laneMs[lane] < 120;
                g.outline(lx + 2, JUDGE_Y, LANE_W - 4, LANE_W - 4,
                        lit ? LANE_COLOR[lane] : ArcadeFrame.withAlpha(LANE_COLOR[lane], 90));
                g.centeredText(font, LANE_ARROW[lane], lx + LANE_W / 2, JUDGE_Y + 7, ArcadeFrame.TEXT_DIM);
            }

            // arrows scrolling up to the line
            double pxPerMs = (height - JUDGE_Y) / (SCROLL_MS / ArcadeClientConfig.danceSpeed);
            List<DanceChart.Note> notes = chart.notes();
            for (int i = done; i < notes.size(); i++) {
                DanceChart.Note n = notes.get(i);
                int y = JUDGE_Y + (int) ((n.timeMs() - t) * pxPerMs);
                // Relies on time order again: once a note falls below the screen, all later ones
                // would too.
                if (y > height) {
                    break;
                }
                // Judged notes are not drawn, and unjudged ones more than a lane width above the
                // top are culled.
                if (judged[i] || y < -LANE_W) {
                    continue;
                }
                int lx = x0 + n.lane() * LANE_W;
                g.fill(lx + 3, y + 1, lx + LANE_W - 3, y + LANE_W - 5, LANE_COLOR[n.lane()]);
                g.centeredText(font, LANE_ARROW[n.lane()], lx + LANE_W / 2, y + 7, 0xFF000000);
            }

            // HUD: song, score, combo, life, judgement
            g.text(font, song.title(), 8, 8, ArcadeFrame.GOLD);
            g.text(font, tr("diff." + difficulty.key()), 8, 18, ArcadeFrame.TEXT_DIM);
            g.text(font, String.format("%07d", tally.score()), 8, 32, ArcadeFrame.TEXT);
            if (tally.combo >= 4) {
                g.text(font, tr("combo", tally.combo), 8, 44, ArcadeFrame.GOLD);
            }
            // Life scaled to an 80-pixel bar; half of DDR_LIFE_MAX gives 40 pixels.
            int lifeW = 80 * tally.life / ArcadeEconomy.DDR_LIFE_MAX;
            g.fill(8, 58, 88, 62, 0xFF000000);
            g.fill(8, 58, 8 + lifeW, 62, tally.life > 250 ? ArcadeFrame.NEON_GREEN : ArcadeFrame.RED);
            if (lastJudge >= 0 && now - lastJudgeMs < 600) {
                ArcadeFrame.glowTextCentered(g, font, tr("judge." + JUDGE_KEY[lastJudge]), cx, height / 2,
                        JUDGE_COLOR[lastJudge], 80);
            }
            // Lead-in countdown: t = -2500 shows 3, t = -1 shows 1.
            if (t < 0) {
                ArcadeFrame.glowTextCentered(g, font, tr("ready", (-t) / 1000 + 1), cx, height / 2 - 20,
                        ArcadeFrame.NEON_CYAN, 80);
            }

            if (result != null) {
                g.fill(cx - 90, height / 2 - 40, cx + 90, height / 2 + 40, 0xE0000000);
                if (!result.ok()) {
                    g.centeredText(font, tr("rejected"), cx, height / 2 - 30, ArcadeFrame.RED);
                } else {
                    ArcadeFrame.glowTextCentered(g, font, DanceRules.grade(result.grade()), cx, height / 2 - 30,
                            result.grade() < 0 ? ArcadeFrame.RED : ArcadeFrame.GOLD, 80);
                    g.centeredText(font, tr("result", String.format("%,d", result.score()), result.tickets()),
                            cx, height / 2 - 16, ArcadeFrame.TEXT);
                    if (result.fc()) {
                        g.centeredText(font, tr("full_combo"), cx, height / 2 - 6, ArcadeFrame.NEON_CYAN);
                    }
                    if (result.jackpot() > 0) {
                        g.centeredText(font, tr("jackpot", result.jackpot()), cx, height / 2 + 4, ArcadeFrame.GOLD);
                    }
                    // The rank is shown one-based, and not at all when negative.
                    if (result.rank() >= 0) {
                        g.centeredText(font, tr("rank", result.rank() + 1), cx, height / 2 + 14, ArcadeFrame.NEON_PINK);
                    }
                }
                g.centeredText(font, tr("close_hint"), cx, height / 2 + 28, ArcadeFrame.TEXT_DIM);
            }
            super.extractRenderState(g, mouseX, mouseY, partialTick);
        }
    }
}
