package com.example.arcade;

import java.util.List;

/** Pure rules for blackjack hands. */
public final class BlackjackRules {

    /** Sentinel value for a card that is still face-down. */
    public static final int HIDDEN = -1;

    private BlackjackRules() {}

    /** Card ranks: 0 is an Ace and 12 is a King. */
    public static int rank(int card) {
        return card % 13;
    }

    public static int suit(int card) {
        return card / 13;
    }

    /** Best Blackjack total, counting aces as 11 until that would bust. */
    public static int total(List<Integer> cards) {
        int value = 0;
        int aces = 0;
        for (int card : cards) {
            // Negative cards such as HIDDEN are skipped, so a hand with a face-down card totals
            // only its visible cards.
            if (card < 0) continue;
            int rank = rank(card);
            if (rank == 0) {
                aces++;
                value += 11;
            } else {
                // Ranks 1 to 8 score rank + 1 (two to nine), and ranks 9 to 12 all score 10.
                value += Math.min(10, rank + 1);
            }
        }
        // Each ace drops from 11 to 1 only while the hand is bust. For example, A, A, 9 starts at
        // 31 and ends at 21.
        while (value > 21 && aces > 0) {
            value -= 10;
            aces--;
        }
        return value;
    }

    public static boolean natural(List<Integer> cards) {
        return cards.size() == 2 && total(cards) == 21;
    }

    public static boolean bust(List<Integer> cards) {
        return total(cards) > 21;
    }
}
