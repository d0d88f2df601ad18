/*
 * Each frame, extractRenderState copies what the block entity reports into a State (facing, round
 * data, and per hole the pest kind, rise, ticks since smashed and points), and submit then draws
 * only from that State, so extraction has to run first. The pose is turned to the block's facing
 * about its centre; pests draws the eight holes, the pests and the floating points, and board
 * draws three text lines on the back panel. A pest's height comes from its up and down ticks
 * spread over RISE_TICKS. The board picks its lines by mode: a round in progress, the 200 ticks
 * after one ends, or idle.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ScoreEntry;
import com.example.block.WhackMachineBlock;
import com.example.block.entity.WhackMachineBlockEntity;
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
 * Renders Silverfish Smash: the pests rising out of the eight holes (grey silverfish, golden
 * ones, purple endermite decoys), a flash and the points over a smashed one, and the board on
 * the back panel: score, time and combo during a round, the result after it, the best score
 * when idle.
 */
public class WhackMachineRenderer implements BlockEntityRenderer<WhackMachineBlockEntity, WhackMachineRenderer.State> {

    private static final Identifier TEX = Identifier.fromNamespaceAndPath("minigamesarcade",
            "textures/misc/silverfish_smash_fx.png");
    private static final int FULL = MachineDraw.FULL;
    /**
     * Indexed by pest kind; kind 0 means an empty hole and is skipped before any lookup, so its
     * entry is never read.
     */
    private static final int[] PEST_COLORS = {0, 0xFF9AA3AD, 0xFFFFD54F, 0xFFB04DFF};
    /** Ticks a pest takes to rise out of (or sink into) its hole. */
    private static final float RISE_TICKS = 3f;
    /** Ticks a smashed pest shows its points. */
    private static final float HIT_TICKS = 9f;

    private final Font font;

    public WhackMachineRenderer(BlockEntityRendererProvider.Context context) {
        font = context.font();
    }

    /** Everything {@link #submit} needs. */
    public static class State extends BlockEntityRenderState {
        float yRot;
        boolean active;
        String player = "";
        int score, combo, tickets;
        double ticksLeft, sinceFinish;
        final int[] kind = new int[WhackMachineBlockEntity.HOLES];
        /** 0 = in the hole, 1 = fully out. */
        final float[] rise = new float[WhackMachineBlockEntity.HOLES];
        /** Ticks since the pest was smashed, or -1. */
        final float[] sinceHit = new float[WhackMachineBlockEntity.HOLES];
        final int[] pts = new int[WhackMachineBlockEntity.HOLES];
        @Nullable ScoreEntry best;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(WhackMachineBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        Direction f = be.getBlockState().hasProperty(WhackMachineBlock.FACING)
                ? be.getBlockState().getValue(WhackMachineBlock.FACING) : Direction.NORTH;
        s.yRot = NeonSignRenderer.yRot(f);
        // Time in ticks with the partial tick added, so rising and sinking move smoothly between
        // ticks; with no level every timing is measured from 0.
        double now = be.getLevel() == null ? 0 : be.getLevel().getGameTime() + partialTick;
        s.active = be.active();
        s.player = be.player();
        s.score = be.score();
        s.combo = be.combo();
        s.tickets = be.tickets();
        // Goes negative once the round's end tick has passed; lines clamps it when showing
        // seconds.
        s.ticksLeft = be.endTick() - now;
        s.sinceFinish = now - be.finishTick();
        s.best = be.top().isEmpty() ? null : be.top().getFirst();
        for (int i = 0; i < WhackMachineBlockEntity.HOLES; i++) {
            // A machine with no round in progress shows no pests at all, whatever the holes hold.
            s.kind[i] = s.active ? be.kind(i) : 0;
            s.pts[i] = be.pts(i);
            // -1 marks a pest that has not been smashed.
            s.sinceHit[i] = be.hit(i) >= 0 ? (float) (now - be.hit(i)) : -1f;
            float out = (float) Math.min(1, (now - be.up(i)) / RISE_TICKS);
            float in = (float) Math.min(1, Math.max(0, (be.down(i) - now) / RISE_TICKS));
            // The rise is the smaller of rising out and sinking back, kept within 0..1; once
            // smashed the sinking is ignored. Example: up at 100, down at 110, now 109: out =
            // min(1, 9/3) = 1, in = 1/3, so rise = 1/3.
            s.rise[i] = s.kind[i] == 0 ? 0 : Math.max(0, Math.min(out, be.hit(i) >= 0 ? 1 : in));
        }
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.translate(0.5, 0, 0.5);
        // The origin stays at the block centre after this turn, which is why lx and lz shift
        // machine coordinates by 0.5.
        poseStack.mulPose(Axis.YP.rotationDegrees(-s.yRot));
        pests(s, poseStack, collector);
        board(s, poseStack, collector);
        poseStack.popPose();
    }

    // --- the deck ------------------------------------------------------------

    /** Machine coordinates (from the front-left corner) in this pose: +x right, +z out of the front. */
    private static float lx(double machineX) {
        // Example: machine x 0.75 becomes 0.25; lz flips depth, so machine z 0.3 becomes 0.2.
        return (float) (machineX - 0.5);
    }

    private static float lz(double machineZ) {
        return (float) (0.5 - machineZ);
    }

