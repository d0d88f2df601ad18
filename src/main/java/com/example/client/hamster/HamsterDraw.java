/*
 * Turns HamsterShape's drawing calls into vertices. draw wraps the pose, consumer, light and
 * Placement in a fresh instance and hands it to HamsterShape.build, which calls lift, box and
 * blade on it. box and blade break each part into quads, and quad picks the winding that matches
 * the requested normal and turns that normal by the placement's yaw. vertex then applies optional
 * pitch, yaw, scale and translation before writing to the consumer. lift is the only mutable
 * state: it raises every later box and blade until it is set again.
 */
package com.example.client.hamster;

import com.example.hamster.HamsterLook;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * The hamster figure, drawn as coloured quads: the quad's
 * {@link VertexConsumer#setColor} paints the shape. Each part is given in a
 * local frame that a {@link Placement} plants in the world. The shape itself
 * is {@link HamsterShape}'s.
 */
public final class HamsterDraw implements HamsterShape.Out {
    /**
     * Texture shared with the cage renderer's render type; the visible colour comes from each
     * vertex's colour.
     */
    public static final Identifier WHITE =
            Identifier.fromNamespaceAndPath("minigamesarcade", "textures/misc/claw_rig.png");

    /** Where and how the local frame lands in the world. */
    public record Placement(float x, float y, float z, float cos, float sin,
                            float scale, float pitch) {
        /** No pitch. */
        public Placement(float x, float y, float z, float cos, float sin, float scale) {
            // Delegates with pitch 0, which vertex treats as no pitch and skips the pitch step.
            this(x, y, z, cos, sin, scale, 0f);
        }
    }

    private final PoseStack.Pose pose;
    private final VertexConsumer vc;
    private final int light;
    /**
     * Yaw arrives as a precomputed cos/sin pair, which should form a unit pair because scale is
     * applied separately; pitch is in radians.
     */
    private final Placement at;
    /**
     * Vertical offset added to every later box and blade call; it starts at 0.
     */
    private float lift;

    private HamsterDraw(PoseStack.Pose pose, VertexConsumer vc, int light, Placement at) {
        this.pose = pose;
        this.vc = vc;
        this.light = light;
        this.at = at;
    }

    /** Paint one hamster figure. */
    public static void draw(PoseStack.Pose pose, VertexConsumer vc, int light, Placement at,
                            HamsterLook look, int wins, float run, float move, float time) {
        // A new instance per figure, so lift never carries over from one figure to the next.
        HamsterShape.build(new HamsterDraw(pose, vc, light, at), look, wins, run, move, time);
    }

    @Override public void lift(float lift) { this.lift = lift; }

    @Override
    public void box(float x0, float y0, float z0, float x1, float y1, float z1, int color) {
        // After lift, ty is the bottom of the box and oy the top.
        final float ty = y0 + lift, oy = y1 + lift;
        quad(color, 0, 1, 0, x0, oy, z0, x0, oy, z1, x1, oy, z1, x1, oy, z0);
        // Only the underside is darkened, via shade with a factor of 0.72.
        quad(shade(color, 0.72f), 0, -1, 0, x0, ty, z0, x1, ty, z0, x1, ty, z1, x0, ty, z1);
        quad(color, 0, 0, -1, x0, ty, z0, x0, oy, z0, x1, oy, z0, x1, ty, z0);
        quad(color, 0, 0, 1, x0, ty, z1, x1, ty, z1, x1, oy, z1, x0, oy, z1);
        quad(color, -1, 0, 0, x0, ty, z0, x0, ty, z1, x0, oy, z1, x0, oy, z0);
        quad(color, 1, 0, 0, x1, ty, z0, x1, oy, z0, x1, oy, z1, x1, ty, z1);
    }

    @Override
    public void blade(float cx, float y, float cz, float angle, float half, float width, int color) {
        // The blade is a flat rectangle at height y, turned by angle in the xz plane, 2·half long
        // and 2·width wide.
        final float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        final float ty = y + lift;
        final float ax = c * half, az = s * half;        // along the blade
        final float bx = -s * width, bz = c * width;     // across it
        quad(color, 0, 1, 0, cx - ax - bx, ty, cz - az - bz, cx - ax + bx, ty, cz - az + bz,
                cx + ax + bx, ty, cz + az + bz, cx + ax - bx, ty, cz + az - bz);
        // Same corners with a downward normal; quad reverses the winding, so the blade also shows
        // from below.
        quad(color, 0, -1, 0, cx - ax - bx, ty, cz - az - bz, cx - ax + bx, ty, cz - az + bz,
                cx + ax + bx, ty, cz + az + bz, cx + ax - bx, ty, cz + az - bz);
    }

    /**
     * Scales each channel and forces full alpha; for example, 0xFFFFC83A at 0.72 becomes
     * 0xFFB79029 (255→183, 200→144, 58→41).
     */
    private static int shade(int color, float f) {
        final int r = (int) (((color >> 16) & 0xFF) * f);
        final int g = (int) (((color >> 8) & 0xFF) * f);
        final int b = (int) ((color & 0xFF) * f);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private void quad(int color, float nx, float ny, float nz,
                      float x0, float y0, float z0, float x1, float y1, float z1,
                      float x2, float y2, float z2, float x3, float y3, float z3) {
        // The cross product of edges v0→v1 and v0→v2 gives the face normal implied by the corner
        // order, in the local frame.
        final float cx = (y1 - y0) * (z2 - z0) - (z1 - z0) * (y2 - y0);
        final float cy = (z1 - z0) * (x2 - x0) - (x1 - x0) * (z2 - z0);
        final float cz = (x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0);
        // Turn the normal by the placement's yaw.
        final float wx = nx * at.cos + nz * at.sin;
        // This is the same yaw that vertex applies to positions, so the normal turns with the
        // figure; ny passes through unchanged.
        final float wz = -nx * at.sin + nz * at.cos;
        // Emit the vertices in the winding that faces along the given normal.
        if (cx * nx + cy * ny + cz * nz >= 0) {
            vertex(x0, y0, z0, color, 0, 0, wx, ny, wz); vertex(x1, y1, z1, color, 0, 1, wx, ny, wz);
            vertex(x2, y2, z2, color, 1, 1, wx, ny, wz); vertex(x3, y3, z3, color, 1, 0, wx, ny, wz);
        } else {
            // Reversed order flips the winding when the corners were given the other way round;
            // UVs stay with their corners.
            vertex(x3, y3, z3, color, 1, 0, wx, ny, wz); vertex(x2, y2, z2, color, 1, 1, wx, ny, wz);
            vertex(x1, y1, z1, color, 0, 1, wx, ny, wz); vertex(x0, y0, z0, color, 0, 0, wx, ny, wz);
        }
    }

    private void vertex(float x, float y, float z, int color, float u, float v,
                        float nx, float ny, float nz) {
        final Placement p = at;
        if (p.pitch != 0f) {
            // Pitch about y = 1.4 before placing the figure.
            final float c = (float) Math.cos(p.pitch), s = (float) Math.sin(p.pitch);
            final float dy = y - 1.4f;
            // Rotation about the local x axis through y = 1.4: dy and z turn by pitch while x
            // stays put.
            y = 1.4f + dy * c + z * s;
            z = -dy * s + z * c;
        }
        // Applies yaw, then scale to block units, then the placement origin. For cos 0 and sin -1,
        // local x maps to world +z and local z to world -x.
        final float wx = p.x + (x * p.cos + z * p.sin) * p.scale;
        final float wy = p.y + y * p.scale;
        final float wz = p.z + (-x * p.sin + z * p.cos) * p.scale;
        vc.addVertex(pose, wx, wy, wz)
                .setColor(color).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
    }
}
