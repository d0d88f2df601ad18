package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.SlotReels;
import com.example.block.SlotMachineBlock;
import com.example.block.entity.SlotMachineBlockEntity;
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
 * Renders the slot machine's moving and lit parts: the three curved reels,
 * the paytable icons, the cabinet lamps, the pull lever, the falling-coin
 * payout and the status text.
 *
 * The reels are drums tessellated here: each symbol is cut into a few slices
 * laid on the drum at their real angle and shaded darker toward the edges,
 * and only the slots inside the window are drawn.
 */
public class SlotMachineRenderer implements BlockEntityRenderer<SlotMachineBlockEntity, SlotMachineRenderer.State> {

    /** Plain texture used for the solid-colour boxes. */
    private static final Identifier WHITE =
            Identifier.fromNamespaceAndPath("minigamesarcade", "textures/misc/claw_rig.png");
    /** The six symbol cells, stacked vertically. */
    private static final Identifier REEL =
            Identifier.fromNamespaceAndPath("minigamesarcade", "textures/misc/slot_reel.png");

    // ---- geometry, in 1/16 block units ----

    private static final float REEL_X = 13.45f;                 // edge of the first reel
    private static final float REEL_W = 3.4f;
    private static final float REEL_GAP = 0.35f;                // gap between reels
    private static final float CY = 20.4f;
    private static final float SYM_H = 3.4f;                    // symbol height
    private static final float DRUM_R = 1.5f;
    private static final float DRUM_Z = 1.0f;                   // depth of the drum's front
    private static final float VISIBLE = 1.5f;                  // symbol slots shown either side of centre
    private static final int SLICES = 5;                        // facets per symbol

    // ---- motion, in slots per tick ----

    private static final float WIND_UP = 5f;     // ticks spent reaching cruising speed
    private static final float BRAKE = 9f;       // ticks spent braking
    private static final float CRUISE = 0.85f;   // slot/tick while flat out
    private static final float SETTLE = 12f;     // mechanical afterswing after a reel lands

    private static final float SHOW_RESULT = 90f; // ticks the payout display holds
    private static final int LAMP_OFF = 0xFF3A2A12;

    /** Depth of the paytable panel. */
    private static final float PANEL_Z = -1.24f;

    private final Font font;

    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        float time;
        final float[] pos = new float[3];       // drum position per reel, fractional slots
        final int[] rest = new int[3];          // each drum's resting offset
        boolean spinning;
        boolean showing;
        int bet = 1;
        int win;
        int kind;
        float lever;
        float spun;                             // ticks since the spin started
        float since;                             // ticks since the result
        boolean tease;                           // early reels match; the third is still turning
        boolean nearMiss;                         // first two reels matched, but no real win

