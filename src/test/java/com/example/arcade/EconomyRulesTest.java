/*
 * Checks the economy's rules by calling the saved-data classes, ticket helpers and owner logic
 * directly rather than through screens. Most tests start an ExampleHost, but the jackpot and
 * daily-streak tests build their saved data with new and need no server. The daily test moves the
 * static ArcadeDailySavedData clock through chosen days with day(), and an after-each hook
 * restores the system clock so no pinned day leaks into other tests.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.item.TicketVoucherItem;
import com.example.network.ArcadeNetworking;
import com.example.network.OwnerNetworking;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules the shared economy rests on: boards, jackpot, daily streak, vouchers, owners, Gamba. */
class EconomyRulesTest {
    /**
     * Needed because day() changes a static clock that outlives the test.
     */
    @AfterEach
    void realDay() {
        ArcadeDailySavedData.clock = Clock.systemUTC();
    }

    /**
     * Pins the clock to midnight UTC of d, so every date read sees that day until the next change.
     */
    static void day(LocalDate d) {
        ArcadeDailySavedData.clock = Clock.fixed(d.atStartOfDay(ZoneOffset.UTC).toInstant(), ZoneOffset.UTC);
    }

    @Test
    void machineBoardsAreKeptPerMachineAndGameAndTheServerBoardHoldsEachNameOnce() {
        Host h = ExampleHost.start();
        // Machine boards live in the level's saved data and are keyed by position and game id.
        ArcadeScoresSavedData boards = ArcadeScoresSavedData.get(h.level());
        BlockPos a = new BlockPos(0, 64, 0), b = new BlockPos(5, 64, 0);
        // Six names, p1 to p6, with scores 10 to 60: one more than the board keeps.
        for (int s = 1; s <= 6; s++) boards.submit(a, "snake", "p" + s, s * 10);
        // Only the best five stay, highest first, so p1's 10 is dropped.
        assertEquals(List.of(60, 50, 40, 30, 20), boards.top(a, "snake").stream().map(ScoreEntry::score).toList());
        assertEquals(List.of(), boards.top(b, "snake"));
        assertEquals(List.of(), boards.top(a, "beeline"));
        // 5 is below the lowest kept score of 20, so submit returns -1.
        assertEquals(-1, boards.submit(a, "snake", "low", 5));
        ArcadeGlobalScoresSavedData global = ArcadeGlobalScoresSavedData.get(h.server());
        // Steve's 30 and then 20 leave one entry at his best, 30; Alex's 0 is placed nowhere, like
        // a crashed run.
        global.submit("snake", "Steve", 30, h.level());
        global.submit("snake", "Steve", 20, h.level());
        global.submit("snake", "Alex", 0, h.level());
        assertEquals(List.of(new ScoreEntry("Steve", 30)), global.top("snake"));
        // With an empty key, the daily scope gives the same list as the plain top.
        assertEquals(global.top("snake"), global.top(ArcadeGlobalScoresSavedData.SCOPE_DAILY, "snake", ""));
        // The world scope is keyed by dimension id, and these scores came from the overworld
        // level, so the nether list is empty.
        assertEquals(List.of(), global.top(ArcadeGlobalScoresSavedData.SCOPE_WORLD, "snake", "minecraft:the_nether"));
        assertEquals(30, ArcadePlayerBestsSavedData.get(h.server()).best("Steve", "snake"));
        // Alex's only score was 0, so his best reads 0.
        assertEquals(0, ArcadePlayerBestsSavedData.get(h.server()).best("Alex", "snake"));
        h.stop();
    }

