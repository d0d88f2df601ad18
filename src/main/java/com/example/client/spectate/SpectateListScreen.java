/*
 * Shows the player list from the last tablet payload, six rows per page, with one button per name
 * that sends a TabletPickPayload carrying that name. The constructor and update() both copy the
 * payload's three lists, and update() also clamps the page before rebuilding the widgets. While
 * the screen is open, tick() sends an empty pick every REFRESH_MS. The screen itself changes only
 * when update() is called. Rendering draws the panel frame, title, count, an empty-list message or
 * a page indicator, and then the widgets through super.
 */
package com.example.client.spectate;

import com.example.client.ArcadeFrame;
import com.example.client.NeonButton;
import com.example.network.SpectateNetworking;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Spectator tablet: paged list of players to watch, rebuilt per payload. */
public class SpectateListScreen extends Screen {
    private static final int W = 232;
    private static final int ROW_H = 20;
    /**
     * Rows per page; the pager and the page label are placed from this at a 23 px row step.
     */
    private static final int ROWS = 6;

    private static final long REFRESH_MS = 2000;

    private List<String> names;
    private List<String> games;
    /**
     * Flat list read in pairs: index 2i holds blocks and 2i+1 holds viewers for names.get(i).
     */
    private List<Integer> info; // parallel [blocks, viewers] per name
    private int page;
    /**
     * Set at construction, so the first refresh request goes out about 2 s after the screen opens.
     */
    private long lastRefreshMs = System.currentTimeMillis();

    public SpectateListScreen(SpectateNetworking.TabletListPayload p) {
        super(Component.translatable("item.minigamesarcade.spectator_tablet"));
        this.names = p.names();
        this.games = p.games();
        this.info = p.info();
    }

    public void update(SpectateNetworking.TabletListPayload p) {
        this.names = p.names();
        this.games = p.games();
        this.info = p.info();
        // Keeps the page in range when the list shrinks; e.g. on page index 2, an update down to 7
        // names gives 2 pages, so the page becomes 1.
        this.page = Math.max(0, Math.min(page, pages() - 1));
        rebuild();
    }

    /**
     * Ceiling division with a minimum of 1; e.g. 13 names → 3 pages and 0 names → 1 page.
     */
    private int pages() { return Math.max(1, (names.size() + ROWS - 1) / ROWS); }

    private int left() { return width / 2 - W / 2; }
    private int top() { return Math.max(8, height / 2 - 100); }

    @Override
    protected void init() { rebuild(); }

    private void rebuild() {
        // Widgets are cleared first so that repeated rebuilds do not stack buttons.
        clearWidgets();
        int x = left() + 8;
        int y = top() + 30;
        // Page p covers indices 6p to 6p+5, cut off at the list size.
        for (int i = page * ROWS; i < Math.min(names.size(), (page + 1) * ROWS); i++) {
            String name = names.get(i);
            // A missing or empty game entry shows nothing; otherwise the entry is used as a
            // translation key.
            String game = i < games.size() && !games.get(i).isEmpty()
                    ? Component.translatable(games.get(i)).getString() : "";
            // Missing info entries read as 0, so shorter parallel lists do not throw.
            int blocks = i * 2 < info.size() ? info.get(i * 2) : 0;
            int watching = i * 2 + 1 < info.size() ? info.get(i * 2 + 1) : 0;
            String tag = game + "  " + blocks + "m"
                    + (watching > 0 ? "  " + Component.translatable(
                            "minigamesarcade.spectate.viewers", watching).getString() : "");
            // The click action captures this row's name, so it sends that name even after a later
            // update.
            NeonButton btn = addRenderableWidget(new NeonButton(x, y, W - 16, 20,
                    Component.literal(name), i % 2 == 0 ? 0xFF3EF0FF : 0xFFFF3EC8,
                    () -> ClientPlayNetworking.send(
                            new SpectateNetworking.TabletPickPayload(name))));
            btn.tag(() -> tag);
            // 20 px buttons plus a 3 px gap.
            y += 23;
        }
        // The pager row sits below all six slots (top + 170) even when the page is only partly
        // filled, so it does not move.
        int by = top() + 30 + ROWS * 23 + 2;
        if (pages() > 1) {
            NeonButton prev = addRenderableWidget(new NeonButton(x, by, 40, 14,
                    Component.literal("<"), 0xFFFFD54F, () -> turn(-1)));
            NeonButton next = addRenderableWidget(new NeonButton(x + W - 16 - 40, by, 40, 14,
                    Component.literal(">"), 0xFFFFD54F, () -> turn(1)));
            // Arrows are greyed out at the first and last page.
            prev.active = page > 0;
            next.active = page < pages() - 1;
        }
    }

    private void turn(int by) {
        page = Math.max(0, Math.min(pages() - 1, page + by));
        rebuild();
    }

    @Override
    public void tick() {
        super.tick();
        long now = System.currentTimeMillis();
        if (now - lastRefreshMs >= REFRESH_MS) {
            lastRefreshMs = now;
            // An empty pick asks for a fresh list.
            ClientPlayNetworking.send(new SpectateNetworking.TabletPickPayload(""));
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        long now = System.currentTimeMillis();
        // The 200 px panel fits the title, six rows, the pager and the hint.
        int x0 = left(), y0 = top(), h = 200;
        // Own frame.
        g.fill(x0 - 4, y0 - 4, x0 + W + 4, y0 + h + 4, 0xFF16121E);
        g.outline(x0 - 4, y0 - 4, W + 8, h + 8, ArcadeFrame.rainbow(now, 0f));
        g.fillGradient(x0, y0, x0 + W, y0 + h, 0xF0141428, 0xF0080810);
        // Blinking REC dot.
        boolean blink = (now / 500) % 2 == 0;
        g.fill(x0 + 8, y0 + 9, x0 + 13, y0 + 14, blink ? 0xFFFF3A3A : 0xFF6A1A1A);
        ArcadeFrame.scaledText(g, font,
                Component.translatable("minigamesarcade.spectate.tablet.title").getString(),
                width / 2f, y0 + 7, 1f, 0xFFFFD54F, true);
        ArcadeFrame.scaledText(g, font, Component.translatable(
                        "minigamesarcade.spectate.tablet.count", names.size()).getString(),
                width / 2f, y0 + 19, 0.7f, 0xFF3EF0FF, false);
        if (names.isEmpty()) {
            ArcadeFrame.scaledText(g, font, Component.translatable(
                            "minigamesarcade.spectate.tablet.empty").getString(),
                    width / 2f, y0 + h / 2f - 8, 0.9f, 0xFFE6ECFF, false);
            ArcadeFrame.scaledText(g, font, Component.translatable(
                            "minigamesarcade.spectate.tablet.empty_hint").getString(),
                    width / 2f, y0 + h / 2f + 6, 0.65f, 0xFF8A93A8, false);
        } else if (pages() > 1) {
            // Drawn at y0 + 171, on the pager row between the two arrow buttons.
            ArcadeFrame.scaledText(g, font, (page + 1) + " / " + pages(), width / 2f,
                    y0 + 33 + ROWS * 23, 0.7f, 0xFF8A93A8, false);
        }
        ArcadeFrame.scaledText(g, font,
                Component.translatable("minigamesarcade.spectate.tablet.hint").getString(),
                width / 2f, y0 + h - 11, 0.6f, 0xFF8A93A8, false);
        // Called last so the buttons draw over the panel background.
        super.extractRenderState(g, mouseX, mouseY, delta);
    }
}
