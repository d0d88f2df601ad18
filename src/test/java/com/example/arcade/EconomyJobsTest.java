/*
 * Drives whole play sessions on a started ExampleHost: a Connection places a machine, gets tokens
 * or tickets, opens screens and clicks or presses keys, the Host ticks so the server handles the
 * sent payloads, and the test then checks both the server's saved data and the payloads the client
 * last received. Shared helpers open Snake from the cabinet menu, submit a Snake score with its
 * run token, and send a prize purchase, each ticking twice so the server's reply has arrived
 * before the next assertion. The daily test pins ArcadeDailySavedData's static clock, and an
 * after-each hook puts back the system clock.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.client.ArcadeMenuScreen;
import com.example.client.BearSnipPilot;
import com.example.client.BearSnipScreen;
import com.example.client.ClientArcadeState;
import com.example.client.NeonButton;
import com.example.client.OwnerScreen;
import com.example.client.PrizeCounterScreen;
import com.example.client.SnakePilot;
import com.example.client.SnakeScreen;
import com.example.item.TicketVoucherItem;
import com.example.network.ArcadeNetworking;
import com.example.network.OwnerNetworking;
import com.example.network.ShopNetworking;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The shared economy from the start, as players meet it: boards, jackpot, daily challenge, vouchers, owners. */
class EconomyJobsTest {
    /**
     * Every test puts its first machine at this spot; the owner test places a second one three
     * blocks east of it.
     */
    static final BlockPos AT = new BlockPos(0, 64, 0);

    /**
     * ArcadeDailySavedData.clock is static, so a clock fixed by one test would otherwise stay in
     * force for every later test in the same JVM and change their daily challenge.
     */
    @AfterEach
    void realDay() {
        ArcadeDailySavedData.clock = Clock.systemUTC();
    }

    /** Right-clicks the cabinet and clicks Snake, the menu's first game. */
    static SnakeScreen openSnake(Connection c, BlockPos pos) {
        c.useOn(pos, Direction.SOUTH);
        ArcadeMenuScreen menu = assertInstanceOf(ArcadeMenuScreen.class, c.screen());
        // Picks the first NeonButton among the menu's renderables, so this depends on Snake being
        // listed first; the click swaps the client screen, which the next line checks.
        click(c, menu.renderables().stream().filter(w -> w instanceof NeonButton).findFirst().orElseThrow());
        return assertInstanceOf(SnakeScreen.class, c.screen());
    }

    static void click(Connection c, AbstractWidget w) {
        // Clicks two pixels inside the widget's top-left corner so the point falls within its
        // bounds rather than on the edge.
        c.click(w.getX() + 2, w.getY() + 2);
    }

