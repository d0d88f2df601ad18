/*
 * Draws an air hockey table's rink markings, puck and mallets, and a square four-faced scoreboard
 * on a post above the table. Each frame, extractRenderState copies game data from the block entity
 * into a reused State snapshot. In live phases it takes client-side puck and mallet positions, and
 * otherwise it uses resting positions. submit draws only from that snapshot: it turns the pose to
 * the block's facing, moves onto the table top, then calls rink and board. All geometry goes
 * through quad, which writes each face in both windings. Blinking and pulsing follow the
 * wall-clock milliseconds in the snapshot, while countdowns and the goal flash use game ticks.
 */
package com.example.client;

import com.example.arcade.AirHockeySim;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ScoreEntry;
import com.example.block.AirHockeyBlock;
import com.example.block.entity.AirHockeyBlockEntity;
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
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Renders the air hockey table: the rink markings, puck and mallets, and a
 * four-faced scoreboard standing above the table.
 */
public class AirHockeyRenderer implements BlockEntityRenderer<AirHockeyBlockEntity, AirHockeyRenderer.State> {

    /**
     * Opaque ARGB colour for side 0 and end 0, used for its goal line, mallet, board frame flash
     * and winner text.
     */
    public static final int RED = 0xFFFF3B4E;
    public static final int BLUE = 0xFF3B8BFF;

    /**
     * Every custom geometry submission binds this texture, but every vertex samples UV (0, 0), so
     * only that one texel tints the vertex colours.
     */
    private static final Identifier TEX = Identifier.fromNamespaceAndPath("minigamesarcade",
            "textures/misc/air_hockey_fx.png");

    /**
     * Bottom of the scoreboard panel above the table top; with BOARD_H the top edge sits at 1.55.
     */
    private static final float BOARD_Y = 1.05f;
    private static final float BOARD_H = 0.5f;
    private static final float BOARD_HALF = 0.45f;
    /**
     * Frame strips sit this far outside the panel faces so they do not share a plane with them.
     */
    private static final float FRAME_OUT = 0.006f;
    /**
     * Larger than FRAME_OUT, so the board text lies in front of both the panel and the frame
     * strips.
     */
    private static final float TEXT_OUT = 0.012f;
    /**
     * Game ticks after the goal tick during which the goal markings and board frame flash; at 20
     * ticks per second this is 1.5 seconds.
     */
    private static final long GOAL_FLASH_TICKS = 30L;

    private final Font font;

    public AirHockeyRenderer(BlockEntityRendererProvider.Context context) {
        font = context.font();
    }

