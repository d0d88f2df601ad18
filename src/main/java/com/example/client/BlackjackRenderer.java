/*
 * Draws a blackjack table's per-seat cards, bet chips and text labels from a per-frame snapshot.
 * extractRenderState copies each occupied seat of the block entity into the reusable State arrays,
 * turning deal timestamps into 0–1 slide progress against the wall clock and totalling only cards
 * that have landed. submit then rotates the scene to the block's facing and sends three kinds of
 * output through the collector: card quads from one sprite sheet, stacked chip boxes, and flat
 * text labels. The two methods share data only through State, and submit relies on the arrays
 * extractRenderState filled.
 */
package com.example.client;

import com.example.arcade.BlackjackRules;
import com.example.block.WideMachineBlock;
import com.example.block.entity.BlackjackBlockEntity;
import com.example.network.BlackjackNetworking;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The blackjack table: the players' and dealer's cards as quads sampled from a
 * single sprite sheet, a chip stack for every seat with a bet, and flat
 * name/total labels plus results lying on the felt, all positioned per seat.
 * Card deal animation is derived from the block entity's timestamps.
 */
public class BlackjackRenderer implements BlockEntityRenderer<BlackjackBlockEntity, BlackjackRenderer.State> {
    /**
     * Chip boxes take their colors from vertex colors, and each face samples the full 0–1 UV range
     * of this texture.
     */
    private static final Identifier CHIP_TEXTURE = Identifier.fromNamespaceAndPath(
            "minigamesarcade", "textures/misc/claw_rig.png");
    private static final Identifier CARDS = Identifier.fromNamespaceAndPath(
            "minigamesarcade", "textures/misc/cards.png");

    /**
     * Caps how many cards per hand are copied and drawn; fill truncates longer hands, and the
     * State arrays are sized to it.
     */
    private static final int MAX_CARDS = 11;
    /**
     * Height of the felt in machine-local pixels. Cards, chips and labels are placed just above
     * it.
     */
    private static final float TOP = 13.5F;
    /** Card quad width (x) / depth (z) and the face-up fan spread. */
    private static final float CARD_W = 1.4F;
    private static final float CARD_D = 1.9F;
    /**
     * The fan step is smaller than CARD_W, so neighbouring cards overlap by 0.45 px.
     */
    private static final float FAN = 0.95F;
    /** The shoe the deal animates from (machine-local px). */
    private static final float SHOE_X = 26.3F;
    private static final float SHOE_Z = 10.9F;
    /** Flight length of a dealt card, in milliseconds. */
    private static final float SLIDE_MS = 220F;

    /** Per-seat spot positions (machine-local px x, z). */
    private static final float[][] SPOTS = {{16F, 3.6F}, {23.2F, 5.6F}, {8.8F, 5.6F}};

    /**
     * Measures label widths in flat so that each label can be scaled to fit its slot.
     */
    private final Font font;

    public BlackjackRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.font();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public int getViewDistance() {
        return 40;
    }

    /**
     * Seat spots and the shoe reach past x = 16 px, so the geometry extends beyond the block's own
     * cell and must still draw when that cell is off screen.
     */
    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    @Override
    public void extractRenderState(BlackjackBlockEntity be, State state, float partialTick,
                                   Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, breakProgress);
        // Falls back to NORTH if the block state has no FACING property.
        state.facing = be.getBlockState().hasProperty(WideMachineBlock.FACING)
                ? be.getBlockState().getValue(WideMachineBlock.FACING) : Direction.NORTH;
        // A block-light floor of 9 keeps the table readable at night.
        if (be.getLevel() != null) {
            // Light is sampled at the position above the block and raised to at least block light
            // 9.
            state.light = LightCoordsUtil.max(
                    LightCoordsUtil.getLightCoords(be.getLevel(), be.getBlockPos().above()),
                    LightCoordsUtil.pack(9, 0));
            // Game time wraps every 24000 ticks, with the partial tick added. It only drives the
            // blink of winning results.
            state.time = (be.getLevel().getGameTime() % 24000L) + partialTick;
        }

