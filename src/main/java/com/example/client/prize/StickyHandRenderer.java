/*
 * Renders a sticky-hand entity as a green hand with an optional held item and a sagging cord back
 * to its owner. extractRenderState records the phase, resolves the held item's model and stores
 * the owner's hand position as an offset from the entity, or NaN when there is no owner. submit
 * aims the hand away from the owner along that offset, sets cord sag, pulse and finger flap from
 * the phase, and draws everything. hand, cord and box build their geometry from double-sided
 * quads.
 */
package com.example.client.prize;

import com.example.prize.StickyHandEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class StickyHandRenderer extends EntityRenderer<StickyHandEntity, StickyHandRenderer.State> {

    private static final Identifier WHITE = Identifier.fromNamespaceAndPath(
            "minigamesarcade", "textures/misc/claw_rig.png");
    private static final int GREEN = -12659106;
    private static final int GREEN_DARK = -14178235;
    private static final int CORD = -11803795;
    /**
     * The cord is drawn as this many straight pieces along its curve.
     */
    private static final int CORD_SEGMENTS = 14;

    private final ItemModelResolver itemModelResolver;

    public static class State extends EntityRenderState {
        /**
         * Reused across frames and cleared in extractRenderState before each fill.
         */
        final ItemStackRenderState held = new ItemStackRenderState();
        float ox = Float.NaN, oy, oz; // owner's hand minus entity position; NaN without an owner
        /**
         * Compared against StickyHandEntity.FLY and STUCK; any other value gets the default cord
         * sag.
         */
        int phase;
    }

    public StickyHandRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.itemModelResolver = ctx.getItemModelResolver();
        this.shadowRadius = 0f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    // The cord reaches back to the owner, far beyond the hand's own bounds.
    @Override
    public boolean shouldRender(StickyHandEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        return true;
    }

    @Override
    public void extractRenderState(StickyHandEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.phase = entity.phase();
        // Clearing first keeps an item from an earlier frame from being drawn after the stack
        // empties.
        state.held.clear();
        ItemStack stack = entity.getEntityData().get(StickyHandEntity.HELD);
        if (!stack.isEmpty()) {
            itemModelResolver.updateForTopItem(state.held, stack, ItemDisplayContext.GROUND,
                    entity.level(), null, entity.getId());
        }
        Entity owner = entity.owner();
        if (owner == null) {
            // The NaN marks the missing owner; submit tests it with Float.isNaN and then skips the
            // cord.
            state.ox = Float.NaN;
            return;
        }
        Vec3 hand = cordStart(owner, partialTick);
        state.ox = (float) (hand.x - state.x);
        state.oy = (float) (hand.y - state.y);
        state.oz = (float) (hand.z - state.z);
    }

    /** In first person the cord leaves the on-screen hand; otherwise the owner's hand position. */
    private static Vec3 cordStart(Entity owner, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // Only applies when the owner is the camera entity and the view is first person.
        if (owner == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
            Vec3 look = owner.getViewVector(partialTick);
            Vec3 right = look.cross(new Vec3(0, 1, 0)).normalize();
            Vec3 up = right.cross(look).normalize();
            // Starts 0.6 forward, 0.3 right and 0.28 down from the eye, expressed in the owner's
            // view axes.
            return owner.getEyePosition(partialTick)
                    .add(look.scale(0.6)).add(right.scale(0.3)).add(up.scale(-0.28));
        }
        return StickyHandEntity.handPos(owner, partialTick);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        int light = state.lightCoords;
        // Without an owner the hand faces +z.
        float dx = 0, dy = 0, dz = 1;
        if (!Float.isNaN(state.ox)) {
            // The negated offset points from the owner to the hand, so the hand faces away from
            // the owner.
            dx = -state.ox; dy = -state.oy; dz = -state.oz;
            float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
            // Near-zero lengths are not divided, so a hand at the owner's position keeps an
            // unnormalized, tiny direction.
            if (len > 1.0e-3f) { dx /= len; dy /= len; dz /= len; }
            // FLY sags 0.02, STUCK 0.35, other phases 0.12, each scaled by len/6 up to 1. A stuck
            // hand 3 blocks away sags 0.35 × 0.5 = 0.175.
            float sag = (state.phase == StickyHandEntity.FLY ? 0.02f : state.phase == StickyHandEntity.STUCK ? 0.35f : 0.12f)
                    * Math.min(1f, len / 6f);
            // Locals copy the offsets because the geometry lambda runs later.
            float ox = state.ox, oy = state.oy, oz = state.oz;
            collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(WHITE),
                    (pose, vc) -> cord(pose, vc, ox, oy, oz, sag, light));
        }

        float yaw = (float) Math.toDegrees(Math.atan2(dx, dz));
        // Pitch is negated when applied, because a positive X rotation tips +z downward.
        float pitch = (float) Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));

        if (state.phase == StickyHandEntity.STUCK) {
            // While stuck the hand pulses ±12% in width and height and is flattened to 0.65 in
            // depth.
            float s = 1f + 0.12f * (float) Math.sin(state.ageInTicks * 2.4f);
            poseStack.scale(s, s, 0.65f);
        }
        // Only while flying do the fingers flap, by up to ±12°.
        float flap = state.phase == StickyHandEntity.FLY
                ? (float) Math.sin(state.ageInTicks * 1.9f) * 12 : 0;
        collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(WHITE),
                (pose, vc) -> hand(pose, vc, flap, light));

        if (!state.held.isEmpty()) {
            poseStack.pushPose();
            // The held item sits slightly above and in front of the palm at 70% size.
            poseStack.translate(0, 0.04f, 0.06f);
            poseStack.scale(0.7f, 0.7f, 0.7f);
            state.held.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor);
            poseStack.popPose();
        }

        // This matches the push before the yaw and pitch rotations, so the caller's pose stack is
        // left unchanged.
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
    }

    private static void hand(PoseStack.Pose pose, VertexConsumer vc, float flapDeg, int light) {
        // Palm with the fingers toward +y and the wrist below it at -y.
        box(pose, vc, -0.1f, -0.08f, -0.025f, 0.1f, 0.1f, 0.025f, GREEN, light);
        // Wrist block below the palm, in the darker green.
        box(pose, vc, -0.035f, -0.15f, -0.03f, 0.035f, -0.08f, 0.03f, GREEN_DARK, light);

        // Four fingers and a thumb, each three boxes along its spread angle widened by the flap.
        float[][] fingers = { // x, y, spread degrees, length
                {-0.075f, 0.10f, -14, 0.090f},
                {-0.025f, 0.10f, -4, 0.110f},
                {0.025f, 0.10f, 4, 0.110f},
                {0.075f, 0.10f, 14, 0.090f},
                {0.100f, -0.01f, 62, 0.080f},
        };
        for (float[] f : fingers) {
            // Half the flap is added away from the center line. With a flap of 12°, the 14° finger
            // opens to 20° and the -14° finger to -20°; a 0° finger would not move.
            float a = (float) Math.toRadians(f[2] + Math.signum(f[2]) * flapDeg * 0.5f);
            float len = f[3];
            // sin gives x and cos gives y, so 0° points along +y.
            float fx = (float) Math.sin(a), fy = (float) Math.cos(a);
            float w = 0.021f;
            final int segs = 3;
            for (int seg = 0; seg < segs; seg++) {
                float t0 = seg / (float) segs * len, t1 = (seg + 1) / (float) segs * len;
                float x0 = f[0] + fx * t0, y0 = f[1] + fy * t0;
                float x1 = f[0] + fx * t1, y1 = f[1] + fy * t1;
                // The last segment is 1.35× wider, giving a fingertip pad.
                float ww = seg == segs - 1 ? w * 1.35f : w;
                // Each segment is the axis-aligned box around its two ends, so angled fingers are
                // drawn as steps.
                box(pose, vc, Math.min(x0, x1) - ww, Math.min(y0, y1) - 0.004f, -0.018f,
                        Math.max(x0, x1) + ww, Math.max(y0, y1) + 0.004f, 0.018f, GREEN, light);
            }
        }
    }

    /** Sagging cord of two crossed strips from the hand's origin to (ox, oy, oz). */
    private static void cord(PoseStack.Pose pose, VertexConsumer vc,
                             float ox, float oy, float oz, float sag, int light) {
        float w = 0.014f;
        for (int i = 0; i < CORD_SEGMENTS; i++) {
            float t0 = i / (float) CORD_SEGMENTS, t1 = (i + 1) / (float) CORD_SEGMENTS;
            // 4t(1−t) is 0 at both ends and 1 at t = 0.5, so the middle of the cord dips by sag
            // below the straight line.
            float x0 = ox * t0, y0 = oy * t0 - sag * 4f * t0 * (1 - t0), z0 = oz * t0;
            float x1 = ox * t1, y1 = oy * t1 - sag * 4f * t1 * (1 - t1), z1 = oz * t1;
            // One strip is widened along x and the other along y, so the two strips cross.
            quad(pose, vc, CORD, light, 0, 1, 0, x0 - w, y0, z0, x1 - w, y1, z1, x1 + w, y1, z1, x0 + w, y0, z0);
            quad(pose, vc, CORD, light, 1, 0, 0, x0, y0 - w, z0, x1, y1 - w, z1, x1, y1 + w, z1, x0, y0 + w, z0);
        }
    }

    private static void box(PoseStack.Pose pose, VertexConsumer vc,
                            float x0, float y0, float z0, float x1, float y1, float z1, int argb, int light) {
        // Front and back faces keep the full color; sides are shaded 0.85, the top 1.1 and the
        // bottom 0.7.
        quad(pose, vc, argb, light, 0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        quad(pose, vc, argb, light, 0, 0, -1, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
        int side = shade(argb, 0.85f), bottom = shade(argb, 0.7f);
        quad(pose, vc, side, light, 1, 0, 0, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
        quad(pose, vc, side, light, -1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        quad(pose, vc, shade(argb, 1.1f), light, 0, 1, 0, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        quad(pose, vc, bottom, light, 0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
    }

    private static int shade(int argb, float k) {
        // The mask keeps the alpha bits unchanged; only the RGB channels are scaled.
        int a = argb & 0xFF000000, r = (int) ((argb >> 16 & 0xFF) * k);
        int g = (int) ((argb >> 8 & 0xFF) * k), b = (int) ((argb & 0xFF) * k);
        // The clamp matters for k > 1: a channel of 240 × 1.1 = 264 becomes 255.
        return a | (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, b);
    }

    /**
     * Same double-sided emission as the slinky's quad: the second pass reverses winding and
     * negates the normal.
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
