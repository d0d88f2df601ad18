/*
 * Renders the hamster cage block as a spinning wheel built from coloured quads, plus the hamster
 * figure when the cage is occupied. extractRenderState copies facing, occupancy, look, wins, light
 * and a per-cage clock from the block entity into State. submit then turns that clock into a wheel
 * angle and a running flag, rotates the pose to the block's facing and emits everything in one
 * custom-geometry batch. Wheel parts go through both so they show from either side. The hamster is
 * handed to HamsterDraw with a Placement derived from the wheel's own pixel coordinates.
 */
package com.example.client.hamster;

import com.example.hamster.HamsterCageBlock;
import com.example.hamster.HamsterCageBlockEntity;
import com.example.hamster.HamsterLook;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The hamster cage: a wheel of slats with rims and three spokes that turns
 * while the hamster inside runs, and the hamster itself when the cage is
 * occupied. Running and resting alternate over a fixed cycle.
 */
public class HamsterCageRenderer implements BlockEntityRenderer<HamsterCageBlockEntity, HamsterCageRenderer.State> {
    // Cage geometry, in pixels (16/block).
    private static final float CX = 10.2f, CY = 7.3f;
    /**
     * Slats stretch between the two wheel faces at Z0 and Z1, 3.4 px apart; the axle sits at (CX,
     * CY) and runs along z.
     */
    private static final float Z0 = 6.9f, Z1 = 10.3f;
    /**
     * With CY at 7.3, the wheel's lowest point is 7.3 - 4.3 = 3.0 px above the block floor.
     */
    private static final float RADIUS = 4.3f;
    /**
     * An even count keeps the alternating slat colours alternating across the seam between the
     * last slat and the first.
     */
    private static final int SLATS = 14;

    /** Length of one run/rest cycle, and the running part of it. */
    private static final float CYCLE = 260f, RUNNING = 170f;
    /** Radians of wheel spin per unit of running time. */
    private static final float SPIN = 0.42f;

