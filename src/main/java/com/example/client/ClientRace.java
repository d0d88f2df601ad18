/*
 * Runs the client half of a pig race: three network receivers hand server packets to the client
 * thread, which opens a RaceScreen or passes start and result answers to the open one. The screen
 * moves through its phases in order. Enter sends a start request, and started() resets the run and
 * begins the countdown. tick() then advances the race one step per client tick, and finishLap()
 * sends the lap time and progress samples back. Rivals are placed from their lap times at an even
 * pace, and the ghost is interpolated from its sampled progress. Closing during countdown or
 * racing sends an abort carrying the start token.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.RaceManager;
import com.example.network.RaceNetworking;

import java.util.ArrayList;
import java.util.List;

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
 * The client's side of Pig Rush: the cabinet's menu and the race itself, played on
 * {@link RaceScreen}. The server answers a start with the rivals' times and the ghost lap,
 * and checks the finished lap (see {@link RaceManager}).
 */
public final class ClientRace {

    private ClientRace() {}

    public static void register() {
        // An open packet always replaces whatever screen is up with a fresh menu that carries the
        // player's best time per track.
        ClientPlayNetworking.registerGlobalReceiver(RaceNetworking.OpenPayload.TYPE,
                (p, c) -> c.client().execute(() -> c.client().gui.setScreen(new RaceScreen(p.pos(), p.bestCs()))));
        ClientPlayNetworking.registerGlobalReceiver(RaceNetworking.StartedPayload.TYPE,
                (p, c) -> c.client().execute(() -> {
                    // Matching on the block position drops answers meant for another cabinet, or
                    // arriving after this screen was closed or replaced.
                    if (c.client().gui.screen() instanceof RaceScreen s && s.pos.equals(p.pos())) {
                        s.started(p);
                    }
                }));
        ClientPlayNetworking.registerGlobalReceiver(RaceNetworking.ResultPayload.TYPE,
                (p, c) -> c.client().execute(() -> {
                    if (c.client().gui.screen() instanceof RaceScreen s && s.pos.equals(p.pos())) {
                        s.result(p);
                    }
                }));
    }

    /**
     * Pig Rush — ride a pig once round the track against three rival pigs. Gallop by pressing
     * LEFT and RIGHT in turn (the same one twice stumbles), jump the hurdles (and, on the lava
     * track, the lava pools) with UP or SPACE. The race runs one step a client tick; its time is
     * the ticks from the start signal.
     */
    public static class RaceScreen extends Screen {

        /**
         * Normal order is MENU, WAITING, COUNTDOWN, RACING, SUBMITTED, RESULT; a failed start and
         * onClose both return to MENU.
         */
        private enum Phase { MENU, WAITING, COUNTDOWN, RACING, SUBMITTED, RESULT }

        /** Where the hurdles (track 0) and lava pools (track 1) lie, in track units. */
        private static final int[][] HAZARDS = {
                {150, 320, 480, 640, 800, 930},
                {140, 300, 450, 610, 760, 900, 1000}};
        /**
         * A hazard occupies track units h to h + 8, and the pig is tested against that window once
         * per step.
         */
        private static final int HAZARD_LENGTH = 8;
        /**
         * Speed is multiplied by this every step, so with no gallops speed falls to about 0.74 of
         * its value after 20 ticks.
         */
        private static final double DECAY = 0.985;
        private static final double GALLOP = 0.09;
        /**
         * A jump keeps the pig airborne for 12 ticks, and the cooldown of 12 + 6 means the next
         * jump can begin 6 ticks after landing.
         */
        private static final int JUMP_TICKS = 12;
        private static final int JUMP_COOLDOWN = 6;
        private static final int LAVA_STUN_TICKS = 30;

        final BlockPos pos;
        private final int[] bestCs;
        private Phase phase = Phase.MENU;
        private int track;
        /**
         * Issued by the server with a successful start and echoed in the finish and abort packets.
         */
        private long token;
        /**
         * Rival lap times in centiseconds; one client tick counts as 5 cs throughout this class.
         */
        private int[] rivalsCs = new int[0];
        private int ghostCs;
        private int[] ghost = new int[0];
        private String message = "";

