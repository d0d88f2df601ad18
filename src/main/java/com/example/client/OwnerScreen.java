/*
 * Shows a shop owner's panel, built from a server PanelPayload: set() copies the payload into
 * fields at construction and again in update() whenever a newer one arrives, and refresh() then
 * enables or disables the price and collect buttons to match. The price and collect buttons do not
 * change the figures locally; they send an ActionPayload with an action code and value for this
 * block position, and the numbers change only when the next panel payload comes back. Release
 * needs a second click within three seconds, and tick() restores its label once that window
 * lapses. Drawing shows the till with a pop after it empties, the takings and the price
 * multiplier.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.network.OwnerNetworking;
import com.example.network.ShopNetworking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * The owner's panel for a shop block: the till, the takings, the price, and the collect/release
 * actions.
 */
public class OwnerScreen extends ArcadeShopScreen {

    private String block;
    private String owner;
    /**
     * Price multiplier as last reported by the server; the minus and plus buttons step from this
     * value, so they act on the server's figure.
     */
    private int mult;
    private int till;
    private int earned;
    private int plays;

    private ItemStack token;

    private NeonButton cheaper;
    private NeonButton dearer;
    private NeonButton collect;
    private NeonButton release;

    /** Until this time a second click on release confirms it. */
    private long confirmUntilMs = -1;

    /** Set when the till is emptied, to pop the figure. */
    private long tillChangedMs = -1;

    /**
     * The fields are filled here, before init(), because refresh() and drawContents() read them.
     */
    public OwnerScreen(OwnerNetworking.PanelPayload p) {
        super(Component.translatable("minigamesarcade.owner.title"), p.pos());
        set(p);
    }

    public BlockPos pos() {
        return pos;
    }

    private void set(OwnerNetworking.PanelPayload p) {
        block = p.block();
        owner = p.owner();
        mult = p.mult();
        till = p.till();
        earned = p.earned();
        plays = p.plays();
    }

    /**
     * The old till is kept so that only a drop from a positive amount to zero counts as a
     * collection; for example 12 then 0 plays the chime, bursts particles and reports 12
     * collected, while 12 then 5, or 0 then 0, does none of this.
     */
    public void update(OwnerNetworking.PanelPayload p) {
        int before = till;
        set(p);
        long now = ArcadeFrame.now();
        if (before > 0 && till == 0) {
            tillChangedMs = now;
            ui(SoundEvents.AMETHYST_BLOCK_CHIME, 1.4f, 0.7f);
            burst(x0 + sw / 2f, y0 + 44, 18, 0xFFFFD54F, 0.09f);
            status(Component.translatable("minigamesarcade.owner.collected", before).getString(), 0xFF39FF6A);
        }
        refresh();
    }

    @Override
    protected void layout(int width, int height) {
        // The panel keeps a fixed 210 by 132 size whatever the window size.
        sw = 210;
        sh = 132;
    }

    @Override
    protected void init() {
        super.init();
        token = new ItemStack(ArcadeEconomy.playItem());
        int cx = x0 + sw / 2;
        int priceY = y0 + 76;
        cheaper = addRenderableWidget(new NeonButton(cx - 70, priceY, 20, 14, Component.literal("-"), 0xFF3EF0FF,
                () -> price(mult - 1)));
        dearer = addRenderableWidget(new NeonButton(cx + 50, priceY, 20, 14, Component.literal("+"), 0xFF3EF0FF,
                () -> price(mult + 1)));

        // The action row sits 38 pixels above the panel's bottom edge.
        int by = y0 + sh - 38;
        collect = addRenderableWidget(new NeonButton(cx - 98, by, 104, 16,
                Component.translatable("minigamesarcade.owner.collect"), 0xFF39FF6A, () -> send(OwnerNetworking.ACTION_COLLECT, 0)));
        release = addRenderableWidget(new NeonButton(cx + 12, by, 86, 16,
                Component.translatable("minigamesarcade.owner.release"), 0xFFFF3EC8, this::releaseClicked));
        refresh();
    }

    private void refresh() {
        // update() can run before init() has built the buttons; collect is created after cheaper
        // and dearer, so a non-null collect means all three exist.
        if (collect == null) {
            return;
        }
        cheaper.active = mult > 1;
        dearer.active = mult < ArcadeEconomy.OWNER_MAX_PRICE_MULT;
        collect.active = till > 0;
    }

    private void price(int value) {
        // The value is clamped to 1 through OWNER_MAX_PRICE_MULT before sending; refresh() also
        // deactivates each button at its bound, so a step past either end is not offered.
        send(OwnerNetworking.ACTION_PRICE, Math.max(1, Math.min(ArcadeEconomy.OWNER_MAX_PRICE_MULT, value)));
    }

