package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.SkeeBallSim;
import com.example.block.SkeeBallBlock;
import com.example.block.entity.SkeeLaneBlockEntity;
import com.example.network.SkeeNetworking;

import java.util.Random;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The client's side of skee-ball: while the local player has a game at a lane, holding the use
 * key runs the power meter and letting go rolls the ball with the meter's power and the aim of
 * the player's look against the lane, sent as a {@link SkeeNetworking.ThrowPayload}.
 *
 * <p>The meter's needle sweeps up and down (period {@link ArcadeEconomy#SKEE_METER_PERIOD_MIN_MS}
 * to {@link ArcadeEconomy#SKEE_METER_PERIOD_MAX_MS}, speeding up each ball) with a wobble that
 * grows each ball; the bull band (the 50) and the pocket band (the 100s) drift slowly. The
 * needle's position is mapped so the bands' centres give the sim's {@link SkeeBallSim#BULL_POWER}
 * and {@link SkeeBallSim#POCKET_POWER}. Time is counted in client ticks (50 ms each).
 */
public final class ClientSkee {

    private static final long TICK_MS = 50L;
    /** Ticks the throwing arm takes to swing through after a release. */
    public static final int SWING_TICKS = 6;

    private static @Nullable BlockPos lane;
    private static final Random RANDOM = new Random();

    /** This game's meter: base period, wobble and band settings. */
    private static double basePeriod = ArcadeEconomy.SKEE_METER_PERIOD_MAX_MS;
    private static double wobbleHz = ArcadeEconomy.SKEE_WOBBLE_HZ_MIN;
    private static double sweetShift;
    private static double pocketShift;
    private static double bullWidth = ArcadeEconomy.SKEE_BULL_WIDTH_MIN;
    private static double pocketWidth = ArcadeEconomy.SKEE_POCKET_WIDTH_MIN;
    private static double driftAmp = ArcadeEconomy.SKEE_BAND_DRIFT_MIN;
    private static double driftHz = ArcadeEconomy.SKEE_BAND_DRIFT_HZ_MIN;

    private static int gameTicks;
    private static int thrown;
    /** Ticks the use key has been held, or -1 when not charging. */
    private static int holdTicks = -1;
    /** Ticks since the last release (for the arm's swing). */
    private static int sinceThrow = 1000;
    private static int lastPoints = -1;
    private static int lastPointsTicks = 1000;

    private ClientSkee() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(SkeeNetworking.SessionPayload.TYPE,
                (p, c) -> c.client().execute(() -> onSession(p)));
        ClientPlayNetworking.registerGlobalReceiver(SkeeNetworking.PocketPayload.TYPE,
                (p, c) -> c.client().execute(() -> {
                    lastPoints = p.points();
                    lastPointsTicks = 0;
                }));
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> mc.execute(() -> lane = null));
        ClientTickEvents.END_CLIENT_TICK.register(ClientSkee::tick);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("minigamesarcade", "skee_hud"), ClientSkee::hud);
    }

    private static void onSession(SkeeNetworking.SessionPayload p) {
        if (!p.active()) {
            lane = null;
            holdTicks = -1;
            return;
        }
        lane = p.pos().immutable();
        thrown = 0;
        gameTicks = 0;
        holdTicks = -1;
        basePeriod = Mth.lerp(RANDOM.nextDouble(), ArcadeEconomy.SKEE_METER_PERIOD_MIN_MS,
                ArcadeEconomy.SKEE_METER_PERIOD_MAX_MS);
        wobbleHz = Mth.lerp(RANDOM.nextDouble(), ArcadeEconomy.SKEE_WOBBLE_HZ_MIN, ArcadeEconomy.SKEE_WOBBLE_HZ_MAX);
        sweetShift = (RANDOM.nextDouble() * 2 - 1) * ArcadeEconomy.SKEE_SWEET_SHIFT;
        pocketShift = (RANDOM.nextDouble() * 2 - 1) * ArcadeEconomy.SKEE_POCKET_SHIFT;
        bullWidth = Mth.lerp(RANDOM.nextDouble(), ArcadeEconomy.SKEE_BULL_WIDTH_MIN, ArcadeEconomy.SKEE_BULL_WIDTH_MAX);
        pocketWidth = Mth.lerp(RANDOM.nextDouble(), ArcadeEconomy.SKEE_POCKET_WIDTH_MIN,
                ArcadeEconomy.SKEE_POCKET_WIDTH_MAX);
        driftAmp = Mth.lerp(RANDOM.nextDouble(), ArcadeEconomy.SKEE_BAND_DRIFT_MIN, ArcadeEconomy.SKEE_BAND_DRIFT_MAX);
        driftHz = Mth.lerp(RANDOM.nextDouble(), ArcadeEconomy.SKEE_BAND_DRIFT_HZ_MIN,
                ArcadeEconomy.SKEE_BAND_DRIFT_HZ_MAX);
    }

    /** The lane the local player plays at, or null. */
    public static @Nullable BlockPos lane() {
        return lane;
    }

    /** Whether the local player is holding a throw back. */
    public static boolean charging() {
        return lane != null && holdTicks >= 0;
    }

    /** Ticks since the local player's last release. */
    public static int sinceThrow() {
        return sinceThrow;
    }

    private static void tick(Minecraft mc) {
        sinceThrow++;
        lastPointsTicks++;
        BlockPos at = lane;
        if (at == null || mc.player == null) {
            holdTicks = -1;
            return;
        }
        gameTicks++;
        boolean down = mc.options.keyUse.isDown() && mc.gui.screen() == null;
        if (down) {
            holdTicks = holdTicks < 0 ? 0 : holdTicks + 1;
            return;
        }
        if (holdTicks < 0) {
            return;
        }
        long held = holdTicks * TICK_MS;
        holdTicks = -1;
        if (held < ArcadeEconomy.SKEE_MIN_HOLD_MS || held > ArcadeEconomy.SKEE_MAX_HOLD_MS) {
            return;
        }
        float power = power(needle(held), gameTicks * TICK_MS);
        float aim = aim(mc, at);
        ClientPlayNetworking.send(new SkeeNetworking.ThrowPayload(power, aim));
        thrown++;
        sinceThrow = 0;
    }

    /** The aim: the player's look against the lane's direction, in degrees (+ right), clamped. */
    private static float aim(Minecraft mc, BlockPos at) {
        Direction f = Direction.NORTH;
        if (mc.level != null) {
            BlockState state = mc.level.getBlockState(at);
            if (state.getBlock() instanceof SkeeBallBlock) f = state.getValue(SkeeBallBlock.FACING);
        }
        float d = Mth.wrapDegrees(mc.player.getYRot() - f.toYRot());
        return Mth.clamp(d, -ArcadeEconomy.SKEE_MAX_AIM_DEG, ArcadeEconomy.SKEE_MAX_AIM_DEG);
    }

    /** The needle's position (0 to 1) after holding for {@code heldMs}. */
    public static double needle(long heldMs) {
        double speedup = Math.min(ArcadeEconomy.SKEE_METER_MAX_SPEEDUP, 1 + ArcadeEconomy.SKEE_METER_ACCEL * thrown);
        double period = Math.max(ArcadeEconomy.SKEE_METER_PERIOD_MIN_MS, basePeriod / speedup);
        double ph = (heldMs % period) / period;
        double tri = ph < 0.5 ? ph * 2 : 2 - ph * 2;
        double k = Math.min(1, thrown / (double) Math.max(1, ArcadeEconomy.SKEE_BALLS - 1));
        double amp = Mth.lerp(k, ArcadeEconomy.SKEE_WOBBLE_MIN, ArcadeEconomy.SKEE_WOBBLE_MAX);
        double wobble = amp * Math.sin(2 * Math.PI * wobbleHz * heldMs / 1000.0);
        return Mth.clamp(tri + wobble, 0, 1);
    }

    /** The bull band's centre on the meter at {@code ms} into the game. */
    public static double bullCenter(long ms) {
        return ArcadeEconomy.SKEE_SWEET_CENTER + sweetShift + driftAmp * Math.sin(2 * Math.PI * driftHz * ms / 1000.0);
    }

    /** The pocket band's centre on the meter at {@code ms} into the game. */
    public static double pocketCenter(long ms) {
        return ArcadeEconomy.SKEE_POCKET_CENTER + pocketShift
                + driftAmp * Math.sin(2 * Math.PI * driftHz * ms / 1000.0 + 1.7);
    }

    /** A needle position turned into the sim's power: the band centres map to the bull and pocket powers. */
    public static float power(double needle, long ms) {
        double b = bullCenter(ms);
        double p = pocketCenter(ms);
        double out;
        if (needle <= b) {
            out = needle / b * SkeeBallSim.BULL_POWER;
        } else if (needle <= p) {
            out = SkeeBallSim.BULL_POWER + (needle - b) / (p - b) * (SkeeBallSim.POCKET_POWER - SkeeBallSim.BULL_POWER);
        } else {
            out = SkeeBallSim.POCKET_POWER + (needle - p) / (1 - p) * (1 - SkeeBallSim.POCKET_POWER);
        }
        return (float) Mth.clamp(out, 0, 1);
    }

    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        BlockPos at = lane;
        Minecraft mc = Minecraft.getInstance();
        if (at == null || mc.level == null || !(mc.level.getBlockEntity(at) instanceof SkeeLaneBlockEntity be)) {
            return;
        }
        int cx = g.guiWidth() / 2;
        int y = g.guiHeight() - 62;
        g.centeredText(mc.font, Component.translatable("minigamesarcade.skee_ball.hud", be.score(), be.ballsLeft())
                .getString(), cx, y - 12, ArcadeFrame.NEON_CYAN);
        if (lastPoints >= 0 && lastPointsTicks < 30) {
            g.centeredText(mc.font, "+" + lastPoints, cx, y - 24, lastPoints >= 50 ? 0xFFFFD54F : 0xFFFFFFFF);
        }
        if (!charging()) {
            return;
        }
        float partial = delta.getGameTimeDeltaPartialTick(false);
        long ms = gameTicks * TICK_MS;
        double n = needle((long) ((holdTicks + partial) * TICK_MS));
        int w = 120;
        int x0 = cx - w / 2;
        g.fill(x0 - 1, y - 1, x0 + w + 1, y + 6, 0xC0000000);
        g.fill(x0, y, x0 + w, y + 5, 0xFF303030);
        band(g, x0, w, y, bullCenter(ms), bullWidth * 2, 0xFF4CAF50);
        band(g, x0, w, y, bullCenter(ms), bullWidth, 0xFFFFD54F);
        band(g, x0, w, y, pocketCenter(ms), pocketWidth, 0xFFFF4FD8);
        int nx = x0 + (int) Math.round(w * n);
        g.fill(nx - 1, y - 2, nx + 1, y + 7, 0xFFFFFFFF);
    }

    private static void band(GuiGraphicsExtractor g, int x0, int w, int y, double center, double width, int color) {
        int a = x0 + (int) Math.round(w * Mth.clamp(center - width / 2, 0, 1));
        int b = x0 + (int) Math.round(w * Mth.clamp(center + width / 2, 0, 1));
        g.fill(a, y, b, y + 5, color);
    }
}