    private void pests(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        float deck = (float) WhackMachineBlock.DECK_Y;
        collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(TEX), (pose, vc) -> {
            for (int i = 0; i < WhackMachineBlockEntity.HOLES; i++) {
                // Holes sit in two rows of four: column i % 4 gives x 0.25, 0.75, 1.25 or 1.75,
                // and row i / 4 gives z 0.3 or 0.68. Hole 5 lands at machine (0.75, 0.68).
                float cx = lx(0.25 + 0.5 * (i % 4));
                float cz = lz(i / 4 == 0 ? 0.3 : 0.68);
                // The hole itself: a dark square in the deck.
                MachineDraw.box(pose, vc, cx - 0.12f, deck - 0.001f, cz - 0.12f, cx + 0.12f, deck + 0.002f, cz + 0.12f,
                        0xFF0A0610, s.lightCoords);
                // The dark hole is drawn for every slot; only the pest is skipped when empty or
                // fully sunk.
                if (s.kind[i] == 0 || s.rise[i] <= 0) continue;
                boolean smashed = s.sinceHit[i] >= 0;
                // A smashed pest is drawn flattened, at a quarter of the height of a live one.
                float h = (smashed ? 0.04f : 0.16f) * s.rise[i];
                // White on even whole ticks since the smash, its own colour on odd ones, which
                // makes it flash.
                int color = smashed && ((int) s.sinceHit[i]) % 2 == 0 ? 0xFFFFFFFF : PEST_COLORS[s.kind[i]];
                // Body, and a head toward the player.
                MachineDraw.box(pose, vc, cx - 0.07f, deck, cz - 0.09f, cx + 0.07f, deck + h, cz + 0.05f, color, FULL);
                // The head is the body colour darkened to 80% and a little lower, set toward the
                // front.
                MachineDraw.box(pose, vc, cx - 0.05f, deck, cz + 0.05f, cx + 0.05f, deck + h * 0.8f, cz + 0.1f,
                        NeonSignRenderer.scaleRgb(color, 0.8f), FULL);
            }
        });
        // Points over the pests just smashed.
        for (int i = 0; i < WhackMachineBlockEntity.HOLES; i++) {
            // Points show only for the first HIT_TICKS ticks after a smash.
            if (s.sinceHit[i] < 0 || s.sinceHit[i] >= HIT_TICKS) continue;
            float cx = lx(0.25 + 0.5 * (i % 4));
            float cz = lz(i / 4 == 0 ? 0.3 : 0.68);
            // Only positive values get "+"; negative ones already carry their minus, and zero
            // shows as "0".
            String label = (s.pts[i] > 0 ? "+" : "") + s.pts[i];
            int color = s.pts[i] < 0 ? 0xFFB04DFF : s.kind[i] == 2 ? 0xFFFFD54F : 0xFFFFFFFF;
            poseStack.pushPose();
            // The label climbs 0.02 per tick, so by tick 9 it has risen 0.18 above its start.
            poseStack.translate(cx, deck + 0.25f + s.sinceHit[i] * 0.02f, cz);
            MachineDraw.text(font, poseStack, collector, label, 0, 0.01f, 0.4f, color);
            poseStack.popPose();
        }
    }

    // --- the board -----------------------------------------------------------

    private void board(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        String[] lines = lines(s);
        poseStack.pushPose();
        // The front of the back panel, centred across the two halves.
        poseStack.translate(lx(1.0), 0, lz(0.75) + 0.003f);
        for (int i = 0; i < lines.length; i++) {
            int color = i == 0 ? ArcadeFrame.NEON_PINK : s.active && s.ticksLeft < 100 && i == 1
                    ? ArcadeFrame.RED : ArcadeFrame.NEON_CYAN;
            // Lines step down 0.055 each from 0.98 above the deck.
            MachineDraw.text(font, poseStack, collector, lines[i], 0.98f - i * 0.055f, 0.005f, 1.7f, color);
        }
        poseStack.popPose();
    }

    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.silverfish_smash." + key, args).getString();
    }

    private static String[] lines(State s) {
        if (s.active) {
            // Rounds ticks up to whole seconds: 21 ticks left shows 2, and any negative value
            // shows 0.
            int seconds = Math.max(0, (int) Math.ceil(s.ticksLeft / 20));
            // The combo multiplier goes up by 1 for each full WHACK_SMASH_COMBO_STEP of combo,
            // capped at WHACK_SMASH_MAX_MULTIPLIER.
            return new String[] {s.player, tr("board_score", s.score),
                    tr("board_time", seconds) + "  " + tr("board_combo", Math.min(ArcadeEconomy.WHACK_SMASH_MAX_MULTIPLIER,
                            1 + s.combo / ArcadeEconomy.WHACK_SMASH_COMBO_STEP))};
        }
        // Results stay up for 200 ticks after the finish; a negative ticket count leaves the third
        // line blank.
        if (s.sinceFinish >= 0 && s.sinceFinish < 200) {
            return new String[] {tr("board_over"), tr("board_score", s.score),
                    s.tickets >= 0 ? tr("board_tickets", s.tickets) : ""};
        }
        // Idle board: the game name, the top score if any (otherwise the insert prompt), then the
        // insert prompt.
        return new String[] {Component.translatable("minigamesarcade.game.silverfish_smash").getString(),
                s.best == null ? tr("board_insert", ArcadeEconomy.WHACK_SMASH_COST) : tr("board_best", s.best.name(), s.best.score()),
                tr("board_insert", ArcadeEconomy.WHACK_SMASH_COST)};
    }
}