    /**
     * Everything that needs to survive until {@link #submit}.
     * Phases: 0 idle, 1 waiting, 2 countdown, 3 play, 4 goal, 5 game over.
     */
    public static class State extends BlockEntityRenderState {
        float yRot;
        int phase;
        String nameA = "", nameB = "";
        int scoreA, scoreB, cpuSide, difficulty;
        /**
         * Both include the partial-tick fraction; ticksLeft goes negative once the phase end has
         * passed, and sinceGoal is negative if the goal tick lies ahead.
         */
        double ticksLeft, sinceGoal;
        int goalSide, winner;
        boolean suddenDeath;
        /**
         * One wall-clock reading per extraction, so every animation and client position lookup in
         * a frame agrees.
         */
        long timeMs;
        boolean showPuck;
        double puckX, puckZ;
        /**
         * x,z pairs per side: side 0 at indices 0 and 1, side 1 at 2 and 3.
         */
        final double[] mallets = new double[4];
        final List<ScoreEntry> top = new ArrayList<>();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(AirHockeyBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        // The base extraction fills inherited fields, including lightCoords, which rink and board
        // read for the mallets and the post.
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        // Falls back to NORTH when the block state has no FACING property.
        Direction f = be.getBlockState().hasProperty(AirHockeyBlock.FACING)
                ? be.getBlockState().getValue(AirHockeyBlock.FACING) : Direction.NORTH;
        s.yRot = NeonSignRenderer.yRot(f);
        // Time in fractional ticks, e.g. game time 1000 with partial tick 0.5 gives 1000.5; a
        // phase ending at 1040 then leaves ticksLeft 39.5. Without a level, now is 0.
        double now = be.getLevel() == null ? 0 : be.getLevel().getGameTime() + partialTick;
        s.phase = be.phase();
        s.nameA = be.name(0);
        s.nameB = be.name(1);
        s.scoreA = be.score(0);
        s.scoreB = be.score(1);
        s.cpuSide = be.cpuSide();
        s.difficulty = be.difficulty();
        s.ticksLeft = be.phaseEnd() - now;
        s.sinceGoal = now - be.goalTick();
        s.goalSide = be.goalSide();
        s.winner = be.winner();
        s.suddenDeath = be.suddenDeath();
        s.timeMs = System.currentTimeMillis();
        // The State object is reused across frames, so the old leaderboard is cleared before the
        // copy.
        s.top.clear();
        s.top.addAll(be.top());

        // Countdown, play and goal are the phases with moving pieces.
        boolean live = s.phase == 2
                || s.phase == 3
                || s.phase == 4;
        // Use the client-side positions only while their data is fresh; otherwise
        // draw the puck at the centre and the mallets at home.
        if (live && ClientAirHockey.fresh(be, s.timeMs)) {
            double[] p = ClientAirHockey.puck(be, s.timeMs);
            s.puckX = p[0];
            s.puckZ = p[1];
            // The puck hides when the block entity marks it not live, and always during the goal
            // phase.
            s.showPuck = be.puckLive && s.phase != 4;
            for (int side = 0; side < 2; side++) {
                double[] m = ClientAirHockey.mallet(be, side, s.timeMs);
                s.mallets[side * 2] = m[0];
                s.mallets[side * 2 + 1] = m[1];
            }
            // The local player's mallet follows their own aim.
            int mine = ClientAirHockey.seatAt(be.getBlockPos());
            // A negative seat means the local player is not at this table, so every mallet keeps
            // its interpolated position.
            if (mine >= 0) {
                double[] aim = ClientAirHockey.localAim(be, mine, partialTick);
                // A null aim keeps the interpolated position for that seat.
                if (aim != null) {
                    s.mallets[mine * 2] = aim[0];
                    s.mallets[mine * 2 + 1] = aim[1];
                }
            }
        } else {
            // Resting layout: the puck at the centre except during the goal phase, and each mallet
            // at x 0 on its side's home z.
            s.showPuck = s.phase != 4;
            s.puckX = 0;
            s.puckZ = 0;
            for (int side = 0; side < 2; side++) {
                s.mallets[side * 2] = 0;
                s.mallets[side * 2 + 1] = AirHockeySim.home(side);
            }
        }
    }

