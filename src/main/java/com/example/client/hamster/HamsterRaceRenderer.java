/*
 * Draws a race block entity in two stages: extractRenderState copies the block entity's phase,
 * stake, seed, light, clock and per-lane data into a State, and submit draws everything from that
 * State alone. In submit, progress, rank, position and hop height are worked out per lane from the
 * seed and the race clock through HamsterRace, then two custom-geometry batches are sent (gates
 * and hamsters, then lights, bars, confetti and the winner ring), followed by rank labels and
 * scoreboard text. The box and quad helpers build colored boxes in pixel units, and text places
 * scaled world-space text. All drawing happens inside one push/pop of the pose, rotated to the
 * block's facing.
 */
package com.example.client.hamster;

import com.example.hamster.HamsterLook;
import com.example.hamster.HamsterRace;
import com.example.hamster.HamsterRaceBlock;
import com.example.hamster.HamsterRaceBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws the hamster race: four lanes of running hamsters with their starting gates, start
 * lights, bulb strips, the scoreboard and confetti. Every frame is derived from the synced
 * {@link HamsterRaceBlockEntity} state and the race seed.
 */
public class HamsterRaceRenderer implements BlockEntityRenderer<HamsterRaceBlockEntity, HamsterRaceRenderer.State> {

    /** Race-local units are pixels (16 px = the block's unit). */
    private static final float TRACK_Y = 10f;
    /**
     * Hamsters run toward smaller x: progress 0 puts a hamster at START_X and progress 1 at 60.5 -
     * 56.3 = 4.2, which equals END_X.
     */
    private static final float START_X = 60.5f;
    private static final float END_X = 4.2f;
    /**
     * The gate boxes are drawn from 56.88 to 57.12, centred on this x.
     */
    private static final float GATE_X = 57f;
    private static final float LENGTH = 64f;
    /**
     * X positions of the hurdles, in pixels; a hop bump applies within HOP_REACH on either side of
     * each one.
     */
    private static final float[] HURDLES = {44f, 20f};
    /**
     * Half-width of a hop: at x = 46 over the hurdle at 44, d = 2 / 3.4 ≈ 0.59 and the lift is 2 *
     * (1 - 0.35) ≈ 1.31 px.
     */
    private static final float HOP_REACH = 3.4f;
    /**
     * Lane centres on z, indexed by lane; this and LANE_COLORS need at least HamsterRace.LANES
     * entries, since every lane loop indexes them.
     */
    private static final float[] LANE_Z = {2.5f, 5.95f, 9.4f, 12.85f};
    private static final int[] LANE_COLORS = {0xFFFF5A6A, 0xFF4AA8FF, 0xFFFFE04A, 0xFF5CE07A};
    /**
     * Scale handed to HamsterDraw.Placement for every hamster.
     */
    private static final float SIZE = 0.04875f;
    /**
     * Z plane of the scoreboard text, the board-side bulb strip and the rear beacon.
     */
    private static final float BOARD_Z = 14.74f;
    /**
     * With a step of 2.1034484, the 30 bulbs span x = 1.5 to 1.5 + 29 * 2.1034484 = 62.5.
     */
    private static final int BULBS = 30;
    /**
     * Even-numbered pieces start on the front side and odd-numbered pieces start on the board
     * side.
     */
    private static final int CONFETTI = 70;
    private static final int[] CONFETTI_COLORS =
            {0xFFFF5A6A, 0xFF4AA8FF, 0xFFFFE04A, 0xFF5CE07A, 0xFFFF7EB8, 0xFFFFFFFF};
    /**
     * Colors cycled by the idle-phase bulb pattern in bulb.
     */
    private static final int[] ATTRACT = {0xFFFF7EB8, 0xFF3EF0FF, 0xFFFFE04A};

    /**
     * Used by text both to measure width and, through the collector, to draw.
     */
    private final Font font;

