/*
 * Checks the spectator limits in one session. Steve starts Snake, Dot is refused when she tries to
 * watch herself, and then she watches Steve. A burst of five cheers lets four through, a bet
 * placed before the run starts is refused, and a bet with nothing staked against it is returned in
 * full when the run ends.
 */
package com.example.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.client.spectate.SpectateScreen;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The spectators' limits: cheers per three seconds, bets only in a run, a bet with no one against it refunded. */
class SpectateRulesTest {
    private static final BlockPos CABINET = new BlockPos(0, 64, 0);

    @Test
    void cheersAreLimitedAndBetsNeedARunAndAnOpposingSide() throws InterruptedException {
        Host h = ExampleHost.start();
        Connection a = h.steve();
        Connection d = h.join("Dot");
        Play.place(a, CABINET, ModBlocks.ARCADE_CABINET);
        Play.give(a, ModItems.ARCADE_TOKEN, 1);
        Play.give(d, ModItems.PRIZE_TICKET, 5);
        a.useOn(CABINET, Direction.SOUTH);
        Play.clickButton(a, "Snake");
        h.serverTick();
        h.clientTick(a); // streaming
        // Watching oneself returns 0, while the watch of Steve on the next line returns 1 and
        // opens the spectate screen.
        assertEquals(0, d.command("arcade watch Dot")); // not oneself
        assertEquals(1, d.command("arcade watch Steve"));
        assertInstanceOf(SpectateScreen.class, d.screen());

        for (int i = 0; i < 5; i++) d.pressKey(GLFW.GLFW_KEY_3);
        // Five presses in a row yield only four cheer payloads at Steve; the fifth falls within
        // the limit.
        assertEquals(4, a.received().stream().filter(p -> p instanceof SpectateNetworking.CheeredPayload).count());

        Play.clickButton(d, "Bet: 25");
        Play.clickButton(d, "Bet: 100"); // 5 tickets
        Play.clickButton(d, "Falls short"); // no run yet
        assertEquals("Betting is closed for this run", d.player().messageTexts().getLast());
        a.pressKey(GLFW.GLFW_KEY_W);
        // Now the run has begun, so the whole 5-ticket stake is taken and Dot is left with none.
        Play.clickButton(d, "Falls short");
        assertEquals(0, Play.count(d, ModItems.PRIZE_TICKET));
        // Up to 200 passes of frame, ticks and a 15 ms sleep, stopping once Steve's scores payload
        // marks the end of the run.
        for (int i = 0; i < 200 && a.lastReceived(ArcadeNetworking.ScoresPayload.class) == null; i++) {
            a.onClient(() -> a.client().extractFrame());
            h.serverTick();
            h.clientTick(a);
            Thread.sleep(15);
        }
        SpectateNetworking.BetsPayload bets = d.lastReceived(SpectateNetworking.BetsPayload.class);
        // With only Dot's side staked the result is void, and her 5 tickets come back.
        assertEquals(SpectateNetworking.RESULT_VOID, bets.n(SpectateNetworking.N_RESULT));
        assertEquals(5, Play.count(d, ModItems.PRIZE_TICKET));
    }
}