        // Compared with the seat's card timestamps, so those timestamps must use the same
        // millisecond clock for the deal to animate.
        long now = System.currentTimeMillis();
        for (int i = 0; i < BlackjackBlockEntity.SEATS; i++) {
            BlackjackBlockEntity.Seat seat = be.seat(i);
            state.used[i] = !seat.empty();
            // Arrays for empty seats keep stale values, but used[i] is false, so submit skips
            // them.
            if (seat.empty()) continue;
            state.name[i] = seat.name;
            state.bet[i] = seat.bet;
            state.n[i] = fill(seat.cards, seat.cardAt, state.cards[i], state.slide[i], now);
            state.dn[i] = fill(seat.dealer, seat.dealerAt, state.dealer[i], state.dealerSlide[i], now);
            // Only fully landed cards (slide at 1) count toward the shown total, so the number
            // does not reveal a card still in flight.
            int landed = 0;
            java.util.List<Integer> down = new java.util.ArrayList<>();
            for (int k = 0; k < state.n[i]; k++) {
                if (state.slide[i][k] >= 1F) {
                    down.add(state.cards[i][k]);
                    landed++;
                }
            }
            // A total of 0 tells submit to leave the number off the name label. Dealer cards are
            // not totalled here.
            state.total[i] = landed == 0 ? 0 : BlackjackRules.total(down);
            // The result stays hidden until the round is over and its reveal time has passed.
            boolean over = seat.phase == BlackjackNetworking.PHASE_OVER && now >= seat.resultAt;
            state.result[i] = over ? seat.result : 0;
            state.paid[i] = seat.paid;
        }
    }

    /**
     * Copies at most MAX_CARDS card values into out, writes each card's slide progress into slide,
     * and returns how many were copied.
     */
    private static int fill(java.util.List<Integer> cards, java.util.List<Long> at, int[] out,
                            float[] slide, long now) {
        int n = Math.min(MAX_CARDS, cards.size());
        for (int k = 0; k < n; k++) {
            out[k] = cards.get(k);
            // A card with no timestamp uses start 0, which yields progress 1, so it is drawn
            // already landed.
            long start = k < at.size() ? at.get(k) : 0L;
            // Progress is the elapsed time over SLIDE_MS, clamped to 0–1. For example, 110 ms
            // elapsed gives 0.5. A start time in the future clamps to 0, and row skips cards at 0.
            slide[k] = Math.max(0F, Math.min(1F, (now - start) / SLIDE_MS));
        }
        return n;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Maps the facing to a yaw: NORTH and any other value give 0, EAST 270, SOUTH 180 and WEST
        // 90.
        float facingYaw = switch (state.facing) {
            case EAST -> 270F;
            case SOUTH -> 180F;
            case WEST -> 90F;
            default -> 0F;
        };
        poseStack.pushPose();
        // Translating to the block centre before rotating, then back, spins the scene about the
        // centre rather than a corner.
        poseStack.translate(0.5F, 0F, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees(facingYaw));
        poseStack.translate(-0.5F, 0F, -0.5F);
        int light = state.light;

        // Both geometry submissions are skipped when no seat is occupied.
        boolean any = false;
        for (boolean u : state.used) any |= u;
        if (any) {
            collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(CARDS), (pose, vc) -> {
                for (int i = 0; i < BlackjackBlockEntity.SEATS; i++) {
                    if (!state.used[i]) continue;
                    float sx = SPOTS[i][0];
                    float sz = SPOTS[i][1];
                    // The player's hand sits 2.3 px past the spot in z and the dealer's hand 4.55
                    // px past it.
                    row(pose, vc, light, state.cards[i], state.slide[i], state.n[i], sx, sz + 2.3F);
                    row(pose, vc, light, state.dealer[i], state.dealerSlide[i], state.dn[i], sx, sz + 4.55F);
                }
            });
            collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(CHIP_TEXTURE), (pose, vc) -> {
                for (int i = 0; i < BlackjackBlockEntity.SEATS; i++) {
                    if (!state.used[i] || state.bet[i] <= 0) continue;
                    float sx = SPOTS[i][0];
                    float sz = SPOTS[i][1];
                    // Stack height is 1 + bet/2, capped at 8. A bet of 1 gives 1 chip, a bet of 5
                    // gives 3, and bets of 14 or more give 8.
                    int chips = Math.min(8, 1 + state.bet[i] / 2);
                    // Chip color tier depends on the bet: 10 and up, then 4 to 9, then below 4.
                    int col = state.bet[i] >= 10 ? 0xFF2A2A34
                            : state.bet[i] >= 4 ? 0xFF2A6AE8 : 0xFFE8283A;
                    for (int k = 0; k < chips; k++) {
                        // Chips are 0.16 px tall and stack upward from just above the felt.
                        float y = TOP + 0.02F + k * 0.16F;
                        // Every second chip is white with light grey sides. The others use the
                        // tier color, with sides at 75% brightness.
                        boolean stripe = (k % 2) == 1;
                        box(pose, vc, light, sx - 0.42F, y, sz - 0.42F, sx + 0.42F, y + 0.16F, sz + 0.42F,
                                stripe ? 0xFFF4F4F4 : col,
                                stripe ? 0xFFD0D0D8 : NeonSignRenderer.scaleRgb(col, 0.75F));
                    }
                }
            });
        }

        for (int i = 0; i < BlackjackBlockEntity.SEATS; i++) {
            if (!state.used[i]) continue;
            float sx = SPOTS[i][0];
            float sz = SPOTS[i][1];
            // Appends the landed total to the player's name only once at least one card has
            // landed.
            String label = state.total[i] > 0 ? state.name[i] + "  " + state.total[i] : state.name[i];
            flat(poseStack, collector, label, sx, TOP + 0.03F, sz + 6.05F, 4.6F, 0.085F, 0xFFFFF2D0);
            if (state.result[i] != 0) {
                boolean win = state.result[i] == BlackjackNetworking.RESULT_BLACKJACK
                        || state.result[i] == BlackjackNetworking.RESULT_WIN
                        || state.result[i] == BlackjackNetworking.RESULT_DEALER_BUST;
                // Wins alternate between gold and white every 4 ticks of the time value. A push
                // uses pale blue, and every other result uses red.
                int col = win ? ((int) (state.time / 4.0F) % 2 == 0 ? 0xFFFFE04A : 0xFFFFFFFF)
                        : state.result[i] == BlackjackNetworking.RESULT_PUSH ? 0xFFE6ECFF : 0xFFFF6A7A;
                // The translation key ends in the numeric result code, and the paid amount is
                // passed as its argument.
                String text = Component.translatable(
                        "minigamesarcade.blackjack.table." + state.result[i], state.paid[i]).getString();
                flat(poseStack, collector, text, sx, TOP + 0.12F, sz + 3.45F, 4.8F, 0.11F, col);
            }
        }

        poseStack.popPose();
    }

    /**
     * One seat's cards: each quad eases from the shoe to its fanned resting
     * spot over a slide progress (ease-out, with a little lift mid-flight).
     * A negative card value is drawn as the card back.
     */
    private static void row(PoseStack.Pose pose, VertexConsumer vc, int light,
                            int[] cards, float[] slide, int n, float cx, float cz) {
        // The span of the fan: 3 cards give 2 × 0.95 + 1.4 = 3.3 px.
        float width = (n - 1) * FAN + CARD_W;
        for (int k = 0; k < n; k++) {
            float p = slide[k];
            if (p <= 0F) continue;
            // Quadratic ease-out: p = 0.5 gives e = 0.75, so a card covers most of its path early.
            float e = 1F - (1F - p) * (1F - p);
            // Card 0 rests at the high-x end and each later card steps FAN toward lower x. With n
            // = 3 and cx = 16, the centres are 16.95, 16.0 and 15.05, symmetric about cx.
            float tx = cx + width * 0.5F - CARD_W * 0.5F - k * FAN;
            float x = SHOE_X + (tx - SHOE_X) * e;
            float z = SHOE_Z + (cz - SHOE_Z) * e;
            // Each later card rests 0.012 px higher so overlapping cards stack. The arc term is 0
            // at both ends of the flight and about 0.125 px at p = 0.5.
            float y = TOP + 0.03F + k * 0.012F + 0.25F * (float) Math.sin(p * Math.PI) * (1F - p);

            int card = cards[k];
            // The sheet is a grid of 14 columns by 4 rows. A card back uses column 13 of row 0,
            // and a face card uses its rank's column and its suit's row.
            int col = card < 0 ? 13 : BlackjackRules.rank(card);
            int rowIndex = card < 0 ? 0 : BlackjackRules.suit(card);
            float u0 = col / 14F;
            float u1 = (col + 1) / 14F;
            float v0 = rowIndex / 4F;
            float v1 = (rowIndex + 1) / 4F;

            // Converts the card's edges from pixels to block units. The edge named left is at the
            // higher x.
            float xl = (x + CARD_W * 0.5F) / 16F;
            float xr = (x - CARD_W * 0.5F) / 16F;
            float zf = (z + CARD_D * 0.5F) / 16F;
            float zn = (z - CARD_D * 0.5F) / 16F;
            float yy = y / 16F;
            int ov = OverlayTexture.NO_OVERLAY;
            // Vertices run around the quad with u0 mapped to the high-x edge and v0 to the far z
            // edge, and the normal points straight up.
            vc.addVertex(pose, xr, yy, zn).setColor(0xFFFFFFFF).setUv(u1, v1).setOverlay(ov).setLight(light).setNormal(pose, 0F, 1F, 0F);
            vc.addVertex(pose, xr, yy, zf).setColor(0xFFFFFFFF).setUv(u1, v0).setOverlay(ov).setLight(light).setNormal(pose, 0F, 1F, 0F);
            vc.addVertex(pose, xl, yy, zf).setColor(0xFFFFFFFF).setUv(u0, v0).setOverlay(ov).setLight(light).setNormal(pose, 0F, 1F, 0F);
            vc.addVertex(pose, xl, yy, zn).setColor(0xFFFFFFFF).setUv(u0, v1).setOverlay(ov).setLight(light).setNormal(pose, 0F, 1F, 0F);
        }
    }

    /** An axis-aligned box in 16-px model space: one color on top, another on the sides. */
    private static void box(PoseStack.Pose pose, VertexConsumer vc, int light,
                            float x0, float y0, float z0, float x1, float y1, float z1, int top, int side) {
        // Inputs are in 16-per-block pixels and are converted to block units here.
        float minX = x0 / 16F;
        float minY = y0 / 16F;
        float minZ = z0 / 16F;
        float maxX = x1 / 16F;
        float maxY = y1 / 16F;
        float maxZ = z1 / 16F;
        // Emits the top face and then four sides; there is no bottom face. quad reorders the
        // vertices of each face to agree with its normal.
        quad(pose, vc, light, top, 0, 1, 0, minX, maxY, minZ, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ);
        quad(pose, vc, light, side, 0, 0, -1, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ, maxX, minY, minZ);
        quad(pose, vc, light, side, 0, 0, 1, minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ);
        quad(pose, vc, light, side, -1, 0, 0, minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ);
        quad(pose, vc, light, side, 1, 0, 0, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, maxX, minY, maxZ);
    }

    /** One quad whose vertex order is reversed whenever the winding's
     *  cross-product normal disagrees with the given face normal. */
    private static void quad(PoseStack.Pose pose, VertexConsumer vc, int light, int color,
                             float nx, float ny, float nz,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3) {
        // The cross product of (v1 − v0) and (v2 − v0) gives the normal implied by the given
        // vertex order.
        float cx = (y1 - y0) * (z2 - z0) - (z1 - z0) * (y2 - y0);
        float cy = (z1 - z0) * (x2 - x0) - (x1 - x0) * (z2 - z0);
        float cz = (x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0);
        int ov = OverlayTexture.NO_OVERLAY;
        // A non-negative dot product keeps the given order, so a degenerate zero case also keeps
        // it. Otherwise the vertices are emitted in reverse while keeping their UVs.
        if (cx * nx + cy * ny + cz * nz >= 0F) {
            vc.addVertex(pose, x0, y0, z0).setColor(color).setUv(0F, 0F).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, x1, y1, z1).setColor(color).setUv(0F, 1F).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, x2, y2, z2).setColor(color).setUv(1F, 1F).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, x3, y3, z3).setColor(color).setUv(1F, 0F).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
        } else {
            vc.addVertex(pose, x3, y3, z3).setColor(color).setUv(1F, 0F).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, x2, y2, z2).setColor(color).setUv(1F, 1F).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, x1, y1, z1).setColor(color).setUv(0F, 1F).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, x0, y0, z0).setColor(color).setUv(0F, 0F).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
        }
    }

    /** A flat label lying on the felt, at machine-local px. */
    private void flat(PoseStack poseStack, SubmitNodeCollector collector, String text,
                      float x, float y, float z, float maxWidth, float maxScale, int color) {
        // Null or empty text draws nothing.
        if (text == null || text.isEmpty()) return;
        // The minimum of 1 keeps the later division from dividing by zero.
        int width = Math.max(1, font.width(text));
        // Scale shrinks long text to fit maxWidth but never exceeds maxScale. For example, a width
        // of 100 gives 4.6/100 = 0.046, while a width of 40 would give 0.115 and is capped at
        // 0.085.
        float sc = Math.min(maxScale, maxWidth / width) / 16F;
        poseStack.pushPose();
        poseStack.translate(x / 16F, y / 16F, z / 16F);
        // Turning 180° about y and −90° about x lays the text flat on the felt. The negative y
        // scale then flips the font's downward y axis.
        poseStack.mulPose(Axis.YP.rotationDegrees(180F));
        poseStack.mulPose(Axis.XP.rotationDegrees(-90F));
        poseStack.scale(sc, -sc, sc);
        FormattedCharSequence seq = Component.literal(text).getVisualOrderText();
        // Offsetting x by −width/2 centres the text on the point, and −4 shifts it about half a
        // line up. The text is drawn at packed full brightness.
        collector.submitText(poseStack, -width / 2F, -4F, seq, false,
                Font.DisplayMode.POLYGON_OFFSET, 15728880, color, 0,
                NeonSignRenderer.scaleRgb(color, 0.3F));
        poseStack.popPose();
    }

    /** One frame's worth of table state, copied out of the block entity. */
    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        /**
         * Full-bright packed light, used if the block entity has no level to sample.
         */
        int light = 15728880;
        float time;
        final boolean[] used = new boolean[BlackjackBlockEntity.SEATS];
        final String[] name = new String[BlackjackBlockEntity.SEATS];
        final int[] bet = new int[BlackjackBlockEntity.SEATS];
        final int[] n = new int[BlackjackBlockEntity.SEATS];
        final int[] dn = new int[BlackjackBlockEntity.SEATS];
        /**
         * Fixed-size arrays are reused each frame. Only the first n[i] or dn[i] entries of each
         * seat's rows are meaningful.
         */
        final int[][] cards = new int[BlackjackBlockEntity.SEATS][MAX_CARDS];
        final int[][] dealer = new int[BlackjackBlockEntity.SEATS][MAX_CARDS];
        final float[][] slide = new float[BlackjackBlockEntity.SEATS][MAX_CARDS];
        final float[][] dealerSlide = new float[BlackjackBlockEntity.SEATS][MAX_CARDS];
        final int[] total = new int[BlackjackBlockEntity.SEATS];
        final int[] result = new int[BlackjackBlockEntity.SEATS];
        final int[] paid = new int[BlackjackBlockEntity.SEATS];
    }
}
