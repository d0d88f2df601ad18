/*
 * Checks the two board inserts of ScoreEntry on plain lists. insert keeps the list sorted best
 * first, trims it to the given size and returns the new line's index, or -1 when the line does not
 * place. insertBest keeps one line per name and takes a score only when it beats that name's line.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** How a score board orders and trims its lines. */
class ScoreEntryTest {
    @Test
    void boardKeepsBestFirstAndAtMostFive() {
        List<ScoreEntry> board = new ArrayList<>();
        for (int s : new int[] {50, 70, 10, 90, 30}) ScoreEntry.insert(board, "p" + s, s, ScoreEntry.BOARD_SIZE);
        assertEquals(List.of(90, 70, 50, 30, 10), board.stream().map(ScoreEntry::score).toList());
        // A tie ranks below the line already there; the sixth line falls off.
        assertEquals(3, ScoreEntry.insert(board, "tie", 50, ScoreEntry.BOARD_SIZE));
        assertEquals(5, board.size());
        assertEquals(30, board.get(4).score());
        // 5 is below every line on a full board, so it does not place.
        assertEquals(-1, ScoreEntry.insert(board, "low", 5, ScoreEntry.BOARD_SIZE));
    }

    @Test
    void bestBoardHoldsOneLinePerName() {
        List<ScoreEntry> board = new ArrayList<>();
        assertEquals(0, ScoreEntry.insertBest(board, "Steve", 3, 5));
        assertEquals(-1, ScoreEntry.insertBest(board, "Steve", 2, 5), "a worse score changes nothing");
        assertEquals(0, ScoreEntry.insertBest(board, "Steve", 7, 5));
        assertEquals(List.of(new ScoreEntry("Steve", 7)), board);
    }
}
