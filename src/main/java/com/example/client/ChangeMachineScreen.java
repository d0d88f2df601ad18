/*
 * Shows the change machine's panel, where two buttons ask the server to turn emeralds into a set
 * number of tokens. Only the server's reply, arriving through onResult, changes what is on screen.
 * A successful reply stores the token count and the time it arrived. drawContents replays that
 * pair every frame as tokens dropping into the tray, while drawPanel shows the player's current
 * emerald and token counts. Until the first successful change, the tray blinks an insert prompt
 * instead.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.network.ShopNetworking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The change machine: emeralds in, tokens out, {@link ArcadeEconomy#TOKENS_PER_EMERALD} a piece
 * and at most {@link ArcadeEconomy#MAX_CHANGE_PER_CLICK} tokens a click. Tokens rain into the
 * tray when the change comes out.
 */
public class ChangeMachineScreen extends ArcadeShopScreen {
    /** How long the tokens of one change take to drop into the tray. */
    private static final long RAIN_MS = 900L;

    private ItemStack token;
    private ItemStack emerald;
    /** When the last change came out, and how many tokens it was. */
    private long changedMs = -1L;
    private int changed;

    public ChangeMachineScreen(BlockPos pos) {
        super(Component.translatable("block.minigamesarcade.change_machine"), pos);
    }

    @Override
    protected void layout(int width, int height) {
        // The panel is always 220 by 132, whatever the window size, and the fixed offsets in init
        // and drawContents (buttons at 92, tray at 62) rely on it.
        sw = 220;
        sh = 132;
    }

    @Override
    protected void init() {
        super.init();
        token = new ItemStack(ArcadeEconomy.playItem());
        emerald = new ItemStack(Items.EMERALD);
        int cx = x0 + sw / 2;
        int by = y0 + 92;
        int per = ArcadeEconomy.TOKENS_PER_EMERALD;
        int most = ArcadeEconomy.MAX_CHANGE_PER_CLICK;
        addRenderableWidget(new NeonButton(cx - 100, by, 96, 16,
                Component.translatable("minigamesarcade.change.one"), ArcadeFrame.NEON_GREEN,
                () -> change(per)).tag(() -> "+" + per));
        // The max button always asks for MAX_CHANGE_PER_CLICK and leaves the real amount to the
        // server. Its tag is a supplier, so the label follows the emerald count: with 2 emeralds,
        // 8 tokens each and a cap of 64, it reads +16.
        addRenderableWidget(new NeonButton(cx + 4, by, 96, 16,
                Component.translatable("minigamesarcade.change.max", most / per), ArcadeFrame.NEON_CYAN,
                () -> change(most)).tag(() -> "+" + Math.min(most, emeralds() * per)));
    }

    private int emeralds() {
        return ClientArcadeState.count(Items.EMERALD);
    }

    private void change(int tokens) {
        ui(SoundEvents.NOTE_BLOCK_HAT.value(), 1.4f, 0.5f);
        // Nothing is taken or shown here; the outcome comes back later through onResult.
        ClientPlayNetworking.send(new ShopNetworking.ChangePayload(pos, tokens));
    }

    @Override
    public void onResult(ShopNetworking.ShopResultPayload payload) {
        // Only change results are handled here; every other kind is dropped.
        if (payload.kind() != ShopNetworking.KIND_CHANGE) return;
        if (payload.ok()) {
            // Setting changedMs restarts the tray animation from the first token, so a second
            // change replaces one still falling.
            changed = payload.amount();
            changedMs = ArcadeFrame.now();
            ui(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.3f, 0.6f);
            burst(x0 + sw / 2f, y0 + 72, 10 + changed, ArcadeFrame.GOLD, 0.08f);
            status(Component.translatable("minigamesarcade.change.done", changed).getString(), ArcadeFrame.NEON_GREEN);
        } else {
            refused(payload, "minigamesarcade.change.no_emeralds");
        }
    }

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int cx = x0 + sw / 2;
        ArcadeFrame.glowTextCentered(g, font, Component.translatable("minigamesarcade.change.title").getString(),
                cx, y0 + 6, ArcadeFrame.NEON_CYAN, 64);

        // The rate board: an emerald, an arrow, the tokens it buys.
        int ry = y0 + 22;
        g.fillGradient(cx - 70, ry, cx + 70, ry + 28, 0xF0141428, 0xF0080810);
        g.outline(cx - 70, ry, 140, 28, ArcadeFrame.withAlpha(ArcadeFrame.EMERALD, 160));
        ArcadeFrame.itemIcon(g, emerald, cx - 62, ry + 6, 16f);
        ArcadeFrame.scaledText(g, font, "1", cx - 36, ry + 10, 1f, ArcadeFrame.EMERALD, true);
        // Sways the arrow up to 2 pixels either way, one full cycle roughly every 1.13 seconds (2π
        // × 180 ms).
        float nudge = (float) Math.sin(now / 180.0) * 2f;
        ArcadeFrame.scaledText(g, font, "\u2192", cx + nudge, ry + 10, 1.2f, ArcadeFrame.TEXT, false);
        ArcadeFrame.scaledText(g, font, String.valueOf(ArcadeEconomy.TOKENS_PER_EMERALD), cx + 30, ry + 10, 1f,
                ArcadeFrame.GOLD, true);
        ArcadeFrame.itemIcon(g, token, cx + 42, ry + 6, 16f);
        ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.change.rate",
                ArcadeEconomy.TOKENS_PER_EMERALD, ArcadeEconomy.MAX_CHANGE_PER_CLICK).getString(),
                cx, ry + 32, 0.6f, ArcadeFrame.TEXT_DIM, false);

        // The tray: the last change's tokens dropping in one after another.
        int ty = y0 + 62;
        g.fill(cx - 50, ty, cx + 50, ty + 22, 0xFF07070D);
        g.outline(cx - 51, ty - 1, 102, 24, 0xFF3A3A50);
        if (changedMs >= 0) {
            long age = now - changedMs;
            // At most 16 tokens are drawn, in two rows of eight, however many came out.
            int shown = Math.min(changed, 16);
            for (int i = 0; i < shown; i++) {
                // Start times are spread over RAIN_MS. With 8 tokens, integer division gives 900 /
                // 8 = 112 ms apart, so the last one starts at 784 ms.
                long start = i * (RAIN_MS / Math.max(1, shown));
                if (age < start) continue;
                float p = Math.min(1f, (age - start) / 220f);
                // Eases out over 220 ms. Halfway, p = 0.5 gives (1 - 0.25) × 12 = 9 of the 12
                // pixels of fall.
                float drop = (1f - (1f - p) * (1f - p)) * 12f;
                float x = cx - 44 + (i % 8) * 11;
                // Tokens 8 to 15 form a second row, drawn 4 pixels higher than the first.
                float y = ty - 8 + drop - (i / 8) * 4;
                ArcadeFrame.itemIcon(g, token, x, y, 10f);
            }
        } else if ((now / 500) % 2 == 0) {
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.change.insert").getString(),
                    cx, ty + 8, 0.7f, ArcadeFrame.AMBER, false);
        }
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        chip(g, x0, panelTop + 2, 70, emerald, "x " + emeralds(), ArcadeFrame.EMERALD, now);
        chip(g, x0 + sw - 70, panelTop + 2, 70, token, "x " + ClientArcadeState.count(ArcadeEconomy.playItem()),
                ArcadeFrame.GOLD, now);
        ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.change.hint").getString(),
                x0 + sw / 2f, panelTop + 9, 0.6f, ArcadeFrame.TEXT_DIM, false);
    }
}
