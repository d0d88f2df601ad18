/*
 * Tracks the Hoop Shot machine the server says the local player is at and the last basket's
 * points. It draws a HUD line with seconds left and score, plus a flash for each basket and a
 * charge meter, each time the HUD renders. The HUD draws only while that machine's block entity is
 * loaded, and a disconnect clears the machine.
 */
package com.example.client;

import com.example.ModItems;
import com.example.block.entity.HoopMachineBlockEntity;
import com.example.item.ArcadeBasketballItem;
import com.example.network.HoopNetworking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The client's side of Hoop Shot: remembers the machine the local player plays at, and draws the
 * time, score and the charge meter while the basketball is held back, and a flash of the points
 * of each basket.
 */
public final class ClientHoop {

    private static @Nullable BlockPos machine;
    private static int lastPoints;
    private static boolean lastSwish;
    /**
     * Starts far in the past so no basket flash shows before the first score payload.
     */
    private static long lastScoreMs = -10_000L;

    private ClientHoop() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(HoopNetworking.SessionPayload.TYPE,
                (p, c) -> c.client().execute(() -> machine = p.active() ? p.pos().immutable() : null));
        ClientPlayNetworking.registerGlobalReceiver(HoopNetworking.ScorePayload.TYPE,
                (p, c) -> c.client().execute(() -> {
                    lastPoints = p.points();
                    lastSwish = p.swish();
                    // Wall-clock time, the same clock the HUD compares against for its 1200 ms
                    // flash.
                    lastScoreMs = System.currentTimeMillis();
                }));
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> mc.execute(() -> machine = null));
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("minigamesarcade", "hoop_hud"), ClientHoop::hud);
    }

    /** The machine the local player plays at, or null. */
    public static @Nullable BlockPos machine() {
        return machine;
    }

    /** How full the local player's charge is (0 to 1), or -1 when the ball is not held back. */
    public static float charge() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.player.isUsingItem() || !mc.player.getUseItem().is(ModItems.ARCADE_BASKETBALL)) {
            return -1;
        }
        return ArcadeBasketballItem.chargeFraction(mc.player.getTicksUsingItem());
    }

    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        BlockPos at = machine;
        Minecraft mc = Minecraft.getInstance();
        if (at == null || mc.level == null || !(mc.level.getBlockEntity(at) instanceof HoopMachineBlockEntity be)) {
            return;
        }
        int cx = g.guiWidth() / 2;
        int y = g.guiHeight() - 62;
        // Ticks left turned to whole seconds, rounded up: 21 ticks gives ceil(1.05) = 2; after the
        // end it clamps to 0.
        int seconds = (int) Math.max(0, Math.ceil((be.endTick() - mc.level.getGameTime()) / 20.0));
        g.centeredText(mc.font, Component.translatable("minigamesarcade.hoop_shot.hud", seconds, be.score())
                .getString(), cx, y - 12, be.onFire() ? 0xFFFF6A1A : ArcadeFrame.NEON_CYAN);
        // The flash shows for 1.2 s after any score payload, whichever machine it came from.
        if (System.currentTimeMillis() - lastScoreMs < 1200) {
            String flash = lastSwish
                    ? Component.translatable("minigamesarcade.hoop_shot.swish", lastPoints).getString()
                    : "+" + lastPoints;
            g.centeredText(mc.font, flash, cx, y - 24, 0xFFFFD54F);
        }
        float charge = charge();
        if (charge < 0) {
            return;
        }
        int w = 90;
        int x0 = cx - w / 2;
        g.fill(x0 - 1, y - 1, x0 + w + 1, y + 6, 0xC0000000);
        // Pixel mark of the least charge that throws; were the minimum 10 ticks of 30, it would
        // sit 30 pixels into the 90-pixel bar.
        int min = Math.round(w * com.example.arcade.ArcadeEconomy.HOOP_MIN_CHARGE_TICKS
                / (float) com.example.arcade.ArcadeEconomy.HOOP_CHARGE_TICKS);
        int filled = Math.round(w * charge);
        // Grey up to the mark, then coloured past it, in a separate colour once the charge is
        // full.
        g.fill(x0, y, x0 + Math.min(filled, min), y + 5, 0xFF808080);
        if (filled > min) {
            g.fill(x0 + min, y, x0 + filled, y + 5, charge >= 1 ? 0xFFFFD54F : 0xFFFF6A1A);
        }
    }
}
