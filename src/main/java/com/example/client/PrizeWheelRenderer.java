package com.example.client;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.PrizeWheel;
import com.example.block.PrizeWheelBlock;
import com.example.block.entity.PrizeWheelBlockEntity;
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
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Renders the prize wheel: 16 segments drawn as hand-built glow geometry,
 * with a label and a 3D item icon per segment, rim chase lights, a hub with
 * status text and a pointer that reacts to the pegs passing under it.
 */
public class PrizeWheelRenderer implements BlockEntityRenderer<PrizeWheelBlockEntity, PrizeWheelRenderer.State> {

    private static final Identifier GLOW =
            Identifier.fromNamespaceAndPath("minigamesarcade", "textures/misc/skee_glow.png");

    // Wheel geometry on the board face (+y up).
    private static final float R_WHEEL         = 1.24f;
    private static final float R_RIM_OUT       = 1.42f;
    private static final float R_LIGHTS        = 1.33f;
    private static final int   LIGHTS          = 24;
    // How long the win effects run after the wheel lands.
    private static final long  WIN_FX_MS       = 5000;
    private static final float D2R             = (float) (Math.PI / 180.0);

    private final Font font;
    private final ItemModelResolver itemModelResolver;

    public static class State extends BlockEntityRenderState {

        float yRot;          // facing → block rotation
        long  timeMs;        // wall-clock time for lights and pulses
        float angle;         // wheel rotation for this frame (degrees)
        boolean spinning;
        float speed;         // 0..1 remaining spin speed
        float pointer;       // pointer swing angle (degrees)
        int result = -1;     // -1 while no outcome recorded
        int tier;            // clamped wheel tier
        /**
         * Long.MAX_VALUE means not within the win window.
         */
        long sinceLandMs = Long.MAX_VALUE;
        int itemLight;       // light used for the 16 icons

        /** One 3D item icon per wheel segment, cleared and re-resolved
         * every frame. */
        final ItemStackRenderState[] icons = new ItemStackRenderState[16];
        /** Icons drawn turned 180° about Y — applied in icons(). */
        final boolean[] flipIcon = new boolean[16];

        State() {
            // Icon states are allocated once and reused every frame.
            for (int i = 0; i < icons.length; i++) icons[i] = new ItemStackRenderState();
        }
    }

