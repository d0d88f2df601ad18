// Stand-in for Mojang's VertexConsumer: a chain of vertex setters; the stand-in never draws, so each returns itself.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    /** A consumer that drops every vertex. */
    VertexConsumer NOOP = new VertexConsumer() {
    };

    /**
     * Mojang's setters are abstract; these defaults drop every value.
     */
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return this;
    }

    default VertexConsumer setColor(int argb) {
        return this;
    }

    default VertexConsumer setUv(float u, float v) {
        return this;
    }

    default VertexConsumer setOverlay(int overlay) {
        return this;
    }

    default VertexConsumer setLight(int light) {
        return this;
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        return this;
    }
}
