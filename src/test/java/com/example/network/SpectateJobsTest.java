/*
 * Drives a whole spectating session through a test host. A player starts Snake at an arcade
 * cabinet. Other players find the stream from a spectator tablet or a command, cheer, and bet
 * prize tickets on whether the run beats the best score. The tests then check the payloads each
 * client received and every ticket count. The `tick` helper advances the server together with only
 * the playing client. The second test ends the stream mid-run to check that stakes come back to a
 * bettor who rejoins.
 */
package com.example.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.client.SnakeScreen;
import com.example.client.spectate.SpectateListScreen;
import com.example.client.spectate.SpectateScreen;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Spectating from the start: a stream watched from the tablet, a cheer, bets paid pari-mutuel when the run ends. */
class SpectateJobsTest {
    /**
     * Both tests place the cabinet here, and the first stands the tablet watcher six blocks south
     * of it.
     */
    private static final BlockPos CABINET = new BlockPos(0, 64, 0);

    /** A server tick and the player's own client tick (the watchers' clients only receive). */
    private static void tick(Host h, Connection player, int n) {
        // Each step runs the server tick before the player's client tick, so a tick count is the
        // number of such pairs.
        for (int i = 0; i < n; i++) {
            h.serverTick();
            h.clientTick(player);
        }
    }

    @Test
    void aWatcherFromTheTabletSeesTheStreamCheersAndIsPaidByTheBetRule() throws InterruptedException {
        Host h = ExampleHost.start();
        Connection a = h.steve();
        Connection b = h.join("Bea");
        Connection c = h.join("Cal");
        Play.place(a, CABINET, ModBlocks.ARCADE_CABINET);
        Play.give(a, ModItems.ARCADE_TOKEN, 1);
        a.useOn(CABINET, Direction.SOUTH);
        Play.clickButton(a, "Snake");
        assertInstanceOf(SnakeScreen.class, a.screen());
        tick(h, a, 1); // the snake screen streams

        Play.stand(b, CABINET.south(6), Direction.NORTH);
        Play.hold(b, new ItemStack(ModItems.SPECTATOR_TABLET));
        Play.give(b, ModItems.PRIZE_TICKET, 500);
        b.use();
        // Only Steve is streaming, so the tablet list holds just his name; Bea and Cal are not
        // playing.
        assertEquals(java.util.List.of("Steve"), b.lastReceived(SpectateNetworking.TabletListPayload.class).names());
        assertInstanceOf(SpectateListScreen.class, b.screen());
        Play.clickButton(b, "Steve");
        assertInstanceOf(SpectateScreen.class, b.screen());
        tick(h, a, 10);
        SpectateNetworking.FeedPayload feed = b.lastReceived(SpectateNetworking.FeedPayload.class);
        assertNotNull(feed); // a frame of Steve's screen, captured, relayed and decoded
        assertEquals(SpectateNetworking.HQ, feed.kind());
        assertTrue(a.player().messageTexts().contains("Bea is watching you play"));

        b.pressKey(GLFW.GLFW_KEY_1);
        assertEquals("Bea", a.lastReceived(SpectateNetworking.CheeredPayload.class).from());

        Play.give(c, ModItems.PRIZE_TICKET, 5);
        // Cal joins by command instead of the tablet; the assertion expects the command to return
        // 1.
        assertEquals(1, c.command("arcade watch Steve"));
        a.pressKey(GLFW.GLFW_KEY_W); // the run starts, heading for the top wall
        assertEquals(0, Play.count(a, ModItems.ARCADE_TOKEN));
        Play.clickButton(c, "Bet: 25");
        Play.clickButton(c, "Bet: 100");
        Play.clickButton(c, "Beats best"); // 5 on beats
        Play.clickButton(b, "Falls short"); // 25 on short
        Play.clickButton(b, "Bet: 25");
        // After Bea's first 25, each of the four clicks adds 100, so 25 + 4 × 100 = 425.
        for (int i = 0; i < 4; i++) Play.clickButton(b, "Falls short"); // 425 in all
        Play.clickButton(b, "Falls short"); // 525 would pass the limit
        assertEquals("You can bet at most 500 tickets on one run", b.player().messageTexts().getLast());
        // Bea had 500 and staked 425, leaving 75; the refused click took nothing.
        assertEquals(75, Play.count(b, ModItems.PRIZE_TICKET));
        // Cal held only 5 tickets, and all of them are staked.
        assertEquals(0, Play.count(c, ModItems.PRIZE_TICKET));

        // The run ends when Steve's client receives the scores payload. Up to 200 steps are
        // allowed, each sleeping 15 ms, because the snake moves on wall-clock time, not on ticks.
        for (int i = 0; i < 200 && a.lastReceived(ArcadeNetworking.ScoresPayload.class) == null; i++) {
            a.onClient(() -> a.client().extractFrame()); // the snake moves on the real clock
            tick(h, a, 1);
            Thread.sleep(15);
        }
        SpectateNetworking.BetsPayload bets = b.lastReceived(SpectateNetworking.BetsPayload.class);
        // A rank of zero or more counts as beating the best score.
        int score = a.lastReceived(ArcadeNetworking.ScoresPayload.class).rank() >= 0 ? 1 : 0;
        int result = bets.n(SpectateNetworking.N_RESULT);
        assertEquals(score > 0 ? SpectateNetworking.RESULT_BEAT : SpectateNetworking.RESULT_SHORT, result);
        // the winning side shares the losing pool by stake: 425 + 5 or 5 + 425
        assertEquals(result == SpectateNetworking.RESULT_SHORT ? 75 + 430 : 75, Play.count(b, ModItems.PRIZE_TICKET));
        // If the result is a beat, Cal gets back his 5 plus Bea's 425. If it falls short, Cal's 5
        // went to Bea and he ends with nothing.
        assertEquals(result == SpectateNetworking.RESULT_BEAT ? 430 : 0, Play.count(c, ModItems.PRIZE_TICKET));
    }

    @Test
    void aBettorWhoLeavesBeforeTheRunEndsGetsTheTicketsOnReturn() {
        Host h = ExampleHost.start();
        Connection a = h.steve();
        Connection d = h.join("Dot");
        Play.place(a, CABINET, ModBlocks.ARCADE_CABINET);
        Play.give(a, ModItems.ARCADE_TOKEN, 1);
        Play.give(d, ModItems.PRIZE_TICKET, 5);
        a.useOn(CABINET, Direction.SOUTH);
        Play.clickButton(a, "Snake");
        tick(h, a, 1); // streaming
        assertEquals(1, d.command("arcade watch Steve"));
        a.pressKey(GLFW.GLFW_KEY_W);
        Play.clickButton(d, "Bet: 25");
        Play.clickButton(d, "Bet: 100"); // 5 tickets
        Play.clickButton(d, "Falls short");
        // Dot has staked all 5 tickets, so the refund below is the only way the count returns to
        // 5.
        assertEquals(0, Play.count(d, ModItems.PRIZE_TICKET));
        h.disconnect(d);
        h.disconnect(a); // the stream ends mid-run: the bets are refunded
        // Dot rejoins after the stream has ended, and the new connection's inventory holds the 5
        // refunded tickets.
        assertEquals(5, Play.count(h.join("Dot"), ModItems.PRIZE_TICKET));
    }
}
