/*
 * Plays four casino blocks (slot machine, roulette table, blackjack table and prize wheel) on a
 * host started fresh for each test, by placing the block, giving tokens or tickets and using
 * right-clicks, screen clicks and keys. Each test checks refused actions first, then a real round:
 * the server-side block entity, the tokens and tickets in the inventory, and where shown the
 * client's copy of the block entity or the last payload received.
 */
package com.example.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.SlotReels;
import com.example.block.entity.SlotMachineBlockEntity;
import com.example.arcade.BlackjackRules;
import com.example.arcade.PrizeWheel;
import com.example.arcade.RouletteRules;
import com.example.block.entity.PrizeWheelBlockEntity;
import com.example.block.entity.RouletteBlockEntity;
import com.example.network.BlackjackNetworking;
import com.example.network.RouletteNetworking;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The casino's machines, played from the start as a player would. */
class CasinoJobsTest {
    private Host h;
    private Connection c;

    @BeforeEach
    void start() {
        h = ExampleHost.start();
        c = h.steve();
    }

    @AfterEach
    void stop() {
        h.stop();
    }

    @Test
    void slotMachinePullPaysWhatTheReelsShow() {
        BlockPos base = Play.place(c, new BlockPos(0, 65, 0), ModBlocks.SLOT_MACHINE);
        SlotMachineBlockEntity be = (SlotMachineBlockEntity) h.level().getBlockEntity(base);
        Play.give(c, ModItems.ARCADE_TOKEN, 4);

        c.useOn(base, Direction.SOUTH);
        // Each use of the base steps the bet; from the start two uses reach 3.
        c.useOn(base, Direction.SOUTH);
        assertEquals(3, be.bet());
        // The upper block starts the spin.
        c.useOn(base.above(), Direction.SOUTH); // five lines cost 5 tokens: refused
        assertFalse(be.spinning());
        // Nothing is taken when the spin is refused.
        assertEquals(4, Play.count(c, ModItems.ARCADE_TOKEN));
        assertEquals("You need 5 tokens to play.", c.player().messageTexts().getLast());

        c.useOn(base, Direction.SOUTH);
        c.useOn(base, Direction.SOUTH); // bet 2: three lines
        c.useOn(base.above(), Direction.SOUTH);
        assertTrue(be.spinning());
        // Three lines cost 3 of the 4 tokens.
        assertEquals(1, Play.count(c, ModItems.ARCADE_TOKEN));
        boolean nearMiss = SlotReels.tease(be.stop(0), be.stop(1)); // holds the third reel longer
        // A near miss on the first two reels holds the third reel 24 ticks past its usual stop.
        assertEquals(ArcadeEconomy.SLOT_STOP_TICKS[2] + (nearMiss ? 24 : 0), be.stopAt(2));
        h.tick(2);
        c.useOn(base, Direction.SOUTH); // quick-stop: the first reel lands five ticks on
        // Two ticks have passed, so the first reel's stop moves to tick 2 + 5 = 7.
        assertEquals(7, be.stopAt(0));

        // Eighty ticks are expected to leave every reel stopped.
        h.tick(80);
        assertFalse(be.spinning());
        int expected = 0;
        // Only the three lines that were bet are paid.
        for (int line = 0; line < 3; line++) {
            expected += SlotReels.pays(SlotReels.winOnLine(be.stop(0), be.stop(1), be.stop(2), line));
        }
        assertEquals(expected, Play.count(c, ModItems.PRIZE_TICKET));
        assertEquals(expected, be.lastWin());
        // The client's copy must show the same stops and win.
        SlotMachineBlockEntity seen = (SlotMachineBlockEntity) c.clientLevel().getBlockEntity(base);
        assertEquals(be.stop(2), seen.stop(2));
        assertEquals(expected, seen.lastWin());
    }

