/*
 * Draws a whole leaderboard wall as one panel anchored at its controller block. extractRenderState
 * handles the paging: it copies the controller's boards and moves a focused board to the front. It
 * picks one page of up to wallW / 2 boards by the clock, trims each board to the row limit and
 * flags recently moved names, storing the result as Column records. submit then draws the
 * background and frame, splits the width evenly among the columns, and writes titles, ranks,
 * scores and the scope footer.
 */
package com.example.client;

import com.example.arcade.ScoreEntry;
import com.example.block.LeaderboardBlock;
import com.example.block.entity.LeaderboardBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws a leaderboard wall from its controller cell (the lower-left one) across the whole wall: a themed panel
 * with one board per two cells of width, each a title in the game's accent and its ranks. With more boards than
 * fit, the pages cycle every {@code cycle} seconds; a board whose ranks just changed takes the first column for a
 * few seconds, and the names that moved up glow. Other cells draw nothing.
 */
public class LeaderboardRenderer implements BlockEntityRenderer<LeaderboardBlockEntity, LeaderboardRenderer.State> {
    /**
     * Used with the text render type so the quads come out as flat colours; every vertex uses UV
     * 0,0.
     */
    private static final Identifier WHITE = Identifier.withDefaultNamespace("textures/misc/white.png");
    /**
     * Packed full-bright light, given to both the quads and the text.
     */
    private static final int LIGHT = 0xF000F0;
    /** The panel's face stands this far in front of the block's back (the panel is 4 px deep). */
    private static final float PANEL_FRONT = 4f / 16f;
    /** Text rows per cell of wall height when the rows setting is 0 (fit the wall). */
    private static final int ROWS_PER_CELL = 4;
    /** How long a moved name glows. */
    private static final long MOVE_GLOW_MS = 4000L;

    private final Font font;

    /** One board as drawn: its title, accent, and lines (rank, name, score, glowing). */
    record Column(String title, int accent, List<String> names, List<String> scores, List<Boolean> glow) {}

    public static class State extends BlockEntityRenderState {
        /**
         * False for every cell except the controller, which makes submit return at once.
         */
        boolean draw;
        float yRot;
        int wallW, wallH;
        /**
         * Theme 0 until a controller extraction replaces it.
         */
        LeaderboardStyle.Theme theme = LeaderboardStyle.theme(0);
        String footer = "";
        /**
         * One entry per board on the current page, rebuilt on each extraction.
         */
        final List<Column> columns = new ArrayList<>();
    }

