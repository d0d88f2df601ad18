/*
 * Checks the stats book and the arcade guide as a player meets them. The first test plays two
 * Snake runs at a cabinet, each started from the menu's first neon button and flown by SnakePilot
 * to a target. It then opens the book and compares the server's BookPayload with those runs:
 * games, tokens spent, Snake's best and rank, and the earned advancements. The second buys one
 * plush at the prize counter, then gives the rest, watching the plush bitmask fill and the
 * collector advancement arrive only with the last. The third pages through the guide and counts
 * its chapter buttons.
 */
package com.example.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.CustomPrizes;
import com.example.client.ArcadeMenuScreen;
import com.example.client.GuideScreen;
import com.example.client.NeonButton;
import com.example.client.SnakePilot;
import com.example.client.StatsBookScreen;
import com.example.network.StatsBookNetworking;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The stats book after a few Snake runs and with the plushies held, and the arcade guide's chapters. */
class BookAndGuideJobsTest {
    @Test
    void theStatsBookShowsPlaysBestsAndEarnedAdvancements() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        BlockPos cabinet = Play.place(c, new BlockPos(0, 64, 0), ModBlocks.ARCADE_CABINET);
        Play.give(c, ModItems.ARCADE_TOKEN, 2);
        int best = 0;
        // Two runs at one token each; the larger of the two values playTo returns is kept to
        // compare with the book's best.
        for (int target : new int[] {30, 60}) {
            c.useOn(cabinet, Direction.SOUTH);
            // The first NeonButton among the menu's renderables is taken as Snake's, and the click
            // lands two pixels inside its top-left corner.
            AbstractWidget snakeButton = assertInstanceOf(ArcadeMenuScreen.class, c.screen()).renderables().stream()
                    .filter(w -> w instanceof NeonButton).findFirst().orElseThrow();
            c.click(snakeButton.getX() + 2, snakeButton.getY() + 2);
            SnakePilot.start(h, c);
            best = Math.max(best, SnakePilot.playTo(h, c, target));
            // Escape closes the run's screen so the next use of the cabinet opens a fresh menu.
            c.pressKey(GLFW.GLFW_KEY_ESCAPE);
        }
        Play.hold(c, new ItemStack(ModItems.STATS_BOOK));
        c.use();
        StatsBookScreen screen = assertInstanceOf(StatsBookScreen.class, c.screen());
        StatsBookNetworking.BookPayload book = c.lastReceived(StatsBookNetworking.BookPayload.class);
        // overview() is an array indexed by the StatsBookNetworking O_ constants; two runs give
        // two games and two tokens spent.
        assertEquals(2, book.overview()[StatsBookNetworking.O_GAMES]);
        assertEquals(2, book.overview()[StatsBookNetworking.O_TOKENS_SPENT]);
        StatsBookNetworking.Row snake = book.rows().stream().filter(r -> r.board().equals("snake")).findFirst()
                .orElseThrow();
        assertEquals(best, snake.best());
        assertEquals(0, snake.rank());
        List<String> done = book.advancements().stream().filter(StatsBookNetworking.Adv::done)
                .map(a -> a.title().getString()).toList();
        assertTrue(done.contains("Insert Coin"), done.toString());
        // The book also lists advancements not yet earned, so there are more entries than done
        // ones.
        assertTrue(book.advancements().size() > done.size());
        // The harmless mistake: using the book again while it is open refreshes it instead of opening another.
        c.use();
        // A second use brings a new StatsBookScreen instance, and a second BookPayload is
        // received, one per use.
        assertNotSame(screen, c.screen());
        assertInstanceOf(StatsBookScreen.class, c.screen());
        assertEquals(2, c.received().stream().filter(p -> p instanceof StatsBookNetworking.BookPayload).count());
        h.stop();
    }

    /** Uses the stats book from the main hand and returns the book the server sent. */
    private static StatsBookNetworking.BookPayload openBook(Connection c) {
        Play.hold(c, new ItemStack(ModItems.STATS_BOOK));
        c.use();
        return c.lastReceived(StatsBookNetworking.BookPayload.class);
    }

    /**
     * True once the book marks the Plush Collector advancement as done.
     */
    private static boolean collected(StatsBookNetworking.BookPayload book) {
        return book.advancements().stream().anyMatch(a -> a.done() && a.title().getString().equals("Plush Collector"));
    }

    @Test
    void theStatsBookGalleryShowsEveryPlushHeld() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        // A new player holds no plush, so no bit is set.
        assertEquals(0L, openBook(c).plushMask());
        BlockPos counter = Play.place(c, new BlockPos(0, 65, 0), ModBlocks.PRIZE_COUNTER);
        ArcadeEconomy.Prize plush = CustomPrizes.clientPrizes().stream().filter(p -> p.category().equals("plush"))
                .findFirst().orElseThrow();
        // Exactly the price in tickets, enough for one purchase.
        Play.give(c, ModItems.PRIZE_TICKET, plush.price());
        c.useOn(counter, Direction.SOUTH);
        Play.clickButton(c, plush.displayName().getString());
        c.pressKey(GLFW.GLFW_KEY_ESCAPE);
        // A plush's bit is its index in ModBlocks.PLUSHIES, found here from the bought prize's
        // icon block; buying index 3 would give a mask of 8.
        int bought = ModBlocks.PLUSHIES.indexOf(((BlockItem) plush.icon().getItem()).getBlock());
        assertEquals(1L << bought, openBook(c).plushMask());
        // Every plush but the last: the gallery fills, the advancement still waits.
        List<Block> plushies = ModBlocks.PLUSHIES;
        plushies.subList(0, plushies.size() - 1).forEach(p -> Play.give(c, p, 1));
        StatsBookNetworking.BookPayload book = openBook(c);
        // Giving indexes 0 to n-2 sets the low n-1 bits, and the bought bit is ORed in; with five
        // plushies, (1 << 4) - 1 is 15, and a bought index of 2 already lies inside it, so the
        // mask stays 15.
        assertEquals((1L << plushies.size() - 1) - 1 | 1L << bought, book.plushMask());
        assertFalse(collected(book));
        Play.give(c, plushies.getLast(), 1);
        // Giving the last plush completes the set, and only then is the advancement done.
        assertTrue(collected(openBook(c)));
        h.stop();
    }

    @Test
    void theGuideOpensToItsChapters() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        Play.hold(c, new ItemStack(ModItems.ARCADE_GUIDE));
        c.use();
        assertInstanceOf(GuideScreen.class, c.screen());
        // The first page's buttons are copied so their labels can still be compared after clicks
        // change the screen.
        List<AbstractWidget> first = List.copyOf(c.screen().children());
        assertEquals(12, first.size(), "ten chapters and the two page arrows");
        // The harmless mistake: "<" on the first page is inactive and turns nothing.
        AbstractWidget prev = first.get(10);
        assertFalse(prev.active);
        c.click(prev.getX() + 2, prev.getY() + 2);
        // The first button's label is unchanged, so the click on the inactive arrow turned no
        // page.
        assertEquals(first.getFirst().getMessage().getString(), c.screen().children().getFirst().getMessage().getString());
        int chapters = 0;
        // Each page's chapters are its children minus the two arrows; three clicks on ">" reach
        // the fourth and last page.
        for (int page = 0; page < 4; page++) {
            chapters += c.screen().children().size() - 2;
            if (page < 3) Play.clickButton(c, ">");
        }
        assertEquals(31, chapters);
        // On the last page the final chapter button sits just before the two arrows.
        assertEquals("Owner Key", c.screen().children().get(c.screen().children().size() - 3).getMessage().getString());
        h.stop();
    }
}
