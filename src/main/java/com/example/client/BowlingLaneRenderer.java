/*
 * Each frame copies the lane block entity's ball, pins, phase, player, tickets and rolls into a
 * reusable State, turning lane coordinates (across, height, along) into offsets from the START
 * block with local(). submit then draws the ball and pins as boxes in one solid textured pass and
 * writes the score sheet above the far end of the lane. lines() picks what the sheet says: a live
 * game, a game that finished within the last 200 ticks, or the idle hint. marks() turns the flat
 * roll list into frame marks.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.BowlingManager;
import com.example.block.BowlingAlleyBlock;
import com.example.block.entity.BowlingLaneBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Renders a bowling lane from its START block: the ball rolling down the lane (or in the
 * gutter), the ten pins standing or scattered, and the score sheet on the pinsetter hood —
 * the ten frames with their marks and running totals, the result of a finished game, or the
 * hint when the lane is free.
 */
public class BowlingLaneRenderer implements BlockEntityRenderer<BowlingLaneBlockEntity, BowlingLaneRenderer.State> {

    /**
     * The one texture that every ball and pin box is drawn with, through RenderTypes.entitySolid.
     */
    private static final Identifier TEX = Identifier.fromNamespaceAndPath("minigamesarcade",
            "textures/misc/bowling_fx.png");
    private static final int FULL = MachineDraw.FULL;
    private static final int BALL_COLOR = 0xFF3A2B8C;
    private static final int PIN_COLOR = 0xFFF4F1EA;
    private static final int PIN_STRIPE = 0xFFD32F2F;
    /**
     * Height of a standing pin in blocks; a fallen pin is drawn with this as its length along the
     * lane's x.
     */
    private static final float PIN_HEIGHT = 0.24f;

    private final Font font;

    public BowlingLaneRenderer(BlockEntityRendererProvider.Context context) {
        font = context.font();
    }

    /** Everything {@link #submit} needs, in the START block's local space. */
    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        boolean active;
        String player = "";
        int phase;
        int tickets;
        /**
         * Game ticks since the block entity's finish tick, including the partial tick; lines()
         * shows the finished-game sheet while it is in [0, 200).
         */
        double sinceFinish;
        boolean ballLive;
        /** The ball's local position. */
        Vec3 ball = Vec3.ZERO;
        /**
         * These arrays are sized once by PINS and overwritten on every extract, so one State is
         * reused across frames.
         */
        final Vec3[] pins = new Vec3[BowlingLaneBlockEntity.PINS];
        final boolean[] standing = new boolean[BowlingLaneBlockEntity.PINS];
        final boolean[] present = new boolean[BowlingLaneBlockEntity.PINS];
        /**
         * Cleared and refilled on each extract so it mirrors the block entity's current rolls.
         */
        final List<Integer> rolls = new ArrayList<>();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(BowlingLaneBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        BlockPos pos = be.getBlockPos();
        s.facing = be.getBlockState().hasProperty(BowlingAlleyBlock.FACING)
                ? be.getBlockState().getValue(BowlingAlleyBlock.FACING) : Direction.NORTH;
        // With no level, now is 0, so sinceFinish becomes minus the finish tick; if that tick is
        // positive the finished-game branch in lines() is skipped.
        double now = be.getLevel() == null ? 0 : be.getLevel().getGameTime() + partialTick;
        s.active = be.active();
        s.player = be.player();
        s.phase = be.phase();
        s.tickets = be.tickets();
        s.sinceFinish = now - be.finishTick();
        s.ballLive = be.ballLive();
        // Between server steps the ball carries on at its speed.
        double ax = be.ballX() + be.ballVx() * 0.05 * partialTick;
        double aa = be.ballA() + be.ballVa() * 0.05 * partialTick;
        // The centre sits one radius above the lane surface, so the ball's box rests on the
        // surface.
        s.ball = local(pos, s.facing, ax, BowlingAlleyBlock.SURFACE_Y + BowlingLaneBlockEntity.BALL_RADIUS, aa);
        for (int i = 0; i < BowlingLaneBlockEntity.PINS; i++) {
            s.pins[i] = local(pos, s.facing, be.pinX(i), BowlingAlleyBlock.SURFACE_Y, be.pinA(i));
            s.standing[i] = be.pinStanding(i);
            s.present[i] = be.pinPresent(i);
        }
        s.rolls.clear();
        s.rolls.addAll(be.rolls());
    }