    /**
     * The rink and board reach well beyond the block's own space, so drawing continues while the
     * block itself is off screen.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }

    public int getViewDistance() {
        // 48 blocks.
        return 0x30;
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        // Rotation happens about the block centre, so the following offset is in the rotated frame
        // and the table always extends the same way relative to FACING.
        poseStack.translate(0.5, 0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(-s.yRot));

        // Move onto the table top.
        poseStack.translate(0.5, 0.75, -1.0);
        rink(s, poseStack, collector);
        board(s, poseStack, collector);
        poseStack.popPose();
    }

    // --- the ice ------------------------------------------------------------

    private void rink(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        // Mallets take the world light with a floor of block light 10; the
        // markings and the puck are drawn at full brightness.
        int light = LightCoordsUtil.max(s.lightCoords,
                LightCoordsUtil.pack(10, 0));
        // Packed block and sky light both at 15, so markings ignore world light.
        int full = 0xF000F0;

        // hw is the surface's half extent across x, hl along z, and gh the goal mouth's half
        // width; the rails, goal lines and circles are all placed from these.
        float hw = 0.875f;
        float hl = 1.375f;
        float gh = 0.29f;
        double t = s.timeMs / 1000.0;
        // Ranges from 0.5 to 1.0 over about 2.6 seconds, so the rail alpha swings between 127 and
        // 255.
        float pulse = 0.75f + 0.25f * (float) Math.sin(t * 2.4f);
        int cyan = ArcadeFrame.withAlpha(0x3EF0FF, (int) (255 * pulse));

        // Goal markings blink while a goal is being shown.
        boolean flash = s.phase == 4
                || (s.sinceGoal >= 0 && s.sinceGoal < GOAL_FLASH_TICKS);
        // Toggles every 110 ms.
        boolean blink = (s.timeMs / 110) % 2 == 0;

        collector.submitCustomGeometry(poseStack, RenderTypes.text(TEX), (pose, vc) -> {
            // Goal lines sit 0.004 above the rails, where they overlap near the corners, so the
            // two layers do not share a plane.
            float ry = 0.135f, ey = 0.139f;
            float rc = hw + 0.0625f, sw = 0.022f;

            // side rails
            flat(pose, vc, -rc - sw, ry, -hl - 0.12f, -rc + sw, ry, hl + 0.12f, cyan, full);
            flat(pose, vc, rc - sw, ry, -hl - 0.12f, rc + sw, ry, hl + 0.12f, cyan, full);

            // goal lines, split around the goal mouth
            float ec = hl + 0.0625f;
            for (int end = 0; end < 2; end++) { // 0 = red's end, 1 = blue's end
                int col = end == 0 ? RED : BLUE;
                // On blink frames during a flash, the end whose index is 1 - goalSide turns white,
                // so goalSide 0 lights end 1.
                if (flash && s.goalSide == 1 - end && blink) col = 0xFFFFFFFF;
                float z = end == 0 ? -ec : ec;
                // The two strips stop at -gh and gh, leaving a gap across the goal mouth.
                flat(pose, vc, -hw - 0.12f, ey, z - sw, -gh, ey, z + sw, col, full);
                flat(pose, vc, gh, ey, z - sw, hw + 0.12f, ey, z + sw, col, full);
                // glow strip across the goal mouth
                int glow = flash && s.goalSide == 1 - end
                        ? (blink ? 0xFFFFFFFF : col) : ArcadeFrame.withAlpha(col & 0xFFFFFF, 0x90);
                float zin = end == 0 ? -hl : hl;
                // A strip 0.1 deep centred on the surface edge at that end.
                flat(pose, vc, -gh, 0.016f, zin - 0.05f, gh, 0.016f, zin + 0.05f, glow, full);
            }

            float y = 0.01f;
            flat(pose, vc, -hw, y, -0.012f, hw, y, 0.012f, 0xD0FF5A6E, full); // centre line
            ring(pose, vc, 0, 0, 0.22f, 0.012f, 0, Math.PI * 2, 18, y + 0.003f, 0xC03EF0FF, full);
            // ring negates z, so the angle range 0 to PI at this end and PI to 2*PI at the other
            // both make the half circle bulge toward the centre line.
            ring(pose, vc, 0, -hl, 0.32f, 0.012f, 0, Math.PI, 10, y, ArcadeFrame.withAlpha(RED & 0xFFFFFF, 0xC0), full);
            ring(pose, vc, 0, hl, 0.32f, 0.012f, Math.PI, Math.PI * 2, 10, y, ArcadeFrame.withAlpha(BLUE & 0xFFFFFF, 0xC0), full);

            if (s.showPuck) {
                // Puck body from 0.006 to 0.031 high; the orange ring sits just above its top at
                // 0.036.
                cylinder(pose, vc, (float) s.puckX, (float) s.puckZ, 0.08f,
                        0.006f, 0.031f, 10, 0xFFFFE14D, 0xFFB89A20, full);
                ring(pose, vc, (float) s.puckX, (float) s.puckZ, 0.048f, 0.008f,
                        0, Math.PI * 2, 10, 0.036f, 0xFFFF8A1A, full);
            }

            for (int side = 0; side < 2; side++) {
                float mx = (float) s.mallets[side * 2];
                float mz = (float) s.mallets[side * 2 + 1];
                int col = side == 0 ? RED : BLUE;
                // Darker shade for the mallet base sides and lighter shade for the handle top,
                // both derived from the side colour.
                int dark = ArcadeFrame.lerpColor(col, 0xFF000000, 0.45f);
                int lite = ArcadeFrame.lerpColor(col, 0xFFFFFFFF, 0.35f);
                cylinder(pose, vc, mx, mz, 0.11f, 0.006f, 0.041f, 14, col, dark, light);
                cylinder(pose, vc, mx, mz, 0.042f, 0.041f, 0.101f, 8, lite, col, light);
            }
        });
    }

    /** A strip from (x0, y, z0) to (x1, y1, z1), with z mirrored. */
    private static void flat(PoseStack.Pose pose, VertexConsumer vc,
                             float x0, float y, float z0, float x1, float y1, float z1, int color, int light) {
        // Corners run (x0,z0), (x1,z0), (x1,z1), (x0,z1), the first two at y and the last two at
        // y1. z is negated in the same way ring and cylinder do, so all helpers share one mirrored
        // frame.
        quad(pose, vc, x0, y, -z0, x1, y, -z0, x1, y1, -z1, x0, y1, -z1, color, light);
    }

