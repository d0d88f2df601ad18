/*
 * Lays out and runs the prize counter from the client's cached prize list, which it groups into
 * category tabs and splits into pages of buy buttons. `init` fills three parallel lists, `shown`,
 * `icons` and `rows`, which `drawContents` reads to place icons, stock labels and hover bobbing.
 * Every change of tab or page, and every server-side change, goes through `rebuild`, which clears
 * the widgets and runs `init` again; `tick` notices server-side changes by comparing the stored
 * list version. Buys and operator edits only send payloads, and the outcome comes back through
 * `onResult`, which sets the status line and starts the pop-up.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.CustomPrizes;
import com.example.network.PrizeAdminNetworking;
import com.example.network.ShopNetworking;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * The prize counter: the prizes by category, a page of them at a time, each a button with its
 * ticket price (or SOLD OUT). A click buys; the server takes loose tickets, then vouchers with
 * change. An operator also gets the admin row: put the item in hand on the counter at a price
 * and stock, take custom prizes off (the small x beside them), and show or hide the built-ins.
 */
public class PrizeCounterScreen extends ArcadeShopScreen {
    /** Browse order of the categories; only those with prizes get a tab. */
    private static final String[] CATEGORIES = {
            "plush", "skins", "music", "novelty", "hamster", "gamba", "misc", CustomPrizes.CATEGORY};
    /**
     * One page holds `COLS * ROWS` = 10 prizes: two columns of five rows, each row 19 px below the
     * last.
     */
    private static final int COLS = 2;
    private static final int ROWS = 5;
    private static final int ROW_H = 19;
    private static final int ICON_W = 18;
    /**
     * Amount the operator's price buttons add or take off the draft price.
     */
    private static final int PRICE_STEP = 5;

    /** The selected category and page; kept when the list is rebuilt. */
    private String category = "";
    /**
     * `page` is zero-based; `init` recomputes `pages` and never lets it drop below 1, so `turn`
     * can use it as a modulus.
     */
    private int page;
    private int pages = 1;
    /** The {@link CustomPrizes#clientVersion()} the widgets were built from. */
    private int version = -1;
    /** The prizes on this page, their icons and where their buttons sit. */
    private final List<ArcadeEconomy.Prize> shown = new ArrayList<>();
    /**
     * `icons` and `rows` run parallel to `shown`, so index i in each refers to the same prize;
     * each `rows` entry is the buy button's {x, y, width}.
     */
    private final List<ItemStack> icons = new ArrayList<>();
    private final List<int[]> rows = new ArrayList<>();

    /** The operator's draft of a new custom prize: price, and stock (-1 unlimited). */
    private int draftPrice = 50;
    /**
     * Stepping the stock down from 1 gives -1 (unlimited), and stepping up from -1 gives 1.
     */
    private int draftStock = 1;

    /**
     * Set in `init` and drawn beside the ticket count in the panel chip.
     */
    private ItemStack ticket;
    /** The last prize bought pops up for a moment. */
    private ItemStack boughtIcon = ItemStack.EMPTY;
    /**
     * -1 means no pop-up; otherwise it holds the `ArcadeFrame.now()` of the last successful buy.
     */
    private long boughtMs = -1L;

    public PrizeCounterScreen(BlockPos pos) {
        super(Component.translatable("block.minigamesarcade.prize_counter"), pos);
    }

    @Override
    protected void layout(int width, int height) {
        // The size is fixed at 300 by 170 whatever the window's width and height.
        sw = 300;
        sh = 170;
    }