    @Test
    void rouletteChipsCommittedArePaidForTheWinningNumber() {
        BlockPos table = Play.place(c, new BlockPos(0, 65, 0), ModBlocks.ROULETTE_TABLE);
        RouletteBlockEntity be = (RouletteBlockEntity) h.level().getBlockEntity(table);
        Play.give(c, ModItems.ARCADE_TOKEN, 11);
        c.useOn(table, Direction.SOUTH);
        RouletteScreen screen = (RouletteScreen) c.screen();
        // Origin of the number grid on screen; the bets below click at offsets from it.
        int gx = screen.x0 + 12, gy = screen.y0 + 42;

        c.click(gx + 104, gy + 21); // one chip on 17
        c.click(screen.x0 + 20, screen.y0 + 120);
        // Two clicks on the chip selector step the chip size to 5.
        c.click(screen.x0 + 20, screen.y0 + 120); // chip of 5
        c.click(gx + 96, gy + 60);
        // Two 5-chips make ten on red; a third would make fifteen on one spot.
        c.click(gx + 96, gy + 60); // ten on red
        c.click(gx + 96, gy + 60); // fifteen on one spot: refused
        assertEquals("Limit: 10 chips a spot, 40 a round.", screen.status());

        c.click(screen.x0 + 140, screen.y0 + 120); // Bet
        // 1 chip + 10 chips spend all 11 tokens.
        assertEquals(0, Play.count(c, ModItems.ARCADE_TOKEN));
        assertEquals(1, be.chips(17));
        assertEquals(10, be.chips(RouletteRules.RED));
        assertEquals(10, ((RouletteBlockEntity) c.clientLevel().getBlockEntity(table)).chips(RouletteRules.RED));
        c.click(screen.x0 + 200, screen.y0 + 120); // Spin: betting closes in two seconds
        // 40 ticks until betting closes, then 130 for the spin to finish.
        h.tick(40 + 130);

        int n = be.number();
        // One chip on 17 pays 36 tickets; ten on red pays 20.
        int won = (n == 17 ? 36 : 0) + (RouletteRules.red(n) ? 20 : 0);
        assertEquals(won, Play.count(c, ModItems.PRIZE_TICKET));
        RouletteNetworking.MinePayload mine = c.lastReceived(RouletteNetworking.MinePayload.class);
        assertEquals(n, mine.result());
        assertEquals(won, mine.paid());
    }

    @Test
    void blackjackHandIsPlayedToAResult() throws InterruptedException {
        BlockPos table = Play.place(c, new BlockPos(0, 65, 0), ModBlocks.BLACKJACK_TABLE);
        Play.give(c, ModItems.ARCADE_TOKEN, 3);
        c.useOn(table, Direction.SOUTH);
        BlackjackScreen screen = (BlackjackScreen) c.screen();
        // Left edge of the button row, centred on the screen's width.
        int left = screen.x0 + screen.sw / 2 - 107;

        // With only 3 tokens, the deal-for-4 button does nothing.
        c.click(left + 73 + 34, screen.y0 + 125); // deal for 4 with 3 tokens: the button is dark
        assertEquals(3, Play.count(c, ModItems.ARCADE_TOKEN));
        c.pressKey(GLFW.GLFW_KEY_SPACE); // deal for 2
        assertEquals(1, Play.count(c, ModItems.ARCADE_TOKEN));
        BlackjackNetworking.StatePayload state = c.lastReceived(BlackjackNetworking.StatePayload.class);
        while (state.phase() == BlackjackNetworking.PHASE_PLAYING) {
            Thread.sleep(700); // the dealt cards slide in before the hand can be played on
            h.tick();
            // Hits below 15, stands otherwise.
            c.pressKey(BlackjackRules.total(BlackjackNetworking.StatePayload.cards(state.player())) < 15
                    ? GLFW.GLFW_KEY_H : GLFW.GLFW_KEY_S);
            state = c.lastReceived(BlackjackNetworking.StatePayload.class);
        }

        int mine = BlackjackRules.total(BlackjackNetworking.StatePayload.cards(state.player()));
        int dealer = BlackjackRules.total(BlackjackNetworking.StatePayload.cards(state.dealer()));
        int tickets = switch (state.result()) {
            case BlackjackNetworking.RESULT_BLACKJACK -> 5;
            case BlackjackNetworking.RESULT_WIN, BlackjackNetworking.RESULT_DEALER_BUST -> 4;
            default -> 0;
        };
        // A push pays back 2, but as tokens rather than tickets.
        assertEquals(state.result() == BlackjackNetworking.RESULT_PUSH ? 2 : tickets, state.paid());
        assertEquals(tickets, Play.count(c, ModItems.PRIZE_TICKET));
        // A push returns both tokens (3 in all); any other result leaves the 1 token not bet.
        assertEquals(state.result() == BlackjackNetworking.RESULT_PUSH ? 3 : 1, Play.count(c, ModItems.ARCADE_TOKEN));
        if (mine <= 21 && state.result() != BlackjackNetworking.RESULT_BLACKJACK) {
            assertTrue(dealer >= 17, "the dealer hits below 17");
        }
        switch (state.result()) {
            case BlackjackNetworking.RESULT_BUST -> assertTrue(mine > 21);
            case BlackjackNetworking.RESULT_DEALER_BUST -> assertTrue(dealer > 21);
            case BlackjackNetworking.RESULT_WIN -> assertTrue(mine > dealer);
            case BlackjackNetworking.RESULT_PUSH -> assertEquals(mine, dealer);
            // A loss also covers a dealer at 21 when the player's total does not beat it.
            case BlackjackNetworking.RESULT_LOSE -> assertTrue(mine < dealer || dealer == 21);
            default -> assertEquals(21, mine);
        }
    }