    @Test
    void theJackpotStartsAtItsSeedStopsAtItsCapAndReseedsWhenClaimed() {
        // Built with new, outside any server, so it starts at the seed.
        ArcadeJackpotSavedData pot = new ArcadeJackpotSavedData();
        assertEquals(ArcadeEconomy.JACKPOT_SEED, pot.pot());
        // A negative add leaves the pot at the seed of 100; the +6 then gives 106.
        pot.add(-5);
        assertEquals(100, pot.pot());
        pot.add(6);
        assertEquals(106, pot.pot());
        // Adding far past the cap stops at JACKPOT_CAP.
        pot.add(1_000_000);
        assertEquals(ArcadeEconomy.JACKPOT_CAP, pot.pot());
        // Claiming pays out the whole pot, resets it to the seed and records the winner's name.
        assertEquals(ArcadeEconomy.JACKPOT_CAP, pot.claim("Steve"));
        assertEquals(ArcadeEconomy.JACKPOT_SEED, pot.pot());
        assertEquals("Steve", pot.lastWinner());
    }

    @Test
    void theDailyStreakGrowsOnConsecutiveDaysBreaksOnAMissedDayAndItsBonusIsCapped() {
        ArcadeDailySavedData daily = new ArcadeDailySavedData();
        // A random id keeps this player apart from any other state.
        UUID p = UUID.randomUUID();
        LocalDate d = LocalDate.of(2026, 3, 1);
        day(d);
        // Before completing: the day's challenge, not done, a streak of 0 and the base bonus of
        // 25.
        assertEquals(new ArcadeDailySavedData.Status(ArcadeDailySavedData.challenge(null), false, 0, 25),
                daily.status(null, p));
        assertEquals(25, daily.complete(null, p).bonus());
        assertNull(daily.complete(null, p), "once a day");
        assertTrue(daily.status(null, p).done());
        day(d.plusDays(1));
        // The next, consecutive day gives a streak of 2 and a bonus of 35.
        ArcadeDailySavedData.Status second = daily.complete(null, p);
        assertEquals(2, second.streak());
        assertEquals(35, second.bonus());
        // Jumping to the third day after d skips a day, so the streak reads 0 and the next
        // completion starts again at 1.
        day(d.plusDays(3));
        assertEquals(0, daily.currentStreak(p), "a missed day breaks the streak");
        assertEquals(1, daily.complete(null, p).streak());
        // The bonus stops growing by a streak of 7: streaks of 7 and 30 pay the same.
        assertEquals(ArcadeEconomy.dailyBonus(7), ArcadeEconomy.dailyBonus(30));
        assertEquals(ArcadeEconomy.DAILY_BASE, ArcadeEconomy.dailyBonus(0));
        // The challenge is a cabinet game and its target the second tier.
        ArcadeDailySavedData.Challenge c = ArcadeDailySavedData.challenge(null);
        assertTrue(c.game().onCabinet());
        // Index 1 of tiers() is the second tier.
        assertEquals(c.game().tiers().get(1).minScore(), c.target());
    }

    @Test
    void ticketsAreSpentLooseFirstThenSmallestVouchers() {
        Host h = ExampleHost.start();
        ServerPlayer p = h.steve().player();
        p.getInventory().add(TicketVoucherItem.of(ModItems.TICKET_VOUCHER, 10));
        p.getInventory().add(TicketVoucherItem.of(ModItems.TICKET_VOUCHER, 30));
        Play.give(h.steve(), ModItems.PRIZE_TICKET, 4);
        // 4 loose + 10 + 30 = 44.
        assertEquals(44, ArcadeNetworking.ticketBalance(p));
        // Taking nothing succeeds.
        assertTrue(ArcadeNetworking.takeTickets(p, 0));
        assertFalse(ArcadeNetworking.takeTickets(p, 45), "short: nothing is taken");
        assertEquals(44, ArcadeNetworking.ticketBalance(p));
        // 3 of the 4 loose tickets go first, leaving the vouchers untouched.
        assertTrue(ArcadeNetworking.takeTickets(p, 3));
        assertEquals(1, Play.count(h.steve(), ModItems.PRIZE_TICKET), "loose tickets go first");
        assertTrue(ArcadeNetworking.takeTickets(p, 11), "1 loose + the whole 10 voucher: no change");
        assertEquals(30, ArcadeNetworking.ticketBalance(p));
        // The 30 voucher is the one left.
        assertEquals(1, Play.count(h.steve(), ModItems.TICKET_VOUCHER));
        // A voucher stack with no amount set counts as 0 tickets.
        assertEquals(0, TicketVoucherItem.amount(new ItemStack(ModItems.TICKET_VOUCHER)), "a blank voucher");
        h.stop();
    }