    public LeaderboardRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.font();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // The panel spreads past the controller's own block across the wall, so it keeps drawing
        // when that block alone is out of view.
        return true;
    }

    @Override
    public int getViewDistance() {
        // View distance in blocks.
        return 96;
    }

    @Override
    public void extractRenderState(LeaderboardBlockEntity be, State state, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumbling);
        // Cleared before the controller check, so a cell that stops being the controller keeps no
        // stale columns.
        state.columns.clear();
        state.draw = be.isController();
        if (!state.draw) return;
        BlockState block = be.getBlockState();
        Direction facing = block.hasProperty(LeaderboardBlock.FACING) ? block.getValue(LeaderboardBlock.FACING) : Direction.NORTH;
        state.yRot = NeonSignRenderer.yRot(facing);
        state.wallW = be.wallW();
        state.wallH = be.wallH();
        state.theme = LeaderboardStyle.theme(be.theme());
        state.footer = LeaderboardStyle.scopeLabel(be.scope());

        // Works on a copy, so moving the focused board never reorders the block entity's own list.
        List<LeaderboardBlockEntity.Board> boards = new ArrayList<>(be.boards());
        if (boards.isEmpty()) return;
        // A board that just changed leads.
        String focus = be.focusGame();
        // A focus id that matches no board leaves the order as it was.
        if (!focus.isEmpty()) {
            for (int i = 0; i < boards.size(); i++) {
                if (boards.get(i).game().equals(focus)) {
                    boards.add(0, boards.remove(i));
                    break;
                }
            }
        }
        // Example: wallW 5 with 7 boards gives 2 per page and (7 + 1) / 2 = 4 pages; a 1-wide wall
        // still shows 1 board per page.
        int perPage = Math.max(1, Math.min(boards.size(), be.wallW() / 2));
        int pages = (boards.size() + perPage - 1) / perPage;
        long now = System.currentTimeMillis();
        // While a board has focus the wall holds page 0 so that board stays in view. Otherwise the
        // page is wall-clock seconds divided by the cycle, modulo pages: with cycle 10 and 4 pages
        // each page shows for 10 s, looping every 40 s. Math.max(1, ...) stops a cycle of 0 from
        // dividing by zero.
        int page = focus.isEmpty() ? (int) (now / 1000L / Math.max(1, be.cycle()) % pages) : 0;
        // Auto rows: wallH 3 gives 3 * 4 - 2 = 10, and wallH 1 gives max(3, 2) = 3.
        int rows = be.rows() > 0 ? be.rows() : Math.max(3, be.wallH() * ROWS_PER_CELL - 2);
        Map<String, LeaderboardBlockEntity.Move> moves = be.moves();
        // The last page can be short: with 7 boards at 2 per page, page 3 holds only index 6.
        for (int i = page * perPage; i < Math.min(boards.size(), (page + 1) * perPage); i++) {
            LeaderboardBlockEntity.Board b = boards.get(i);
            List<String> names = new ArrayList<>();
            List<String> scores = new ArrayList<>();
            List<Boolean> glow = new ArrayList<>();
            for (int r = 0; r < Math.min(rows, b.entries().size()); r++) {
                ScoreEntry e = b.entries().get(r);
                // Ranks are 1-based positions in the board's entry order.
                names.add((r + 1) + ". " + e.name());
                scores.add(LeaderboardStyle.formatScore(b.game(), e.score()));
                // Moves are keyed "game|name"; the glow test uses the same wall-clock milliseconds
                // as the move's atMs.
                LeaderboardBlockEntity.Move m = moves.get(b.game() + "|" + e.name());
                glow.add(m != null && now - m.atMs() < MOVE_GLOW_MS);
            }
            state.columns.add(new Column(LeaderboardStyle.title(b.game()), LeaderboardStyle.accent(b.game()),
                    names, scores, glow));
        }
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (!s.draw) return;
        poseStack.pushPose();
        // Local frame: origin at the controller's centre, +z out of the face, +x to the viewer's right.
        poseStack.translate(0.5f, 0.5f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(-s.yRot));
        // Moves the plane from the block's centre back to the panel face and then 0.002 in front
        // of it: -0.5 + 0.25 + 0.002 = -0.248 on local z.
        poseStack.translate(0f, 0f, -0.5f + PANEL_FRONT + 0.002f);
        // With the controller at the lower left, the panel runs from its left and bottom edges
        // across wallW blocks to the right and wallH blocks up.
        float left = -0.5f, bottom = -0.5f, right = left + s.wallW, top = bottom + s.wallH;
        LeaderboardStyle.Theme t = s.theme;

        collector.submitCustomGeometry(poseStack, RenderTypes.text(WHITE), (pose, vc) -> {
            // The background sits at depth 0 and the four frame strips 0.001 in front, so the
            // strips win the depth test.
            quad(pose, vc, left, bottom, right, top, 0f, t.bg());
            float f = 0.04f;
            // The top and bottom strips use frameA and the sides frameB, each 0.04 wide.
            quad(pose, vc, left, top - f, right, top, 0.001f, t.frameA());
            quad(pose, vc, left, bottom, right, bottom + f, 0.001f, t.frameA());
            quad(pose, vc, left, bottom, left + f, top, 0.001f, t.frameB());
            quad(pose, vc, right - f, bottom, right, top, 0.001f, t.frameB());
        });

        // The footer is still drawn under this message.
        if (s.columns.isEmpty()) {
            text(poseStack, collector, Component.translatable("minigamesarcade.leaderboard.empty").getString(),
                    (left + right) / 2f, (bottom + top) / 2f, 0.012f, t.text(), true);
        }
        // Splits the whole width evenly; Math.max keeps the division defined with no columns.
        // Example: a 4-wide wall with 2 columns gives 2 blocks each, with text inset 0.08 on both
        // sides.
        float colW = (right - left) / Math.max(1, s.columns.size());
        float lineH = 0.13f;
        for (int c = 0; c < s.columns.size(); c++) {
            Column col = s.columns.get(c);
            float cx0 = left + c * colW + 0.08f, cx1 = left + (c + 1) * colW - 0.08f;
            // The title sits 0.14 below the top, the first row a further 0.169 down, and each
            // later row 0.13 below the one before.
            float y = top - 0.14f;
            text(poseStack, collector, col.title(), (cx0 + cx1) / 2f, y, 0.011f, col.accent(), true);
            y -= lineH * 1.3f;
            for (int r = 0; r < col.names().size(); r++) {
                // A glowing row uses the board's accent colour for both the name and the score.
                int color = col.glow().get(r) ? col.accent() : t.text();
                textLeft(poseStack, collector, col.names().get(r), cx0, y, 0.008f, color);
                textRight(poseStack, collector, col.scores().get(r), cx1, y, 0.008f, color);
                y -= lineH;
                // Rows stop once y falls below bottom + 0.12, above the footer at bottom + 0.08,
                // even when the rows setting asked for more.
                if (y < bottom + 0.12f) break;
            }
        }
        text(poseStack, collector, s.footer, (left + right) / 2f, bottom + 0.08f, 0.006f,
                ArcadeFrame.withAlpha(t.text(), 0xA0), false);
        poseStack.popPose();
    }

    /** A flat quad in the panel's plane at depth {@code z}, both windings. */
    private static void quad(PoseStack.Pose pose, VertexConsumer vc, float x0, float y0, float x1, float y1, float z,
                             int color) {
        // The first four vertices go round one way and the last four retrace them backwards, so
        // one of the two faces always points at the viewer.
        vc.addVertex(pose, x0, y0, z).setColor(color).setUv(0, 0).setLight(LIGHT);
        vc.addVertex(pose, x1, y0, z).setColor(color).setUv(0, 0).setLight(LIGHT);
        vc.addVertex(pose, x1, y1, z).setColor(color).setUv(0, 0).setLight(LIGHT);
        vc.addVertex(pose, x0, y1, z).setColor(color).setUv(0, 0).setLight(LIGHT);
        vc.addVertex(pose, x0, y1, z).setColor(color).setUv(0, 0).setLight(LIGHT);
        vc.addVertex(pose, x1, y1, z).setColor(color).setUv(0, 0).setLight(LIGHT);
        vc.addVertex(pose, x1, y0, z).setColor(color).setUv(0, 0).setLight(LIGHT);
        vc.addVertex(pose, x0, y0, z).setColor(color).setUv(0, 0).setLight(LIGHT);
    }

    private void text(PoseStack poseStack, SubmitNodeCollector collector, String s, float cx, float y, float scale,
                      int color, boolean glow) {
        // Centres by half the scaled width: a 40 px string at scale 0.01 is 0.4 blocks wide and
        // starts 0.2 left of cx.
        draw(poseStack, collector, s, cx - font.width(s) * scale / 2f, y, scale, color, glow);
    }

    private void textLeft(PoseStack poseStack, SubmitNodeCollector collector, String s, float x, float y, float scale,
                          int color) {
        draw(poseStack, collector, s, x, y, scale, color, false);
    }

    private void textRight(PoseStack poseStack, SubmitNodeCollector collector, String s, float x1, float y, float scale,
                           int color) {
        // Ends the text at x1 by starting it one scaled width to the left.
        draw(poseStack, collector, s, x1 - font.width(s) * scale, y, scale, color, false);
    }

    /** Text with its left end at x and its middle at y, in blocks. */
    private void draw(PoseStack poseStack, SubmitNodeCollector collector, String s, float x, float y, float scale,
                      int color, boolean glow) {
        // An empty string pushes no pose and submits nothing.
        if (s.isEmpty()) return;
        poseStack.pushPose();
        // 0.004 puts the text in front of the frame strips at 0.001.
        poseStack.translate(x, y, 0.004f);
        // The y scale is negative because font coordinates grow downward while the panel's +y
        // points up.
        poseStack.scale(scale, -scale, scale);
        // The -4 offset centres the glyphs on y; a glowing line gets an outline at 30% of its
        // colour, and other lines get 0.
        collector.submitText(poseStack, 0f, -4f, Component.literal(s).getVisualOrderText(), false,
                Font.DisplayMode.POLYGON_OFFSET, LIGHT, color, 0,
                glow ? NeonSignRenderer.scaleRgb(color, 0.3f) : 0);
        poseStack.popPose();
    }
}
