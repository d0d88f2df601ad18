/*
 * Draws the mirror ball in two steps. extractRenderState fetches the ball's DiscoBallFx
 * controller, has it prepare the frame, and stores the camera position relative to the block's
 * minimum corner. It then bakes one colour per sphere tile, plus up to eight glint positions, into
 * the reusable State. submit turns that State into geometry: the body is lit by the block's light,
 * while glints, spot cards and optional beams use full brightness and their own render types.
 */
package com.example.client.disco;

import com.example.block.entity.DiscoBallBlockEntity;
import com.example.client.ArcadeClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Procedural mirror ball: each sphere tile is flat-shaded against the camera with a fixed per-tile
 * variation, tiles facing the camera closely get specular glints, and the light spots and beams
 * of the ball's optics controller are drawn around it.
 */
public class DiscoBallRenderer implements BlockEntityRenderer<DiscoBallBlockEntity, DiscoBallRenderer.State> {
    /**
     * Each texture feeds a separate submission: TILE for the solid body, GLINT and SPOT for
     * energy-swirl quads with zero scroll offsets.
     */
    private static final Identifier TILE = Identifier.fromNamespaceAndPath("minigamesarcade", "textures/effect/disco_tile.png");
    private static final Identifier SPOT = Identifier.fromNamespaceAndPath("minigamesarcade", "textures/effect/disco_spot.png");
    private static final Identifier GLINT = Identifier.fromNamespaceAndPath("minigamesarcade", "textures/effect/disco_glint.png");

    // Sphere mesh resolution: 10 latitude bands x 20 longitude segments = 200 quad tiles.
    private static final int LAT = 10;
    private static final int LON = 20;
    /**
     * Capacity of the glint arrays in State. Tiles are scanned from the bottom band upward, so
     * once eight tiles qualify, later tiles get no glint that frame.
     */
    private static final int MAX_GLINTS = 8;

    /** Precomputed latitude trig — grid geometry only, independent of the per-frame spin. */
    private static final float[] SIN_LAT = new float[LAT + 1];
    private static final float[] COS_LAT = new float[LAT + 1];
    /** Fixed per-tile randomness (deterministic) so the shading is mostly stable frame to frame. */
    private static final float[] TILE_HASH = new float[LAT * LON];

    static {
        // Row i sits at latitude -90° + 180°·i/LAT, so i=0 is the south pole, i=5 the equator and
        // i=10 the north pole. The LAT+1 rows bound LAT bands.
        for (int i = 0; i <= LAT; i++) {
            double lat = -Math.PI / 2 + Math.PI * i / LAT;
            SIN_LAT[i] = (float) Math.sin(lat);
            COS_LAT[i] = (float) Math.cos(lat);
        }
        // Integer mixing: multiply, xor-shift, multiply, xor-shift, with Java int overflow
        // wrapping silently. The low 16 bits divided by 65535 give a value in [0,1]. It depends
        // only on the tile index, so k=0 always yields 0.
        for (int k = 0; k < TILE_HASH.length; k++) {
            int h = k * 0x9E3779B1;
            h ^= h >>> 15;
            h *= 0x85EBCA77;
            h ^= h >>> 13;
            TILE_HASH[k] = (h & 0xFFFF) / 65535f;
        }
    }

    /**
     * Filled by extractRenderState and read by submit. The arrays are allocated once per State and
     * overwritten each frame; only the first glints entries of the glint arrays are valid.
     */
    public static class State extends BlockEntityRenderState {
        /** Final per-tile ARGB colour, shaded for the camera this frame. Index = i * LON + j. */
        final int[] tileColor = new int[LAT * LON];
        /** Specular glints on tiles facing the camera. */
        int glints;
        final float[] glintX = new float[MAX_GLINTS];
        final float[] glintY = new float[MAX_GLINTS];
        final float[] glintZ = new float[MAX_GLINTS];
        final float[] glintS = new float[MAX_GLINTS];
        /**
         * Camera position in block-local space, the same space as DiscoBallFx.CX/CY/CZ and every
         * vertex emitted here.
         */
        float camX;
        float camY;
        float camZ;
        @Nullable DiscoBallFx fx;
    }

    /**
     * The context is unused; the renderer keeps no per-instance state.
     */
    public DiscoBallRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    /**
     * Returning true keeps the ball drawn when its own block is out of view. Its spots and beams
     * reach well beyond the block, since beams shorter than one block are skipped.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }

    /**
     * Draw distance in blocks.
     */
    public int getViewDistance() {
        return 96;
    }

