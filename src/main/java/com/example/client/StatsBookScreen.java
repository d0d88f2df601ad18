/*
 * Renders a player's arcade statistics, received from the server as one payload, as an open book
 * of two-page spreads. The constructor builds every page once as a drawing lambda and records
 * where each section starts as a tab. Each frame, extractRenderState scales to a fixed virtual
 * layout and updates the virtual mouse position. It then draws the current spread's two pages,
 * which read that position for hover effects, and rebuilds the clickable button list that
 * mouseClicked hit-tests. Keys, scrolling, tabs and arrows all change the spread through go, which
 * clamps it to the valid range.
 */
package com.example.client;

import com.example.ModBlocks;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.GardenSim;
import com.example.network.StatsBookNetworking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * The stats book viewed as an open book of two-page spreads, laid out from the
 * payload sent by the server.
 */
public class StatsBookScreen extends Screen {
    // Virtual layout metrics; extractRenderState scales the whole book to fit the window.
    private static final int BW = 360, BH = 224, MARGIN = 6, PAGE_W = 162, PAGE_H = 186;
    /**
     * Each score row takes 19 virtual pixels from y+31, so 8 rows end at y+183, just inside
     * PAGE_H.
     */
    private static final int ROWS_PER_PAGE = 8;
    /**
     * Advancement rows are 11 pixels tall starting at y+34, so 13 rows reach y+177.
     */
    private static final int ADV_PER_PAGE = 13;

    // Palette (ARGB).
    private static final int PAPER = 0xFFF6EBD3, PAPER_DARK = 0xFFE7D6B4;
    private static final int INK = 0xFF35253F, INK_DIM = 0xFF7E6E86;
    private static final int ACCENT = 0xFFB0247E, TEAL = 0xFF13808A, GOLDINK = 0xFFB07A10;
    private static final int COVER = 0xFF2A1240;

    /**
     * A page draws itself with its sheet's top-left corner in virtual coordinates and the frame
     * time from ArcadeFrame.now().
     */
    private interface Page { void draw(GuiGraphicsExtractor graphics, int x, int y, long t); }
    /**
     * key is the translation suffix for the label, page is the index of the section's first page,
     * and page / 2 is the spread it opens.
     */
    private record Tab(String key, int page, int color) { }
    /**
     * A clickable rectangle in virtual coordinates; hit is half-open, so adjacent rectangles never
     * share an edge pixel.
     */
    private record Btn(int x, int y, int w, int h, Runnable action) {
        boolean hit(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }

    /**
     * Read by every page lambda and fixed for this screen's lifetime; fresh data needs a new
     * screen from withData.
     */
    private final StatsBookNetworking.BookPayload data;
    /**
     * Built once in the constructor; index 2*spread is the left sheet and 2*spread+1 the right.
     */
    private final List<Page> pages = new ArrayList<>();
    private final List<Tab> tabs = new ArrayList<>();
    /**
     * Cleared and refilled on every render, so only controls drawn in the last frame can be
     * clicked.
     */
    private final List<Btn> buttons = new ArrayList<>();
    /**
     * Zero-based spread index, kept within 0..spreads()-1 by go.
     */
    private int spread;
    /**
     * Factor from virtual layout units to screen pixels, set in init.
     */
    private float uiScale = 1f;
    /**
     * Virtual top-left corner of the book, chosen in init to centre it.
     */
    private int bx, by;
    /**
     * Mouse position in virtual units, written at the start of each render before the pages read
     * it for hover.
     */
    private int mouseVX, mouseVY;

    public StatsBookScreen(StatsBookNetworking.BookPayload data) {
        super(Component.translatable("item.minigamesarcade.stats_book"));
        this.data = data;
        buildPages();
    }

    /** A new screen showing the given data that keeps the reader on the current spread where possible. */
    public StatsBookScreen withData(StatsBookNetworking.BookPayload d) {
        // The new screen has already built its pages, so its spread count is known. Example:
        // spread 5 with only 4 spreads in the new data gives spread 3.
        StatsBookScreen s = new StatsBookScreen(d);
        s.spread = Math.min(spread, s.spreads() - 1);
        return s;
    }

    // ---------------------------------------------------------------- pages

    private static String tr(String key, Object... args) {
        // All labels share the minigamesarcade.stats. prefix and are resolved to plain strings at
        // draw time.
        return Component.translatable("minigamesarcade.stats." + key, args).getString();
    }

    /** Overview figure at index i, or 0 when the payload has no such entry. */
    private int ov(int i) { return i < data.overview().length ? data.overview()[i] : 0; }