    @Override
    protected void init() {
        super.init();
        ticket = new ItemStack(ArcadeEconomy.prizeItem());
        // The version is taken before the list is read, so any later change makes `tick` rebuild.
        version = CustomPrizes.clientVersion();
        List<ArcadeEconomy.Prize> all = CustomPrizes.clientPrizes();
        List<String> tabs = categories(all);
        // The selected tab survives a rebuild only while it still has prizes; otherwise the first
        // tab is chosen and the page resets, or "" when no category has prizes, which matches
        // nothing.
        if (!tabs.contains(category)) {
            category = tabs.isEmpty() ? "" : tabs.get(0);
            page = 0;
        }

        // Category tabs.
        if (!tabs.isEmpty()) {
            // The tab width shares the width left after 4 px margins and 2 px gaps; with 8 tabs it
            // is (300 - 8 - 14) / 8 = 34.
            int tabW = (sw - 8 - (tabs.size() - 1) * 2) / tabs.size();
            for (int i = 0; i < tabs.size(); i++) {
                String tab = tabs.get(i);
                addRenderableWidget(new NeonButton(x0 + 4 + i * (tabW + 2), y0 + 4, tabW, 14,
                        Component.translatable("minigamesarcade.prize_counter.category." + tab),
                        tab.equals(category) ? ArcadeFrame.GOLD : accent(tab), () -> select(tab)));
            }
        }

        // This page of the selected category.
        List<ArcadeEconomy.Prize> inCategory = new ArrayList<>();
        for (ArcadeEconomy.Prize prize : all) {
            if (prize.category().equals(category)) inCategory.add(prize);
        }
        int perPage = COLS * ROWS;
        // This is ceiling division: 11 prizes give (11 + 9) / 10 = 2 pages, and 0 prizes give 0,
        // which is raised to 1.
        pages = Math.max(1, (inCategory.size() + perPage - 1) / perPage);
        // The page is clamped because the list may have shrunk since the page was chosen.
        page = Math.max(0, Math.min(pages - 1, page));
        shown.clear();
        icons.clear();
        rows.clear();
        boolean admin = CustomPrizes.isAdmin();
        // With `sw` = 300 each column is (300 - 12) / 2 = 144 px wide.
        int colW = (sw - 12) / COLS;
        for (int i = page * perPage; i < Math.min(inCategory.size(), (page + 1) * perPage); i++) {
            ArcadeEconomy.Prize prize = inCategory.get(i);
            int slot = i - page * perPage;
            // The slot fills row by row; slot 3 is column 1, row 1, so bx = x0 + 4 + 148 + 18 and
            // by = y0 + 24 + 19.
            int bx = x0 + 4 + (slot % COLS) * (colW + 4) + ICON_W;
            int by = y0 + 24 + (slot / COLS) * ROW_H;
            boolean removable = admin && prize.custom();
            // A removable prize's button is 16 px narrower, which leaves room for the 14 px x
            // button and a 2 px gap.
            int bw = colW - ICON_W - (removable ? 16 : 0);
            NeonButton buy = addRenderableWidget(new NeonButton(bx, by, bw, 16, prize.displayName(),
                    accent(prize.category()), () -> buy(prize))
                    .tag(() -> prize.soldOut()
                            ? Component.translatable("minigamesarcade.prize_counter.sold_out_tag").getString()
                            : String.valueOf(prize.price())));
            // A sold-out prize keeps its button but cannot be clicked.
            buy.active = !prize.soldOut();
            if (removable) {
                addRenderableWidget(new NeonButton(bx + bw + 2, by, 14, 16, Component.literal("x"),
                        ArcadeFrame.RED, () -> edit(PrizeAdminNetworking.ACTION_REMOVE, prize.id())));
            }
            shown.add(prize);
            icons.add(prize.icon());
            rows.add(new int[]{bx, by, bw});
        }

        // Pager.
        if (pages > 1) {
            // The pager sits just below the fifth row, at y0 + 24 + 95 + 2.
            int py = y0 + 24 + ROWS * ROW_H + 2;
            addRenderableWidget(new NeonButton(x0 + sw / 2 - 46, py, 20, 12, Component.literal("<"),
                    ArcadeFrame.NEON_CYAN, () -> turn(-1)));
            addRenderableWidget(new NeonButton(x0 + sw / 2 + 26, py, 20, 12, Component.literal(">"),
                    ArcadeFrame.NEON_CYAN, () -> turn(1)));
        }

        // The operator's row: price, stock, add the held item, built-ins on/off.
        if (admin) {
            int ay = y0 + 140;
            addRenderableWidget(new NeonButton(x0 + 4, ay, 14, 14, Component.literal("-"), ArcadeFrame.NEON_CYAN,
                    () -> draftPrice = Math.max(1, draftPrice - PRICE_STEP)));
            addRenderableWidget(new NeonButton(x0 + 58, ay, 14, 14, Component.literal("+"), ArcadeFrame.NEON_CYAN,
                    () -> draftPrice = Math.min(CustomPrizes.MAX_PRICE,
                            draftPrice < PRICE_STEP ? PRICE_STEP : draftPrice + PRICE_STEP)));
            addRenderableWidget(new NeonButton(x0 + 78, ay, 14, 14, Component.literal("-"), ArcadeFrame.NEON_CYAN,
                    () -> draftStock = draftStock > 1 ? draftStock - 1 : -1));
            addRenderableWidget(new NeonButton(x0 + 132, ay, 14, 14, Component.literal("+"), ArcadeFrame.NEON_CYAN,
                    () -> draftStock = draftStock < 0 ? 1 : Math.min(CustomPrizes.MAX_STOCK, draftStock + 1)));
            addRenderableWidget(new NeonButton(x0 + 150, ay, 74, 14,
                    Component.translatable("minigamesarcade.prize_counter.admin.add"), ArcadeFrame.NEON_GREEN,
                    this::addHeld));
            // While built-ins are hidden the button sends the keep action, and while they are
            // shown it sends the replace action, so each click flips the setting on the server.
            boolean hidden = CustomPrizes.clientReplaceBuiltin();
            addRenderableWidget(new NeonButton(x0 + 228, ay, 68, 14,
                    Component.translatable(hidden ? "minigamesarcade.prize_counter.admin.builtin_off"
                            : "minigamesarcade.prize_counter.admin.builtin_on"),
                    hidden ? ArcadeFrame.AMBER : ArcadeFrame.NEON_GREEN,
                    () -> edit(hidden ? PrizeAdminNetworking.ACTION_KEEP_BUILTIN
                            : PrizeAdminNetworking.ACTION_REPLACE_BUILTIN, "")));
        }
    }

