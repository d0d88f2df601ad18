package com.example.client.disco;

import com.example.block.decor.DiscoFloorBlock;
import com.example.client.ArcadeClientConfig;
import com.example.client.ClientJukebox;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Beat-synced flash on lit disco floor tops. ClientJukebox hands over the floor tiles of each
 * playing jukebox with the current beat position; every frame the lit tiles with air above them
 * get a coloured glow that decays over the beat.
 */
final class DiscoFloorFlash {
    private DiscoFloorFlash() {
    }

    /** Submits the flash quads for all floors within range of the camera. */
    static void render(LevelRenderContext ctx) {
        if (ArcadeClientConfig.discoQuality <= 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        PoseStack ps = ctx.poseStack();
        ClientJukebox.visitFloors((floors, beats, meter) -> {
            long beat = (long) Math.floor(beats);
            // Exponential decay from the start of the current beat.
            float env = (float) Math.exp(-5.0 * (beats - beat));
            if (env < 0.02f) {
                return;
            }
            boolean down = Math.floorMod(beat, meter) == 0;
            ps.pushPose();
            ctx.submitNodeCollector().submitCustomGeometry(ps, DiscoRenderTypes.glow(),
                    (pose, vc) -> {
                        double cull2 = 32 * 32.0;
                        for (BlockPos f : floors) {
                            // Offsets are relative to the camera, the space the quads are emitted
                            // in; the 32-block cull uses squared distances.
                            double ox = f.getX() + 0.5 - cam.x;
                            double oy = f.getY() + 1.0 - cam.y;
                            double oz = f.getZ() + 0.5 - cam.z;
                            if (ox * ox + oy * oy + oz * oz > cull2) {
                                continue;
                            }
                            // Off the downbeat only one half of a checkerboard flashes, alternating per beat.
                            int parity = ((f.getX() + f.getZ()) & 1);
                            // When beat is odd, only tiles with odd x + z draw; when it is even,
                            // only tiles with even x + z. On the downbeat all tiles draw.
                            if (!down && ((parity + beat) & 1) != 0) {
                                continue;
                            }
                            BlockState s = level.getBlockState(f);
                            if (!s.hasProperty(DiscoFloorBlock.LIT) || !s.getValue(DiscoFloorBlock.LIT)
                                    || !level.getBlockState(f.above()).isAir()) {
                                continue;
                            }
                            // Palette colour shifts with the beat and the tile position.
                            int slot = (int) Math.floorMod(beat + f.getX() * 3L + f.getZ() * 5L, DiscoBallFx.PALETTE.length);
                            int rgb = DiscoBallFx.PALETTE[slot];
                            if (down) {
                                rgb = DiscoBallFx.mix(rgb, 0xFFFFFF, 0.35f * env);
                            }
                            // Downbeats flash stronger than ordinary beats.
                            int a = (int) (255f * env * (down ? 0.55f : 0.38f));
                            // Inset quad just above the block top.
                            top(pose, vc, (float) (ox - 0.5), (float) (oy + 0.004), (float) (oz - 0.5),
                                    (a << 24) | rgb);
                        }
                    });
            ps.popPose();
        });
    }

    private static void top(PoseStack.Pose pose, VertexConsumer vc,
            float x, float y, float z, int argb) {
        // 0.04 inset per side leaves a 0.92-wide quad.
        float i = 0.04f;
        vc.addVertex(pose, x + i, y, z + i).setColor(argb);
        vc.addVertex(pose, x + i, y, z + 1f - i).setColor(argb);
        vc.addVertex(pose, x + 1f - i, y, z + 1f - i).setColor(argb);
        vc.addVertex(pose, x + 1f - i, y, z + i).setColor(argb);
    }
}
