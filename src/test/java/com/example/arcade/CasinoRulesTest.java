/*
 * Checks the payouts of the slot machine, roulette table and prize wheel, mostly by loops over
 * whole ranges rather than single cases. For the slots it checks the wrapping strip lookup, the
 * line count and payouts read from the left. For roulette it walks the wheel order, the colours
 * and the bet spots, and checks that every spot returns 36 chips over the 37 numbers. For the
 * prize wheel it checks landing angles against segments, chances that add to 100 % per tier, and a
 * seeded sample of its roll. stopOf finds stops by symbol so the slot cases do not depend on how a
 * strip is laid out.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

/** The rules the slot machine, the roulette table and the prize wheel pay by. */
class CasinoRulesTest {
    /** The first stop of a reel that shows {@code symbol} on its middle row. */
    private static int stopOf(int reel, int symbol) {
        // Stops wrap, so scanning 0 to STOPS - 1 visits every position once.
        for (int i = 0; i < SlotReels.STOPS; i++) {
            if (SlotReels.symbol(reel, i) == symbol) return i;
        }
        throw new AssertionError("no " + symbol + " on reel " + reel);
    }

    @Test
    void slotLinesScoreLeftToRightAndPayByKind() {
        // lines gives 1, 3 and 5 for arguments 1 to 3 and stays at 5 for anything larger, and
        // LINES must hold at least that many line shapes.
        assertEquals(1, SlotReels.lines(1));
        assertEquals(3, SlotReels.lines(2));
        assertEquals(5, SlotReels.lines(3));
        assertEquals(5, SlotReels.lines(9));
        assertTrue(SlotReels.LINES.length >= 5);
        // The strip wraps either way, as the renderer reads it.
        assertEquals(SlotReels.symbol(0, SlotReels.STOPS - 1), SlotReels.symbol(0, -1));
        assertEquals(SlotReels.symbol(2, 0), SlotReels.symbol(2, SlotReels.STOPS * 3));

        int s0 = stopOf(0, SlotReels.SEVEN), s1 = stopOf(1, SlotReels.SEVEN), s2 = stopOf(2, SlotReels.SEVEN);
        assertEquals(8, SlotReels.winOnLine(s0, s1, s2, 0));
        assertEquals(3, SlotReels.winReels(8));
        assertEquals(ArcadeEconomy.SLOT_PAYS[8], SlotReels.pays(8));
        // Sevens on the first two reels set tease; cherry and another symbol do not.
        assertTrue(SlotReels.tease(s0, s1));
        // The top row is the line through each reel's next stop.
        assertEquals(8, SlotReels.winOnLine(s0 - 1, s1 - 1, s2 - 1, 1));

        int c0 = stopOf(0, SlotReels.CHERRY), c1 = stopOf(1, SlotReels.CHERRY), c2 = stopOf(2, SlotReels.CHERRY);
        int other = stopOf(1, 3);
        // Only cherries counted from the first reel count: three give kind 3, two give kind 2, and
        // a break after the first cherry leaves kind 1 even though the third reel shows one.
        assertEquals(3, SlotReels.winOnLine(c0, c1, c2, 0));
        assertEquals(2, SlotReels.winOnLine(c0, c1, stopOf(2, 4), 0));
        assertEquals(1, SlotReels.winOnLine(c0, other, c2, 0));
        assertEquals(1, SlotReels.winReels(1));
        assertFalse(SlotReels.tease(c0, other));
        // No cherry on the first reel and no triple: nothing.
        assertEquals(0, SlotReels.winOnLine(stopOf(0, 3), c1, c2, 0));
        assertEquals(0, SlotReels.pays(0));
        // Payouts rise strictly with kind, so a higher kind always pays more.
        for (int kind = 1; kind < 9; kind++) assertTrue(SlotReels.pays(kind) > SlotReels.pays(kind - 1));
    }

