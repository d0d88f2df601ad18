package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The blackjack and claw rules that the casino table and the claw machine pay by. */
class CardAndClawRulesTest {
    // Cards are suit * 13 + rank, rank 0 an ace and 12 a king.
    private static final int ACE = 0, FIVE = 4, NINE = 8, KING = 12;

    @Test
    void blackjackCountsAcesHighUntilTheyWouldBust() {
        assertEquals(21, BlackjackRules.total(List.of(ACE, KING)));
        // 13 + KING is the king of the second suit. An ace and a ten-valued card as the first two
        // cards make a natural.
        assertTrue(BlackjackRules.natural(List.of(ACE, 13 + KING)));
        // Three cards to 21 are not a natural; the ace drops to 1 to keep the hand alive.
        assertEquals(15, BlackjackRules.total(List.of(ACE, FIVE, NINE)));
        // 26 + FIVE + 2 is a seven of the third suit, so 5 + 9 + 7 makes 21 in three cards.
        assertFalse(BlackjackRules.natural(List.of(FIVE, NINE, 26 + FIVE + 2)));
        // 10 + 10 + 5 = 25 is over 21.
        assertTrue(BlackjackRules.bust(List.of(KING, KING, FIVE)));
        // A face-down card counts for nothing until it is turned.
        assertEquals(10, BlackjackRules.total(List.of(KING, BlackjackRules.HIDDEN)));
    }

    @Test
    void clawGrabsOnlyWithinItsSpreadAndNeverSurely() {
        float radius = ClawRules.grabRadius(1f);
        // At exactly the grab radius the chance has already fallen to zero.
        assertEquals(0f, ClawRules.grabChance(radius, 1f, 1f));
        assertTrue(ClawRules.grabChance(0f, 1f, 1f) > ClawRules.grabChance(radius / 2, 1f, 1f));
        // Even a centred drop with a wide grip stays at or under 0.97.
        assertTrue(ClawRules.grabChance(0f, 3f, 5f) <= 0.97f);
        // A wider grip reaches a prize that the base grip misses.
        assertTrue(ClawRules.grabChance(radius * 1.2f, 1.5f, 1f) > 0f);
    }

    @Test
    void clawDropMustBeInThePitAndReachableInTime() {
        assertTrue(ClawRules.plausible(ClawRules.START_X, ClawRules.START_Z, 1_000));
        assertFalse(ClawRules.plausible(-1f, 10f, 5_000), "outside the pit");
        assertFalse(ClawRules.plausible(ClawRules.START_X, ClawRules.START_Z, 100), "before the aiming window");
        assertFalse(ClawRules.plausible(ClawRules.PIT_W, ClawRules.START_Z, 300), "farther than the claw travels");
        assertFalse(ClawRules.plausible(ClawRules.START_X, ClawRules.START_Z,
                ClawRules.STEER_MS + ClawRules.GRACE_MS + 1), "after the steer clock");
    }
}
