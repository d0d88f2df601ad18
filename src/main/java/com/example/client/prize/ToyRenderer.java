package com.example.client.prize;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws a toy entity as its item's model, standing on the ground at {@code scale}. An
 * {@link Animator} may bob, tilt or squash it each frame through the render state.
 */
public class ToyRenderer<E extends Entity> extends EntityRenderer<E, ToyRenderer.State> {

    /** Fills in the pose of one toy for this frame. */
    @FunctionalInterface
    public interface Animator<E extends Entity> {
        void animate(E entity, State state, float partialTick);
    }

    /** One frame of a toy; the animator sets {@link #lift}, {@link #tiltX}, {@link #tiltZ} and {@link #squash}. */
    public static class State extends EntityRenderState {
        public final ItemStackRenderState item = new ItemStackRenderState();
        public float yRot;
        /** Raised this far off the ground, in blocks. */
        public float lift;
        /** Tilt forward (about x) and sideways (about z), in degrees. */
        public float tiltX;
        public float tiltZ;
        /** Height scale: 1 is the toy as it is, below 1 pressed flat. */
        public float squash = 1f;
    }

    private final ItemModelResolver itemModelResolver;
    private final ItemStack stack;
    private final float scale;
    private final Animator<E> animator;

    public ToyRenderer(EntityRendererProvider.Context context, Item item, float scale, Animator<E> animator) {
        super(context);
        this.itemModelResolver = context.getItemModelResolver();
        this.stack = new ItemStack(item);
        this.scale = scale;
        this.animator = animator;
        this.shadowRadius = scale * 0.4f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(E entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.yRot = entity.getYRot(partialTick);
        state.lift = 0f;
        state.tiltX = 0f;
        state.tiltZ = 0f;
        state.squash = 1f;
        itemModelResolver.updateForTopItem(state.item, stack, ItemDisplayContext.GROUND, entity.level(), null,
                entity.getId());
        animator.animate(entity, state, partialTick);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.translate(0f, state.lift, 0f);
        poseStack.mulPose(Axis.YP.rotationDegrees(-state.yRot));
        poseStack.mulPose(Axis.XP.rotationDegrees(state.tiltX));
        poseStack.mulPose(Axis.ZP.rotationDegrees(state.tiltZ));
        // The item model's centre sits half its height above the feet.
        poseStack.scale(scale, scale * state.squash, scale);
        poseStack.translate(0f, 0.5f, 0f);
        state.item.submit(poseStack, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
    }
}
