/*
 * Client screen for choosing a prize-wheel tier for the block at a given position, with a legend
 * of each segment's odds for the tier being viewed. `init` lays out one button per tier plus a
 * Done button. Pressing a tier calls `spin`, which checks the client's prize balance, then either
 * plays a bass note or sends a spin payload and closes. Each render pass first moves `viewTier` to
 * the hovered or focused tier button, draws the frame, balance and legend from it, then dims
 * unaffordable buttons and outlines the viewed one.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.PrizeWheel;
import com.example.network.WheelNetworking;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Tier picker + legend for the prize wheel.
 * Choosing a tier sends a {@link WheelNetworking.SpinPayload} to the server.
 */
public class PrizeWheelScreen extends Screen {

    /**
     * Panel size in pixels; every layout coordinate is an offset from `left`/`top` within this
     * box.
     */
    private static final int W = 260;
    private static final int H = 200;

    /**
     * Indexed by tier; lookups clamp with `Math.min`, so any tier past the third reuses the last
     * key and colour.
     */
    private static final String[] TIER_KEYS = {"bronze", "silver", "gold"};
    private static final int[] TIER_COLORS = {0xFFCD7F32, 0xFFC8D0E0, 0xFFFFD54F};

    private final BlockPos pos;
    /**
     * Index of the tier that costs nothing this time; a negative value means none, which hides the
     * free notice.
     */
    private final int freeTier;
    private final List<NeonButton> tierButtons = new ArrayList<>();
    /**
     * Tier whose segments the legend shows; rewritten during rendering whenever a tier button is
     * hovered or focused.
     */
    private int viewTier;
    private int left;
    private int top;

    public PrizeWheelScreen(final BlockPos pos, final int freeTier) {
        super(Component.translatable("block.minigamesarcade.prize_wheel"));
        this.pos = pos;
        this.freeTier = freeTier;
        // Opens on the free tier if there is one, otherwise tier 0; for example, `freeTier` -1
        // gives 0.
        this.viewTier = Math.max(0, freeTier);
    }

    @Override
    protected void init() {
        // Recomputed on every `init`, so a window resize re-centres the panel and rebuilds the
        // buttons.
        this.left = (this.width - W) / 2;
        this.top = (this.height - H) / 2;

        // Tier buttons — hovering one shows its segments in the legend.
        this.tierButtons.clear();
        final int bw = 78;
        // Buttons step `bw + 6` = 84 px apart, so tier 2 starts at `left + 176` and ends at 254,
        // just inside `W` = 260.
        for (int i = 0; i < PrizeWheel.tiers(); i++) {
            // Effectively final copy so the click and tag lambdas capture this tier rather than
            // the loop variable.
            final int tier = i;
            final boolean free = tier == this.freeTier;
            final Component label = free
                    ? Component.translatable("minigamesarcade.wheel.free_spin")
                    : Component.translatable("minigamesarcade.wheel.tier." + TIER_KEYS[Math.min(i, TIER_KEYS.length - 1)]);
            final NeonButton b = this.addRenderableWidget(new NeonButton(
                    left + 8 + i * (bw + 6), top + 44, bw, 20,
                    label, TIER_COLORS[Math.min(i, TIER_COLORS.length - 1)],
                    () -> this.spin(tier)).tag(() -> free ? "" : String.valueOf(ArcadeEconomy.WHEEL_COSTS[tier])));
            // Added in loop order, so the list index equals the tier index; the render loops rely
            // on this.
            this.tierButtons.add(b);
        }

        // Done / close.
        this.addRenderableWidget(new NeonButton(left + W / 2 - 40, top + H - 24, 80, 16,
                Component.translatable("gui.done"), 0xFFFF3EC8, this::onClose));
    }

