package com.example.client;

import com.example.network.GumballNetworking;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Gum bubbles blown by entities: a tinted bubble inflates in front of the entity, wobbles, then pops with a sound
 * and a burst of dust particles in its colour. Triggered by {@link GumballNetworking.BubblePayload}; drawn as a
 * camera-facing disc in the world for other entities, and as a HUD overlay for the local player in first person.
 */
public final class GumBubbles {
    /**
     * Static holder only; never instantiated.
     */
    private GumBubbles() {}

    private static final Identifier TEX = Identifier.fromNamespaceAndPath("minigamesarcade",
            "textures/misc/gum_bubble.png");
    /** How long a bubble stays up before it pops. */
    private static final long GROW_MS = 1300L;
    /** Max disc radius in world units. */
    private static final float MAX_R = 0.30f;
    /**
     * Cap on live bubbles. When full, the oldest entry (index 0) is dropped to make room for the
     * new one.
     */
    private static final int MAX = 32;

    /**
     * Insertion-ordered, so index 0 is always the oldest. Touched only on the client thread: the
     * packet receiver hops there via execute, and tick and render run there.
     */
    private static final List<Bubble> BUBBLES = new ArrayList<>();
    private static final long POP_FLASH_MS = 180L;
    /** Last time the local player's own first-person bubble popped, + its colour. */
    private static long selfPopMs = -10_000L;
    private static int selfPopRgb;

    /** A live bubble; ages out (and pops) once {@code bornMs} is {@link #GROW_MS} old. */
    private static final class Bubble {
        final int entityId;
        final int rgb;
        final long bornMs;

        Bubble(int entityId, int rgb, long bornMs) {
            this.entityId = entityId;
            this.rgb = rgb;
            this.bornMs = bornMs;
        }
    }

