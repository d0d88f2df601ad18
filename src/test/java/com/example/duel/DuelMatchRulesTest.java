/*
 * Tests DuelMatch on its own, with no server or players. Matches come from DuelMatch.create with a
 * fixed seed and are stepped by a loop that calls beginTick then step until result() leaves
 * RUNNING or ticks reaches DuelRules.MAX_TICKS. The cases cover which game ids count as duel
 * games, Snake's win and draw, Pong's goal limit and the time-out rule. For the time-out cases the
 * public ticks and goals fields are set by hand, so the end state is reached without playing.
 */
package com.example.duel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.arcade.PongRules;
import com.example.arcade.SnakeRules;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** How a duel ends: a win or a draw by play, or the score when time runs out. */
class DuelMatchRulesTest {
    /**
     * The id 1, the overworld and the origin are fixed; for a game DuelRules does not know, create
     * returns null, as the first test checks.
     */
    private static DuelMatch match(String game, long seed) {
        return DuelMatch.create(1, game, Level.OVERWORLD, BlockPos.ZERO, seed);
    }

    /** Plays ticks until the result is in (or the limit). */
    private static void play(DuelMatch m) {
        // The tick cap ends the loop even if a match never decides, so a wrong rule fails an
        // assertion instead of hanging the test.
        while (m.result() == DuelMatch.RUNNING && m.ticks < DuelRules.MAX_TICKS) {
            m.beginTick();
            m.step();
        }
    }

    @Test
    void onlyPongAndSnakeAreDuelGames() {
        assertTrue(DuelRules.known(PongRules.GAME_ID) && DuelRules.known(SnakeRules.GAME_ID));
        assertFalse(DuelRules.known("block_drop"));
        assertNull(match("block_drop", 1));
        assertEquals("minigamesarcade.game.snake", DuelRules.titleKey(SnakeRules.GAME_ID));
    }

    @Test
    void snakeIsWonByTheLastSnakeAliveAndDrawnWhenBothCrashAtOnce() {
        DuelMatch draw = match(SnakeRules.GAME_ID, 3); // mirrored snakes reach the side walls together
        play(draw);
        assertEquals(DuelMatch.DRAW, draw.result());
        assertFalse(draw.timedOut());

        // The same seed as the draw, so the only difference is the inputs given before play.
        DuelMatch win = match(SnakeRules.GAME_ID, 3);
        win.input(0, DuelMatch.ACTION_MOVE, 0); // side 0 turns up, to the nearer top wall
        win.input(1, DuelMatch.ACTION_MOVE, 1); // reversing onto its neck is ignored
        play(win);
        assertEquals(1, win.result());
        assertFalse(win.timedOut());
    }

    @Test
    void pongIsWonAtFiveGoals() {
        DuelMatch m = match(PongRules.GAME_ID, 5); // nobody moves: the serves score
        play(m);
        int winner = m.result();
        // Which side scores first comes from the seeded serves, so the test pins only the goal
        // counts, not the winner.
        assertTrue(winner == 0 || winner == 1);
        assertEquals(PongRules.WIN_GOALS, m.score(winner));
        assertTrue(m.score(1 - winner) < PongRules.WIN_GOALS);
    }

    @Test
    void aMatchOutOfTimeGoesToTheHigherScoreOrIsDrawn() {
        DuelMatch level = match(PongRules.GAME_ID, 1);
        // At the cap with no goals on either side the time-out ends at 0 to 0, which is a draw.
        level.ticks = DuelRules.MAX_TICKS;
        assertTrue(level.timedOut());
        assertEquals(DuelMatch.DRAW, level.result());

        DuelMatch.Pong ahead = (DuelMatch.Pong) match(PongRules.GAME_ID, 1);
        ahead.goals[1] = 2;
        // Two goals to none at the cap gives the match to side 1 by score.
        ahead.ticks = DuelRules.MAX_TICKS;
        assertEquals(1, ahead.result());
        assertTrue(ahead.timedOut());

        DuelMatch.Pong running = (DuelMatch.Pong) match(PongRules.GAME_ID, 1);
        running.goals[0] = 2;
        // One tick short of the cap a 2 to 0 lead still leaves the match running, so a lead alone
        // does not end it before time is up.
        running.ticks = DuelRules.MAX_TICKS - 1;
        assertEquals(DuelMatch.RUNNING, running.result());
    }
}