    @Override
    public void extractRenderState(DiscoBallBlockEntity be, State state, float partialTick, Vec3 cameraPos,
            ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        // The superclass fills the shared render state, including lightCoords, which submit uses
        // to light the ball body.
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumbling);
        DiscoBallFx fx = DiscoClient.fx(be);
        state.fx = fx;
        // With no level, time falls back to 0.
        long time = be.getLevel() != null ? be.getLevel().getGameTime() : 0L;
        // Must run before shadeTiles, which reads the controller's frameAngle, frameSpin, frameEnv
        // and frameTint.
        fx.prepare(partialTick, cameraPos, time);
        // Camera offset from the block's corner. Keeping it relative keeps the float values small.
        state.camX = (float) (cameraPos.x - be.getBlockPos().getX());
        state.camY = (float) (cameraPos.y - be.getBlockPos().getY());
        state.camZ = (float) (cameraPos.z - be.getBlockPos().getZ());
        shadeTiles(state, fx);
    }

    /** Flat-shades every tile against the camera and collects glints, once per rendered frame. */
    private void shadeTiles(State s, DiscoBallFx fx) {
        // spin rotates every tile's longitude. glow scales all brightness: a frameSpin of 0 gives
        // 0.75 and 1 gives 1.0.
        float spin = fx.frameAngle;
        float glow = 0.75f + 0.25f * fx.frameSpin;
        s.glints = 0;
        for (int i = 0; i < LAT; i++) {
            // Face normal direction comes from the mid-latitude of the band.
            float cLat = (COS_LAT[i] + COS_LAT[i + 1]) * 0.5f;
            float sLat = (SIN_LAT[i] + SIN_LAT[i + 1]) * 0.5f;
            // The average of two unit vectors is shorter than 1, so it is renormalised. Band 0
            // averages -90° and -72°: (cos,sin) = (0.1545,-0.9755), length ≈ 0.988, giving a
            // normal at about -81°.
            float nl = (float) Math.sqrt(sLat * sLat + cLat * cLat);
            sLat /= nl;
            cLat /= nl;
            for (int j = 0; j < LON; j++) {
                // The +0.5 puts the normal at the segment centre. Segments are 18° wide, so j=0
                // sits at 9° plus spin, matching the tile centre used in ball.
                double lon = (j + 0.5) * (Math.PI * 2d / LON) + spin;
                float nx = (float) (cLat * Math.cos(lon));
                float ny = sLat;
                float nz = (float) (cLat * Math.sin(lon));
                // Tile centre on the ball surface.
                float cx = (float) DiscoBallFx.CX + nx * DiscoBallFx.RADIUS;
                float cy = (float) DiscoBallFx.CY + ny * DiscoBallFx.RADIUS;
                float cz = (float) DiscoBallFx.CZ + nz * DiscoBallFx.RADIUS;

                // Vector from the tile centre to the camera.
                float vx = s.camX - cx;
                float vy = s.camY - cy;
                float vz = s.camZ - cz;
                // The small bias avoids division by zero when the camera sits exactly on a tile
                // centre.
                float vd = (float) Math.sqrt(vx * vx + vy * vy + vz * vz) + 1e-4f;
                // Cosine of the angle between the tile normal and the direction to the camera, in
                // [-1,1].
                float ndotv = (nx * vx + ny * vy + nz * vz) / vd;

                int k = i * LON + j;
                float h = TILE_HASH[k];
                // Back-facing tiles clamp to 0, so they keep only the base brightness.
                float front = Math.max(0f, ndotv);
                // Cubed facing term: tiles pointing at the camera brighten, others stay at the base level.
                float gloss = front * front * front;
                // Examples: h=0.5 with no gloss at glow 1 gives 0.68. A fully facing tile with h=1
                // gives 1.10, which is clamped to 1 at the store below.
                float b = (0.58f + 0.20f * h + 0.32f * gloss) * glow;
                // The hash picks the facet tint: h below 0.18 (about 18% of tiles) is warm, above
                // 0.84 is cool, and the rest are white.
                int rgb = 0xFFFFFF;
                if (h < 0.18f) rgb = 0xFFE6F7;        // warm facets
                else if (h > 0.84f) rgb = 0xE3F7FF;   // cool facets
                // While the envelope is positive, tiles with h below 0.45 (including all warm
                // ones) blend toward the controller's tint, by up to 55% at an envelope of 1.
                if (fx.frameEnv > 0f && h < 0.45f) {
                    rgb = DiscoBallFx.mix(rgb, fx.frameTint, 0.55f * fx.frameEnv);
                }
                // scale returns only RGB, so full alpha is OR-ed in here.
                s.tileColor[k] = 0xFF000000 | scale(rgb, Math.min(1f, b));

                // Positive only when ndotv exceeds 0.955, and it reaches 1 at 0.995. For example,
                // ndotv=0.975 gives 0.5, so glintS is 0.25·glow.
                float mirror = (ndotv - 0.955f) / 0.040f;
                if (mirror > 0f && s.glints < MAX_GLINTS) {
                    mirror = Math.min(1f, mirror);
                    // Post-increment takes the next free slot and counts it in one step.
                    int gi = s.glints++;
                    // Just off the surface along the tile normal.
                    s.glintX[gi] = cx + nx * 0.02f;
                    s.glintY[gi] = cy + ny * 0.02f;
                    s.glintZ[gi] = cz + nz * 0.02f;
                    s.glintS[gi] = mirror * mirror * glow;
                }
            }
        }
    }

    /** Multiplies the channels of a 0xRRGGBB colour by f. */
    private static int scale(int rgb, float f) {
        // Each channel is multiplied and truncated. Callers clamp f to at most 1, so channels stay
        // in 0..255 and never spill into the next byte. Alpha is dropped.
        int r = (int) (((rgb >> 16) & 0xFF) * f);
        int g = (int) (((rgb >> 8) & 0xFF) * f);
        int b = (int) ((rgb & 0xFF) * f);
        return (r << 16) | (g << 8) | b;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // No controller has been attached to this state yet, so nothing is drawn.
        DiscoBallFx fx = state.fx;
        if (fx == null) {
            return;
        }
        int light = state.lightCoords;
        // The tile colours were baked for this angle, so the body mesh must rotate by the same
        // value for colours and faces to line up.
        float spin = fx.frameAngle;

        // Sphere body: baked per-tile colours, lit by the block's light.
        collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(TILE),
                (pose, vc) -> ball(pose, vc, state, spin, light));

        // Glint half-size ranges from 0.04 at strength 0 to 0.14 at strength 1, with intensity
        // 0.85·strength.
        if (state.glints > 0) {
            collector.submitCustomGeometry(poseStack, RenderTypes.energySwirl(GLINT, 0f, 0f),
                    (pose, vc) -> {
                        for (int gi = 0; gi < state.glints; gi++) {
                            float s = state.glintS[gi];
                            billboard(pose, vc, state, state.glintX[gi], state.glintY[gi], state.glintZ[gi],
                                    0.040f + 0.100f * s, 0xFFFFFF, s * 0.85f);
                        }
                    });
        }

        // Only the first fx.visible entries of the controller's arrays are drawn. With none
        // visible, beams are skipped as well.
        int n = fx.visible;
        if (n <= 0) {
            return;
        }
        // Light cards where the reflected spots land.
        collector.submitCustomGeometry(poseStack, RenderTypes.energySwirl(SPOT, 0f, 0f),
                (pose, vc) -> {
                    for (int i = 0; i < n; i++) {
                        spot(pose, vc, fx, i);
                    }
                });
        if (ArcadeClientConfig.discoBeams) {
            collector.submitCustomGeometry(poseStack, DiscoRenderTypes.glow(),
                    (pose, vc) -> {
                        for (int i = 0; i < n; i++) {
                            // Only spots whose beam flag is set get a shaft.
                            if (fx.beam[i]) {
                                beam(pose, vc, state, fx, i);
                            }
                        }
                    });
        }
    }

    /** The mirror-ball body: one quad per grid tile, one baked colour per tile. */
    private void ball(PoseStack.Pose pose, VertexConsumer vc, State s, float spin, int light) {
        // Vertices are not shared between tiles, because each quad carries its own baked colour
        // and flat normal. Each tile maps the whole texture (UV 0..1).
        final float r = DiscoBallFx.RADIUS;
        final float cx = (float) DiscoBallFx.CX, cy = (float) DiscoBallFx.CY, cz = (float) DiscoBallFx.CZ;
        int ov = OverlayTexture.NO_OVERLAY;
        final double dLon = Math.PI * 2d / LON;
        for (int i = 0; i < LAT; i++) {
            float s0 = SIN_LAT[i], c0 = COS_LAT[i], s1 = SIN_LAT[i + 1], c1 = COS_LAT[i + 1];
            for (int j = 0; j < LON; j++) {
                double l0 = j * dLon + spin;
                double l1 = l0 + dLon;
                float x0 = (float) Math.cos(l0), z0 = (float) Math.sin(l0);
                float x1 = (float) Math.cos(l1), z1 = (float) Math.sin(l1);
                int col = s.tileColor[i * LON + j];
                // One flat normal per tile, taken at the tile centre.
                double lm = l0 + dLon * 0.5;
                float sm = (s0 + s1) * 0.5f, cm = (c0 + c1) * 0.5f;
                float mlen = (float) Math.sqrt(sm * sm + cm * cm);
                float nmx = (float) (Math.cos(lm) * cm / mlen), nmy = sm / mlen, nmz = (float) (Math.sin(lm) * cm / mlen);
                // Corner order is (l1,top), (l1,bottom), (l0,bottom), (l0,top), which sets the
                // winding seen from outside.
                vc.addVertex(pose, cx + x1 * c1 * r, cy + s1 * r, cz + z1 * c1 * r)
                        .setColor(col).setUv(0f, 0f).setOverlay(ov).setLight(light).setNormal(pose, nmx, nmy, nmz);
                vc.addVertex(pose, cx + x1 * c0 * r, cy + s0 * r, cz + z1 * c0 * r)
                        .setColor(col).setUv(0f, 1f).setOverlay(ov).setLight(light).setNormal(pose, nmx, nmy, nmz);
                vc.addVertex(pose, cx + x0 * c0 * r, cy + s0 * r, cz + z0 * c0 * r)
                        .setColor(col).setUv(1f, 1f).setOverlay(ov).setLight(light).setNormal(pose, nmx, nmy, nmz);
                vc.addVertex(pose, cx + x0 * c1 * r, cy + s1 * r, cz + z0 * c1 * r)
                        .setColor(col).setUv(1f, 0f).setOverlay(ov).setLight(light).setNormal(pose, nmx, nmy, nmz);
            }
        }
    }

    /** Camera-facing billboard quad. */
    private static void billboard(PoseStack.Pose pose, VertexConsumer vc, State s,
            float x, float y, float z, float size, int rgb, float intensity) {
        // Unit view direction from the camera to the point; the bias avoids dividing by zero.
        float vx = x - s.camX, vy = y - s.camY, vz = z - s.camZ;
        float vl = (float) Math.sqrt(vx * vx + vy * vy + vz * vz) + 1e-5f;
        vx /= vl;
        vy /= vl;
        vz /= vl;
        // Worked out: (vx,vy,vz) × (0,1,0) = (-vz,0,vx).
        float rx = -vz, ry = 0f, rz = vx; // right = v × up
        float rl = (float) Math.sqrt(rx * rx + rz * rz);
        // When looking almost straight up or down, the cross product vanishes, so the x axis is
        // used as the right vector.
        if (rl < 1e-4f) {
            rx = 1f;
            rz = 0f;
        } else {
            rx /= rl;
            rz /= rl;
        }
        // up = right × view, which is perpendicular to both. size is a half-extent, so the quad
        // spans 2·size on each side.
        float ux = ry * vz - rz * vy, uy = rz * vx - rx * vz, uz = rx * vy - ry * vx;
        int col = 0xFF000000 | scale(rgb, Math.min(1f, intensity));
        quadEntity(pose, vc,
                x - rx * size - ux * size, y - ry * size - uy * size, z - rz * size - uz * size,
                x + rx * size - ux * size, y + ry * size - uy * size, z + rz * size - uz * size,
                x + rx * size + ux * size, y + ry * size + uy * size, z + rz * size + uz * size,
                x - rx * size + ux * size, y - ry * size + uy * size, z - rz * size + uz * size,
                col, -vx, -vy, -vz, true);
    }

    /** Projected light card in its precomputed basis; brightness baked into vertex colour. */
    private static void spot(PoseStack.Pose pose, VertexConsumer vc, DiscoBallFx fx, int i) {
        // pface holds a Direction 3D data value. That face's unit step gives the card normal.
        Direction n = Direction.from3DDataValue(fx.pface[i]);
        float nx = n.getStepX(), ny = n.getStepY(), nz = n.getStepZ();
        float ux = fx.ux[i], uy = fx.uy[i], uz = fx.uz[i];
        // The second in-plane axis is normal × u. a and b are the half-extents along u and v.
        float vx = ny * uz - nz * uy, vy = nz * ux - nx * uz, vz = nx * uy - ny * ux;
        float a = fx.sizeU[i], b = fx.sizeV[i];
        float x = fx.px[i], y = fx.py[i], z = fx.pz[i];
        int col = 0xFF000000 | scale(fx.rgb[i], Math.min(1f, fx.bright[i]));
        quadEntity(pose, vc,
                x - ux * a - vx * b, y - uy * a - vy * b, z - uz * a - vz * b,
                x + ux * a - vx * b, y + uy * a - vy * b, z + uz * a - vz * b,
                x + ux * a + vx * b, y + uy * a + vy * b, z + uz * a + vz * b,
                x - ux * a + vx * b, y - uy * a + vy * b, z - uz * a + vz * b,
                col, nx, ny, nz, false);
        // The core intensity is (bright−1)·2.5: bright 1.2 gives 0.5 and it saturates at 1.4. The
        // 0.002 lift along the normal keeps it from z-fighting with the outer card.
        if (fx.bright[i] > 1f) {
            // Hot core for very bright spots: smaller card, whitened colour, lifted slightly off the surface.
            final float k = 0.45f;
            int core = 0xFF000000 | scale(DiscoBallFx.mix(fx.rgb[i], 0xFFFFFF, 0.5f), Math.min(1f, (fx.bright[i] - 1f) * 2.5f));
            quadEntity(pose, vc,
                    x - ux * a * k - vx * b * k + nx * 0.002f, y - uy * a * k - vy * b * k + ny * 0.002f, z - uz * a * k - vz * b * k + nz * 0.002f,
                    x + ux * a * k - vx * b * k + nx * 0.002f, y + uy * a * k - vy * b * k + ny * 0.002f, z + uz * a * k - vz * b * k + nz * 0.002f,
                    x + ux * a * k + vx * b * k + nx * 0.002f, y + uy * a * k + vy * b * k + ny * 0.002f, z + uz * a * k + vz * b * k + nz * 0.002f,
                    x - ux * a * k + vx * b * k + nx * 0.002f, y - uy * a * k + vy * b * k + ny * 0.002f, z - uz * a * k + vz * b * k + nz * 0.002f,
                    core, nx, ny, nz, false);
        }
    }

    /**
     * The four corners go in order with UVs (0,1), (1,1), (1,0), (0,0). Spots pass twoSided=false
     * and glints true.
     */
    private static void quadEntity(PoseStack.Pose pose, VertexConsumer vc,
            float ax, float ay, float az, float bx, float by, float bz,
            float cx, float cy, float cz, float dx, float dy, float dz,
            int col, float nx, float ny, float nz, boolean twoSided) {
        int light = 15728880; // full bright
        int ov = OverlayTexture.NO_OVERLAY;
        vc.addVertex(pose, ax, ay, az).setColor(col).setUv(0f, 1f).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
        vc.addVertex(pose, bx, by, bz).setColor(col).setUv(1f, 1f).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
        vc.addVertex(pose, cx, cy, cz).setColor(col).setUv(1f, 0f).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
        vc.addVertex(pose, dx, dy, dz).setColor(col).setUv(0f, 0f).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
        // Adds a second copy so the quad stays visible from behind even if back faces are culled.
        if (twoSided) {
            // Back face: same quad, reverse winding, negated normal.
            vc.addVertex(pose, dx, dy, dz).setColor(col).setUv(0f, 0f).setOverlay(ov).setLight(light).setNormal(pose, -nx, -ny, -nz);
            vc.addVertex(pose, cx, cy, cz).setColor(col).setUv(1f, 0f).setOverlay(ov).setLight(light).setNormal(pose, -nx, -ny, -nz);
            vc.addVertex(pose, bx, by, bz).setColor(col).setUv(1f, 1f).setOverlay(ov).setLight(light).setNormal(pose, -nx, -ny, -nz);
            vc.addVertex(pose, ax, ay, az).setColor(col).setUv(0f, 1f).setOverlay(ov).setLight(light).setNormal(pose, -nx, -ny, -nz);
        }
    }

    /**
     * Light shaft from the ball surface towards its spot, drawn as two tapered ribbons per layer
     * (origin to peak, peak to end): a thin core and a wider soft halo, both brightest at the peak
     * and fading to nothing at either end.
     */
    private static void beam(PoseStack.Pose pose, VertexConsumer vc, State s, DiscoBallFx fx, int i) {
        // The shaft starts on the ball along direction d and aims at the spot position.
        float ddx = fx.dx[i], ddy = fx.dy[i], ddz = fx.dz[i];
        float r = 0.32400003f;
        float ax = (float) DiscoBallFx.CX + ddx * r;
        float ay = (float) DiscoBallFx.CY + ddy * r;
        float az = (float) DiscoBallFx.CZ + ddz * r;
        float ex = fx.px[i] - ax, ey = fx.py[i] - ay, ez = fx.pz[i] - az;
        float len = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
        // Beams shorter than one block are not drawn.
        if (len < 1f) {
            return;
        }
        float end = 0.90f; // stop short of the surface
        float tx = ax + ex * end, ty = ay + ey * end, tz = az + ez * end;
        // Peak sits close to the ball: at most 1.4 blocks out, or 30% of the beam length.
        float f0 = Math.min(1.4f, len * 0.30f) / (len * end);
        float mx = ax + (tx - ax) * f0, my = ay + (ty - ay) * f0, mz = az + (tz - az) * f0;
        float b = Math.min(1f, fx.bright[i]);
        int rgb = DiscoBallFx.mix(fx.rgb[i], 0xFFFFFF, 0.35f);
        // Peak alphas out of 255: up to 30 for the core and 11 for the halo. If b is below about
        // 0.067, both values are at most 1 and ribbon skips every segment.
        int warm = (int) (30f * b), hot = (int) (11f * b);
        // Core strand.
        float w0 = 0.006f, wm = 0.006f + 0.012f * f0, wt = 0.020f;
        ribbon(pose, vc, s, ax, ay, az, mx, my, mz, w0, wm, rgb, 0, warm);
        ribbon(pose, vc, s, mx, my, mz, tx, ty, tz, wm, wt, rgb, warm, 0);
        // Soft halo.
        float h0 = 0.010f, hm = 0.010f + 0.040f * f0, ht = 0.080f;
        ribbon(pose, vc, s, ax, ay, az, mx, my, mz, h0, hm, rgb, 0, hot);
        ribbon(pose, vc, s, mx, my, mz, tx, ty, tz, hm, ht, rgb, hot, 0);
    }

    /**
     * Camera-facing straight ribbon from a to b, with its own width and alpha at each end.
     */
    private static void ribbon(PoseStack.Pose pose, VertexConsumer vc, State s,
            float ax, float ay, float az, float bx, float by, float bz,
            float w0, float w1, int rgb, int c0a, int c1a) {
        if (c0a <= 1 && c1a <= 1) {
            return; // both ends practically invisible
        }
        float lx = bx - ax, ly = by - ay, lz = bz - az;
        // Midpoint of the segment relative to the camera, in the same block-local space.
        float mx = (ax + bx) * 0.5f - s.camX, my = (ay + by) * 0.5f - s.camY, mz = (az + bz) * 0.5f - s.camZ;
        // Side = segment × view(midpoint): perpendicular to both the line and the view direction.
        float sx = ly * mz - lz * my, sy = lz * mx - lx * mz, sz = lx * my - ly * mx;
        float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (sl < 1e-6f) {
            return; // looking straight down the beam: edge-on, it has no apparent thickness anyway
        }
        sx /= sl;
        sy /= sl;
        sz /= sl;
        // Alphas are clamped to 0..255 and packed above the RGB bits. Only position and colour are
        // written per vertex.
        int c0 = (Math.min(255, Math.max(0, c0a)) << 24) | (rgb & 0xFFFFFF);
        int c1 = (Math.min(255, Math.max(0, c1a)) << 24) | (rgb & 0xFFFFFF);
        vc.addVertex(pose, ax + sx * w0, ay + sy * w0, az + sz * w0).setColor(c0);
        vc.addVertex(pose, ax - sx * w0, ay - sy * w0, az - sz * w0).setColor(c0);
        vc.addVertex(pose, bx - sx * w1, by - sy * w1, bz - sz * w1).setColor(c1);
        vc.addVertex(pose, bx + sx * w1, by + sy * w1, bz + sz * w1).setColor(c1);
    }
}
