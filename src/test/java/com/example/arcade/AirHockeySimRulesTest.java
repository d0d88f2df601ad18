/*
 * Unit tests that drive AirHockeySim directly. Each test builds a fresh sim from the shared
 * physics settings and places the puck by hand through its public fields. It then calls step with
 * per-side target x, target z and a third per-side array, and checks the returned scorer, the hit
 * counters and the sign of the velocity afterwards.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The air hockey table's physics: serves, goals, walls and mallets. */
class AirHockeySimRulesTest {
    /**
     * Per-side third argument to step, 1 for both sides.
     */
    private static final double[] FAST = {1, 1};

    private static AirHockeySim sim() {
        return new AirHockeySim(ArcadeEconomy.AIRHOCKEY_PHYSICS);
    }

    /** Ticks with both mallets parked at the side walls until a side scores, or -1. */
    private static int playUnopposed(AirHockeySim sim, int maxTicks) {
        // Both mallets aim at x ±0.7 near the side walls on their home lines, which leaves the
        // centre lane open for the puck.
        double[] tx = {-0.7, 0.7};
        double[] tz = {AirHockeySim.home(0), AirHockeySim.home(1)};
        for (int t = 0; t < maxTicks; t++) {
            // step returns the side that scored this tick, or a negative value when nobody did.
            int scored = sim.step(tx, tz, FAST, true);
            if (scored >= 0) return scored;
        }
        return -1;
    }

    @Test
    void aServedPuckScoresOnTheFarSideWhenUnopposed() {
        AirHockeySim red = sim();
        // Side 0 (red) serves from negative z moving toward +z. Unopposed, red's own serve is
        // credited to side 0 within 400 ticks, and blue's serve mirrors it.
        red.serve(0);
        assertTrue(red.pz < 0 && red.vz > 0, "red serves from its half toward blue's goal");
        assertEquals(0, playUnopposed(red, 400));

        AirHockeySim blue = sim();
        blue.serve(1);
        assertEquals(1, playUnopposed(blue, 400));
    }

    @Test
    void wallsReflectThePuckAndOnlyTheMouthScores() {
        AirHockeySim side = sim();
        side.px = 0.7;
        side.vx = 0.2;
        // A puck at x 0.7 moving +0.2 crosses the side wall within one tick. That gives one wall
        // hit, a flipped vx, and a puck pulled back inside HALF_WIDTH - PUCK_RADIUS.
        side.step(new double[] {0, 0}, new double[] {-1.05, 1.05}, FAST, true);
        assertEquals(1, side.wallHits);
        assertTrue(side.vx < 0 && side.px <= AirHockeySim.HALF_WIDTH - AirHockeySim.PUCK_RADIUS);

        AirHockeySim end = sim();
        end.px = 0.6; // beside the goal mouth
        end.pz = 1.2;
        end.vz = 0.2;
        // Blue's mallet is set and aimed at x -0.7 with a third argument of 0, so the puck reaches
        // the end wall untouched. A return of -1 shows that x 0.6 lies outside the mouth.
        end.mx[1] = -0.7;
        assertEquals(-1, end.step(new double[] {0, -0.7}, new double[] {-1.05, 1.05}, new double[] {0, 0}, true));
        assertEquals(1, end.wallHits);
        assertTrue(end.vz < 0);
    }

    @Test
    void malletsHitThePuckBackAndStayInTheirOwnHalf() {
        AirHockeySim s = sim();
        s.px = 0;
        s.pz = 0.7;
        s.vz = 0.2; // straight at blue's mallet at home
        // The puck at z 0.7 moving +0.2 runs into blue's mallet on its line, counts one mallet
        // hit, and leaves moving toward -z.
        s.step(new double[] {0, 0}, new double[] {-1.05, 1.05}, new double[] {0, 0}, true);
        assertEquals(1, s.malletHits);
        assertTrue(s.vz < 0, "bounced back toward red");

        AirHockeySim reach = sim();
        // The targets lie far off the table. Red's mallet ends exactly on z 0 and at x HALF_WIDTH
        // - MALLET_RADIUS, so it is clamped to the centre line and the side wall.
        reach.step(new double[] {5, 0}, new double[] {1, 1}, new double[] {5, 5}, false); // red reaches over the line
        assertEquals(0, reach.mz[0], 1e-9);
        assertEquals(AirHockeySim.HALF_WIDTH - AirHockeySim.MALLET_RADIUS, reach.mx[0], 1e-9);
    }
}
