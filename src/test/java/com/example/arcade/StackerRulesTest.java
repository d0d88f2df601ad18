/*
 * Pins StackerRules, the pure functions Block Stacker rests on: the width of each row, the step
 * interval per row, the sweep position worked out from a seed and the elapsed time, and what part
 * of a stopped row is kept above the row below.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Block Stacker's shared rules: row widths, sweep speed and position, what a stop keeps. */
class StackerRulesTest {
    @Test
    void rowsNarrowAtRowsFiveAndTenAndNeverWidenPastTheRowBelow() {
        // Width takes the row index and the width below it: it drops by one at row 5 and again at
        // row 10, never exceeds the width below and can reach 0.
        assertEquals(3, StackerRules.width(0, 3));
        assertEquals(3, StackerRules.width(4, 3));
        assertEquals(2, StackerRules.width(5, 3));
        assertEquals(1, StackerRules.width(10, 2));
        assertEquals(1, StackerRules.width(3, 1));
        assertEquals(0, StackerRules.width(2, 0));
    }

    @Test
    void theSweepSpeedsUpEachRowDownToItsFloor() {
        // The step time shrinks row by row, from 230 ms at row 0 to 209 at row 1 and 98 at row 9,
        // and holds at a floor of 55 by row 20.
        assertEquals(230, StackerRules.stepMs(0));
        assertEquals(209, StackerRules.stepMs(1));
        assertEquals(98, StackerRules.stepMs(9));
        assertEquals(55, StackerRules.stepMs(20));
    }

    @Test
    void theSweepStepsOneColumnAStepAndBouncesBetweenTheEdges() {
        long seed = 1234L;
        int row = 3, step = StackerRules.stepMs(row), span = StackerRules.COLS - 3;
        // phase0 depends only on seed and row, so asking twice gives the same start, always
        // between 0 and 2 * COLS - 1.
        int phase = StackerRules.phase0(seed, row);
        assertTrue(phase >= 0 && phase < 2 * StackerRules.COLS);
        assertEquals(phase, StackerRules.phase0(seed, row));
        int prev = StackerRules.leftAt(seed, row, 3, 0);
        // Negative elapsed time and any time short of one step both give the starting column.
        assertEquals(prev, StackerRules.leftAt(seed, row, 3, -500)); // before the sweep: its start
        assertEquals(prev, StackerRules.leftAt(seed, row, 3, step - 1));
        boolean sawLeft = false, sawRight = false;
        // Across four spans' worth of steps, each step must move exactly one column, stay within
        // 0..COLS - width and reach both edges at some point.
        for (int k = 1; k <= 4 * span; k++) {
            int left = StackerRules.leftAt(seed, row, 3, (long) k * step);
            assertEquals(1, Math.abs(left - prev));
            assertTrue(left >= 0 && left <= span);
            sawLeft |= left == 0;
            sawRight |= left == span;
            prev = left;
        }
        assertTrue(sawLeft && sawRight);
        assertEquals(0, StackerRules.leftAt(seed, row, StackerRules.COLS, 999)); // nothing to sweep
    }

    @Test
    void aStopKeepsWhatStandsOnTheRowBelowAndAMissKeepsNothing() {
        // Read as (left, width, left below, width below) and returning {left kept, width kept}:
        // columns 3..5 over 2..4 keep 3..4, so {3, 2}; a miss keeps its left but width 0.
        assertArrayEquals(new int[] {2, 3}, StackerRules.overlap(2, 3, 2, 3));
        assertArrayEquals(new int[] {3, 2}, StackerRules.overlap(3, 3, 2, 3));
        assertArrayEquals(new int[] {2, 1}, StackerRules.overlap(0, 3, 2, 3));
        assertArrayEquals(new int[] {4, 1}, StackerRules.overlap(4, 2, 3, 2));
        assertArrayEquals(new int[] {5, 0}, StackerRules.overlap(5, 1, 3, 2));
        assertEquals(10_000, StackerRules.score(10));
    }
}
