package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ClawRules;
import com.example.block.ClawMachineBlock;
import com.example.block.entity.ClawMachineBlockEntity;
import com.example.network.ClawNetworking;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class ClawMachineRenderer implements BlockEntityRenderer<ClawMachineBlockEntity, ClawMachineRenderer.State> {
    private static final Identifier RIG = Identifier.fromNamespaceAndPath("minigamesarcade", "textures/misc/claw_rig.png");
    // ----- claw rig palette (ARGB) -----
    private static final int CHROME = 0xFFDCDDE8;
    private static final int CHROME_D = 0xFF8E8FA6;
    private static final int STEEL = 0xFFB4B5C6;
    private static final int PINK = 0xFFFF5FD2;

    // duration of a plush falling back to the pile or down the chute
    private static final long FALL_MS = 380;
    private static final int MAX = 8;
    // pit floor height and extent, in pixels
    private static final float FLOOR = 17.0F;
    private static final float PIT_MIN = 4.2F;
    private static final float PIT_MAX = 11.8F;
    // largest side of a prize, in blocks
    private static final float PRIZE_SIZE = 0.25F;
    private static final int DROP_TICKS = 24;

    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        /**
         * Full-bright packed light is used when there is no level.
         */
        int light = 0xF000F0, count;
        boolean soldOut;
        float time;
        /**
         * Slots are reused every frame; only the first count are valid.
         */
        final ItemStackRenderState[] items = new ItemStackRenderState[MAX];
        final float[] x = new float[MAX], z = new float[MAX], y = new float[MAX], yaw = new float[MAX];
        final float[] tilt = new float[MAX], scale = new float[MAX], offX = new float[MAX], offZ = new float[MAX];
        final boolean[] flat = new boolean[MAX]; // paper-thin icon -> lay it flat on the floor
        ClawWorldState.@Nullable Pose claw;
        // the grabbed plush while it rides the claw, falls back to the pile or drops down the chute
        final ItemStackRenderState carried = new ItemStackRenderState();
        boolean hasCarried;
        float carriedX, carriedY, carriedZ, carriedScale, carriedOffX, carriedOffZ;
        State() { for (int i = 0; i < MAX; i++) items[i] = new ItemStackRenderState(); }
    }

    private final ItemModelResolver itemModelResolver;
    private final Font font;
    private ItemStack @Nullable [] icons;

    public ClawMachineRenderer(BlockEntityRendererProvider.Context context) {
        this.itemModelResolver = context.itemModelResolver();
        this.font = context.font();
    }

    @Override
    public State createRenderState() { return new State(); }

    public int getViewDistance() { return ArcadeEconomy.CLAW_RENDER_DISTANCE; }

    /**
     * The rig and sign reach above the block, up to 26.9 px, so they must draw when the block
     * itself is off screen.
     */
    public boolean shouldRenderOffScreen() { return true; }

    /**
     * Matches on prize index and on both axes within 0.06, because the event's spot is a float
     * copy. Identical prizes closer than that are all hidden.
     */
    private static boolean at(ClawMachineBlockEntity.Entry e, int prize, float x, float z) {
        return e.prizeIndex() == prize && Math.abs(e.x() - x) < 0.06F && Math.abs(e.z() - z) < 0.06F;
    }

    // deterministic 0..1 per plush: a lying-flat doll's tilt must not strobe every frame
    private static float hash(int a, int b, int c) {
        // int overflow wraps in Java, which the mixing relies on.
        int h = a * 73856093 ^ b * 19349663 ^ c * 83492791;
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        h ^= h >>> 15;
        // The low 16 bits map onto 0..1 inclusive.
        return (h & 0xFFFF) / 65535.0F;
    }

    @Override
    public void extractRenderState(ClawMachineBlockEntity machine, State state, float partialTicks, Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
        BlockEntityRenderer.super.extractRenderState(machine, state, partialTicks, cameraPos, crumblingOverlay);
        state.facing = machine.getBlockState().hasProperty(ClawMachineBlock.FACING)
                ? machine.getBlockState().getValue(ClawMachineBlock.FACING) : Direction.NORTH;
        state.count = 0;
        state.soldOut = machine.soldOut();
        if (machine.getLevel() == null) return;
        // light the prizes with the light just outside the front face, never darker than block light 13
        int world = LightCoordsUtil.getLightCoords(machine.getLevel(), machine.getBlockPos().relative(state.facing));
        // Packed block light 13, sky 0, is the floor.
        state.light = LightCoordsUtil.max(world, LightCoordsUtil.pack(13, 0));
        long now = machine.getLevel().getGameTime();
        // Wrapped to the 24000-tick day so the float keeps precision on old worlds. 24000 is a
        // multiple of 20, so the 10-tick sign blink never skips a phase at the wrap.
        state.time = (now % 24000L) + partialTicks;
        float age = (now - machine.lastRestock()) + partialTicks;
        List<ClawMachineBlockEntity.Entry> stock = machine.stock();
        List<ArcadeEconomy.ClawPrize> prizes = ArcadeEconomy.clawPrizes();
        // The block position truncated to 32 bits seeds the model, so variants differ between
        // machines but stay stable per frame.
        int seed = (int) machine.getBlockPos().asLong();
        // the grabbed prize is drawn separately while it is in the air - hide its pile copy so the same
        // plush isn't drawn twice. Which prize and its spots come from the claw event itself.
        ClawWorldState.Claw claw = ClawWorldState.get(machine.getBlockPos());
        long nowMs = ArcadeFrame.now();
        state.claw = ClawWorldState.update(claw, nowMs);
        long st = ClawWorldState.showTime(claw, nowMs);
        boolean holding = st >= 0 && claw.prize >= 0;
        boolean hideFrom = holding && st >= ClawRules.GRAB_AT; // gone from its spot once the claw lifts it
        // slip: the plush falls back to its landing spot - hide the pile copy there until it has landed
        boolean hideTo = holding && claw.outcome == ClawNetworking.SHOW_SLIP
                && st < 1880L;
        // At most MAX prizes are drawn. A skipped or empty entry does not use a slot: count is the
        // slot, i only feeds the seed.
        for (int i = 0; i < stock.size() && state.count < MAX; i++) {
            ClawMachineBlockEntity.Entry e = stock.get(i);
            int idx = e.prizeIndex();
            if (idx < 0) continue; // no prize at this entry
            if (hideFrom && at(e, claw.prize, claw.fromX, claw.fromZ)) continue; // riding the claw
            if (hideTo && at(e, claw.prize, claw.toX, claw.toZ)) continue;       // falling back to its landing spot
            // The cache is indexed by prize index and rebuilt only when the prize list changes
            // size.
            if (icons == null || icons.length != prizes.size()) icons = new ItemStack[prizes.size()];
            ItemStack icon = icons[idx];
            if (icon == null) icons[idx] = icon = prizes.get(idx).icon();
            ItemStackRenderState item = state.items[state.count];
            item.clear();
            itemModelResolver.updateForTopItem(item, icon, ItemDisplayContext.FIXED, machine.getLevel(), null, seed + i);
            if (item.isEmpty()) continue;
            // map the entry's position (x 0..100, z 0..60) onto the pit
            int x10 = Math.round(e.x() * 10);
            int z10 = Math.round(e.z() * 10);
            float fx = Math.max(0, Math.min(1, e.x() / ClawRules.PIT_W));
            float fz = Math.max(0, Math.min(1, e.z() / ClawRules.PIT_D));
            // x is mirrored and z is not: fx = 0 lands at 11.8 px, fx = 1 at 4.2 px, and the
            // centre at 8.0 px. The clamp keeps out-of-range entries on the pit edge.
            state.x[state.count] = PIT_MAX - fx * (PIT_MAX - PIT_MIN);
            state.z[state.count] = PIT_MIN + fz * (PIT_MAX - PIT_MIN);
            state.yaw[state.count] = hash(x10, z10, idx) * 360F;
            // size from the geometry: each prize's own bounding box sets its scale, so its largest side
            // comes out at PRIZE_SIZE no matter how the model was authored
            AABB bb = item.getModelBoundingBox();
            double sx = bb.getXsize(), sy = bb.getYsize(), sz = bb.getZsize();
            double big = Math.max(sx, Math.max(sy, sz));
            // Empty, zero-sized or non-finite boxes fall back to PRIZE_SIZE with zero offsets and
            // always stand upright.
            boolean ok = big > 0.001 && Double.isFinite(big);
            // Example: a largest side of 1.0 gives 0.25. A largest side of 0.25 would give 1.0 but
            // is capped at 0.6, so it shows at 0.15 block.
            float s = ok ? (float) Math.min(0.6, PRIZE_SIZE / big) : PRIZE_SIZE; // cap the scale of tiny models
            // flat pieces span a big footprint but barely any depth - those lie flat;
            // chunky plushes stay upright. Flatness is the face depth vs the larger face dim, not size.
            boolean flat = ok && sz < 0.2 * Math.max(sx, sy);
            state.flat[state.count] = flat;
            state.scale[state.count] = s;
            // center the model on the pit point (model origin is a corner): upright centers on x and z; a flat
            // piece centers on x and y
            state.offX[state.count] = ok ? (float) -(bb.minX + sx / 2) : 0F;
            state.offZ[state.count] = ok ? (float) -(bb.minZ + sz / 2) : 0F;
            // resting height above the floor
            float lift;
            if (flat) {
                // lie flat with a seeded tilt along its length, lifted so the tilted end clears the floor
                state.tilt[state.count] = (hash(z10, x10, 7) - 0.5F) * 30F;
                double halfLen = Math.max(sx, sy) / 2; // the long axis
                double reach = halfLen * Math.sin(Math.toRadians(Math.abs(state.tilt[state.count])));
                // Example: sx = sy = 1, sz = 0.0625, tilt 15°, s = 0.25. reach = 0.5 * sin 15° =
                // 0.129, so lift = (0.031 + 0.129) * 0.25 + 0.004 ≈ 0.044 block.
                lift = (float) ((sz / 2 + reach) * s) + 0.004F;
                // Offsets cycle through 0, 0.006 and 0.012 block.
                lift += (state.count % 3) * 0.006F; // micro-offset coincident pieces so they never z-fight
                // after laying the model down its y extent runs along the floor, so center it there
                state.offZ[state.count] = ok ? (float) -(bb.minY + sy / 2) : 0F;
            } else {
                // upright - a small seeded pitch so a pile reads loose, not perfectly vertical
                state.tilt[state.count] = (hash(z10, x10, 3) - 0.5F) * 12F;
                // Moves the model's lowest point onto the floor.
                lift = ok ? (float) (-bb.minY * s) : (PRIZE_SIZE / 2);
            }
            // fresh stock falls in from above, staggered per prize, easing out over DROP_TICKS ticks
            float t = (age - state.count * 2F) / DROP_TICKS;
            float drop = t >= 1F ? 0F : t <= 0F ? 1F : (1F - t) * (1F - t);
            // y is kept in blocks (FLOOR / 16 = 1.0625), while x and z stay in pixels until
            // submit().
            state.y[state.count] = FLOOR / 16F + lift + drop * (5F / 16F);
            state.count++;
        }

        extractCarried(machine, state, claw, st, prizes, seed);
    }

    // Places the grabbed plush: hanging under the claw while it lifts, falling back to its landing spot on a
    // slip, or dropping down the prize chute on a win.
    private void extractCarried(ClawMachineBlockEntity machine, State state, ClawWorldState.Claw claw,
                                long st, List<ArcadeEconomy.ClawPrize> prizes, int seed) {
        state.hasCarried = false;
        ClawWorldState.Pose pose = state.claw;
        // Also rejects prize indices outside the prize list before any array access.
        if (st < 0 || claw.prize < 0 || claw.prize >= prizes.size() || pose == null || st < ClawRules.GRAB_AT) return;
        boolean slipping = claw.outcome == ClawNetworking.SHOW_SLIP; // falls back into the pile
        boolean win = claw.outcome == ClawNetworking.SHOW_WIN; // drops down the prize chute
        float x, z, bottom;
        if (slipping && st >= ClawRules.SLIP_AT) {
            // slip: falls from under the claw back to its landing spot, with a small bounce at the end
            if (st >= 1880L) return;
            float p = (st - ClawRules.SLIP_AT) / (float) FALL_MS;
            // Starts 3.6 px below the hub height at the moment of the slip.
            float fromY = ClawWorldState.showHubY(ClawRules.SLIP_AT) - 3.6F;
            // Interpolates in pixel space from the drop point to the landing spot converted by
            // pxX/pxZ.
            x = claw.dropX + (ClawWorldState.pxX(claw.toX) - claw.dropX) * p;
            z = claw.dropZ + (ClawWorldState.pxZ(claw.toZ) - claw.dropZ) * p;
            // Quadratic ease-in falls from fromY to FLOOR. Past p = 0.8 a bounce is added: (p -
            // 0.8) * 15.7 runs 0..3.14 by p = 1, so sin traces one hump of up to 0.5 px.
            bottom = fromY + (FLOOR - fromY) * p * p + (p > 0.8F ? (float) Math.sin((p - 0.8F) * 15.7F) * 0.5F : 0F);
        } else if (st >= ClawRules.RELEASE_AT) {
            // win: drops down the prize chute
            if (!win || st >= 3080L) return;
            float p = (st - ClawRules.RELEASE_AT) / (float) FALL_MS;
            x = ClawWorldState.PARK_X;
            z = ClawWorldState.PARK_Z;
            float fromY = 20.6F;
            // Ends at 13 px at p = 1, which is 4 px below FLOOR, so the plush sinks into the
            // chute.
            bottom = fromY + (13F - fromY) * p * p;
        } else {
            // hanging in the jaw, following the claw
            x = pose.x();
            z = pose.z();
            // NaN marks the hanging case, because the hang height needs the scale computed below.
            bottom = Float.NaN; // resolved below from the model's height under the hub
        }
        if (icons == null || icons.length != prizes.size()) icons = new ItemStack[prizes.size()];
        ItemStack icon = icons[claw.prize];
        if (icon == null) icons[claw.prize] = icon = prizes.get(claw.prize).icon();
        state.carried.clear();
        // Uses a different seed offset than the pile entries.
        itemModelResolver.updateForTopItem(state.carried, icon, ItemDisplayContext.FIXED, machine.getLevel(), null, seed + 99);
        if (state.carried.isEmpty()) return;
        AABB bb = state.carried.getModelBoundingBox();
        double big = Math.max(bb.getXsize(), Math.max(bb.getYsize(), bb.getZsize()));
        boolean ok = big > 0.001 && Double.isFinite(big);
        float s = ok ? (float) Math.min(0.6, PRIZE_SIZE / big) : PRIZE_SIZE;
        state.carriedScale = s;
        state.carriedOffX = ok ? (float) -(bb.minX + bb.getXsize() / 2) : 0F;
        state.carriedOffZ = ok ? (float) -(bb.minZ + bb.getZsize() / 2) : 0F;
        if (Float.isNaN(bottom)) { // hang the plush's top just under the hub, never below the floor
            float height = ok ? (float) (bb.getYsize() * s * 16.0d) : PRIZE_SIZE * 16;
            // The scaled model height in pixels; the top sits 0.2 px under the hub.
            bottom = Math.max(FLOOR, pose.hubY() - 0.2F - height);
        }
        state.carriedX = x;
        state.carriedZ = z;
        // Adds the lift that puts the model's lowest point at bottom.
        state.carriedY = bottom / 16F + (ok ? (float) (-bb.minY * s) : 0F);
        state.hasCarried = true;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector queue, CameraRenderState camera) {
        float facingYaw = switch (state.facing) {
            case EAST -> 270F;
            case SOUTH -> 180F;
            case WEST -> 90F;
            default -> 0F;
        };
        poseStack.pushPose();
        // Rotates about the block centre, so pixel positions laid out for NORTH hold for every
        // facing.
        poseStack.translate(0.5F, 0F, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees(facingYaw));
        poseStack.translate(-0.5F, 0F, -0.5F);

        for (int i = 0; i < state.count; i++) {
            poseStack.pushPose();
            // x and z are pixels and y is already blocks.
            poseStack.translate(state.x[i] / 16F, state.y[i], state.z[i] / 16F);
            poseStack.mulPose(Axis.YP.rotationDegrees(state.yaw[i]));
            // upright: a small tilt only; flat: lay the model down on the floor, tilted along its length
            if (state.flat[i]) poseStack.mulPose(Axis.XP.rotationDegrees(-90F + state.tilt[i]));
            else poseStack.mulPose(Axis.XP.rotationDegrees(state.tilt[i]));
            poseStack.scale(state.scale[i], state.scale[i], state.scale[i]);
            // flat: the centering offsets are on the model's x and y; upright: on x and z
            if (state.flat[i]) poseStack.translate(state.offX[i], state.offZ[i], 0F);
            else poseStack.translate(state.offX[i], 0F, state.offZ[i]);
            state.items[i].submit(poseStack, queue, state.light, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }

        // the grabbed plush
        if (state.hasCarried) {
            poseStack.pushPose();
            poseStack.translate(state.carriedX / 16F, state.carriedY, state.carriedZ / 16F);
            // The carried plush always shows a fixed 20° yaw, with no tilt.
            poseStack.mulPose(Axis.YP.rotationDegrees(20F));
            poseStack.scale(state.carriedScale, state.carriedScale, state.carriedScale);
            poseStack.translate(state.carriedOffX, 0F, state.carriedOffZ);
            state.carried.submit(poseStack, queue, state.light, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }

        if (state.claw != null) claw(poseStack, queue, state.claw, state.light);

        if (state.soldOut) {
            // Alternates colour every 10 ticks.
            boolean on = (int) (state.time / 10F) % 2 == 0;
            text(poseStack, queue, Component.translatable("minigamesarcade.claw.sold_out_sign").getString(),
                0.5F, 1.40625F, 0.10625F, on ? 0xFFFF3B3B : 0xFFFFB300);
        }
        poseStack.popPose();
    }

    // the claw rig: gantry bar at y26.3 spanning x 2.3-13.7, carriage at y25.6, then cable, hub and fingers
    private void claw(PoseStack poseStack, SubmitNodeCollector queue, ClawWorldState.Pose p, int light) {
        // gantry bar
        box(poseStack, queue, light, 2.3F, 26.3F, p.z() - 0.5F, 13.7F, 26.9F, p.z() + 0.5F, STEEL);
        // carriage
        box(poseStack, queue, light, p.x() - 1.0F, 25.6F, p.z() - 1.0F, p.x() + 1.0F, 26.6F, p.z() + 1.0F, PINK);
        poseStack.pushPose();
        // 1.6 blocks is 25.6 px, the carriage underside. Swing pivots here so cable, hub and
        // fingers swing together.
        poseStack.translate(p.x() / 16F, 1.6F, p.z() / 16F);
        poseStack.mulPose(Axis.ZP.rotationDegrees(p.swingX()));
        poseStack.mulPose(Axis.XP.rotationDegrees(-p.swingZ()));
        // cable from the carriage down to the top of the hub
        float drop = 25.6F - (p.hubY() + 1.0F);
        box(poseStack, queue, light, -0.15F, -drop, -0.15F, 0.15F, 0.0F, 0.15F, CHROME_D);
        poseStack.translate(0F, -(25.6F - p.hubY()) / 16F, 0F);
        box(poseStack, queue, light, -0.75F, 0F, -0.75F, 0.75F, 1.0F, 0.75F, CHROME);
        // collar around the hub
        box(poseStack, queue, light, -0.85F, 0.6F, -0.85F, 0.85F, 0.85F, 0.85F, PINK);
        // open = 0 gives 8° and open = 1 gives 38°.
        float out = 8F + 30F * p.open();
        for (int k = 0; k < 4; k++) { // four fingers around the hub, spread by how far the claw is open
            poseStack.pushPose();
            poseStack.mulPose(Axis.YP.rotationDegrees(k * 90F + 45F));
            // 0.55 px out from the hub axis.
            poseStack.translate(0.034375F, 0F, 0F);
            poseStack.mulPose(Axis.ZP.rotationDegrees(out));
            box(poseStack, queue, light, -0.22F, -1.7F, -0.22F, 0.22F, 0.0F, 0.22F, CHROME);
            // 1.7 px, the upper finger's length, so the tip hinges at its end.
            poseStack.translate(0F, -0.10625F, 0F); // the knuckle
            // Bends the tip back inward by 50°.
            poseStack.mulPose(Axis.ZP.rotationDegrees(-50F));
            box(poseStack, queue, light, -0.2F, -1.3F, -0.2F, 0.2F, 0.0F, 0.2F, CHROME);
            poseStack.popPose();
        }
        poseStack.popPose();
    }

    // a solid colored box, corners given in pixels
    private void box(PoseStack poseStack, SubmitNodeCollector queue, int light, float x0, float y0, float z0,
                     float x1, float y1, float z1, int color) {
        float a = x0 / 16F, b = y0 / 16F, c = z0 / 16F;
        float d = x1 / 16F, e = y1 / 16F, f = z1 / 16F;
        // Every box uses the same texture, sampled across UV 0..1 and tinted by color.
        queue.submitCustomGeometry(poseStack, RenderTypes.entitySolid(RIG), (pose, vc) -> {
            quad(pose, vc, light, color, 0F, 1F, 0F, a, e, c, a, e, f, d, e, f, d, e, c);
            quad(pose, vc, light, color, 0F, -1F, 0F, a, b, c, d, b, c, d, b, f, a, b, f);
            quad(pose, vc, light, color, 0F, 0F, -1F, a, b, c, a, e, c, d, e, c, d, b, c);
            quad(pose, vc, light, color, 0F, 0F, 1F, a, b, f, d, b, f, d, e, f, a, e, f);
            quad(pose, vc, light, color, -1F, 0F, 0F, a, b, c, a, b, f, a, e, f, a, e, c);
            quad(pose, vc, light, color, 1F, 0F, 0F, d, b, c, d, e, c, d, e, f, d, b, f);
        });
    }

    // emits the quad wound so that it faces along the given normal
    private static void quad(PoseStack.Pose pose, VertexConsumer vc, int light, int color, float nx, float ny, float nz,
                             float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2,
                             float x3, float y3, float z3) {
        float cx = (y1 - y0) * (z2 - z0) - (z1 - z0) * (y2 - y0);
        float cy = (z1 - z0) * (x2 - x0) - (x1 - x0) * (z2 - z0);
        float cz = (x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0);
        int ov = OverlayTexture.NO_OVERLAY;
        // Picks the vertex order from the sign of (v1-v0)×(v2-v0)·normal, so a face always points
        // along its normal even when the corners come in swapped (x0 > x1). The cable box in
        // claw() depends on this when drop is negative.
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

    // centered glowing text facing out of the front, scaled down to fit the sign
    private void text(PoseStack poseStack, SubmitNodeCollector queue, String s, float x, float y, float z, int color) {
        // The minimum of 1 keeps an empty string from dividing by zero.
        int width = Math.max(1, font.width(s));
        // Fits the text into 0.6875 block (11 px), capped at 0.012. Example: width 60 gives
        // 0.0115.
        float sc = Math.min(0.012F, 0.6875F / width);
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        poseStack.mulPose(Axis.YP.rotationDegrees(180F));
        // y is negated because font y grows downward.
        poseStack.scale(sc, -sc, sc);
        FormattedCharSequence seq = Component.literal(s).getVisualOrderText();
        // Drawn at full brightness, whatever the world light.
        queue.submitText(poseStack, -width / 2F, -4F, seq, false, Font.DisplayMode.POLYGON_OFFSET, 0xF000F0,
            color, 0, NeonSignRenderer.scaleRgb(color, 0.3F));
        poseStack.popPose();
    }
}
