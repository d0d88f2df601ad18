/*
 * Builds and shows an in-game guide with a paged chapter list on the left and the selected
 * chapter's page on the right. chapters() builds a single immutable static list on first use,
 * pairing each chapter's translation keys with constants read from the economy classes. rebuild()
 * recreates the list buttons and page arrows whenever the page or the selection changes.
 * extractRenderState() redraws the frame and the open page every frame, stacking three sections
 * through section(). The static remembered index carries the selection from one screen instance to
 * the next, and the starting page is derived from it.
 */
package com.example.client;

import com.example.ModBlocks;
import com.example.ModDecor;
import com.example.ModItems;
import com.example.ModLaserTag;
import com.example.arcade.ArcadeEconomy;
import com.example.hamster.HamsterRace;
import com.example.hamster.ModHamsters;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * The Arcade Guide: a two-pane almanac for the mod. A list of chapters down
 * the left, the chosen one opened on the right.
 *
 * <p>Each page has a HOW TO PLAY, a PRIZE section and a TIP section, filled in
 * from translation keys with the chapter's arguments.</p>
 */
public class GuideScreen extends Screen {

    /**
     * W and H are the whole panel in GUI pixels; left() centres it horizontally and top() centres
     * it vertically with a floor of 4.
     */
    private static final int W       = 330;
    private static final int H       = 204;
    /**
     * The left pane is LIST_W wide, its buttons are LIST_W - 8 wide, and the right pane starts at
     * LIST_W + 2.
     */
    private static final int LIST_W  = 108;
    /**
     * Ten rows of 15 px starting at top + 24 end at top + 174, which stays clear of the arrow row
     * at top + H - 20 = 184.
     */
    private static final int ROW_H   = 15;
    private static final int ROWS    = 10;
    /**
     * Body text is drawn at this scale, so its wrap width is divided by it. The 202 px page width
     * becomes (int) (202 / 0.75) = 269 unscaled pixels.
     */
    private static final float TEXT_SCALE = 0.75F;

    /** One chapter. {@code play}/{@code prize}/{@code tip} are the translation
     *  args for the matching section of the page. */
    private record Chapter(String id, String titleKey, Supplier<ItemStack> icon,
                           Object[] play, Object[] prize, Object[] tip) {}

    /**
     * Shared empty argument array for sections whose translation has no placeholders; the key is
     * still looked up.
     */
    private static final Object[] NONE = new Object[0];

    /**
     * Stays null until the first chapters() call. Being static, it is built once and shared by
     * every GuideScreen.
     */
    private static List<Chapter> chapters;
    /** Remembered across opens so the book falls open at your last chapter. */
    private static int remembered = 0;

    /**
     * The icon is wrapped in a supplier, so each get() creates a fresh ItemStack. The render pass
     * calls it once per frame.
     */
    private static Chapter chapter(String id, String titleKey, ItemLike icon,
                                   Object[] play, Object[] prize, Object[] tip) {
        return new Chapter(id, titleKey, () -> new ItemStack(icon), play, prize, tip);
    }

    /** Vararg helper for building translation args. */
    private static Object[] args(Object... values) {
        // Returns the varargs array itself, so the call site's values become the translation
        // arguments in order.
        return values;
    }

    /** Spreads a tiers ladder into a flat {score, tickets, score, tickets, …}
     *  arg list for a {@code .prize} line. */
    private static Object[] tiers(List<ArcadeEconomy.Tier> tiers) {
        // Two output slots per tier. For tiers (10, 1) and (20, 3) the result is {10, 1, 20, 3}.
        // An empty list gives an empty array.
        Object[] out = new Object[tiers.size() * 2];
        for (int i = 0; i < tiers.size(); i++) {
            out[i * 2]     = tiers.get(i).minScore();
            out[i * 2 + 1] = tiers.get(i).tickets();
        }
        return out;
    }

