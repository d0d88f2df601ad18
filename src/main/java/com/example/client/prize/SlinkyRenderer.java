/*
 * Renders a slinky entity as a stack of colored octagonal rings that travel from one point to
 * another. extractRenderState reads the synced FROM and TO positions, turns them into offsets from
 * the entity, derives a step progress from STEP_START and the game clock, and picks a facing yaw.
 * submit then places each ring along an arched, staggered path and flips it on the way. ring and
 * quad turn each ring into double-sided quads.
 */
package com.example.client.prize;

import com.example.prize.SlinkyEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Vector3fc;

/** Draws the slinky as a stack of rings that flip one by one from its start to its target position. */
public class SlinkyRenderer extends EntityRenderer<SlinkyEntity, SlinkyRenderer.State> {

    private static final Identifier WHITE = Identifier.fromNamespaceAndPath(
            "minigamesarcade", "textures/misc/claw_rig.png");
    /** Ring count, ring spacing and the ring's outer and inner radius. */
    private static final int RINGS = 16;
    private static final float RING_H = 0.028f;
    private static final float R_OUT = 0.14f;
    private static final float R_IN = 0.10f;
    private static final int[] RAINBOW = {
            -1559478, -26066, -8118, -10690438, -11884289, -4952833
    };

    public static class State extends EntityRenderState {
        /**
         * Start (f) and target (t) offsets from the entity's render position, in blocks.
         */
        float fx, fy, fz, tx, ty, tz;
        /**
         * Runs from 0 to 1 during a step; 1 means at rest.
         */
        float progress = 1f;
        float yaw;
    }

