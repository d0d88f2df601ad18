/*
 * Drives three arcade blocks through a simulated player connection. Each test places a block,
 * opens its screen with a use on the south face, and clicks at offsets from the screen's origin.
 * It then checks inventory counts, the screen's status text and, for the change machine, the last
 * payload the client received. Prices are read from the client's prize list rather than
 * hard-coded, so the assertions follow whatever the first plush costs.
 */
package com.example.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.CustomPrizes;
import com.example.item.TicketVoucherItem;
import com.example.network.PrizeAdminNetworking;
import com.example.network.ShopNetworking;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The change machine, the prize counter and the ticket muncher, used from the start as a player would. */
class CountersJobsTest {
    /**
     * Replaced before every test, so no test sees blocks, items or prizes left by another.
     */
    private Host h;
    /**
     * The default player's connection from steve(); it does every action except where Alex joins.
     */
    private Connection c;

    @BeforeEach
    void start() {
        // A new host per test keeps inventories and custom prizes independent between tests.
        h = ExampleHost.start();
        c = h.steve();
    }

    @AfterEach
    void stop() {
        // JUnit runs this even when the test body fails, so a failed test does not leave its host
        // running.
        h.stop();
    }

    /**
     * Takes the first prize in list order whose category is "plush", and fails with
     * NoSuchElementException if there is none; the callers click the first prize button and expect
     * this plush to be what they buy.
     */
    private static ArcadeEconomy.Prize firstPlush() {
        return CustomPrizes.clientPrizes().stream().filter(p -> p.category().equals("plush")).findFirst().orElseThrow();
    }

    /** Clicks the first prize button on the counter's page. */
    private static void clickFirstPrize(Connection c, ArcadeShopScreen screen) {
        // The offsets are relative to the screen's x0 and y0, so the click follows the screen
        // wherever it is laid out.
        c.click(screen.x0 + 60, screen.y0 + 32);
    }

    @Test
    void changeMachineChangesEmeraldsIntoTokens() {
        BlockPos pos = Play.place(c, new BlockPos(0, 65, 0), ModBlocks.CHANGE_MACHINE);
        Play.give(c, Items.EMERALD, 5);
        c.useOn(pos, Direction.SOUTH);
        ChangeMachineScreen screen = (ChangeMachineScreen) c.screen();
        // cx is the horizontal middle of the screen and by a row below its top; the change buttons
        // sit at 50 pixels either side of cx.
        int cx = screen.x0 + screen.sw / 2, by = screen.y0 + 92;

        c.click(cx + 50, by + 8); // the most a click: 16 tokens for 4 emeralds
        // 16 tokens for 4 emeralds means 4 tokens each, and 5 given minus 4 spent leaves 1
        // emerald.
        assertEquals(16, Play.count(c, ModItems.ARCADE_TOKEN));
        assertEquals(1, Play.count(c, Items.EMERALD));
        c.click(cx + 50, by + 8); // the last emerald
        // The single emerald adds 4 more: 16 + 4 = 20.
        assertEquals(20, Play.count(c, ModItems.ARCADE_TOKEN));
        assertEquals("+4 tokens!", screen.status());
        c.click(cx - 50, by + 8); // no emerald left: refused
        assertEquals(20, Play.count(c, ModItems.ARCADE_TOKEN));
        // A refusal leaves the count at 20 and comes back as NO_FUNDS in the shop result payload.
        assertEquals(ShopNetworking.NO_FUNDS, c.lastReceived(ShopNetworking.ShopResultPayload.class).status());
        assertEquals("You need an emerald to change", screen.status());
    }

    @Test
    void prizeCounterSellsAPlushForTickets() {
        BlockPos pos = Play.place(c, new BlockPos(0, 65, 0), ModBlocks.PRIZE_COUNTER);
        ArcadeEconomy.Prize plush = firstPlush();
        // Ten tickets more than the price leave exactly 10 after one purchase. The second click's
        // refusal holds only while the plush costs more than 10.
        Play.give(c, ModItems.PRIZE_TICKET, plush.price() + 10);
        c.useOn(pos, Direction.SOUTH);
        PrizeCounterScreen screen = (PrizeCounterScreen) c.screen();

        clickFirstPrize(c, screen);
        assertEquals(10, Play.count(c, ModItems.PRIZE_TICKET));
        assertEquals(1, Play.count(c, plush.icon().getItem()));
        clickFirstPrize(c, screen); // 10 tickets left: refused
        assertEquals(10, Play.count(c, ModItems.PRIZE_TICKET));
        assertEquals(1, Play.count(c, plush.icon().getItem()));
        // The refusal message quotes the price the player is short of.
        assertEquals("Not enough tickets: " + plush.price() + " needed", screen.status());
    }

