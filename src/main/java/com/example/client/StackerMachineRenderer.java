package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.block.StackerMachineBlock;
import com.example.block.entity.StackerMachineBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws the Block Stacker machine's screen: a glowing 7 x 15 grid on the front of the machine,
 * lit up to the height of the tower (the run in progress or the last one), with the minor and
 * major prize lines. While the machine is free a light sweeps up and down the grid to draw
 * players in.
 */
public class StackerMachineRenderer
        implements BlockEntityRenderer<StackerMachineBlockEntity, StackerMachineRenderer.State> {

    private static final Identifier GLOW =
            Identifier.fromNamespaceAndPath("minigamesarcade", "textures/misc/skee_glow.png");

    private static final int COLS = ArcadeEconomy.STACKER_COLS;
    private static final int ROWS = ArcadeEconomy.STACKER_ROWS;
    /** The grid on the front face, in blocks: from 2 px above the deck to near the top. */
    private static final float GRID_X0 = 2f / 16f;
    private static final float GRID_X1 = 14f / 16f;
    private static final float GRID_Y0 = 12f / 16f;
    private static final float GRID_Y1 = 30f / 16f;
    /** Just in front of the upper half's face (the shape's front sits at 4 px). */
    private static final float FACE_Z = 4f / 16f - 0.005f;
    private static final int LIGHT = 15728880;

    public static class State extends BlockEntityRenderState {
        float yRot;
        int rows;
        boolean busy;
        long timeMs;
    }

    public StackerMachineRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(StackerMachineBlockEntity be, State state, float partialTick,
                                   Vec3 cameraPosition, ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPosition, crumblingOverlay);
        Direction facing = be.getBlockState().hasProperty(StackerMachineBlock.FACING)
                ? be.getBlockState().getValue(StackerMachineBlock.FACING) : Direction.NORTH;
        state.yRot = NeonSignRenderer.yRot(facing);
        state.rows = Math.min(ROWS, be.rows());
        state.busy = be.busy();
        state.timeMs = System.currentTimeMillis();
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState cameraRenderState) {
        poseStack.pushPose();
        poseStack.translate(0.5f, 0f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(state.yRot));
        poseStack.translate(-0.5f, 0f, -0.5f);
        long t = state.timeMs;
        // Attract sweep: one row lit, bouncing up and down the free machine.
        int sweep = (int) ((t / 120) % (2L * (ROWS - 1)));
        int attractRow = sweep < ROWS ? sweep : 2 * (ROWS - 1) - sweep;
        collector.submitCustomGeometry(poseStack, RenderTypes.text(GLOW), (pose, vc) -> {
            float cw = (GRID_X1 - GRID_X0) / COLS;
            float ch = (GRID_Y1 - GRID_Y0) / ROWS;
            rect(pose, vc, GRID_X0 - 0.01f, GRID_Y0 - 0.01f, GRID_X1 + 0.01f, GRID_Y1 + 0.01f, 0xFF0A0A12, FACE_Z + 0.001f);
            for (int r = 0; r < ROWS; r++) {
                int glow = StackerScreen.GLOW[r];
                boolean lit = r < state.rows || (!state.busy && state.rows == 0 && r == attractRow);
                int color = lit ? glow : (glow & 0x00FFFFFF) | 0x30000000;
                for (int c = 0; c < COLS; c++) {
                    float x0 = GRID_X0 + c * cw;
                    float y0 = GRID_Y0 + r * ch;
                    rect(pose, vc, x0 + cw * 0.1f, y0 + ch * 0.1f, x0 + cw * 0.9f, y0 + ch * 0.9f, color, FACE_Z);
                }
            }
            // Prize lines over the minor and the major rows.
            int pulse = (int) (160 + 90 * Math.sin(t / 240.0));
            float minorY = GRID_Y0 + ArcadeEconomy.STACKER_MINOR_ROW * ch;
            rect(pose, vc, GRID_X0, minorY - 0.004f, GRID_X1, minorY + 0.004f, (pulse << 24) | 0xFFD54F, FACE_Z - 0.001f);
            rect(pose, vc, GRID_X0, GRID_Y1 - 0.004f, GRID_X1, GRID_Y1 + 0.004f, (pulse << 24) | 0xFF3EC8, FACE_Z - 0.001f);
        });
        poseStack.popPose();
    }

    /** A flat glowing rectangle on the face, from (x0, y0) to (x1, y1), facing -z. */
    private static void rect(PoseStack.Pose pose, VertexConsumer vc, float x0, float y0, float x1, float y1,
                             int color, float z) {
        vc.addVertex(pose, x0, y0, z).setColor(color).setUv(0.25f, 0.5f).setLight(LIGHT);
        vc.addVertex(pose, x0, y1, z).setColor(color).setUv(0.25f, 0.5f).setLight(LIGHT);
        vc.addVertex(pose, x1, y1, z).setColor(color).setUv(0.25f, 0.5f).setLight(LIGHT);
        vc.addVertex(pose, x1, y0, z).setColor(color).setUv(0.25f, 0.5f).setLight(LIGHT);
    }
}