    @Test
    void ownersPriceIsClampedTheyPlayAtBaseAndOnlyTheyManageTheMachine() {
        Host h = ExampleHost.start();
        Connection steve = h.steve();
        Connection alex = h.join("Alex");
        BlockPos pos = Play.place(steve, new BlockPos(0, 64, 0), ModBlocks.ARCADE_CABINET);
        Play.hold(steve, new ItemStack(ModItems.OWNER_KEY));
        steve.useOn(pos, Direction.SOUTH);
        // 9 is above the allowed multiplier and is clamped; h.flush() delivers the panel payload
        // so the clamped value can be read.
        assertTrue(MachineOwners.act(steve.player(), pos, OwnerNetworking.ACTION_PRICE, 9));
        h.flush();
        assertEquals(ArcadeEconomy.OWNER_MAX_PRICE_MULT, steve.lastReceived(OwnerNetworking.PanelPayload.class).mult());
        // Steve, the owner, pays the base of 1 at his own machine.
        assertEquals(1, MachineOwners.price(steve.player(), 1), "the owner plays at the base price");
        Play.stand(alex, pos.south().south(), Direction.NORTH);
        Play.hold(alex, new ItemStack(ModItems.OWNER_KEY));
        // Another player's key on Steve's machine gets a message naming Steve.
        alex.useOn(pos, Direction.SOUTH);
        assertTrue(alex.player().messageTexts().stream().anyMatch(m -> m.contains("Steve")), "taken by Steve");
        assertFalse(MachineOwners.act(alex.player(), pos, OwnerNetworking.ACTION_PRICE, 1));
        // 10 is the base of 2 times the clamped multiplier.
        assertEquals(10, MachineOwners.price(alex.player(), 2));
        // onSpent records a payment of 10 against a base of 2, and refund for that base returns
        // the 10 paid, not the base.
        MachineOwners.onSpent(alex.player(), 2, 10);
        assertEquals(10, MachineOwners.refund(alex.player(), 2), "a refund gives back what was paid");
        // Action code 7 matches no action, so act returns false.
        assertFalse(MachineOwners.act(steve.player(), pos, 7, 0), "an unknown action");
        assertFalse(MachineOwners.act(steve.player(), pos, OwnerNetworking.ACTION_RELEASE, 0));
        assertEquals(2, MachineOwners.price(alex.player(), 2), "released: the base price again");
        h.stop();
    }

    @Test
    void gambaBonusesAreNoOpsWithoutTheGambaMod() {
        Host h = ExampleHost.start();
        ServerPlayer p = h.steve().player();
        // No Gamba mod is loaded in the test host, so the integration reports itself inactive.
        assertFalse(GambaCompat.active());
        for (GambaCompat.Crate crate : GambaCompat.Crate.values()) {
            assertFalse(crate.available());
            // Crate prize ids are still recognised as Gamba prizes even though no crate is
            // available.
            assertTrue(GambaCompat.isGambaPrize(crate.prizeId()));
        }
        assertFalse(GambaCompat.isGambaPrize("skin_neon"));
        // Both bonus overloads, one for an occasion and one for a multiplier with three values,
        // must do nothing: no items and no chat messages.
        GambaCompat.bonus(p, GambaCompat.Occasion.JACKPOT, false, Component.literal("Snake"));
        GambaCompat.bonus(p, 1.0, new int[] {1, 1, 1}, false, Component.literal("Snake"));
        assertTrue(p.getInventory().isEmpty());
        assertTrue(p.messages.isEmpty());
        h.stop();
    }
}