    private static List<Chapter> chapters() {
        // Later calls return the cached list, so the chapter set is read only once per game
        // session.
        if (chapters != null) return chapters;
        List<Chapter> c = new ArrayList<>();
        // Slot chapter prize arguments take indices 8 down to 1 of this array, so the
        // translation's first placeholder gets index 8; index 0 is not passed.
        final int[] pays = ArcadeEconomy.SLOT_PAYS;
        c.add(chapter("basics", "minigamesarcade.guide.basics.title",
                ModItems.ARCADE_TOKEN, args(ArcadeEconomy.TOKENS_PER_EMERALD), NONE,
                args(ArcadeEconomy.JACKPOT_PER_TOKEN, ArcadeEconomy.JACKPOT_ODDS)));
        c.add(chapter("arcade_cabinet", "block.minigamesarcade.arcade_cabinet",
                ModBlocks.ARCADE_CABINET, NONE,
                args(1, ArcadeEconomy.TIER1_TICKETS, ArcadeEconomy.TIER2_TICKETS,
                        ArcadeEconomy.TIER3_TICKETS, ArcadeEconomy.TIER4_TICKETS), args(1)));
        c.add(chapter("golden_arcade_cabinet", "block.minigamesarcade.golden_arcade_cabinet",
                ModBlocks.GOLDEN_CABINET, NONE, args(ArcadeEconomy.GOLDEN_MULTIPLIER), NONE));
        // prepend places the cost as argument 0, with score/ticket pairs after it, e.g. {cost,
        // score1, tickets1, score2, tickets2}.
        c.add(chapter("block_slayer", "block.minigamesarcade.block_slayer_cabinet",
                ModBlocks.BLOCK_SLAYER_CABINET, NONE,
                prepend(ArcadeEconomy.BLOCK_SLAYER_COST, tiers(ArcadeEconomy.BLOCK_SLAYER_TIERS)), NONE));
        c.add(chapter("bear_snip", "block.minigamesarcade.bear_snip_machine",
                ModBlocks.BEAR_SNIP_MACHINE, NONE, args(ArcadeEconomy.BEAR_SNIP_COST), NONE));
        c.add(chapter("beeline", "block.minigamesarcade.beeline_cabinet",
                ModBlocks.BEELINE_CABINET, NONE,
                prepend(ArcadeEconomy.BEELINE_COST, tiers(ArcadeEconomy.BEELINE_TIERS)), NONE));
        c.add(chapter("claw_machine", "block.minigamesarcade.claw_machine",
                ModBlocks.CLAW_MACHINE, NONE, args(ArcadeEconomy.CLAW_COST, ArcadeEconomy.CLAW_STOCK_MAX), NONE));
        // Only the first and last tier ticket values are passed, giving the translation the two
        // ends of the ladder.
        c.add(chapter("skee_ball", "block.minigamesarcade.skee_ball",
                ModBlocks.SKEE_BALL, args(ArcadeEconomy.SKEE_BALLS),
                args(ArcadeEconomy.SKEE_COST, ArcadeEconomy.SKEE_TIERS.get(0).tickets(),
                        ArcadeEconomy.SKEE_TIERS.get(ArcadeEconomy.SKEE_TIERS.size() - 1).tickets()), NONE));
        c.add(chapter("hoop_shot", "block.minigamesarcade.hoop_shot",
                ModBlocks.HOOP_SHOT, args(30), args(ArcadeEconomy.HOOP_COST), NONE));
        c.add(chapter("bowling_alley", "block.minigamesarcade.bowling_alley",
                ModBlocks.BOWLING_ALLEY, NONE,
                args(ArcadeEconomy.BOWL_COST), NONE));
        c.add(chapter("dance_dash", "block.minigamesarcade.dance_dash",
                ModBlocks.DANCE_DASH, NONE, args(ArcadeEconomy.DDR_COST), NONE));
        c.add(chapter("air_hockey", "block.minigamesarcade.air_hockey_table",
                ModBlocks.AIR_HOCKEY, args(ArcadeEconomy.AIRHOCKEY_WIN_SCORE),
                args(ArcadeEconomy.AIRHOCKEY_COST, ArcadeEconomy.AIRHOCKEY_WIN_TICKETS[0], ArcadeEconomy.AIRHOCKEY_WIN_TICKETS[1],
                        ArcadeEconomy.AIRHOCKEY_WIN_TICKETS[2], ArcadeEconomy.AIRHOCKEY_PVP_WIN_TICKETS,
                        ArcadeEconomy.AIRHOCKEY_SHUTOUT_BONUS), NONE));
        c.add(chapter("silverfish_smash", "block.minigamesarcade.silverfish_smash",
                ModBlocks.WHACK_MACHINE, args(30),
                args(ArcadeEconomy.WHACK_SMASH_COST), NONE));
        c.add(chapter("pig_rush", "block.minigamesarcade.pig_rush",
                ModBlocks.RACE_CABINET, NONE,
                args(ArcadeEconomy.RACE_COST, ArcadeEconomy.RACE_PLACE_TICKETS[0],
                        ArcadeEconomy.RACE_PLACE_TICKETS[1], ArcadeEconomy.RACE_PLACE_TICKETS[2]), NONE));
        c.add(chapter("laser_tag", "block.minigamesarcade.laser_tag_console",
                ModLaserTag.CONSOLE, NONE,
                args(ArcadeEconomy.LASERTAG_COST, ArcadeEconomy.LASERTAG_PARTICIPATION_TICKETS, ArcadeEconomy.LASERTAG_WIN_TICKETS,
                        ArcadeEconomy.LASERTAG_TAG_TICKETS, ArcadeEconomy.LASERTAG_TAG_TICKET_CAP), NONE));
        c.add(chapter("pinball", "block.minigamesarcade.pinball_machine",
                ModBlocks.PINBALL_MACHINE, NONE, args(ArcadeEconomy.PINBALL_COST), NONE));
        c.add(chapter("garden_defense", "block.minigamesarcade.garden_defense",
                ModBlocks.GARDEN_DEFENSE, NONE,
                args(ArcadeEconomy.GARDEN_COST, ArcadeEconomy.GARDEN_COST_LATE, 6, ArcadeEconomy.GARDEN_WIN_TICKETS[0],
                        ArcadeEconomy.GARDEN_WIN_TICKETS[ArcadeEconomy.GARDEN_WIN_TICKETS.length - 1]), NONE));
        c.add(chapter("plinko", "block.minigamesarcade.plinko_machine",
                ModBlocks.PLINKO_MACHINE, NONE, args(ArcadeEconomy.PLINKO_COST), NONE));
        c.add(chapter("coin_pusher", "block.minigamesarcade.coin_pusher",
                ModBlocks.COIN_PUSHER, NONE,
                args(ArcadeEconomy.PUSHER_COST, ArcadeEconomy.PUSHER_COIN_TICKETS, ArcadeEconomy.PUSHER_GOLD_TICKETS),
                args(ArcadeEconomy.PUSHER_SHOWER_METER, ArcadeEconomy.PUSHER_SHOWER_COINS)));
        c.add(chapter("slot_machine", "block.minigamesarcade.slot_machine",
                ModBlocks.SLOT_MACHINE, args(ArcadeEconomy.SLOT_LINES[0], ArcadeEconomy.SLOT_LINES[1],
                        ArcadeEconomy.SLOT_LINES[2]),
                args(pays[8], pays[7], pays[6], pays[5], pays[4], pays[3], pays[2], pays[1]), args(ArcadeEconomy.SLOT_LINES[2])));
        c.add(chapter("roulette", "block.minigamesarcade.roulette_table",
                ModBlocks.ROULETTE_TABLE, NONE,
                args(ArcadeEconomy.ROULETTE_PAYS_NUMBER, ArcadeEconomy.ROULETTE_PAYS_DOZEN, ArcadeEconomy.ROULETTE_PAYS_EVEN,
                        ArcadeEconomy.ROULETTE_MAX_PER_SPOT, ArcadeEconomy.ROULETTE_MAX_PER_ROUND), NONE));
        c.add(chapter("blackjack", "block.minigamesarcade.blackjack_table",
                ModBlocks.BLACKJACK_TABLE, args(ArcadeEconomy.BLACKJACK_DEALER_STANDS),
                args(ArcadeEconomy.BLACKJACK_BETS[0], ArcadeEconomy.BLACKJACK_BETS[1],
                        ArcadeEconomy.BLACKJACK_BETS[2]), NONE));
        c.add(chapter("hamster_race", "block.minigamesarcade.hamster_race_track",
                ModHamsters.RACE_TRACK, args(HamsterRace.LANES),
                args(HamsterRace.STAKES[0], HamsterRace.STAKES[1], HamsterRace.STAKES[2],
                        HamsterRace.WIN_PAYS, HamsterRace.PLACE_PAYS),
                args(HamsterRace.HAMSTER_PRICE)));
        c.add(chapter("hamster", "item.minigamesarcade.hamster",
                ModHamsters.HAMSTER_ITEM, NONE,
                args(HamsterRace.HAMSTER_PRICE, HamsterRace.BRUSH_PRICE,
                        HamsterRace.HAT_PRICE, HamsterRace.OUTFIT_PRICE,
                        HamsterRace.MEDAL_WINS, HamsterRace.STAR_WINS),
                NONE));
        c.add(chapter("block_stacker", "block.minigamesarcade.block_stacker",
                ModBlocks.STACKER_MACHINE, args(ArcadeEconomy.STACKER_MINOR_ROW, ArcadeEconomy.STACKER_ROWS),
                args(ArcadeEconomy.STACKER_COST, ArcadeEconomy.STACKER_MINOR_TICKETS, ArcadeEconomy.STACKER_MAJOR_TICKETS), NONE));
        c.add(chapter("photo_booth", "block.minigamesarcade.photo_booth",
                ModBlocks.PHOTO_BOOTH, NONE,
                args(ArcadeEconomy.PHOTO_COST, ArcadeEconomy.PHOTO_STRIP_COST, ArcadeEconomy.PHOTO_STRIP_SHOTS), NONE));
        c.add(chapter("prize_wheel", "block.minigamesarcade.prize_wheel",
                ModBlocks.PRIZE_WHEEL, NONE,
                args(ArcadeEconomy.WHEEL_COSTS[0], ArcadeEconomy.WHEEL_COSTS[1],
                        ArcadeEconomy.WHEEL_COSTS[2]), NONE));
        c.add(chapter("gumball_machine", "block.minigamesarcade.gumball_machine",
                ModDecor.GUMBALL_MACHINE, NONE,
                args(ArcadeEconomy.GUMBALL_COST), NONE));
        c.add(chapter("mini_jukebox", "block.minigamesarcade.mini_jukebox",
                ModBlocks.MINI_JUKEBOX, NONE,
                args(ArcadeEconomy.PARTY_RANGE, 15), NONE));
        c.add(chapter("spectating", "minigamesarcade.guide.spectating.title",
                ModItems.SPECTATOR_TABLET, args(48),
                args(ArcadeEconomy.BET_STAKES[0], ArcadeEconomy.BET_STAKES[1], ArcadeEconomy.BET_STAKES[2]), NONE));
        c.add(chapter("owner_key", "item.minigamesarcade.owner_key",
                ModItems.OWNER_KEY, NONE, args(ArcadeEconomy.OWNER_MAX_PRICE_MULT), NONE));
        // The insertion order above is both the on-screen order and the index space used by
        // selected and remembered.
        chapters = List.copyOf(c);
        return chapters;
    }

