/*
 * Turns a coin-pusher block entity into geometry each frame, in two stages. extractRenderState
 * copies display fields, the pusher position and every coin into the flat arrays of State. Along
 * the way it blends each coin from its previous snapshot and works out drop, bounce, wobble,
 * overhang lean and the tipping plunge from wall-clock ages. submit then turns the machine to its
 * facing and emits all coloured quads in one custom-geometry callback, using the reusable Shape
 * transform for tilted pieces and box for axis-aligned parts, and finally draws the display label.
 * Positions stay in voxels until at() and box() divide by 16, and quad() orders each quad's
 * vertices to agree with its normal.
 */
package com.example.client;

import com.example.arcade.CoinPusherSim;
import com.example.block.CoinPusherBlock;
import com.example.block.entity.CoinPusherBlockEntity;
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
 * Renders the coin pusher: the moving shelf, the coins and gift boxes on
 * the table, the feed chute with its next piece, the ticket ribbon, the
 * meter lamps and the display text. Simulator inches are mapped into a
 * 0..16 voxel local frame.
 */
public class CoinPusherRenderer
        implements BlockEntityRenderer<CoinPusherBlockEntity, CoinPusherRenderer.State> {

    private final Font font;

    /**
     * Bound for every quad; quad() stretches the texture's full UV range over each face, and the
     * per-vertex colour tints it.
     */
    private static final Identifier WHITE = Identifier
            .fromNamespaceAndPath("minigamesarcade", "textures/misc/claw_rig.png");

    /**
     * Capacity of the State arrays. Sim coins may fill at most MAX - 40 = 200 slots, so the last
     * 40 stay free for tipping pieces.
     */
    private static final int MAX = 240;
    /**
     * Heights in the unrotated local voxel frame: pieces on level SHELF rest on SHELF_TOP, all
     * others on TABLE_Y.
     */
    private static final float TABLE_Y = 12.6f;
    private static final float SHELF_TOP = 14.0f;
    /**
     * Voxel position of simulator x = 0 and y = 0. Growing simulator x and y map to smaller voxel
     * x and z.
     */
    private static final float X_LEFT = 14.5f;
    private static final float BACK_Z = 15.0f;
    /** Simulator inches to voxels. */
    private static final float S = 0.13541667f;
    /**
     * Voxel z of the table's front lip. Edge-lying pieces pivot here, and tipping pieces start
     * their plunge from it.
     */
    private static final float FRONT_Z = 2.541666f;
    private static final float CHUTE_Y = 25.9f;
    /**
     * A coin's body is COIN_H thick and its rim rises LIP higher, so the rim top sits at 0.45.
     * Each stacked layer adds STACK.
     */
    private static final float COIN_H = 0.4f;
    private static final float LIP = 0.05f;
    private static final float STACK = 0.46f;
    /**
     * Wall-clock durations in milliseconds for one tipping plunge and for one landing wobble.
     */
    private static final float TIP_MS = 420.0f;
    private static final float SETTLE_MS = 900.0f;

    /**
     * Packed colours passed straight to setColor. SHELF tops the shelf box and SHELF_D paints its
     * sides.
     */
    private static final int SHELF = -4143920;
    private static final int SHELF_D = -8749430;
    private static final int GOLD = -14020;

    /**
     * Filled by extractRenderState and read by submit. Only the first n entries of the parallel
     * arrays are valid.
     */
    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        /**
         * Default packed light, equal to the full-bright value used for gold pieces and lamps,
         * until a level is present to sample.
         */
        int light = 15728880;
        /**
         * Game time modulo 24000 plus the partial tick. Every tick-based pulse and blink in submit
         * reads it.
         */
        float time;
        /**
         * Voxel z of the shelf's front face; the shelf box spans from here back to BACK_Z.
         */
        float shelfZ;
        int n;
        // coin layer (voxels, render-relative), parallel arrays
        final float[] x = new float[MAX], z = new float[MAX], h = new float[MAX];
        /**
         * Tilts in radians about x (rx) and z (rz), fed to Shape.place.
         */
        final float[] rx = new float[MAX], rz = new float[MAX];
        /**
         * edge pivots a piece on the front lip instead of its own centre. under adds underside
         * faces; it is set for falling and tipping pieces, which turn over.
         */
        final boolean[] edge = new boolean[MAX], under = new boolean[MAX];
        /**
         * type picks the model and palette. id seeds the gift wrap and yaw, the wobble and flutter
         * phase, and the sparkle timing.
         */
        final int[] type = new int[MAX], id = new int[MAX];
        // feeder apparatus
        float aimX, aimZ, aimY, kick;
        // display
        int next, pending, display, meter, shower;
        boolean live;
        /**
         * An empty string means no flash. submit tests isEmpty() to choose the flash branch for
         * both lamps and label.
         */
        String flash = "";
        int flashColor;
    }

    public CoinPusherRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.font();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    public int getViewDistance() {
        return 64;
    }

    /**
     * Geometry reaches far above the block's 16-voxel cube: lamps go up to 28.1 voxels and text
     * sits near 1.8 blocks. Returning true keeps it drawn when the block's own bounds are out of
     * view.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }

    /** Surface height (voxels) for a level: 1 is the shelf top, otherwise the table. */
    private static float surface(int level) {
        return level == CoinPusherSim.SHELF ? SHELF_TOP : TABLE_Y;
    }

    /**
     * Copies everything submit needs into State, so submit never touches the block entity.
     */
    @Override
    public void extractRenderState(CoinPusherBlockEntity be, State state, float partialTick,
            Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos,
                breakProgress);
        // A block state without FACING falls back to NORTH, which submit turns by 0 degrees.
        state.facing = be.getBlockState().hasProperty(CoinPusherBlock.FACING)
                ? be.getBlockState().getValue(CoinPusherBlock.FACING)
                : Direction.NORTH;
        // Reset before the null-level return, so a missing level yields no coins rather than the
        // previous frame's coins.
        state.n = 0;
        if (be.getLevel() == null) {
            return;
        }
        // Light is sampled at the neighbour on the facing side, not at the block's own position,
        // then raised to at least pack(12, 0).
        int world = LightCoordsUtil.getLightCoords(be.getLevel(),
                be.getBlockPos().relative(state.facing));
        state.light = LightCoordsUtil.max(world, LightCoordsUtil.pack(12, 0));
        state.time = (be.getLevel().getGameTime() % 24000L) + partialTick;
        state.live = be.live;
        state.display = be.display;
        state.meter = be.displayMeter;
        state.shower = be.displayShower;
        state.next = be.displayNext;
        state.pending = be.displayPending;
        // Wall clock, separate from game time. The flash text shows only until flashUntil; after
        // that the empty string turns flashing off.
        long now = System.currentTimeMillis();
        state.flash = now < be.flashUntil ? be.flashText : "";
        state.flashColor = be.flashColor;
        // The kick follows half a sine over 240 ms. At an age of 120 ms it peaks at 1, lowering
        // the chute by 0.35 voxels; outside 0..240 ms it is 0.
        long kickAge = now - be.chuteKickMs;
        state.kick = (kickAge >= 0 && kickAge < 240)
                ? (float) Math.sin(Math.PI * kickAge / 240.0) : 0f;

        // Coins blend from their old to their new snapshot over 100 ms after receipt, so 50 ms
        // gives blend 0.5. The pusher extrapolates one sim tick per 50 ms, capped at 3 ticks. When
        // not live, blend is 1 and no extrapolation is added.
        long frame = Math.max(0, now - be.recvMs);
        float blend = be.live ? Math.min(1f, frame / 100f) : 1f;
        double simLerp = be.simTickAtRecv + (be.live ? Math.min(frame / 50.0, 3.0) : 0);
        double pusher = CoinPusherSim.pusher(simLerp);
        // Converts pusher travel in inches to voxels from the back wall. Travel 0 gives 15; travel
        // 20 gives 15 - 2.71 = 12.29.
        state.shelfZ = BACK_Z - (float) pusher * S;

        // leave room for the tipping coins below
        for (CoinPusherSim.Coin c : be.sim.coins) {
            // Stops at 200 so the tipping loop below still finds free slots.
            if (state.n >= MAX - 40) {
                break;
            }
            // The previous snapshot for this id, read below as x, y, level, timer and layer at
            // indices 0 to 4. A null entry means the current values are used unblended.
            double[] p = be.prev.get(c.id);
            double x = p == null ? c.x : p[0] + (c.x - p[0]) * blend;
            double y = p == null ? c.y : p[1] + (c.y - p[1]) * blend;
            float px = 0, py = 0;
            boolean edgeLay = false, flip = false;
            float ph;
            if (c.level == CoinPusherSim.FALLING) {
                // in flight onto the table over a 6-tick timer, tumbling
                double t = p == null ? be.sim.timer(c)
                        : p[3] + (be.sim.timer(c) - p[3]) * blend;
                // The timer is clamped into 0..1 of DROP_TICKS. frac 1 puts the piece at the start
                // height of 24.1 and frac 0 puts it on the landing surface.
                float frac = (float) Math.max(0, Math.min(1, t / CoinPusherSim.DROP_TICKS));
                // A coin whose y lies behind the pusher's current travel lands on the shelf top;
                // any other coin lands on the table.
                float land = pusher > c.y ? SHELF_TOP : TABLE_Y;
                float start = 24.1f;
                // Ease-out curve: frac 0.5 gives eased 0.75, three quarters of the way from the
                // landing height up to the start height.
                float eased = 1f - (1f - frac) * (1f - frac);
                ph = land + (start - land) * eased;
                // A full backward turn about x at frac 0 and none at frac 1. The sideways roll
                // peaks at 0.35 rad at frac 0.5.
                px = (float) (-Math.PI * 2 * (1f - frac));
                py = 0.35f * (float) Math.sin((1f - frac) * Math.PI);
                flip = true;
            } else {
                // For example, layer 2 on the table gives 12.6 + 2 × 0.46 = 13.52 voxels.
                float layerBase = surface(c.level) + c.layer * STACK;
                // A piece that was falling, or has no prior entry, starts from its new base. This
                // keeps the fall height, which was computed separately, from being blended into
                // its rest height.
                float prevBase = (p == null || (int) p[2] == CoinPusherSim.FALLING)
                        ? layerBase
                        : surface((int) p[2]) + (float) p[4] * STACK;
                ph = prevBase + (layerBase - prevBase) * blend; // interpolated drop
                // after landing: a short decaying bounce plus a tilt wobble
                Long at = be.landedAt.get(c.id);
                // With no landing time recorded, the piece gets no bounce or wobble.
                if (at != null) {
                    float age = (float) (now - at);
                    // Two hops that fade over 260 ms. At 65 ms fl is 0.25, so the lift is 0.55 × 1
                    // × 0.5625 ≈ 0.31 voxels; at 130 ms it is back to 0.
                    float fl = age / 260f;
                    if (fl < 1f) {
                        ph += 0.55f * (float) Math.abs(Math.sin(fl * Math.PI * 2)) * (1f - fl) * (1f - fl);
                    }
                    // The wobble amplitude decays over SETTLE_MS: 0.3 rad at landing, and about
                    // 0.3 × e^-2 × 0.5 ≈ 0.02 rad at 450 ms. Adding id to the phase spins each
                    // coin's wobble differently.
                    float wob = age / SETTLE_MS;
                    if (wob < 1f) {
                        float amp = 0.3f * (float) Math.exp(-4.0 * wob) * (1f - wob);
                        px = amp * (float) Math.cos(wob * 26f + c.id);
                        py = amp * (float) Math.sin(wob * 26f + c.id);
                    }
                }
                // hang measures how far past FRONT - r the centre sits, in radii. At hang 0.5 with
                // flutter 0, the lean is -atan(0.4 × 0.55) ≈ -0.22 rad. The coin then pivots on
                // the lip because edge is set.
                if (c.level == CoinPusherSim.TABLE) {
                    double r = c.r();
                    double cliff = CoinPusherSim.FRONT - r;
                    double hang = (y - cliff) / r;
                    if (hang > 0.1) {
                        // hanging over the front edge: lean out with a small flutter
                        float flutter = (float) Math.sin(state.time * 1.9f + c.id * 1.3f);
                        px = -(float) Math.atan((hang - 0.1) * 0.55 + 0.07 * flutter * hang);
                        py = 0;
                        edgeLay = true;
                    }
                }
            }
            // Simulator inches to local voxels. Sim x 10 gives 14.5 - 1.354 = 13.146; sim y 0
            // gives the back wall at 15.
            state.x[state.n] = X_LEFT - (float) x * S;
            state.z[state.n] = BACK_Z - (float) y * S;
            state.h[state.n] = ph;
            state.rx[state.n] = px;
            state.rz[state.n] = py;
            state.edge[state.n] = edgeLay;
            state.under[state.n] = flip;
            state.type[state.n] = c.type;
            state.id[state.n] = c.id;
            state.n++;
        }

        // tipping coins: the plunge over the front lip is derived from age
        for (double[] tip : be.tipping) {
            // A tip entry is read as x, type, unused and start time in ms. age is the fraction of
            // TIP_MS elapsed, so 210 ms gives 0.5.
            float age = (now - (long) tip[3]) / TIP_MS;
            // Uses continue rather than break, so each entry is checked on its own window and
            // against the capacity.
            if (age < 0 || age >= 1f || state.n >= MAX) {
                continue;
            }
            int type = (int) tip[1];
            // The piece's radius in voxels, used to scale the slide off the lip.
            float r = (float) CoinPusherSim.radius(type) * S;
            state.x[state.n] = X_LEFT - (float) tip[0] * S;
            // The piece starts 0.15 r behind FRONT_Z and slides forward by 0.5 r during the first
            // 40% of its age, then holds.
            state.z[state.n] = FRONT_Z
                    + r * 0.15f
                    - Math.min(1f, age / 0.4f) * r * 0.5f;
            // No drop for the first 30%, then a quadratic fall. At age 0.65, drop is 0.5, so the
            // piece sits 0.25 × 2.8 = 0.7 voxels below the table.
            float drop = age < 0.3f ? 0f : (age - 0.3f) / 0.7f;
            state.h[state.n] = TABLE_Y - drop * drop * 2.8f;
            // The tilt grows linearly from -0.35 rad to -1.75 rad as age goes from 0 to 1.
            state.rx[state.n] = -(0.35f + age * 1.4f); // diving past the lip
            state.rz[state.n] = 0f;
            state.edge[state.n] = true;
            state.under[state.n] = true;
            state.type[state.n] = type;
            // A negative id per slot, so two tipping pieces drawn in the same frame get different
            // wrap, yaw and sparkle seeds.
            state.id[state.n] = -1 - state.n;
            state.n++;
        }

        // aim marker under the chute, on whichever surface is below it
        state.aimX = X_LEFT - (float) CoinPusherSim.chuteX(state.time) * S;
        // Must match cz in submit so the marker sits straight under the chute.
        state.aimZ = 10.802083f;
        // Chooses the shelf when the pusher has travelled past the drop line. 0.4 + 0.05 equals
        // COIN_H + LIP, so the marker floats 0.06 above a resting coin's rim.
        state.aimY = (pusher > CoinPusherSim.DROP_Y ? SHELF_TOP : TABLE_Y) + 0.4f + 0.05f + 0.06f;
    }

    @Override
    public void submit(State s, PoseStack poses, SubmitNodeCollector collector,
            CameraRenderState cam) {
        // Maps the block's facing to a yaw about the block centre; NORTH and any other value get
        // 0.
        float yaw = switch (s.facing) {
            case SOUTH -> 180f;
            case WEST -> 90f;
            case EAST -> 270f;
            default -> 0f;
        };
        // Translate, rotate, translate back: this turns about the block centre rather than the
        // corner. The pop at the end restores the stack for the caller.
        poses.pushPose();
        poses.translate(0.5f, 0, 0.5f);
        poses.mulPose(Axis.YP.rotationDegrees(yaw));
        poses.translate(-0.5f, 0, -0.5f);

        final int light = s.light;
        final float time = s.time;
        // Computed once, so the lamp loop and the label below agree on the flash state.
        final boolean flashing = !s.flash.isEmpty();

        // All shaded geometry goes through this one callback with one render type. A single Shape
        // is reused, so each piece must call place before it draws.
        collector.submitCustomGeometry(poses, RenderTypes.entitySolid(WHITE), (pose, vc) -> {
            Shape sh = new Shape(pose, vc);

            // ---- the pusher shelf and its gold front strip ----
            box(pose, vc, light, 1.5f, TABLE_Y, s.shelfZ, X_LEFT, SHELF_TOP, BACK_Z,
                    SHELF, SHELF_D, false);
            // A 0.04-voxel gold strip set just in front of the shelf's moving face, so it travels
            // with shelfZ.
            box(pose, vc, light, 1.5f, 13.05f, s.shelfZ - 0.04f, X_LEFT, 13.65f, s.shelfZ,
                    GOLD, GOLD, false);

            // the coin layer; gold coins are full-bright
            for (int i = 0; i < s.n; i++) {
                // Gold pieces ignore sampled light and always draw at full-bright.
                boolean jewel = s.type[i] == CoinPusherSim.GOLD;
                sh.light = jewel ? 15728880 : light;
                // The 0.01 lift keeps a resting piece's underside from z-fighting with the
                // surface. Gifts pass GIFT_H so a centre pivot lands mid-box.
                sh.place(s.x[i], s.h[i] + 0.01f, s.z[i], s.rx[i], s.rz[i],
                        s.edge[i], s.type[i] == CoinPusherSim.CAPSULE ? GIFT_H : COIN_H);
                piece(sh, s.type[i], s.under[i], s.id[i]);
                // gold sparkle: a slow bright glint on the face
                if (jewel && Math.sin(time * 0.35f + s.id[i] * 2.1f) > 0.94) {
                    // The glint fires while the sine exceeds 0.94, about 11% of each cycle of
                    // roughly 18 ticks. That is near 2 ticks per cycle, with id offsetting each
                    // coin.
                    sh.light = 15728880;
                    sh.sparkle(0.6703125f, 0.5f);
                }
            }

            // ---- feed chute, dipping briefly when it kicks ----
            float cx = X_LEFT - (float) CoinPusherSim.chuteX(time) * S;
            // Must equal aimZ set in extractRenderState.
            float cz = 10.802083f;
            // The chute top dips by up to 0.35 voxels at the peak of a kick.
            float feedY = CHUTE_Y - s.kick * 0.35f;
            // A 1.8 × 1.4 × 1.4 voxel block hanging from feedY, centred on the chute's x.
            box(pose, vc, light, cx - 0.9f, feedY - 1.4f, cz - 0.7f, cx + 0.9f,
                    feedY, cz + 0.7f, GOLD, -4684246, true);
            // the next piece waiting under the chute
            float gate = s.next == CoinPusherSim.CAPSULE
                    ? feedY - 1.4f - 0.945f
                    : feedY - 1.42f - 0.4f - 0.05f;
            // A waiting gold piece is full-bright, matching gold on the table.
            sh.light = s.next == CoinPusherSim.GOLD ? 15728880 : light;
            // With zero tilt the pivot offset cancels, so the height argument has no effect here.
            // For a coin, gate puts its rim top at 0.45 above gate, which is 0.02 below the
            // chute's bottom face.
            sh.place(cx, gate, cz, 0, 0, false, COIN_H);
            piece(sh, s.next, false, 0);
            // indicator lamp on the chute: white on kick, blinking when idle
            boolean ready = s.live;
            // When not live, the lamp toggles every 8 ticks.
            boolean blink = !ready && (int) (time / 8f) % 2 == 0;
            // The kick colour wins over blink and idle colours.
            int lamp = s.kick > 0 ? -1
                    : blink ? -9807328 : -8118;
            // A thin plate 0.04 in front of the chute's front face, always full-bright.
            box(pose, vc, 15728880, cx - 0.25f, feedY - 0.9f,
                    cz - 0.74f, cx + 0.25f, feedY - 0.4f, cz - 0.7f, lamp, lamp, true);

            // pulsing aim marker
            float pulse = 0.14f + 0.05f * (float) Math.sin(time * 0.8f);
            // The marker's half-width pulses between 0.09 and 0.19 voxels.
            box(pose, vc, 15728880,
                    s.aimX - pulse, s.aimY, s.aimZ - pulse,
                    s.aimX + pulse, s.aimY + 0.03f, s.aimZ + pulse,
                    -11668481, -11668481, false);

            // ---- ticket ribbon, longer with more pending tickets ----
            ribbon(pose, vc, light, Math.min(7, (s.pending + 1) / 2));

            // ---- meter lamps across the front ----
            int lamps = 15;
            // 15 lamps spaced 0.8 apart, from x 13.65 down to 2.45.
            for (int k = 0; k < lamps; k++) {
                float lx = 13.65f - k * 0.8f;
                int col;
                // Flash: alternate lamps show the flash colour, and the pattern swaps every 2
                // ticks.
                if (flashing) {
                    // the flash color paints alternate lamps, blinking
                    col = ((int) (time / 2f) + k) % 2 == 0 ? s.flashColor
                            : -12965358;
                } else if (s.shower > 0) {
                    // Shower: every third lamp is lit, and the lit set shifts one lamp along every
                    // 2 ticks.
                    col = ((int) (time / 2f) + k) % 3 == 0
                            ? -11668481 : -12965358;
                } else {
                    // Otherwise, the first meter lamps are lit. A meter of 15 or more lights all
                    // of them; 0 or less lights none.
                    col = k < s.meter ? -8118 : -12965358;
                }
                // Boxes just in front of z 0, from -0.08 to -0.02.
                box(pose, vc, 15728880,
                        lx - 0.3f, 27.5f, -0.08f,
                        lx + 0.3f, 28.1f, -0.02f, col, col, true);
            }
        });

        // display labels: flash, shower, won amount, idle hint
        String line;
        int color;
        // Priority order: flash, then shower, then winnings while live, then the idle hint.
        if (flashing) {
            line = s.flash;
            // The flash colour alternates with -1 every 3 ticks.
            color = (int) (time / 3f) % 2 == 0 ? s.flashColor : -1;
        } else if (s.shower > 0) {
            line = Component.translatable("minigamesarcade.coin_pusher.display.shower")
                    .getString();
            color = -11668481;
        } else if (s.live) {
            line = Component.translatable("minigamesarcade.coin_pusher.display.won",
                    s.display).getString();
            color = -8118;
        } else {
            // The hint shows for 26 ticks, then stays blank for 13.
            int phase = (int) (time / 13f) % 3;
            line = phase != 2
                    ? Component.translatable("minigamesarcade.coin_pusher.display.insert")
                            .getString()
                    : "";
            color = -38278;
        }
        // Blank lines, such as the idle gap, submit no text.
        if (!line.isEmpty()) {
            // Centred at x 0.5 block, just in front of the front face.
            text(poses, collector, line, 0.5f, 1.803125f, -0.00625f, color);
        }
        poses.popPose();
    }

    // ================================================================
    // Models: coins are built from 12-segment rings; gifts are ribboned
    // boxes.
    // ================================================================
    /** Coin palette: rim top, recess, centre, wall, alternate wall. */
    private static final int[] BRASS = {-735656, -2908620, -468350, -4684246, -6525410};
    /**
     * Same five-slot order as BRASS.
     */
    private static final int[] GOLDEN = {-3416, -11702, -32, -999884, -2579936};

    /**
     * The tables hold SEG + 1 entries so that j = i + 1 can index the closing angle 2π when i =
     * 11.
     */
    private static final int SEG = 12;
    private static final float[] COS = new float[SEG + 1];
    private static final float[] SIN = new float[SEG + 1];
    static {
        for (int i = 0; i <= SEG; i++) {
            double a = i * Math.PI * 2.0 / SEG;
            COS[i] = (float) Math.cos(a);
            SIN[i] = (float) Math.sin(a);
        }
    }

    /** Per-piece transform: a pose (position and tilt) plus an optional
        footprint yaw, mapping local piece coordinates to block space. */
    private static final class Shape {
        final PoseStack.Pose pose;
        final VertexConsumer vc;
        int light;
        /**
         * Rotation matrix Rz(rz) · Rx(rx): tilt about x first, then about z.
         */
        float m00, m01, m02, m10, m11, m12, m20, m21, m22;
        /**
         * The pivot (px, py, pz), plus the offset (ox, oy, oz) from the pivot to the piece's local
         * origin at its base.
         */
        float px, py, pz, ox, oy, oz;
        /**
         * Scratch corners overwritten by every at() call. Each face must be emitted before the
         * next corners are computed.
         */
        private final float[] v0 = new float[3], v1 = new float[3],
                v2 = new float[3], v3 = new float[3];

        Shape(PoseStack.Pose pose, VertexConsumer vc) {
            this.pose = pose;
            this.vc = vc;
        }

        /** Pose (position, tilts about x and z). Edge-lying pieces pivot
            on the front lip; others pivot on their centre height. */
        void place(float px0, float ph, float pz0, float rx, float rz,
                boolean edgeLay, float height) {
            // Multiplying the z and x rotation matrices gives exactly these nine entries.
            float cx = (float) Math.cos(rx), sx = (float) Math.sin(rx);
            float cy = (float) Math.cos(rz), sy = (float) Math.sin(rz);
            m00 = cy;  m01 = -sy * cx; m02 =  sy * sx;
            m10 = sy;  m11 =  cy * cx; m12 = -cy * sx;
            m20 = 0;   m21 =  sx;      m22 =  cx;
            // A centre pivot sits half the height above the base. An edge pivot sits at base
            // height on FRONT_Z, so a lean swings the piece about the lip.
            px = px0; py = edgeLay ? ph : ph + height * 0.5f; pz = edgeLay
                    ? FRONT_Z : pz0;
            ox = px0 - px; oy = ph - py; oz = pz0 - pz;
            // Yaw resets on every place, so a gift must call yaw afterwards and a coin never
            // inherits one.
            yc = 1f;       ys = 0;
        }

        /** Footprint yaw. */
        void yaw(float rad) {
            yc = (float) Math.cos(rad);
            ys = (float) Math.sin(rad);
        }

        /**
         * Cosine and sine of the footprint yaw; the default (1, 0) means no yaw.
         */
        float yc = 1f, ys;

        /**
         * Applies the yaw about local y, adds the pivot offset, rotates by m, adds the pivot, then
         * divides by 16. With no tilt or yaw, place(10, 12.6, 8) and local (0.7, 0, 0) give (10.7,
         * 12.6, 8) / 16.
         */
        private void at(float lx0, float ly, float lz0, float[] o) {
            float lx = lx0 * yc - lz0 * ys, lz = lx0 * ys + lz0 * yc;
            float x = ox + lx, y = oy + ly, z = oz + lz;
            o[0] = (px + m00 * x + m01 * y + m02 * z) / 16f;
            o[1] = (py + m10 * x + m11 * y + m12 * z) / 16f;
            o[2] = (pz + m20 * x + m21 * y + m22 * z) / 16f;
        }

        /**
         * The normal gets the same yaw and rotation but no translation. quad normalises it.
         */
        private void face(int color, float lnx, float lny, float lnz,
                float[] p0, float[] p1, float[] p2, float[] p3) {
            float lx = lnx * yc - lnz * ys, lz = lnx * ys + lnz * yc;
            float nx = m00 * lx + m01 * lny + m02 * lz;
            float ny = m10 * lx + m11 * lny + m12 * lz;
            float nz = m20 * lx + m21 * lny + m22 * lz;
            CoinPusherRenderer.quad(pose, vc, light, color, nx, ny, nz,
                    p0[0], p0[1], p0[2], p1[0], p1[1], p1[2],
                    p2[0], p2[1], p2[2], p3[0], p3[1], p3[2]);
        }

        /**
         * A coin: outer wall, raised rim ring, inner bevel wall, recessed
         * ring, raised centre boss; the underside only when it can be seen.
         */
        void coin(float r, int[] col, boolean under) {
            // Rim and wall rise to 0.45, the recessed ring lies at 0.4, and the boss top reaches
            // 0.44.
            float h = COIN_H;
            // The rim band spans 78% to 100% of r, the recess 36% to 78%, and the boss is the
            // inner 36%.
            float rBev = r * 0.78f, rBoss = r * 0.36f;
            for (int i = 0; i < SEG; i++) {
                int j = i + 1;
                float hi = h + LIP;
                // The segment's mid-direction serves as the wall normal; its length cos 15° is
                // normalised later.
                float mx = (COS[i] + COS[j]) * 0.5f;
                float mz = (SIN[i] + SIN[j]) * 0.5f;
                // outer wall
                at(r * COS[i], 0f, r * SIN[i], v0);
                at(r * COS[j], 0f, r * SIN[j], v1);
                at(r * COS[j], hi, r * SIN[j], v2);
                at(r * COS[i], hi, r * SIN[i], v3);
                // Wall segments alternate between two colours to suggest milling.
                face(i % 2 == 0 ? col[3] : col[4], mx, 0, mz, v0, v1, v2, v3);
                // rim top
                at(r * COS[i], hi, r * SIN[i], v0);
                at(r * COS[j], hi, r * SIN[j], v1);
                at(rBev * COS[j], hi, rBev * SIN[j], v2);
                at(rBev * COS[i], hi, rBev * SIN[i], v3);
                face(col[0], 0, 1, 0, v0, v1, v2, v3);
                // inner bevel wall
                at(rBev * COS[i], h, rBev * SIN[i], v0);
                at(rBev * COS[j], h, rBev * SIN[j], v1);
                at(rBev * COS[j], hi, rBev * SIN[j], v2);
                at(rBev * COS[i], hi, rBev * SIN[i], v3);
                // This wall faces the centre, so its normal points inward.
                face(col[4], -mx, 0, -mz, v0, v1, v2, v3);
                // recessed ring
                at(rBev * COS[i], h, rBev * SIN[i], v0);
                at(rBev * COS[j], h, rBev * SIN[j], v1);
                at(rBoss * COS[j], h, rBoss * SIN[j], v2);
                at(rBoss * COS[i], h, rBoss * SIN[i], v3);
                face(col[1], 0, 1, 0, v0, v1, v2, v3);
                // centre boss top
                at(0f, h + 0.040000003f, 0f, v0);
                at(rBoss * COS[i], h + 0.040000003f, rBoss * SIN[i], v1);
                at(rBoss * COS[j], h + 0.040000003f, rBoss * SIN[j], v2);
                // A triangle passed as a quad with v2 repeated. quad's winding test uses the first
                // three corners.
                face(col[2], 0, 1, 0, v0, v1, v2, v2);
                // centre boss wall
                at(rBoss * COS[i], h, rBoss * SIN[i], v0);
                at(rBoss * COS[j], h, rBoss * SIN[j], v1);
                at(rBoss * COS[j], h + 0.040000003f, rBoss * SIN[j], v2);
                at(rBoss * COS[i], h + 0.040000003f, rBoss * SIN[i], v3);
                face(col[3], mx, 0, mz, v0, v1, v2, v3);
                // The underside is a fan of 12 triangles pointing down.
                if (under) {
                    at(0f, 0f, 0f, v0);
                    at(r * COS[j], 0f, r * SIN[j], v1);
                    at(r * COS[i], 0f, r * SIN[i], v2);
                    face(col[1], 0, -1, 0, v0, v1, v2, v2);
                }
            }
        }

        /** Axis-aligned box in local piece space; the bottom face is optional. */
        void cube(float x0, float y0, float z0, float x1, float y1, float z1, int top, int side,
                boolean bottom) {
            // Aliases of the scratch corners, reused for each face in turn.
            float[][] q = {v0, v1, v2, v3};
            at(x0, y1, z0, q[0]);
            at(x0, y1, z1, q[1]);
            at(x1, y1, z1, q[2]);
            at(x1, y1, z0, q[3]);
            // Five faces always; the bottom takes the side colour when requested.
            face(top, 0, 1, 0, q[0], q[1], q[2], q[3]);
            at(x0, y0, z0, q[0]);
            at(x0, y1, z0, q[1]);
            at(x1, y1, z0, q[2]);
            at(x1, y0, z0, q[3]);
            face(side, 0, 0, -1, q[0], q[1], q[2], q[3]);
            at(x0, y0, z1, q[0]);
            at(x1, y0, z1, q[1]);
            at(x1, y1, z1, q[2]);
            at(x0, y1, z1, q[3]);
            face(side, 0, 0, 1, q[0], q[1], q[2], q[3]);
            at(x0, y0, z0, q[0]);
            at(x0, y0, z1, q[1]);
            at(x0, y1, z1, q[2]);
            at(x0, y1, z0, q[3]);
            face(side, -1, 0, 0, q[0], q[1], q[2], q[3]);
            at(x1, y0, z0, q[0]);
            at(x1, y1, z0, q[1]);
            at(x1, y1, z1, q[2]);
            at(x1, y0, z1, q[3]);
            face(side, 1, 0, 0, q[0], q[1], q[2], q[3]);
            if (bottom) {
                at(x0, y0, z0, q[0]);
                at(x1, y0, z0, q[1]);
                at(x1, y0, z1, q[2]);
                at(x0, y0, z1, q[3]);
                face(side, 0, -1, 0, q[0], q[1], q[2], q[3]);
            }
        }

        /** Capped cylinder of radius r between y0 and y1, alternating colors per segment. */
        void disc(float r, float y0, float y1, int top, int top2, int side, int side2,
                boolean bottom) {
            // Each of the 12 segments emits a wall quad and a top triangle, plus a bottom triangle
            // when requested.
            for (int i = 0; i < SEG; i++) {
                int j = i + 1;
                float mx = (COS[i] + COS[j]) * 0.5f;
                float mz = (SIN[i] + SIN[j]) * 0.5f;
                at(r * COS[i], y0, r * SIN[i], v0);
                at(r * COS[j], y0, r * SIN[j], v1);
                at(r * COS[j], y1, r * SIN[j], v2);
                at(r * COS[i], y1, r * SIN[i], v3);
                face(i % 2 == 0 ? side : side2, mx, 0, mz, v0, v1, v2, v3);
                at(0f, y1, 0f, v0);
                at(r * COS[i], y1, r * SIN[i], v1);
                at(r * COS[j], y1, r * SIN[j], v2);
                face(i % 2 == 0 ? top : top2, 0, 1, 0, v0, v1, v2, v2);
                if (bottom) {
                    at(0f, y0, 0f, v0);
                    at(r * COS[j], y0, r * SIN[j], v1);
                    at(r * COS[i], y0, r * SIN[i], v2);
                    face(side2, 0, -1, 0, v0, v1, v2, v2);
                }
            }
        }

        /** A white cross-shaped glint: two flat bars and one vertical bar. */
        void sparkle(float r, float y) {
            // Bar half-width is 12% of r.
            float w = r * 0.12f;
            for (int k = 0; k < 2; k++) {
                float ax = k == 0 ? r : w, az = k == 0 ? w : r;
                // Two flat bars crossing at the origin, each tilting 0.02 across its width.
                at(-ax, y, -az, v0);
                at(ax, y, -az, v1);
                at(ax, y + 0.02f, az, v2);
                at(-ax, y + 0.02f, az, v3);
                face(-1, 0, 1, 0, v0, v1, v2, v3);
            }
            // A vertical bar in the x-y plane, emitted twice with opposite normals. quad reverses
            // the winding for the second, so both sides show.
            at(-w, y - r * 0.6f, 0f, v0);
            at(w, y - r * 0.6f, 0f, v1);
            at(w, y + r * 0.6f, 0f, v2);
            at(-w, y + r * 0.6f, 0f, v3);
            face(-1, 0, 0, -1, v0, v1, v2, v3);
            face(-1, 0, 0, 1, v0, v1, v2, v3);
        }
    }

    /**
     * One piece: type 2 is a gift box with ribbon and bow, wrapped and
     * turned by its id; anything else is a coin, gold for type 1.
     */
    private void piece(Shape sh, int type, boolean under, int id) {
        if (type == CoinPusherSim.CAPSULE) {
            // floorMod keeps the index in 0..5 even for negative ids: id 0 picks wrap 3, id 1
            // picks 4, and id -1 picks 2.
            int[] w = WRAPS[Math.floorMod(id * 7 + 3, WRAPS.length)];
            // Yaw in whole degrees 0..89, converted at about 0.0175 rad per degree; id 1 gives
            // 37°.
            sh.yaw(Math.floorMod(id * 37, 90) * 0.0175f);
            final float hs = 0.8057292f;
            final float h = GIFT_H;
            float band = 0.13f;
            // The body rises to 78% of GIFT_H. The lid fills the rest and overhangs by 0.04 on
            // each side.
            sh.cube(-hs, 0, -hs, hs, h * 0.78f, hs, w[0], w[1], under);
            sh.cube(-hs - 0.04f, h * 0.78f, -hs - 0.04f, hs + 0.04f, h,
                    hs + 0.04f, w[0], w[1], false);
            // Two crossing ribbon bands, slightly proud of the box on all sides.
            sh.cube(-band, 0, -hs - 0.06f, band, h + 0.02f, hs + 0.06f, w[2], w[2], false);
            sh.cube(-hs - 0.06f, 0, -band, hs + 0.06f, h + 0.03f, band, w[2], w[2], false);
            // Two bow loops and a centre knot sit on the lid.
            sh.cube(-0.5f, h + 0.03f, -0.11f, -0.10f, h + 0.32f, 0.11f, w[2], w[2], false);
            sh.cube(0.10f, h + 0.03f, -0.11f, 0.50f, h + 0.32f, 0.11f, w[2], w[2], false);
            sh.cube(-0.13f, h + 0.03f, -0.13f, 0.13f, h + 0.20f, 0.13f, w[2], w[2], false);
            // Clears the yaw so the shared Shape does not carry it to the next piece.
            sh.yaw(0);
            return;
        }
        // Coin radius in voxels.
        sh.coin(0.7075521f, type == CoinPusherSim.GOLD ? GOLDEN : BRASS, under);
    }

    /** Gift wraps: lid top, box side, ribbon. */
    private static final int[][] WRAPS = {
            {-1559478, -4709318, -10166},
            {-12940545, -13999424, -460552},
            {-11745190, -13330882, -1559478},
            {-4952833, -7976760, -10166},
            {-34096, -3125080, -460552},
            {-14020, -2581472, -1559478}
    };

    private static final float GIFT_H = 1.35f;

    /**
     * Ticket segments alternate between these two colours.
     */
    private static final int TICKET_A = -28752, TICKET_B = -7512;

    /** Ticket ribbon out of the front slot: flat segments first, then hanging down. */
    private void ribbon(PoseStack.Pose pose, VertexConsumer vc, int light, int segments) {
        // Segments 0 to 2 lie flat, 0.68 long at a 0.74 pitch. From segment 3 on they hang down
        // the front.
        for (int k = 0; k < segments; k++) {
            int ticket = (k % 2 == 0) ? TICKET_A : TICKET_B;
            if (k < 3) {
                float z0 = 0.4f - k * 0.74f;
                box(pose, vc, light, 6.9f, 2.92f, z0 - 0.68f, 9.1f, 2.98f, z0,
                        ticket, ticket, false);
            } else {
                // The drape over the edge is a vertical strip plus a flat cap, drawn only when a
                // fourth segment exists.
                if (k == 3) { // bend over the edge, once
                    box(pose, vc, light, 6.9f, 2.95f, -1.79f, 9.1f, 3.86f, -1.74f,
                            ticket, ticket, false);
                    box(pose, vc, light, 6.9f, 3.82f, -2.26f, 9.1f, 3.88f, -1.74f,
                            ticket, ticket, false);
                }
                // Hanging segments step down 0.74 each: segment 3 tops out at 3.88 and segment 6
                // at 1.66.
                float y1 = 3.88f - (k - 3) * 0.74f;
                box(pose, vc, light, 6.9f, y1 - 0.68f, -2.3f,
                        9.1f, y1, -2.25f, ticket, ticket, true);
            }
        }
    }

    /**
     * An axis-aligned box in the rotated machine frame, given in voxels and drawn in block units.
     * Shape transforms do not apply here.
     */
    private static void box(PoseStack.Pose pose, VertexConsumer vc, int light,
            float ax, float ay, float az, float bx, float by, float bz,
            int top, int side, boolean includeBottom) {
        final float minX = ax / 16f;
        final float minY = ay / 16f;
        final float minZ = az / 16f;
        final float maxX = bx / 16f;
        final float maxY = by / 16f;
        final float maxZ = bz / 16f;
        quad(pose, vc, light, top, 0, 1, 0, minX, maxY, minZ, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ);
        if (includeBottom) {
            quad(pose, vc, light, side, 0, -1, 0, minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ);
        }
        quad(pose, vc, light, side, 0, 0, -1, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ, maxX, minY, minZ);
        quad(pose, vc, light, side, 0, 0, 1, minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ);
        quad(pose, vc, light, side, -1, 0, 0, minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ);
        quad(pose, vc, light, side, 1, 0, 0, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, maxX, minY, maxZ);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer vc, int light, int color,
            float nx, float ny, float nz,
            float ax, float ay, float az, float bx, float by, float bz,
            float cx, float cy, float cz, float dx, float dy, float dz) {
        // Wind by geometry: emit the vertices in the order whose winding
        // agrees with the supplied normal. A degenerate first triangle
        // falls back to the second one.
        float gx = (by - ay) * (cz - az) - (bz - az) * (cy - ay);
        float gy = (bz - az) * (cx - ax) - (bx - ax) * (cz - az);
        float gz = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
        // Tested on squared length in block units. A sliver or repeated-corner first triangle
        // falls through to b, c, d.
        if (gx * gx + gy * gy + gz * gz < 1e-14f) {
            gx = (cy - by) * (dz - bz) - (cz - bz) * (dy - by);
            gy = (cz - bz) * (dx - bx) - (cx - bx) * (dz - bz);
            gz = (cx - bx) * (dy - by) - (cy - by) * (dx - bx);
        }
        // A zero normal stays zero. The dot product is then 0, which counts as a match and keeps
        // a, b, c, d order.
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len > 1e-6f) {
            nx /= len; ny /= len; nz /= len;
        }
        int overlay = OverlayTexture.NO_OVERLAY;
        // If the geometric normal agrees with the supplied one, vertices go out as given;
        // otherwise they go out reversed.
        boolean match = gx * nx + gy * ny + gz * nz >= 0f;
        if (match) {
            vc.addVertex(pose, ax, ay, az).setColor(color).setUv(0, 0).setOverlay(overlay)
                    .setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, bx, by, bz).setColor(color).setUv(0, 1).setOverlay(overlay)
                    .setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, cx, cy, cz).setColor(color).setUv(1, 1).setOverlay(overlay)
                    .setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, dx, dy, dz).setColor(color).setUv(1, 0).setOverlay(overlay)
                    .setLight(light).setNormal(pose, nx, ny, nz);
        } else {
            vc.addVertex(pose, dx, dy, dz).setColor(color).setUv(1, 0).setOverlay(overlay)
                    .setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, cx, cy, cz).setColor(color).setUv(1, 1).setOverlay(overlay)
                    .setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, bx, by, bz).setColor(color).setUv(0, 1).setOverlay(overlay)
                    .setLight(light).setNormal(pose, nx, ny, nz);
            vc.addVertex(pose, ax, ay, az).setColor(color).setUv(0, 0).setOverlay(overlay)
                    .setLight(light).setNormal(pose, nx, ny, nz);
        }
    }

    /** Display text, centred and scaled down to fit the panel width. */
    private void text(PoseStack poses, SubmitNodeCollector collector, String value,
            float cx, float cy, float cz, int color) {
        // Empty text counts as width 1, which keeps the division below finite.
        int tw = Math.max(1, font.width(value));
        // The 0.0085 cap applies up to a width of about 88. At width 150 the scale is 0.005, so
        // the line spans 0.75 block.
        float scale = Math.min(0.0085f, 0.75f / tw);
        poses.pushPose();
        poses.translate(cx, cy, cz);
        // flip to face the front of the machine in reading order
        poses.mulPose(Axis.YP.rotationDegrees(180));
        // Negative y flips the font's downward y axis so text reads upright.
        poses.scale(scale, -scale, scale);
        FormattedCharSequence seq = Component.literal(value).getVisualOrderText();
        // Shifting by half the width centres the line horizontally on cx.
        collector.submitText(poses, -tw / 2f, -4f, seq, false, Font.DisplayMode.POLYGON_OFFSET,
                15728880, color, 0, NeonSignRenderer.scaleRgb(color, 0.3f));
        poses.popPose();
    }
}