    /**
     * Snapshot that submit reads instead of the block entity; the lane arrays are sized by
     * HamsterRace.LANES and refilled each extract.
     */
    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        /**
         * Used until a level is present; it is the same packed value submit uses for glow and for
         * all text.
         */
        int light = 15728880;
        /**
         * Game time modulo 24000 plus the partial tick, driving blink, bob and fidget animations.
         */
        float time;
        int phase;
        int stake;
        /**
         * Ticks since the current phase began, never negative.
         */
        float t;
        /**
         * Feeds HamsterRace.progress, pace, finishTick and raceTicks, so every client computes the
         * same race from it.
         */
        long seed;
        final boolean[] used = new boolean[HamsterRace.LANES];
        final String[] name = new String[HamsterRace.LANES];
        final String[] backer = new String[HamsterRace.LANES];
        final HamsterLook[] look = new HamsterLook[HamsterRace.LANES];
        /**
         * Finishing place per lane; 0 marks the winner wherever submit checks for one.
         */
        final int[] place = new int[HamsterRace.LANES];
        final int[] wins = new int[HamsterRace.LANES];
    }

    public HamsterRaceRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.font();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    /**
     * Distance in blocks handed to the renderer framework.
     */
    public int getViewDistance() {
        return 40;
    }

    public boolean shouldRenderOffScreen() {
        // The track reaches well beyond its own block, so culling on the block's own AABB
        // would drop it while parts of it are still visible.
        return true;
    }

    @Override
    public void extractRenderState(HamsterRaceBlockEntity be, State state, float partialTick,
                                   Vec3 cam, ModelFeatureRenderer.@Nullable CrumblingOverlay secondary) {
        // The base fields of the render state are filled first, then the race-specific fields
        // below.
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cam, secondary);
        // Falls back to NORTH when the block state has no FACING property.
        state.facing = be.getBlockState().hasProperty(HamsterRaceBlock.FACING)
                ? be.getBlockState().getValue(HamsterRaceBlock.FACING) : Direction.NORTH;
        state.phase = be.phase();
        state.stake = be.stake();
        state.seed = be.seed();
        Level level = be.getLevel();
        // Without a level, light, time and t keep the values the state already held.
        if (level != null) {
            // Light is taken from the block above and combined by LightCoordsUtil.max with
            // pack(10, 0), so dark spots do not black out the track.
            state.light = LightCoordsUtil.max(
                    LightCoordsUtil.getLightCoords(level, be.getBlockPos().above()),
                    LightCoordsUtil.pack(10, 0));
            // Taking the time modulo 24000 keeps the float small enough that partialTick still
            // adds fractional precision.
            state.time = (level.getGameTime() % 24000L) + partialTick;
            // Ticks since the current phase began.
            state.t = Math.max(0f, level.getGameTime() - be.phaseStart() + partialTick);
        }
        // Copies each lane; a lane counts as used when it is not empty.
        for (int i = 0; i < HamsterRace.LANES; i++) {
            HamsterRaceBlockEntity.Lane lane = be.lane(i);
            state.used[i] = !lane.empty();
            state.name[i] = lane.name;
            state.backer[i] = lane.backer;
            // The look is stored packed on the block entity and unpacked here once per frame.
            state.look[i] = HamsterLook.unpack(lane.look);
            state.place[i] = lane.place;
            state.wins[i] = lane.wins;
        }
    }

    /**
     * Turns the snapshot into geometry and text; every position below is in pixels and is divided
     * by 16 only when drawn.
     */
    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camState) {
        // Yaw per facing; NORTH and anything else use 0.
        float yaw = switch (s.facing) {
            case EAST -> 270f;
            case SOUTH -> 180f;
            case WEST -> 90f;
            default -> 0f;
        };
        pose.pushPose();
        // The rotation happens between two translations so that it turns about the block's centre
        // column, not about its corner.
        pose.translate(0.5f, 0f, 0.5f);
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.translate(-0.5f, 0f, -0.5f);

        int light = s.light;
        // Fixed light for lamps, bars and confetti, so they do not dim with the surroundings.
        int glow = 15728880;
        boolean racing = s.phase == HamsterRace.PHASE_RACING;
        boolean finished = s.phase == HamsterRace.PHASE_RESULT;
        // Race clock: negative during the countdown, reaching 0 at the start, and 0 outside the
        // racing phase.
        float raceT = racing ? s.t - HamsterRace.COUNTDOWN_TICKS : 0f;
        boolean running = racing && raceT > 0;
        // Gate height: closed until the start, then drops within three ticks.
        float gateH = switch (s.phase) {
            case HamsterRace.PHASE_IDLE, HamsterRace.PHASE_LOBBY -> 2.2f;
            // Example: at raceT = 1.5 the gate is 2.2 * 0.5 = 1.1 px tall; from about raceT 2.84
            // on, the floor of 0.12 holds.
            case HamsterRace.PHASE_RACING -> raceT < 0f ? 2.2f : Math.max(0.12f, 2.2f * (1f - raceT / 3f));
            default -> 0.12f;
        };
        // HamsterRace.finishTick(seed, 0) is used as the winner's crossing time on the race clock.
        int winnerFinish = HamsterRace.finishTick(s.seed, 0);
        // Ticks since the winner crossed; in the result phase the race clock is taken as raceTicks
        // + 6 + t, so confetti continues rather than restarting, and -1 before any crossing means
        // no confetti.
        float flightT = finished ? s.t + HamsterRace.raceTicks(s.seed) + 6f - winnerFinish
                : running ? raceT - winnerFinish : -1f;

        // Finished lanes all read 1, lanes before the start read 0, and running lanes ask
        // HamsterRace.progress for a value.
        float[] prog = new float[HamsterRace.LANES];
        int[] rank = new int[HamsterRace.LANES];
        int leaderUsed = -1;
        for (int i = 0; i < HamsterRace.LANES; i++) {
            prog[i] = finished ? 1f : running ? HamsterRace.progress(s.seed, i, s.place[i], raceT) : 0f;
            // The leader is the used lane with the highest progress; ties keep the lower index
            // because the test is strict, and with no used lane it stays -1.
            if (s.used[i] && (leaderUsed < 0 || prog[i] > prog[leaderUsed])) {
                leaderUsed = i;
            }
        }
        // Once both lanes have finished, rank by placement instead of progress.
        for (int i = 0; i < HamsterRace.LANES; i++) {
            // Rank is 1 plus the number of other used lanes ahead. Example: progress {1, 1, 0.8}
            // with places {1, 0, 2} gives ranks 2, 1, 3. Equal unfinished progress gives equal
            // ranks.
            rank[i] = 1;
            for (int j = 0; j < HamsterRace.LANES; j++) {
                boolean ahead = prog[j] >= 1f && prog[i] >= 1f
                        ? s.place[j] < s.place[i] : prog[j] > prog[i];
                if (j != i && s.used[j] && ahead) {
                    rank[i]++;
                }
            }
        }
        float[] hx = new float[HamsterRace.LANES];
        float[] hy = new float[HamsterRace.LANES];
        for (int i = 0; i < HamsterRace.LANES; i++) {
            // 56.3 maps progress 0..1 onto x 60.5..4.2.
            hx[i] = START_X - 56.3f * prog[i];
            // Only the winner in the result phase bobs, by up to 1.1 px.
            hy[i] = TRACK_Y
                    + (finished && s.place[i] == 0 ? 1.1f * Math.abs((float) Math.sin(s.time * 0.45f)) : 0f);
            // Hops: a parabolic bump over each hurdle.
            for (float h : HURDLES) {
                // d is the distance to the hurdle in units of HOP_REACH; the bump peaks at 2 px
                // over the hurdle, and bumps from different hurdles add.
                float d = (hx[i] - h) / HOP_REACH;
                if (Math.abs(d) < 1f) {
                    hy[i] += 2f * (1f - d * d);
                }
            }
        }

        // ===== 1. GATES + HAMSTERS =====
        collector.submitCustomGeometry(pose, RenderTypes.entitySolid(HamsterDraw.WHITE), (m, b) -> {
            // A gate is drawn for every lane, used or not; each gate is 2.8 px wide across its
            // lane.
            for (int i = 0; i < HamsterRace.LANES; i++) {
                // Starting gate across the lane.
                box(m, b, light, 56.88f, TRACK_Y, LANE_Z[i] - 1.4f, 57.12f, TRACK_Y + gateH,
                        LANE_Z[i] + 1.4f, LANE_COLORS[i]);
                if (!s.used[i]) {
                    continue;
                }
                // A hamster counts as running only until its own progress reaches 1.
                boolean run = running && prog[i] < 1f;
                // The animation phase follows distance covered rather than time, so stride matches
                // speed; adding i puts the lanes out of step.
                float phase = prog[i] * 165f + i;
                // Tilt while jumping; the sign flips once the hurdle is passed.
                boolean airborne = hy[i] > TRACK_Y + 0.3f && !finished;
                // X falls as hamsters advance, so hx above the hurdle means the hurdle is still
                // ahead and the tilt is +0.3.
                float hurdle = hx[i] > nearestHurdle(hx[i]) ? 0.3f : -0.3f;
                // The tilt is zero directly over the hurdle and full at 1.5 px away; for example,
                // 0.75 px away gives 0.3 * 0.5 = 0.15.
                float airPitch = airborne
                        ? hurdle * Math.min(1f, Math.abs(hx[i] - nearestHurdle(hx[i])) / 1.5f) : 0f;
                // Order of precedence: hop tilt, then stride sway, then a gentle fidget during the
                // countdown, otherwise level.
                float pitch = airborne ? airPitch
                        : run ? 0.17f * (float) Math.sin(phase)
                        : racing && !running ? 0.05f * (float) Math.sin(s.time * 1.3f + i * 2f) : 0f;
                HamsterDraw.Placement p = new HamsterDraw.Placement(hx[i] / 16f, hy[i] / 16f,
                        LANE_Z[i] / 16f, 0f, -1f, SIZE, pitch);
                float legs = run ? 1f : 0f;
                HamsterDraw.draw(m, b, light, p, s.look[i], s.wins[i], phase, legs, s.time);
                // Dust is only drawn while the hamster is on the ground.
                if (run && !airborne) {
                    // Three dust puffs behind the runner.
                    for (int d = 0; d < 3; d++) {
                        // dt cycles 0..1, and the three puffs are a third apart; each drifts back
                        // (+x) and up and shrinks to nothing as dt reaches 1.
                        float dt = (phase * 0.11f + d / 3f) % 1f;
                        float dx = hx[i] + 2.2f + dt * 2.4f;
                        float dy = TRACK_Y + 0.15f + dt * 1f;
                        float sd = 0.3f * (1f - dt);
                        // Puffs sit at -0.5, 0 and +0.5 px across the lane.
                        float dz = LANE_Z[i] + (d - 1) * 0.5f;
                        box(m, b, light, dx - sd, dy - sd, dz - sd, dx + sd, dy + sd, dz + sd,
                                0xFFEAD6A6);
                    }
                }
            }
        });

        // ===== 2. BOARD: start lights, strips, beacons, speed bars, confetti, winner ring =====
        collector.submitCustomGeometry(pose, RenderTypes.entitySolid(HamsterDraw.WHITE), (m, b) -> {
            // Start lights above the gate: red one by one in the countdown, then green.
            for (int light3 = 0; light3 < 3; light3++) {
                // Unlit color, used whenever none of the cases below applies.
                int color = 0xFF3A1418;
                if (racing && raceT < 0f) {
                    // One more lamp every 10 ticks: at t = 15, lamps 0 and 1 are red, and lamp 0
                    // lights at once.
                    color = light3 <= (int) (s.t / 10f) ? 0xFFFF2A3A : color;
                } else if (running && raceT < 25f) {
                    // All three lamps are green for the first 25 ticks after the start.
                    color = 0xFF4AFF6A;
                } else if (s.phase == HamsterRace.PHASE_LOBBY && light3 == 0 && (int) (s.time / 5f) % 2 == 0) {
                    // In the lobby only the first lamp blinks amber, switching every 5 ticks.
                    color = 0xFFFFB030;
                }
                // Lamps sit at x 58, 57 and 56, just past the gate.
                float bx = 58f - light3;
                box(m, b, glow, bx - 0.36f, 13.68f, 0.17f, bx + 0.36f, 14.42f, 0.3f, color);
            }
            // Bulb strips along the track and above the board.
            for (int i = 0; i < BULBS; i++) {
                // Each bulb index shares one color across the track strip and the board strip.
                int color = bulb(s, i, raceT, running);
                float x = 1.5f + i * 2.1034484f;
                box(m, b, glow, x - 0.22f, 10.7f, 0.18f, x + 0.22f, 10.98f, 0.62f, color);
                box(m, b, glow, x - 0.22f, 18.9f, BOARD_Z + 0.31f, x + 0.22f, 19.18f, BOARD_Z + 0.76f, color);
            }
            // Both beacons flash for 90 ticks after the winner crosses.
            boolean winB = flightT >= 0f && flightT < 90f;
            int beacon = winB ? ((int) (s.time / 2f) % 2 == 0 ? 0xFFFFE04A : 0xFFFFFFFF)
                    : racing ? 0xFFFFA020 : 0xFF4A3A14;
            box(m, b, glow, 5.5f, 13.9f, 0.72f, 6.3f, 14.5f, 1.38f, beacon);
            box(m, b, glow, 5.5f, 13.9f, BOARD_Z - 0.54f, 6.3f, 14.5f, BOARD_Z + 0.04f, beacon);
            // Speed bars: each hamster's progress as a filling bar, with speed streaks
            // behind it while its pace is high.
            if (racing || finished) {
                for (int i = 0; i < HamsterRace.LANES; i++) {
                    if (!s.used[i]) {
                        continue;
                    }
                    // Sits 0.92 px below the matching roster line, which starts at 11.3 + i *
                    // 1.75.
                    float y = 11.3f + i * 1.75f - 0.92f;
                    box(m, b, glow, 2.4f, y, 14.77f, 29.6f, y + 0.18f, 14.8f, 0xFF2A2638);
                    // 27.2 is the width of the background bar (29.6 - 2.4); the fill grows
                    // leftward, so progress 0.5 fills 13.6 px.
                    float fill = 27.2f * prog[i];
                    if (fill > 0.05f) {
                        box(m, b, glow, 29.6f - fill, y, 14.75f, 29.6f, y + 0.18f, 14.77f, LANE_COLORS[i]);
                    }
                    // A finished or non-running lane reports 1, which stays under the 1.3 streak
                    // threshold.
                    float velocity = running && prog[i] < 1f
                            ? HamsterRace.pace(s.seed, i, s.place[i], raceT) : 1f;
                    if (velocity > 1.3f && hy[i] < TRACK_Y + 0.3f) {
                        // Example: pace 1.5 gives (0.2 * 9) + 1.5 = 3.3 px; the 7 px cap is
                        // reached at a pace of about 1.91.
                        float tail = Math.min(7f, (velocity - 1.3f) * 9f + 1.5f);
                        for (int d = 0; d < 3; d++) {
                            float dz = LANE_Z[i] + (d - 1) * 0.75f;
                            float dx = hx[i] + 2.9f + (d % 2) * 0.6f;
                            // Each higher streak is 20% shorter than the one below.
                            box(m, b, glow, dx, 10.9f + d * 0.45f, dz - 0.06f, dx + tail * (1f - d * 0.2f),
                                    11f + d * 0.45f, dz + 0.06f, LANE_COLORS[i]);
                        }
                    }
                }
            }
            // Confetti: starts once the winner crosses the line, thrown from both sides in a
            // ballistic arc and resting where it lands.
            if (flightT >= 0f) {
                for (int i = 0; i < CONFETTI; i++) {
                    boolean front = i % 2 == 0;
                    // hash lies in [0, 1), so vx ranges from -0.225 to 0.675 and the throw leans
                    // toward +x.
                    float vx = (hash(i, 1) - 0.25f) * 0.9f;
                    float vy = 0.22f + hash(i, 2) * 0.32f;
                    // Front pieces move toward +z and board-side pieces toward -z, both into the
                    // track.
                    float vz = (front ? 1f : -1f) * (0.05f + hash(i, 3) * 0.3f);
                    float g = 0.022f;
                    // Solves 14.2 + vy t - g t² / 2 = 10.1 for t, the time to fall 4.1 px below
                    // launch; with vy = 0.22 this gives (0.22 + 0.478) / 0.022 ≈ 31.7 ticks.
                    float landT = (vy + (float) Math.sqrt(vy * vy + 2f * g * 4.1f)) / g;
                    // Capping the time at landT freezes each piece where it lands instead of
                    // letting it fall through.
                    float tt = Math.min(flightT, landT);
                    // The clamps keep pieces over the track footprint along x and between the two
                    // sides along z.
                    float x = Math.max(1.2f, Math.min(62.8f, 5.9f + vx * tt));
                    float y = 14.2f + vy * tt - 0.5f * g * tt * tt;
                    float z = Math.max(1.1f, Math.min(BOARD_Z - 0.24f, (front ? 1.05f : BOARD_Z - 0.24f) + vz * tt));
                    float sd = 0.14f;
                    box(m, b, glow, x - sd, y, z - sd, x + sd, y + sd * 0.5f, z + sd,
                            CONFETTI_COLORS[i % CONFETTI_COLORS.length]);
                }
            }
            // Pulsing ring around the winner.
            if (finished) {
                for (int i = 0; i < HamsterRace.LANES; i++) {
                    if (s.used[i] && s.place[i] == 0) {
                        // The radius pulses between 2.25 and 2.75 px.
                        float r = 2.5f + 0.25f * (float) Math.sin(s.time * 0.3f);
                        float cx = hx[i];
                        float cz = LANE_Z[i];
                        float y0 = 10.03f;
                        float y1 = 10.1f;
                        // Four 0.2 px strips make a square frame just above the track surface at y
                        // = 10.
                        box(m, b, glow, cx - r, y0, cz - r, cx + r, y1, cz - r + 0.2f, 0xFFFFD84A);
                        box(m, b, glow, cx - r, y0, cz + r - 0.2f, cx + r, y1, cz + r, 0xFFFFD84A);
                        box(m, b, glow, cx - r, y0, cz - r + 0.2f, cx - r + 0.2f, y1, cz + r - 0.2f, 0xFFFFD84A);
                        box(m, b, glow, cx + r - 0.2f, y0, cz - r + 0.2f, cx + r, y1, cz + r - 0.2f, 0xFFFFD84A);
                    }
                }
            }
        });

        // ===== 3. RANK LABELS ABOVE THE HAMSTERS =====
        if (running || finished) {
            // Labels float 5.3 px above each hamster, with the leader in gold.
            for (int i = 0; i < HamsterRace.LANES; i++) {
                if (s.used[i]) {
                    text(pose, collector, String.valueOf(rank[i]), hx[i], hy[i] + 5.3f,
                            LANE_Z[i], 2f, 0.2f, rank[i] == 1 ? 0xFFFFE04A : 0xFFFFFFFF);
                }
            }
        }

        // ===== 4. SCOREBOARD TEXT =====
        String title;
        String line2 = "";
        int titleColor = 0xFFFFE04A;
        switch (s.phase) {
            case HamsterRace.PHASE_LOBBY -> {
                // Whole seconds left, rounded up and never below 1: 21 ticks remaining shows 2.
                int left = Math.max(1, (int) Math.ceil((HamsterRace.LOBBY_TICKS - s.t) / 20f));
                title = Component.translatable("minigamesarcade.hamster_race.board.gates", left)
                        .getString();
                line2 = Component.translatable("minigamesarcade.hamster_race.board.stake",
                        s.stake).getString();
            }
            case HamsterRace.PHASE_RACING -> {
                if (raceT < 0f) {
                    // 10 ticks per count: raceT = -25 gives ceil(2.5) = 3.
                    title = String.valueOf(Math.max(1, (int) Math.ceil(-raceT / 10f)));
                    titleColor = 0xFFFF6A7A;
                } else if (raceT < 14f) {
                    title = Component.translatable("minigamesarcade.hamster_race.board.go")
                            .getString();
                    titleColor = 0xFF5CFF7A;
                } else {
                    title = Component.translatable("minigamesarcade.hamster_race.board.leader")
                            .getString();
                    line2 = leaderUsed < 0 ? "" : s.name[leaderUsed];
                    titleColor = 0xFFE6ECFF;
                }
            }
            case HamsterRace.PHASE_RESULT -> {
                title = Component.translatable("minigamesarcade.hamster_race.board.winner")
                        .getString();
                // Takes the name of the last used lane with place 0.
                for (int i = 0; i < HamsterRace.LANES; i++) {
                    if (s.used[i] && s.place[i] == 0) {
                        line2 = s.name[i];
                    }
                }
                // The title alternates between gold and white every 4 ticks.
                titleColor = ((int) (s.time / 4f) % 2 == 0) ? 0xFFFFE04A : 0xFFFFFFFF;
            }
            default -> {
                title = Component.translatable("minigamesarcade.hamster_race.board.title").getString();
                line2 = Component.translatable("minigamesarcade.hamster_race.board.stake",
                        s.stake).getString();
            }
        }
        // Countdown numbers and GO are drawn at twice the size, and the second line is hidden.
        boolean big = racing && raceT < 14f;
        // Each count starts at 1.25x and eases back to 1x over 4 ticks: t % 10 = 2 gives 1.125.
        float textPulse = racing && raceT < 0f ? 1f + 0.25f * Math.max(0f, 1f - (s.t % 10f) / 4f) : 1f;
        text(pose, collector, title, 48f, big ? 15.4f : 16.3f, BOARD_Z,
                28f, (big ? 0.6f : 0.3f) * textPulse, titleColor);
        if (!big) {
            // While racing, the leader's name takes the leader's lane color.
            text(pose, collector, line2, 48f, 13.2f, BOARD_Z, 28f, 0.3f,
                    finished ? 0xFFFFFFFF : leaderUsed >= 0 && racing
                            ? LANE_COLORS[leaderUsed] : 0xFFFFFFFF);
        }
        // Lane roster on the board: name, backer and, once running, the rank.
        for (int i = 0; i < HamsterRace.LANES; i++) {
            if (!s.used[i]) {
                continue;
            }
            // The backer is appended in parentheses only when it is not empty.
            String entry = s.backer[i].isEmpty() ? s.name[i] : s.name[i] + " (" + s.backer[i] + ")";
            if (running || finished) {
                entry = rank[i] + ". " + entry;
            }
            // The same row spacing as the speed bars, so each name sits just above its bar.
            float y = 11.3f + i * 1.75f;
            text(pose, collector, entry, 16f, y, BOARD_Z, 27f, 0.17f, LANE_COLORS[i]);
        }
        // Matches the push at the top, so later renderers get the pose back unchanged.
        pose.popPose();
    }

    /** Color of bulb {@code i} in the light strips for the current phase. */
    private static int bulb(State s, int i, float raceT, boolean running) {
        // Every pattern is a function of bulb index and time only, so both strips move in step.
        return switch (s.phase) {
            // Every third bulb is lit amber, and the pattern steps one bulb every 2 ticks.
            case HamsterRace.PHASE_LOBBY -> Math.floorMod(i + (int) (s.time / 2f), 3) == 0
                    ? 0xFFFFC040 : 0xFF3A2A18;
            case HamsterRace.PHASE_RACING -> {
                if (!running) {
                    // During the countdown all bulbs blink together, toggling every 5 ticks.
                    yield (int) (s.t / 5f) % 2 == 0 ? 0xFFFF3040 : 0xFF5A1018;
                }
                // A chase with period 4 (white, green, dark, dark) that advances every 1.5 ticks.
                int m = Math.floorMod(i + (int) (s.time / 1.5f), 4);
                yield m == 0 ? 0xFFFFFFFF : m == 1 ? 0xFF5CFF7A : 0xFF3A2A18;
            }
            case HamsterRace.PHASE_RESULT -> Math.floorMod(i + (int) (s.time / 3f), 2) == 0
                    ? 0xFFFFE04A : 0xFFFFFFFF;
            default -> {
                // Every fourth bulb is lit; the pattern shifts every 6 ticks, and the ATTRACT
                // color advances every 4 shifts (24 ticks).
                int group = (int) (s.time / 6f);
                yield Math.floorMod(i + group, 4) == 0
                        ? ATTRACT[Math.floorMod(i + group / 4, ATTRACT.length)] : 0xFF3A2A18;
            }
        };
    }

    /**
     * Equal distances keep the earlier entry because the test is strict: x = 32 returns 44.
     */
    private static float nearestHurdle(float x) {
        float best = HURDLES[0];
        for (float h : HURDLES) {
            if (Math.abs(x - h) < Math.abs(x - best)) {
                best = h;
            }
        }
        return best;
    }

    /**
     * Fractional part of a scaled sine, giving a value in [0, 1) that depends only on i and salt,
     * so each confetti piece follows the same path every frame.
     */
    private static float hash(int i, int salt) {
        double v = Math.sin(i * 127.1 + salt * 311.7) * 43758.5453;
        return (float) (v - Math.floor(v));
    }

    /** Axis-aligned colored box in pixel units; the Z-facing sides are dimmed. */
    private static void box(PoseStack.Pose pose, VertexConsumer b, int light,
                            float x0, float y0, float z0, float x1, float y1, float z1, int argb) {
        // Converts pixels to block units, the unit the pose works in.
        float u0 = x0 / 16f, v0 = y0 / 16f, w0 = z0 / 16f;
        float u1 = x1 / 16f, v1 = y1 / 16f, w1 = z1 / 16f;
        // Only the ±Z faces use the 80% shade, which gives the boxes some depth under flat light.
        int dim = scaleRgb(argb, 0.8f);
        // Top, -Z, +Z, -X, +X; there is no bottom face.
        quad(pose, b, light, argb, 0f, 1f, 0f, u0, v1, w0, u0, v1, w1, u1, v1, w1, u1, v1, w0);
        quad(pose, b, light, dim, 0f, 0f, -1f, u0, v0, w0, u0, v1, w0, u1, v1, w0, u1, v0, w0);
        quad(pose, b, light, dim, 0f, 0f, 1f, u0, v0, w1, u1, v0, w1, u1, v1, w1, u0, v1, w1);
        quad(pose, b, light, argb, -1f, 0f, 0f, u0, v0, w0, u0, v0, w1, u0, v1, w1, u0, v1, w0);
        quad(pose, b, light, argb, 1f, 0f, 0f, u1, v0, w0, u1, v1, w0, u1, v1, w1, u1, v0, w1);
    }

    /**
     * Scales each color channel by k and forces full alpha: with k = 0.8 a channel of 255 becomes
     * 204.
     */
    private static int scaleRgb(int argb, float k) {
        int rr = (int) (((argb >> 16) & 255) * k);
        int gg = (int) (((argb >> 8) & 255) * k);
        int bb = (int) ((argb & 255) * k);
        return 0xFF000000 | (rr << 16) | (gg << 8) | bb;
    }

    /**
     * Emits one four-vertex face with fixed corner UVs, so the full texture is mapped across the
     * face.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer b, int light, int color,
                             float nx, float ny, float nz,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3) {
        // Flip the winding when it disagrees with the given normal.
        float ux = x1 - x0, uy = y1 - y0, uz = z1 - z0;
        float vx = x2 - x0, vy = y2 - y0, vz = z2 - z0;
        float cx = uy * vz - uz * vy, cy = uz * vx - ux * vz, cz = ux * vy - uy * vx;
        int ov = OverlayTexture.NO_OVERLAY;
        // The cross product of edges 0→1 and 0→2 is compared with the normal; when they agree, or
        // the face has zero area, the vertices go out in the given order, otherwise in reverse, so
        // the front side always faces along the normal.
        if (cx * nx + cy * ny + cz * nz >= 0f) {
            b.addVertex(pose, x0, y0, z0).setColor(color).setUv(0f, 0f).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            b.addVertex(pose, x1, y1, z1).setColor(color).setUv(0f, 1f).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            b.addVertex(pose, x2, y2, z2).setColor(color).setUv(1f, 1f).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            b.addVertex(pose, x3, y3, z3).setColor(color).setUv(1f, 0f).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
        } else {
            b.addVertex(pose, x3, y3, z3).setColor(color).setUv(1f, 0f).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            b.addVertex(pose, x2, y2, z2).setColor(color).setUv(1f, 1f).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            b.addVertex(pose, x1, y1, z1).setColor(color).setUv(0f, 1f).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            b.addVertex(pose, x0, y0, z0).setColor(color).setUv(0f, 0f).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
        }
    }

    /** World-space text centered on the given pixel position, fit to maxWidth, full-bright. */
    private void text(PoseStack pose, SubmitNodeCollector collector, String s, float wx, float wy,
                      float wz, float maxWidth, float maxScale, int color) {
        // Null or empty text draws nothing, which covers an empty line2 and missing names.
        if (s == null || s.isEmpty()) {
            return;
        }
        // A floor of 1 keeps the division below from dividing by zero.
        int width = Math.max(1, font.width(s));
        // Uses the smaller of maxScale and the scale that fits maxWidth, divided by 16 for pixel
        // units: a width of 100 with maxWidth 28 gives 0.28 rather than 0.3.
        float scale = Math.min(maxScale, maxWidth / width) / 16f;
        pose.pushPose();
        pose.translate(wx / 16f, wy / 16f, wz / 16f);
        pose.mulPose(Axis.YP.rotationDegrees(180f));
        // Font y grows downward, so the negative y scale turns the glyphs upright.
        pose.scale(scale, -scale, scale);
        FormattedCharSequence text = Component.literal(s).getVisualOrderText();
        // Shifting x by half the width centres the text; the -4 raises it by roughly half a line.
        collector.submitText(pose, -width / 2f, -4f, text, false, Font.DisplayMode.POLYGON_OFFSET,
                15728880, color, 0, scaleRgb(color, 0.3f));
        pose.popPose();
    }
}