    /**
     * Makes a new array one longer than rest. For first = 5 and rest = {10, 1} it returns {5, 10,
     * 1}.
     */
    private static Object[] prepend(Object first, Object[] rest) {
        Object[] out = new Object[rest.length + 1];
        out[0] = first;
        System.arraycopy(rest, 0, out, 1, rest.length);
        return out;
    }

    /**
     * Each new screen starts at the remembered chapter. page is then computed from selected so the
     * list opens on the page holding it, e.g. selected 13 gives page 1.
     */
    private int selected = remembered;
    private int page = selected / ROWS;

    /**
     * The title is the arcade guide item's name and is drawn as the header of the list pane.
     */
    public GuideScreen() {
        super(Component.translatable("item.minigamesarcade.arcade_guide"));
    }

    private int left() { return width / 2 - W / 2; }
    private int top()  { return Math.max(4, height / 2 - H / 2); }

    /**
     * Ceiling division: the 31 chapters give (31 + 9) / 10 = 4 pages, the last holding one entry.
     */
    private int pages() { return (chapters().size() + ROWS - 1) / ROWS; }

    @Override
    protected void init() {
        // init runs when the screen opens and again on resize, so the buttons are repositioned
        // from the new width and height.
        rebuild();
    }

    private void rebuild() {
        // Required because rebuild also runs on select and turn; without it, buttons would pile up
        // on each click.
        clearWidgets();
        List<Chapter> all = chapters();
        int x = left() + 6;
        int y = top() + 24;
        // Covers only the current page. On page 3 of 31 chapters, i runs from 30 up to min(31, 40)
        // = 31, giving one button.
        for (int i = page * ROWS; i < Math.min(all.size(), (page + 1) * ROWS); i++) {
            // Copied into a final local so each button's lambda keeps its own chapter index.
            final int index = i;
            Chapter ch = all.get(i);
            // The selected chapter's button is gold and the others cyan. The colour is fixed when
            // the button is built, which is why select rebuilds.
            addRenderableWidget(new NeonButton(x, y, LIST_W - 8, ROW_H - 1,
                    Component.translatable(ch.titleKey()),
                    i == selected ? 0xFFFFD54F : 0xFF3EF0FF,
                    () -> select(index)));
            y += ROW_H;
        }
        // The arrow row sits 20 px above the panel bottom. The next arrow is right-aligned to the
        // list buttons' edge at x + LIST_W - 8 - 30.
        int by = top() + H - 20;
        NeonButton prev = addRenderableWidget(new NeonButton(x, by, 30, 13,
                Component.literal("<"), 0xFFFF3EC8, () -> turn(-1)));
        NeonButton next = addRenderableWidget(new NeonButton(x + LIST_W - 8 - 30, by, 30, 13,
                Component.literal(">"), 0xFFFF3EC8, () -> turn(1)));
        // The arrows are greyed out at the first and last page. turn clamps as well, so the page
        // never leaves range either way.
        prev.active = page > 0;
        next.active = page < pages() - 1;
    }

