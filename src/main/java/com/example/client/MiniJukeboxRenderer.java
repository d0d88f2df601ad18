/*
 * Draws a playing mini jukebox as its own item model that sways to the music, with the inserted
 * disc placed on top. On each frame, extractRenderState runs first. It copies the playing flag,
 * the envelope and the beat counter from ClientJukebox, a yaw from the block's facing, and freshly
 * resolved item models into a State. submit then reads only that State to build the pose and queue
 * both models. Nothing is queued while the block is not playing.
 */
package com.example.client;

import com.example.block.MiniJukeboxBlock;
import com.example.block.entity.MiniJukeboxBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * While the jukebox plays, renders the block's own item model rolled and stretched in time with the beat,
 * with the inserted disc shown on top.
 */
public class MiniJukeboxRenderer
        implements BlockEntityRenderer<MiniJukeboxBlockEntity, MiniJukeboxRenderer.State> {

    /** Height of the disc on the model, in model pixels. */
    private static final float SLOT_Y = 12.5f;
    /** Disc size, in model pixels. */
    private static final float DISC_SIZE = 7.0f;

    /**
     * Per-frame snapshot filled by extractRenderState and read by submit: playing gates
     * everything, env scales the dance, and the parity of beat picks the tilt side.
     */
    public static class State extends BlockEntityRenderState {
        boolean playing;
        float env;
        long beat;
        float yRot;
        /**
         * These item render states are reused across frames and cleared before each refill, which
         * is why the fields can be final.
         */
        final ItemStackRenderState model = new ItemStackRenderState();
        final ItemStackRenderState disc = new ItemStackRenderState();
    }

    private final ItemModelResolver itemModelResolver;
    /**
     * Built lazily on the first playing frame, then reused for every later frame of this renderer
     * instance.
     */
    private @Nullable ItemStack stack;

    public MiniJukeboxRenderer(BlockEntityRendererProvider.Context context) {
        this.itemModelResolver = context.itemModelResolver();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(MiniJukeboxBlockEntity be, State state, float partialTick,
                                   Vec3 cameraPosition, ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPosition, crumblingOverlay);
        state.playing = be.isPlaying();
        // Non-playing blocks get env 0 and beat 0, so no leftover value from an earlier frame can
        // animate them.
        state.env = state.playing ? ClientJukebox.envelope(be.getBlockPos()) : 0f;
        // The beat counter drives the flip parity, so the tilt alternates exactly once per beat.
        state.beat = state.playing ? ClientJukebox.beat(be.getBlockPos()) : 0L;
        // Blocks without a FACING property are treated as facing north, which gives yaw 0.
        Direction facing = be.getBlockState().hasProperty(MiniJukeboxBlock.FACING)
                ? be.getBlockState().getValue(MiniJukeboxBlock.FACING) : Direction.NORTH;
        // Facing maps to yaw: east 270, south 180, west 90, and north or any other direction 0.
        state.yRot = switch (facing) {
            case EAST -> 270f;
            case SOUTH -> 180f;
            case WEST -> 90f;
            default -> 0f;
        };
        // Clearing first means a stopped jukebox, or one with no disc, leaves empty states, which
        // submit checks with isEmpty and skips.
        state.model.clear();
        state.disc.clear();
        if (state.playing) {
            // Cached stack of the block's own item, used for its model.
            if (stack == null) {
                stack = new ItemStack(be.getBlockState().getBlock().asItem());
            }
            itemModelResolver.updateForTopItem(state.model, stack, ItemDisplayContext.NONE, be.getLevel(), null, 0);
            if (be.hasDisc()) {
                itemModelResolver.updateForTopItem(state.disc, be.disc(), ItemDisplayContext.NONE, be.getLevel(), null, 1);
            }
        }
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
                       CameraRenderState cameraRenderState) {
        // Returns before any push, so skipping leaves the pose stack untouched.
        if (!state.playing || state.model.isEmpty()) return;
        float env = state.env;
        // Dance: stretch up 14% and narrow 6% with the envelope, and roll +-5 degrees, flipping side every beat.
        float stretchY = 1.0f + 0.14f * env;
        float widen = 1.0f - 0.06f * env;
        // With env 1, an even beat tilts +5 degrees and an odd beat -5. With env 0.5, the model is
        // 1.07 tall, 0.97 wide and tilted ±2.5 degrees.
        float tilt = ((state.beat & 1L) == 0L ? 1f : -1f) * 5f * env;
        poseStack.pushPose();
        // Moving to the block's horizontal centre first makes the yaw and roll pivot on the middle
        // of its bottom face rather than on a corner.
        poseStack.translate(0.5f, 0f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(state.yRot));
        poseStack.mulPose(Axis.ZP.rotationDegrees(tilt));
        poseStack.scale(widen, stretchY, widen);
        // The disc is drawn inside the outer stretched pose, so its base height of SLOT_Y/16 =
        // 0.78125 rises to about 0.89 blocks when stretchY is 1.14.
        if (!state.disc.isEmpty()) {
            poseStack.pushPose();
            poseStack.translate(0f, SLOT_Y / 16f, 0f);
            poseStack.mulPose(Axis.YP.rotationDegrees(90f));
            // The disc is 7/16 = 0.4375 of its normal size. The surrounding push and pop keep this
            // translate, turn and scale out of the block model's pose.
            poseStack.scale(DISC_SIZE / 16f, DISC_SIZE / 16f, DISC_SIZE / 16f);
            state.disc.submit(poseStack, submitNodeCollector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }
        // This half-block lift comes after the disc's pose is popped, so it moves the block model
        // but not the disc.
        poseStack.translate(0f, 0.5f, 0f);
        state.model.submit(poseStack, submitNodeCollector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        // Matches the push made before any transform, so the stack goes back to the state it was
        // received in.
        poseStack.popPose();
    }
}
