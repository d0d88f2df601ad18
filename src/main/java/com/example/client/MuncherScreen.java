/*
 * Screen for the ticket muncher. Each of the three buttons sends a MunchPayload with a ticket
 * count, where 0 means all, and the server's reply arrives through onResult. A successful reply
 * stores the voucher value and the time, and drawContents derives the animation from that time:
 * the jaws chomp for CHEW_MS, then the voucher slides out of the slot over PRINT_MS. A failed
 * reply goes to refused. The panel shows the live loose-ticket and voucher totals from
 * ClientArcadeState.
 */
package com.example.client;

import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.network.ShopNetworking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * The ticket muncher: feed it loose tickets and it chews them up and prints one voucher worth
 * the lot. The jaws chomp while it eats, then the voucher slides out of the slot.
 */
public class MuncherScreen extends ArcadeShopScreen {
    /** Feed sizes of the first two buttons; the third feeds every loose ticket. */
    private static final int SMALL = 10;
    private static final int BIG = 50;
    /**
     * Length of the chewing and printing phases, in ms counted from munchedMs.
     */
    private static final long CHEW_MS = 700L;
    private static final long PRINT_MS = 500L;

    /**
     * Icons for the panel chips and the printed voucher, built in init.
     */
    private ItemStack ticket;
    private ItemStack voucher;
    /** When the last voucher was printed, and its value. */
    private long munchedMs = -1L;
    private int printed;

    public MuncherScreen(BlockPos pos) {
        super(Component.translatable("block.minigamesarcade.ticket_muncher"), pos);
    }

    @Override
    protected void layout(int width, int height) {
        // Fixed panel size.
        sw = 220;
        sh = 132;
    }

    @Override
    protected void init() {
        super.init();
        ticket = new ItemStack(ArcadeEconomy.prizeItem());
        voucher = new ItemStack(ModItems.TICKET_VOUCHER);
        // Three 64 px buttons 6 px apart, centred on cx at offsets -102, -32 and +38.
        int cx = x0 + sw / 2;
        int by = y0 + 94;
        addRenderableWidget(new NeonButton(cx - 102, by, 64, 16,
                Component.translatable("minigamesarcade.muncher.feed", SMALL), ArcadeFrame.NEON_GREEN,
                () -> feed(SMALL)));
        addRenderableWidget(new NeonButton(cx - 32, by, 64, 16,
                Component.translatable("minigamesarcade.muncher.feed", BIG), ArcadeFrame.NEON_CYAN,
                () -> feed(BIG)));
        // The feed-all tag re-reads the loose-ticket count every frame.
        addRenderableWidget(new NeonButton(cx + 38, by, 64, 16,
                Component.translatable("minigamesarcade.muncher.feed_all"), ArcadeFrame.NEON_PINK,
                () -> feed(0)).tag(() -> String.valueOf(ClientArcadeState.looseTickets())));
    }

    /** Feeds {@code tickets} loose tickets; 0 feeds them all. */
    private void feed(int tickets) {
        // Only plays a click and sends; nothing changes on this screen until onResult.
        ui(SoundEvents.NOTE_BLOCK_HAT.value(), 1.2f, 0.5f);
        ClientPlayNetworking.send(new ShopNetworking.MunchPayload(pos, tickets));
    }

    @Override
    public void onResult(ShopNetworking.ShopResultPayload payload) {
        // Ignores replies for other shop kinds.
        if (payload.kind() != ShopNetworking.KIND_MUNCHER) return;
        if (payload.ok()) {
            printed = payload.amount();
            // Restarts the chew and print animation from now; a second success mid-animation
            // starts it over.
            munchedMs = ArcadeFrame.now();
            ui(SoundEvents.GENERIC_EAT.value(), 0.9f, 0.7f);
            // Confetti grows with the voucher value, capped at 60: a value of 100 gives 12 + 20 =
            // 32, and 240 or more gives 60.
            confetti(Math.min(60, 12 + printed / 5));
            status(Component.translatable("minigamesarcade.muncher.printed", printed).getString(), ArcadeFrame.GOLD);
        } else {
            refused(payload, "minigamesarcade.muncher.empty");
        }
    }

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int cx = x0 + sw / 2;
        ArcadeFrame.glowTextCentered(g, font, Component.translatable("minigamesarcade.muncher.title").getString(),
                cx, y0 + 6, ArcadeFrame.GOLD, 64);

