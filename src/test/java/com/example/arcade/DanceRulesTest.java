/*
 * Tests Dance Dash judging in two layers. DanceRules.replay rescores a chart from one timing entry
 * per note and rejects arrays that do not fit it. A live ExampleHost session then drives the
 * server with DanceNetworking payloads to show a run that replays validly still refused. It is
 * refused first for finishing too quickly and then for identical timing. The live test needs a set
 * order: start hands out a token that steps and the submit must carry, and the wait before the
 * second submit covers the chart's least elapsed time. Stderr is captured around each submit so
 * the logged refusal reason can be checked.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.network.DanceNetworking;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import java.util.Arrays;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

/** Dance Dash judging and the server's replay of a submitted run. */
class DanceRulesTest {
    /**
     * Songs are registered on first use, so each test works alone and in any order.
     */
    private static DanceChart.Chart chart(String song, DanceChart.Difficulty d) {
        if (DanceSongs.all().isEmpty()) DanceSongs.register();
        return DanceSongs.get(song).song().chart(d);
    }

    @Test
    void aPerfectReplayGradesSAndAMissedChartFails() {
        DanceChart.Chart easy = chart("warm_up", DanceChart.Difficulty.EASY);
        int[] perfect = new int[easy.size()];
        // Alternating offsets of 12 and -20 all judge perfect, giving the full 1 000 000 and an S.
        for (int i = 0; i < perfect.length; i++) perfect[i] = i % 2 == 0 ? 12 : -20;
        DanceRules.Verdict v = DanceRules.replay(easy, DanceChart.Difficulty.EASY, perfect);
        assertTrue(v.valid());
        assertEquals(1_000_000, v.tally().score());
        assertEquals("S", DanceRules.grade(v.tally().gradeIndex()));
        assertTrue(v.tally().allPerfect() && v.tally().fullCombo());

        int[] missed = new int[13]; // 500 life at 40 a miss runs out on the 13th note
        Arrays.fill(missed, DanceRules.MISS);
        DanceRules.Verdict fail = DanceRules.replay(easy, DanceChart.Difficulty.EASY, missed);
        assertTrue(fail.valid());
        // A failed tally has grade index -1, which grade shows as FAIL_LABEL and which pays no
        // tickets.
        assertTrue(fail.tally().failed);
        assertEquals(-1, fail.tally().gradeIndex());
        assertEquals(DanceRules.FAIL_LABEL, DanceRules.grade(fail.tally().gradeIndex()));
        assertEquals(0, ArcadeEconomy.ddrTickets(0, fail.tally().gradeIndex(), false, true));
    }

    @Test
    void replayRefusesRunsThatDoNotFitTheChart() {
        DanceChart.Chart easy = chart("warm_up", DanceChart.Difficulty.EASY);
        // One entry more than the chart has notes is refused, as is the offset 400.
        assertFalse(DanceRules.replay(easy, DanceChart.Difficulty.EASY, new int[easy.size() + 1]).valid());
        assertFalse(DanceRules.replay(easy, DanceChart.Difficulty.EASY, new int[] {400}).valid()); // out of range
        assertFalse(DanceRules.replay(easy, DanceChart.Difficulty.EASY, new int[] {0, 0}).valid()); // stopped early
        // A null chart yields an invalid verdict rather than an exception.
        assertFalse(DanceRules.replay(null, DanceChart.Difficulty.EASY, new int[0]).valid());

        // Twenty-four identical timings are flagged, one that differs by a single unit clears the
        // flag, and three are too few to flag.
        int[] same = new int[24];
        Arrays.fill(same, 30);
        assertTrue(DanceRules.uniformTiming(same));
        same[5] = 31;
        assertFalse(DanceRules.uniformTiming(same));
        assertFalse(DanceRules.uniformTiming(new int[] {30, 30, 30})); // too few hits to tell
    }

    @Test
    void theServerRefusesASubmitThatIsTooFastOrUniform() throws InterruptedException {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        BlockPos pad = Play.place(c, new BlockPos(0, 64, 0), ModBlocks.DANCE_DASH);
        Play.stand(c, pad, Direction.NORTH);
        Play.give(c, ModItems.ARCADE_TOKEN, 4);
        // 4 misses, 24 hits at the very same timing, then a fifth miss fails the hard chart: a valid replay
        int[] scripted = new int[29];
        Arrays.fill(scripted, DanceRules.MISS);
        // Indices 4 to 27 get the hit timing 120, leaving misses at 0 to 3 and at 28: 4 + 24 + 1 =
        // 29 entries.
        Arrays.fill(scripted, 4, 28, 120);
        // replay alone accepts this run, so each refusal below comes from the server's own checks.
        assertTrue(DanceRules.replay(chart("pixel_pulse", DanceChart.Difficulty.HARD),
                DanceChart.Difficulty.HARD, scripted).valid());

        start(h, c, pad);
        // Submitting right after the start, with the token the start just handed out, trips the
        // too-fast check.
        String log = logOf(() -> send(h, c, new DanceNetworking.SubmitPayload(pad, token0(c), scripted)));
        assertFalse(c.lastReceived(DanceNetworking.ResultPayload.class).ok());
        assertTrue(log.contains("finished too quickly"), log);

        Thread.sleep(760); // a new start waits out the restart guard
        long token = start(h, c, pad);
        long started = System.currentTimeMillis();
        // Fifteen step packets carry the live token before the submit.
        for (int i = 0; i < 15; i++) send(h, c, new DanceNetworking.StepPayload(pad, token, i % 4, 2, i, 0, 500));
        // minElapsedMs gives the least real time the first 29 notes can take; sleeping off what is
        // left plus 20 ms gets past the too-fast check, so the uniform-timing check is the one
        // that refuses.
        long least = DanceRules.minElapsedMs(chart("pixel_pulse", DanceChart.Difficulty.HARD), scripted.length);
        Thread.sleep(Math.max(0, least - (System.currentTimeMillis() - started)) + 20);
        log = logOf(() -> send(h, c, new DanceNetworking.SubmitPayload(pad, token, scripted)));
        assertTrue(log.contains("identical timing on every step"), log);
        DanceNetworking.ResultPayload r = c.lastReceived(DanceNetworking.ResultPayload.class);
        assertFalse(r.ok());
        // Neither refused run pays out prize tickets.
        assertEquals(0, Play.count(c, ModItems.PRIZE_TICKET));
        assertEquals(0, Play.count(c, ModItems.ARCADE_TOKEN)); // both runs were paid for
    }

    private static long token0(Connection c) {
        return c.lastReceived(DanceNetworking.StartedPayload.class).token();
    }

    /** What the mod logged (to stderr) while {@code action} ran. */
    private static String logOf(Runnable action) {
        // System.err is swapped for a buffer and restored in finally, so a failing action cannot
        // leave stderr redirected for later tests.
        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    private static long start(Host h, Connection c, BlockPos pad) {
        // The start must report status 0, and its token is what later packets carry.
        send(h, c, new DanceNetworking.StartPayload(pad, "pixel_pulse", 2));
        DanceNetworking.StartedPayload started = c.lastReceived(DanceNetworking.StartedPayload.class);
        assertEquals(0, started.status());
        return started.token();
    }

    private static void send(Host h, Connection c, net.minecraft.network.protocol.common.custom.CustomPacketPayload p) {
        // The payload is sent from the client side of the connection, and flush runs the host so
        // the replies can be read through lastReceived as soon as this returns.
        c.onClient(() -> ClientPlayNetworking.send(p));
        h.flush();
    }
}
