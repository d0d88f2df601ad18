/*
 * Checks that the seeded simulations repeat exactly. Plinko's closed-form resolve must give the
 * same slot as stepping a ball to the end, and two coin pusher runs from one seed must yield
 * identical lists of falls.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** The seeded simulations that client and server must agree on. */
class SimulationTest {
    @Test
    void plinkoResolveIsWhatSteppingTheBallGives() {
        for (long seed = 0; seed < 300; seed++) {
            // seed % 7 runs from 0 to 6, so the start x cycles through 20, 40 and on up to 140,
            // and 300 seeds cover seven drop points.
            double x = 20 + (seed % 7) * 20;
            PlinkoSim ball = new PlinkoSim(x, seed);
            while (!ball.done) ball.step();
            assertEquals(PlinkoSim.resolve(x, seed), ball.slot, "seed " + seed);
            assertTrue(ball.slot >= -1 && ball.slot <= 12);
        }
    }

    @Test
    void coinPusherIsDeterministicAndDropsCoinsOffTheFront() {
        List<String> a = run(42), b = run(42);
        assertEquals(a, b);
        assertTrue(!a.isEmpty(), "pushed coins fall off the front");
    }

    private static List<String> run(long seed) {
        Random rng = new Random(seed);
        CoinPusherSim sim = new CoinPusherSim();
        sim.seed(rng);
        List<String> falls = new ArrayList<>();
        for (int t = 0; t < 2_000; t++) {
            // Drops a coin every 20 ticks, 100 in the 2,000-tick run, at the chute position for
            // that tick; falls are kept as type:win strings so that two runs compare as plain
            // lists.
            if (t % 20 == 0) sim.drop(CoinPusherSim.chuteX(t), CoinPusherSim.COIN, rng);
            for (CoinPusherSim.Fall f : sim.step()) falls.add(f.type() + ":" + f.win());
        }
        return falls;
    }
}