    /** Emits the quad in both windings so it shows from either side. */
    private static void quad(PoseStack.Pose pose, VertexConsumer vc,
                              float x0, float y0, float z0, float x1, float y1, float z1,
                              float x2, float y2, float z2, float x3, float y3, float z3, int color, int light) {
        // Four vertices forward and then the same four reversed, so whichever side faces the
        // camera survives back-face culling.
        vc.addVertex(pose, x0, y0, z0).setColor(color).setUv(0, 0).setLight(light);
        vc.addVertex(pose, x1, y1, z1).setColor(color).setUv(0, 0).setLight(light);
        vc.addVertex(pose, x2, y2, z2).setColor(color).setUv(0, 0).setLight(light);
        vc.addVertex(pose, x3, y3, z3).setColor(color).setUv(0, 0).setLight(light);
        vc.addVertex(pose, x3, y3, z3).setColor(color).setUv(0, 0).setLight(light);
        vc.addVertex(pose, x2, y2, z2).setColor(color).setUv(0, 0).setLight(light);
        vc.addVertex(pose, x1, y1, z1).setColor(color).setUv(0, 0).setLight(light);
        vc.addVertex(pose, x0, y0, z0).setColor(color).setUv(0, 0).setLight(light);
    }

    /** A flat ring arc from angle {@code a0} to {@code a1}, lying at height {@code y}. */
    private static void ring(PoseStack.Pose pose, VertexConsumer vc,
                              float cx, float cz, float r, float w, double a0, double a1, int seg,
                              float y, int color, int light) {
        for (int i = 0; i < seg; i++) {
            // Splits a0..a1 into seg equal steps; for 0 to PI with seg 10, each segment spans
            // PI/10.
            double b0 = a0 + (a1 - a0) * i / seg;
            double b1 = a0 + (a1 - a0) * (i + 1) / seg;
            float c0 = (float) Math.cos(b0), s0 = (float) Math.sin(b0);
            float c1 = (float) Math.cos(b1), s1 = (float) Math.sin(b1);
            // The band straddles radius r by w on each side, so it is 2w wide.
            float ri = r - w, ro = r + w;
            quad(pose, vc, cx + c0 * ri, y, -(cz + s0 * ri), cx + c1 * ri, y, -(cz + s1 * ri),
                    cx + c1 * ro, y, -(cz + s1 * ro), cx + c0 * ro, y, -(cz + s0 * ro), color, light);
        }
    }

