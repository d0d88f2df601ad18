package com.example.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Drawing shared by the in-world machine renderers (skee-ball, hoop shot, bowling, whack): the
 * lines of their score boards and plain coloured boxes, all full bright.
 */
final class MachineDraw {

    /** Full-bright light. */
    static final int FULL = 0xF000F0;

    private MachineDraw() {
    }

    /**
     * One line of board text centred at {@code y}, {@code scale} per pixel but narrowed to at most
     * {@code maxW} wide, with a dim outline; an empty line draws nothing.
     */
    static void text(Font font, PoseStack poseStack, SubmitNodeCollector collector, String s, float y, float scale,
                     float maxW, int color) {
        if (s.isEmpty()) return;
        int width = Math.max(1, font.width(s));
        float sc = Math.min(scale, maxW / width);
        poseStack.pushPose();
        poseStack.translate(0, y, 0);
        poseStack.scale(sc, -sc, sc);
        FormattedCharSequence seq = Component.literal(s).getVisualOrderText();
        collector.submitText(poseStack, -width / 2f, -4f, seq, false, Font.DisplayMode.POLYGON_OFFSET,
                FULL, color, 0, NeonSignRenderer.scaleRgb(color, 0.3f));
        poseStack.popPose();
    }

    /** An axis-aligned box, all six faces. */
    static void box(PoseStack.Pose pose, VertexConsumer vc, float x0, float y0, float z0,
                    float x1, float y1, float z1, int color, int light) {
        int side = NeonSignRenderer.scaleRgb(color, 0.8f);
        quad(pose, vc, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, color, light, 0, 1, 0);
        quad(pose, vc, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, side, light, 0, -1, 0);
        quad(pose, vc, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, side, light, 0, 0, 1);
        quad(pose, vc, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, side, light, 0, 0, -1);
        quad(pose, vc, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, side, light, -1, 0, 0);
        quad(pose, vc, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, side, light, 1, 0, 0);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer vc,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             int color, int light, float nx, float ny, float nz) {
        vertex(pose, vc, x0, y0, z0, color, light, nx, ny, nz);
        vertex(pose, vc, x1, y1, z1, color, light, nx, ny, nz);
        vertex(pose, vc, x2, y2, z2, color, light, nx, ny, nz);
        vertex(pose, vc, x3, y3, z3, color, light, nx, ny, nz);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, float x, float y, float z,
                               int color, int light, float nx, float ny, float nz) {
        vc.addVertex(pose, x, y, z).setColor(color).setUv(0, 0).setOverlay(0).setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}