    private void spin(final int tier) {
        // A spin is free on the free tier or when free play is on; otherwise the cost check below
        // applies.
        final boolean free = tier == this.freeTier || ClientArcadeState.freePlay();
        // With a balance of 40 and a cost of 50, this plays a low bass note and leaves the screen
        // open.
        if (!free && ClientArcadeState.prizes() < ArcadeEconomy.WHEEL_COSTS[tier]) {
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.6f));
            return;
        }
        // Only the block position and tier are sent; the screen closes right after sending.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(new WheelNetworking.SpinPayload(this.pos, tier));
        this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.2f, 0.6f));
        this.onClose();
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTick) {
        // Shared animation clock for the bulb chase, title, blink and rainbow outlines.
        final long t = ArcadeFrame.now();
        // If several buttons are hovered or focused, the last one wins; with none, `viewTier`
        // keeps its previous value.
        for (int i = 0; i < this.tierButtons.size(); i++) {
            final NeonButton b = this.tierButtons.get(i);
            if (b.isHoveredOrFocused()) {
                this.viewTier = i;
            }
        }
        final int x0 = this.left;
        final int y0 = this.top;

        // Scrim + neon frame.
        g.fillGradient(0, 0, this.width, this.height, 0x90050310, 0xB0100420);
        g.fillGradient(x0, y0, x0 + W, y0 + H, 0xF0201030, 0xF00C0614);
        // Bulbs are spaced evenly around the perimeter: `per` = 920, so each step is about 27.06.
        // For i = 10, d ≈ 270.6 is past `W`, which puts the bulb on the right edge at `y0 + 10.6`.
        final int bulbs = 34;
        for (int i = 0; i < bulbs; i++) {
            final float p = (float) i / bulbs;
            final float per = 2 * (W + H);
            final float d = p * per;
            float bx;
            float by;
            if (d < W) {
                bx = x0 + d;
                by = y0;
            } else if (d < W + H) {
                bx = x0 + W;
                by = y0 + (d - W);
            } else if (d < 2 * W + H) {
                bx = x0 + W - (d - W - H);
                by = y0 + H;
            } else {
                bx = x0;
                by = y0 + H - (d - 2 * W - H);
            }
            // Every third bulb is lit, and the pattern shifts by one each 140 clock units,
            // producing a chasing effect.
            final boolean on = ((t / 140L) + i) % 3 == 0;
            ArcadeFrame.disc(g, bx, by, 2.2f, on ? 0xFFFFE9A0 : 0xFF6A4A20);
        }
        g.outline(x0, y0, W, H, ArcadeFrame.withAlpha(0xFFD54F, 0xC0));

        // Title + balance.
        ArcadeFrame.neonTitle(g, this.font, Component.translatable("minigamesarcade.wheel.title").getString(),
                x0 + W / 2f, y0 + 14, 1.4f, t);
        final int balance = ClientArcadeState.prizes();
        final String bal = Component.translatable("minigamesarcade.wheel.balance", balance).getString();
        // Width of the icon plus text, used to centre the pair; the text starts 13 px after the
        // icon.
        final int bwid = this.font.width(bal) + 16;
        ArcadeFrame.prizeIcon(g, x0 + W / 2f - bwid / 2f, y0 + 27, 10f);
        g.text(this.font, bal, (int) (x0 + W / 2f - bwid / 2f + 13), y0 + 29, 0xFFFFE070, true);

        // Free-spin notice.
        if (this.freeTier >= 0) {
            final String free = Component.translatable("minigamesarcade.wheel.free_notice").getString();
            // Alternates between two colours every 300 clock units.
            final int c = (t / 300) % 2 == 0 ? 0xFF7FFFFF : 0xFFFFFFFF;
            g.centeredText(this.font, free, x0 + W / 2, y0 + 68, c);
        }

        // Legend for the hovered tier — aggregate duplicate segments, show %.
        this.legend(g, x0 + 10, y0 + 80, W - 20, t);

        // Widgets are drawn after the panel so they sit on top; the dimming and outlines below
        // come after so they overlay the buttons.
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        // Dim unaffordable tier buttons; outline the one we're viewing.
        for (int i = 0; i < this.tierButtons.size(); i++) {
            final NeonButton b = this.tierButtons.get(i);
            // Uses the same free and affordability test as `spin`, so dimmed buttons are exactly
            // those `spin` would reject.
            if (i != this.freeTier && !ClientArcadeState.freePlay() && balance < ArcadeEconomy.WHEEL_COSTS[i]) {
                g.fill(b.getX(), b.getY(), b.getX() + b.getWidth(), b.getY() + b.getHeight(), 0x80200008);
            }
            if (i == this.viewTier) {
                g.outline(b.getX() - 2, b.getY() - 2, b.getWidth() + 4, b.getHeight() + 4, ArcadeFrame.rainbow(t, 0));
            }
        }
    }

    private void legend(final GuiGraphicsExtractor g, final int x, final int y, final int w, final long t) {
        final int tier = this.viewTier;
        // Scales the amounts shown by `prize` for this tier.
        final int mult = ArcadeEconomy.WHEEL_TIER_MULT[tier];
        final Map<String, float[]> chances = new LinkedHashMap<>();
        final Map<String, ArcadeEconomy.WheelSegment> first = new LinkedHashMap<>();
        // Sums the chances of the first 16 segments per id, keeping the first segment of each id
        // for display in wheel order. For example, two segments with the same id at 5 each give
        // one row reading 10%.
        for (int i = 0; i < 16; i++) {
            final ArcadeEconomy.WheelSegment s = PrizeWheel.segments().get(i);
            chances.computeIfAbsent(s.id(), k -> new float[1])[0] += PrizeWheel.chance(i, tier);
            first.putIfAbsent(s.id(), s);
        }

        g.fill(x, y, x + w, y + 92, 0x60000000);
        g.outline(x, y, w, 92, 0x40FFFFFF);
        int col = 0;
        int row = 0;
        // Two columns of 8 rows at 11 px each: 88 px of rows inside the 92 px box.
        final int colW = w / 2;
        for (final var e : first.entrySet()) {
            final ArcadeEconomy.WheelSegment s = e.getValue();
            final float pct = chances.get(e.getKey())[0];
            final int cx = x + 6 + col * colW;
            final int cy = y + 5 + row * 11;
            g.fill(cx, cy + 1, cx + 6, cy + 7, s.color());
            final String name = this.prize(s, mult);
            g.text(this.font, name, cx + 9, cy, s.kind() == ArcadeEconomy.WheelKind.JACKPOT ? ArcadeFrame.rainbow(t, 0) : 0xFFE8E0F0, false);
            // Values of 1 or more show as whole percents, others with one decimal: 12.4 gives
            // "12%", 0.5 gives "0.5%".
            final String p = pct >= 1f ? String.format("%.0f%%", pct) : String.format("%.1f%%", pct);
            g.text(this.font, p, cx + colW - 12 - this.font.width(p), cy, 0xFF9A90B0, false);
            row++;
            if (row >= 8) {
                row = 0;
                col++;
            }
        }
    }

    /**
     * Tickets and tokens multiply the segment amount by `mult`; item kinds pass `mult` itself as
     * the count; jackpot ignores it; spin-again and bankrupt use the segment's own name key.
     */
    private String prize(final ArcadeEconomy.WheelSegment s, final int mult) {
        return switch (s.kind()) {
            case TICKETS -> Component.translatable("minigamesarcade.wheel.legend.tickets", s.amount() * mult).getString();
            case TOKENS -> Component.translatable("minigamesarcade.wheel.legend.tokens", s.amount() * mult).getString();
            case PLUSH -> Component.translatable("minigamesarcade.wheel.legend.plush", mult).getString();
            case SKIN -> Component.translatable("minigamesarcade.wheel.legend.skin", mult).getString();
            case DIAMOND -> Component.translatable("minigamesarcade.wheel.legend.diamond", mult).getString();
            case NOVELTY -> Component.translatable("minigamesarcade.wheel.legend.novelty", mult).getString();
            case JACKPOT -> Component.translatable("minigamesarcade.wheel.legend.jackpot").getString();
            case SPIN_AGAIN, BANKRUPT -> Component.translatable(s.nameKey()).getString();
        };
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
