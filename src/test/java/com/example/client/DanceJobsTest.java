/*
 * Plays one Dance Dash song end to end on the real clock. Standing on the placed pad opens the
 * song menu. A first start is refused for lack of tokens, and a second, with two tokens, opens the
 * play screen. The loop then presses each note's lane key near its time, rendering client frames
 * and ticking the host until a result payload arrives. The result must be grade S with a full
 * combo, and the tickets paid must match ArcadeEconomy.ddrTickets.
 */
package com.example.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.DanceChart;
import com.example.network.DanceNetworking;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Dance Dash from the start: the pad opens the menu, a song is danced on the lane keys and paid by grade. */
class DanceJobsTest {
    /**
     * Indexed by a note's lane, 0 to 3.
     */
    private static final int[] LANE_KEY = {GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_RIGHT};

    @Test
    void aSongDancedOnThePadIsReplayedAndPaidByGrade() throws InterruptedException {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        BlockPos pad = Play.place(c, new BlockPos(0, 64, 0), ModBlocks.DANCE_DASH);

        Play.stand(c, pad, Direction.NORTH);
        c.player().setOnGround(true); // as the client's movement reports it on the pad
        h.tick(4);
        ClientDance.MenuScreen menu = assertInstanceOf(ClientDance.MenuScreen.class, c.screen());
        assertEquals("warm_up", menu.songs.getFirst().id());

        c.click(240, 45); // warm_up, easy: no tokens yet
        // A refused start reports status 2; a started song reports 0.
        assertEquals(2, c.lastReceived(DanceNetworking.StartedPayload.class).status());
        assertEquals("Not enough tokens", menu.status);

        Play.give(c, ModItems.ARCADE_TOKEN, 2);
        c.click(240, 45);
        assertEquals(0, c.lastReceived(DanceNetworking.StartedPayload.class).status());
        // Both tokens given are spent, so starting the song costs exactly two.
        assertEquals(0, Play.count(c, ModItems.ARCADE_TOKEN));
        ClientDance.PlayScreen play = assertInstanceOf(ClientDance.PlayScreen.class, c.screen());

        List<DanceChart.Note> notes = play.chart.notes();
        int next = 0;
        long lastTick = System.nanoTime();
        while (c.lastReceived(DanceNetworking.ResultPayload.class) == null) {
            long t = play.songMs();
            // The (next % 3) * 7 - 7 term presses in a repeating pattern of 7 ms early, on time
            // and 7 ms late: note 0 at time - 7, note 1 at time, note 2 at time + 7. Grade S is
            // still expected with these presses.
            if (next < notes.size() && t >= notes.get(next).timeMs() + (next % 3) * 7 - 7) {
                c.pressKey(LANE_KEY[notes.get(next).lane()]);
                next++;
            }
            c.onClient(() -> c.client().extractFrame()); // a frame: the play screen judges and submits
            h.flush();
            // Ticks the host about twenty times a second of real time while frames run as fast as
            // the loop allows.
            if (System.nanoTime() - lastTick >= 50_000_000L) { // a game tick every 50 ms
                lastTick = System.nanoTime();
                h.tick();
            }
            // A short sleep lets the song clock advance between passes without a busy spin.
            Thread.sleep(1);
        }
        DanceNetworking.ResultPayload result = c.lastReceived(DanceNetworking.ResultPayload.class);
        assertTrue(result.ok());
        assertEquals(0, result.grade()); // S
        assertTrue(result.fc());
        // The expected payout comes from the economy's own formula rather than a fixed number, and
        // both the payload and the inventory must equal it.
        int tickets = ArcadeEconomy.ddrTickets(0, 0, true, false);
        assertEquals(tickets, result.tickets());
        assertEquals(tickets, Play.count(c, ModItems.PRIZE_TICKET));
        assertTrue(c.player().messageTexts().contains(
                "Dance Dash: Warm Up (Easy) - grade S, score 1000000, max combo 14, " + tickets + " tickets"));
    }
}