    /**
     * Sections, in order: overview, scores, plushies, advancements. Each tab captures the page
     * count at the moment its section starts.
     */
    private void buildPages() {
        // Pages are shown two per spread; the scores and advancements sections are padded
        // to an even page count so the next section starts on a left-hand page.
        tabs.add(new Tab("tab.overview", 0, ACCENT));
        pages.add(this::overviewPage);
        pages.add(this::summaryPage);

        List<StatsBookNetworking.Row> rows = data.rows();
        tabs.add(new Tab("tab.scores", pages.size(), TEAL));
        // Ceiling division with a minimum of one page: 17 rows give (17+7)/8 = 3 pages, and 0 rows
        // still give one empty page.
        int scorePages = Math.max(1, (rows.size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
        for (int p = 0; p < scorePages; p++) {
            int from = p * ROWS_PER_PAGE;
            int to = Math.min(rows.size(), from + ROWS_PER_PAGE);
            int no = p + 1;
            // from, to and no are per-iteration locals so each lambda keeps its own slice; subList
            // is a view over the payload's list.
            pages.add((g, x, y, t) -> scoresPage(g, x, y, rows.subList(from, to), no, scorePages));
        }
        // Two pages precede the scores, so an odd score page count leaves the total odd. For
        // example, 3 score pages make 5 pages, and the notes page raises that to 6.
        if (pages.size() % 2 == 1) pages.add(this::scoreNotesPage);

        // The count is even here, so the plushie and photo pages always share one spread.
        tabs.add(new Tab("tab.plushies", pages.size(), 0xFFD0507A));
        pages.add(this::plushPage);
        pages.add(this::photosPage);

        List<StatsBookNetworking.Adv> advs = data.advancements();
        tabs.add(new Tab("tab.advancements", pages.size(), GOLDINK));
        int advPages = Math.max(1, (advs.size() + ADV_PER_PAGE - 1) / ADV_PER_PAGE);
        for (int p = 0; p < advPages; p++) {
            int from = p * ADV_PER_PAGE;
            int to = Math.min(advs.size(), from + ADV_PER_PAGE);
            // A fresh local per iteration, captured by the lambda.
            int no = p;
            pages.add((g, x, y, t) -> advPage(g, x, y, advs.subList(from, to), no == 0));
        }
        // Pads to an even total, so the last spread always has a right-hand page.
        if (pages.size() % 2 == 1) pages.add(this::endPage);
    }

    /**
     * Rounds up, so 9 pages would give 5 spreads; the padding above keeps the count even.
     */
    private int spreads() { return (pages.size() + 1) / 2; }

    // --------------------------------------------------------------- shared

    private void heading(GuiGraphicsExtractor graphics, int x, int y, String s, int color) {
        // The title shrinks below 1.15 only when it is wider than the page minus 12. The rule
        // under it reuses the colour's RGB at alpha 0x90.
        fitCentered(graphics, s, x + PAGE_W / 2f, y, 1.15f, color, PAGE_W - 12);
        graphics.fill(x + 18, y + 12, x + PAGE_W - 18, y + 13, ArcadeFrame.withAlpha(color & 0x00FFFFFF, 0x90));
    }

    // ----- overview -----

    private void overviewPage(GuiGraphicsExtractor graphics, int x, int y, long t) {
        heading(graphics, x, y + 6, tr("overview"), ACCENT);
        // Falls back to an empty name when no client player is present.
        String player = minecraft != null && minecraft.player != null ? minecraft.player.getPlainTextName() : "";
        fitCentered(graphics, tr("owner", player), x + PAGE_W / 2f, y + 22, 0.75f, INK_DIM, PAGE_W - 16);

        // Wallet panel: tokens and tickets, values shrink to fit.
        int ly = y + 36;
        // Panel 38 pixels tall with a one-pixel accent rule on top; tokens sit on the left half,
        // tickets from x+86.
        graphics.fill(x + 10, ly, x + PAGE_W - 10, ly + 38, PAPER_DARK);
        graphics.fill(x + 10, ly, x + PAGE_W - 10, ly + 1, ACCENT);
        ArcadeFrame.playIcon(graphics, x + 16, ly + 5, 12);
        fitLeft(graphics, tr("tokens"), x + 32, ly + 6, 0.75f, INK_DIM, 56);
        // ov returns 0 instead of failing when the payload's overview array is shorter than the
        // index.
        fitLeft(graphics, fmt(ov(StatsBookNetworking.O_TOKENS)), x + 32, ly + 15, 1f, INK, 46);
        ArcadeFrame.prizeIcon(graphics, x + 86, ly + 5, 12);
        fitLeft(graphics, tr("tickets"), x + 102, ly + 6, 0.75f, INK_DIM, 52);
        fitLeft(graphics, fmt(ov(StatsBookNetworking.O_TICKETS)), x + 102, ly + 15, 1f, INK, 46);
        fitCentered(graphics, tr("wallet"), x + PAGE_W / 2f, ly + 28, 0.6f, INK_DIM, PAGE_W - 24);

        // The seven figures below follow the panel at 12-pixel spacing.
        ly += 46;
        String[][] lines = {
                {tr("lifetime_tickets"), fmt(ov(StatsBookNetworking.O_LIFETIME_TICKETS))},
                {tr("games_played"), fmt(ov(StatsBookNetworking.O_GAMES))},
                {tr("tokens_spent"), fmt(ov(StatsBookNetworking.O_TOKENS_SPENT))},
                {tr("jackpots"), fmt(ov(StatsBookNetworking.O_JACKPOTS))},
                {tr("prizes"), fmt(ov(StatsBookNetworking.O_PRIZES))},
                {tr("claw"), fmt(ov(StatsBookNetworking.O_CLAW))},
                {tr("duels"), fmt(ov(StatsBookNetworking.O_DUELS))}
        };
        for (String[] l : lines) {
            statLine(graphics, x, ly, l[0], l[1], INK);
            ly += 12;
        }
    }

    /**
     * Draws a label on the left and its value right-aligned, with dots between.
     */
    private void statLine(GuiGraphicsExtractor graphics, int x, int y, String label, String value, int color) {
        fitLeft(graphics, label, x + 12, y, 0.8f, INK_DIM, PAGE_W - 70);
        // Estimates the value's drawn width at 0.9 scale, capped at 56, so it ends 12 pixels from
        // the right edge.
        float vw = Math.min(56f, font.width(value) * 0.9f);
        fitLeft(graphics, value, x + PAGE_W - 12 - vw, y, 0.9f, color, 56);
        // Dot leaders between label and figure.
        for (int dx = x + 14 + (int) Math.min(PAGE_W - 70f, font.width(label) * 0.8f); dx < x + PAGE_W - 16 - vw; dx += 3) {
            graphics.fill(dx, y + 6, dx + 1, y + 7, 0x40000000);
        }
    }

    // ----- daily streak and summary -----

    private void summaryPage(GuiGraphicsExtractor graphics, int x, int y, long t) {
        heading(graphics, x, y + 6, tr("daily"), TEAL);
        // Any nonzero O_DAILY_DONE counts as done.
        int streak = ov(StatsBookNetworking.O_STREAK);
        boolean done = ov(StatsBookNetworking.O_DAILY_DONE) != 0;
        // Streak seal: a ring with the streak count inside.
        int cx = x + PAGE_W / 2;
        // An outer disc of radius 18 under a paper disc of radius 14 leaves a 4-pixel ring, orange
        // when the streak is positive.
        ArcadeFrame.disc(graphics, cx, y + 48, 18, streak > 0 ? 0xFFFF9F43 : 0xFFBDB2A0);
        ArcadeFrame.disc(graphics, cx, y + 48, 14, PAPER);
        fitCentered(graphics, String.valueOf(streak), cx, y + 43, 1.4f, streak > 0 ? 0xFFE0661A : INK_DIM, 26);
        // Uses the singular label only for exactly one day.
        fitCentered(graphics, streak == 1 ? tr("streak_day") : tr("streak_days"), cx, y + 70, 0.8f, INK, PAGE_W - 16);
        fitCentered(graphics, done ? tr("daily_done") : tr("daily_todo"), cx, y + 82, 0.7f,
                done ? TEAL : ACCENT, PAGE_W - 16);

        int ly = y + 100;
        // Counts set bits of the 64-bit mask, so at most 64 plushies can be counted.
        int plush = Long.bitCount(data.plushMask());
        int advDone = 0;
        for (StatsBookNetworking.Adv a : data.advancements()) advDone += a.done() ? 1 : 0;
        int ranked = 0, firsts = 0;
        for (StatsBookNetworking.Row r : data.rows()) {
            // A negative rank is unranked, and rank 0 is first place.
            ranked += r.rank() >= 0 ? 1 : 0;
            firsts += r.rank() == 0 ? 1 : 0;
        }
        statLine(graphics, x, ly, tr("sum_plush"), plush + "/" + ModBlocks.PLUSHIES.size(), INK);
        statLine(graphics, x, ly + 12, tr("sum_adv"), advDone + "/" + data.advancements().size(), INK);
        statLine(graphics, x, ly + 24, tr("sum_ranked"), String.valueOf(ranked), INK);
        // The firsts figure turns gold once any game is ranked first.
        statLine(graphics, x, ly + 36, tr("sum_firsts"), String.valueOf(firsts), firsts > 0 ? GOLDINK : INK);
        statLine(graphics, x, ly + 48, tr("photos"), fmt(ov(StatsBookNetworking.O_PHOTOS)), INK);
        fitCentered(graphics, tr("hint"), x + PAGE_W / 2f, y + PAGE_H - 14, 0.6f, INK_DIM, PAGE_W - 12);
    }

    // ----- scoreboard -----

    private void scoresPage(GuiGraphicsExtractor graphics, int x, int y, List<StatsBookNetworking.Row> rows,
                            int no, int of) {
        // Shows "page n of m" only when scores span more than one page.
        heading(graphics, x, y + 6, of > 1 ? tr("scores_n", no, of) : tr("scores"), TEAL);
        // Column heads.
        fitLeft(graphics, tr("col_game"), x + 10, y + 22, 0.6f, INK_DIM, 60);
        fitLeft(graphics, tr("col_best"), x + 92, y + 22, 0.6f, INK_DIM, 40);
        fitLeft(graphics, tr("col_rank"), x + 134, y + 22, 0.6f, INK_DIM, 24);
        int ly = y + 31;
        int i = 0;
        for (StatsBookNetworking.Row r : rows) {
            // Post-increment tints rows 0, 2, 4 and so on for zebra striping.
            if (i++ % 2 == 0) graphics.fill(x + 6, ly - 2, x + PAGE_W - 6, ly + 17, 0x18000000);
            // A best score of zero or less counts as not played.
            boolean played = r.best() > 0;
            String title = Component.translatable(r.titleKey()).getString();
            fitLeft(graphics, title, x + 10, ly, 0.72f, played ? INK : INK_DIM, 80);
            fitLeft(graphics, played ? bestText(r) : "-", x + 92, ly, 0.8f, played ? INK : INK_DIM, 40);
            // Ranks are zero-based in the payload: rank 0 prints "#1".
            String rank = r.rank() < 0 ? "-" : "#" + (r.rank() + 1);
            // Gold, silver and bronze tints for ranks 0, 1 and 2, plain ink for lower ranks, dim
            // when unranked.
            int rc = r.rank() == 0 ? GOLDINK : r.rank() == 1 ? 0xFF808890 : r.rank() == 2 ? 0xFFA0603A : r.rank() > 0 ? INK : INK_DIM;
            fitLeft(graphics, rank, x + 134, ly, 0.85f, rc, 24);
            // Per-game extra as an indented second line.
            String extra = extraText(r);
            // The second line shows the game-specific extra if any, otherwise a not-played note; a
            // played game with no extra leaves it blank.
            if (!extra.isEmpty()) {
                fitLeft(graphics, extra, x + 14, ly + 9, 0.58f, ACCENT, PAGE_W - 24);
            } else if (!played) {
                fitLeft(graphics, tr("not_played"), x + 14, ly + 9, 0.58f, INK_DIM, PAGE_W - 24);
            }
            ly += 19;
        }
    }

    private String bestText(StatsBookNetworking.Row r) {
        return switch (r.kind()) {
            // Lap-time rows format the best score as a race time instead of a grouped number.
            case StatsBookNetworking.K_LAP -> ArcadeEconomy.formatRaceScore(r.best());
            case StatsBookNetworking.K_WINS -> tr("wins", r.best());
            default -> fmt(r.best());
        };
    }

    /** The per-minigame line shown under each score row; empty when there is none. */
    private String extraText(StatsBookNetworking.Row r) {
        return switch (r.kind()) {
            // The best-lap note appears only once a time exists.
            case StatsBookNetworking.K_LAP -> r.best() > 0 ? tr("best_lap") : "";
            case StatsBookNetworking.K_GARDEN -> tr("garden_extra",
                    Math.max(1, r.extra1()), GardenSim.LEVEL_COUNT, Math.max(0, r.extra2()));
            // Blank only when all three dance grades are negative; otherwise unplayed slots print
            // "-".
            case StatsBookNetworking.K_DANCE -> r.extra1() < 0 && r.extra2() < 0 && r.extra3() < 0 ? ""
                    : tr("dance_extra", grade(r.extra1()), grade(r.extra2()), grade(r.extra3()));
            case StatsBookNetworking.K_BOWLING -> r.extra1() > 0 ? tr("bowling_extra", r.extra1()) : "";
            default -> "";
        };
    }

    /** Label of a DDR grade index, clamped to the last grade; "-" when unplayed. */
    private static String grade(int value) {
        // Values past the table reuse the last grade: value 7 with five grades gives index 4.
        return value < 0 ? "-" : ArcadeEconomy.DDR_GRADES[Math.min(value, ArcadeEconomy.DDR_GRADES.length - 1)];
    }

    private void scoreNotesPage(GuiGraphicsExtractor graphics, int x, int y, long t) {
        heading(graphics, x, y + 6, tr("notes"), TEAL);
        int ly = y + 26;
        for (String k : new String[]{"note1", "note2", "note3"}) {
            // wrapped returns the y below its last line; 6 more pixels separate the notes.
            ly = wrapped(graphics, tr(k), x + 12, ly, PAGE_W - 24, 0.7f, INK) + 6;
        }
    }

    // ----- plushie gallery -----

    private void plushPage(GuiGraphicsExtractor graphics, int x, int y, long t) {
        List<Block> plushies = ModBlocks.PLUSHIES;
        int have = Long.bitCount(data.plushMask());
        heading(graphics, x, y + 6, tr("plushies"), 0xFFD0507A);
        fitCentered(graphics, tr("plush_count", have, plushies.size()), x + PAGE_W / 2f, y + 22, 0.75f,
                INK_DIM, PAGE_W - 16);
        // Six-column grid of cells; missing plushies show their item behind a pale veil.
        int cols = 6, cell = 25;
        // Centres the grid: 6 cells of 25 pixels are 150 wide, leaving (162-150)/2 = 6 on each
        // side.
        int gx = x + (PAGE_W - cols * cell) / 2;
        int gy = y + 34;
        int hovered = -1;
        for (int i = 0; i < plushies.size(); i++) {
            // Row-major layout: index 7 lands in column 1 of row 1.
            int cx = gx + (i % cols) * cell, cy = gy + (i / cols) * cell;
            // Java masks long shift counts to six bits, so the i < 64 check keeps plushies past 63
            // from testing a wrapped bit.
            boolean got = i < 64 && (data.plushMask() & (1L << i)) != 0;
            // Cell background with a darker bottom edge.
            graphics.fill(cx + 1, cy + 1, cx + cell - 1, cy + cell - 1, got ? 0xFFFFF6E6 : 0xFFD9C9A8);
            graphics.fill(cx + 1, cy + cell - 2, cx + cell - 1, cy + cell - 1, got ? 0xFFE8B4C8 : 0xFFBFAE8C);
            ItemStack stack = new ItemStack(plushies.get(i));
            ArcadeFrame.itemIcon(graphics, stack, cx + 3, cy + 2, 19);
            if (!got) {
                // A translucent paper-coloured layer over the icon marks the plushie as missing.
                graphics.fill(cx + 1, cy + 1, cx + cell - 1, cy + cell - 1, 0xC8D9C9A8); // veil
                fitCentered(graphics, "?", cx + cell / 2f, cy + 9, 1f, 0xFF9C8A6A, 20);
            }
            // Hover uses the virtual mouse set earlier in this frame; the hovered cell gets accent
            // bars on its top and bottom edges.
            if (mouseVX >= cx && mouseVX < cx + cell && mouseVY >= cy && mouseVY < cy + cell) {
                hovered = i;
                graphics.fill(cx, cy, cx + cell, cy + 1, ACCENT);
                graphics.fill(cx, cy + cell - 1, cx + cell, cy + cell, ACCENT);
            }
        }
        String label;
        if (hovered >= 0) {
            boolean got = (data.plushMask() & (1L << hovered)) != 0;
            label = got ? new ItemStack(plushies.get(hovered)).getHoverName().getString()
                    : tr("plush_missing");
        } else {
            // With nothing hovered, the footer shows either the all-collected message or a hint.
            label = have >= plushies.size() ? tr("plush_all") : tr("plush_hint");
        }
        fitCentered(graphics, label, x + PAGE_W / 2f, y + PAGE_H - 14, 0.7f,
                hovered >= 0 ? INK : INK_DIM, PAGE_W - 12);
    }

    // ----- photo album -----

    private void photosPage(GuiGraphicsExtractor graphics, int x, int y, long t) {
        heading(graphics, x, y + 6, tr("photos_gamba"), ACCENT);
        int photos = ov(StatsBookNetworking.O_PHOTOS);
        int px = x + PAGE_W / 2 - 22, py = y + 26;
        // A stack of three offset photos.
        for (int k = 2; k >= 0; k--) {
            int off = k * 4;
            graphics.fill(px - 4 + off, py + k * 2, px - 4 + off + 40, py + k * 2 + 44, 0xFFFFFFFF);
            graphics.fill(px - 4 + off + 3, py + k * 2 + 3, px - 4 + off + 37, py + k * 2 + 33,
                    k == 0 ? 0xFF7FC8F0 : 0xFFB0B8C8);
        }
        // Ground strip and sun on the top photo.
        graphics.fill(px - 4 + 3, py + 22, px - 4 + 37, py + 33, 0xFF6BBE5A);
        ArcadeFrame.disc(graphics, px + 24, py + 12, 4, 0xFFFFE070);

        fitCentered(graphics, tr("photos_taken", photos), x + PAGE_W / 2f, y + 80, 0.85f, INK, PAGE_W - 16);

        // The gamba section: a case drawing with its count, or a hint when not found yet.
        int ly = y + 104;
        graphics.fill(x + 10, ly - 6, x + PAGE_W - 10, ly - 5, 0x30000000);
        fitCentered(graphics, tr("gamba"), x + PAGE_W / 2f, ly, 0.95f, GOLDINK, PAGE_W - 16);
        // The case drawing and count appear only when O_GAMBA_ACTIVE is nonzero.
        if (ov(StatsBookNetworking.O_GAMBA_ACTIVE) != 0) {
            int cases = ov(StatsBookNetworking.O_GAMBA_CASES);
            int cx = x + PAGE_W / 2 - 10;
            graphics.fill(cx, ly + 14, cx + 20, ly + 32, 0xFF8A5A2B); // case body
            graphics.fill(cx, ly + 20, cx + 20, ly + 22, 0xFFD4A050);  // belt
            graphics.fill(cx + 8, ly + 14, cx + 12, ly + 32, 0xFFD4A050);
            fitCentered(graphics, tr("gamba_cases", cases), x + PAGE_W / 2f, ly + 38, 0.85f,
                    INK, PAGE_W - 16);
        } else {
            wrapped(graphics, tr("gamba_missing"), x + 14, ly + 16, PAGE_W - 28, 0.7f, INK_DIM);
        }
    }

    // ----- advancements -----

    private void advPage(GuiGraphicsExtractor graphics, int x, int y, List<StatsBookNetworking.Adv> list, boolean first) {
        List<StatsBookNetworking.Adv> all = data.advancements();
        int done = 0;
        // Counts across all advancements rather than this page's slice, so the ribbon is the same
        // on every advancement page.
        for (StatsBookNetworking.Adv a : all) done += a.done() ? 1 : 0;
        heading(graphics, x, y + 6, tr("advancements"), GOLDINK);

        // Completion record as a progress ribbon.
        int bw = PAGE_W - 30, bx0 = x + 15, byy = y + 22;
        graphics.fill(bx0, byy, bx0 + bw, byy + 6, 0xFFD9C9A8);
        // Integer fill width; the empty check avoids division by zero. Example: bw 132 with 5 of
        // 12 done gives 132*5/12 = 55.
        int fillW = all.isEmpty() ? 0 : bw * done / all.size();
        graphics.fill(bx0, byy, bx0 + fillW, byy + 6, GOLDINK);
        fitCentered(graphics, done + "/" + all.size(), x + PAGE_W / 2f, byy - 0.5f, 0.6f, INK, 60);

        int ly = y + 34;
        int rowH = 11;
        int hovered = -1;
        for (int i = 0; i < list.size(); i++) {
            StatsBookNetworking.Adv a = list.get(i);
            // Frame 2 is purple, frame 1 teal, and any other value dim.
            int frameColor = a.frame() == 2 ? 0xFF8E3FD0 : a.frame() == 1 ? TEAL : INK_DIM;
            graphics.fill(x + 10, ly, x + 18, ly + 8, frameColor); // small frame seal
            graphics.fill(x + 11, ly + 1, x + 17, ly + 7, a.done() ? 0xFF5CC46A : PAPER);
            if (a.done()) {
                // A tiny check drawn as two fills — no font required.
                graphics.fill(x + 12, ly + 4, x + 14, ly + 6, 0xFFFFFFFF);
                graphics.fill(x + 14, ly + 2, x + 16, ly + 5, 0xFFFFFFFF);
            }
            // Hidden advancements stay masked until done, both as the title here and as the
            // description below.
            String title = a.hidden() && !a.done() ? "???" : a.title().getString();
            fitLeft(graphics, title, x + 22, ly, 0.75f, a.done() ? INK : INK_DIM, PAGE_W - 32);
            // The hover band spans the row's full width and one pixel above it.
            if (mouseVX >= x + 8 && mouseVX < x + PAGE_W - 8 && mouseVY >= ly - 1 && mouseVY < ly + 10) {
                hovered = i;
            }
            ly += rowH;
        }
        // Hover description in the strip below the list.
        if (hovered >= 0) {
            // hovered indexes this page's slice, not the full list.
            StatsBookNetworking.Adv a = list.get(hovered);
            String desc = a.hidden() && !a.done() ? tr("adv_secret") : a.description().getString();
            graphics.fill(x + 6, y + PAGE_H - 26, x + PAGE_W - 6, y + PAGE_H - 4, 0xF0FFF8E8);
            wrapped(graphics, desc, x + 10, y + PAGE_H - 23, PAGE_W - 20, 0.6f, INK);
        }
    }

    // ----- fin -----

    private void endPage(GuiGraphicsExtractor graphics, int x, int y, long t) {
        // Both lines are centred around the page's vertical middle.
        fitCentered(graphics, tr("the_end"), x + PAGE_W / 2f, y + PAGE_H / 2 - 10, 1f, INK_DIM, PAGE_W - 16);
        fitCentered(graphics, tr("keep_playing"), x + PAGE_W / 2f, y + PAGE_H / 2 + 4, 0.7f, ACCENT, PAGE_W - 16);
    }

    // ----------------------------------------------------------- navigation

    @Override
    protected void init() {
        // Fits the 360x224 book plus 6 pixels on each side, never enlarging above 1. Example:
        // width 300 gives (300-12)/360 = 0.8.
        uiScale = Math.min(1f, Math.min((width - 12f) / BW, (height - 12f) / BH));
        // The scale never drops below 0.25, even in very small windows.
        uiScale = Math.max(0.25f, uiScale);
        // Window size in virtual units; the book is centred within it.
        int vw = Math.round(width / uiScale);
        int vh = Math.round(height / uiScale);
        bx = (vw - BW) / 2;
        by = (vh - BH) / 2;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fillGradient(0, 0, width, height, 0xA0100018, 0xD0050010);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Draws in virtual units: the pose is scaled once here and restored at the end of the
        // method.
        long time = ArcadeFrame.now();
        // Stale buttons are dropped before this frame registers the tabs and arrows again.
        buttons.clear();
        graphics.pose().pushMatrix();
        graphics.pose().scale(uiScale, uiScale);
        // Converted before any page draws, since page hover tests compare against these values.
        mouseVX = (int) Math.floor(mouseX / uiScale);
        mouseVY = (int) Math.floor(mouseY / uiScale);
        int x0 = bx, y0 = by;

        // Cover peeking at the edges.
        graphics.fill(x0, y0 + 10, x0 + BW, y0 + BH, COVER);
        graphics.fill(x0, y0 + 10, x0 + BW, y0 + 11, 0xFFFF3EC8);
        graphics.fill(x0, y0 + BH - 1, x0 + BW, y0 + BH, 0xFFFF3EC8);
        graphics.fill(x0, y0 + 10, x0 + 1, y0 + BH, 0xFF3EF0FF);
        graphics.fill(x0 + BW - 1, y0 + 10, x0 + BW, y0 + BH, 0xFF3EF0FF);

        // Section tabs protruding above the page top: the active tab is taller and opaque.
        int tx = x0 + 14;
        for (Tab tab : tabs) {
            String label = tr(tab.key());
            // Tab width is the label at 0.7 scale plus 12 padding, at most 80.
            int tw = Math.min(80, (int) (font.width(label) * 0.7f) + 12);
            // Active while the spread lies in the tab's section. Example: scores starting at page
            // 2 with plushies at page 6 make the scores tab active for spreads 1 and 2.
            boolean active = spread == tab.page() / 2
                    || (tab.page() / 2 <= spread && nextTabSpread(tab) > spread);
            int th = active ? 14 : 11;
            // Every tab's bottom edge is fixed at y0+12, so the taller active tab extends higher.
            graphics.fill(tx, y0 + 14 - th, tx + tw, y0 + 12,
                    active ? tab.color() : ArcadeFrame.withAlpha(tab.color() & 0x00FFFFFF, 0xB0));
            fitCentered(graphics, label, tx + tw / 2f, y0 + 14 - th + 3, 0.7f, 0xFFFFFFFF, tw - 4);
            int page = tab.page();
            // The page index is copied so the click jumps to the spread that opens this section.
            buttons.add(new Btn(tx, y0, tw, 13, () -> go(page / 2)));
            tx += tw + 3;
        }

        // Two page sheets over a dark backing, with a gutter between them.
        int px = x0 + MARGIN + 8, py = y0 + 18;
        // The right sheet is mirrored from the book's right edge with the same margin as the left.
        int pxr = x0 + BW - MARGIN - 8 - PAGE_W;
        graphics.fill(px - 2, py - 2, pxr + PAGE_W + 2, py + PAGE_H + 2, 0xFF1A0A28);
        graphics.fill(px, py, px + PAGE_W, py + PAGE_H, PAPER);
        graphics.fill(pxr, py, pxr + PAGE_W, py + PAGE_H, PAPER);
        // Shadow bands toward the shared spine.
        for (int k = 0; k < 6; k++) {
            // Alpha falls from 0x30 to 0x12 over six one-pixel bands, darkest next to the spine on
            // each sheet.
            int a = 0x30 - k * 6;
            graphics.fill(px + PAGE_W - 6 + k, py, px + PAGE_W - 5 + k, py + PAGE_H, a << 24);
            graphics.fill(pxr + 5 - k, py, pxr + 6 - k, py + PAGE_H, a << 24);
        }
        graphics.fill(px + PAGE_W, py, pxr, py + PAGE_H, 0xFF3A2050); // binding gutter
        int left = spread * 2;
        // Bounds checks skip a page that does not exist; the padding normally keeps both present.
        if (left < pages.size()) pages.get(left).draw(graphics, px, py, time);
        if (left + 1 < pages.size()) pages.get(left + 1).draw(graphics, pxr, py, time);
        // Page numbers are one-based: spread 0 shows 1 and 2.
        fitCentered(graphics, String.valueOf(left + 1), px + PAGE_W / 2f, py + PAGE_H - 7, 0.55f, INK_DIM, 20);
        fitCentered(graphics, String.valueOf(left + 2), pxr + PAGE_W / 2f, py + PAGE_H - 7, 0.55f, INK_DIM, 20);

        // Spread navigation.
        int by0 = y0 + BH - 10;
        // Each arrow is drawn and registered only when a move in its direction is possible.
        if (spread > 0) {
            arrow(graphics, x0 + 4, by0 - 2, "<", () -> go(spread - 1));
        }
        if (spread < spreads() - 1) {
            arrow(graphics, x0 + BW - 16, by0 - 2, ">", () -> go(spread + 1));
        }
        fitCentered(graphics, tr("close_hint"), x0 + BW / 2f, by0 + 1, 0.55f, 0xFFB8A8D0, BW - 160);
        graphics.pose().popMatrix();
    }

    /** Spread where the next tab's section begins, or the spread count for the last tab. */
    private int nextTabSpread(Tab tab) {
        int idx = tabs.indexOf(tab);
        // The last section runs to the end of the book, so its bound is the spread count.
        return idx + 1 < tabs.size() ? tabs.get(idx + 1).page() / 2 : spreads();
    }

    private void arrow(GuiGraphicsExtractor graphics, int x, int y, String s, Runnable action) {
        // Registered during drawing, after the tabs, so a click reaches it in the same frame's
        // list.
        Btn b = new Btn(x, y, 12, 10, action);
        buttons.add(b);
        boolean hover = b.hit(mouseVX, mouseVY);
        graphics.fill(x, y, x + 12, y + 10, hover ? 0xFFFF3EC8 : 0xFF5A3A78);
        fitCentered(graphics, s, x + 6, y + 1, 1f, 0xFFFFFFFF, 10);
    }

    private void go(int s) {
        // Clamps to the valid range; the page-turn sound plays only when the spread actually
        // changes, so clicks at either end are silent.
        int ns = Math.max(0, Math.min(spreads() - 1, s));
        if (ns != spread) {
            spread = ns;
            if (minecraft != null) minecraft.getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1f, 0.9f));
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // These key codes step back a spread and those on the next line step forward; either way
        // the key is consumed.
        if (key == 263 || key == 65 || key == 266) { go(spread - 1); return true; }
        if (key == 262 || key == 68 || key == 267) { go(spread + 1); return true; }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Click positions are divided by the same scale as in rendering, so they match the button
        // rectangles.
        double vx = event.x() / uiScale, vy = event.y() / uiScale;
        if (event.button() == 0) {
            // Only the left button is handled; buttons are tried in registration order and the
            // first hit wins.
            for (Btn b : List.copyOf(buttons)) {
                if (b.hit(vx, vy)) {
                    b.action().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (sy != 0) {
            // Scrolling down (negative sy) turns forward, and scrolling up turns back.
            go(spread + (sy < 0 ? 1 : -1));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the book is open.
        return false;
    }

    // ---------------------------------------------------------------- utils

    private static String fmt(int v) {
        // Groups thousands with the default locale's separator, e.g. 1234567 as "1,234,567" in
        // English.
        return String.format("%,d", v);
    }

    private void fitCentered(GuiGraphicsExtractor graphics, String s, float cx, float y, float scale, int color, float maxW) {
        // A minimum width of 1 keeps an empty string from dividing by zero below.
        int w = Math.max(1, font.width(s));
        // Shrinks only when too wide: a 200-pixel string with maxW 100 at scale 0.8 is drawn at
        // 0.5.
        float sc = Math.min(scale, maxW / w);
        graphics.pose().pushMatrix();
        // Shifts shrunk text down by (scale - sc) * 3.5 to keep it near the line's middle; 0.8
        // shrunk to 0.5 moves it 1.05 pixels.
        graphics.pose().translate(cx, y + (scale - sc) * 3.5f);
        graphics.pose().scale(sc, sc);
        // The offset is in unscaled font units, so it centres the text on cx after scaling.
        graphics.text(font, s, -w / 2, 0, color, false);
        graphics.pose().popMatrix();
    }

    private void fitLeft(GuiGraphicsExtractor graphics, String s, float x, float y, float scale, int color, float maxW) {
        int w = Math.max(1, font.width(s));
        float sc = Math.min(scale, maxW / w);
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y + (scale - sc) * 3.5f);
        graphics.pose().scale(sc, sc);
        graphics.text(font, s, 0, 0, color, false);
        graphics.pose().popMatrix();
    }

    /** Word-wrapped left-aligned text; returns the y below the last line. */
    private int wrapped(GuiGraphicsExtractor graphics, String s, int x, int y, int maxW, float scale, int color) {
        // Line width in unscaled font units: maxW 138 at scale 0.7 allows 197.
        int lineW = (int) (maxW / scale);
        StringBuilder line = new StringBuilder();
        int ly = y;
        // Splits on single spaces only; a word wider than the line sits alone and fitLeft shrinks
        // it.
        for (String word : s.split(" ")) {
            String test = line.isEmpty() ? word : line + " " + word;
            // The non-empty check keeps an oversized first word from producing an empty line.
            if (font.width(test) > lineW && !line.isEmpty()) {
                fitLeft(graphics, line.toString(), x, ly, scale, color, maxW);
                // Line height is 10 units scaled and rounded up: 0.7 gives 7 pixels.
                ly += (int) Math.ceil(10 * scale);
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(test);
            }
        }
        // Flushes the words still pending after the loop; an empty input draws nothing and returns
        // y unchanged.
        if (!line.isEmpty()) {
            fitLeft(graphics, line.toString(), x, ly, scale, color, maxW);
            ly += (int) Math.ceil(10 * scale);
        }
        return ly;
    }
}
