/*
 * Checks the plain rule helpers behind bowling and the Pig Rush race by asserting on fixed inputs.
 * BowlingManager turns a flat list of pins knocked per ball into running frame totals, a game
 * total, a completeness flag and a Next record saying where the next ball stands. ArcadeEconomy
 * maps bowling charge and score to speed and tickets, and race places to tickets. RaceManager
 * judges a submitted lap time against a track minimum, the server's elapsed ticks and a
 * progress-sample array, and ranks it among seeded rivals.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules bowling and Pig Rush rest on: frame scoring, where the next ball stands, and the lap checks. */
class BowlingRaceRulesTest {

    /**
     * List.of gives an immutable list, so the tests that append balls first copy it into an
     * ArrayList.
     */
    private static List<Integer> rolls(Integer... r) {
        return List.of(r);
    }

    @Test
    void framesScoreStrikesSparesAndOpenFrames() {
        // Strike, spare (7/3), open 9-0, then gutter balls to the end.
        List<Integer> game = new ArrayList<>(rolls(10, 7, 3, 9, 0));
        // The first five balls fill three frames (one for the strike, two each for the others), so
        // fourteen zeros fill the other seven frames and finish the game.
        game.addAll(Collections.nCopies(14, 0));
        int[] frames = BowlingManager.frameScores(game);
        // Frame totals are running sums: the strike is 10 + 7 + 3 = 20, the spare adds 10 + 9 = 19
        // for 39, and the open frame adds 9 for 48.
        assertEquals(20, frames[0]);
        assertEquals(39, frames[1]);
        assertEquals(48, frames[2]);
        assertEquals(48, frames[9]);
        assertEquals(48, BowlingManager.total(game));
        assertTrue(BowlingManager.complete(game));

        // Twelve strikes are ten frames plus two bonus balls, each frame 30, for 300.
        assertEquals(300, BowlingManager.total(Collections.nCopies(12, 10)));
        assertTrue(BowlingManager.complete(Collections.nCopies(12, 10)));
        // Twenty-one fives are ten spares of 5 + 5 + 5 = 15, with the 21st ball as the tenth-frame
        // bonus.
        assertEquals(150, BowlingManager.total(Collections.nCopies(21, 5)));
        List<Integer> nines = new ArrayList<>();
        for (int f = 0; f < 10; f++) nines.addAll(rolls(9, 0));
        assertEquals(90, BowlingManager.total(nines));
    }

