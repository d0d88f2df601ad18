/*
 * Draws a Hoop Shot machine in the world from a snapshot of its block entity. extractRenderState
 * copies the facing, round state, score, tickets and best entry into State. It also turns the game
 * clock into ticks left, ticks since the finish and the hoop's sideways offset. submit rotates
 * into the machine's frame and calls hoop and then board in that frame. The board's three lines
 * come from one of three cases: an active round, the 200 ticks after a finish, or idle.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.HoopSim;
import com.example.arcade.ScoreEntry;
import com.example.block.HoopShotBlock;
import com.example.block.entity.HoopMachineBlockEntity;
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
 * Renders a Hoop Shot machine from its BOTTOM block: the back board and the rim where
 * {@link HoopSim} puts them (sliding in the last part of a round), the net under the rim, and
 * the score board over the back board — time and score during a round (orange when on fire),
 * the result after it, the best score when idle.
 */
public class HoopMachineRenderer implements BlockEntityRenderer<HoopMachineBlockEntity, HoopMachineRenderer.State> {

    /**
     * Bound for the entitySolid geometry; every vertex MachineDraw.box emits uses UV 0,0, so the
     * colours come from the vertex colour.
     */
    private static final Identifier TEX = Identifier.fromNamespaceAndPath("minigamesarcade",
            "textures/misc/hoop_fx.png");
    private static final int FULL = MachineDraw.FULL;
    /**
     * One bar every 30 degrees around the rim; the same loop also places one net strand per bar.
     */
    private static final int RIM_SEGMENTS = 12;

    private final Font font;

    public HoopMachineRenderer(BlockEntityRendererProvider.Context context) {
        font = context.font();
    }

    /** Everything {@link #submit} needs. */
    public static class State extends BlockEntityRenderState {
        /**
         * Degrees from NeonSignRenderer.yRot; submit rotates by the negative of this.
         */
        float yRot;
        boolean active, onFire;
        String player = "";
        int score, tickets;
        /**
         * Both hold ticks with the partial tick added, so the countdown moves smoothly between
         * ticks; sinceFinish is negative while the finish tick is still ahead.
         */
        double ticksLeft, sinceFinish;
        /** The hoop's sideways offset (machine c). */
        double hoopC;
        /**
         * Null when the machine's top list is empty; the idle board then leaves its best line
         * blank.
         */
        @Nullable ScoreEntry best;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(HoopMachineBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        // A block state without FACING falls back to north instead of failing.
        Direction f = be.getBlockState().hasProperty(HoopShotBlock.FACING)
                ? be.getBlockState().getValue(HoopShotBlock.FACING) : Direction.NORTH;
        s.yRot = NeonSignRenderer.yRot(f);
        // With no level the clock reads 0, so every time field is measured from zero.
        long tick = be.getLevel() == null ? 0 : be.getLevel().getGameTime();
        double now = tick + partialTick;
        s.active = be.active();
        s.onFire = be.onFire();
        s.player = be.player();
        s.score = be.score();
        s.tickets = be.tickets();
        s.ticksLeft = be.endTick() - now;
        s.sinceFinish = now - be.finishTick();
        // The hoop stays centred until slideStart and only moves while active. After that it uses
        // HoopSim.hoopOffset of the whole ticks since slideStart, so the slide steps by tick and
        // ignores partialTick.
        s.hoopC = s.active && tick >= be.slideStart() ? HoopSim.hoopOffset(tick - be.slideStart()) : 0;
        s.best = be.top().isEmpty() ? null : be.top().getFirst();
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        // Moves to the block's centre on x and z but keeps y at the block's bottom, so the
        // rotation turns the machine about its own vertical axis.
        poseStack.translate(0.5, 0, 0.5);
        // Local +z now points out of the front (a), local -x along c.
        poseStack.mulPose(Axis.YP.rotationDegrees(-s.yRot));
        // Neither method pushes a rotation of its own, so both draw in this rotated frame; popPose
        // afterwards restores the caller's stack.
        hoop(s, poseStack, collector);
        board(s, poseStack, collector);
        poseStack.popPose();
    }

    // --- back board, rim and net -----------------------------------------------

