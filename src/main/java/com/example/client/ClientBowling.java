package com.example.client;

import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.BowlingManager;
import com.example.block.entity.BowlingLaneBlockEntity;
import com.example.item.BowlingBallItem;
import com.example.network.BowlingNetworking;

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
 * The client's side of bowling: remembers the lane the local player bowls on, and draws the
 * charge meter while the ball is held back and the frame and score beside it.
 */
public final class ClientBowling {

    private static @Nullable BlockPos lane;

    private ClientBowling() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(BowlingNetworking.SessionPayload.TYPE,
                (p, c) -> c.client().execute(() -> lane = p.active() ? p.pos() : null));
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> mc.execute(() -> lane = null));
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("minigamesarcade", "bowling_hud"), ClientBowling::hud);
    }

    /** The lane the local player bowls on, or null. */
    public static @Nullable BlockPos lane() {
        return lane;
    }

    /** How full the local player's charge is (0 to 1), or -1 when the ball is not held back. */
    public static float charge() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.player.isUsingItem() || !mc.player.getUseItem().is(ModItems.BOWLING_BALL)) {
            return -1;
        }
        return BowlingBallItem.chargeFraction(mc.player.getTicksUsingItem());
    }

    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        BlockPos at = lane;
        Minecraft mc = Minecraft.getInstance();
        if (at == null || mc.level == null || !(mc.level.getBlockEntity(at) instanceof BowlingLaneBlockEntity be)) {
            return;
        }
        int cx = g.guiWidth() / 2;
        int y = g.guiHeight() - 62;
        BowlingManager.Next next = BowlingManager.next(be.rolls());
        String line = Component.translatable("minigamesarcade.bowling.hud",
                next.frame() + 1, BowlingManager.total(be.rolls())).getString();
        g.centeredText(mc.font, line, cx, y - 12, ArcadeFrame.NEON_CYAN);
        float charge = charge();
        if (charge < 0) {
            return;
        }
        // The meter: grey below the least charge that throws, then green to gold.
        int w = 90;
        int x0 = cx - w / 2;
        g.fill(x0 - 1, y - 1, x0 + w + 1, y + 6, 0xC0000000);
        int min = Math.round(w * ArcadeEconomy.BOWL_MIN_CHARGE_TICKS / (float) ArcadeEconomy.BOWL_CHARGE_TICKS);
        int filled = Math.round(w * charge);
        g.fill(x0, y, x0 + Math.min(filled, min), y + 5, 0xFF808080);
        if (filled > min) {
            g.fill(x0 + min, y, x0 + filled, y + 5, charge >= 1 ? 0xFFFFD54F : 0xFF4CAF50);
        }
    }
}