    @Test
    void rouletteSpotsWinTheirNumbersAndEveryBetReturns36Over37() {
        // WHEEL must hold each number from 0 to 36 exactly once, and pocket must be its inverse.
        boolean[] seen = new boolean[37];
        for (int i = 0; i < 37; i++) {
            seen[RouletteRules.WHEEL[i]] = true;
            assertEquals(i, RouletteRules.pocket(RouletteRules.WHEEL[i]));
        }
        for (boolean s : seen) assertTrue(s);
        // A number outside 0 to 36 has no pocket and gives -1.
        assertEquals(-1, RouletteRules.pocket(37));
        assertFalse(RouletteRules.red(0));
        assertTrue(RouletteRules.red(1) && !RouletteRules.red(2) && RouletteRules.red(36));

        assertTrue(RouletteRules.wins(17, 17));
        assertFalse(RouletteRules.wins(17, 18));
        assertTrue(RouletteRules.wins(0, 0));
        // Spots from 37 up are outside bets, and none of them wins on zero.
        for (int spot = 37; spot < RouletteRules.SPOTS; spot++) assertFalse(RouletteRules.wins(spot, 0), "zero");
        assertTrue(RouletteRules.wins(RouletteRules.BLACK, 2) && RouletteRules.wins(RouletteRules.EVEN, 2));
        assertTrue(RouletteRules.wins(RouletteRules.LOW, 18) && RouletteRules.wins(RouletteRules.HIGH, 19));
        assertTrue(RouletteRules.wins(45, 36) && !RouletteRules.wins(44, 12));
        assertTrue(RouletteRules.wins(46, 34) && RouletteRules.wins(48, 3) && !RouletteRules.wins(47, 3));
        assertFalse(RouletteRules.wins(RouletteRules.RED, 37));

        // Payouts include the stake: a single number returns 36, an even-money spot 2 and a column
        // 3.
        assertEquals(36, RouletteRules.pays(5));
        assertEquals(2, RouletteRules.pays(RouletteRules.ODD));
        assertEquals(3, RouletteRules.pays(RouletteRules.FIRST_COLUMN));
        // Stake included, one chip on any spot comes back 36 times over the 37 numbers.
        for (int spot = 0; spot < RouletteRules.SPOTS; spot++) {
            int back = 0;
            // For ODD, 18 winning numbers times 2 give 36; for a column, 12 times 3; for one
            // number, 1 times 36.
            for (int n = 0; n <= 36; n++) if (RouletteRules.wins(spot, n)) back += RouletteRules.pays(spot);
            assertEquals(36, back, "spot " + spot);
        }
    }

    @Test
    void prizeWheelTargetLandsInsideTheRolledSegment() {
        // Three tiers share 16 segments.
        assertEquals(3, PrizeWheel.tiers());
        assertEquals(16, PrizeWheel.segments().size());
        // Starts past 360 and jitter of ±0.38 must still land target in the chosen segment after
        // four full turns but fewer than five, and within 10 to 90 % of that segment so the wheel
        // never stops on a peg.
        for (float start : new float[]{0f, 13.7f, 359.9f, 725f}) {
            for (int seg = 0; seg < 16; seg++) {
                for (float jitter : new float[]{-0.38f, 0f, 0.38f}) {
                    float end = PrizeWheel.target(start, seg, 4, jitter);
                    assertEquals(seg, PrizeWheel.segmentAt(end), start + " " + seg + " " + jitter);
                    assertTrue(end >= start + 4 * 360f && end < start + 5 * 360f);
                    float within = PrizeWheel.withinSegment(end);
                    assertTrue(within > 0.1f && within < 0.9f, "off the pegs: " + within);
                }
            }
        }

        int jackpot = 0;
        float[] total = new float[3];
        for (int tier = 0; tier < 3; tier++) {
            // Chances are percentages and must add to 100 in each tier, within 0.01.
            for (int seg = 0; seg < 16; seg++) total[tier] += PrizeWheel.chance(seg, tier);
            assertEquals(100f, total[tier], 0.01f);
        }
        // Segment 0 is the jackpot, and its chance must grow with each tier.
        assertTrue(PrizeWheel.chance(jackpot, 2) > PrizeWheel.chance(jackpot, 1)
                && PrizeWheel.chance(jackpot, 1) > PrizeWheel.chance(jackpot, 0));

        // The draw follows the chances.
        Random random = new Random(7);
        int[] hits = new int[16];
        int draws = 200_000;
        for (int i = 0; i < draws; i++) hits[PrizeWheel.roll(random, 0)]++;
        for (int seg = 0; seg < 16; seg++) {
            assertEquals(PrizeWheel.chance(seg, 0), hits[seg] * 100f / draws, 0.5f, "segment " + seg);
        }
    }
}