    @Test
    void prizeWheelSpinPaysItsSegment() {
        BlockPos bottom = Play.place(c, new BlockPos(0, 65, 0), ModBlocks.PRIZE_WHEEL);
        // The wheel's block entity sits on the upper block.
        PrizeWheelBlockEntity wheel = (PrizeWheelBlockEntity) h.level().getBlockEntity(bottom.above());
        Play.give(c, ModItems.PRIZE_TICKET, 60);
        c.useOn(bottom, Direction.SOUTH);
        assertTrue(c.screen() instanceof PrizeWheelScreen);

        c.click(298, 74); // gold costs 400: refused on the spot
        assertTrue(c.screen() instanceof PrizeWheelScreen);
        c.click(130, 74); // bronze, 50 tickets
        // 60 tickets minus the 50 for bronze leaves 10.
        assertEquals(10, Play.count(c, ModItems.PRIZE_TICKET));
        assertTrue(wheel.spinning(h.level().getGameTime()));
        int ticks = wheel.spinTicks();
        // A spin takes from 140 to 180 ticks.
        assertTrue(ticks >= 140 && ticks <= 180);
        // The result must be the segment under the angle the wheel ends at.
        assertEquals(wheel.result(), PrizeWheel.segmentAt(wheel.angle(wheel.spinEnd())));

        // The 40 extra ticks cover the payout after the wheel stops.
        h.tick(ticks + 40);
        var seg = PrizeWheel.segments().get(wheel.result());
        int tickets = switch (seg.kind()) {
            case TICKETS -> seg.amount();
            // A jackpot segment is expected to pay 100 tickets as well as an item.
            case JACKPOT -> 100;
            default -> 0;
        };
        assertEquals(10 + tickets, Play.count(c, ModItems.PRIZE_TICKET));
        assertEquals(seg.kind() == ArcadeEconomy.WheelKind.TOKENS ? seg.amount() : 0,
                Play.count(c, ModItems.ARCADE_TOKEN));
        assertEquals(seg.kind() == ArcadeEconomy.WheelKind.DIAMOND ? 1 : 0, Play.count(c, Items.DIAMOND));
        // Counts every item that is neither a ticket nor a token.
        int others = 0;
        for (int i = 0; i < c.player().getInventory().getContainerSize(); i++) {
            var s = c.player().getInventory().getItem(i);
            if (!s.isEmpty() && !s.is(ModItems.PRIZE_TICKET) && !s.is(ModItems.ARCADE_TOKEN)) others += s.getCount();
        }
        int items = switch (seg.kind()) {
            // These segment kinds each give exactly one item.
            case PLUSH, SKIN, NOVELTY, DIAMOND, JACKPOT -> 1;
            default -> 0;
        };
        assertEquals(items, others);
    }
}
