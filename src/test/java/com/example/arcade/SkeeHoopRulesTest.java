/*
 * Checks the pure rules behind the skee-ball and Hoop Shot machines without a running game. It
 * drives SkeeBallSim and HoopSim to their end with fixed inputs and checks the outcome. It also
 * maps landing points straight to pockets, and checks the sliding hoop's offset, the throw-area
 * test and the ticket tiers in ArcadeEconomy. The helpers roll and shot each run a simulation
 * until it reports done and return the finished object, so each test only reads its results.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules skee-ball and Hoop Shot rest on: the two ball sims, the throwing area and the ticket tiers. */
class SkeeHoopRulesTest {

    /**
     * Events are cleared before every step so each step's flags describe that step alone; the loop
     * has no step cap, so it depends on the sim reaching done.
     */
    private static SkeeBallSim roll(float power, float aim) {
        SkeeBallSim sim = new SkeeBallSim(power, aim);
        while (!sim.done()) {
            sim.clearEvents();
            sim.step();
        }
        return sim;
    }

    /** A shot from two blocks out, hand 1.33 high, at {@code pitch} with the speed of a 6-tick charge. */
    private static HoopSim shot(double pitch) {
        // The charge speed moves linearly from HOOP_MIN_SPEED toward HOOP_MAX_SPEED by 6 out of
        // HOOP_CHARGE_TICKS; 6.0 keeps the division in doubles, so it cannot truncate to 0 when
        // the charge ticks exceed 6.
        double speed = ArcadeEconomy.HOOP_MIN_SPEED + 6.0 / ArcadeEconomy.HOOP_CHARGE_TICKS
                * (ArcadeEconomy.HOOP_MAX_SPEED - ArcadeEconomy.HOOP_MIN_SPEED);
        double r = Math.toRadians(pitch);
        // The throw heads toward negative x from x = 2, and its vertical part is -sin(pitch) times
        // speed, so a negative pitch throws upward: at -61 degrees that is about 0.87 of the speed
        // up and 0.48 of it forward.
        HoopSim sim = new HoopSim(2.0f, 1.33f, 0f, (float) (-Math.cos(r) * speed), (float) (-Math.sin(r) * speed), 0f,
                HoopSim.STILL);
        // Capped at 200 steps so a shot that never finishes ends the loop; the flat shot below
        // must still report done within that cap.
        for (int t = 0; t < 200 && !sim.done; t++) sim.step();
        return sim;
    }

    @Test
    void skeeBallKnownRollsLandInTheirPockets() {
        // A straight BULL_POWER roll lands in 50, and POCKET_POWER lands in 100 with either +4 or
        // -4 degrees of aim.
        assertEquals(50, roll(SkeeBallSim.BULL_POWER, 0).pocket());
        assertEquals(100, roll(SkeeBallSim.POCKET_POWER, 4).pocket());
        assertEquals(100, roll(SkeeBallSim.POCKET_POWER, -4).pocket());
        // Too weak to clear the ramp: back into the gutter for nothing.
        assertEquals(0, roll(0, 0).pocket());
        // Full power straight bounces off the back board into the outer ring.
        SkeeBallSim hard = new SkeeBallSim(1, 0);
        boolean launched = false;
        boolean back = false;
        while (!hard.done()) {
            hard.clearEvents();
            hard.step();
            // The flags are ORed across steps because clearEvents wipes them before each step; a
            // flag seen once stays true.
            launched |= hard.evLaunch;
            back |= hard.evBack;
        }
        assertTrue(launched && back);
        assertEquals(10, hard.pocket());
        // Aim past the limit is held to it.
        assertEquals(roll(0.5f, ArcadeEconomy.SKEE_MAX_AIM_DEG).pocket(), roll(0.5f, 40).pocket());
    }

