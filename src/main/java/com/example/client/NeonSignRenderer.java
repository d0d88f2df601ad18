package com.example.client;

import com.example.block.entity.NeonSignBlockEntity;
import com.example.block.decor.FacingDecorBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws a neon sign's two lines, full bright with a dim halo in the same colour, on the front
 * of its wall panel. Also holds the two small helpers the other machine renderers share:
 * {@link #yRot} and {@link #scaleRgb}.
 */
public class NeonSignRenderer implements BlockEntityRenderer<NeonSignBlockEntity, NeonSignRenderer.State> {
    /** Full-bright packed light: neon glows in the dark. */
    private static final int GLOW_LIGHT = 0xF000F0;
    /** Height of each line's centre above and below the panel's middle, in blocks. */
    private static final float LINE_Y = 0.11f;
    /** The panel's front face sits this far in front of the block's back, in blocks. */
    private static final float PANEL_FRONT = 2f / 16f;
    /** Largest text scale, and the widest a line may get on the panel (in blocks). */
    private static final float MAX_SCALE = 0.02f;
    private static final float MAX_WIDTH = 0.9f;

    private final Font font;

    public static class State extends BlockEntityRenderState {
        float yRot;
        String line1 = "";
        String line2 = "";
        int color;
    }

    public NeonSignRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.font();
    }

    /**
     * The turn about the vertical axis for a block facing {@code facing}, in degrees: rotating
     * by {@code -yRot} points the local +z axis out of the block's front. Vertical facings give 0.
     */
    public static float yRot(Direction facing) {
        return facing.getAxis().isHorizontal() ? facing.toYRot() : 0f;
    }

    /** Multiplies the red, green and blue of an ARGB colour by {@code factor}, keeping alpha; each clamps to 0..255. */
    public static int scaleRgb(int argb, float factor) {
        int r = Math.clamp((int) ((argb >> 16 & 0xFF) * factor), 0, 255);
        int g = Math.clamp((int) ((argb >> 8 & 0xFF) * factor), 0, 255);
        int b = Math.clamp((int) ((argb & 0xFF) * factor), 0, 255);
        return argb & 0xFF000000 | r << 16 | g << 8 | b;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(NeonSignBlockEntity sign, State state, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(sign, state, partialTick, cameraPos, crumbling);
        BlockState block = sign.getBlockState();
        Direction facing = block.hasProperty(FacingDecorBlock.FACING)
                ? block.getValue(FacingDecorBlock.FACING) : Direction.NORTH;
        state.yRot = yRot(facing);
        state.line1 = sign.line1();
        state.line2 = sign.line2();
        state.color = 0xFF000000 | sign.color();
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        // Local frame: origin at the block centre, +z out of the sign's front.
        poseStack.translate(0.5f, 0.5f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(-s.yRot));
        poseStack.translate(0f, 0f, -0.5f + PANEL_FRONT + 0.005f);
        line(poseStack, collector, s.line1, LINE_Y, s.color);
        line(poseStack, collector, s.line2, -LINE_Y, s.color);
        poseStack.popPose();
    }

    /** One centred line, shrunk to fit the panel when long. */
    private void line(PoseStack poseStack, SubmitNodeCollector collector, String text, float y, int color) {
        if (text.isEmpty()) {
            return;
        }
        int width = Math.max(1, font.width(text));
        float sc = Math.min(MAX_SCALE, MAX_WIDTH / width);
        poseStack.pushPose();
        poseStack.translate(0f, y, 0f);
        poseStack.scale(sc, -sc, sc);
        FormattedCharSequence seq = Component.literal(text).getVisualOrderText();
        collector.submitText(poseStack, -width / 2f, -4f, seq, false, Font.DisplayMode.POLYGON_OFFSET,
                GLOW_LIGHT, color, 0, scaleRgb(color, 0.3f));
        poseStack.popPose();
    }
}