    @Test
    void muncherPrintsAVoucherThatIsSpentWithChange() {
        BlockPos muncher = Play.place(c, new BlockPos(0, 65, 0), ModBlocks.TICKET_MUNCHER);
        // The counter is placed two blocks along x so the muncher and the counter do not share a
        // position.
        BlockPos counter = Play.place(c, new BlockPos(2, 65, 0), ModBlocks.PRIZE_COUNTER);
        c.useOn(muncher, Direction.SOUTH);
        MuncherScreen screen = (MuncherScreen) c.screen();
        int cx = screen.x0 + screen.sw / 2, by = screen.y0 + 94;
        c.click(cx, by + 8); // feed 50 with none: refused
        assertEquals("No loose tickets to feed", screen.status());

        Play.give(c, ModItems.PRIZE_TICKET, 70);
        c.click(cx, by + 8);
        // 70 given minus the 50 fed leaves 20 loose, all 50 printed onto a single voucher.
        assertEquals(20, Play.count(c, ModItems.PRIZE_TICKET));
        assertEquals(50, voucherTotal(c));
        assertEquals(1, Play.count(c, ModItems.TICKET_VOUCHER));

        ArcadeEconomy.Prize plush = firstPlush(); // 20 loose and 50 on the voucher pay for it
        c.useOn(counter, Direction.SOUTH);
        clickFirstPrize(c, (ArcadeShopScreen) c.screen());
        assertEquals(0, Play.count(c, ModItems.PRIZE_TICKET));
        // The purchase is expected to use all 20 loose tickets first and take the rest from the
        // voucher, leaving 70 minus the price in vouchers. For a price of 30 that is 20 loose plus
        // 10 from the voucher, leaving 40.
        assertEquals(70 - plush.price(), voucherTotal(c));
        assertEquals(1, Play.count(c, plush.icon().getItem()));
    }

    @Test
    void operatorsCustomPrizeSellsAndOthersCannotEdit() {
        BlockPos pos = Play.place(c, new BlockPos(0, 65, 0), ModBlocks.PRIZE_COUNTER);
        // Only Steve is raised to level 2; Alex keeps the default, which the final edit attempt
        // relies on.
        c.player().setPermissionLevel(2);
        Play.hold(c, new ItemStack(ModItems.ARCADE_GUIDE));
        c.useOn(pos, Direction.SOUTH);
        PrizeCounterScreen admin = (PrizeCounterScreen) c.screen();
        c.click(admin.x0 + 187, admin.y0 + 147); // add the held guide: 50 tickets, stock 1
        // The confirmation arrives as the player's latest chat line.
        assertEquals("Added Arcade Guide for 50 tickets", c.player().messageTexts().getLast());

        Connection alex = h.join("Alex");
        // Alex stands two blocks south facing north, so a south-face use can reach the counter.
        Play.stand(alex, pos.south(2), Direction.NORTH);
        Play.give(alex, ModItems.PRIZE_TICKET, 120);
        alex.useOn(pos, Direction.SOUTH);
        PrizeCounterScreen screen = (PrizeCounterScreen) alex.screen();
        // One tab per distinct prize category; the click below takes the last tab to be the custom
        // one.
        int tabs = (int) CustomPrizes.clientPrizes().stream().map(ArcadeEconomy.Prize::category).distinct().count();
        // The screen width, less 4 pixels at each side and 2-pixel gaps, is split evenly. If sw
        // were 200 with 3 tabs, each tab is (200 - 8 - 4) / 3 = 62 wide, and the last tab's middle
        // is at x0 + 4 + 2 * 64 + 31 = x0 + 163.
        int tabW = (screen.sw - 8 - (tabs - 1) * 2) / tabs;
        alex.click(screen.x0 + 4 + (tabs - 1) * (tabW + 2) + tabW / 2, screen.y0 + 10); // the custom tab
        clickFirstPrize(alex, screen);
        // 120 given minus the guide's 50 leaves 70, and Alex now holds the one guide in stock.
        assertEquals(70, Play.count(alex, ModItems.PRIZE_TICKET));
        assertEquals(1, Play.count(alex, ModItems.ARCADE_GUIDE));

        // Sends the remove edit straight from Alex's client rather than through a screen, to see
        // how the server answers a player without operator level.
        alex.onClient(() -> ClientPlayNetworking.send(new PrizeAdminNetworking.EditPayload(
                PrizeAdminNetworking.ACTION_REMOVE, "custom_1", 0, 0)));
        // Delivers the pending packets and replies before the chat and prize list are read.
        h.flush();
        assertEquals("Only an operator can change the prizes", alex.player().messageTexts().getLast());
        // The one custom prize added by Steve is still listed after Alex's refused removal.
        assertEquals(1, CustomPrizes.get(h.server()).entries().size());
    }

    /**
     * Sums the amount on each voucher stack times its count across every inventory slot, so
     * stacked or split vouchers all count towards the total.
     */
    private static int voucherTotal(Connection c) {
        int n = 0;
        for (int i = 0; i < c.player().getInventory().getContainerSize(); i++) {
            ItemStack s = c.player().getInventory().getItem(i);
            if (s.is(ModItems.TICKET_VOUCHER)) n += TicketVoucherItem.amount(s) * s.getCount();
        }
        return n;
    }
}