        int lines = 1;                           // active paylines this spin
        final int[] lineKind = new int[SlotReels.LINES.length];
    }

    public SlotMachineRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.font();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    public int getViewDistance() {
        return 48;
    }

    /**
     * Parts reach outside the block, such as the beacon above two blocks high and the coins in
     * front, so the block may be off screen while they are still visible.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }

    /**
     * Distance a reel has turned at {@code t} ticks, for a reel that reaches
     * {@code total} when it comes to rest at {@code stop}.
     *
     * It speeds up over the wind-up, cruises, then brakes into the stop; both
     * ramps are clamped for short stop times.
     */
    private static float rolled(float t, float stop, float total) {
        // Any t at or past stop returns total, which also keeps a stop of 0 away from the division
        // below. The caller only passes t >= 0.
        if (t >= stop) return total;

        float in = Math.min(WIND_UP, stop * 0.3f);
        float out = Math.min(BRAKE, stop * 0.5f);
        // The area under a v(t) that is v*t/in, flat, then v*(stop-t)/out.
        float v = total / (stop - in * 0.5f - out * 0.5f);

        // v is the cruise speed that makes both ramps and the flat part cover exactly total, since
        // the area is v * (stop - in/2 - out/2). For stop 40, in = 5 and out = 9, so v = total /
        // 33, and a total of 66 cruises at 2 slots per tick. The three pieces meet with no jump at
        // t = in and at t = stop - out.
        if (t < in) return v * t * t / (2 * in);
        if (t < stop - out) return v * in * 0.5f + v * (t - in);
        float left = stop - t;
        return total - v * left * left / (2 * out);
    }

    @Override
    public void extractRenderState(SlotMachineBlockEntity be, State s, float partialTick,
                                   Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, breakProgress);

        s.facing = be.getBlockState().hasProperty(SlotMachineBlock.FACING)
                ? be.getBlockState().getValue(SlotMachineBlock.FACING) : Direction.NORTH;
        s.bet = be.bet();
        s.win = be.lastWin();
        s.kind = be.lastKind();
        s.spinning = be.spinning();
        s.lines = SlotReels.lines(be.bet());
        for (int l = 0; l < s.lineKind.length; l++) s.lineKind[l] = be.lineWin(l);

        for (int r = 0; r < 3; r++) {
            s.rest[r] = be.stop(r);
            s.pos[r] = be.stop(r); // at rest, every reel shows its resting slot
        }
        // These are reset on every extraction, so a state with no level, or one outside the spin
        // window, draws the lever up and no result.
        s.lever = 0;
        s.showing = false;

        // With no level, the reels show their resting slots.
        if (be.getLevel() == null) return;
        long gameTime = be.getLevel().getGameTime();
        // Wrapping at 24000 keeps the float small enough that partialTick stays precise. The lamp
        // and pulse cycles jump once per wrap.
        s.time = (gameTime % 24_000L) + partialTick;
        float t = (gameTime - be.spinStart()) + partialTick;

        // The drums turn until the last reel's stop time, then settle.
        int travel = be.stopAt(2);
        // A negative t, with the spin start ahead of game time, skips the animation. Otherwise the
        // drums animate while spinning and for SETTLE ticks past the stop time of reel 2, which is
        // taken as the last to stop.
        if (t >= 0 && (be.spinning() || t < travel + SETTLE)) {
            for (int r = 0; r < 3; r++) {
                float stop = be.stopAt(r);
                // floorMod keeps base in 0..STOPS-1 when the stop lies behind the start.
                int base = Math.floorMod(be.stop(r) - be.from(r), SlotReels.STOPS);
                // Spin round a whole number of times on the way in, picked
                // against the time a reel actually spends up to speed.
                float eff = stop - Math.min(WIND_UP, stop * 0.3f) * 0.5f - Math.min(BRAKE, stop * 0.5f) * 0.5f;
                // At least one full turn, even for a short stop. total is base plus whole turns,
                // so the drum ends on be.stop(r) modulo STOPS, and the switch back to the resting
                // position after the window lands on the same slot.
                int turns = Math.max(1, Math.round((CRUISE * eff - base) / SlotReels.STOPS));
                float total = base + turns * SlotReels.STOPS;
                float p = be.from(r) + rolled(t, stop, total);

                // Damped wobble after the reel lands.
                float after = t - stop;
                if (after > 0 && after < SETTLE) {
                    float k = 0.16f;
                    // The wobble starts at zero, so the landing has no jump. Its 0.16-slot swing
                    // decays by e^-0.5 per tick and is about 0.0004 slots when SETTLE (12 ticks)
                    // runs out.
                    p += k * (float) (Math.sin(after * 1.1) * Math.exp(-after * 0.5));
                }
                s.pos[r] = p;
            }

            // The lever goes down as the spin starts and springs back after.
            if (t < 6f) {
                // The lever eases out to fully down at t = 6, then eases back in to 0 at t = 18.
                // Both pieces give 1 at t = 6, so the swing has no jump. Outside this block the
                // lever stays at 0.
                float k = t / 6f;
                s.lever = 1f - (1f - k) * (1f - k);
            } else if (t < 18f) {
                float k = (t - 6f) / 12f;
                s.lever = (1f - k) * (1f - k);
            }
        }

        // The result waits until the last reel has come to rest, then holds.
        float since = (gameTime - be.resultTick()) + partialTick;
        // The result shows only once spinning has ended, and only for SHOW_RESULT ticks from
        // resultTick.
        s.showing = !be.spinning() && since >= 0 && since < SHOW_RESULT;
        s.since = since;
        s.spun = t;
        // The teaser holds only while the machine is still turning the third
        // drum — the moment it stops, the outcome owns the screen.
        boolean matched = SlotReels.tease(be.stop(0), be.stop(1));
        // The tease starts only once the second reel's stop time has passed.
        s.tease = be.spinning() && matched && t >= be.stopAt(1);
        // nearMiss needs the result to be showing and a first-reel symbol other than 0. Kinds 1
        // and 2 also qualify, but the status line takes its win branch first for any non-zero
        // kind.
        s.nearMiss = s.showing && matched && be.lastKind() <= 2 && SlotReels.symbol(0, be.stop(0)) != 0;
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
        // Rotates about the block centre, so every facing keeps the cabinet in its own block.
        poseStack.translate(0.5f, 0, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        poseStack.translate(-0.5f, 0, -0.5f);

        float t = s.time;
        boolean won = s.showing && s.kind != 0;
        float pulse = 0.82f + 0.18f * (float) Math.sin(t * 0.9f);

        // Which drum positions form a winning line, for the cells to flash.
        boolean[][] litCell = new boolean[3][3];
        if (won) {
            for (int li = 0; li < SlotReels.LINES.length; li++) {
                int len = SlotReels.winReels(s.lineKind[li]);
                // LINES holds row offsets -1..1, shifted here to indices 0..2. Only the first len
                // reels of each line light.
                for (int r = 0; r < len; r++) litCell[r][SlotReels.LINES[li][r] + 1] = true;
            }
        }

        // Packed light with block and sky light both at 15, so these parts ignore world lighting.
        int bright = 15728880;
        collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(REEL), (pose, vc) -> {
            for (int r = 0; r < 3; r++) {
                float xl = REEL_X - r * (REEL_W + REEL_GAP);
                float xr = xl - REEL_W;
                float pos = s.pos[r];
                // Six slots starting at floor(pos) - 2 cover every slot that can reach the
                // ±VISIBLE window. A slot spans yc ± 0.5, so centres up to 2 slots off can still
                // show.
                int first = (int) Math.floor(pos) - 2;

                for (int j = first; j <= first + 5; j++) {
                    float yc = j - pos; // slots off centre
                    int sym = SlotReels.symbol(r, j);

                    // Row this slot shows once the reel rests (-1, 0 or 1 are
                    // the visible rows); winning cells pulse, the rest dim.
                    int row = Math.floorMod(j - s.rest[r] + 1, SlotReels.STOPS) - 1;
                    // row <= 1 must be tested before litCell is indexed, because row can reach
                    // STOPS - 2. The 0.4 test lights a cell only while it sits close to its
                    // resting row.
                    boolean win = won && row <= 1 && litCell[r][row + 1] && Math.abs(yc - row) < 0.4f;
                    float light = won ? (win ? pulse : 0.5f) : 1f;

                    for (int w = 0; w < SLICES; w++) {
                        float s0 = w / (float) SLICES, s1 = (w + 1) / (float) SLICES;
                        float y0 = yc + 0.5f - s0, y1 = yc + 0.5f - s1;
                        // Slices wholly outside the window are skipped. Partly visible ones are
                        // trimmed below, with s0 and s1 moved by the same amount, so the texture
                        // is cut rather than squashed.
                        if (y1 >= VISIBLE || y0 <= -VISIBLE) continue;
                        // Clip the slice to the visible window.
                        if (y0 > VISIBLE) { s0 += y0 - VISIBLE; y0 = VISIBLE; }
                        if (y1 < -VISIBLE) { s1 -= -VISIBLE - y1; y1 = -VISIBLE; }

                        // Place the slice's edges on the drum's curve.
                        float a0 = y0 / VISIBLE, a1 = y1 / VISIBLE;
                        float c0 = (float) Math.cos(a0), c1 = (float) Math.cos(a1);
                        float py0 = (CY + DRUM_R * (float) Math.sin(a0) * SYM_H) / 16f;
                        float py1 = (CY + DRUM_R * (float) Math.sin(a1) * SYM_H) / 16f;
                        float pz0 = (DRUM_Z + DRUM_R * (1f - c0) * SYM_H) / 16f;
                        float pz1 = (DRUM_Z + DRUM_R * (1f - c1) * SYM_H) / 16f;

                        // Shade by how far the surface turns away.
                        int co0 = grey((0.3f + 0.7f * c0 * c0) * light);
                        int co1 = grey((0.3f + 0.7f * c1 * c1) * light);

                        // The texture holds six stacked cells, so sym must lie in 0..5.
                        float v0 = (sym + s0) / 6f, v1 = (sym + s1) / 6f;
                        int ov = OverlayTexture.NO_OVERLAY;
                        vc.addVertex(pose, xl / 16f, py1, pz1).setColor(co1).setUv(0, v1).setOverlay(ov).setLight(bright).setNormal(pose, 0, 0, -1);
                        vc.addVertex(pose, xr / 16f, py1, pz1).setColor(co1).setUv(1, v1).setOverlay(ov).setLight(bright).setNormal(pose, 0, 0, -1);
                        vc.addVertex(pose, xr / 16f, py0, pz0).setColor(co0).setUv(1, v0).setOverlay(ov).setLight(bright).setNormal(pose, 0, 0, -1);
                        vc.addVertex(pose, xl / 16f, py0, pz0).setColor(co0).setUv(0, v0).setOverlay(ov).setLight(bright).setNormal(pose, 0, 0, -1);
                    }
                }
            }

            // The paytable's six symbol icons, in two columns.
            for (int k = 0; k < 6; k++) {
                float lx = k < 3 ? 13.2f : 7.6f;
                float ly = 11.5f - (k % 3) * 1.85f;
                // Symbols 5 down to 0, top of the first column first.
                int sym = 5 - k;
                float v0 = sym / 6f, v1 = (sym + 1) / 6f;
                int ov = OverlayTexture.NO_OVERLAY;
                float z = -0.0775f;
                vc.addVertex(pose, lx / 16f, (ly - 1.6f) / 16f, z).setColor(-1).setUv(0, v1).setOverlay(ov).setLight(bright).setNormal(pose, 0, 0, -1);
                vc.addVertex(pose, (lx - 1.6f) / 16f, (ly - 1.6f) / 16f, z).setColor(-1).setUv(1, v1).setOverlay(ov).setLight(bright).setNormal(pose, 0, 0, -1);
                vc.addVertex(pose, (lx - 1.6f) / 16f, ly / 16f, z).setColor(-1).setUv(1, v0).setOverlay(ov).setLight(bright).setNormal(pose, 0, 0, -1);
                vc.addVertex(pose, lx / 16f, ly / 16f, z).setColor(-1).setUv(0, v0).setOverlay(ov).setLight(bright).setNormal(pose, 0, 0, -1);
            }
        });

        collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(WHITE), (pose, vc) -> {
            // A row of bulbs above the reels: strobe on a win, chase while
            // spinning, a slow chase otherwise.
            for (int s2 = 0; s2 < 9; s2++) {
                float sx = 13f - s2 * 1.25f;
                int col;
                if (won) {
                    int strobe = s.kind >= 6 ? 0xFFFFFFFF : 0xFFFFE04A;
                    col = ((int) (t / 2f) + s2) % 2 == 0 ? strobe : LAMP_OFF;
                } else if (s.spinning) {
                    col = Math.floorMod((int) (t / 1.5f) - s2, 3) == 0 ? 0xFFFF5FD2 : LAMP_OFF;
                } else {
                    col = Math.floorMod((int) (t / 10f) + s2, 4) == 0 ? 0xFFFFE04A : 0xFF6A5220;
                }
                box(pose, vc, bright, sx - 0.3f, 25.9f, 0.45f, sx + 0.3f, 26.5f, 0.6f, col, col, true);
            }

            // Each active payline, a lamp at either end of the window.
            for (int li = 0; li < Math.min(3, s.lines); li++) {
                float wy = rowY(SlotReels.LINES[li][0]);
                int wcol = s.spinning ? NeonSignRenderer.scaleRgb(LINE_COLORS[li], 0.5f) : LINE_COLORS[li];
                box(pose, vc, bright, 13.47f, wy - 0.2f, 0.42f, 13.73f, wy + 0.2f, 0.5f, wcol, wcol, true);
                box(pose, vc, bright, 2.27f, wy - 0.2f, 0.42f, 2.53f, wy + 0.2f, 0.5f, wcol, wcol, true);
            }

            // The winning lines themselves, blinking: a strip from the first
            // reel across as many reels as the line won on.
            if (won && (int) (t / 3f) % 2 == 0) {
                // quad takes block units, unlike box, so this depth is 0.9/16.
                float pz = 0.05625f;
                for (int li = 0; li < SlotReels.LINES.length; li++) {
                    int len = SlotReels.winReels(s.lineKind[li]);
                    if (len == 0) continue;
                    // xl is the left edge of reel len - 1, and the strip starts at the right edge
                    // of reel 0.
                    float xl = REEL_X - len * (REEL_W + REEL_GAP) + REEL_GAP;
                    float xr = REEL_X;
                    float yl = rowY(SlotReels.LINES[li][0]);
                    float yr = rowY(SlotReels.LINES[li][2]);
                    // Slope from the first reel's row to the third's.
                    float slope = (yr - yl) / (2f * (REEL_W + REEL_GAP));
                    float y2 = yl - slope * (REEL_W / 2f);
                    float y3 = slope * (xr - xl) + y2;
                    float h = 0.09f;
                    int c = LINE_COLORS[li];
                    quad(pose, vc, bright, c, 0, 0, -1,
                            xr / 16f, (y2 - h) / 16f, pz, xr / 16f, (y2 + h) / 16f, pz,
                            xl / 16f, (y3 + h) / 16f, pz, xl / 16f, (y3 - h) / 16f, pz);
                }
            }

            // Two columns of side lamps beside the reels.
            for (int row = 0; row < 6; row++) {
                float ly = 16.7f + row * 1.5f;
                int col;
                if (won) {
                    col = ((int) (t / 2f) + row) % 2 == 0 ? (s.kind >= 6 ? 0xFFFFFFFF : 0xFFFFE04A) : LAMP_OFF;
                } else if (s.spinning) {
                    col = Math.floorMod((int) (t / 1.5f) + row, 3) == 0 ? (s.tease ? 0xFFFF4A5E : 0xFFFF5FD2) : LAMP_OFF;
                } else {
                    col = Math.floorMod((int) (t / 10f) - row, 4) == 0 ? 0xFFFFE04A : 0xFF6A5220;
                }
                box(pose, vc, bright, 14.3f, ly, 0.45f, 14.8f, ly + 0.5f, 0.6f, col, col, true);
                box(pose, vc, bright, 1.2f, ly, 0.45f, 1.7f, ly + 0.5f, 0.6f, col, col, true);
            }

            // Bet lamps, lit up to the current bet.
            for (int p = 0; p < 3; p++) {
                float px = 13f - p * 0.8f;
                boolean active = p < s.bet;
                int col = active ? 0xFFFFE04A : 0xFF2A2230;
                box(pose, vc, active ? bright : LightCoordsUtil.pack(8, 8), px - 0.25f, 13.6f, 0.45f, px + 0.25f, 13.76f, 0.9f, col, col, false);
            }

            // The spin button: breathes while idle, pressed in and dark while spinning.
            float press = s.spinning ? 0.22f * (1f - Math.min(1f, s.spun / 5f)) : 0f;
            float breath = 0.65f + 0.35f * (float) Math.sin(t * 0.3f);
            int plate = s.spinning ? 0xFF5A1420 : NeonSignRenderer.scaleRgb(0xFF39FF6A, breath);
            box(pose, vc, s.spinning ? LightCoordsUtil.pack(8, 8) : bright,
                    6.5f, 13.72f, -1f, 9.5f, 14.12f - press, 0.2f, plate, NeonSignRenderer.scaleRgb(plate, 0.7f), false);

            // The rim: a rainbow strip up both sides of the cabinet.
            float speed = won ? 0.09f : s.spinning ? 0.05f : 0.012f;
            for (int seg = 0; seg < 10; seg++) {
                float h = t * speed + seg * 0.06f;
                // The hue is wrapped to 0..1 for hsv.
                h -= (float) Math.floor(h);
                float val = won ? 1f : 0.6f + 0.4f
                        * (float) Math.sin(t * (s.spinning ? 0.6f : 0.12f) - seg * 0.9f);
                // While the teaser holds, the rim goes red.
                int col = s.tease
                        ? NeonSignRenderer.scaleRgb(0xFFFF3A4E, val)
                        : ArcadeFrame.hsv(h, 0.75f, val);
                // Segments 0-3 run low and further forward at z -1.75; segments 4-9 run higher at
                // z 0.35.
                float y0 = seg < 4 ? 1.5f + seg * 2.57f : 13.9f + (seg - 4) * 2.12f;
                float y1 = seg < 4 ? y0 + 2.57f : y0 + 2.12f;
                float fz = seg < 4 ? -1.75f : 0.35f;
                box(pose, vc, bright, 0.35f, y0, fz, 0.9f, y1, fz + 0.55f, col, col, false);
                box(pose, vc, bright, 15.1f, y0, fz, 15.65f, y1, fz + 0.55f, col, col, false);
            }

            // The beacon lamp on top of the cabinet, on its base.
            int lamp = won ? ((int) (t / 2f) % 2 == 0 ? (s.kind >= 6 ? 0xFFFF2A3E : 0xFFFFE04A) : 0xFFFFFFFF)
                    : s.spinning ? ((int) (t / 4f) % 2 == 0 ? 0xFFFFB02A : 0xFF7A4A10)
                    : NeonSignRenderer.scaleRgb(0xFFFFB02A, 0.35f + 0.25f * (float) Math.sin(t * 0.1f));
            box(pose, vc, LightCoordsUtil.pack(12, 12), 6.9f, 32f, 6.9f, 9.1f, 32.25f, 9.1f,
                    0xFFE4E6F0, 0xFFA0A4B4, false);
            box(pose, vc, bright, 7.2f, 32.25f, 7.2f, 8.8f, 33.4f, 8.8f, lamp, lamp, false);
            box(pose, vc, bright, 7.45f, 33.4f, 7.45f, 8.55f, 33.75f, 8.55f, lamp, lamp, false);

            // The payout: coins dropping out in front of the machine, spaced
            // over the payout time so a big win visibly pays out.
            if (won && s.win > 0) {
                int coins = ArcadeEconomy.slotCoins(s.win);
                // Coin i drops at since = i * gap, which spreads the coins over the payout time.
                // coins is divided as a float, so zero coins raises no exception and the loop
                // simply does not run.
                float gap = (float) ArcadeEconomy.slotPayoutTicks(s.win) / coins;
                for (int i = 0; i < coins; i++) {
                    float ti = s.since - i * gap;
                    // Later coins start later, so the first coin not yet due ends the loop.
                    if (ti < 0) break;
                    // The hashes are fixed per index, so each coin keeps the same path every
                    // frame.
                    float h1 = frac((float) Math.sin(i * 12.9898 + 1.7) * 43758.5453f);
                    float h2 = frac((float) Math.sin(i * 78.233 + 4.1) * 12345.678f);
                    // Integer division: the resting height rises by 0.2 for every five coins, so
                    // they pile up.
                    float floor = 2.8f + (i / 5) * 0.2f;
                    // A coin drops from 4.7 and reaches the floor of 2.8 at about ti = 3.7. The
                    // bounce is timed from ti = 4 and dies out by ti = 10.
                    float fall = 4.7f - 0.14f * ti * ti;
                    float vx = 8f + (h1 - 0.5f) * 7.2f * Math.min(1f, ti / 4f);
                    float vz = -1.54f - Math.min(1f, ti / 4f) * (1f + h2 * 1.5f);
                    float y = fall > floor ? fall
                            : floor + 0.35f * (float) Math.abs(Math.sin((ti - 4f) * 1.1)) * Math.max(0f, 1f - (ti - 4f) / 6f);
                    // Falling coins flip between edge-on and flat.
                    boolean up = fall > floor && ((int) (ti * 2f) + i) % 2 == 0;
                    float hw = 0.45f, hh = up ? 0.45f : 0.11f, hd = up ? 0.11f : 0.45f;
                    box(pose, vc, bright, vx - hw, y, vz - hd, vx + hw, y + hh * 2f, vz + hd, 0xFFFFE680, 0xFFE0A830, true);
                }
            }
        });

        // The lever, swung forward by the spin.
        poseStack.pushPose();
        // The pivot is placed in block units, and the parts below are in 1/16 units around it. A
        // full pull tips the lever 72 degrees.
        poseStack.translate(-0.10625f, 1.1375f, 0.5f);
        poseStack.mulPose(Axis.XP.rotationDegrees(-72f * s.lever));
        int gloss = LightCoordsUtil.pack(12, 12);
        collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(WHITE), (pose, vc) -> {
            // Pivot hub, shaft, collar and knob.
            box(pose, vc, gloss, 0.36f, -0.4f, -0.4f, 0.85f, 0.4f, 0.4f, 0xFFB8BCC8, 0xFF8A8E9A, true);
            box(pose, vc, gloss, -0.36f, 0.0f, -0.36f, 0.36f, 8.6f, 0.36f, 0xFFD8DAE6, 0xFFA0A4B4, true);
            box(pose, vc, gloss, -0.52f, 7.9f, -0.52f, 0.52f, 8.6f, 0.52f, 0xFFFFE04A, 0xFFD9A63A, true);
            box(pose, vc, gloss, -1.15f, 8.6f, -1.15f, 1.15f, 10.5f, 1.15f, 0xFFFF4A5E, 0xFFC8142E, true);
            box(pose, vc, gloss, -0.8f, 10.5f, -0.8f, 0.8f, 10.95f, 0.8f, 0xFFFF8A96, 0xFFE8283A, false);
            box(pose, vc, gloss, -0.8f, 8.15f, -0.8f, 0.8f, 8.6f, 0.8f, 0xFFE8283A, 0xFFA01024, true);
        });
        poseStack.popPose();

        // The status line under the reels.
        String scroll;
        int tint;
        if (s.spinning) {
            scroll = Component.translatable(s.tease ? "minigamesarcade.slot.display.tease"
                    : "minigamesarcade.slot.display.spinning").getString();
            tint = s.tease && (int) (t / 3f) % 2 == 0 ? 0xFFFFFFFF : 0xFFFF7AD0;
        } else if (won) {
            // The win figure counts up with the coins.
            int shown = Math.round(s.win
                    * Math.min(1f, s.since / ArcadeEconomy.slotPayoutTicks(s.win)));
            String key = s.kind == 8 ? "minigamesarcade.slot.display.jackpot"
                    : s.kind == 7 ? "minigamesarcade.slot.display.mega"
                    : s.kind == 6 ? "minigamesarcade.slot.display.big"
                    : s.kind >= 3 ? "minigamesarcade.slot.display.nice" : "minigamesarcade.slot.display.win";
            scroll = Component.translatable(key, shown).getString();
            tint = (int) (t / 3f) % 2 == 0 ? 0xFFFFE04A : 0xFFFFFFFF;
        } else if (s.showing) {
            scroll = Component.translatable(s.nearMiss ? "minigamesarcade.slot.display.close"
                    : "minigamesarcade.slot.display.lose").getString();
            tint = 0xFFFF6A7A;
        } else {
            scroll = (int) (t / 40f) % 2 == 0
                    ? Component.translatable("minigamesarcade.slot.display.lines." + s.lines).getString()
                    : Component.translatable("minigamesarcade.slot.display.pull").getString();
            tint = 0xFF4DF3FF;
        }
        text(poseStack, collector, scroll, 8, 14.86f, 0.55f, 10.6f, 0.125f, tint);

        // The paytable: each icon's pay, then the cherry pays below.
        for (int k = 0; k < 6; k++) {
            float lx = k < 3 ? 9.8f : 4.2f, ly = 10.7f - (k % 3) * 1.85f;
            // Icon k shows symbol 5 - k, so its pay is SLOT_PAYS[symbol + 3]. This loop and the
            // icon loop must keep the same k order and positions.
            int pays = ArcadeEconomy.SLOT_PAYS[8 - k];
            text(poseStack, collector, String.valueOf(pays), lx, ly, -1.26f, 3f, 0.15f, k == 0 ? 0xFFFFE04A : 0xFFFFFFFF);
        }
        String runs = Component.translatable("minigamesarcade.slot.paytable_cherry",
                ArcadeEconomy.SLOT_PAYS[1], ArcadeEconomy.SLOT_PAYS[2]).getString();
        text(poseStack, collector, runs, 8, 5.9f, -1.26f, 10f, 0.085f, 0xFFFF9AB0);
        poseStack.popPose();
    }

    /** One hue per payline, on bulbs and the win line alike. */
    private static final int[] LINE_COLORS =
            {0xFFFFE04A, 0xFF4DF3FF, 0xFFFF5FD2, 0xFF5CFF7A, 0xFFFF9A3A};

    /** A row's height on the curved drum, as the quads bend it. */
    private static float rowY(int row) {
        // This uses row / DRUM_R where the reels use y / VISIBLE, and the two agree only while
        // both are 1.5. Example: rowY(1) = 20.4 + 1.5 * sin(0.667) * 3.4 ≈ 23.55.
        return CY + DRUM_R * (float) Math.sin(row / DRUM_R) * SYM_H;
    }

    private static float frac(float v) { return v - (float) Math.floor(v); }

    /** Opaque grey of brightness {@code f} (0..1). */
    private static int grey(float f) {
        // Clamped, so a brightness product over 1 cannot spill into other channels.
        int g = Math.max(0, Math.min(255, (int) (f * 255f)));
        return 0xFF000000 | (g << 16) | (g << 8) | g;
    }

    /** An axis-aligned box in 1/16 block units; the bottom face is optional. */
    private static void box(PoseStack.Pose pose, VertexConsumer vc, int light,
                            float x0, float y0, float z0, float x1, float y1, float z1,
                            int top, int side, boolean bottom) {
        float lx0 = x0 / 16f, ly0 = y0 / 16f, lz0 = z0 / 16f;
        float lx1 = x1 / 16f, ly1 = y1 / 16f, lz1 = z1 / 16f;

        quad(pose, vc, light, top, 0, 1, 0, lx0, ly1, lz0, lx0, ly1, lz1, lx1, ly1, lz1, lx1, ly1, lz0);
        // The bottom face is left out when the flag is false.
        if (bottom) quad(pose, vc, light, side, 0, -1, 0, lx0, ly0, lz0, lx1, ly0, lz0, lx1, ly0, lz1, lx0, ly0, lz1);
        quad(pose, vc, light, side, 0, 0, -1, lx0, ly0, lz0, lx0, ly1, lz0, lx1, ly1, lz0, lx1, ly0, lz0);
        quad(pose, vc, light, side, 0, 0, 1, lx0, ly0, lz1, lx1, ly0, lz1, lx1, ly1, lz1, lx0, ly1, lz1);
        quad(pose, vc, light, side, -1, 0, 0, lx0, ly0, lz0, lx0, ly0, lz1, lx0, ly1, lz1, lx0, ly1, lz0);
        quad(pose, vc, light, side, 1, 0, 0, lx1, ly0, lz0, lx1, ly1, lz0, lx1, ly1, lz1, lx1, ly0, lz1);
    }

    /** One quad, wound so its front face points along the given normal. */
    private static void quad(PoseStack.Pose pose, VertexConsumer vc, int light, int color,
                             float nx, float ny, float nz,
                             float ax0, float ay0, float az0, float ax1, float ay1, float az1,
                             float ax2, float ay2, float az2, float ax3, float ay3, float az3) {
        float cx = (ay1 - ay0) * (az2 - az0) - (az1 - az0) * (ay2 - ay0);
        float cy = (az1 - az0) * (ax2 - ax0) - (ax1 - ax0) * (az2 - az0);
        float cz = (ax1 - ax0) * (ay2 - ay0) - (ay1 - ay0) * (ax2 - ax0);
        int ov = OverlayTexture.NO_OVERLAY;

        // Checks the cross product of the first two edges against the normal. If they oppose, the
        // vertices go out in reverse, so callers can list corners in either winding. A zero-area
        // quad takes the forward order.
        if (cx * nx + cy * ny + cz * nz >= 0) {
            vc.addVertex(pose, ax0, ay0, az0).setColor(color).setUv(0, 0).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, ax1, ay1, az1).setColor(color).setUv(0, 1).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, ax2, ay2, az2).setColor(color).setUv(1, 1).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, ax3, ay3, az3).setColor(color).setUv(1, 0).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
        } else {
            vc.addVertex(pose, ax3, ay3, az3).setColor(color).setUv(1, 0).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, ax2, ay2, az2).setColor(color).setUv(1, 1).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, ax1, ay1, az1).setColor(color).setUv(0, 1).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, ax0, ay0, az0).setColor(color).setUv(0, 0).setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
        }
    }

    /** Centred, full-bright text, shrunk to fit {@code maxWidth}. */
    private void text(PoseStack poseStack, SubmitNodeCollector collector, String str,
                      float cx, float cy, float z, float maxWidth, float maxScale, int color) {
        if (str.isEmpty()) return;
        int width = Math.max(1, font.width(str));
        // Shrinks the text to fit maxWidth but never above maxScale, and /16 converts layout units
        // to blocks. A width of at least 1 keeps a zero-width string from dividing by zero.
        float sc = Math.min(maxScale, maxWidth / width) / 16f;

        poseStack.pushPose();
        poseStack.translate(cx / 16f, cy / 16f, z / 16f);
        // Turned to face out of the front and flipped on y, because font coordinates grow
        // downward.
        poseStack.mulPose(Axis.YP.rotationDegrees(180f));
        poseStack.scale(sc, -sc, sc);
        FormattedCharSequence seq = Component.literal(str).getVisualOrderText();
        collector.submitText(poseStack, -width / 2f, -4, seq, false,
                Font.DisplayMode.POLYGON_OFFSET,
                15728880, color, 0, NeonSignRenderer.scaleRgb(color, 0.3f));
        poseStack.popPose();
    }
}