    public SlinkyRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.15f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(SlinkyEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        Vector3fc from = entity.getEntityData().get(SlinkyEntity.FROM);
        Vector3fc to = entity.getEntityData().get(SlinkyEntity.TO);
        // The subtraction relies on state.x/y/z, which super.extractRenderState filled in above,
        // so these steps must come after that call.
        state.fx = (float) (from.x() - state.x);
        state.fy = (float) (from.y() - state.y);
        state.fz = (float) (from.z() - state.z);
        state.tx = (float) (to.x() - state.x);
        state.ty = (float) (to.y() - state.y);
        state.tz = (float) (to.z() - state.z);
        long start = entity.getEntityData().get(SlinkyEntity.STEP_START);
        double now = entity.level().getGameTime() + partialTick;
        // A negative STEP_START means no step is running, so the rings rest. Otherwise the elapsed
        // partial ticks divided by STEP_TICKS is clamped to [0, 1]; halfway through STEP_TICKS
        // gives 0.5.
        state.progress = start < 0 ? 1f : (float) Mth.clamp((now - start) / SlinkyEntity.STEP_TICKS, 0, 1);
        float dx = state.tx - state.fx, dz = state.tz - state.fz;
        // When start and target are within 0.01 blocks horizontally (squared distance 1e-4), atan2
        // has no usable direction, so the entity's own yaw is used instead; atan2(dx, dz) puts 0°
        // along +z.
        state.yaw = dx * dx + dz * dz > 1.0e-4f
                ? (float) Math.toDegrees(Math.atan2(dx, dz))
                : entity.getYRot();
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // The arc grows with the height difference: a drop of 1 block gives 0.35 + 0.4 = 0.75.
        float arc = 0.35f + 0.4f * Math.abs(state.fy - state.ty);
        for (int i = 0; i < RINGS; i++) {
            // The top ring (i = 15) starts at progress 0 and the bottom ring (i = 0) at 15/16 ×
            // 0.55 ≈ 0.516. Each ring moves over 0.45 of progress, so the last one lands at about
            // 0.966, before progress reaches 1.
            float delay = (RINGS - 1 - i) / (float) RINGS * 0.55f;
            float t = Mth.clamp((state.progress - delay) / 0.45f, 0f, 1f);
            // Smoothstep eases each ring's start and stop; t = 0.5 gives e = 0.5.
            float e = t * t * (3 - 2 * t);
            float sx = state.fx, sy = state.fy + i * RING_H, sz = state.fz;
            // The landing height counts from the other end, so the stack arrives inverted: the top
            // ring, which leaves first, ends up at the bottom.
            float ex = state.tx, ey = state.ty + (RINGS - 1 - i) * RING_H, ez = state.tz;
            float x = sx + (ex - sx) * e;
            // sin(πe) lifts each ring by arc at mid-flight and is 0 at both ends.
            float y = sy + (ey - sy) * e + (float) Math.sin(Math.PI * e) * arc;
            float z = sz + (ez - sz) * e;
            // Bands of three rings share a color: i / 3 ranges from 0 to 5 for i up to 15.
            int argb = RAINBOW[(i / 3) % RAINBOW.length];
            poseStack.pushPose();
            poseStack.translate(x, y + RING_H * 0.5f, z);
            poseStack.mulPose(Axis.YP.rotationDegrees(state.yaw));
            // Each ring turns 180° about its local x axis during its move, so it lands upside
            // down.
            poseStack.mulPose(Axis.XP.rotationDegrees(180f * e));
            // Only at rest does each ring sway up to ±2.5°, with a 0.4 rad phase offset per ring.
            if (state.progress >= 1f) {
                poseStack.mulPose(Axis.ZP.rotationDegrees((float) Math.sin(state.ageInTicks * 0.15f + i * 0.4f) * 2.5f));
            }
            int light = state.lightCoords;
            collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(WHITE),
                    (pose, vc) -> ring(pose, vc, argb, light));
            poseStack.popPose();
        }
        super.submit(state, poseStack, collector, camera);
    }

    /** One octagonal ring: annulus faces top and bottom plus the octagonal outer wall. */
    private static void ring(PoseStack.Pose pose, VertexConsumer vc, int argb, int light) {
        // Eight sides, 45° each.
        final int S = 8;
        // Faces sit at ±0.4 × RING_H, so neighboring rings leave a small gap.
        float h = RING_H * 0.4f;
        for (int k = 0; k < S; k++) {
            double a0 = 2 * Math.PI * k / S, a1 = 2 * Math.PI * (k + 1) / S;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // Top and bottom annulus faces, with normals up and down.
            for (float y : new float[]{h, -h}) {
                float ny = y > 0 ? 1f : -1f;
                quad(pose, vc, argb, light, 0, ny, 0,
                        c0 * R_IN, y, s0 * R_IN, c0 * R_OUT, y, s0 * R_OUT,
                        c1 * R_OUT, y, s1 * R_OUT, c1 * R_IN, y, s1 * R_IN);
            }
            // The wall normal is the midpoint of the two corner directions, so it points outward.
            quad(pose, vc, argb, light, (c0 + c1) * 0.5f, 0, (s0 + s1) * 0.5f,
                    c0 * R_OUT, -h, s0 * R_OUT, c1 * R_OUT, -h, s1 * R_OUT,
                    c1 * R_OUT, h, s1 * R_OUT, c0 * R_OUT, h, s0 * R_OUT);
        }
    }

    /**
     * Each quad is emitted twice, the second time with reversed winding and a negated normal, so
     * it shows from both sides.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer vc, int color, int light, float nx, float ny, float nz,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3) {
        int ov = OverlayTexture.NO_OVERLAY;
        vc.addVertex(pose, x0, y0, z0).setColor(color).setUv(0, 0).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
        vc.addVertex(pose, x1, y1, z1).setColor(color).setUv(0, 1).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
        vc.addVertex(pose, x2, y2, z2).setColor(color).setUv(1, 1).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
        vc.addVertex(pose, x3, y3, z3).setColor(color).setUv(1, 0).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
        vc.addVertex(pose, x3, y3, z3).setColor(color).setUv(1, 0).setOverlay(ov).setLight(light).setNormal(pose, -nx, -ny, -nz);
        vc.addVertex(pose, x2, y2, z2).setColor(color).setUv(1, 1).setOverlay(ov).setLight(light).setNormal(pose, -nx, -ny, -nz);
        vc.addVertex(pose, x1, y1, z1).setColor(color).setUv(0, 1).setOverlay(ov).setLight(light).setNormal(pose, -nx, -ny, -nz);
        vc.addVertex(pose, x0, y0, z0).setColor(color).setUv(0, 0).setOverlay(ov).setLight(light).setNormal(pose, -nx, -ny, -nz);
    }
}
