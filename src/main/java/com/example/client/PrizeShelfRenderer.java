/*
 * Draws the item on a prize shelf block, standing on the shelf top and turned to match the block's
 * facing. `extractRenderState` copies the facing angle and the resolved item model into a `State`.
 * `submit` then draws from that `State` alone, without touching the block entity. An empty item
 * draws nothing.
 */
package com.example.client;

import com.example.block.decor.FacingDecorBlock;
import com.example.block.entity.PrizeShelfBlockEntity;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Stands the prize shelf's item on the shelf top, facing the room. */
public class PrizeShelfRenderer implements BlockEntityRenderer<PrizeShelfBlockEntity, PrizeShelfRenderer.State> {
    /** Height of the shelf top, in blocks, and how large the item stands on it. */
    private static final float SHELF_TOP = 6f / 16f;
    /**
     * Every axis is scaled by this factor, so the item keeps its shape.
     */
    private static final float ITEM_SCALE = 0.55f;

    private final ItemModelResolver itemModelResolver;

    public static class State extends BlockEntityRenderState {
        /**
         * Filled by `extractRenderState` and read by `submit`.
         */
        final ItemStackRenderState item = new ItemStackRenderState();
        float yRot;
    }

    public PrizeShelfRenderer(BlockEntityRendererProvider.Context ctx) {
        this.itemModelResolver = ctx.itemModelResolver();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(PrizeShelfBlockEntity shelf, State state, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(shelf, state, partialTick, cameraPos, crumbling);
        BlockState block = shelf.getBlockState();
        // A block without the facing property is treated as facing north.
        Direction facing = block.hasProperty(FacingDecorBlock.FACING)
                ? block.getValue(FacingDecorBlock.FACING) : Direction.NORTH;
        state.yRot = NeonSignRenderer.yRot(facing);
        // The block position, packed to a long and cut to an int, is passed as the seed for the
        // item model, so it stays the same frame to frame.
        itemModelResolver.updateForTopItem(state.item, shelf.getItem(), ItemDisplayContext.FIXED,
                shelf.getLevel(), null, (int) shelf.getBlockPos().asLong());
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (s.item.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        // This moves to the block centre at a height of 0.375 + 0.275 = 0.65, so an item half the
        // scale tall has its bottom on the shelf top.
        poseStack.translate(0.5f, SHELF_TOP + ITEM_SCALE / 2f, 0.5f);
        // The turn happens about the block centre and before the forward offset, so that offset
        // follows the facing.
        poseStack.mulPose(Axis.YP.rotationDegrees(-s.yRot));
        // Stand it a little forward of the back board.
        poseStack.translate(0f, 0f, 0.05f);
        // The scale comes last, so the earlier translations stay in whole-block units.
        poseStack.scale(ITEM_SCALE, ITEM_SCALE, ITEM_SCALE);
        s.item.submit(poseStack, collector, s.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        // Popping restores the pose stack for the next renderer.
        poseStack.popPose();
    }
}