    /**
     * Also writes the static remembered field, so the next GuideScreen opens at this chapter. The
     * page does not change, because the clicked button is on the current one.
     */
    private void select(int index) {
        selected = index;
        remembered = index;
        rebuild();
    }

    private void turn(int by) {
        // Clamps to 0 through pages() - 1. selected is left alone, so the right pane may keep
        // showing a chapter from another page.
        page = Math.max(0, Math.min(pages() - 1, page + by));
        rebuild();
    }

    /**
     * Returning false keeps the game running behind the guide in single-player.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // One timestamp drives both the rainbow outline and the icon's sine bob, so they stay in
        // step within a frame.
        long now = ArcadeFrame.now();
        int x0 = left();
        int y0 = top();

        // The backdrop and outline extend 4 px past the panel on every side, framing both panes.
        g.fill(x0 - 4, y0 - 4, x0 + W + 4, y0 + H + 4, 0xFF16121E);
        g.outline(x0 - 4, y0 - 4, W + 8, H + 8, ArcadeFrame.rainbow(now, 0.0F));
        // Two panes: the chapter list, then the open page.
        g.fillGradient(x0, y0, x0 + LIST_W, y0 + H, 0xF0181430, 0xF00C0A18);
        g.fillGradient(x0 + LIST_W + 2, y0, x0 + W, y0 + H, 0xF0141428, 0xF0080810);

        ArcadeFrame.scaledText(g, font, title.getString(), x0 + LIST_W / 2F, y0 + 7,
                0.9F, 0xFFFFD54F, true);
        // The page counter is shown 1-based, e.g. "2 / 4" while page is 1.
        ArcadeFrame.scaledText(g, font, (page + 1) + " / " + pages(), x0 + LIST_W / 2F, y0 + H - 16,
                0.7F, 0xFF8A93A8, false);

        List<Chapter> all = chapters();
        // selected is clamped into the list's range before indexing, so get() cannot be called
        // with an index outside the list.
        Chapter ch = all.get(Math.max(0, Math.min(all.size() - 1, selected)));
        // The page content is inset 10 px from the pane edge and 10 px from the right edge: pw =
        // 330 - 108 - 20 = 202.
        int px = x0 + LIST_W + 10;
        int pw = W - LIST_W - 20;

        // Page header — icon + chapter name.
        ArcadeFrame.itemIcon(g, ch.icon().get(), px, y0 + 6 + (float) Math.sin(now / 320.0) * 1.2F, 20.0F);
        ArcadeFrame.glowText(g, font, Component.translatable(ch.titleKey()).getString(), px + 26, y0 + 12,
                0xFF3EF0FF, 0x40);
        // One-pixel divider under the header at y0 + 30. The first section starts 6 px below it.
        g.fill(px, y0 + 30, px + pw, y0 + 31, ArcadeFrame.withAlpha(0xFFFF3EC8, 0x90));

        // Each section call returns the y where the next one begins, so the sections stack
        // according to how many lines their bodies wrap to.
        int y = y0 + 36;
        y = section(g, "minigamesarcade.guide.heading.play", "minigamesarcade.guide." + ch.id() + ".play",
                ch.play(), px, y, pw, 0xFF39FF6A);
        y = section(g, "minigamesarcade.guide.heading.prize", "minigamesarcade.guide." + ch.id() + ".prize",
                ch.prize(), px, y, pw, 0xFFFFD54F);
        // The y returned by the last section is not needed, because nothing is drawn below the
        // tip.
        section(g, "minigamesarcade.guide.heading.tip", "minigamesarcade.guide." + ch.id() + ".tip",
                ch.tip(), px, y, pw, 0xFFFF3EC8);

        // The superclass draws the widgets after the page, so the buttons appear above the pane
        // fills.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** Draws one section (glowing heading + word-wrapped body) and returns the y
     *  of the next one. Body is laid out at {@link #TEXT_SCALE}. */
    private int section(GuiGraphicsExtractor g, String headingKey, String bodyKey, Object[] bodyArgs,
                        int x, int y, int width, int color) {
        // The heading is drawn at full size; the body starts 11 px below it.
        ArcadeFrame.glowText(g, font, Component.translatable(headingKey).getString(), x, y, color, 0x30);
        y += 11;
        // Body split to the scaled pixel budget so it never overruns the right pane.
        List<FormattedCharSequence> lines =
                font.split(Component.translatable(bodyKey, bodyArgs), (int) (width / TEXT_SCALE));
        // The matrix is pushed so that the translate and scale below affect only this body and are
        // undone at popMatrix.
        g.pose().pushMatrix();
        // Translating before scaling keeps the body anchored at (x, y). Line offsets of i * 10 in
        // scaled space land 7.5 px apart on screen.
        g.pose().translate(x, y);
        g.pose().scale(TEXT_SCALE, TEXT_SCALE);
        for (int i = 0; i < lines.size(); i++) {
            g.text(font, lines.get(i), 0, i * 10, 0xFFE6ECFF, false);
        }
        g.pose().popMatrix();
        // Advances by the scaled body height plus a 6 px gap. Five lines give Math.round(37.5) =
        // 38, then 6, so 44 px.
        return y + Math.round(lines.size() * 10 * TEXT_SCALE) + 6;
    }
}