    @Test
    void framesWaitingOnBonusBallsAreNotScoredYet() {
        // The first strike needs two more balls and has only one, so it and every later frame read
        // -1, the mark for a frame not yet scored.
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, BowlingManager.frameScores(rolls(10, 10)));
        assertEquals(-1, BowlingManager.frameScores(rolls(6, 4))[0]);
        assertEquals(8, BowlingManager.frameScores(rolls(6, 2))[0]);
        // A pending strike adds nothing, so the total of an unscored game is 0.
        assertEquals(0, BowlingManager.total(rolls(10)));
    }

    @Test
    void nextBallAndTheTenthFrame() {
        // Going by these cases, the third field is true whenever a full rack stands for the next
        // ball, and the fourth is false in every case shown.
        assertEquals(new BowlingManager.Next(0, 0, true, false), BowlingManager.next(List.of()));
        assertEquals(new BowlingManager.Next(0, 1, false, false), BowlingManager.next(rolls(7)));
        assertEquals(new BowlingManager.Next(1, 0, true, false), BowlingManager.next(rolls(10)));
        // Eighteen zeros fill frames 0 to 8, so the balls added next fall in the tenth frame.
        List<Integer> nine = Collections.nCopies(18, 0);
        List<Integer> open = new ArrayList<>(nine);
        open.addAll(rolls(3, 4));
        assertTrue(BowlingManager.complete(open));
        List<Integer> spare = new ArrayList<>(nine);
        spare.addAll(rolls(3, 7));
        // A spare in the tenth frame earns a third ball, index 2, at a fresh rack.
        assertEquals(new BowlingManager.Next(9, 2, true, false), BowlingManager.next(spare));
        List<Integer> strikeThenSix = new ArrayList<>(nine);
        strikeThenSix.addAll(rolls(10, 6));
        // Here the third ball faces the 4 pins the 6 left standing, so the rack flag is false.
        assertEquals(new BowlingManager.Next(9, 2, false, false), BowlingManager.next(strikeThenSix));
        strikeThenSix.add(4);
        assertTrue(BowlingManager.complete(strikeThenSix));
        assertEquals(20, BowlingManager.total(strikeThenSix));
    }

    @Test
    void chargeSetsTheSpeedAndTiersPay() {
        // speedFor rises from min speed at no charge to max speed at full charge and is clamped
        // above, so 500 ticks still gives max.
        assertEquals(ArcadeEconomy.BOWL_MIN_SPEED, BowlingManager.speedFor(0), 1e-9);
        assertEquals(ArcadeEconomy.BOWL_MAX_SPEED, BowlingManager.speedFor(ArcadeEconomy.BOWL_CHARGE_TICKS), 1e-9);
        assertEquals(ArcadeEconomy.BOWL_MAX_SPEED, BowlingManager.speedFor(500), 1e-9);
        // Tickets start at a score of 60 (2 tickets), reach 30 at 299 and jump to 60 for a perfect
        // 300.
        assertEquals(0, ArcadeEconomy.bowlTickets(59));
        assertEquals(2, ArcadeEconomy.bowlTickets(60));
        assertEquals(30, ArcadeEconomy.bowlTickets(299));
        assertEquals(60, ArcadeEconomy.bowlTickets(300));
    }

    @Test
    void raceLapChecks() {
        // Lap times are in centiseconds, so track 0's minimum is 44 s and track 1's is 46.8 s.
        int min = RaceManager.minTimeCs(0);
        assertEquals(4400, min);
        assertEquals(4680, RaceManager.minTimeCs(1));
        // A lap of 5000 cs divided by 5 cs per tick and then by SAMPLE_TICKS gives the sample
        // count for the lap, plus two more slots.
        int[] samples = new int[5000 / 5 / RaceManager.SAMPLE_TICKS + 2];
        // Progress climbs a steady 10 per sample and caps at 1000; the shortLap case shows the
        // last sample has to reach 1000.
        for (int i = 1; i < samples.length; i++) samples[i] = Math.min(1000, i * 10);
        // The server clock covers the countdown plus 1000 ticks, which agrees with the 5000 cs
        // claimed below.
        long elapsed = RaceManager.COUNTDOWN_TICKS + 1000;
        // null means the lap is accepted.
        assertNull(RaceManager.check(0, 5000, samples, elapsed));
        assertEquals("minigamesarcade.pig_rush.refused.too_fast", RaceManager.check(0, min - 5, samples, elapsed));
        assertEquals("minigamesarcade.pig_rush.refused.clock", RaceManager.check(0, 5000, samples, 500));
        // Only 3 cs over the time the server's ticks allow is already refused by the clock check.
        assertEquals("minigamesarcade.pig_rush.refused.clock", RaceManager.check(0, 5003, samples, elapsed));
        assertEquals("minigamesarcade.pig_rush.refused.samples", RaceManager.check(0, 5000, new int[] {0, 1000}, elapsed));
        int[] jumpy = samples.clone();
        // Sample 3 would be 30; a jump to 200 is refused as implausible progress.
        jumpy[3] = 200;
        assertEquals("minigamesarcade.pig_rush.refused.samples", RaceManager.check(0, 5000, jumpy, elapsed));
        int[] shortLap = samples.clone();
        shortLap[shortLap.length - 1] = 990;
        assertEquals("minigamesarcade.pig_rush.refused.samples", RaceManager.check(0, 5000, shortLap, elapsed));
    }

    @Test
    void racePlacesRivalsAndTickets() {
        // A place is one plus the number of rivals strictly faster, so a tie with the fastest
        // rival still takes first.
        int[] rivals = {5300, 5600, 6000};
        assertEquals(1, RaceManager.place(5300, rivals));
        assertEquals(2, RaceManager.place(5400, rivals));
        assertEquals(4, RaceManager.place(6100, rivals));
        for (int track = 0; track < 2; track++) {
            int par = ArcadeEconomy.raceParCs(track);
            // Rivals are derived only from track and seed, so the same seed gives the same times;
            // the first falls within 94 to 100 % of par and the third within 107 to 113 %.
            int[] r = RaceManager.rivals(track, 42L);
            assertArrayEquals(r, RaceManager.rivals(track, 42L));
            assertTrue(r[0] >= par * 0.94 && r[0] <= par * 1.0);
            assertTrue(r[2] >= par * 1.07 && r[2] <= par * 1.13);
        }
        assertEquals("pig_rush_lava", RaceManager.board(1));
        // First place pays 42 tickets with the flag set, and fourth pays nothing.
        assertEquals(42, ArcadeEconomy.raceTickets(1, true));
        assertEquals(6, ArcadeEconomy.raceTickets(2, false));
        assertEquals(0, ArcadeEconomy.raceTickets(4, false));
        // The lap score inverts the time against 100 000, so faster laps rank higher on the board.
        assertEquals(100_000 - 5140, ArcadeEconomy.raceLapScore(5140));
    }
}
