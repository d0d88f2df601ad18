package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.DanceRules;
import com.example.block.DanceMachineBlock;
import com.example.block.entity.DanceMachineBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Dance machine renderer: arrow panels flash with an afterglow when they are
 * stepped on, beat-synced lights (truss, towers, bezel, pad rim and beams) run
 * off the chart clock or game time between plays, and the big screen shows the
 * live play (player, song, difficulty, score, combo, judge, life and progress
 * bars, mini panels) or, when idle, cycling pages with the last result and best
 * scores. Geometry is in the pad's local space, turned for FACING.
 */
public class DanceMachineRenderer implements BlockEntityRenderer<DanceMachineBlockEntity, DanceMachineRenderer.State> {

    private static final Identifier TEX = Identifier.fromNamespaceAndPath("minigamesarcade",
            "textures/misc/hoop_fx.png");

    /**
     * Indexed by lane, in the same order as PANELS.
     */
    private static final int[] PANEL_COLOR = {
            0xFFFF3EC8, 0xFF3EF0FF, 0xFF3EF0FF, 0xFFFF3EC8 };

    /** judgment order perfect/great/good/miss. */
    private static final int[] JUDGE_COLOR = {
            0xFF5CF5FF, 0xFF6CFF6C, 0xFFFFD23C, 0xFFFF4A4A };
    private static final String[] JUDGE_KEY = {"perfect", "great", "good", "miss"};

    private static final String[] DIFF_KEY = {"easy", "normal", "hard"};
    private static final int[] DIFF_COLOR = {0xFF6CFF6C, 0xFFFFD23C, 0xFFFF4A6A};

    /** panel quads in the pad's thirds: {x0,z0,x1,z1} local. */
    private static final float[][] PANELS = {
            {-0.469f, -0.156f, -0.156f, 0.156f},
            {-0.156f,  0.156f,  0.156f, 0.469f},
            {-0.156f, -0.469f,  0.156f, -0.156f},
            { 0.156f, -0.156f,  0.469f, 0.156f} };

    /**
     * The screen face plane in pad-local z.
     */
    private static final float SCREEN_Z = -0.613f;

    public static class State extends BlockEntityRenderState {
        float yRot;
        boolean active;
        String player = "";
        String song = "";
        int difficulty;
        double progress;          // 0..1 of the chart length
        long timeMs;              // clock for the anims
        final long[] panelMs = new long[4];
        int score;
        int combo;
        int life;
        int judge;
        long judgeMs;
        String lastPlayer = "";
        String lastSong = "";
        int lastDifficulty;
        int lastScore;
        int lastGrade;
        final List<DanceMachineBlockEntity.Best> bests = new ArrayList<>();
        double bpm;               // chart BPM, for beat-synced lights
        double songMs;            // elapsed chart ms (render-interpolated)
    }

    private final Font font;