    /**
     * Takes nothing from the context; the renderer keeps no state of its own between frames.
     */
    public HamsterCageRenderer(BlockEntityRendererProvider.Context context) {}

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(HamsterCageBlockEntity be, State s, float pt, Vec3 cam,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay co) {
        BlockEntityRenderer.super.extractRenderState(be, s, pt, cam, co);
        // Falls back to NORTH when the block state has no FACING property, so submit always gets a
        // direction.
        s.facing = be.getBlockState().hasProperty(HamsterCageBlock.FACING)
                ? be.getBlockState().getValue(HamsterCageBlock.FACING) : Direction.NORTH;
        s.occupied = be.occupied();
        s.look = be.look();
        s.wins = be.wins();
        if (be.getLevel() != null) {
            s.light = LightCoordsUtil.getLightCoords(be.getLevel(), be.getBlockPos());
            // The clock wraps with the day length and adds the partial tick for smooth motion
            // between ticks. It also adds a 0-399 offset from the position hash so neighbouring
            // cages run out of phase; floorMod keeps that offset non-negative for negative hashes.
            // Without a level, light and time keep whatever the state already holds.
            s.time = (be.getLevel().getGameTime() % 24000) + pt + Math.floorMod(be.getBlockPos().hashCode(), 400);
        }
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cam) {
        // Yaw that turns the cage to its facing; NORTH and any other value give 0.
        float facingYaw = switch (s.facing) {
            case EAST -> 270f; case SOUTH -> 180f; case WEST -> 90f; default -> 0f;
        };
        poseStack.pushPose();
        // Translate, rotate, translate back spins the model about the block's vertical centre line
        // rather than its corner.
        poseStack.translate(0.5f, 0f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(facingYaw));
        poseStack.translate(-0.5f, 0f, -0.5f);

        final int light = s.light;
        final float wrapped = s.time % CYCLE;
        // The hamster runs during the first part of each cycle and rests for the rest.
        final boolean runningNow = s.occupied && wrapped < RUNNING;
        // Total running time so far; the wheel only turns while the hamster runs.
        final float running = s.occupied ? (float) Math.floor(s.time / CYCLE) * RUNNING
                + Math.min(wrapped, RUNNING) : 0f;
        // Example: time 600 is 2 whole cycles (340) plus wrapped 80, so running is 420, spin about
        // 176.4 rad, and the hamster runs. Time 450 gives 170 plus min(190, 170) = 340 and it
        // rests, so the angle holds still. An empty cage gets spin 0.
        final float spin = running * SPIN;

        // Wheel parts and hamster share one entity-solid batch; the colour each part shows comes
        // from its vertices' setColor.
        collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(HamsterDraw.WHITE), (pose, vc) -> {
            final double step = 2 * Math.PI / SLATS;

            // Slats (tube segments) in alternating colours, plus a rim piece on each side.
            for (int i = 0; i < SLATS; i++) {
                // Each slat sits at its own angle plus the shared spin, with step = 2π/14 ≈ 0.449
                // rad between slats.
                final double ang = spin + i * step;
                final float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
                // Half the slat's width along the tangent: 4.3 × 0.449 × 0.36 ≈ 0.70 px, so a 1.4
                // px slat on roughly 1.93 px spacing leaves a gap between slats.
                final float half = (float) (RADIUS * step * 0.36);
                final int col = (i % 2 == 0) ? 0xFFFFC83A : 0xFFFFDC70;
                final float mx = CX + ca * RADIUS, my = CY + sa * RADIUS;
                // Normal (ca, sa, 0) points radially out from the axle; the corners sit ±half
                // along the tangent from the rim midpoint and span Z0 to Z1.
                both(pose, vc, light, col, ca, sa, 0,
                        mx + sa * half, my - ca * half, Z0,
                        mx - sa * half, my + ca * half, Z0,
                        mx - sa * half, my + ca * half, Z1,
                        mx + sa * half, my - ca * half, Z1);
                // Each rim piece runs from this slat's angle to the next one's, so the 14 pieces
                // close into a full ring on each face.
                final double a1 = ang + step;
                final float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
                // The rim band is 0.67 px wide and lies mostly inside the slat radius.
                final float rIn = RADIUS - 0.55f, rOut = RADIUS + 0.12f;
                for (float z : new float[] { Z0, Z1 }) {
                    both(pose, vc, light, 0xFFFF7EB8, 0, 0, 1,
                            CX + ca * rIn, CY + sa * rIn, z,
                            CX + ca * rOut, CY + sa * rOut, z,
                            CX + c1 * rOut, CY + s1 * rOut, z,
                            CX + c1 * rIn, CY + s1 * rIn, z);
                }
            }
            // Centre spokes.
            for (int i = 0; i < 3; i++) {
                // Three spokes 120° apart, turned by the same spin as the slats.
                final double ang = spin + i * Math.PI * 2 / 3;
                final float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
                final float w = 0.22f;
                // Drawn only on the Z1 face, each spoke is a 0.44 px strip running from the axle
                // out to RADIUS.
                both(pose, vc, light, 0xFFE0408A, 0, 0, 1,
                        CX + sa * w, CY - ca * w, Z1,
                        CX + ca * RADIUS + sa * w, CY + sa * RADIUS - ca * w, Z1,
                        CX + ca * RADIUS - sa * w, CY + sa * RADIUS + ca * w, Z1,
                        CX - sa * w, CY + ca * w, Z1);
            }

            // The hamster in the wheel, bobbing and moving its legs while it runs.
            if (s.occupied) {
                // Leg phase follows total running time, so legs hold their pose during rest
                // instead of jumping.
                final float phase = running * 0.95f;
                // Pitch wobble of at most ±0.12 rad while running, passed as Placement.pitch; it
                // is zero while resting.
                final float swing = runningNow ? (float) Math.sin(phase) * 0.12f : 0f;
                // The figure is centred on the wheel in block units: 10.2/16 = 0.6375 on x and
                // (6.9 + 10.3)/2/16 = 0.5375 on z. It sits 3.2 px up, just above the wheel's 3.0
                // px bottom. Cos 0 and sin -1 turn its local z across the axle, and a scale of
                // 0.04375 is 0.7 px per local unit.
                HamsterDraw.draw(pose, vc, light,
                        new HamsterDraw.Placement(0.6375f, 0.2f, 0.5375f, 0f, -1f, 0.04375f, swing),
                        s.look, s.wins, phase, runningNow ? 1f : 0f, s.time);
            }
        });

        // Pops the facing rotation pushed above; push and pop must stay paired for whatever
        // renders next.
        poseStack.popPose();
    }

    /**
     * One quad with a front face then its mirrored back face, so it is visible
     * from either side.
     */
    private static void both(PoseStack.Pose pose, VertexConsumer vc, int light, int color,
                             float nx, float ny, float nz,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3) {
        // Corners come in pixels and are divided by 16 below to get block units.
        final int ov = OverlayTexture.NO_OVERLAY;
        final float[][] p = { {x0, y0, z0}, {x1, y1, z1}, {x2, y2, z2}, {x3, y3, z3} };
        for (int side = 0; side < 2; side++) {
            // The back pass reverses corner order (3, 2, 1, 0) to flip the winding and negates the
            // normal so lighting matches the back.
            final float f = side == 0 ? 1f : -1f;
            for (int i = 0; i < 4; i++) {
                final float[] v = p[side == 0 ? i : 3 - i];
                // UVs follow the loop index, not the corner, giving (0,0), (0,1), (1,1), (1,0) on
                // each pass.
                vc.addVertex(pose, v[0] / 16f, v[1] / 16f, v[2] / 16f).setColor(color)
                        .setUv(i < 2 ? 0f : 1f, (i == 1 || i == 2) ? 1f : 0f)
                        .setOverlay(ov).setLight(light).setNormal(pose, nx * f, ny * f, nz * f);
            }
        }
    }

    /**
     * Holds values copied from the block entity; the defaults of light 0xF000F0 and time 0 remain
     * when the entity has no level.
     */
    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        int light = 0xF000F0;
        float time;
        boolean occupied;
        HamsterLook look = HamsterLook.PLAIN;
        int wins;
    }
}