    @Test
    void paidCabinetRunLandsOnTheMachineBoardAndTheServerBoard() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        BlockPos pos = Play.place(c, AT, ModBlocks.ARCADE_CABINET);
        Play.give(c, ModItems.ARCADE_TOKEN, 2);
        // Read before any run so the later check can show that a submission bumped the global
        // board's version.
        int version = ArcadeGlobalScoresSavedData.version();
        openSnake(c, pos);
        // The harmless mistake: a run that crashes at once scores 0 and is placed on no board.
        SnakePilot.start(h, c);
        assertEquals(0, SnakePilot.playTo(h, c, 0));
        // A rank of -1 in the scores reply means the run was placed on no board.
        assertEquals(-1, c.lastReceived(ArcadeNetworking.ScoresPayload.class).rank());
        assertEquals(List.of(), ArcadeScoresSavedData.get(h.level()).top(pos, "snake"));
        // Then a run with an apple or more.
        SnakePilot.sleep(600);
        // Space begins the second run from the same open screen instead of through
        // SnakePilot.start, and it takes the second token, which is why the token count is 0 at
        // the end.
        c.pressKey(GLFW.GLFW_KEY_SPACE);
        h.tick(2);
        int score = SnakePilot.playTo(h, c, 10);
        assertTrue(score >= 10);
        // Boards are keyed by the player's name, so the expected entry pairs "Steve" with whatever
        // score the pilot reached.
        ScoreEntry line = new ScoreEntry("Steve", score);
        assertEquals(List.of(line), ArcadeScoresSavedData.get(h.level()).top(pos, "snake"));
        assertEquals(List.of(line), ArcadeGlobalScoresSavedData.get(h.server()).top("snake"));
        // The world scope is filtered by dimension id; the cabinet stands in the overworld, so the
        // run is listed there too.
        assertEquals(List.of(line), ArcadeGlobalScoresSavedData.get(h.server())
                .top(ArcadeGlobalScoresSavedData.SCOPE_WORLD, "snake", "minecraft:overworld"));
        assertTrue(ArcadeGlobalScoresSavedData.version() > version);
        assertEquals(score, ArcadePlayerBestsSavedData.get(h.server()).best("Steve", "snake"));
        // The client-side copy of the machine board is filled from the server's reply, so it must
        // match the saved data exactly.
        assertEquals(List.of(line), ClientArcadeState.scores(pos, ArcadeGame.SNAKE));
        assertEquals(0, Play.count(c, ModItems.ARCADE_TOKEN));
        h.stop();
    }

    @Test
    void paidPlaysGrowTheJackpotAndATopTierRunClaimsIt() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        Connection alex = h.join("Alex");
        BlockPos pos = Play.place(c, AT, ModBlocks.BEAR_SNIP_MACHINE);
        Play.give(c, ModItems.ARCADE_TOKEN, 3);
        c.useOn(pos, Direction.SOUTH);
        assertInstanceOf(BearSnipScreen.class, c.screen());
        // The pot comes with the open-screen payload, before any token is paid, so it still equals
        // the seed.
        assertEquals(ArcadeEconomy.JACKPOT_SEED, c.lastReceived(ArcadeNetworking.OpenArcadePayload.class).pot());
        BearSnipPilot.start(h, c);
        // Three tokens paid: the pot grows by two a token.
        assertEquals(ArcadeEconomy.JACKPOT_SEED + 6, c.lastReceived(ArcadeNetworking.RunStartedPayload.class).pot());
        // A snip scoring 100 counts as top tier here: it pays TIER4_TICKETS plus the whole pot.
        assertEquals(100, BearSnipPilot.snip(h, c));
        ArcadeNetworking.ScoresPayload scores = c.lastReceived(ArcadeNetworking.ScoresPayload.class);
        // Worked numbers: the pot held seed + 6 when the run ended, the winner takes all of it,
        // and the pot falls back to the seed, as the next checks show.
        assertEquals(ArcadeEconomy.JACKPOT_SEED + 6, scores.jackpotWon());
        assertEquals(ArcadeEconomy.JACKPOT_SEED, scores.pot());
        // Every prize ticket Steve holds comes from this one run, so the count is exactly the tier
        // payout plus the jackpot.
        assertEquals(ArcadeEconomy.TIER4_TICKETS + ArcadeEconomy.JACKPOT_SEED + 6, Play.count(c, ModItems.PRIZE_TICKET));
        assertEquals(ArcadeEconomy.JACKPOT_SEED, ArcadeJackpotSavedData.get(h.server()).pot());
        assertEquals("Steve", ArcadeJackpotSavedData.get(h.server()).lastWinner());
        // Everyone hears it in chat and gets the splash.
        assertTrue(alex.player().messageTexts().contains("Steve won the 106-ticket JACKPOT on Bear Snip!"),
                alex.player().messageTexts().toString());
        // Alex, who did not play, still receives the win payload; 106 is seed + 6, so the seed
        // here is 100.
        assertEquals(106, alex.lastReceived(ArcadeNetworking.JackpotWonPayload.class).amount());
        // The client's shared pot reflects the reseeded value after the win broadcast.
        assertEquals(ArcadeEconomy.JACKPOT_SEED, ClientArcadeState.pot());
        h.stop();
    }

    @Test
    void theDailyChallengeBonusIsPaidOnceADay() {
        // Pins the server's day to midnight UTC of a Snake day before the host starts, so the
        // challenge sent when Snake opens is Snake's.
        ArcadeDailySavedData.clock = Clock.fixed(snakeDay().atStartOfDay(ZoneOffset.UTC).toInstant(), ZoneOffset.UTC);
        Host h = ExampleHost.start();
        Connection c = h.steve();
        BlockPos pos = Play.place(c, AT, ModBlocks.ARCADE_CABINET);
        Play.give(c, ModItems.ARCADE_TOKEN, 2);
        openSnake(c, pos);
        ArcadeNetworking.DailyPayload daily = c.lastReceived(ArcadeNetworking.DailyPayload.class);
        assertEquals("snake", daily.game());
        // The challenge's target is its game's second-tier minimum score, which for Snake is 200.
        assertEquals(200, daily.target());
        assertEquals(ArcadeEconomy.DAILY_BASE, daily.bonus());
        // A run reaching the target pays its tier and the bonus, and the challenge is done for today.
        snakeRunScoring(h, c, pos, 200);
        // The tier payout is taken from the game itself, so the expected total does not hard-code
        // tier values.
        int tier2 = ArcadeGame.SNAKE.payoutFor(200);
        // The jackpot is read from the reply rather than assumed, so the ticket total stays exact
        // whether or not this run took the pot.
        int jackpot = c.lastReceived(ArcadeNetworking.ScoresPayload.class).jackpotWon();
        assertEquals(tier2 + ArcadeEconomy.DAILY_BASE + jackpot, Play.count(c, ModItems.PRIZE_TICKET));
        // The chat line reports the base bonus of 25 at a streak of 1.
        assertTrue(c.player().messageTexts().contains("Daily challenge beaten! +25 tickets (streak: 1 days)"));
        daily = c.lastReceived(ArcadeNetworking.DailyPayload.class);
        assertTrue(daily.done() && daily.justCompleted());
        assertEquals(1, daily.streak());
        assertTrue(ClientArcadeState.dailyDone());
        // Beating it again the same day pays the tier only.
        c.pressKey(GLFW.GLFW_KEY_ESCAPE);
        openSnake(c, pos);
        // Counted after reopening, so the check below measures only the second run.
        int before = Play.count(c, ModItems.PRIZE_TICKET);
        snakeRunScoring(h, c, pos, 200);
        jackpot = c.lastReceived(ArcadeNetworking.ScoresPayload.class).jackpotWon();
        assertEquals(before + tier2 + jackpot, Play.count(c, ModItems.PRIZE_TICKET));
        // The streak stays at 1: a second success on the same day does not count again.
        assertEquals(1, ArcadeDailySavedData.get(h.server()).currentStreak(c.player().getUUID()));
        h.stop();
    }

    /** A day whose challenge is Snake. */
    static LocalDate snakeDay() {
        // Walks forward a day at a time from a fixed start date, pinning the clock to each
        // midnight UTC, until challenge(null) picks Snake; there is no upper bound, so it ends
        // only once some day yields Snake, and it leaves the clock pinned to that day.
        for (LocalDate d = LocalDate.of(2026, 1, 1); ; d = d.plusDays(1)) {
            ArcadeDailySavedData.clock = Clock.fixed(d.atStartOfDay(ZoneOffset.UTC).toInstant(), ZoneOffset.UTC);
            if (ArcadeDailySavedData.challenge(null).game() == ArcadeGame.SNAKE) return d;
        }
    }

    /**
     * Starts a Snake run in the open screen and reports {@code score} for it, as the screen reports a finished
     * run, once enough real time has passed for the score to be plausible.
     */
    static void snakeRunScoring(Host h, Connection c, BlockPos pos, int score) {
        SnakePilot.start(h, c);
        // The run token from the start reply must go with the score submission, so it is taken
        // before sending.
        long token = c.lastReceived(ArcadeNetworking.RunStartedPayload.class).token();
        assertTrue(c.lastReceived(ArcadeNetworking.RunStartedPayload.class).ok());
        SnakePilot.sleep(1200);
        // Sends the submission on the client thread, as the screen would, skipping real play so
        // the score can be exactly 200.
        c.onClient(() -> ClientPlayNetworking.send(new ArcadeNetworking.SubmitScorePayload(pos, "snake", score, token)));
        // Two ticks let the server take the payload and send back its scores reply.
        h.tick(2);
        assertTrue(c.lastReceived(ArcadeNetworking.ScoresPayload.class).accepted());
    }

    @Test
    void aVoucherIsSpentAfterLooseTicketsAndGivesChange() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        BlockPos pos = Play.place(c, AT, ModBlocks.PRIZE_COUNTER);
        Play.give(c, ModItems.PRIZE_TICKET, 5);
        // Two vouchers plus five loose tickets give a balance of 5 + 50 + 20 = 75.
        c.player().getInventory().add(TicketVoucherItem.of(ModItems.TICKET_VOUCHER, 50));
        c.player().getInventory().add(TicketVoucherItem.of(ModItems.TICKET_VOUCHER, 20));
        assertEquals(75, ArcadeNetworking.ticketBalance(c.player()));
        c.useOn(pos, Direction.SOUTH);
        assertInstanceOf(PrizeCounterScreen.class, c.screen());
        // The harmless mistake: a prize dearer than the balance is refused and nothing is taken.
        buy(h, c, pos, "skin_neon");
        // NO_FUNDS is the shop's refusal status; the balance check after it shows that no ticket
        // or voucher was touched.
        assertEquals(ShopNetworking.NO_FUNDS, c.lastReceived(ShopNetworking.ShopResultPayload.class).status());
        assertEquals(75, ArcadeNetworking.ticketBalance(c.player()));
        // 40 tickets: the 5 loose ones, the 20 voucher, and 15 of the 50 voucher, which comes back as 35.
        buy(h, c, pos, "skin_classic");
        assertEquals(ShopNetworking.OK, c.lastReceived(ShopNetworking.ShopResultPayload.class).status());
        // skin_classic costs 40 here: the balance falls from 75 to 35.
        assertEquals(1, Play.count(c, ModItems.SKIN_CLASSIC));
        assertEquals(0, Play.count(c, ModItems.PRIZE_TICKET));
        // One voucher is left: the 20 was used up whole and the 50 was rewritten to 35.
        assertEquals(1, Play.count(c, ModItems.TICKET_VOUCHER));
        assertEquals(35, ArcadeNetworking.ticketBalance(c.player()));
        h.stop();
    }

    /** What the counter screen's buy button sends. */
    static void buy(Host h, Connection c, BlockPos pos, String prize) {
        // Sends the buy on the client thread and ticks twice, so the shop's result payload has
        // arrived before the caller reads it.
        c.onClient(() -> ClientPlayNetworking.send(new ShopNetworking.BuyPayload(pos, prize)));
        h.tick(2);
    }

    @Test
    void anOwnersPriceChangeAltersWhatTheNextPlayerPays() {
        Host h = ExampleHost.start();
        Connection steve = h.steve();
        BlockPos pos = Play.place(steve, AT, ModBlocks.ARCADE_CABINET);
        // Holding the owner key while using the cabinet opens the owner panel instead of the game
        // menu.
        Play.hold(steve, new ItemStack(ModItems.OWNER_KEY));
        steve.useOn(pos, Direction.SOUTH);
        OwnerScreen panel = assertInstanceOf(OwnerScreen.class, steve.screen());
        // One click on the "+" button raises the price multiplier from 1 to 2, which the panel
        // payload confirms after two ticks.
        click(steve, panel.renderables().get(1)); // "+"
        h.tick(2);
        assertEquals(2, steve.lastReceived(OwnerNetworking.PanelPayload.class).mult());
        steve.pressKey(GLFW.GLFW_KEY_ESCAPE);

        Connection alex = h.join("Alex");
        // Alex stands two blocks south, facing north, so his use hits the cabinet's south face.
        Play.stand(alex, pos.south().south(), Direction.NORTH);
        Play.give(alex, ModItems.ARCADE_TOKEN, 1);
        openSnake(alex, pos);
        // The harmless mistake: one token is the base price, but the owner asks two.
        SnakePilot.start(h, alex);
        // With a multiplier of 2 and one token, the start is refused with START_NO_FUNDS and the
        // token is kept.
        assertEquals(ArcadeNetworking.START_NO_FUNDS, alex.lastReceived(ArcadeNetworking.RunStartedPayload.class).status());
        assertTrue(alex.player().messageTexts().contains("The owner charges 2 tokens here."));
        assertEquals(1, Play.count(alex, ModItems.ARCADE_TOKEN));
        // 1 + 2 = 3 tokens; paying 2 leaves 1.
        Play.give(alex, ModItems.ARCADE_TOKEN, 2);
        SnakePilot.start(h, alex);
        assertEquals(ArcadeNetworking.START_OK, alex.lastReceived(ArcadeNetworking.RunStartedPayload.class).status());
        assertEquals(1, Play.count(alex, ModItems.ARCADE_TOKEN));
        alex.pressKey(GLFW.GLFW_KEY_ESCAPE);
        // The owner's price stays at his machine: a coin pusher nobody owns takes one token, into no till.
        BlockPos pusher = Play.place(steve, pos.east(3), ModBlocks.COIN_PUSHER);
        Play.stand(alex, pusher.south().south(), Direction.NORTH);
        // Using the pusher spends Alex's last token at once, without opening a screen.
        alex.useOn(pusher, Direction.SOUTH);
        assertEquals(0, Play.count(alex, ModItems.ARCADE_TOKEN));

        // The owner sees the till in the key's summary and collects it at the machine.
        Play.hold(steve, new ItemStack(ModItems.OWNER_KEY));
        steve.use();
        // A loose check that some summary line contains both digits; it does not pin the line's
        // wording.
        assertTrue(steve.player().messageTexts().stream().anyMatch(m -> m.contains("1") && m.contains("2")),
                steve.player().messageTexts().toString());
        steve.useOn(pos, Direction.SOUTH);
        // Renderable 2 is the panel's collect button; it moves the till's 2 tokens to Steve, and
        // the refreshed panel shows an empty till.
        click(steve, assertInstanceOf(OwnerScreen.class, steve.screen()).renderables().get(2));
        h.tick(2);
        assertEquals(2, Play.count(steve, ModItems.ARCADE_TOKEN));
        assertNotNull(steve.lastReceived(OwnerNetworking.PanelPayload.class));
        assertEquals(0, steve.lastReceived(OwnerNetworking.PanelPayload.class).till());
        h.stop();
    }
}