    @Test
    void skeePocketsByWhereTheBallLands() {
        // Pockets by distance from BULL_A in RING units: 1.5 rings along the lane gives 40, 2.5
        // rings sideways 30, 3.5 rings back 20, 5 rings back 10; the corner point scores 100 on
        // either side and still does 0.1 past CORNER_A.
        assertEquals(50, SkeeBallSim.pocketAt(SkeeBallSim.BULL_A, 0));
        assertEquals(40, SkeeBallSim.pocketAt(SkeeBallSim.BULL_A + 1.5 * SkeeBallSim.RING, 0));
        assertEquals(30, SkeeBallSim.pocketAt(SkeeBallSim.BULL_A, -2.5 * SkeeBallSim.RING));
        assertEquals(20, SkeeBallSim.pocketAt(SkeeBallSim.BULL_A - 3.5 * SkeeBallSim.RING, 0));
        assertEquals(10, SkeeBallSim.pocketAt(SkeeBallSim.BULL_A - 5 * SkeeBallSim.RING, 0));
        assertEquals(100, SkeeBallSim.pocketAt(SkeeBallSim.CORNER_A, SkeeBallSim.CORNER_C));
        assertEquals(100, SkeeBallSim.pocketAt(SkeeBallSim.CORNER_A + 0.1, -SkeeBallSim.CORNER_C));
    }

    @Test
    void hoopKnownShotsSwishBankOrMiss() {
        // At -61 degrees the ball scores without touching board or rim and is returned; -45 scores
        // only after touching board or rim; a flat shot fails to score but still finishes.
        HoopSim swish = shot(-61);
        assertTrue(swish.scored);
        assertTrue(swish.swish());
        assertTrue(swish.returned);

        HoopSim bank = shot(-45);
        assertTrue(bank.scored);
        assertFalse(bank.swish());
        assertTrue(bank.touchedBoard || bank.touchedRim);

        HoopSim flat = shot(0);
        assertFalse(flat.scored);
        assertTrue(flat.done);
    }

    @Test
    void hoopSlidesOnlyWhenMovingAndShotsComeFromInFront() {
        // STILL means no slide at all; a moving hoop starts at offset 0 and reaches the full
        // HOOP_SLIDE_AMPLITUDE a quarter period in.
        assertEquals(0, HoopSim.hoopOffset(HoopSim.STILL));
        assertEquals(0, HoopSim.hoopOffset(0), 1e-9);
        assertEquals(ArcadeEconomy.HOOP_SLIDE_AMPLITUDE,
                HoopSim.hoopOffset(ArcadeEconomy.HOOP_SLIDE_PERIOD_TICKS / 4), 1e-3);

        // Exactly HOOP_THROW_SIDE sideways still counts, and so does half a block past
        // HOOP_THROW_RANGE; 6 blocks out, just past the side limit and 0.3 blocks out are all
        // refused.
        assertTrue(HoopManager.inThrowArea(2.0, 0));
        assertTrue(HoopManager.inThrowArea(ArcadeEconomy.HOOP_THROW_RANGE + 0.5, ArcadeEconomy.HOOP_THROW_SIDE));
        assertFalse(HoopManager.inThrowArea(6.0, 0));
        assertFalse(HoopManager.inThrowArea(2.0, ArcadeEconomy.HOOP_THROW_SIDE + 0.1));
        assertFalse(HoopManager.inThrowArea(0.3, 0));
    }

    @Test
    void ticketTiers() {
        // Skee tickets start at 150 points (149 pays 0, 150 pays 2, 850 pays 45); hoop tickets
        // start at 20 (3 tickets), 40 pays 8, and 100 pays 50 and is the lowest score in the
        // jackpot tier, since 99 is not.
        assertEquals(0, ArcadeEconomy.skeeTickets(149));
        assertEquals(2, ArcadeEconomy.skeeTickets(150));
        assertEquals(45, ArcadeEconomy.skeeTickets(850));
        assertEquals(0, ArcadeEconomy.hoopTickets(19));
        assertEquals(3, ArcadeEconomy.hoopTickets(20));
        assertEquals(8, ArcadeEconomy.hoopTickets(40));
        assertEquals(50, ArcadeEconomy.hoopTickets(100));
        assertTrue(ArcadeEconomy.hoopJackpotTier(100));
        assertFalse(ArcadeEconomy.hoopJackpotTier(99));
    }
}