    private void releaseClicked() {
        long now = ArcadeFrame.now();
        // A click inside the armed window sends the release; the first click only arms a 3000 ms
        // window and swaps the label to the confirmation text.
        if (now < confirmUntilMs) {
            send(OwnerNetworking.ACTION_RELEASE, 0);
            return;
        }
        // A second click to be sure.
        confirmUntilMs = now + 3000;
        release.setMessage(Component.translatable("minigamesarcade.owner.release_confirm"));
    }

    private void send(int action, int value) {
        ClientPlayNetworking.send(new OwnerNetworking.ActionPayload(pos, action, value));
    }

    /**
     * Shop results are ignored here; this panel's figures arrive through update() instead.
     */
    @Override
    public void onResult(ShopNetworking.ShopResultPayload payload) {
    }

    @Override
    public void tick() {
        super.tick();
        // Once the window has passed, it is reset to -1 and the normal label comes back, so a
        // later click starts a new confirmation; the null check covers ticks before init().
        if (release != null && confirmUntilMs >= 0 && ArcadeFrame.now() >= confirmUntilMs) {
            confirmUntilMs = -1;
            release.setMessage(Component.translatable("minigamesarcade.owner.release"));
        }
    }

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mx, int my) {
        int cx = x0 + sw / 2;
        // An empty block key draws no name.
        String name = block.isEmpty() ? "" : Component.translatable(block).getString();
        ArcadeFrame.glowTextCentered(g, font, name, cx, y0 + 6, 0xFF3EF0FF, 64);
        ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.owner.owner", owner).getString(),
                cx, y0 + 19, 0.75f, 0xFF8A93A8, false);

        // The till box.
        int ty = y0 + 30;
        g.fillGradient(cx - 64, ty, cx + 64, ty + 26, 0xF0141428, 0xF0080810);
        g.outline(cx - 64, ty, 128, 26, ArcadeFrame.withAlpha(0xFFFFD54F, till > 0 ? 224 : 96));
        // While the till holds tokens the icon bobs by up to 1.2 pixels with a period of about 1.5
        // seconds (2π × 240 ms); an empty till keeps it still.
        float bob = till > 0 ? (float) Math.sin(now / 240.0) * 1.2f : 0f;
        ArcadeFrame.itemIcon(g, token, cx - 58, ty + 5 + bob, 16f);
        String amount = String.valueOf(till);
        // The figure scales to 1.4 at the moment of collection and falls linearly to 1 over 300
        // ms; for example 150 ms later it is 1 + 0.4 × 0.5 = 1.2, so the text is drawn at 1.6 ×
        // 1.2 = 1.92.
        float pop = tillChangedMs >= 0 && now - tillChangedMs < 300
                ? 1f + 0.4f * (1f - (now - tillChangedMs) / 300f) : 1f;
        ArcadeFrame.scaledText(g, font, amount, cx + 4, ty + 5, 1.6f * pop,
                till > 0 ? 0xFFFFD54F : 0xFF8A93A8, till > 0);
        ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.owner.till").getString(),
                cx + 4, ty + 19, 0.6f, 0xFF8A93A8, false);

        ArcadeFrame.scaledText(g, font,
                Component.translatable("minigamesarcade.owner.stats", earned, plays).getString(),
                cx, y0 + 62, 0.75f, 0xFFE6ECFF, false);

        // The price, with a hint on what it means for the customer.
        String price = Component.translatable("minigamesarcade.owner.price", mult).getString();
        // A multiplier above 1 draws the price orange and picks the raised-price hint; at 1 it is
        // green with the normal hint.
        ArcadeFrame.scaledText(g, font, price, cx, y0 + 76, 1f,
                mult > 1 ? 0xFFFFB74D : 0xFF39FF6A, true);
        String note = Component.translatable(
                mult > 1 ? "minigamesarcade.owner.price_hint_more" : "minigamesarcade.owner.price_hint_normal",
                mult).getString();
        ArcadeFrame.scaledText(g, font, note, cx, y0 + 87, 0.6f, 0xFF8A93A8, false);
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        // The player's own token count.
        int tokens = ClientArcadeState.count(ArcadeEconomy.playItem());
        chip(g, x0, panelTop + 2, 70, token, "x " + tokens, 0xFFFFD54F, now);
        String hint = Component.translatable("minigamesarcade.owner.hint").getString();
        ArcadeFrame.scaledText(g, font, hint, x0 + sw / 2f + 36, panelTop + 9, 0.6f, 0xFF8A93A8, false);
    }
}