    private void hoop(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        // Negated because local -x runs along c; the board, rim, net and bracket all start from
        // this x, so they slide together.
        float x = (float) -s.hoopC;
        // The same colour also paints the bracket.
        int rim = s.onFire ? 0xFFFF6A1A : 0xFFFF5252;
        collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(TEX), (pose, vc) -> {
            float ba = (float) HoopSim.BOARD_A;
            float half = (float) HoopSim.BOARD_HALF;
            // The board is a slab 0.04 deep whose front face lies at BOARD_A; the painted square,
            // the bracket and the score text are all placed against that face.
            MachineDraw.box(pose, vc, x - half, (float) HoopSim.BOARD_Y0, ba - 0.04f,
                    x + half, (float) HoopSim.BOARD_Y1, ba, 0xFFF2F2F2, FULL);
            // The square painted over the rim.
            MachineDraw.box(pose, vc, x - 0.15f, (float) HoopSim.RIM_Y + 0.02f, ba, x + 0.15f,
                    (float) HoopSim.RIM_Y + 0.22f, ba + 0.003f, 0xFFFF5252, FULL);
            // The rim: a ring of short bars.
            float ry = (float) HoopSim.RIM_Y;
            float t = (float) HoopSim.RIM_TUBE;
            for (int i = 0; i < RIM_SEGMENTS; i++) {
                // Example: i = 0 gives angle 0 and a bar at (x, RIM_A + RIM_R); i = 3 gives 90
                // degrees and a bar at (x + RIM_R, RIM_A).
                double ang = 2 * Math.PI * i / RIM_SEGMENTS;
                float cx = x + (float) (Math.sin(ang) * HoopSim.RIM_R);
                float cz = (float) (HoopSim.RIM_A + Math.cos(ang) * HoopSim.RIM_R);
                // Each bar is 0.1 across on x and z and spans RIM_TUBE above and below RIM_Y.
                MachineDraw.box(pose, vc, cx - 0.05f, ry - t, cz - 0.05f, cx + 0.05f, ry + t, cz + 0.05f, rim, FULL);
                // The net hangs under the rim, narrowing.
                float nx = x + (float) (Math.sin(ang) * HoopSim.RIM_R * 0.7);
                float nz = (float) (HoopSim.RIM_A + Math.cos(ang) * HoopSim.RIM_R * 0.7);
                // A thin vertical strand 0.02 thick at 0.7 of the rim radius, running from 0.3
                // below RIM_Y up to the bars' lower edge.
                MachineDraw.box(pose, vc, nx - 0.01f, ry - 0.3f, nz - 0.01f, nx + 0.01f, ry - t, nz + 0.01f,
                        0xFFEDEDED, FULL);
            }
            // The bracket from the board to the rim.
            MachineDraw.box(pose, vc, x - 0.03f, ry - 0.04f, ba, x + 0.03f, ry, (float) (HoopSim.RIM_A - HoopSim.RIM_R),
                    rim, FULL);
        });
    }

    // --- the score board -------------------------------------------------------

    private void board(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        String[] lines = lines(s);
        poseStack.pushPose();
        // Places the origin 0.08 below the board's top and 0.005 in front of its face, so the text
        // clears the board; each following line steps down 0.09 from here.
        poseStack.translate(0, HoopSim.BOARD_Y1 - 0.08, HoopSim.BOARD_A + 0.005);
        for (int i = 0; i < lines.length; i++) {
            int color = i == 0 ? ArcadeFrame.NEON_PINK : s.onFire ? 0xFFFF6A1A
                    : s.active && s.ticksLeft < 100 && i == 1 ? ArcadeFrame.RED : ArcadeFrame.NEON_CYAN;
            // Starts at 0.008 per pixel and shrinks until the line fits 0.9 wide; an empty line
            // draws nothing.
            MachineDraw.text(font, poseStack, collector, lines[i], -i * 0.09f, 0.008f, 0.9f, color);
        }
        poseStack.popPose();
    }

    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.hoop_shot." + key, args).getString();
    }

    private static String[] lines(State s) {
        if (s.active) {
            // Whole seconds rounded up: 21.5 ticks left gives 1.075 and shows 2, and a negative
            // remainder shows 0.
            int seconds = Math.max(0, (int) Math.ceil(s.ticksLeft / 20));
            return new String[] {s.player, tr("board_time", seconds), tr("board_score", s.score)};
        }
        // A finish tick still ahead makes sinceFinish negative, so that case falls through to the
        // idle board.
        if (s.sinceFinish >= 0 && s.sinceFinish < 200) {
            return new String[] {tr("board_over"), tr("board_score", s.score),
                    s.tickets >= 0 ? tr("board_tickets", s.tickets) : ""};
        }
        // Idle board: the game name, the best entry if there is one, and the cost to play.
        return new String[] {Component.translatable("minigamesarcade.game.hoop_shot").getString(),
                s.best == null ? "" : tr("board_best", s.best.name(), s.best.score()),
                tr("board_insert", ArcadeEconomy.HOOP_COST)};
    }
}
