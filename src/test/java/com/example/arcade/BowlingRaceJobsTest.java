/*
 * Plays the bowling alley and the Pig Rush race cabinet end to end, each on a fresh host stopped
 * in a finally block. Bowling holds use for the charge time and releases, ball after ball, until
 * the lane goes inactive. The test then recomputes score and tickets from the recorded rolls. Pig
 * Rush runs on the client screen through key presses. A forged finish time is sent first, and the
 * test checks that the server refuses it. A real lap follows, alternating left and right and
 * jumping just before each hurdle.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.block.entity.BowlingLaneBlockEntity;
import com.example.client.ClientRace;
import com.example.network.RaceNetworking;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Bowling and Pig Rush played from the start: a full game at the alley, a lap at the race cabinet. */
class BowlingRaceJobsTest {
    /**
     * Both machines are placed here.
     */
    private static final BlockPos AT = new BlockPos(0, 64, 0);

    @Test
    void bowlingTenFramesThroughChargeAndReleaseScoreAndPayByTier() {
        Host h = ExampleHost.start();
        try {
            Connection c = h.steve();
            Play.place(c, AT, ModBlocks.BOWLING_ALLEY);
            Play.hold(c, new ItemStack(ModItems.ARCADE_TOKEN, 2));
            // With 2 tokens in the main hand, the click pays both and hands over a bowling ball.
            c.useOn(AT, Direction.UP);
            assertEquals(0, Play.count(c, ModItems.ARCADE_TOKEN));
            assertTrue(c.player().getMainHandItem().is(ModItems.BOWLING_BALL));
            BowlingLaneBlockEntity lane = (BowlingLaneBlockEntity) h.level().getBlockEntity(AT);

            // The mistake: a ball let go at once is too weak to bowl.
            c.use();
            // One tick of charge is the weak case: the warning is sent and the empty rolls list
            // shows nothing was bowled.
            h.tick(1);
            c.player().releaseUsingItem();
            assertTrue(c.player().messageTexts().contains("Hold the ball back a little longer."));
            assertTrue(lane.rolls().isEmpty());

            // A full game has at most 21 balls: two in each of nine frames and three in the tenth.
            // The loop stops early once the lane goes inactive.
            for (int ball = 0; ball < 21 && lane.active(); ball++) {
                c.use();
                // Holding for BOWL_CHARGE_TICKS gives enough charge for a real roll.
                h.tick(ArcadeEconomy.BOWL_CHARGE_TICKS);
                c.player().releaseUsingItem();
                h.tick(1);
                // Waits up to 250 ticks for the roll to finish and the lane to return to
                // PHASE_READY before the next ball.
                for (int t = 0; t < 250 && lane.active() && lane.phase() != BowlingLaneBlockEntity.PHASE_READY; t++) {
                    h.tick();
                }
            }
            assertFalse(lane.active());
            // complete and total recompute the game from the stored rolls, apart from the lane's
            // own payout, which is then compared against them.
            assertTrue(BowlingManager.complete(lane.rolls()));
            int score = BowlingManager.total(lane.rolls());
            int tickets = ArcadeEconomy.bowlTickets(score);
            assertEquals(tickets, lane.tickets());
            assertEquals(tickets, Play.count(c, ModItems.PRIZE_TICKET));
            assertTrue(c.player().messageTexts().stream().anyMatch(m -> m.startsWith("Bowling: " + score + " points, ")
                    && m.endsWith("Tickets: " + tickets)));
            // The ball is expected to be gone from the inventory once the game ends.
            assertEquals(0, Play.count(c, ModItems.BOWLING_BALL));
        } finally {
            h.stop();
        }
    }

    @Test
    void pigRushLapOnTheClientFinishesInAPlaceAndPaysAndATooFastLapIsRefused() {
        Host h = ExampleHost.start();
        try {
            Connection c = h.steve();
            Play.place(c, AT, ModBlocks.RACE_CABINET);
            Play.give(c, ModItems.ARCADE_TOKEN, 4);
            // Using the cabinet's north face opens the race screen, and ENTER starts a race that
            // takes 2 of the 4 tokens.
            c.useOn(AT, Direction.NORTH);
            ClientRace.RaceScreen screen = (ClientRace.RaceScreen) c.screen();
            c.pressKey(GLFW.GLFW_KEY_ENTER);
            assertEquals(2, Play.count(c, ModItems.ARCADE_TOKEN));

            // A lap reported faster than any pig can run is refused, and the race is over.
            long token = c.lastReceived(RaceNetworking.StartedPayload.class).token();
            // Sends the real start token with a time 100 centiseconds under minTimeCs(0). The
            // server answers with the refusal message and the screen moves to RESULT.
            c.onClient(() -> ClientPlayNetworking.send(new RaceNetworking.FinishPayload(AT, token,
                    RaceManager.minTimeCs(0) - 100, new int[] {0, 1000})));
            // flush delivers the client packet to the server before the checks.
            h.flush();
            assertTrue(c.player().messageTexts().contains("Lap refused: faster than any pig can run."));
            assertEquals("RESULT", screen.phase());

            // A second ENTER starts a new race with the last 2 tokens.
            c.pressKey(GLFW.GLFW_KEY_ENTER);
            assertEquals(0, Play.count(c, ModItems.ARCADE_TOKEN));
            // Hurdle positions in screen progress units as this test uses them.
            int[] hurdles = {150, 320, 480, 640, 800, 930};
            boolean left = true;
            for (int t = 0; t < 1500 && !screen.phase().equals("RESULT"); t++) {
                double at = screen.progress();
                boolean jump = false;
                // UP is pressed in the four units before each hurdle, for example at progress 146
                // to 149 for the first.
                for (int hurdle : hurdles) jump |= at >= hurdle - 4 && at < hurdle;
                if (jump) {
                    c.pressKey(GLFW.GLFW_KEY_UP);
                } else {
                    // On every other tick LEFT and RIGHT alternate, which is the running input
                    // this lap relies on.
                    c.pressKey(left ? GLFW.GLFW_KEY_LEFT : GLFW.GLFW_KEY_RIGHT);
                    left = !left;
                }
                h.tick();
            }
            RaceNetworking.ResultPayload result = c.lastReceived(RaceNetworking.ResultPayload.class);
            assertTrue(result.ok());
            assertEquals(1, result.place());
            // A first place under par for track 0 pays raceTickets(1, true), which the message
            // shows as 42.
            assertTrue(result.timeCs() < ArcadeEconomy.raceParCs(0));
            assertEquals(ArcadeEconomy.raceTickets(1, true), result.tickets());
            assertEquals(result.tickets(), Play.count(c, ModItems.PRIZE_TICKET));
            assertTrue(c.player().messageTexts().contains("Pig Rush: place 1 in "
                    + ArcadeEconomy.formatRaceTime(result.timeCs()) + ". Tickets: 42"));
        } finally {
            h.stop();
        }
    }
}