    /** The categories that have prizes, in browse order. */
    private static List<String> categories(List<ArcadeEconomy.Prize> all) {
        // The outer loop follows `CATEGORIES`, so tab order is fixed, and a prize whose category
        // is not listed never gets a tab.
        List<String> out = new ArrayList<>();
        for (String c : CATEGORIES) {
            for (ArcadeEconomy.Prize prize : all) {
                if (prize.category().equals(c)) {
                    out.add(c);
                    break;
                }
            }
        }
        return out;
    }

    private static int accent(String category) {
        // Each category's button colour; an unlisted category gets silver.
        return switch (category) {
            case "plush" -> ArcadeFrame.NEON_PINK;
            case "skins" -> ArcadeFrame.NEON_CYAN;
            case "music" -> 0xFFB45CFF;
            case "novelty" -> ArcadeFrame.NEON_GREEN;
            case "hamster" -> ArcadeFrame.AMBER;
            case "gamba", CustomPrizes.CATEGORY -> ArcadeFrame.GOLD;
            default -> ArcadeFrame.SILVER;
        };
    }

    /** Rebuilds the widgets from the current list. */
    private void rebuild() {
        // Clearing first matters because `init` only adds widgets; it does reset the parallel
        // lists itself.
        clearWidgets();
        init();
    }

    private void select(String tab) {
        // Clicking the tab already open does nothing, with no sound and no rebuild.
        if (tab.equals(category)) return;
        category = tab;
        page = 0;
        ui(SoundEvents.UI_BUTTON_CLICK.value(), 1.2f, 0.4f);
        rebuild();
    }

    private void turn(int by) {
        // `floorMod` wraps both ways: with 3 pages, -1 from page 0 gives page 2, and +1 from page
        // 2 gives page 0.
        page = Math.floorMod(page + by, pages);
        ui(SoundEvents.UI_BUTTON_CLICK.value(), 1.4f, 0.4f);
        rebuild();
    }

    private void buy(ArcadeEconomy.Prize prize) {
        ui(SoundEvents.NOTE_BLOCK_HAT.value(), 1.4f, 0.5f);
        // Nothing changes locally; the stock and ticket count update once the server answers or
        // the list version changes.
        ClientPlayNetworking.send(new ShopNetworking.BuyPayload(pos, prize.id()));
    }

    private void addHeld() {
        // An empty main hand is refused on the client before anything is sent.
        if (minecraft.player == null || minecraft.player.getMainHandItem().isEmpty()) {
            buzz();
            status(Component.translatable("minigamesarcade.prize_counter.admin.hold").getString(), ArcadeFrame.AMBER);
            return;
        }
        // The payload carries only the action, the draft price and the stock, with an empty id and
        // no item.
        ClientPlayNetworking.send(new PrizeAdminNetworking.EditPayload(
                PrizeAdminNetworking.ACTION_ADD, "", draftPrice, draftStock));
    }

    private void edit(int action, String id) {
        ui(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.4f);
        // Remove and the built-in toggles send 0 for both price and stock.
        ClientPlayNetworking.send(new PrizeAdminNetworking.EditPayload(action, id, 0, 0));
    }

    @Override
    public void tick() {
        super.tick();
        // The list changed on the server (a sale off the stock, an operator's edit).
        if (version != CustomPrizes.clientVersion()) rebuild();
    }

