/*
 * Copies per-frame values from a HamsterEntity into a State in extractRenderState, then submit
 * turns that State into pose transforms and one custom-geometry submission drawn by HamsterDraw.
 * Body yaw and walk values are interpolated with the partial tick, so motion stays smooth between
 * game ticks. The pose is pushed before the hamster's transforms and popped before super.submit
 * runs, so the rotation and tilt do not reach it.
 */
package com.example.client.hamster;

import com.example.hamster.HamsterEntity;
import com.example.hamster.HamsterLook;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;

/**
 * Renders a {@link HamsterEntity} as custom geometry built from boxes. The
 * geometry lives in {@link HamsterDraw}; this renderer applies the facing yaw
 * and the sit pose, and passes the walk animation on.
 */
public class HamsterRenderer extends EntityRenderer<HamsterEntity, HamsterRenderer.State> {
    /** One texel in world units (16 px = one block). */
    private static final float PX = 1.0F / 16.0F;

    /**
     * Snapshot read by submit: yaw is in degrees, run is the scaled walk phase, and move is the
     * motion amount clamped to at most 1.
     */
    public static class State extends EntityRenderState {
        HamsterLook look = HamsterLook.PLAIN;
        float yaw, run, move;
        boolean sitting;
        int wins;
    }

    public HamsterRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.18F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(HamsterEntity e, State state, float partialTick) {
        super.extractRenderState(e, state, partialTick);
        state.look = e.look();
        state.wins = e.wins();
        // rotLerp takes the short way across the wrap, so going from 350 to 10 at partialTick 0.5
        // gives 0, not 180.
        state.yaw = Mth.rotLerp(partialTick, e.yBodyRotO, e.yBodyRot);
        state.run = e.walkAnimation.position(partialTick) * 2.2F;
        // Scaled speed is capped at 1: speed 0.5 gives 0.8, while speed 0.8 gives 1.28 and is
        // clamped to 1.
        state.move = Math.min(1.0F, e.walkAnimation.speed(partialTick) * 1.6F);
        state.sitting = e.isInSittingPose();
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-s.yaw));
        if (s.sitting) {
            // Tilt back around a pivot just behind the origin.
            pose.translate(0.0F, 0.0F, -0.1F);
            pose.mulPose(Axis.XP.rotationDegrees(-24.0F));
            pose.translate(0.0F, 0.0F, 0.1F);
        }
        final int light = s.lightCoords;
        // PX goes in as the last Placement value, because HamsterShape measures its boxes in
        // pixels.
        final HamsterDraw.Placement at = new HamsterDraw.Placement(0, 0, 0, 1, 0, PX);
        collector.submitCustomGeometry(pose, RenderTypes.entitySolid(HamsterDraw.WHITE),
                (p, vc) -> HamsterDraw.draw(p, vc, light, at,
                        s.look, s.wins, s.run, s.sitting ? 0.0F : s.move, s.ageInTicks));
        pose.popPose();
        super.submit(s, pose, collector, camera);
    }

}
