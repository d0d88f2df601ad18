package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.ScoreEntry;
import com.example.block.ArcadeCabinetBlock;
import com.example.block.CabinetSkin;
import com.example.block.entity.ArcadeCabinetBlockEntity;
import com.example.client.spectate.StreamClient;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The cabinet's in-world screen, on the front of its upper half. While someone plays and streams
 * it shows their live feed ({@link StreamClient#feed}); while a run is on without a feed it says
 * which game is playing; otherwise it runs an attract loop through the cabinet's high scores.
 * A run starting or ending flickers the tube with a short CRT wipe.
 */
public class CabinetScreenRenderer implements BlockEntityRenderer<ArcadeCabinetBlockEntity, CabinetScreenRenderer.State> {
    /** Plain texture for the solid-colour quads. */
    private static final Identifier WHITE =
            Identifier.fromNamespaceAndPath("minigamesarcade", "textures/misc/claw_rig.png");
    private static final int BRIGHT = 0xF000F0;

    /** The screen on the upper half's front face, in 1/16 block units of the lower block. */
    private static final float SCREEN_X0 = 2f, SCREEN_X1 = 14f;
    private static final float SCREEN_Y0 = 17.5f, SCREEN_Y1 = 28.5f;
    private static final float SCREEN_Z = 3.95f;
    /** How long one attract page shows, and the CRT wipe after a run starts or ends. */
    private static final long PAGE_MS = 3000;
    private static final long WIPE_MS = 350;
    /** Screens not drawn for this long are forgotten by {@link #tickCleanup}. */
    private static final long FORGET_MS = 5000;

    /** Per cabinet: the busy mark last drawn and when it changed, so a change can flicker. */
    private static final Map<Long, Tube> TUBES = new HashMap<>();

    private static final class Tube {
        boolean busy;
        long changedMs;
        long seenMs;
    }

    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        int trim = CabinetSkin.CLASSIC.accent();
        long now;
        float wipe;
        @Nullable Identifier feed;
        int feedW, feedH, watchers;
        boolean busy;
        @Nullable ArcadeGame game;
        /** Attract page: the game shown and its best line. */
        @Nullable ArcadeGame shownGame;
        @Nullable ScoreEntry shownTop;
    }

    public CabinetScreenRenderer() {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public int getViewDistance() {
        return 48;
    }

    /** Forgets the tubes of cabinets that are no longer drawn, and all of them without a level. */
    public static void tickCleanup(Minecraft client) {
        if (client.level == null) {
            TUBES.clear();
            return;
        }
        long now = ArcadeFrame.now();
        TUBES.values().removeIf(t -> now - t.seenMs > FORGET_MS);
    }

    @Override
    public void extractRenderState(ArcadeCabinetBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        var blockState = be.getBlockState();
        s.facing = blockState.hasProperty(ArcadeCabinetBlock.FACING)
                ? blockState.getValue(ArcadeCabinetBlock.FACING) : Direction.NORTH;
        s.trim = blockState.hasProperty(ArcadeCabinetBlock.SKIN)
                ? blockState.getValue(ArcadeCabinetBlock.SKIN).accent() : CabinetSkin.CLASSIC.accent();
        long now = ArcadeFrame.now();
        s.now = now;
        s.busy = be.busy();
        s.game = be.busyGame();

        Tube tube = TUBES.computeIfAbsent(be.getBlockPos().asLong(), k -> {
            Tube t = new Tube();
            t.busy = be.busy();
            t.changedMs = now - WIPE_MS;
            return t;
        });
        if (tube.busy != be.busy()) {
            tube.busy = be.busy();
            tube.changedMs = now;
        }
        tube.seenMs = now;
        s.wipe = Math.min(1f, (now - tube.changedMs) / (float) WIPE_MS);

        StreamClient.Feed feed = StreamClient.feed(be.getBlockPos());
        s.feed = feed != null ? feed.id : null;
        s.feedW = feed != null ? feed.w : 0;
        s.feedH = feed != null ? feed.h : 0;
        s.watchers = feed != null ? feed.watchers : 0;

        // The attract loop pages through the games that have a best score here.
        List<ArcadeGame> scored = new ArrayList<>();
        for (ArcadeGame g : ArcadeGame.values()) {
            if (be.top(g) != null) scored.add(g);
        }
        if (scored.isEmpty()) {
            s.shownGame = null;
            s.shownTop = null;
        } else {
            s.shownGame = scored.get((int) ((now / PAGE_MS) % scored.size()));
            s.shownTop = be.top(s.shownGame);
        }
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        float yaw = switch (s.facing) {
            case EAST -> 270f;
            case SOUTH -> 180f;
            case WEST -> 90f;
            default -> 0f;
        };
        poseStack.pushPose();
        poseStack.translate(0.5f, 0, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        poseStack.translate(-0.5f, 0, -0.5f);

        float x0 = SCREEN_X0 / 16f, x1 = SCREEN_X1 / 16f, y0 = SCREEN_Y0 / 16f, y1 = SCREEN_Y1 / 16f;
        float z = SCREEN_Z / 16f;
        int trim = s.trim;
        boolean showFeed = s.feed != null && s.feedW > 0 && s.feedH > 0;
        collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(WHITE), (pose, vc) -> {
            // Bezel in the skin's colour, then the dark tube.
            quad(pose, vc, x0 - 0.5f / 16f, y0 - 0.5f / 16f, x1 + 0.5f / 16f, y1 + 0.5f / 16f, z + 0.002f, trim);
            quad(pose, vc, x0, y0, x1, y1, z, showFeed ? 0xFF000000 : 0xFF030806);
        });

        if (showFeed) {
            // The feed, fitted into the tube with its aspect kept.
            float tw = x1 - x0, th = y1 - y0;
            float fit = Math.min(tw / s.feedW, th / s.feedH);
            float fw = s.feedW * fit, fh = s.feedH * fit;
            float fx0 = x0 + (tw - fw) / 2f, fy0 = y0 + (th - fh) / 2f;
            collector.submitCustomGeometry(poseStack, RenderTypes.text(s.feed), (pose, vc) -> {
                float zf = z - 0.001f;
                // The tube is seen from the front (-z), so u runs from x1 to x0.
                vc.addVertex(pose, fx0 + fw, fy0, zf).setColor(-1).setUv(0, 1).setLight(BRIGHT);
                vc.addVertex(pose, fx0, fy0, zf).setColor(-1).setUv(1, 1).setLight(BRIGHT);
                vc.addVertex(pose, fx0, fy0 + fh, zf).setColor(-1).setUv(1, 0).setLight(BRIGHT);
                vc.addVertex(pose, fx0 + fw, fy0 + fh, zf).setColor(-1).setUv(0, 0).setLight(BRIGHT);
            });
            text(poseStack, collector, "\u25CF " + tr("live"), y1 - 1.3f / 16f, 0.9f,
                    blink(s.now, 500) ? 0xFFFF5252 : 0xFF8A1C1C);
            if (s.watchers > 0) {
                text(poseStack, collector, tr("watchers", s.watchers), y0 + 0.9f / 16f, 0.8f,
                        0xFFE6ECFF);
            }
        } else if (s.busy) {
            int accent = s.game != null ? s.game.accent() : ArcadeFrame.NEON_GREEN;
            text(poseStack, collector, tr("playing"), y1 - 3.5f / 16f, 1.0f,
                    blink(s.now, 450) ? 0xFFFFFFFF : 0xFF8A93A8);
            if (s.game != null) {
                text(poseStack, collector, Component.translatable(s.game.titleKey()).getString(),
                        y0 + 4.5f / 16f, 1.4f, accent);
            }
        } else {
            if (s.shownGame != null && s.shownTop != null) {
                text(poseStack, collector, Component.translatable(s.shownGame.titleKey()).getString(),
                        y1 - 2.2f / 16f, 1.0f, s.shownGame.accent());
                text(poseStack, collector, tr("high", s.shownTop.name()), y1 - 4.6f / 16f,
                        0.9f, 0xFFFFD54F);
                text(poseStack, collector, String.format("%,d", s.shownTop.score()), y1 - 6.8f / 16f,
                        1.2f, 0xFFE6ECFF);
            } else {
                text(poseStack, collector, Component.translatable("minigamesarcade.menu.title").getString(),
                        y1 - 3.5f / 16f, 1.2f, ArcadeFrame.rainbow(s.now, 0f));
            }
            if (blink(s.now, 600)) {
                text(poseStack, collector, tr("insert"), y0 + 1.4f / 16f, 0.9f, trim);
            }
        }

        if (s.wipe < 1f) {
            // CRT wipe: a bright band opening out from the middle of the tube, fading as it goes.
            float mid = (y0 + y1) / 2f, half = (y1 - y0) / 2f * s.wipe;
            int alpha = (int) (200 * (1f - s.wipe));
            collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(WHITE), (pose, vc) ->
                    quad(pose, vc, x0, mid - half, x1, mid + half, z - 0.003f,
                            ArcadeFrame.withAlpha(0xFFFFFF, alpha)));
        }
        poseStack.popPose();
    }

    private static boolean blink(long now, long period) {
        return (now / period) % 2 == 0;
    }

    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.cabinet.screen." + key, args).getString();
    }

    /** A flat quad facing the front (-z), at depth {@code z}. */
    private static void quad(PoseStack.Pose pose, VertexConsumer vc, float x0, float y0, float x1, float y1,
                             float z, int color) {
        int ov = OverlayTexture.NO_OVERLAY;
        vc.addVertex(pose, x1, y0, z).setColor(color).setUv(0, 1).setOverlay(ov).setLight(BRIGHT).setNormal(pose, 0, 0, -1);
        vc.addVertex(pose, x0, y0, z).setColor(color).setUv(1, 1).setOverlay(ov).setLight(BRIGHT).setNormal(pose, 0, 0, -1);
        vc.addVertex(pose, x0, y1, z).setColor(color).setUv(1, 0).setOverlay(ov).setLight(BRIGHT).setNormal(pose, 0, 0, -1);
        vc.addVertex(pose, x1, y1, z).setColor(color).setUv(0, 0).setOverlay(ov).setLight(BRIGHT).setNormal(pose, 0, 0, -1);
    }

    /**
     * One centred line on the tube at height {@code y}, {@code size} sixteenths of a block tall,
     * shrunk to fit the tube's width.
     */
    private static void text(PoseStack poseStack, SubmitNodeCollector collector, String line, float y,
                             float size, int color) {
        if (line.isEmpty()) return;
        Font font = Minecraft.getInstance().font;
        int width = Math.max(1, font.width(line));
        float maxW = (SCREEN_X1 - SCREEN_X0 - 1f) / 16f;
        float sc = Math.min(size / 16f / font.lineHeight, maxW / width);
        poseStack.pushPose();
        poseStack.translate((SCREEN_X0 + SCREEN_X1) / 32f, y, SCREEN_Z / 16f - 0.004f);
        // Text faces +z; turn it round to face the front.
        poseStack.mulPose(Axis.YP.rotationDegrees(180f));
        poseStack.scale(sc, -sc, sc);
        FormattedCharSequence seq = Component.literal(line).getVisualOrderText();
        collector.submitText(poseStack, -width / 2f, -4f, seq, false, Font.DisplayMode.POLYGON_OFFSET,
                BRIGHT, color, 0, 0);
        poseStack.popPose();
    }
}