        private int countdown;
        private int ticks;
        private double progress;
        private double speed;
        /** The last gallop key: -1 none, else the GLFW key. */
        private int lastGallop = -1;
        private int jumpLeft;
        private int jumpCooldown;
        private int stunned;
        /**
         * One flag per hazard so each fires at most once a run; tracks use 6 or 7 of the 8 slots.
         */
        private final boolean[] hazardDone = new boolean[8];
        /**
         * Progress at the start signal, then every SAMPLE_TICKS ticks, then the lap length at the
         * finish.
         */
        private final List<Integer> samples = new ArrayList<>();

        private int place;
        private int timeCs;
        private int tickets;
        /**
         * -1 until a result arrives; a rank of 0 shows the high-score line.
         */
        private int rank = -1;

        public RaceScreen(BlockPos pos, int[] bestCs) {
            super(Component.translatable("block.minigamesarcade.pig_rush"));
            this.pos = pos;
            this.bestCs = bestCs;
        }

        public int track() {
            return track;
        }

        public double progress() {
            return progress;
        }

        public String phase() {
            return phase.name();
        }

        private int length() {
            return RaceManager.LAP_LENGTH[track];
        }

        // ---------- server answers ----------

        void started(RaceNetworking.StartedPayload p) {
            // A refused start goes back to the menu with a message; the race cost is passed to
            // every message key as an argument.
            if (!p.ok()) {
                phase = Phase.MENU;
                message = Component.translatable(switch (p.status()) {
                    case RaceNetworking.NO_FUNDS -> "minigamesarcade.pig_rush.no_funds";
                    case RaceNetworking.BUSY -> "minigamesarcade.pig_rush.busy";
                    default -> "minigamesarcade.pig_rush.invalid";
                }, ArcadeEconomy.RACE_COST).getString();
                return;
            }
            token = p.token();
            track = p.track();
            rivalsCs = p.rivalsCs();
            ghostCs = p.ghostCs();
            ghost = p.ghost();
            // Every run field is reset here, so a race started from the RESULT screen carries
            // nothing over from the last one.
            countdown = RaceManager.COUNTDOWN_TICKS;
            ticks = 0;
            progress = 0;
            speed = 0;
            lastGallop = -1;
            jumpLeft = 0;
            jumpCooldown = 0;
            stunned = 0;
            java.util.Arrays.fill(hazardDone, false);
            samples.clear();
            message = "";
            phase = Phase.COUNTDOWN;
        }

        void result(RaceNetworking.ResultPayload p) {
            phase = Phase.RESULT;
            place = p.place();
            timeCs = p.timeCs();
            tickets = p.tickets();
            rank = p.rank();
            message = p.ok() ? "" : Component.translatable(p.reason()).getString();
        }

        // ---------- the race ----------

        @Override
        public void tick() {
            switch (phase) {
                case COUNTDOWN -> {
                    // The countdown is decremented before the test, so racing begins on the
                    // COUNTDOWN_TICKS-th tick; that tick records sample 0 but does not step, so
                    // `ticks` starts counting on the next one.
                    if (--countdown <= 0) {
                        phase = Phase.RACING;
                        samples.add(0);
                    }
                }
                case RACING -> step();
                default -> {
                }
            }
        }