    /** An upright cylinder with a top cap and sides shaded by their facing. */
    private static void cylinder(PoseStack.Pose pose, VertexConsumer vc,
                                  float cx, float cz, float r, float y0, float y1, int seg,
                                  int top, int side, int light) {
        for (int i = 0; i < seg; i++) {
            double b0 = 2 * Math.PI * i / seg;
            double b1 = 2 * Math.PI * (i + 1) / seg;
            float x0 = cx + (float) Math.cos(b0) * r, z0 = cz + (float) Math.sin(b0) * r;
            float x1 = cx + (float) Math.cos(b1) * r, z1 = cz + (float) Math.sin(b1) * r;
            // top cap
            quad(pose, vc, cx, y1, -cz, x0, y1, -z0, x1, y1, -z1, cx, y1, -cz, top, light);
            // side, shaded by its facing
            float shade = 0.75f + 0.25f * (float) Math.cos((b0 + b1) * 0.5 - 0.8);
            quad(pose, vc, x0, y0, -z0, x1, y0, -z1, x1, y1, -z1, x0, y1, -z0,
                    NeonSignRenderer.scaleRgb(side, shade), light);
        }
    }

    // --- the board ----------------------------------------------------------

    private void board(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        long t = s.timeMs;
        int full = 0xF000F0;
        boolean goalFlash = s.phase == 4
                || (s.sinceGoal >= 0 && s.sinceGoal < GOAL_FLASH_TICKS);
        // Toggles every 120 ms, separately from the rink's 110 ms blink.
        boolean blink = (t / 120) % 2 == 0;

        // The frame blinks in the goal side's colour and cycles colours once the game is over.
        int frame = goalFlash && blink ? (s.goalSide == 0 ? RED : BLUE)
                : s.phase == 5 ? ArcadeFrame.rainbow(t, 0) : 0xFF3EF0FF;

        float y0 = BOARD_Y, y1 = BOARD_Y + BOARD_H, h = BOARD_HALF;
        // x position of the support post, off to the side of the board centre.
        float rc = 0.9375f;

        collector.submitCustomGeometry(poseStack, RenderTypes.text(TEX), (pose, vc) -> {
            // the support post
            int metal = 0xFF8A8FA0, metalDark = 0xFF5A5E6C;
            float pw = 0.025f;
            // The post runs from 0.125 up to 0.12 above the board. It takes world light, unlike
            // the full-bright panel, with the two x-facing sides darker.
            quad(pose, vc, rc - pw, 0.125f, -pw, rc + pw, 0.125f, -pw, rc + pw, y1 + 0.12f, -pw, rc - pw, y1 + 0.12f, -pw, metal, s.lightCoords);
            quad(pose, vc, rc - pw, 0.125f, pw, rc + pw, 0.125f, pw, rc + pw, y1 + 0.12f, pw, rc - pw, y1 + 0.12f, pw, metal, s.lightCoords);
            quad(pose, vc, rc - pw, 0.125f, -pw, rc - pw, 0.125f, pw, rc - pw, y1 + 0.12f, pw, rc - pw, y1 + 0.12f, -pw, metalDark, s.lightCoords);
            quad(pose, vc, rc + pw, 0.125f, -pw, rc + pw, 0.125f, pw, rc + pw, y1 + 0.12f, pw, rc + pw, y1 + 0.12f, -pw, metalDark, s.lightCoords);
            // the crossbar
            quad(pose, vc, 0, y1 + 0.12f, -pw, rc + pw, y1 + 0.12f, -pw, rc + pw, y1 + 0.16f, -pw, 0, y1 + 0.16f, -pw, metal, s.lightCoords);
            quad(pose, vc, 0, y1 + 0.12f, pw, rc + pw, y1 + 0.12f, pw, rc + pw, y1 + 0.16f, pw, 0, y1 + 0.16f, pw, metal, s.lightCoords);
            // the hanger down to the top of the board
            quad(pose, vc, -pw, y1, -pw, pw, y1, -pw, pw, y1 + 0.12f, -pw, -pw, y1 + 0.12f, -pw, metal, s.lightCoords);

            // Near-opaque dark panel colour, alpha 0xF0.
            int panel = 0xF00A0A14;
            // Walks corner(k) to corner(k+1) for the four side faces; corner(4) wraps to corner 0.
            for (int k = 0; k < 4; k++) {
                float[] a = corner(k, h);
                float[] b = corner(k + 1, h);
                quad(pose, vc, a[0], y0, a[1], b[0], y0, b[1], b[0], y1, b[1], a[0], y1, a[1], panel, full);
                // frame strips along the top and bottom edges, pushed slightly outward
                float e = 0.02f;
                // The outward normal for face k: face 0 lies at z = h so it gets (0, 1), face 1 at
                // x = h gets (1, 0), and so on around the square.
                float nx = (new float[]{0, 1, 0, -1})[k] * FRAME_OUT, nz = (new float[]{1, 0, -1, 0})[k] * FRAME_OUT;
                quad(pose, vc, a[0] + nx, y1 - e, a[1] + nz, b[0] + nx, y1 - e, b[1] + nz, b[0] + nx, y1, b[1] + nz, a[0] + nx, y1, a[1] + nz, frame, full);
                quad(pose, vc, a[0] + nx, y0, a[1] + nz, b[0] + nx, y0, b[1] + nz, b[0] + nx, y0 + e, b[1] + nz, a[0] + nx, y0 + e, a[1] + nz, frame, full);
            }
            // top and bottom caps
            quad(pose, vc, -h, y1, -h, h, y1, -h, h, y1, h, -h, y1, h, panel, full);
            quad(pose, vc, -h, y0, -h, h, y0, -h, h, y0, h, -h, y0, h, panel, full);
        });

        // Lines and colours are computed once and drawn on all four faces.
        String[] lines = boardLines(s);
        int c1 = lineColor(s, 0, t);
        // The middle line turns white on goal-flash blink frames and is amber otherwise.
        int c2 = goalFlash && blink ? 0xFFFFFFFF : 0xFFFFD54F;
        int c3 = lineColor(s, 2, t);
        for (int k = 0; k < 4; k++) {
            poseStack.pushPose();
            // Each turn brings a different face toward +z, where the offset below places the text
            // TEXT_OUT outside it.
            poseStack.mulPose(Axis.YP.rotationDegrees(k * 90));
            // The text sits just in front of each face of the board.
            poseStack.translate(0, 0, h + TEXT_OUT);
            // Small top line, large middle line, small bottom line; each one is capped at 0.81
            // wide on the 0.9-wide face.
            text(poseStack, collector, lines[0], y1 - 0.09f, 0.0062f, h * 1.8f, c1);
            text(poseStack, collector, lines[1], y0 + 0.24f, 0.0170f, h * 1.8f, c2);
            text(poseStack, collector, lines[2], y0 + 0.08f, 0.0055f, h * 1.8f, c3);
            poseStack.popPose();
        }
    }