    /** Lane coordinates relative to the START block's corner. */
    private static Vec3 local(BlockPos start, Direction f, double across, double y, double along) {
        // Subtracting the START corner leaves offsets in the same space as the pose stack handed
        // to submit.
        return BowlingAlleyBlock.toWorld(start, f, across, y, along)
                .subtract(start.getX(), start.getY(), start.getZ());
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(TEX), (pose, vc) -> {
            if (s.ballLive) {
                float r = (float) BowlingLaneBlockEntity.BALL_RADIUS;
                MachineDraw.box(pose, vc, (float) s.ball.x - r, (float) s.ball.y - r, (float) s.ball.z - r,
                        (float) s.ball.x + r, (float) s.ball.y + r, (float) s.ball.z + r, BALL_COLOR, FULL);
            }
            // In the sweep phase fallen pins are hidden while standing ones are still drawn.
            boolean sweeping = s.phase == BowlingLaneBlockEntity.PHASE_SWEEP;
            for (int i = 0; i < BowlingLaneBlockEntity.PINS; i++) {
                if (!s.present[i] || sweeping && !s.standing[i]) continue;
                float w = (float) BowlingLaneBlockEntity.PIN_RADIUS;
                float x = (float) s.pins[i].x;
                float y = (float) s.pins[i].y;
                float z = (float) s.pins[i].z;
                if (s.standing[i]) {
                    MachineDraw.box(pose, vc, x - w, y, z - w, x + w, y + PIN_HEIGHT, z + w, PIN_COLOR, FULL);
                    // A band from 70% to 76% of the pin's height, 0.002 wider on each side so it
                    // sits just outside the pin body instead of on the same faces.
                    MachineDraw.box(pose, vc, x - w - 0.002f, y + PIN_HEIGHT * 0.7f, z - w - 0.002f,
                            x + w + 0.002f, y + PIN_HEIGHT * 0.76f, z + w + 0.002f, PIN_STRIPE, FULL);
                } else {
                    // A fallen pin lies flat across the lane.
                    MachineDraw.box(pose, vc, x - PIN_HEIGHT / 2, y, z - w, x + PIN_HEIGHT / 2, y + 2 * w, z + w,
                            PIN_COLOR, FULL);
                }
            }
        });
        sheet(s, poseStack, collector);
    }

    // --- the score sheet on the hood ------------------------------------------

    private void sheet(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        String[] lines = lines(s);
        // Passing BlockPos.ZERO makes local() return a pure offset: 1.75 up, just in front of the
        // block at LENGTH - 1 along the lane.
        Vec3 at = local(BlockPos.ZERO, s.facing, 0, 1.75, BowlingAlleyBlock.LENGTH - 1.0 - 0.01);
        poseStack.pushPose();
        poseStack.translate(at.x, at.y, at.z);
        // Face back up the lane, toward the bowler.
        poseStack.mulPose(Axis.YP.rotationDegrees(180 - s.facing.toYRot()));
        for (int i = 0; i < lines.length; i++) {
            int color = i == 0 ? ArcadeFrame.NEON_PINK : ArcadeFrame.NEON_CYAN;
            MachineDraw.text(font, poseStack, collector, lines[i], -i * 0.1f, 0.008f, 0.95f, color);
        }
        poseStack.popPose();
    }

    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.bowling." + key, args).getString();
    }

    /** The frames' marks: X a strike, / a spare, - a miss. */
    static String marks(List<Integer> rolls) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        // Stops once the rolls run out, so a game in progress gives marks only for the frames
        // begun; for example rolls 10, 7, 3, 0, 5 give "X|7/|-5".
        for (int f = 0; f < 10 && i < rolls.size(); f++) {
            if (f > 0) out.append('|');
            if (f < 9) {
                int r1 = rolls.get(i);
                // A strike fills frames one to nine with a single roll, so only one roll is
                // consumed.
                if (r1 == 10) {
                    out.append('X');
                    i++;
                    continue;
                }
                out.append(mark(r1));
                // The second roll is printed only once it exists; stepping i by 2 past the end is
                // harmless because the loop condition then ends the loop.
                if (i + 1 < rolls.size()) {
                    int r2 = rolls.get(i + 1);
                    out.append(r1 + r2 == 10 ? "/" : mark(r2));
                }
                i += 2;
            } else {
                // The tenth: a full rack again after each strike or spare.
                int standing = 10;
                // Up to three rolls; standing tracks the pins left and refills to 10 after a
                // strike or spare. For rolls 10, 7, 3: X, standing refills to 10, then 7 leaves 3,
                // then 3 equals standing and prints "/", giving "X7/".
                for (int k = 0; k < 3 && i < rolls.size(); k++, i++) {
                    int r = rolls.get(i);
                    out.append(standing == 10 && r == 10 ? "X" : r == standing ? "/" : mark(r));
                    standing = standing - r == 0 ? 10 : standing - r;
                }
            }
        }
        return out.toString();
    }

    private static String mark(int pins) {
        return pins == 0 ? "-" : String.valueOf(pins);
    }

    private static String[] lines(State s) {
        if (s.active) {
            // Totals stop at the first negative entry, so only frames up to that point get a
            // running total.
            int[] frames = BowlingManager.frameScores(s.rolls);
            StringBuilder totals = new StringBuilder();
            for (int f = 0; f < 10; f++) {
                if (frames[f] < 0) break;
                if (f > 0) totals.append(' ');
                totals.append(frames[f]);
            }
            BowlingManager.Next next = BowlingManager.next(s.rolls);
            // The frame shown is next.frame() + 1, and the header line also carries the running
            // total.
            return new String[] {s.player, tr("board_frame", next.frame() + 1, BowlingManager.total(s.rolls)),
                    marks(s.rolls), totals.toString()};
        }
        // A finished game stays on the sheet for 200 ticks; a negative ticket count leaves that
        // line blank.
        if (s.sinceFinish >= 0 && s.sinceFinish < 200) {
            return new String[] {tr("board_over"), tr("board_score", BowlingManager.total(s.rolls)),
                    s.tickets >= 0 ? tr("board_tickets", s.tickets) : "", marks(s.rolls)};
        }
        // Idle sheet: the block's name and the cost to start a game.
        return new String[] {Component.translatable("block.minigamesarcade.bowling_alley").getString(),
                tr("board_insert", ArcadeEconomy.BOWL_COST)};
    }

    /** Lanes are six blocks long: keep drawing while the START block is off screen. */
    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }
}