        private void step() {
            // Timers run down first, then a stun zeroes speed, and only then does decay and
            // movement happen; so a stunned pig moves nothing that tick.
            ticks++;
            if (jumpLeft > 0) jumpLeft--;
            if (jumpCooldown > 0) jumpCooldown--;
            if (stunned > 0) {
                stunned--;
                speed = 0;
            }
            speed *= DECAY;
            // Movement is capped at MAX_SPEED per tick and progress is clamped at the lap length.
            progress = Math.min(length(), progress + Math.min(RaceManager.MAX_SPEED, speed));
            int[] hazards = HAZARDS[track];
            for (int i = 0; i < hazards.length; i++) {
                // A hazard counts on the first step whose progress lands inside its window. It is
                // marked done before the jump test, so only the jump state on that step matters.
                // Example: progress 152 is inside the hurdle at 150.
                if (hazardDone[i] || progress < hazards[i] || progress > hazards[i] + HAZARD_LENGTH) continue;
                hazardDone[i] = true;
                if (jumpLeft > 0) continue;
                // Lava stops the pig for 30 ticks at the pool's start; the pool is already marked
                // done, so it does not fire again there.
                if (track == 1) {
                    // Into the lava: the pig scrambles out where it fell in.
                    stunned = LAVA_STUN_TICKS;
                    speed = 0;
                    progress = hazards[i];
                } else {
                    // A hurdle taken on the ground only caps speed at 0.25 units a tick.
                    speed = Math.min(speed, 0.25);
                }
            }
            // Sample i is taken at tick i * SAMPLE_TICKS, the same spacing ghostAt() reads ghost
            // samples with.
            if (ticks % RaceManager.SAMPLE_TICKS == 0) {
                samples.add((int) progress);
            }
            if (progress >= length()) {
                finishLap();
            }
        }

        private void finishLap() {
            phase = Phase.SUBMITTED;
            // The finish always appends the exact length. Time is sent as ticks * 5 centiseconds:
            // 600 ticks gives 3000 cs, 30.00 s.
            samples.add(length());
            int[] out = samples.stream().mapToInt(Integer::intValue).toArray();
            ClientPlayNetworking.send(new RaceNetworking.FinishPayload(pos, token, ticks * 5, out));
        }

        private void gallop(int key) {
            // Presses while stunned or airborne are ignored and leave lastGallop unchanged.
            if (stunned > 0 || jumpLeft > 0) return;
            // Repeating a key cuts speed to 70%, for example from 0.5 to 0.35. The first press of
            // a run always gains, since lastGallop starts at -1.
            if (key == lastGallop) {
                speed *= 0.7; // stumbled
            } else {
                speed = Math.min(RaceManager.MAX_SPEED, speed + GALLOP);
            }
            lastGallop = key;
        }

        private void jump() {
            if (stunned > 0 || jumpLeft > 0 || jumpCooldown > 0) return;
            jumpLeft = JUMP_TICKS;
            jumpCooldown = JUMP_TICKS + JUMP_COOLDOWN;
        }

        /** How far along a rival is after {@code t} ticks of racing (it keeps an even pace). */
        private double rival(int i, int t) {
            // An even pace from the lap time: 3000 cs is 600 ticks, so at tick 300 the rival is
            // halfway.
            double lapTicks = rivalsCs[i] / 5.0;
            return Math.min(length(), length() * t / lapTicks);
        }

        /** How far along the ghost lap was after {@code t} ticks, or -1 with no ghost. */
        private double ghostAt(int t) {
            // -1 tells the drawing code to skip the ghost lane.
            if (ghostCs <= 0 || ghost.length < 2) return -1;
            // Linear interpolation between neighbouring samples: with samples 100 and 140 and t a
            // quarter into the interval, this gives 110. Past the last sample it holds the final
            // value.
            int i = t / RaceManager.SAMPLE_TICKS;
            if (i >= ghost.length - 1) return ghost[ghost.length - 1];
            double k = (t % RaceManager.SAMPLE_TICKS) / (double) RaceManager.SAMPLE_TICKS;
            return ghost[i] + (ghost[i + 1] - ghost[i]) * k;
        }

        // ---------- input ----------