        // The mouth: two rows of teeth that snap shut while it chews.
        long age = munchedMs >= 0 ? now - munchedMs : Long.MAX_VALUE;
        // Before any voucher, age is Long.MAX_VALUE, so chewing is false and the slot stays empty.
        boolean chewing = age < CHEW_MS;
        // open swings between 0 and 1 on a cosine with a period of about 345 ms (2π x 55), so the
        // jaws close about twice in 700 ms; the gap runs from 4 to 18 px.
        float open = chewing ? 0.5f + 0.5f * (float) Math.cos(age / 55.0) : 1f;
        int mouthTop = y0 + 22;
        int gap = (int) (4 + 14 * open);
        // Mouth height is two 8 px rows of teeth plus the gap.
        g.fill(cx - 50, mouthTop, cx + 50, mouthTop + 8 + gap + 8, 0xFF2A0A14);
        g.outline(cx - 51, mouthTop - 1, 102, 18 + gap, ArcadeFrame.withAlpha(ArcadeFrame.GOLD, 160));
        for (int i = 0; i < 10; i++) {
            int tx = cx - 48 + i * 10;
            g.fill(tx, mouthTop, tx + 8, mouthTop + 8, 0xFFF4F4F8);
            // The lower teeth sit 1 px right of the upper ones and move down with the gap.
            g.fill(tx + 1, mouthTop + 8 + gap, tx + 9, mouthTop + 16 + gap, 0xFFF4F4F8);
        }
        if (chewing) {
            // Ticket scraps flying from the jaws.
            float p = age / (float) CHEW_MS;
            // Scraps rise 10 px over the chew, alternate ones 3 px higher, each wobbling 3 px
            // sideways.
            for (int i = 0; i < 6; i++) {
                float sx = cx - 30 + i * 12 + (float) Math.sin(age / 40.0 + i) * 3f;
                float sy = mouthTop + 8 + gap / 2f - p * 10f - (i % 2) * 3f;
                g.fill((int) sx, (int) sy, (int) sx + 3, (int) sy + 2, 0xFFFFB0C8);
            }
        } else if (munchedMs < 0 && (now / 500) % 2 == 0) {
            // Before any voucher has been printed, a hungry prompt blinks in 500 ms halves.
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.muncher.hungry").getString(),
                    cx, mouthTop + 8 + gap / 2f - 3, 0.7f, ArcadeFrame.AMBER, false);
        }

        // The print slot: the voucher slides out once the chewing is done.
        int slotY = y0 + 66;
        g.fill(cx - 40, slotY, cx + 40, slotY + 3, 0xFF050505);
        g.outline(cx - 41, slotY - 1, 82, 5, 0xFF707088);
        if (munchedMs >= 0 && age >= CHEW_MS) {
            // Slide progress from 0 to 1 over PRINT_MS; the paper grows to 18 px, and the icon and
            // value appear only once it is fully out.
            float p = Math.min(1f, (age - CHEW_MS) / (float) PRINT_MS);
            int h = (int) (18 * p);
            g.fill(cx - 34, slotY + 3, cx + 34, slotY + 3 + h, 0xFFFFF3D6);
            // Math.max keeps the outline at least 1 px high at the start of the slide.
            g.outline(cx - 34, slotY + 3, 68, Math.max(1, h), 0xFFE0915A);
            if (p >= 1f) {
                ArcadeFrame.itemIcon(g, voucher, cx - 32, slotY + 5, 14f);
                ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.muncher.voucher", printed)
                        .getString(), cx + 8, slotY + 9, 0.75f, 0xFF7A4A10, false);
            }
        }
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        // The left chip shows loose tickets and the right chip the voucher total, both re-read
        // every frame.
        chip(g, x0, panelTop + 2, 70, ticket, "x " + ClientArcadeState.looseTickets(), ArcadeFrame.GOLD, now);
        chip(g, x0 + sw - 70, panelTop + 2, 70, voucher, String.valueOf(ClientArcadeState.voucherTotal()),
                ArcadeFrame.BRONZE, now);
        ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.muncher.hint").getString(),
                x0 + sw / 2f, panelTop + 9, 0.6f, ArcadeFrame.TEXT_DIM, false);
    }
}
