package com.example.client.lasertag;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * The laser beams the client shows: each shot is a bright line from the muzzle to where it
 * stopped, fading over a few ticks, with a spark burst at its end. A shot the local player
 * predicted is shown at once; the server's echo of that same shot is then dropped.
 */
public final class LaserBeams {
    private LaserBeams() {}

    private static final Identifier TEX = Identifier.fromNamespaceAndPath("minigamesarcade",
            "textures/misc/laser_beam.png");
    /** Ticks a beam stays on screen. */
    private static final int LIFE_TICKS = 6;
    /** Ticks within which a server beam from the local shooter is the echo of a predicted one. */
    private static final int ECHO_TICKS = 10;
    /** Half the beam's width: wider for a hit. */
    private static final float HALF_WIDTH = 0.03f;
    private static final int MAX = 64;
    private static final int FULL_BRIGHT = 0xF000F0;

    /** One beam; {@code age} counts client ticks since it was fired. */
    private static final class Beam {
        final int shooter;
        final Vec3 from;
        final Vec3 to;
        final int argb;
        final boolean hit;
        final boolean local;
        int age;

        Beam(int shooter, Vec3 from, Vec3 to, int argb, boolean hit, boolean local) {
            this.shooter = shooter;
            this.from = from;
            this.to = to;
            this.argb = argb;
            this.hit = hit;
            this.local = local;
        }
    }

    private static final List<Beam> BEAMS = new ArrayList<>();
    /** Who fired the last predicted shot, and how many ticks ago. */
    private static int lastLocalShooter = Integer.MIN_VALUE;
    private static int sinceLocalShot = Integer.MAX_VALUE;

    public static void register() {
        LevelRenderEvents.COLLECT_SUBMITS.register(LaserBeams::render);
    }

    public static void clear() {
        BEAMS.clear();
        lastLocalShooter = Integer.MIN_VALUE;
        sinceLocalShot = Integer.MAX_VALUE;
    }

    /** Ages the beams by a tick and drops the spent ones. */
    public static void tick() {
        for (Beam b : BEAMS) b.age++;
        BEAMS.removeIf(b -> b.age >= LIFE_TICKS);
        if (sinceLocalShot < Integer.MAX_VALUE) sinceLocalShot++;
    }

    /**
     * A shot: a beam from {@code from} to {@code to} in {@code argb}, with an impact where it
     * ended. {@code local} beams are the local player's own predicted shots; a server beam for the
     * same shooter right after one is its echo and is not shown twice.
     */
    public static void add(int shooter, Vec3 from, Vec3 to, int argb, boolean hit, boolean local) {
        if (local) {
            lastLocalShooter = shooter;
            sinceLocalShot = 0;
        } else if (shooter == lastLocalShooter && sinceLocalShot <= ECHO_TICKS) {
            sinceLocalShot = Integer.MAX_VALUE;
            return;
        }
        if (BEAMS.size() >= MAX) BEAMS.remove(0);
        BEAMS.add(new Beam(shooter, from, to, argb, hit, local));
        ClientLaserTag.impact(to, hit);
    }

    private static void render(LevelRenderContext ctx) {
        if (BEAMS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        List<Beam> live = new ArrayList<>(BEAMS);
        PoseStack ps = ctx.poseStack();
        ctx.submitNodeCollector().submitCustomGeometry(ps, RenderTypes.entityTranslucent(TEX), (pose, vc) -> {
            for (Beam b : live) {
                float fade = 1f - Math.min(1f, (b.age + partial) / LIFE_TICKS);
                if (fade <= 0f) continue;
                int alpha = (int) (((b.argb >>> 24) == 0 ? 255 : (b.argb >>> 24)) * fade);
                int color = (alpha << 24) | (b.argb & 0xFFFFFF);
                float w = HALF_WIDTH * (b.hit ? 1.6f : 1f);
                strip(pose, vc, b.from.subtract(cam), b.to.subtract(cam), w, color);
                // A white core down the middle.
                strip(pose, vc, b.from.subtract(cam), b.to.subtract(cam), w * 0.35f, (alpha << 24) | 0xFFFFFF);
            }
        });
    }

    /** A flat strip from {@code a} to {@code b}, turned toward the camera, both windings. */
    private static void strip(PoseStack.Pose pose, VertexConsumer vc, Vec3 a, Vec3 b, float w, int argb) {
        Vec3 dir = b.subtract(a);
        Vec3 mid = a.add(b).scale(0.5);
        Vec3 side = dir.cross(mid);
        if (side.lengthSqr() < 1e-8) side = dir.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 1e-8) side = new Vec3(1, 0, 0);
        side = side.normalize().scale(w);
        Vec3[] quad = {a.add(side), a.subtract(side), b.subtract(side), b.add(side)};
        for (int i = 0; i < 4; i++) vertex(pose, vc, quad[i], argb);
        for (int i = 3; i >= 0; i--) vertex(pose, vc, quad[i], argb);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, Vec3 p, int argb) {
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(argb).setUv(0, 0).setOverlay(0).setLight(FULL_BRIGHT).setNormal(pose, 0, 1, 0);
    }
}