    public DanceMachineRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.font();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(DanceMachineBlockEntity be, State state, float partialTick, Vec3 cameraPos,
            ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumbling);
        // A state without FACING renders as if facing north.
        Direction f = be.getBlockState().hasProperty(DanceMachineBlock.FACING)
                ? be.getBlockState().getValue(DanceMachineBlock.FACING) : Direction.NORTH;
        state.yRot = NeonSignRenderer.yRot(f);
        // beats stay locked to the real chart clock (ticks interpolated for the BER)
        double now = be.getLevel() == null ? 0 : be.getLevel().getGameTime() + partialTick;
        // Game time runs at 20 ticks a second, so each tick is 50 ms. For example, 40.5 ticks
        // after beat zero gives 2025 ms into the chart.
        double songMs = (now - be.beatZeroTick()) * 50.0;
        // The screen counts as live only up to 30 s past the chart's end. After that it falls back
        // to the idle board even if the entity still reports active.
        state.active = be.active() && songMs < be.lengthMs() + 30_000;
        // A zero or negative length gives 0 here instead of dividing by it. Otherwise the ratio is
        // clamped to 0..1.
        state.progress = be.lengthMs() <= 0 ? 0 : Math.max(0, Math.min(1, songMs / be.lengthMs()));
        state.bpm = be.bpm();
        state.songMs = songMs;
        state.player = be.player();
        state.song = be.song();
        state.difficulty = be.difficulty();
        // A render clock drives the flashes and idle animations, separate from the chart clock
        // above.
        state.timeMs = ArcadeFrame.now();
        // The stamps are copied rather than shared, so the state holds this frame's values.
        System.arraycopy(be.panelMs, 0, state.panelMs, 0, 4);
        state.score = be.liveScore;
        state.combo = be.liveCombo;
        state.life = be.liveLife;
        state.judge = be.liveJudge;
        state.judgeMs = be.liveJudgeMs;
        state.lastPlayer = be.lastPlayer();
        state.lastSong = be.lastSong();
        state.lastDifficulty = be.lastDifficulty();
        state.lastScore = be.lastScore();
        state.lastGrade = be.lastGrade();
        // Render states are reused, so the list is cleared before refilling.
        state.bests.clear();
        state.bests.addAll(be.bests());
    }

    /**
     * The beams reach well beyond the block, so the renderer stays on when the block itself is off
     * screen.
     */
    public boolean shouldRenderOffScreen() {
        return true; // light beams reach well outside the pad's block
    }

    public int getViewDistance() {
        return 48;
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.translate(0.5f, 0f, 0.5f);
        // Rotating by -yRot turns the pad-local frame so the screen side follows FACING.
        poseStack.mulPose(Axis.YP.rotationDegrees(-s.yRot));

        // ---- arrow panels: light up when stepped on, afterglow after ----
        pad(s, poseStack, collector);

        // ---- the lights: truss, towers, bezel, pad rim, floor pool and beams ----
        lights(s, poseStack, collector);

        // ---- the big screen ----
        screen(s, poseStack, collector);
        poseStack.pushPose();
        // The title sits at z -0.488, in front of the screen face at SCREEN_Z.
        poseStack.translate(0, 0, -0.488f); // title line in front of the screen face
        text(poseStack, collector, tr("title"), 2.906f, 0.015f, 0.9f,
                ArcadeFrame.lerpColor(0xFFFF3EC8, 0xFF3EF0FF,
                        0.5f + 0.5f * (float) Math.sin(s.timeMs / 600.0)));
        poseStack.popPose();
        poseStack.popPose();
    }

    // ---------- the pad: step flashes + idle walk ----------

    private void pad(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        long t = s.timeMs;

        // the four panels: each flashes bright when stepped on, afterglow decaying
        float[] glow = new float[4]; // 0..1 per panel
        boolean any = false;
        for (int l = 0; l < 4; l++) {
            long since = t - s.panelMs[l];
            // A stamp of 0 means the panel has never been stepped on, and stamps later than now
            // are ignored. A step lights for 220 ms. At 110 ms the glow is 0.5, giving alpha 40 +
            // 200 * 0.5 = 140.
            if (s.panelMs[l] > 0 && since >= 0 && since < 220) {
                glow[l] = 1f - since / 220f;
                any = true;
            }
        }
        // between plays: a gentle walk over the panels so the pad reads as live
        if (!any && !s.active) {
            // Idle walk moves one panel every 450 ms, in the order 2, 3, 1, 0.
            int lit = (int) ((t / 450L) % 4);
            int[] walk = {2, 3, 1, 0};
            glow[walk[lit]] = 0.55f;
            any = true;
        }
        if (!any) {
            return;
        }
        float y = 0.1915f; // just above the panel faces
        // Panel flashes use the text render type with TEX, so their UVs sample it.
        collector.submitCustomGeometry(poseStack, RenderTypes.text(TEX), (pose, vc) -> {
            for (int l = 0; l < 4; l++) {
                if (glow[l] <= 0f) continue;
                float[] p = PANELS[l];
                int c = ArcadeFrame.withAlpha(PANEL_COLOR[l], (int) (40 + 200 * glow[l]));
                up(pose, vc, p[0] + 0.01f, p[1] + 0.01f, p[2] - 0.01f, p[3] - 0.01f, y, c);
            }
        });
    }

    /** Fullbright textured quad facing up at height {@code y}. */
    private static void up(PoseStack.Pose pose, VertexConsumer vc, float x0, float z0, float x1, float z1, float y,
                           int color) {
        // 0xF000F0 is full block and sky light, so these quads ignore world lighting.
        int light = 0xF000F0;
        vc.addVertex(pose, x0, y, z0).setColor(color).setUv(0f, 0f).setLight(light);
        vc.addVertex(pose, x0, y, z1).setColor(color).setUv(0f, 1f).setLight(light);
        // U runs only to 0.5, so just the left half of the texture is sampled.
        vc.addVertex(pose, x1, y, z1).setColor(color).setUv(0.5f, 1f).setLight(light);
        vc.addVertex(pose, x1, y, z0).setColor(color).setUv(0.5f, 0f).setLight(light);
    }

    /** Fullbright textured quad in the z plane. */
    private static void front(PoseStack.Pose pose, VertexConsumer vc, float x0, float y0, float x1, float y1, float z,
                              int color) {
        int light = 0xF000F0;
        vc.addVertex(pose, x0, y0, z).setColor(color).setUv(0f, 1f).setLight(light);
        vc.addVertex(pose, x1, y0, z).setColor(color).setUv(0.5f, 1f).setLight(light);
        vc.addVertex(pose, x1, y1, z).setColor(color).setUv(0.5f, 0f).setLight(light);
        vc.addVertex(pose, x0, y1, z).setColor(color).setUv(0f, 0f).setLight(light);
    }

    // ---------- the lights ----------
    // Everything runs off two clocks: the live beat position while a chart is
    // playing, and the render clock between plays. All effects are untextured
    // translucent quads on the lightning render type.

    // room-frame helpers: pad-local coordinates from sixteenths of a block
    private static float cx(float px) { return px / 16f - 0.5f; }
    /**
     * Converts sixteenths of a block to pad-local coordinates. For example, cz(16) = -0.5, cx(8) =
     * 0 and cy(2, 16) = 3.0.
     */
    private static float cz(float pz) { return -1.5f + pz / 16f; }
    private static float cy(int block, float py) { return block + py / 16f; }

    private void lights(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        long t = s.timeMs;
        boolean live = s.active && s.bpm > 1 && s.songMs >= 0;
        // Live beat position is elapsed ms over ms per beat. At 120 BPM a beat is 500 ms, so 1250
        // ms gives beatPos 2.5. The bpm > 1 guard in live keeps the divisor finite. Between plays
        // the render clock stands in, at one beat per 900 ms.
        double beatPos = live ? s.songMs / (60000.0 / s.bpm) : t / 900.0;
        long beat = (long) Math.floor(beatPos);
        float phase = (float) (beatPos - beat);
        // Live pulse decays from 1 at each beat: about 0.14 at half a beat and 0.02 just before
        // the next. Idle it swings slowly between 0.1 and 0.6.
        float pulse = live ? (float) Math.exp(-phase * 4.0) : 0.35f + 0.25f * (float) Math.sin(t / 900.0);
        // Live brightness never drops below 0.45, so the rig stays lit between beats.
        float level = live ? 0.45f + 0.55f * pulse : pulse; // twilight floor between beats
        // Fever switches the accents to the six-colour palette from a combo of 30 (FEVER_COMBO).
        boolean fever = live && s.combo >= FEVER_COMBO;

        // judgments as light shows: a perfect flashes white, a miss floods red
        long judgeAge = t - s.judgeMs;
        // A perfect fades linearly over 260 ms and a miss over 320 ms. Both read 0 outside those
        // windows and for stamps in the future.
        float perfect = s.judge == DanceRules.PERFECT && judgeAge >= 0 && judgeAge < 260 ? 1f - judgeAge / 260f : 0f;
        float miss = s.judge == DanceRules.MISSED && judgeAge >= 0 && judgeAge < 320 ? 1f - judgeAge / 320f : 0f;

        // floorMod keeps the palette index in range. Offsetting accentB by 3 in the six-colour
        // fever palette puts it opposite accentA. Outside fever, A and B swap between cyan and
        // pink every beat.
        int accentA = fever ? FEVER[(int) Math.floorMod(beat, FEVER.length)]
                : (beat & 1) == 0L ? CYAN : PINK;
        int accentB = fever ? FEVER[(int) Math.floorMod(beat + 3, FEVER.length)]
                : (beat & 1) == 0L ? PINK : CYAN;

        // The lightning type is untextured, so the quads here carry position and colour only.
        collector.submitCustomGeometry(poseStack, RenderTypes.lightning(), (pose, vc) -> {
            // ---- the truss: central neon bar (accent), a fill behind it
            //      peaking on the off-beat, and the two corner lamps (blue / red) ----
            glowBox(pose, vc, cx(1f) - 0.01f, cy(2, 18f) - 0.01f, cz(6.5f) - 0.01f,
                    cx(15f) + 0.01f, cy(2, 18.8f) + 0.01f, cz(8.5f) + 0.01f,
                    mixRgb(accentA, 0xFFFFFF, perfect * 0.7f), alpha(60 + 170 * level));
            glowBox(pose, vc, cx(2f) - 0.01f, cy(2, 16f) - 0.01f, cz(6f) - 0.01f,
                    cx(14f) + 0.01f, cy(2, 16.8f) + 0.01f, cz(9f) + 0.01f,
                    accentB, alpha(50 + 150 * (live ? (float) Math.exp(-((phase + 0.5f) % 1f) * 4.0) : level)));
            // The corner lamps take turns: the left on even beats, the right on odd. The idle lamp
            // sits at 0.3.
            boolean leftTurn = (beat & 1) == 0;
            float lampL = live ? leftTurn ? 0.35f + 0.65f * pulse : 0.3f : level;
            float lampR = live ? !leftTurn ? 0.35f + 0.65f * pulse : 0.3f : level;
            int blue = fever ? accentA : 0x4A7CFF;
            int red = fever ? accentB : 0xFF3B4C;
            glowBox(pose, vc, cx(-3.6f), cy(2, 16.4f), cz(4.3f), cx(-0.4f), cy(2, 19.6f), cz(10.7f),
                    blue, alpha(40 + 190 * lampL));
            glowBox(pose, vc, cx(16.4f), cy(2, 16.4f), cz(4.3f), cx(19.6f), cy(2, 19.6f), cz(10.7f),
                    red, alpha(40 + 190 * lampR));
            if (live) {
                // One full sine sweep takes four beats. The right beam runs 1.3 rad out of step
                // with the left.
                double sweep = beatPos * Math.PI / 2.0;
                beam(pose, vc, cx(-2f), cy(2, 18f), cz(10.6f),
                        (float) (0.55 * Math.sin(sweep)), 0.25f, (float) (0.3 + 0.35 * Math.cos(sweep * 0.5)),
                        blue, alpha(25 + 70 * lampL));
                beam(pose, vc, cx(18f), cy(2, 18f), cz(10.6f),
                        (float) (-0.55 * Math.sin(sweep + 1.3)), 0.25f, (float) (0.3 + 0.35 * Math.cos(sweep * 0.5 + 1.3)),
                        red, alpha(25 + 70 * lampR));
            }

            // ---- the towers: beats fill the bars from the bottom, the newest
            //      bar pulsing ----
            int lit = live ? (int) Math.floorMod(beat, 4) + 1 : (int) ((t / 500L) % 5);
            float[] rows = {cy(1, 1f), cy(1, 9f), cy(2, 1f), cy(2, 9f)};
            float towerFront = cz(13f) + 0.004f;
            for (int k = 0; k < 4; k++) {
                boolean on = k < lit;
                int col = fever ? FEVER[(int) ((k + Math.floorMod(beat, FEVER.length)) % FEVER.length)]
                        : (k & 1) == 0 ? CYAN : PINK;
                // Only the newest lit bar follows the pulse. Unlit bars keep a faint alpha of 18.
                int a = on ? alpha(90 + 140 * (k == lit - 1 ? pulse : 0.7f)) : 18;
                // Each tower bar is one sixteenth of a block tall.
                front(pose, vc, cx(-4f), rows[k], cx(0f), rows[k] + 0.0625f, towerFront, col, a);
                front(pose, vc, cx(16f), rows[k], cx(20f), rows[k] + 0.0625f, towerFront, col, a);
            }

            // ---- the big screen's bezel pulses every beat — a perfect flashes
            //      it white, a miss turns it red ----
            float bezel = cz(15.6f) + 0.004f;
            // Whichever flash is stronger wins, so a miss shows red only while it outweighs a
            // perfect.
            int bezelCol = miss > perfect ? mixRgb(0xFF3EC8, 0xFF2020, miss)
                    : mixRgb(accentA, 0xFFFFFF, perfect);
            int bezelA = alpha(30 + 60 * level + 200 * Math.max(perfect, miss));
            front(pose, vc, cx(0f), 1f, cx(0.6f), cy(2, 13f), bezel, bezelCol, bezelA);
            front(pose, vc, cx(15.4f), 1f, cx(16f), cy(2, 13f), bezel, bezelCol, bezelA);

            // ---- the pad's glow ring: accent chasing around the rim on the
            //      sixteenth notes, plus a pool of light on the floor ----
            float edgeY0 = 0.0625f;
            float edgeY1 = 0.125f;
            // Live, one lap of the rim takes four beats, so each of the 16 segments marks a
            // sixteenth note. Idle, a lap takes 3 s.
            float chase = live ? (float) (beatPos / 4.0 % 1.0) : (t % 3000L) / 3000f;
            for (int side = 0; side < 4; side++) for (int seg = 0; seg < 4; seg++) {
                // position of this segment around the loop, 0..1
                float pos = (side * 4 + seg) / 16f;
                float d = Math.abs(pos - chase);
                // Distance is taken around the loop, so chase 0.95 is 0.05 from segment 0, not
                // 0.95.
                d = Math.min(d, 1f - d); // wrap the ring
                // Only segments within 1/8 of the chase point get the bright part. At d = 1/16
                // that is 100, plus the 40 * level base every segment gets.
                float a = Math.max(0f, 1f - d * 8f) * 200f + 40f * level;
                padEdge(pose, vc, side, seg, edgeY0, edgeY1, accentA, alpha(a));
            }
            if (live) {
                // both accents mixed into a pool on the floor
                floor(pose, vc, 1.2f, mixRgb(accentA, accentB, 0.5f), alpha(14 + 46 * pulse));
            }
        });
    }

    private static int alpha(float a) {
        // Clamps to 0..255 so argb never spills into the colour bits.
        return Math.max(0, Math.min(255, Math.round(a)));
    }

    private static int mixRgb(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int r = Math.round(((a >> 16) & 0xFF) * (1f - t) + ((b >> 16) & 0xFF) * t);
        int g = Math.round(((a >> 8) & 0xFF) * (1f - t) + ((b >> 8) & 0xFF) * t);
        int bl = Math.round((a & 0xFF) * (1f - t) + (b & 0xFF) * t);
        // Returns bare RGB with no alpha, and t is clamped to 0..1 first.
        return (r << 16) | (g << 8) | bl;
    }

    /** Double-sided quad: the a-b edge coloured {@code argbA}, the c-d edge
     *  {@code argbB}, so fades come out of the vertex gradient. */
    private static void glowQuad(PoseStack.Pose pose, VertexConsumer vc, float[] a, float[] b,
                                 float[] c, float[] d, int argbA, int argbB) {
        // Eight vertices, front winding then back, so the quad shows from either side.
        vc.addVertex(pose, a[0], a[1], a[2]).setColor(argbA);
        vc.addVertex(pose, b[0], b[1], b[2]).setColor(argbA);
        vc.addVertex(pose, c[0], c[1], c[2]).setColor(argbB);
        vc.addVertex(pose, d[0], d[1], d[2]).setColor(argbB);
        // camera on both sides of a neon bar — draw the back side too
        vc.addVertex(pose, d[0], d[1], d[2]).setColor(argbB);
        vc.addVertex(pose, c[0], c[1], c[2]).setColor(argbB);
        vc.addVertex(pose, b[0], b[1], b[2]).setColor(argbA);
        vc.addVertex(pose, a[0], a[1], a[2]).setColor(argbA);
    }

    private static int argb(int rgb, int a) {
        // Expects a in 0..255, which alpha() guarantees.
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /** Axis-aligned light box: top and four sides in one colour. */
    private static void glowBox(PoseStack.Pose pose, VertexConsumer vc,
                                float x0, float y0, float z0, float x1, float y1, float z1,
                                int rgb, int a) {
        int c = argb(rgb, a);
        float[] p000 = {x0, y0, z0}, p100 = {x1, y0, z0};
        float[] p010 = {x0, y1, z0}, p110 = {x1, y1, z0};
        float[] p001 = {x0, y0, z1}, p101 = {x1, y0, z1};
        float[] p011 = {x0, y1, z1}, p111 = {x1, y1, z1};
        glowQuad(pose, vc, p010, p110, p111, p011, c, c); // top
        glowQuad(pose, vc, p000, p100, p110, p010, c, c); // -z
        glowQuad(pose, vc, p001, p101, p111, p011, c, c); // +z
        glowQuad(pose, vc, p000, p001, p011, p010, c, c); // -x
        glowQuad(pose, vc, p100, p101, p111, p110, c, c); // +x
    }

    /** Flat double-sided light quad in the z plane (a tower bar or a bezel strip). */
    private static void front(PoseStack.Pose pose, VertexConsumer vc,
                              float x0, float y0, float x1, float y1, float z, int rgb, int a) {
        int c = argb(rgb, a);
        glowQuad(pose, vc, new float[]{x0, y0, z}, new float[]{x1, y0, z},
                new float[]{x1, y1, z}, new float[]{x0, y1, z}, c, c);
    }

    /** One quarter-block segment of the pad's rim glow (side 0 = +z, then +x,
     *  -z, -x). */
    private static void padEdge(PoseStack.Pose pose, VertexConsumer vc, int side, int seg,
                                float y0, float y1, int rgb, int a) {
        float o = 0.504f; // just proud of the wall
        // Each side splits -0.5..0.5 into four quarter-block segments.
        float s0 = -0.5f + seg * 0.25f;
        float s1 = s0 + 0.25f;
        int c = argb(rgb, a);
        float[][] q = switch (side) {
            case 0 -> new float[][]{{s0, y0, o}, {s1, y0, o}, {s1, y1, o}, {s0, y1, o}};
            // Sides 1 and 2 negate s, so seg order runs one way around the rim.
            case 1 -> new float[][]{{o, y0, -s0}, {o, y0, -s1}, {o, y1, -s1}, {o, y1, -s0}};
            case 2 -> new float[][]{{-s0, y0, -o}, {-s1, y0, -o}, {-s1, y1, -o}, {-s0, y1, -o}};
            default -> new float[][]{{-o, y0, s0}, {-o, y0, s1}, {-o, y1, s1}, {-o, y1, s0}};
        };
        glowQuad(pose, vc, q[0], q[1], q[2], q[3], c, c);
    }

    private static void floor(PoseStack.Pose pose, VertexConsumer vc, float r, int rgb, int a) {
        float y = 0.006f; // just off the floor
        int c = argb(rgb, a);
        glowQuad(pose, vc, new float[]{-r, y, -r}, new float[]{r, y, -r},
                new float[]{r, y, r}, new float[]{-r, y, r}, c, c);
    }

    /** A light beam from a lamp to a target point: two crossed quads, thin at
     *  the lamp, widening and fading toward the end. */
    private static void beam(PoseStack.Pose pose, VertexConsumer vc,
                             float sx, float sy, float sz, float tx, float ty, float tz,
                             int rgb, int a) {
        float dx = tx - sx, dy = ty - sy, dz = tz - sz;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A beam whose target sits on its lamp has no direction, so it is skipped.
        if (len < 0.001f) return;
        dx /= len; dy /= len; dz /= len;
        // fan axis: right angles to the beam, horizontal
        float ax = -dz, az = dx;
        float al = (float) Math.sqrt(ax * ax + az * az);
        // A straight-up or straight-down beam has no horizontal perpendicular. The x axis stands
        // in so the normalise below never divides by zero.
        if (al < 0.001f) { ax = 1; az = 0; al = 1; }
        ax /= al; az /= al;
        // breadth axis: right angles to both
        float bx = dy * az, by = dz * ax - dx * az, bz = -dy * ax;
        // a little width at the lamp so it stays visibly a beam, not a line
        float w0 = 0.05f, w1 = 0.32f;
        // The far end has alpha 0, so the beam fades along its length through the vertex gradient.
        int c0 = argb(rgb, a), c1 = argb(rgb, 0);
        // The first quad keeps y at both ends, fanning out horizontally along the fan axis.
        glowQuad(pose, vc,
                new float[]{sx - ax * w0, sy, sz - az * w0}, new float[]{sx + ax * w0, sy, sz + az * w0},
                new float[]{tx + ax * w1, ty, tz + az * w1}, new float[]{tx - ax * w1, ty, tz - az * w1},
                c0, c1);
        glowQuad(pose, vc,
                new float[]{sx - bx * w0, sy - by * w0, sz - bz * w0},
                new float[]{sx + bx * w0, sy + by * w0, sz + bz * w0},
                new float[]{tx + bx * w1, ty + by * w1, tz + bz * w1},
                new float[]{tx - bx * w1, ty - by * w1, tz - bz * w1},
                c0, c1);
    }

    // ---------- the big screen ----------
    // pad-local (origin body centre): face plane z=-0.613.

    private static final int CYAN = 0x3EF0FF;
    private static final int PINK = 0xFF3EC8;
    private static final int FEVER_COMBO = 30;
    private static final int[] FEVER = {
            0xFF3B4C, 0xFF9A2E, 0xFFE04A, 0x5CE07A, 0x3EF0FF, 0xB46CFF };

    private void screen(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        long t = s.timeMs;
        poseStack.pushPose();
        poseStack.translate(0, 0, SCREEN_Z);

        if (s.active) {
            text(poseStack, collector, s.player.isEmpty() ? tr("board_now") : s.player, 2.660f, 0.0068f, 0.8f, 0xFF3EF0FF);
            text(poseStack, collector, s.song, 2.550f, 0.006f, 0.8f, 0xFFFFD54F);
            // Clamped to 0..2 so DIFF_KEY and DIFF_COLOR are never indexed out of range.
            int d = Math.max(0, Math.min(2, s.difficulty));
            text(poseStack, collector, Component.translatable("minigamesarcade.dance.diff." + DIFF_KEY[d]).getString(),
                    2.460f, 0.005f, 0.8f, DIFF_COLOR[d]);
            // Zero-padded to seven digits, so 12345 shows as 0012345.
            text(poseStack, collector, String.format("%07d", s.score), 2.250f, 0.015f, 0.8f, 0xFFE6ECFF);

            // combo counter only from 4 — the fresh-chart 0 stays clean
            if (s.combo >= 4) {
                text(poseStack, collector, tr("combo", s.combo), 2.050f, 0.0085f, 0.8f, 0xFFFFD54F);
            }

            // judge flash: the grade the latest note earned, shown for 600ms —
            // the word pops big and settles
            long since = t - s.judgeMs;
            // Judges outside 0..3 show nothing, which also keeps the lookups below in range.
            if (s.judge >= 0 && s.judge < 4 && since < 600) {
                // The judge word starts at 1.30x, is back to 1.15x at 40 ms and settles at 1x from
                // 80 ms on.
                float pop = since < 80 ? 1.30f - 0.30f * (since / 80f) : 1f; // overshoot then settle
                text(poseStack, collector, tr("judge." + JUDGE_KEY[s.judge]),
                        1.880f, 0.011f * pop, 0.8f, JUDGE_COLOR[s.judge]);
            }

            // life bar, progress bar and the four mini panels, in one quad batch
            int lifeColor = s.life > 500 ? 0xFF39FF6A : s.life > 250 ? 0xFFFFD23C : 0xFFFF4A4A;
            // Life is clamped to 0..DDR_LIFE_MAX before it becomes the bar's fill fraction.
            float lifeK = Math.max(0, Math.min(ArcadeEconomy.DDR_LIFE_MAX, s.life)) / (float) ArcadeEconomy.DDR_LIFE_MAX;
            float prog = (float) s.progress;
            collector.submitCustomGeometry(poseStack, RenderTypes.text(TEX), (pose, vc) -> {
                // The black track sits at z 0 and the fill 0.002 in front of it, so the two never
                // z-fight.
                front(pose, vc, -0.40f, 1.300f, 0.40f, 1.350f, 0f, 0xFF000000);
                front(pose, vc, -0.40f, 1.300f, -0.40f + 0.80f * lifeK, 1.350f, 0.002f, lifeColor);
                front(pose, vc, -0.40f, 1.210f, 0.40f, 1.240f, 0f, 0xFF000000);
                front(pose, vc, -0.40f, 1.210f, -0.40f + 0.80f * prog, 1.240f, 0.002f, 0xFFFF3EC8);
                // mini panels: each lights with its real panel on the pad
                for (int l = 0; l < 4; l++) {
                    long ps = t - s.panelMs[l];
                    // Mini panels stay lit for 180 ms, shorter than the pad's 220 ms afterglow.
                    boolean lit = s.panelMs[l] > 0 && ps >= 0 && ps < 180;
                    float[] p = PANELS[l];
                    // Pad coordinates are scaled by 0.32 (k * 2). For panel 1, pad z 0.156..0.469
                    // becomes screen y 1.430..1.530 around 1.580.
                    float k = 0.16f; // screen-mini scale
                    int c = lit ? PANEL_COLOR[l] : ArcadeFrame.withAlpha(PANEL_COLOR[l], 80);
                    // pad z becomes screen height, flipped
                    front(pose, vc, p[0] * k * 2, 1.580f - p[3] * k * 2, p[2] * k * 2, 1.580f - p[1] * k * 2, 0.002f, c);
                }
            });

        } else {
            // idle board: the rainbow title up big, a blinking hint, then pages
            // each dwelling 3s — cost and keys, the last result, and one page per
            // best score (time-cycled, so no state ticks)
            text(poseStack, collector, tr("title"), 2.620f, 0.011f, 0.8f,
                    ArcadeFrame.rainbow(t, 0f));
            boolean blink = (t / 500L) % 2 == 0;
            text(poseStack, collector, tr("board_step"), 2.400f, 0.0075f, 0.8f,
                    blink ? 0xFFFFD54F : 0xFFFFF3C0);

            // The two fixed pages plus one per best score. With no bests the board alternates
            // between two pages every 3 s.
            int pages = 2 + s.bests.size();
            int page = (int) ((t / 3000L) % pages);
            if (page == 0) {
                text(poseStack, collector, tr("board_cost", ArcadeEconomy.DDR_COST), 2.050f, 0.007f, 0.8f, 0xFFE6ECFF);
                text(poseStack, collector, tr("board_keys"), 1.880f, 0.005f, 0.8f, 0xFF8A93A8);
            } else if (page == 1) {
                // The last result shows only with a grade of at least -1 and a player name.
                // Otherwise the cost page repeats. Grade 0 is gold, negative grades red, the rest
                // cyan.
                if (s.lastGrade >= -1 && !s.lastPlayer.isEmpty()) {
                    text(poseStack, collector, tr("board_last"), 2.100f, 0.006f, 0.8f, 0xFFFF3EC8);
                    text(poseStack, collector, s.lastPlayer, 1.980f, 0.006f, 0.8f, 0xFFE6ECFF);
                    text(poseStack, collector,
                            DanceRules.grade(s.lastGrade) + "  " + String.format("%,d", s.lastScore),
                            1.820f, 0.009f, 0.8f,
                            s.lastGrade == 0 ? 0xFFFFD54F : s.lastGrade < 0 ? 0xFFFF5252 : 0xFF3EF0FF);
                    text(poseStack, collector, s.lastSong, 1.660f, 0.005f, 0.8f, 0xFF8A93A8);
                } else {
                    text(poseStack, collector, tr("board_cost", ArcadeEconomy.DDR_COST), 2.050f, 0.007f, 0.8f, 0xFFE6ECFF);
                }
            } else {
                // page is below pages, so page - 2 always falls within bests.
                DanceMachineBlockEntity.Best b = s.bests.get(page - 2);
                int d = Math.max(0, Math.min(2, b.difficulty()));
                text(poseStack, collector, tr("board_record"), 2.120f, 0.006f, 0.8f, 0xFF3EF0FF);
                text(poseStack, collector, b.song(), 1.990f, 0.006f, 0.8f, 0xFFFFD54F);
                text(poseStack, collector, Component.translatable("minigamesarcade.dance.diff." + DIFF_KEY[d]).getString(),
                        1.890f, 0.0048f, 0.8f, DIFF_COLOR[d]);
                text(poseStack, collector, b.name(), 1.760f, 0.006f, 0.8f, 0xFFE6ECFF);
                text(poseStack, collector, String.format("%,d", b.score()), 1.600f, 0.0085f, 0.8f, 0xFFE6ECFF);
            }
        }
        poseStack.popPose();
    }

    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.dance." + key, args).getString();
    }

    private void text(PoseStack poseStack, SubmitNodeCollector collector, String s, float y,
                      float scale, float maxW, int color) {
        if (s.isEmpty()) {
            return;
        }
        // A minimum width of 1 keeps maxW / width finite.
        int width = Math.max(1, font.width(s));
        // With scale 0.008, maxW 0.8 and a 200 px line, the scale becomes 0.004.
        float sc = Math.min(scale, maxW / width); // long lines shrink to fit maxW
        poseStack.pushPose();
        poseStack.translate(0, y, 0);
        // The negative y scale turns the font's downward y into world up.
        poseStack.scale(sc, -sc, sc);
        // Text is centred on the pad axis by offsetting half its width.
        FormattedCharSequence seq = Component.literal(s).getVisualOrderText();
        collector.submitText(poseStack, -width / 2f, -4f, seq, false,
                Font.DisplayMode.POLYGON_OFFSET, 0xF000F0, color, 0, NeonSignRenderer.scaleRgb(color, 0.30f));
        poseStack.popPose();
    }
}