    public PrizeWheelRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.font();
        this.itemModelResolver = ctx.itemModelResolver();
    }

    @Override
    public State createRenderState() { return new State(); }

    /**
     * The rim reaches 1.42 from the block center, well outside the block's own box, so it is drawn
     * even when that box is off screen.
     */
    public boolean shouldRenderOffScreen() { return true; }

    public int getViewDistance() { return 96; }

    /** Each segment's icon item. Plush and novelty segments cycle which
     * item is shown over time, offset by index so the segments don't
     * change in lockstep. */
    private static net.minecraft.world.item.ItemStack icon(ArcadeEconomy.WheelSegment s, int index, long timeMs) {
        return (switch (s.kind()) {
            case TICKETS   -> new net.minecraft.world.item.ItemStack(ModItems.PRIZE_TICKET);
            case TOKENS    -> new net.minecraft.world.item.ItemStack(ModItems.ARCADE_TOKEN);
            case PLUSH     -> {
                var plushies = ModBlocks.PLUSHIES;
                if (plushies.isEmpty()) yield new net.minecraft.world.item.ItemStack(ModItems.PRIZE_TICKET);
                // The shown plushie changes every 1400 ms. Index × 5 offsets neighbouring
                // segments. timeMs is positive, so the modulo is never negative.
                int pick = (int) ((timeMs / 1400 + index * 5L) % plushies.size());
                yield new net.minecraft.world.item.ItemStack(plushies.get(pick).asItem());
            }
            case SKIN      -> new net.minecraft.world.item.ItemStack(ModItems.SKIN_GOLD);
            case DIAMOND   -> new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIAMOND);
            case JACKPOT   -> new net.minecraft.world.item.ItemStack(ModBlocks.GOLDEN_CABINET.asItem());
            case SPIN_AGAIN -> new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.NETHER_STAR);
            case BANKRUPT  -> new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.COAL);
            case NOVELTY   -> {
                // All novelty items, cycling like the plushie (offset so the
                // signs don't flip in lockstep).
                var pool = com.example.prize.ModPrizes.NOVELTIES;
                // The pool must be non-empty, because the modulo by its size is taken without a
                // guard.
                int pick = (int) ((timeMs / 1100 + index * 3L) % pool.size());
                yield new net.minecraft.world.item.ItemStack(pool.get(pick).item());
            }
        });
    }

    @Override
    public void extractRenderState(PrizeWheelBlockEntity be, State state, float partialTick,
                                   Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumbling);
        // This falls back to NORTH when the block state lacks FACING.
        Direction facing = be.getBlockState().hasProperty(PrizeWheelBlock.FACING)
                ? be.getBlockState().getValue(PrizeWheelBlock.FACING) : Direction.NORTH;
        state.yRot = NeonSignRenderer.yRot(facing);
        long now = System.currentTimeMillis();
        state.timeMs = now;
        state.result = be.result();
        // Clamp so an out-of-range tier never indexes past the tier tables.
        state.tier = Math.max(0, Math.min(PrizeWheel.tiers() - 1, be.tier()));

        if (be.getLevel() != null) {
            long gt = be.getLevel().getGameTime();
            float time = gt + partialTick;
            state.angle = be.angle(time);
            state.spinning = be.spinning(gt);
            // The divisor is floored at 1 so a zero-length spin cannot divide by zero. A u past 1
            // is clamped to speed 0 below.
            float u = (time - be.spinStart()) / Math.max(1, be.spinTicks());
            // Remaining spin speed falls off linearly over the spin.
            state.speed = state.spinning ? Math.max(0f, 1f - u) : 0f;
            float ticksSinceEnd = time - be.spinEnd();
            // ticksSinceEnd >= 0 excludes a spinEnd still in the future, and result >= 0 requires
            // a recorded outcome.
            boolean justLanded = !state.spinning && ticksSinceEnd >= 0 && be.result() >= 0;
            // Game ticks are converted to milliseconds at 50 ms per tick, so 40 ticks after
            // spinEnd gives 2000 ms. Long.MAX_VALUE keeps winFx false whenever the wheel has not
            // just landed.
            state.sinceLandMs = justLanded ? (long) (ticksSinceEnd * 50f) : Long.MAX_VALUE;

            // Icons take the light of the block in front of the wheel,
            // floored at block light 13 so they're never dark.
            int e = LightCoordsUtil.getLightCoords(be.getLevel(), be.getBlockPos().relative(facing));
            // This raises the icons' light to at least block light 13 with sky 0 packed. Brighter
            // surroundings pass through.
            state.itemLight = LightCoordsUtil.max(e, LightCoordsUtil.pack(13, 0));
        } else {
            // 0xF000F0 (15728880) packs block and sky light 15. The glow geometry below uses the
            // same full-bright value.
            state.itemLight = 0xF000F0; // full bright
        }
        // Pointer: while spinning, a peg near a segment boundary pushes it
        // aside; otherwise it swings back in a damped oscillation after the
        // last peg hit.
        float within = PrizeWheel.withinSegment(state.angle);
        // The push grows linearly as within drops below 0.2: 0.2 or more gives 0, 0.1 gives 13
        // degrees, 0 gives 26 degrees. A peg contact always overrides the spring.
        float contact = state.spinning && within < 0.2f ? (0.2f - within) / 0.2f * 26f : 0f;
        // lastPegMs is compared against System.currentTimeMillis(), so it must be stamped from the
        // same wall clock, not game ticks.
        long dt = now - be.lastPegMs;
        // The damped swing starts at 24 degrees, decays with a 110 ms time constant and oscillates
        // about every 201 ms (2π·32). By 700 ms the amplitude is about 0.04 degrees, so cutting it
        // to zero there causes no visible jump.
        float spring = dt < 700
                ? 24f * (float) Math.exp(-dt / 110.0) * (float) Math.cos(dt / 32.0)
                : 0f;
        state.pointer = contact > 0f ? contact : spring;
        // Each segment's 3D item icon (see icon() for the cycling ones).
        List<ArcadeEconomy.WheelSegment> segs = PrizeWheel.segments();
        for (int i = 0; i < 16; i++) {
            state.icons[i].clear();
            // Only JACKPOT icons are turned; icons() applies the 180 degree Y rotation.
            state.flipIcon[i] = segs.get(i).kind() == ArcadeEconomy.WheelKind.JACKPOT;
            // The segment index is passed as the seed so each icon resolves independently.
            itemModelResolver.updateForTopItem(state.icons[i], icon(segs.get(i), i, now),
                    ItemDisplayContext.FIXED, be.getLevel(), null, i);
        }
    }

    private boolean winFx(State s) {
        return s.sinceLandMs < WIN_FX_MS && s.result >= 0;
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        // Local frame: rotated to the block's facing, origin at the wheel's
        // center, shifted 0.22 along local z.
        poseStack.translate(0.5f, 0f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(-s.yRot + 180f));
        poseStack.translate(0f, 0.5f, -0.22f);

        frame(s, poseStack, collector);
        // Spin: segments, labels and icons rotate around the hub as one
        // group about local +z.
        poseStack.pushPose();
        // The negative angle turns +y toward +x, the same direction the segment angles increase in
        // px/py.
        poseStack.mulPose(Axis.ZP.rotationDegrees(-s.angle));
        wheel(s, poseStack, collector);
        labels(s, poseStack, collector);
        icons(s, poseStack, collector);
        poseStack.popPose();
        // Hub, hub text and the pointer stay upright.
        hub(s, poseStack, collector);
        pointer(s, poseStack, collector);
        poseStack.popPose();
    }

    /**
     * Angles are measured from +y toward +x: px(1, 90) = 1 and py(1, 90) = 0. Every segment, light
     * and label angle uses this convention.
     */
    private static float px(float r, float aDeg) { return (float) Math.sin(aDeg * D2R) * r; }
    private static float py(float r, float aDeg) { return (float) Math.cos(aDeg * D2R) * r; }

    /** Quad-list vertex helpers: arcs are stitched out of quads between
     * an inner and an outer radius. */
    private static void ring(PoseStack.Pose pose, VertexConsumer vc, float r0, float r1,
                             float a0, float a1, int cIn, int cOut, float z) {
        int light = 15728880;
        // Vertex order r0a1, r1a1, r1a0, r0a0 keeps one winding for every arc quad. The fixed UV
        // (0.25, 0.5) samples a single point of GLOW so the vertex colors give a flat gradient.
        vc.addVertex(pose, px(r0, a1), py(r0, a1), z).setColor(cIn).setUv(0.25f, 0.5f).setLight(light);
        vc.addVertex(pose, px(r1, a1), py(r1, a1), z).setColor(cOut).setUv(0.25f, 0.5f).setLight(light);
        vc.addVertex(pose, px(r1, a0), py(r1, a0), z).setColor(cOut).setUv(0.25f, 0.5f).setLight(light);
        vc.addVertex(pose, px(r0, a0), py(r0, a0), z).setColor(cIn).setUv(0.25f, 0.5f).setLight(light);
    }

    private static void disc(PoseStack.Pose pose, VertexConsumer vc, float cx, float cy,
                             float r0, float r1, int cIn, int cOut, float z, int steps) {
        int light = 15728880;
        for (int i = 0; i < steps; i++) {
            float a0 = 360f * i / steps;
            float a1 = 360f * (i + 1) / steps;
            vc.addVertex(pose, cx + px(r0, a1), cy + py(r0, a1), z).setColor(cIn).setUv(0.25f, 0.5f).setLight(light);
            vc.addVertex(pose, cx + px(r1, a1), cy + py(r1, a1), z).setColor(cOut).setUv(0.25f, 0.5f).setLight(light);
            vc.addVertex(pose, cx + px(r1, a0), cy + py(r1, a0), z).setColor(cOut).setUv(0.25f, 0.5f).setLight(light);
            vc.addVertex(pose, cx + px(r0, a0), cy + py(r0, a0), z).setColor(cIn).setUv(0.25f, 0.5f).setLight(light);
        }
    }

    /** Square glow sprite centered on (cx, cy). */
    private static void dot(PoseStack.Pose pose, VertexConsumer vc, float cx, float cy,
                            float r, int color, float z) {
        int light = 15728880;
        // Unlike the arc quads, the dot maps the right half of GLOW (u 0.5 to 1) across the whole
        // square to draw a soft sprite.
        vc.addVertex(pose, cx - r, cy - r, z).setColor(color).setUv(0.5f, 1f).setLight(light);
        vc.addVertex(pose, cx + r, cy - r, z).setColor(color).setUv(1f, 1f).setLight(light);
        vc.addVertex(pose, cx + r, cy + r, z).setColor(color).setUv(1f, 0f).setLight(light);
        vc.addVertex(pose, cx - r, cy + r, z).setColor(color).setUv(0.5f, 0f).setLight(light);
    }

    /** Arbitrary quad from 4 {x,y} corners. Vertices are emitted in
     * reversed order when the shoelace area is negative, so every quad
     * ends up with the same winding. */
    private static void quad(PoseStack.Pose pose, VertexConsumer vc, float[] xy,
                             int color, float z) {
        float area = 0f;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            // Shoelace sum: this is twice the signed area. The square (0,0),(1,0),(1,1),(0,1)
            // gives +2 and is emitted as given. The same corners listed clockwise give -2 and are
            // emitted 3,2,1,0.
            area += xy[i * 2] * xy[j * 2 + 1] - xy[j * 2] * xy[i * 2 + 1];
        }
        int light = 15728880;
        for (int k = 0; k < 4; k++) {
            int i = area >= 0 ? k : 3 - k;
            vc.addVertex(pose, xy[i * 2], xy[i * 2 + 1], z).setColor(color).setUv(0.25f, 0.5f).setLight(light);
        }
    }

    private static int shade(int argb, float f) {
        return NeonSignRenderer.scaleRgb(argb, f);
    }

    // ── wheelhouse ──────────────────────────────────────────────────────

    /**
     * The rim around the wheel and the 24 chase lights set into it.
     */
    private void frame(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        long t = s.timeMs;
        boolean spinning = s.spinning;
        float speed = s.speed;
        boolean win = winFx(s);
        // Bankrupt gets a red alarm blink instead of the rainbow chase.
        boolean bankrupt = win
                && PrizeWheel.segments().get(s.result).kind() == ArcadeEconomy.WheelKind.BANKRUPT;
        collector.submitCustomGeometry(poseStack, RenderTypes.text(GLOW), (pose, vc) -> {
            // Dark backing, then a thin light inner band, the gold rim band
            // and a thin outer lip.
            disc(pose, vc, 0f, 0f, R_WHEEL - 0.02f, R_RIM_OUT + 0.03f, 0xFF1A1020, 0xFF1A1020, -0.004f, 64);
            disc(pose, vc, 0f, 0f, R_WHEEL, R_WHEEL + 0.03f, 0xFFFFF3B0, 0xFFE0A526, 0f, 64);
            disc(pose, vc, 0f, 0f, R_WHEEL + 0.03f, 1.39f, 0xFFB57A12, 0xFFF2C14E, 0f, 64);
            disc(pose, vc, 0f, 0f, 1.39f, R_RIM_OUT, 0xFFFFE9A0, 0xFF8A5A08, 0f, 64);
            // The 24 rim chase lights: slow alternation idle, a chase while
            // spinning (step slows as the wheel settles), and a rainbow
            // chase for a few seconds after the prize lands.
            for (int i = 0; i < LIGHTS; i++) {
                float a = 360f * i / (float) LIGHTS;
                float x = px(R_LIGHTS, a);
                float y = py(R_LIGHTS, a);
                int c;
                if (win && !bankrupt) {
                    // t/6 runs the hue through a full cycle every 2160 ms. Each light is offset 15
                    // degrees, and 24 lights × 15 = 360, so the rainbow spans the rim exactly
                    // once.
                    float hue = ((t / 6 + i * 15L) % 360) / 360f;
                    boolean on = ((t / 120 + i) % 2) == 0;
                    c = on ? ArcadeFrame.hsv(hue, 0.6f, 1f) : 0xFF6A5030;
                } else if (win) {
                    // bankrupt: red alarm blink, not a fanfare
                    c = ((t / 250) % 2) == 0 ? 0xFFFF3030 : 0xFF401010;
                } else if (spinning) {
                    // Each chase step lasts 40 ms at full speed and 180 ms at speed 0. At speed
                    // 0.5 it lasts 110 ms.
                    long step = (long) (t / (40.0 + (1.0 - speed) * 140.0));
                    // The white, yellow, dim, dim pattern repeats every 4 lights. Because 24 is a
                    // multiple of 4, it wraps around the rim without a seam.
                    c = (((step + i) % 4) == 0)
                            ? 0xFFFFFFFF
                            : (((step + i) % 4) == 1) ? 0xFFFFE070 : 0xFF8A6A30;
                } else {
                    // idle: slow alternation
                    boolean on = ((t / 450 + i) % 2) == 0;
                    c = on ? 0xFFFFE9A8 : 0xFFB08A50;
                }
                // The alpha of c is stripped and replaced with 112 for the halo, while the core
                // disc keeps c at full alpha.
                dot(pose, vc, x, y, 0.075f, ArcadeFrame.withAlpha(c & 0xFFFFFF, 112), 0.006f);
                disc(pose, vc, x, y, 0f, 0.034f, 0xFFFFFFFF, c, 0.008f, 10);
            }
        });
    }

    // ── the wheel ───────────────────────────────────────────────────────

    private void wheel(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        List<ArcadeEconomy.WheelSegment> segs = PrizeWheel.segments();
        boolean win = winFx(s);
        int result = s.result;
        long t = s.timeMs;
        collector.submitCustomGeometry(poseStack, RenderTypes.text(GLOW), (pose, vc) -> {
            final float w = PrizeWheel.SEGMENT_DEGREES;
            for (int i = 0; i < 16; i++) {
                ArcadeEconomy.WheelSegment seg = segs.get(i);
                float a0 = i * w;
                float a1 = (i + 1) * w;
                int base = seg.color();
                // During the win effects the landed sector pulses bright
                // and all other sectors are dimmed.
                boolean lit = win && i == result;
                // The landed sector alternates 1.45 and 1.1 brightness every 140 ms. All other
                // sectors drop to 0.55.
                float bright = lit ? (((t / 140) % 2) == 0 ? 1.45f : 1.1f)
                        : (win ? 0.55f : 1.0f);
                int inner = shade(base, 0.55f * bright);
                int outer = shade(base, 1.0f * bright);
                int edge = shade(base, 1.25f * bright);
                // Each segment built from 3 arc-chunks so the inner→outer
                // gradient follows the circle.
                for (int k = 0; k < 3; k++) {
                    // Three chunks per segment: with 22.5 degree segments each chunk spans 7.5
                    // degrees.
                    float b0 = a0 + (a1 - a0) * k / 3f;
                    float b1 = a0 + (a1 - a0) * (k + 1) / 3f;
                    // hub core darker, outer band brighter
                    ring(pose, vc, 0f, 0.55f, b0, b1, shade(inner, 0.8f), inner, 0f);
                    ring(pose, vc, 0.55f, 1.1800001f, b0, b1, inner, outer, 0f);
                    // bright rim band along the edge
                    ring(pose, vc, 1.1800001f, R_WHEEL, b0, b1, edge, outer, 0f);
                }
                // JACKPOT sweep: a bright sliver moving outward through its
                // sector continuously.
                if (seg.kind() == ArcadeEconomy.WheelKind.JACKPOT) {
                    // The sliver crosses its sector every 1200 ms, moving its inner edge from
                    // radius 0.30 to 1.20. It is inset 1 degree from each boundary.
                    float sp = (t % 1200) / 1200f;
                    ring(pose, vc, 0.30f + sp * 0.9f, 0.36f + sp * 0.9f,
                            a0 + 1f, a1 - 1f, 0x90FFFFFF, 0x30FFFFFF, 0.002f);
                }
                if (lit) {
                    // a translucent white flood over the winning sector
                    ring(pose, vc, 0.2f, R_WHEEL, a0, a1, 0x00FFFFFF, 0x50FFFFFF, 0.003f);
                }
                // divider spoke at the sector boundary, with a peg near
                // the rim.
                float dx = px(1f, a0), dy = py(1f, a0);
                // (dy, -dx) is perpendicular to the spoke, and scaling by 0.012 makes the spoke
                // 0.024 wide.
                float nx = dy * 0.012f, ny = -dx * 0.012f;
                quad(pose, vc, new float[]{
                        dx * 0.20f - nx, dy * 0.20f - ny, dx * R_WHEEL - nx, dy * R_WHEEL - ny,
                        dx * R_WHEEL + nx, dy * R_WHEEL + ny, dx * 0.20f + nx, dy * 0.20f + ny},
                        0xFFF5D06A, 0.004f);
                // The peg sits on the boundary angle a0, at radius 1.205, inside the 1.18 to
                // R_WHEEL rim band.
                disc(pose, vc, px(1.205f, a0), py(1.205f, a0), 0f, 0.032f, 0xFFFFFFFF, 0xFFB0B0B8, 0.01f, 8);
            }
        });
    }

    // ── labels ──────────────────────────────────────────────────────────
    // Each segment gets a text label for its prize, scaled by the wheel
    // tier's multiplier.

    private static String label(ArcadeEconomy.WheelSegment seg, int mult) {
        return switch (seg.kind()) {
            case TICKETS   -> String.valueOf(seg.amount() * mult);
            case TOKENS    -> (seg.amount() * mult) + " TOK";
            case PLUSH     -> mult > 1 ? mult + " PLUSH" : "PLUSH";
            case SKIN      -> mult > 1 ? mult + " SKINS" : "SKIN";
            case DIAMOND   -> mult > 1 ? mult + " GEMS" : "DIAMOND";
            case JACKPOT   -> "JACKPOT";
            case SPIN_AGAIN -> "SPIN AGAIN";
            case BANKRUPT  -> "BANKRUPT";
            case NOVELTY   -> mult > 1 ? mult + " TOYS" : "NOVELTY";
        };
    }

    private void labels(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        List<ArcadeEconomy.WheelSegment> segs = PrizeWheel.segments();
        // Indexed by the clamped tier, so it stays within WHEEL_TIER_MULT.
        int mult = ArcadeEconomy.WHEEL_TIER_MULT[s.tier];
        for (int i = 0; i < 16; i++) {
            ArcadeEconomy.WheelSegment seg = segs.get(i);
            String text = label(seg, mult);
            float c = (i + 0.5f) * PrizeWheel.SEGMENT_DEGREES; // = (i+0.5) * 360/16
            // Text runs along the spoke, centered at radius 0.66, scaled to
            // fit its width with a cap so short labels don't balloon.
            int width = Math.max(1, font.width(text));
            // Labels wider than about 32 font pixels (0.6 / 0.0185) shrink to span 0.6. A width-60
            // label gets scale 0.01.
            float sc = Math.min(0.0185f, 0.6f / width);
            int color = seg.kind() == ArcadeEconomy.WheelKind.BANKRUPT ? 0xFFFF5050
                    : (seg.kind() == ArcadeEconomy.WheelKind.JACKPOT ? 0xFF3A2000 : 0xFFFFFFFF);
            // JACKPOT's dark ink gets a light gold outline; everything else
            // a black one.
            int outline = seg.kind() == ArcadeEconomy.WheelKind.JACKPOT ? 0xFFFFF6C0 : 0xFF000000;
            poseStack.pushPose();
            poseStack.mulPose(Axis.ZP.rotationDegrees(-c));
            // After turning to the segment center, the extra 90 degrees points local +x outward
            // along the spoke, so the translate below places the label at radius 0.66 on it.
            poseStack.mulPose(Axis.ZP.rotationDegrees(90f));
            poseStack.translate(0.66f, 0f, 0.012f);
            // The negative y scale flips the font's downward y axis to the board's +y up.
            poseStack.scale(sc, -sc, sc);
            FormattedCharSequence seq = Component.literal(text).getVisualOrderText();
            // -width/2 centers the text horizontally, and -4 roughly centers it vertically.
            collector.submitText(poseStack, -width / 2f, -4f, seq,
                    false, Font.DisplayMode.POLYGON_OFFSET,
                    15728880, color, 0, outline);
            poseStack.popPose();
        }
    }

    // ── the real 3D prize, per segment ──────────────────────────────────

    private void icons(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        for (int i = 0; i < 16; i++) {
            // Icons that resolved to nothing are skipped.
            if (s.icons[i].isEmpty()) continue;
            float c = (i + 0.5f) * PrizeWheel.SEGMENT_DEGREES; // = (i+0.5) * 360/16
            poseStack.pushPose();
            // The icon sits at radius 1.08 and is turned by -c so it stays aligned with its
            // segment as the wheel spins.
            poseStack.translate(px(1.08f, c), py(1.08f, c), 0.05f);
            poseStack.mulPose(Axis.ZP.rotationDegrees(-c));
            if (s.flipIcon[i]) {
                poseStack.mulPose(Axis.YP.rotationDegrees(180f));
            }
            // small icons, flattened in depth against the wheel face
            poseStack.scale(0.24f, 0.24f, 0.06f);
            s.icons[i].submit(poseStack, collector, s.itemLight,
                    OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }
    }

    // ── hub ─────────────────────────────────────────────────────────────

    private void hub(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        long t = s.timeMs;
        boolean win = winFx(s);
        collector.submitCustomGeometry(poseStack, RenderTypes.text(GLOW), (pose, vc) -> {
            disc(pose, vc, 0f, 0f, 0f, 0.25f, 0xFFFFF2B0, 0xFFC08A1C, 0.016f, 32);
            disc(pose, vc, 0f, 0f, 0f, 0.20f, 0xFF2A1638, 0xFF140A1C, 0.018f, 32);
            // The hub glow alpha pulses between 48 and 112, with a period of about 1382 ms
            // (2π·220).
            float pulse = 0.5f + 0.5f * (float) Math.sin(t / 220.0);
            dot(pose, vc, 0f, 0f, 0.32f, ArcadeFrame.withAlpha(win ? 0xFFE070
                    : 0xFF60C0, (int) (48 + 64 * pulse)), 0.014f);
        });
        // Hub text: the winning prize during the win effects, the tier name
        // while spinning, and "SPIN!" when idle.
        String text;
        int color;
        if (win) {
            ArcadeEconomy.WheelSegment seg = PrizeWheel.segments().get(s.result);
            text = label(seg, ArcadeEconomy.WHEEL_TIER_MULT[s.tier]);
            color = (t / 160) % 2 == 0 ? 0xFFFFE070 : 0xFFFFFFFF;
        } else if (s.spinning) {
            // Tiers 2 and above all read GOLD; tier is already clamped in extractRenderState.
            text = switch (s.tier) { case 0 -> "BRONZE"; case 1 -> "SILVER"; default -> "GOLD"; };
            color = 0xFFFFC0E0;
        } else {
            text = "SPIN!";
            color = ArcadeFrame.rainbow(t, 0f);
        }
        int width = Math.max(1, font.width(text));
        // The hub text is capped at 0.34 wide so long prize labels fit inside the 0.20 hub disc.
        float sc = Math.min(0.016f, 0.34f / width);
        poseStack.pushPose();
        poseStack.translate(0f, 0f, 0.022f);
        poseStack.scale(sc, -sc, sc);
        collector.submitText(poseStack, -width / 2f, -4f, Component.literal(text).getVisualOrderText(),
                false, Font.DisplayMode.POLYGON_OFFSET, 15728880,
                color, 0, 0xFF000000);
        poseStack.popPose();
    }

    // ── pointer ─────────────────────────────────────────────────────────
    // Pivots at the top of the rim and hangs down over the wheel.

    private void pointer(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        poseStack.pushPose();
        float pivotY = R_RIM_OUT;
        poseStack.translate(0f, pivotY, 0.20f);
        // The pointer pivots at the outer rim edge. A positive swing turns its downward tip toward
        // +x.
        poseStack.mulPose(Axis.ZP.rotationDegrees(s.pointer));
        boolean win = winFx(s);
        long t = s.timeMs;
        collector.submitCustomGeometry(poseStack, RenderTypes.text(GLOW), (pose, vc) -> {
            float len = 0.27f;
            // dark red body behind the face
            quad(pose, vc, new float[]{
                    -0.11f, 0.02f, 0.11f, 0.02f, 0.025f, -len, -0.025f, -len
            }, 0xFF7A0C10, 0f);
            quad(pose, vc, new float[]{
                    -0.085f, 0f, 0.085f, 0f, 0.015f, -len + 0.04f, -0.015f, -len + 0.04f
            }, win && (t / 150) % 2 == 0 ? 0xFFFFE070 : 0xFFE53935, 0.002f);
            quad(pose, vc, new float[]{
                    -0.05f, -0.01f, -0.02f, -0.01f, -0.008f, -len + 0.08f, -0.02f, -len + 0.08f
            }, 0x80FFFFFF, 0.004f);
            disc(pose, vc, 0f, 0f, 0f, 0.055f, 0xFFFFF6C0, 0xFFC08A1C, 0.006f, 16);
        });
        poseStack.popPose();
    }
}