    /**
     * Square corners in order around the panel; k % 4 lets callers pass k + 1 = 4.
     */
    private static float[] corner(int k, float h) {
        return switch (k % 4) {
            case 0 -> new float[]{-h, h};
            case 1 -> new float[]{h, h};
            case 2 -> new float[]{h, -h};
            default -> new float[]{-h, -h};
        };
    }

    private static String tr(String key, Object... args) {
        // Builds the key under the air_hockey prefix and resolves it to text at once.
        return Component.translatable("minigamesarcade.air_hockey." + key, args).getString();
    }

    /**
     * Hard cut to at most max characters, with no marker added.
     */
    private static String clip(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    private String[] boardLines(State s) {
        long t = s.timeMs;
        String names = clip(s.nameA, 10) + "  vs  " + clip(s.nameB, 10);
        return switch (s.phase) {
            // Covers phase 0 and any unknown phase. Every 3.5 seconds it alternates between the
            // attract screen and the leaderboard, and an empty leaderboard keeps the attract
            // screen.
            default -> {
                int page = (int) ((t / 3500) % 2);
                if (page == 1 && !s.top.isEmpty()) {
                    ScoreEntry e = s.top.get(0);
                    // The third line shows the runner-up when there is one, or a label otherwise.
                    String rest = s.top.size() > 1
                            ? "2. " + clip(s.top.get(1).name(), 10) + " " + s.top.get(1).score()
                            : tr("board_wins_label");
                    yield new String[]{tr("board_top"), clip(e.name(), 10) + " " + e.score(), rest};
                }
                yield new String[]{tr("board_title"), tr("board_insert", ArcadeEconomy.AIRHOCKEY_COST),
                        tr("cpu", tr("difficulty." + s.difficulty))};
            }
            case 1 -> {
                // Prefers name A and uses name B when A is empty.
                String who = s.nameA.isEmpty() ? s.nameB : s.nameA;
                // Whole seconds left, rounded up and clamped at 0; 39.5 ticks gives ceil(1.975) =
                // 2.
                yield new String[]{tr("board_waiting"),
                        String.valueOf(Math.max(0, (int) Math.ceil(s.ticksLeft / 20))),
                        clip(who, 12) + "  -  " + tr("cpu", tr("difficulty." + s.difficulty))};
            }
            case 2 -> {
                // Never shows below 1; after the end, e.g. -3 ticks, ceil gives 0 and the max
                // lifts it to 1.
                int n = Math.max(1, (int) Math.ceil(s.ticksLeft / 20));
                yield new String[]{names, String.valueOf(n), tr("board_first_to", ArcadeEconomy.AIRHOCKEY_WIN_SCORE)};
            }
            case 3, 4 -> {
                String status = s.phase == 4 ? tr("board_goal")
                        : s.suddenDeath ? tr("board_sudden") : tr("board_first_to", ArcadeEconomy.AIRHOCKEY_WIN_SCORE);
                yield new String[]{names, s.scoreA + " : " + s.scoreB, status};
            }
            case 5 -> {
                String winner = s.winner == 0 ? s.nameA : s.nameB;
                // The shutout line needs one side at zero and the other at the win score at least;
                // any other result shows the names.
                boolean shutout = s.scoreA == 0 || s.scoreB == 0;
                // A shutout win gets its own line instead of the names.
                yield new String[]{tr("board_wins", clip(winner, 12)), s.scoreA + " : " + s.scoreB,
                        shutout && Math.max(s.scoreA, s.scoreB) >= ArcadeEconomy.AIRHOCKEY_WIN_SCORE
                                ? tr("board_shutout") : names};
            }
        };
    }

    private int lineColor(State s, int line, long t) {
        if (s.phase == 0) {
            return line == 0 ? ArcadeFrame.rainbow(t, 0) : 0xFFE0E0F0;
        }
        if (s.phase == 4 && line == 2) {
            return s.goalSide == 0 ? RED : BLUE;
        }
        if (s.phase == 5 && line == 0) {
            return s.winner == 0 ? RED : BLUE;
        }
        if (s.suddenDeath && line == 2) {
            // Sudden death gives the bottom line a colour cycle offset from the attract rainbow.
            return ArcadeFrame.rainbow(t, 0.3f);
        }
        return line == 0 ? 0xFFE0E0F0 : 0xFF3EF0FF;
    }

    private void text(PoseStack poseStack, SubmitNodeCollector collector, String s, float y, float scale, float maxW, int color) {
        // Empty lines are skipped entirely.
        if (s.isEmpty()) return;
        // At least 1 so the fit division below cannot divide by zero.
        int width = Math.max(1, font.width(s));
        // Shrinks to fit maxW: a 200-pixel line at scale 0.017 would be 3.4 wide, so sc becomes
        // 0.81 / 200 = 0.00405.
        float sc = Math.min(scale, maxW / width);
        poseStack.pushPose();
        poseStack.translate(0, y, 0);
        // Negative y flips the font's downward y axis so text reads upright in the world.
        poseStack.scale(sc, -sc, sc);
        FormattedCharSequence seq = Component.literal(s).getVisualOrderText();
        // Outlined in a darker shade of the text colour.
        collector.submitText(poseStack, -width / 2f, -4f, seq, false, Font.DisplayMode.POLYGON_OFFSET,
                0xF000F0, color, 0, NeonSignRenderer.scaleRgb(color, 0.3f));
        poseStack.popPose();
    }
}