    @Override
    public void onResult(ShopNetworking.ShopResultPayload payload) {
        // Results of other shop kinds are left to other screens.
        if (payload.kind() != ShopNetworking.KIND_PRIZE) return;
        ArcadeEconomy.Prize prize = null;
        // The search scans the whole list and keeps the last match, or null if the prize is no
        // longer there.
        for (ArcadeEconomy.Prize p : CustomPrizes.clientPrizes()) {
            if (p.id().equals(payload.prize())) prize = p;
        }
        switch (payload.status()) {
            case ShopNetworking.OK -> {
                // For an unknown prize the icon is empty, which skips the pop-up, and the message
                // falls back to the raw id.
                boughtIcon = prize != null ? prize.icon() : ItemStack.EMPTY;
                boughtMs = ArcadeFrame.now();
                confetti(40);
                ui(SoundEvents.PLAYER_LEVELUP, 1.3f, 0.6f);
                status(Component.translatable("minigamesarcade.prize_counter.bought",
                        prize != null ? prize.displayName() : Component.literal(payload.prize())).getString(),
                        ArcadeFrame.GOLD);
            }
            case ShopNetworking.NO_FUNDS -> {
                buzz();
                status(Component.translatable("minigamesarcade.prize_counter.need", payload.amount()).getString(),
                        ArcadeFrame.AMBER);
            }
            case ShopNetworking.SOLD_OUT -> {
                buzz();
                status(Component.translatable("minigamesarcade.prize_counter.sold_out").getString(), ArcadeFrame.RED);
            }
            // Any other status code gets the generic invalid message.
            default -> {
                buzz();
                status(Component.translatable("minigamesarcade.shop.invalid").getString(), ArcadeFrame.RED);
            }
        }
    }

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int cx = x0 + sw / 2;
        g.fillGradient(x0, y0, x0 + sw, y0 + sh, 0xFF1A0C2A, 0xFF0A0514);

        if (shown.isEmpty()) {
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.prize_counter.empty").getString(),
                    cx, y0 + 70, 0.8f, ArcadeFrame.TEXT_DIM, false);
        }
        // Icons beside the buttons, and what is left of a limited stock.
        for (int i = 0; i < shown.size(); i++) {
            ArcadeEconomy.Prize prize = shown.get(i);
            int[] row = rows.get(i);
            // The hover box is the button's own rectangle, 16 px high.
            boolean hover = mouseX >= row[0] && mouseX < row[0] + row[2] && mouseY >= row[1] && mouseY < row[1] + 16;
            // A hovered icon bobs by up to 1 px, with a period of about 2π × 120 ≈ 754 ms.
            float bob = hover ? (float) Math.sin(now / 120.0) : 0f;
            ArcadeFrame.itemIcon(g, icons.get(i), row[0] - ICON_W + 1, row[1] + bob, 16f);
            // A stock of 0 or more is limited and gets a count; -1 means unlimited and gets none.
            if (prize.stock() >= 0) {
                String left = Component.translatable("minigamesarcade.prize_counter.stock", prize.stock()).getString();
                ArcadeFrame.scaledText(g, font, left, row[0] - ICON_W / 2f, row[1] + 12, 0.5f,
                        prize.soldOut() ? ArcadeFrame.RED : ArcadeFrame.TEXT, false);
            }
        }
        if (pages > 1) {
            // The page number is shown 1-based, as "2 / 3".
            ArcadeFrame.scaledText(g, font, (page + 1) + " / " + pages, cx, y0 + 24 + ROWS * ROW_H + 4, 0.75f,
                    ArcadeFrame.TEXT_DIM, false);
        }

        // Admin status is checked again every frame, so this row can disagree with the buttons
        // until the next rebuild.
        if (CustomPrizes.isAdmin()) {
            int ay = y0 + 140;
            g.fill(x0 + 2, ay - 3, x0 + sw - 2, ay - 2, ArcadeFrame.withAlpha(ArcadeFrame.AMBER, 96));
            ArcadeFrame.scaledText(g, font, draftPrice + "T", x0 + 38, ay + 4, 0.75f, ArcadeFrame.GOLD, false);
            // A stock of -1 is shown as the infinity sign.
            ArcadeFrame.scaledText(g, font, draftStock < 0 ? "\u221E" : "x" + draftStock, x0 + 112, ay + 4, 0.75f,
                    ArcadeFrame.TEXT, false);
        }

        // The prize just bought pops up over the shelf.
        if (boughtMs >= 0 && now - boughtMs < 900 && !boughtIcon.isEmpty()) {
            float p = (now - boughtMs) / 900f;
            // The icon grows from 16 to 40 px during the first third (300 ms) and rises 20 px over
            // the whole time; at p = 0.1 the size is 16 + 24 × 0.3 = 23.2.
            float size = 16f + 24f * Math.min(1f, p * 3f);
            ArcadeFrame.itemIcon(g, boughtIcon, cx - size / 2, y0 + 60 - size / 2 - p * 20f, size);
        }
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        // The chip shows the player's prize-ticket count from the client state.
        chip(g, x0, panelTop + 2, 80, ticket, "x " + ClientArcadeState.prizes(), ArcadeFrame.GOLD, now);
        String hint = Component.translatable(CustomPrizes.isAdmin()
                ? "minigamesarcade.prize_counter.admin.hint" : "minigamesarcade.prize_counter.hint").getString();
        ArcadeFrame.scaledText(g, font, hint, x0 + sw / 2f + 40, panelTop + 9, 0.6f, ArcadeFrame.TEXT_DIM, false);
    }
}
