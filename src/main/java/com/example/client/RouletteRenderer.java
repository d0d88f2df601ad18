/*
 * Draws a roulette table block entity: a spinning 37-pocket wheel with a ball, chip stacks on a
 * betting board, a winner marker and two lines of status text. Each frame, extractRenderState
 * copies the block entity's phase, result, chips, history and timing into a State, and derives the
 * wheel and ball positions from game time. submit then rotates everything by the block's facing
 * and sends geometry through the collector. Shapes are given in pixel units (sixteenths of a
 * block); ring, wall and box divide by 16 and all feed quad, which picks a vertex winding that
 * faces the given normal.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.RouletteRules;
import com.example.block.RouletteTableBlock;
import com.example.block.entity.RouletteBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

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

public class RouletteRenderer implements BlockEntityRenderer<RouletteBlockEntity, RouletteRenderer.State> {

    private static final Identifier WHITE =
        Identifier.fromNamespaceAndPath("minigamesarcade", "textures/misc/claw_rig.png");

    /**
     * Wheel center in pixels; the CZ of 7.4 px matches the 0.4625-block offset that submit undoes
     * when it centers and scales the wheel.
     */
    private static final float CX = 8f, CZ = 7.4f;
    /**
     * Radii and heights in pixels, outermost first: rim wall and lip, sloped ball track, pocket
     * ring, central cone edge, and the radius where a landed ball rests.
     */
    private static final float RIM_R = 6.6f, RIM_Y = 13.4f;
    private static final float TRACK_R = 6.2f;
    private static final float RING_R = 5.3f, RING_Y = 12.5f;
    private static final float CONE_R = 3.5f;
    private static final float POCKET_R = 4.45f;

    /**
     * Angular width of one of the 37 pockets, about 0.1698 rad.
     */
    private static final float SLICE = (float) (Math.PI * 2 / 37);

    /**
     * Radians per tick, so one full wheel turn takes about 2π / 0.035 ≈ 180 ticks.
     */
    private static final float WHEEL_SPEED = 0.035f;
    /**
     * Extra angle, in radians, that the ball leads its pocket at the start of a spin (about seven
     * turns); the lead shrinks to zero by the end.
     */
    private static final float BALL_LEAD = 44f;
    private static final float WHEEL_SCALE = 1.15f;

    private static final int RED = 0xFFD8283A;
    private static final int BLACK = 0xFF1A1820;
    private static final int GREEN = 0xFF2EA858;
    private static final int WOOD = 0xFF8A4A22;
    private static final int WOOD_D = 0xFF5A2C12;
    private static final int GOLD = 0xFFFFC93C;

    private final Font font;

    // Layout of the betting board grid, in pixels
    private static final float L_X0 = 2.7f;
    /**
     * Board origin and row pitch in pixels; viewY steps rows by L_ROW, while viewX steps number
     * columns by exactly 1 px.
     */
    private static final float L_Y0 = 4f;
    private static final float L_ROW = 2.3f;

    /**
     * Per-frame snapshot filled by extractRenderState and read only by submit, so drawing never
     * touches the block entity.
     */
    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        int light = 0xF000F0;
        float time, wheel;
        boolean ball;
        float ballAngle, ballR, ballY;
        int phase;
        /**
         * A negative number means there is no result yet; it suppresses the ball, the marker and
         * the number text.
         */
        int number = -1;
        int seconds;
        int players;
        int pot;
        String history = "";
        /**
         * One chip count per betting spot, indexed the same way as RouletteRules spots and as
         * spotX and spotZ.
         */
        final int[] chips = new int[RouletteRules.SPOTS];
    }

    public RouletteRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.font();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public int getViewDistance() {
        return 48;
    }

    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    /**
     * Wraps game time at 100,000 ticks before scaling, which keeps the float small enough to stay
     * precise. Example: gameTime 100,005 and partialTick 0.5 give (5 + 0.5) * 0.035 = 0.1925 rad.
     */
    public static float wheelAngle(long gameTime, float partialTick) {
        return ((gameTime % 100_000L) + partialTick) * WHEEL_SPEED;
    }

    /**
     * Maps a ball radius onto the sloped track, clamped to the span between RING_R and TRACK_R.
     * Example: r = 5.75 gives frac 0.5, so y = 12.55 + 0.5 * 0.85 = 12.975. Any radius inside
     * RING_R sits at RING_Y + 0.05.
     */
    private static float trackY(float r) {
        float frac = Math.max(0, Math.min(1, (r - RING_R) / (TRACK_R - RING_R)));
        return RING_Y + 0.05f + frac * (RIM_Y - RING_Y - 0.05f);
    }

    @Override
    public void extractRenderState(RouletteBlockEntity blockEntity, State state, float partialTick, Vec3 cameraPos,
            ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTick, cameraPos, breakProgress);
        state.facing = blockEntity.getBlockState().hasProperty(RouletteTableBlock.FACING)
            ? blockEntity.getBlockState().getValue(RouletteTableBlock.FACING) : Direction.NORTH;
        state.phase = blockEntity.phase();
        state.number = blockEntity.number();
        state.players = blockEntity.players();
        state.pot = blockEntity.pot();
        for (int i = 0; i < RouletteRules.SPOTS; i++) state.chips[i] = blockEntity.chips(i);
        // The ball is cleared before the level check, so a block entity with no level draws no
        // ball, and the chip and phase values stay as copied.
        state.ball = false;
        if (blockEntity.getLevel() == null) return;
        // Light is sampled above the block and raised to at least block light 10, so the table
        // stays readable in the dark.
        state.light = LightCoordsUtil.max(
            LightCoordsUtil.getLightCoords(blockEntity.getLevel(), blockEntity.getBlockPos().above()),
            LightCoordsUtil.pack(10, 0));
        long gameTime = blockEntity.getLevel().getGameTime();
        // Game time within a 24,000-tick day plus the partial tick; submit divides this by 3, 4 or
        // 30 to drive blinking.
        state.time = (gameTime % 24000L) + partialTick;
        state.wheel = wheelAngle(gameTime, partialTick);
        // Rounds the remaining ticks up to whole seconds and clamps at zero. Example: 21 ticks
        // left gives 40 / 20 = 2, 20 left gives 1, and 0 left gives 0.
        state.seconds = (int) Math.max(0, (blockEntity.phaseEnd() - gameTime + 19) / 20);

        List<Integer> hist = blockEntity.history();
        StringBuilder sb = new StringBuilder();
        // Joins at most the first seven history entries, separated by two spaces.
        for (int i = 0; i < Math.min(7, hist.size()); i++)
            sb.append(i == 0 ? "" : "  ").append(hist.get(i));
        state.history = sb.toString();

        if (state.number < 0) return;
        // Center of the slice at index pocket(number), matching submit, which draws slice i of
        // WHEEL between wheel + i * SLICE and wheel + (i + 1) * SLICE.
        float pocket = (RouletteRules.pocket(state.number) + 0.5f) * SLICE;
        state.ball = true;
        if (state.phase == RouletteBlockEntity.SPINNING) {
            // Spin progress u runs from 0 to 1 over ROULETTE_SPIN_TICKS and is clamped, so late
            // frames still place the ball on its pocket.
            float u = Math.max(0, Math.min(1, (gameTime - blockEntity.phaseStart() + partialTick) / ArcadeEconomy.ROULETTE_SPIN_TICKS));
            // The lead decays with the square of the time left. At u = 0.5 the ball is 44 * 0.25 =
            // 11 rad ahead; at u = 1 it sits exactly on the pocket angle. Adding the wheel angle
            // carries the ball along with the wheel.
            state.ballAngle = state.wheel + pocket + BALL_LEAD * (1 - u) * (1 - u);
            // The inward drop starts at u = 0.62 and completes at u = 0.88. It is shaped by
            // smoothstep, so at u = 0.75 drop is 0.5 and ease is 0.5.
            float drop = u < 0.62f ? 0 : Math.min(1, (u - 0.62f) / 0.26f);
            float ease = drop * drop * (3 - 2 * drop);
            // Radius moves from 5.8 to POCKET_R 4.45. At ease 0.5 that gives 5.125, which is
            // inside RING_R, so trackY returns the floor height 12.55.
            state.ballR = (CONE_R + 2.3f) + (POCKET_R - (CONE_R + 2.3f)) * ease;
            // Bounces between u = 0.7 and 0.97, with height fading linearly to zero at 0.97 so
            // there is no jump when the bounce ends.
            float hop = (u > 0.7f && u < 0.97f)
                ? 0.5f * (float) Math.abs(Math.sin((u - 0.7f) * 46f)) * (0.97f - u) / 0.27f : 0;
            state.ballY = trackY(state.ballR) + hop;
        } else {
            // Outside the spin, the ball rests at the center of its pocket and turns with the
            // wheel.
            state.ballAngle = state.wheel + pocket;
            state.ballR = POCKET_R;
            state.ballY = RING_Y + 0.05f;
        }
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        float facingYaw = switch (state.facing) {
            case SOUTH -> 180f;
            case EAST -> 270f;
            case WEST -> 90f;
            default -> 0f;
        };
        poseStack.pushPose();
        // Rotates about the block center by the facing yaw, so every later coordinate is written
        // as if the table faces north.
        poseStack.translate(0.5f, 0, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(facingYaw));
        poseStack.translate(-0.5f, 0, -0.5f);

        int light = state.light;
        float time = state.time;
        boolean landed = state.phase == RouletteBlockEntity.RESULT;

        poseStack.pushPose();
        // This translate, scale, translate sequence maps the wheel's base center (CX, 11 px, CZ)
        // to the block center at 13.5 px high. The wheel is then scaled 1.15 horizontally and 1.1
        // vertically around that point.
        poseStack.translate(0.5f, 0.84375f, 0.5f);
        poseStack.scale(WHEEL_SCALE, 1.1f, WHEEL_SCALE);
        poseStack.translate(-0.5f, -0.6875f, -0.4625f);
        collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(WHITE), (pose, vc) -> {
            final int seg = 24;
            float d = (float) (Math.PI * 2 / seg);
            // The rim, lip and sloped track use angles without state.wheel, so they stay still
            // while the pockets and cone turn.
            for (int i = 0; i < seg; i++) {
                float a0 = i * d, a1 = a0 + d;
                int wood = (i % 2 == 0) ? WOOD : 0xFF7E4220;
                wall(pose, vc, light, a0, a1, RIM_R, 11f, RIM_Y, wood);
                ring(pose, vc, light, a0, a1, RIM_R, RIM_Y, TRACK_R, RIM_Y, GOLD);
                ring(pose, vc, light, a0, a1, TRACK_R, RIM_Y, RING_R, RING_Y + 0.05f,
                    (i % 2 == 0) ? WOOD_D : 0xFF4E2610);
            }
            // Each pocket is inset 0.012 rad on both sides to leave a visible gap. The outer band
            // shows the full color and the inner band a 0.72-scaled shade.
            for (int i = 0; i < 37; i++) {
                int n = RouletteRules.WHEEL[i];
                int col = (n == 0) ? GREEN : (RouletteRules.red(n) ? RED : BLACK);
                // In the RESULT phase the winning pocket blinks every 3 ticks and uses a fixed
                // light value instead of the sampled one.
                boolean win = landed && n == state.number && ((int) (time / 3f)) % 2 == 0;
                int l = win ? 0xF000F0 : light;
                float a0 = state.wheel + i * SLICE + 0.012f, a1 = state.wheel + (i + 1) * SLICE - 0.012f;
                ring(pose, vc, l, a0, a1, RING_R, RING_Y, 4.75f, RING_Y, win ? 0xFFFFFFFF : col);
                ring(pose, vc, l, a0, a1, 4.75f, RING_Y, CONE_R, RING_Y,
                    win ? GOLD : NeonSignRenderer.scaleRgb(col, 0.72f));
            }
            // Static floor drawn 0.03 px below the pockets, which shows through the gaps between
            // them.
            for (int i = 0; i < seg; i++) {
                float a0 = i * d;
                ring(pose, vc, light, a0, a0 + d, RING_R, RING_Y - 0.03f, CONE_R, RING_Y - 0.03f, 0xFFD9A63A);
            }
            // A 12-segment cone rises from the pocket ring to a gold cap 1.4 px above it. Four
            // turret arms sit on top at 90° steps, all rotating with the wheel.
            int cone = 12;
            float cd = (float) (Math.PI * 2 / cone);
            for (int i = 0; i < cone; i++) {
                float a0 = state.wheel + i * cd;
                ring(pose, vc, light, a0, a0 + cd, CONE_R, RING_Y + 0.02f, 0.9f, RING_Y + 0.8f,
                    (i % 2 == 0) ? WOOD : WOOD_D);
                ring(pose, vc, light, a0, a0 + cd, 0.9f, RING_Y + 0.8f, 0, RING_Y + 1.4f, GOLD);
            }
            for (int k = 0; k < 4; k++) {
                float a = state.wheel + k * (float) (Math.PI / 2);
                ring(pose, vc, light, a - 0.07f, a + 0.07f, 2.6f, RING_Y + 1.22f, 0.3f, RING_Y + 1.22f, 0xFFFFE8A0);
                ring(pose, vc, light, a - 0.16f, a + 0.16f, 2.9f, RING_Y + 1.25f, 2.5f, RING_Y + 1.25f, GOLD);
            }
            // The ball is a 0.48 px cube lit at least at block light 13 so it stands out against
            // the pockets.
            if (state.ball) {
                float bx = CX + state.ballR * (float) Math.cos(state.ballAngle);
                float bz = CZ + state.ballR * (float) Math.sin(state.ballAngle);
                int l = LightCoordsUtil.max(light, LightCoordsUtil.pack(13, 0));
                box(pose, vc, l, bx - 0.24f, state.ballY, bz - 0.24f, bx + 0.24f, state.ballY + 0.48f, bz + 0.24f,
                    0xFFFFFFFF, 0xFFD8D8E4);
            }
        });
        poseStack.popPose();

        // Chips and the marker are drawn outside the wheel's scaled pose, so they use plain board
        // coordinates.
        collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(WHITE), (pose, vc) -> {
            for (int spot = 0; spot < RouletteRules.SPOTS; spot++) {
                int tokens = state.chips[spot];
                if (tokens <= 0) continue;
                // Once the result is shown, only spots that win for state.number keep their chips.
                if (landed && !RouletteRules.wins(spot, state.number)) continue;
                float x = spotX(spot), z = spotZ(spot);
                // Stack height grows with tokens and is capped at seven layers. Example: 1 token
                // gives 1 layer, 5 give 3, 12 give 7.
                int count = Math.min(7, 1 + tokens / 2);
                // Color tiers are at least 10 tokens, at least 6, at least 3, and below 3. Layers
                // alternate between the tier color and a fixed second color.
                int col = tokens >= 10 ? GOLD : tokens >= 6 ? 0xFF3AB85A
                    : tokens >= 3 ? 0xFF2A6AE8 : 0xFFE8283A;
                int l = landed ? 0xF000F0 : light;
                for (int k = 0; k < count; k++) {
                    float y = RING_Y + 1.02f + k * 0.15f;
                    box(pose, vc, l, x - 0.33f, y, z - 0.33f, x + 0.33f, y + 0.15f, z + 0.33f,
                        (k % 2 == 0) ? col : 0xFFF4F4F4, (k % 2 == 0) ? NeonSignRenderer.scaleRgb(col, 0.75f) : 0xFFD0D0D8);
                }
            }
            if (landed && state.number >= 0) {
                float x = spotX(state.number), z = spotZ(state.number) + 0.55f;
                // The marker floats 0.55 px off the winning spot and bobs up to 0.12 px following
                // |sin(time * 0.25)|. It is built from three stacked boxes.
                float bob = 0.12f * (float) Math.abs(Math.sin(time * 0.25f));
                int l = 0xF000F0;
                box(pose, vc, l, x - 0.3f, RING_Y + 1.02f + bob, z - 0.3f, x + 0.3f, RING_Y + 1.3f + bob, z + 0.3f, 0xFFFFE04A, 0xFFD9A63A);
                box(pose, vc, l, x - 0.16f, RING_Y + 1.3f + bob, z - 0.16f, x + 0.16f, RING_Y + 2.2f + bob, z + 0.16f, 0xFFFFFFFF, 0xFFE8E8F0);
                box(pose, vc, l, x - 0.26f, RING_Y + 2.2f + bob, z - 0.26f, x + 0.26f, RING_Y + 2.6f + bob, z + 0.26f, 0xFFFFE04A, 0xFFD9A63A);
            }
        });

        String top, bottom;
        int color;
        if (state.phase == RouletteBlockEntity.BETTING) {
            top = Component.translatable("minigamesarcade.roulette.board.betting", state.seconds).getString();
            bottom = Component.translatable("minigamesarcade.roulette.board.pot", state.players, state.pot).getString();
            // In the last three seconds the countdown color toggles every 4 ticks.
            color = (state.seconds <= 3 && ((int) (time / 4f)) % 2 == 0) ? 0xFFFF6A7A : 0xFF5CFF7A;
        } else if (state.phase == RouletteBlockEntity.SPINNING) {
            top = Component.translatable("minigamesarcade.roulette.board.spinning").getString();
            bottom = state.history;
            color = 0xFFFF7AD0;
        } else if (landed) {
            top = numberName(state.number);
            bottom = state.history;
            color = ((int) (time / 3f)) % 2 == 0 ? numberColor(state.number) : 0xFFFFFFFF;
        } else {
            // When idle, the top line alternates every 30 ticks between the idle text and the last
            // number. It shows only the idle text while no number exists.
            top = ((int) (time / 30f)) % 2 == 0 || state.number < 0
                ? Component.translatable("minigamesarcade.roulette.board.idle").getString()
                : numberName(state.number);
            bottom = state.history;
            color = 0xFFFFE04A;
        }
        // Both lines share an anchor point and width limit; the top line allows a larger maximum
        // scale than the history line.
        text(poseStack, collector, top, 24f, 22.75f, 13.42f, 9.8f, 0.26f, color);
        text(poseStack, collector, bottom, 24f, 20.2f, 13.42f, 9.8f, 0.15f, 0xFFB8C0D8);

        poseStack.popPose();
    }

    private static float viewX(int spot) {
        if (spot == 0) return 2.1f;
        // Spots 1 to 36 fill 1 px columns of three numbers each, using integer division. Example:
        // spot 14 gives column 13 / 3 = 4, so x = 2.7 + 4 + 0.5 = 7.2.
        if (spot < 37) return L_X0 + (spot - 1) / 3 + 0.5f;
        if (spot >= 46) return 15.25f;
        if (spot >= 43) return L_X0 + (spot - 43) * 4f + 2f;
        // Spots 37 to 42 map to 2 px columns in a fixed order, while 43 to 45 use 4 px columns.
        // Spots 46 and above share one column at x 15.25.
        int col = switch (spot) {
            case 37 -> 2; case 38 -> 3; case 39 -> 4; case 40 -> 1; case 41 -> 0;
            default -> 5;
        };
        return L_X0 + col * 2f + 1f;
    }

    private static float viewY(int spot) {
        if (spot == 0) return 20f - 12.55f;
        if (spot < 37) {
            // Row 2 is the lowest-numbered row. Example: spot 14 gives r = 2 - 13 % 3 = 1, so y =
            // 4 + 2.3 + 1.15 = 7.45. Spot 46 uses row 2 and spot 48 uses row 0.
            int r = 2 - (spot - 1) % 3;
            return L_Y0 + r * L_ROW + 1.15f;
        }
        if (spot >= 46) {
            int r = 2 - (spot - 46);
            return L_Y0 + r * L_ROW + 1.15f;
        }
        return spot >= 43 ? 11.7f : 13.3f;
    }

    /**
     * Mirrors board-layout coordinates into model space. Example: spot 14 at (7.2, 7.45) lands at
     * x 24.8, z 8.55.
     */
    private static float spotX(int spot) { return 32f - viewX(spot); }
    private static float spotZ(int spot) { return 16f - viewY(spot); }

    /**
     * Text color for a result number: one value for 0, and otherwise a choice by
     * RouletteRules.red.
     */
    public static int numberColor(int number) {
        return number == 0 ? 0xFF5CFF7A : (RouletteRules.red(number) ? 0xFFFF5A6A : 0xFFE6ECFF);
    }

    /**
     * Returns an empty string for negative numbers, which text() then skips. Otherwise returns the
     * number followed by its translated color name.
     */
    public static String numberName(int number) {
        if (number < 0) return "";
        String key = number == 0 ? "minigamesarcade.roulette.green"
            : (RouletteRules.red(number) ? "minigamesarcade.roulette.red" : "minigamesarcade.roulette.black");
        return number + " " + Component.translatable(key).getString();
    }

    /**
     * Flat or sloped band between radii r0 and r1 over the angle range a0 to a1, with an upward
     * normal. Passing r1 = 0 closes the band into a triangle at the center.
     */
    private static void ring(PoseStack.Pose pose, VertexConsumer vc, int light,
                             float a0, float a1, float r0, float y0, float r1, float y1, int color) {
        float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
        float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
        quad(pose, vc, light, color, 0, 1, 0,
            (CX + r0 * c0) / 16f, y0 / 16f, (CZ + r0 * s0) / 16f,
            (CX + r0 * c1) / 16f, y0 / 16f, (CZ + r0 * s1) / 16f,
            (CX + r1 * c1) / 16f, y1 / 16f, (CZ + r1 * s1) / 16f,
            (CX + r1 * c0) / 16f, y1 / 16f, (CZ + r1 * s0) / 16f);
    }

    /**
     * Vertical wall piece whose normal is the average of the two edge directions, pointing
     * outward. Its length is below 1 (about 0.991 for 24 segments), so quad normalizes it.
     */
    private static void wall(PoseStack.Pose pose, VertexConsumer vc, int light,
                             float a0, float a1, float r, float y0, float y1, int color) {
        float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
        float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
        quad(pose, vc, light, color, (c0 + c1) * 0.5f, 0, (s0 + s1) * 0.5f,
            (CX + r * c0) / 16f, y0 / 16f, (CZ + r * s0) / 16f,
            (CX + r * c1) / 16f, y0 / 16f, (CZ + r * s1) / 16f,
            (CX + r * c1) / 16f, y1 / 16f, (CZ + r * s1) / 16f,
            (CX + r * c0) / 16f, y1 / 16f, (CZ + r * s0) / 16f);
    }

    /**
     * Axis-aligned cuboid given in pixels, with a separately colored top and four sides. It has no
     * bottom face.
     */
    private static void box(PoseStack.Pose pose, VertexConsumer vc, int light,
                            float x0, float y0, float z0, float x1, float y1, float z1, int top, int side) {
        float px0 = x0 / 16f, py0 = y0 / 16f, pz0 = z0 / 16f;
        float px1 = x1 / 16f, py1 = y1 / 16f, pz1 = z1 / 16f;
        quad(pose, vc, light, top, 0, 1, 0, px0, py1, pz0, px0, py1, pz1, px1, py1, pz1, px1, py1, pz0);
        quad(pose, vc, light, side, 0, 0, -1, px0, py0, pz0, px0, py1, pz0, px1, py1, pz0, px1, py0, pz0);
        quad(pose, vc, light, side, 0, 0, 1, px0, py0, pz1, px1, py0, pz1, px1, py1, pz1, px0, py1, pz1);
        quad(pose, vc, light, side, -1, 0, 0, px0, py0, pz0, px0, py0, pz1, px0, py1, pz1, px0, py1, pz0);
        quad(pose, vc, light, side, 1, 0, 0, px1, py0, pz0, px1, py1, pz0, px1, py1, pz1, px1, py0, pz1);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer vc, int light, int color,
                             float nx, float ny, float nz,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3) {
        // Winding normal from the cross product of the first two edges. If it is near zero because
        // two of the first three corners coincide, the fourth corner is used instead.
        float cx = (y1 - y0) * (z2 - z0) - (z1 - z0) * (y2 - y0);
        float cy = (z1 - z0) * (x2 - x0) - (x1 - x0) * (z2 - z0);
        float cz = (x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0);
        if (cx * cx + cy * cy + cz * cz < 1e-14f) {
            cx = (y1 - y0) * (z3 - z0) - (z1 - z0) * (y3 - y0);
            cy = (z1 - z0) * (x3 - x0) - (x1 - x0) * (z3 - z0);
            cz = (x1 - x0) * (y3 - y0) - (y1 - y0) * (x3 - x0);
        }
        // A zero given normal is left as is, since dividing by a near-zero length would produce
        // huge or non-finite values.
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len > 1e-6f) { nx /= len; ny /= len; nz /= len; }
        int ov = OverlayTexture.NO_OVERLAY;
        // Emit vertices in the order whose winding faces along the given normal
        if (cx * nx + cy * ny + cz * nz >= 0) {
            vc.addVertex(pose, x0, y0, z0).setColor(color).setUv(0, 0).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, x1, y1, z1).setColor(color).setUv(0, 1).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, x2, y2, z2).setColor(color).setUv(1, 1).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, x3, y3, z3).setColor(color).setUv(1, 0).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
        } else {
            vc.addVertex(pose, x3, y3, z3).setColor(color).setUv(1, 0).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, x2, y2, z2).setColor(color).setUv(1, 1).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, x1, y1, z1).setColor(color).setUv(0, 1).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, x0, y0, z0).setColor(color).setUv(0, 0).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
        }
    }

    private void text(PoseStack poseStack, SubmitNodeCollector collector, String content,
                      float x, float y, float z, float maxWidth, float maxScale, int color) {
        if (content.isEmpty()) return;
        // Clamping the width to at least 1 guards the division below against zero-width text.
        int width = Math.max(1, font.width(content));
        // Fits the text within maxWidth pixels but never beyond maxScale. Example: width 60 with
        // maxWidth 9.8 gives 0.163, which is under 0.26, so it is used; width 30 gives 0.327,
        // which is capped at 0.26.
        float sc = Math.min(maxScale, maxWidth / width) / 16f;
        poseStack.pushPose();
        poseStack.translate(x / 16f, y / 16f, z / 16f);
        // Turns the text to face the opposite direction, and the negative Y scale flips the font's
        // downward-growing rows upright.
        poseStack.mulPose(Axis.YP.rotationDegrees(180f));
        poseStack.scale(sc, -sc, sc);
        FormattedCharSequence seq = Component.literal(content).getVisualOrderText();
        // Offsets by half the width and 4 font units so the string is centered on the anchor
        // point.
        collector.submitText(poseStack, -width / 2f, -4f, seq, false, Font.DisplayMode.POLYGON_OFFSET, 0xF000F0,
            color, 0, NeonSignRenderer.scaleRgb(color, 0.30f));
        poseStack.popPose();
    }
}
