package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Garden Defense's simulation: the same actions give the same run, and a level is won or lost by play. */
class GardenRulesTest {
    private static final int[] CARDS = GardenSim.cardsOf(0b11); // seed shooter, sunflower

    @Test
    void replayOfTheSameActionsGivesTheSameResult() {
        // The log holds tick and code pairs, so 20 ints are ten actions.
        int[] actions = java.util.Arrays.copyOf(play(0, 7L, true), 20); // the first ten, all before tick 2000
        GardenSim.Result first = GardenSim.replay(0, 7L, CARDS, actions, 2_000);
        assertEquals(first, GardenSim.replay(0, 7L, CARDS, actions, 2_000));
        assertTrue(first.valid());
        assertEquals(2_000, first.ticks());
        // The seed alone must change the run.
        assertFalse(GardenSim.replay(0, 8L, CARDS, actions, 2_000).equals(first)); // another seed, another run
    }

    @Test
    void aGardenThatIsTendedWinsTheLevelAndOneLeftAloneLosesIt() {
        int[] tended = play(0, 7L, true);
        GardenSim won = run(0, 7L, tended);
        assertTrue(won.over());
        GardenSim.Result r = GardenSim.replay(0, 7L, CARDS, tended, won.endTick);
        assertTrue(r.valid() && r.won());
        assertEquals(GardenSim.LEVELS[0].waves(), r.wavesCleared());
        assertEquals(won.score, r.score());
        assertEquals(20, r.winCoins());
        assertTrue(r.score() <= GardenSim.scoreCap(0));

        GardenSim lost = run(0, 7L, new int[0]);
        assertTrue(lost.over());
        GardenSim.Result l = GardenSim.replay(0, 7L, CARDS, new int[0], lost.endTick);
        assertTrue(l.valid());
        assertFalse(l.won());
        assertEquals(0, l.winCoins());
        // The replay must stop exactly at the tick where the run ended. Five ticks more is
        // refused.
        assertFalse(GardenSim.replay(0, 7L, CARDS, new int[0], lost.endTick + 5).valid()); // not where it ended
    }

    @Test
    void actionsTheGameCannotTakeMakeTheRunInvalid() {
        int plant = GardenSim.plant(0, 2, 3);
        assertTrue(GardenSim.replay(0, 1L, CARDS, new int[] {0, plant}, 10).valid());
        // A second plant at tick 1 from the same card: the card is still recharging.
        assertFalse(GardenSim.replay(0, 1L, CARDS, new int[] {0, plant, 1, GardenSim.plant(0, 2, 4)}, 10).valid());
        assertFalse(GardenSim.replay(0, 1L, CARDS, new int[] {0, plant, 1, plant}, 10).valid()); // taken cell
        assertFalse(GardenSim.replay(0, 1L, CARDS, new int[] {5, GardenSim.collect(99)}, 10).valid()); // no such orb
        // The shovel's tick, 2, is earlier than the plant's tick, 5.
        assertFalse(GardenSim.replay(0, 1L, CARDS, new int[] {5, plant, 2, GardenSim.shovel(2, 3)}, 10).valid());
        // A tick with no code after it.
        assertFalse(GardenSim.replay(0, 1L, CARDS, new int[] {0}, 10).valid());
        // One tick past MAX_TICKS.
        assertFalse(GardenSim.replay(0, 1L, CARDS, new int[0], GardenSim.MAX_TICKS + 1).valid());
        // No cards at all.
        assertFalse(GardenSim.replay(0, 1L, new int[0], new int[0], 10).valid());
    }

    /** Runs a level with an action log (tick, code pairs) to its end. */
    private static GardenSim run(int level, long seed, int[] actions) {
        GardenSim sim = new GardenSim(level, seed, CARDS);
        int i = 0;
        while (!sim.over()) {
            // Logged pairs are applied at their tick, before that tick is stepped. Each one must
            // still be accepted, or the log and the run have drifted apart.
            for (; i < actions.length && actions[i] == sim.tick; i += 2) assertTrue(sim.apply(actions[i + 1]));
            sim.step();
        }
        return sim;
    }

    /**
     * A gardener who picks up every sun orb at once and plants, as soon as it can, a sunflower at the back of
     * each row and then seed shooters from the back forward, row by row; or nothing but orbs when not tending.
     */
    static int[] play(int level, long seed, boolean tend) {
        GardenSim sim = new GardenSim(level, seed, CARDS);
        List<Integer> log = new ArrayList<>();
        while (!sim.over()) {
            // This loop also walks a copy, since collecting changes the orb list.
            for (GardenSim.Orb o : List.copyOf(sim.orbs)) act(sim, log, GardenSim.collect(o.id));
            if (tend) {
                for (int col = 0; col < 4; col++) {
                    for (int row = 0; row < GardenSim.ROWS; row++) {
                        // Column 0 gets a sunflower (card 1) and columns 1 to 3 get seed shooters
                        // (card 0). Columns are filled first, row after row.
                        if (sim.grid[row][col] == null) act(sim, log, GardenSim.plant(col == 0 ? 1 : 0, row, col));
                    }
                }
            }
            sim.step();
        }
        int[] out = new int[log.size()];
        for (int i = 0; i < out.length; i++) out[i] = log.get(i);
        return out;
    }

    private static void act(GardenSim sim, List<Integer> log, int code) {
        // The tick is read before apply. An action is logged only if it was accepted, so a replay
        // takes exactly the same actions.
        int tick = sim.tick;
        if (sim.apply(code)) {
            log.add(tick);
            log.add(code);
        }
    }
}
