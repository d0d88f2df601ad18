package com.example.client;

import com.example.arcade.ScoreEntry;
import com.example.arcade.SkeeBallSim;
import com.example.block.SkeeBallBlock;
import com.example.block.entity.SkeeLaneBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Renders a skee-ball lane from its START block: the rings and the two 100 pockets on the target
 * board (the last pocket hit flashes), and the score board over the back board — player, score
 * and balls left during a game, the result after it, the best score when idle.
 */
public class SkeeLaneRenderer implements BlockEntityRenderer<SkeeLaneBlockEntity, SkeeLaneRenderer.State> {

    private static final Identifier TEX = Identifier.fromNamespaceAndPath("minigamesarcade",
            "textures/misc/skee_glow.png");
    private static final int FULL = MachineDraw.FULL;
    /** Ring colours from the 10 (outer) to the 50 (centre). */
    private static final int[] RING_COLORS = {0xFF3E5CFF, 0xFF3EF0FF, 0xFF39FF6A, 0xFFFFD54F, 0xFFFF3EC8};
    private static final float FLASH_TICKS = 20f;

    private final Font font;

    public SkeeLaneRenderer(BlockEntityRendererProvider.Context context) {
        font = context.font();
    }

    /** Everything {@link #submit} needs. */
    public static class State extends BlockEntityRenderState {
        float yRot;
        boolean active;
        String player = "";
        int score, ballsLeft, tickets, lastPocket;
        double sincePocket, sinceFinish;
        @Nullable ScoreEntry best;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(SkeeLaneBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        Direction f = be.getBlockState().hasProperty(SkeeBallBlock.FACING)
                ? be.getBlockState().getValue(SkeeBallBlock.FACING) : Direction.NORTH;
        s.yRot = NeonSignRenderer.yRot(f);
        double now = be.getLevel() == null ? 0 : be.getLevel().getGameTime() + partialTick;
        s.active = be.active();
        s.player = be.player();
        s.score = be.score();
        s.ballsLeft = be.ballsLeft();
        s.tickets = be.tickets();
        s.lastPocket = be.lastPocket();
        s.sincePocket = now - be.lastPocketTick();
        s.sinceFinish = now - be.finishTick();
        s.best = be.top().isEmpty() ? null : be.top().getFirst();
    }

    /** The lane is four blocks long: its far end is drawn from here even when this block is off screen. */
    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.translate(0.5, 0, 0.5);
        // Local +z now runs down the lane (a), local -x to the player's right (c).
        poseStack.mulPose(Axis.YP.rotationDegrees(-s.yRot));
        target(s, poseStack, collector);
        board(s, poseStack, collector);
        poseStack.popPose();
    }

    // --- the target board ----------------------------------------------------

    private void target(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        float y = (float) (SkeeBallSim.BOARD_Y - SkeeBallSim.RADIUS) + 0.002f;
        boolean flash = s.sincePocket >= 0 && s.sincePocket < FLASH_TICKS && ((int) s.sincePocket) % 4 < 2;
        collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(TEX), (pose, vc) -> {
            // Rings, outer first, as square frames stacked a hair apart.
            for (int i = 4; i >= 0; i--) {
                float r = (float) (SkeeBallSim.RING * (i + 1));
                int points = i == 4 ? 10 : 50 - i * 10;
                int color = flash && s.lastPocket == points ? 0xFFFFFFFF : RING_COLORS[4 - i];
                float a = (float) SkeeBallSim.BULL_A;
                MachineDraw.box(pose, vc, -r, y + (4 - i) * 0.001f, a - r, r, y + (4 - i) * 0.001f + 0.004f, a + r,
                        color, FULL);
            }
            // The two 100 pockets in the back corners.
            float a0 = (float) SkeeBallSim.CORNER_A;
            float a1 = (float) (SkeeBallSim.BACK_A - 0.02);
            float c0 = (float) SkeeBallSim.CORNER_C;
            float c1 = (float) SkeeBallSim.RAIL_C + (float) SkeeBallSim.RADIUS;
            int hundred = flash && s.lastPocket == 100 ? 0xFFFFFFFF : 0xFFFF5252;
            MachineDraw.box(pose, vc, c0, y, a0, c1, y + 0.006f, a1, hundred, FULL);
            MachineDraw.box(pose, vc, -c1, y, a0, -c0, y + 0.006f, a1, hundred, FULL);
        });
    }

    // --- the score board -----------------------------------------------------

    private void board(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        String[] lines = lines(s);
        poseStack.pushPose();
        // Over the back board, facing back up the lane toward the player.
        poseStack.translate(0, 1.6, SkeeBallSim.BACK_A - 0.01);
        poseStack.mulPose(Axis.YP.rotationDegrees(180));
        for (int i = 0; i < lines.length; i++) {
            int color = i == 0 ? ArcadeFrame.NEON_PINK : ArcadeFrame.NEON_CYAN;
            MachineDraw.text(font, poseStack, collector, lines[i], -i * 0.14f, 0.012f, 0.76f, color);
        }
        poseStack.popPose();
    }

    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.skee_ball." + key, args).getString();
    }

    private static String[] lines(State s) {
        if (s.active) {
            return new String[] {s.player, tr("board_score", s.score), tr("board_balls", s.ballsLeft)};
        }
        if (s.sinceFinish >= 0 && s.sinceFinish < 200) {
            return new String[] {tr("board_over"), tr("board_score", s.score),
                    s.tickets >= 0 ? tr("board_tickets", s.tickets) : ""};
        }
        return new String[] {Component.translatable("block.minigamesarcade.skee_ball").getString(),
                s.best == null ? "" : tr("board_best", s.best.name(), s.best.score()),
                tr("board_insert", com.example.arcade.ArcadeEconomy.SKEE_COST)};
    }
}