        @Override
        public boolean keyPressed(KeyEvent event) {
            int key = event.key();
            // Escape is checked before the phase so it always routes through onClose(), which
            // aborts a race in progress.
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                onClose();
                return true;
            }
            switch (phase) {
                // The results screen doubles as the menu: a track can be picked and a new start
                // sent straight away. Unmatched keys fall to super.keyPressed.
                case MENU, RESULT -> {
                    if (key == GLFW.GLFW_KEY_1 || key == GLFW.GLFW_KEY_LEFT) {
                        track = 0;
                        return true;
                    }
                    if (key == GLFW.GLFW_KEY_2 || key == GLFW.GLFW_KEY_RIGHT) {
                        track = 1;
                        return true;
                    }
                    if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_KP_ENTER) {
                        phase = Phase.WAITING;
                        message = "";
                        ClientPlayNetworking.send(new RaceNetworking.StartPayload(pos, track));
                        return true;
                    }
                }
                case RACING -> {
                    // A and D are mapped to LEFT and RIGHT, so A followed by LEFT counts as the
                    // same key and stumbles.
                    if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_A
                            || key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_D) {
                        gallop(key == GLFW.GLFW_KEY_A ? GLFW.GLFW_KEY_LEFT : key == GLFW.GLFW_KEY_D
                                ? GLFW.GLFW_KEY_RIGHT : key);
                        return true;
                    }
                    // SPACE starts a race from the menu but jumps during one.
                    if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_W || key == GLFW.GLFW_KEY_SPACE) {
                        jump();
                        return true;
                    }
                }
                default -> {
                }
            }
            return super.keyPressed(event);
        }

        /** Leaving mid-race gives the race up. */
        @Override
        public void onClose() {
            // Only countdown and racing send an abort; closing while SUBMITTED leaves the server
            // to judge the lap.
            if (phase == Phase.COUNTDOWN || phase == Phase.RACING) {
                ClientPlayNetworking.send(new RaceNetworking.AbortPayload(pos, token));
            }
            phase = Phase.MENU;
            super.onClose();
        }

        @Override
        public boolean isPauseScreen() {
            // Returning false keeps the game from pausing in single player, so the race keeps
            // ticking.
            return false;
        }

        // ---------- drawing ----------

        private static String tr(String key, Object... args) {
            return Component.translatable("minigamesarcade.pig_rush." + key, args).getString();
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            super.extractRenderState(g, mouseX, mouseY, partialTick);
            // The panel is at most 360 px wide, always 20 px narrower than the screen, and
            // centred.
            int w = Math.min(360, width - 20);
            int x0 = width / 2 - w / 2;
            int y0 = height / 2 - 80;
            g.fill(x0 - 8, y0 - 24, x0 + w + 8, y0 + 170, ArcadeFrame.BODY);
            g.centeredText(font, title, width / 2, y0 - 16, ArcadeFrame.NEON_PINK);
            switch (phase) {
                case MENU, WAITING -> drawMenu(g, x0, y0, w);
                case COUNTDOWN, RACING, SUBMITTED -> drawRace(g, x0, y0, w);
                case RESULT -> drawResult(g, x0, y0, w);
            }
            if (!message.isEmpty()) {
                g.centeredText(font, message, width / 2, y0 + 156, ArcadeFrame.RED);
            }
        }

        private void drawMenu(GuiGraphicsExtractor g, int x0, int y0, int w) {
            for (int t = 0; t < 2; t++) {
                int y = y0 + 10 + t * 34;
                boolean picked = t == track;
                g.fill(x0, y, x0 + w, y + 28, picked ? 0xFF3A1A4A : ArcadeFrame.BODY_DARK);
                g.text(font, tr("track." + t), x0 + 6, y + 4, picked ? ArcadeFrame.NEON_CYAN : ArcadeFrame.TEXT_DIM);
                // A missing entry or a time of 0 shows "-".
                String best = bestCs.length > t && bestCs[t] > 0 ? ArcadeEconomy.formatRaceTime(bestCs[t]) : "-";
                g.text(font, tr("menu_line", ArcadeEconomy.formatRaceTime(ArcadeEconomy.raceParCs(t)), best),
                        x0 + 6, y + 16, ArcadeFrame.TEXT_DIM);
            }
            g.centeredText(font, phase == Phase.WAITING ? tr("waiting") : tr("start_hint", ArcadeEconomy.RACE_COST),
                    x0 + w / 2, y0 + 90, ArcadeFrame.AMBER);
            g.centeredText(font, tr("controls"), x0 + w / 2, y0 + 104, ArcadeFrame.TEXT_DIM);
        }

        private void drawRace(GuiGraphicsExtractor g, int x0, int y0, int w) {
            // Five lanes: the player on top, the ghost, then the three rivals.
            int laneH = 18;
            // Pixels per track unit, used to place the hazards, the player, the ghost and the
            // rivals.
            double scale = w / (double) length();
            for (int lane = 0; lane < 5; lane++) {
                int y = y0 + 8 + lane * (laneH + 4);
                g.fill(x0, y, x0 + w, y + laneH, track == 1 ? 0xFF3A1208 : 0xFF1E3A12);
            }
            int top = y0 + 8;
            for (int h : HAZARDS[track]) {
                int hx = x0 + (int) (h * scale);
                // Hazards are drawn at least 2 px wide so they stay visible on a narrow panel.
                g.fill(hx, top, hx + Math.max(2, (int) (HAZARD_LENGTH * scale)), top + laneH,
                        track == 1 ? 0xFFFF6A1A : 0xFF8B5A2B);
            }
            g.fill(x0 + w - 2, y0 + 8, x0 + w, y0 + 8 + 5 * (laneH + 4), 0xFFFFFFFF);
            // The player's pig is drawn 4 px higher while airborne and red while stunned.
            drawPig(g, x0 + (int) (progress * scale), top + (jumpLeft > 0 ? -4 : 0), stunned > 0
                    ? 0xFFFF3030 : 0xFFFF8FB8);
            double gh = ghostAt(ticks);
            if (gh >= 0) {
                drawPig(g, x0 + (int) (gh * scale), top + laneH + 4, 0x80FFFFFF);
            }
            for (int i = 0; i < rivalsCs.length; i++) {
                drawPig(g, x0 + (int) (rival(i, ticks) * scale), top + (i + 2) * (laneH + 4), 0xFFE0A0B0);
            }
            // The countdown is shown in whole seconds rounded up: 21 ticks shows 2, 20 shows 1.
            String hud = phase == Phase.COUNTDOWN
                    ? tr("countdown", (countdown + 19) / 20)
                    : phase == Phase.SUBMITTED ? tr("waiting")
                    : tr("time", ArcadeEconomy.formatRaceTime(ticks * 5));
            g.centeredText(font, hud, x0 + w / 2, y0 + 126, ArcadeFrame.NEON_CYAN);
            if (ghostCs > 0) {
                g.centeredText(font, tr("ghost", ArcadeEconomy.formatRaceTime(ghostCs)), x0 + w / 2, y0 + 140,
                        ArcadeFrame.TEXT_DIM);
            }
        }

        private void drawPig(GuiGraphicsExtractor g, int x, int y, int color) {
            g.fill(x - 10, y + 5, x, y + 14, color);
            g.fill(x - 2, y + 3, x + 3, y + 11, color);
        }

        private void drawResult(GuiGraphicsExtractor g, int x0, int y0, int w) {
            int cx = x0 + w / 2;
            // With no place, only the replay prompt is drawn, alongside any failure message from
            // result().
            if (place > 0) {
                g.centeredText(font, tr("place." + place), cx, y0 + 20, place == 1 ? ArcadeFrame.AMBER : ArcadeFrame.NEON_CYAN);
                g.centeredText(font, tr("time", ArcadeEconomy.formatRaceTime(timeCs)), cx, y0 + 40, ArcadeFrame.NEON_CYAN);
                g.centeredText(font, tr("tickets", tickets), cx, y0 + 56, ArcadeFrame.AMBER);
                if (rank == 0) {
                    g.centeredText(font, tr("high_score"), cx, y0 + 72, ArcadeFrame.NEON_PINK);
                }
            }
            g.centeredText(font, tr("again"), cx, y0 + 100, ArcadeFrame.TEXT_DIM);
        }
    }

    /** The open race screen, if any (for the HUD and tests). */
    public static @Nullable RaceScreen screen() {
        // Null whenever the open screen is anything other than a race screen.
        return Minecraft.getInstance().gui.screen() instanceof RaceScreen s ? s : null;
    }
}