    static void register() {
        ClientPlayNetworking.registerGlobalReceiver(GumballNetworking.BubblePayload.TYPE, (payload, ctx) -> {
            ctx.client().execute(() -> {
                // One bubble per entity: a new packet restarts that entity's bubble, and the
                // replaced one vanishes without popping.
                BUBBLES.removeIf(b -> b.entityId == payload.entityId());
                // The evicted oldest bubble is dropped silently, with no sound or particles.
                if (BUBBLES.size() >= MAX) BUBBLES.remove(0);
                BUBBLES.add(new Bubble(payload.entityId(), payload.rgb(), ArcadeFrame.now()));
            });
        });
        ClientTickEvents.END_CLIENT_TICK.register(GumBubbles::tick);
        LevelRenderEvents.COLLECT_SUBMITS.register(GumBubbles::render);
        // First-person: the local player's own bubble is drawn on the HUD, low on the screen.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("minigamesarcade", "gum_bubble_hud"),
                GumBubbles::hud);
    }

    /** Draw the bubble on the HUD for the local player in first person. */
    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.options.getCameraType().isFirstPerson()) return;
        long now = ArcadeFrame.now();
        int w = g.guiWidth(), h = g.guiHeight();
        // Centred horizontally, bottom edge near the bottom of the screen.
        float maxSize = Math.min(w, h) * 0.62f;
        for (Bubble b : BUBBLES) {
            long age = now - b.bornMs;
            // The age < 0 check skips bubbles stamped ahead of the current clock reading.
            if (b.entityId != mc.player.getId() || age < 0 || age >= GROW_MS) continue;
            // radius/MAX_R runs 0..about 1.04 with the wobble. For example, a 480x270 GUI gives
            // maxSize 167.4 px, so a full bubble is about 167 px plus or minus 4%.
            float size = maxSize * radius(age) / MAX_R;
            // Keeps the bubble's bottom edge at 98% of the screen height: cy + size/2 = 0.98h.
            float cy = h * 0.98f - size * 0.5f;
            // Alpha is forced to 0xD8; any high byte in rgb is discarded.
            drawBubble(g, w / 2f, cy, size, 0xD8000000 | (b.rgb & 0x00FFFFFF));
        }
        // Short fading flash after the player's own bubble popped.
        long since = now - selfPopMs;
        if (since >= 0 && since < POP_FLASH_MS) {
            // k falls from 1 to 0 over the flash. At 90 ms, k = 0.5, size = 1.175 * maxSize and
            // alpha = 0x58.
            float k = 1f - (since / (float) POP_FLASH_MS);
            float size = maxSize * (1f + 0.35f * (1f - k)); // swell slightly as it bursts
            int a = (int) (0xB0 * k);
            // Centred on the full-size bubble position, so the flash appears where the grown
            // bubble stood.
            drawBubble(g, w / 2f, h * 0.98f - maxSize * 0.5f, size, (a << 24) | (selfPopRgb & 0x00FFFFFF));
        }
    }

    /** Blit the full bubble PNG tinted {@code argb}, scaled to {@code size} px, centered at (cx, cy). */
    private static void drawBubble(GuiGraphicsExtractor g, float cx, float cy, float size, int argb) {
        // Nothing is drawn below 1 px.
        if (size < 1f) return;
        g.pose().pushMatrix();
        g.pose().translate(cx - size / 2f, cy - size / 2f);
        // Scaling is applied after moving to the top-left corner, so the 32-unit blit fills
        // exactly size px.
        g.pose().scale(size / 32f, size / 32f); // PNG is 32x32
        g.blit(RenderPipelines.GUI_TEXTURED, TEX, 0, 0, 0f, 0f, 32, 32, 32, 32, argb);
        g.pose().popMatrix();
    }

    /** Disc radius at {@code age}: eases up to MAX_R over GROW_MS, with a slight continuous wobble. */
    private static float radius(long age) {
        // p clamps at 1 once fully grown. At age 650, p = 0.5 and ease = 0.875, giving about 0.26
        // before the wobble.
        float p = Math.min(1f, age / (float) GROW_MS);
        float ease = 1f - (1f - p) * (1f - p) * (1f - p); // ease-out cubic
        // Wobble period is 2*pi*70, about 440 ms, at plus or minus 4%, so the radius can briefly
        // exceed MAX_R.
        float wobble = 1f + 0.04f * (float) Math.sin(age / 70.0);
        return MAX_R * ease * wobble;
    }

    /** True when this is the local player seen in first person (rendered on the HUD instead, see {@link #hud}). */
    private static boolean firstPersonSelf(Minecraft mc, Entity e) {
        return e == mc.player && mc.options.getCameraType().isFirstPerson();
    }

    /** Where the bubble appears for {@code e} at {@code partial}, given a disc {@code r}: in front of and a little
     *  below the eyes, further out for larger discs when seen from outside. */
    private static @Nullable Vec3 centre(Minecraft mc, Entity e, float partial, float r) {
        Vec3 eye = e.getEyePosition(partial);
        Vec3 look = e.getViewVector(partial);
        if (firstPersonSelf(mc, e))
            return eye.add(look.scale(0.60)).add(0, -0.20, 0);
        // Seen from outside, the distance grows with the disc. At r = 0.30 the centre sits 0.49
        // ahead and 0.13 below the eyes.
        return eye.add(look.scale(0.22 + r * 0.9)).add(0, -0.13, 0);
    }

    /** Removes bubbles that reached full age and pops them with a sound and dust particles. */
    private static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        // Without a level every bubble is discarded unpopped, so none carry over into the next
        // world.
        if (level == null) {
            BUBBLES.clear();
            return;
        }
        long now = ArcadeFrame.now();
        // Iterates backwards so remove(i) never shifts an entry not yet visited.
        for (int i = BUBBLES.size() - 1; i >= 0; i--) {
            Bubble b = BUBBLES.get(i);
            if (now - b.bornMs < GROW_MS) continue;
            BUBBLES.remove(i);
            Entity e = level.getEntity(b.entityId);
            // A bubble whose entity is no longer loaded is dropped silently.
            if (e == null) continue;
            // Self-bubble (first person): it's drawn on the HUD, so flash the pop there.
            if (firstPersonSelf(mc, e)) {
                selfPopMs = now;
                selfPopRgb = b.rgb;
            }
            // Pops at the full-size position with partial tick 1, i.e. the entity's current tick
            // position.
            Vec3 c = centre(mc, e, 1f, MAX_R);
            if (c == null) continue;
            // Pitch is randomised in 1.5..1.8.
            level.playLocalSound(c.x, c.y, c.z, SoundEvents.BUBBLE_POP, SoundSource.PLAYERS, 0.9f, 1.5f + level.getRandom().nextFloat() * 0.3f, false);
            // colour burst at the bubble: dust in the bubble's own colour
            DustParticleOptions dust = new DustParticleOptions(b.rgb, 0.8f);
            for (int k = 0; k < 10; k++) {
                // Horizontal spread is plus or minus 0.125 and vertical 0..0.15 upward. Each
                // particle starts offset by its own velocity.
                double vx = (level.getRandom().nextDouble() - 0.5) * 0.25;
                double vy = level.getRandom().nextDouble() * 0.15;
                double vz = (level.getRandom().nextDouble() - 0.5) * 0.25;
                level.addParticle(dust, c.x + vx, c.y + vy, c.z + vz, vx, vy, vz);
            }
        }
    }

    private static void render(LevelRenderContext ctx) {
        if (BUBBLES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        long now = ArcadeFrame.now();
        // Snapshot taken because the geometry callback may run after tick or the receiver have
        // changed BUBBLES.
        List<Bubble> live = new ArrayList<>(BUBBLES);
        PoseStack ps = ctx.poseStack();
        ctx.submitNodeCollector().submitCustomGeometry(ps, RenderTypes.entityTranslucent(TEX), (pose, vc) -> {
            for (Bubble b : live) {
                Entity e = level.getEntity(b.entityId);
                long age = now - b.bornMs;
                // Invisible entities get no bubble in the world.
                if (e == null || age < 0 || age >= GROW_MS || e.isInvisible() || firstPersonSelf(mc, e)) continue; // self-bubble draws on the HUD instead
                float r = radius(age);
                Vec3 c = centre(mc, e, partial, r);
                if (c == null || r < 0.01f) continue;
                // Light is sampled at the bubble's centre, not at the entity.
                int light = LightCoordsUtil.getLightCoords(level, BlockPos.containing(c));
                // Vertices are camera-relative, which is why disc treats p as the view ray.
                disc(pose, vc, c.subtract(cam), r, 0xE0000000 | (b.rgb & 0x00FFFFFF), light);
            }
        });
    }

    /** A single bubble disc facing the camera (double-wound so it can't vanish from behind). */
    private static void disc(PoseStack.Pose pose, VertexConsumer vc, Vec3 p, float r, int argb, int light) {
        Vec3 view = p.normalize();
        Vec3 right = view.cross(new Vec3(0, 1, 0));
        // Looking straight up or down makes the cross product vanish, so the x axis stands in.
        if (right.lengthSqr() < 1e-6) right = new Vec3(1, 0, 0);
        right = right.normalize().scale(r);
        // right and up are both length r, so the quad is 2r wide and 2r tall.
        Vec3 up = right.cross(view).normalize().scale(r);
        Vec3 a = p.subtract(right).add(up), b = p.subtract(right).subtract(up);
        Vec3 c = p.add(right).subtract(up), d = p.add(right).add(up);
        // The normal points back toward the camera.
        float nx = (float) -view.x, ny = (float) -view.y, nz = (float) -view.z;
        int ov = OverlayTexture.NO_OVERLAY;
        Vec3[] quad = {a, b, c, d};
        // UVs match the corners: a top-left, b bottom-left, c bottom-right, d top-right.
        float[][] uv = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (int i = 0; i < 4; i++)
            vc.addVertex(pose, (float) quad[i].x, (float) quad[i].y, (float) quad[i].z)
                    .setColor(argb).setUv(uv[i][0], uv[i][1]).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
        // The same corners in reverse order give the back face.
        for (int i = 3; i >= 0; i--)
            vc.addVertex(pose, (float) quad[i].x, (float) quad[i].y, (float) quad[i].z)
                    .setColor(argb).setUv(uv[i][0], uv[i][1]).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
    }
}
