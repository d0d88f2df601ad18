package com.example.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.StackerRules;
import com.example.block.entity.StackerMachineBlockEntity;
import com.example.client.StackerScreen;
import com.example.network.StackerNetworking.EndPayload;
import com.example.network.StackerNetworking.ResultPayload;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * Block Stacker from a stacker machine, played as a player would: Space stops the sweeping row when it stands
 * where the player wants it (the sweep follows the run's seed on the real clock, so each press waits for it).
 */
class StackerJobsTest {
    private static final BlockPos MACHINE = new BlockPos(0, 64, 0);

    @Test
    void aRunFromTheMachineEndsAtTheFirstMiss() {
        Host h = ExampleHost.start();
        try {
            Connection c = h.steve();
            open(c, MACHINE);
            c.pressKey(GLFW.GLFW_KEY_SPACE); // no token: the screen says so and sends nothing
            assertFalse(c.sentToServer().stream().anyMatch(p -> p instanceof StackerNetworking.StartPayload));

            Play.give(c, ModItems.ARCADE_TOKEN, 1);
            // Choice -1 aims every row to miss as soon as it can.
            Stacker s = new Stacker(c, -1);
            s.begin();
            assertEquals(0, c.lastReceived(StackerNetworking.BeginPayload.class).status());
            assertEquals(0, Play.count(c, ModItems.ARCADE_TOKEN));
            c.pressKey(GLFW.GLFW_KEY_SPACE); // still in the lead-in: nothing to stop
            assertFalse(c.sentToServer().stream().anyMatch(p -> p instanceof StackerNetworking.StopPayload));
            // The machine stays busy for the whole run, lead-in included.
            assertTrue(((StackerMachineBlockEntity) h.level().getBlockEntity(MACHINE)).busy());

            play(List.of(s));
            EndPayload end = c.lastReceived(EndPayload.class);
            assertEquals(StackerNetworking.OUTCOME_LOST, end.outcome());
            assertEquals(s.rows, end.rows());
            // 1000 points per row kept.
            assertEquals(s.rows * 1000, end.score());
            assertEquals(0, end.tickets());
            // Only the final stop is checked: status 3 is the miss that ended the run.
            assertEquals(List.of(3), s.statuses.subList(s.statuses.size() - 1, s.statuses.size()));
            StackerMachineBlockEntity be = (StackerMachineBlockEntity) h.level().getBlockEntity(MACHINE);
            assertFalse(be.busy());
            // The block entity keeps the run's row count after it ends.
            assertEquals(s.rows, be.rows());
        } finally {
            h.stop();
        }
    }

    @Test
    void aRunToRowTenOffersTheChoiceAndEachChoicePaysWhatItSays() {
        Host h = ExampleHost.start();
        try {
            List<Stacker> runs = new ArrayList<>();
            String[] names = {"Steve", "Alex", "Sam"};
            for (int choice = 0; choice < 3; choice++) {
                Connection c = choice == 0 ? h.steve() : h.join(names[choice]);
                // Machines stand six blocks apart so each player has their own.
                open(c, MACHINE.east(6 * choice));
                Play.give(c, ModItems.ARCADE_TOKEN, 1);
                runs.add(new Stacker(c, choice));
            }
            // All three begin before any is played, so the runs overlap in time.
            for (Stacker s : runs) s.begin();
            play(runs); // every row stopped right on the one below, the three runs side by side

            for (Stacker s : runs) {
                // Nine plain stops, then status 1 at row 10 offers the choice.
                assertEquals(List.of(0, 0, 0, 0, 0, 0, 0, 0, 0, 1), s.statuses.subList(0, 10));
                // Row 0 has nothing below it, so perfects count rows 1-9: nine in all.
                assertEquals(9, s.perfects);
            }
            int bonus = 6; // a perfect row pays a ticket from row 5 on: rows 5-10
            EndPayload tickets = runs.get(0).c.lastReceived(EndPayload.class);
            assertEquals(StackerNetworking.OUTCOME_MINOR_TICKETS, tickets.outcome());
            assertEquals(10_000, tickets.score());
            // 40 tickets for taking tickets, plus the perfect-row bonus.
            assertEquals(40 + bonus, tickets.tickets());
            assertEquals(40 + bonus, Play.count(runs.get(0).c, ModItems.PRIZE_TICKET));

            Connection alex = runs.get(1).c;
            EndPayload plush = alex.lastReceived(EndPayload.class);
            assertEquals(StackerNetworking.OUTCOME_MINOR_PLUSH, plush.outcome());
            assertTrue(plush.prize().getItem() instanceof BlockItem b && ModBlocks.PLUSHIES.contains(b.getBlock()));
            assertEquals(1, Play.count(alex, plush.prize().getItem()));
            assertEquals(bonus, Play.count(alex, ModItems.PRIZE_TICKET));

            Stacker onward = runs.get(2); // went on, and missed row 11
            EndPayload lost = onward.c.lastReceived(EndPayload.class);
            assertEquals(3, onward.statuses.get(10));
            assertEquals(StackerNetworking.OUTCOME_LOST, lost.outcome());
            assertEquals(10, lost.rows());
            assertEquals(bonus, lost.tickets());
            assertTrue(lost.prize().isEmpty());
            assertEquals(bonus, Play.count(onward.c, ModItems.PRIZE_TICKET));
        } finally {
            h.stop();
        }
    }

    @Test
    void aStopTheRefereeFindsImpossibleIsAnsweredWithDesync() {
        Host h = ExampleHost.start();
        try {
            Connection c = h.steve();
            open(c, MACHINE);
            Play.give(c, ModItems.ARCADE_TOKEN, 1);
            Stacker s = new Stacker(c, -1);
            s.begin();
            // Wait until 100 ms into the first row's sweep.
            sleepUntil(s.rowStart + 100);
            long t = System.currentTimeMillis() - s.rowStart;
            // Adding 2 mod 5 never equals the true left and stays within 0-4.
            int wrong = (StackerRules.leftAt(s.seed, 0, 3, t) + 2) % 5; // the sweep is not there
            // Sent straight through networking, so the screen cannot check or correct the stop.
            c.onClient(() -> ClientPlayNetworking.send(new StackerNetworking.StopPayload(s.token, 0, (int) t, wrong)));
            h.flush();

            assertEquals(StackerNetworking.RESULT_DESYNC, c.lastReceived(ResultPayload.class).status());
            assertEquals(StackerNetworking.OUTCOME_FORFEIT, c.lastReceived(EndPayload.class).outcome());
            assertFalse(((StackerMachineBlockEntity) h.level().getBlockEntity(MACHINE)).busy());
            // A forfeit does not return the token.
            assertEquals(0, Play.count(c, ModItems.ARCADE_TOKEN)); // the token is spent
            assertEquals(0, Play.count(c, ModItems.PRIZE_TICKET));
        } finally {
            h.stop();
        }
    }

    /** Places a stacker machine and right-clicks it: the screen opens. */
    private static void open(Connection c, BlockPos pos) {
        Play.place(c, pos, ModBlocks.STACKER_MACHINE);
        c.useOn(pos, Direction.SOUTH);
        assertInstanceOf(StackerScreen.class, c.screen());
    }

    /** Presses for every run at its planned time, earliest first, until all have ended. */
    private static void play(List<Stacker> runs) {
        while (true) {
            Stacker next = null;
            // Pick the unfinished run whose press is due soonest.
            for (Stacker s : runs) if (!s.over() && (next == null || s.next < next.next)) next = s;
            if (next == null) return;
            sleepUntil(next.next);
            // Woken more than a quarter step late, the sweep may have moved on, so re-aim instead
            // of pressing.
            if (System.currentTimeMillis() > next.next + StackerRules.stepMs(next.row) / 4) {
                next.next = next.aim(System.currentTimeMillis()); // held up: wait for the sweep to come round
            } else {
                next.stop();
            }
        }
    }

    private static void sleepUntil(long ms) {
        long wait = ms - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * One player at a machine. Choice 0-2 aims every row right on the one below and answers the row-10 choice
     * with it (after going on it misses row 11); -1 aims each row as far off the last as it can, to miss soon.
     */
    private static final class Stacker {
        final Connection c;
        final int choice;
        final List<Integer> statuses = new ArrayList<>();
        long token, seed, rowStart, next;
        int row, width = 3, prevLeft, prevWidth, rows, perfects;

        Stacker(Connection c, int choice) {
            this.c = c;
            this.choice = choice;
        }

        boolean over() {
            // An EndPayload means the server ended this run.
            return c.lastReceived(EndPayload.class) != null;
        }

        void begin() {
            c.pressKey(GLFW.GLFW_KEY_SPACE); // pays; the first row sweeps after the lead-in
            // The row is assumed to start 900 ms after the press that pays.
            rowStart = System.currentTimeMillis() + 900;
            StackerNetworking.BeginPayload b = c.lastReceived(StackerNetworking.BeginPayload.class);
            token = b.token();
            seed = b.seed();
            // Aim at the middle of the first step.
            next = rowStart + StackerRules.stepMs(0) / 2;
        }

        /** Presses a key; returns when, which is when the screen reads the clock. */
        long press(int key) {
            // The time is read before the press, because the screen reads the clock during the
            // press.
            long at = System.currentTimeMillis();
            c.pressKey(key);
            return at;
        }

        void stop() {
            long at = press(GLFW.GLFW_KEY_SPACE);
            ResultPayload r = c.lastReceived(ResultPayload.class);
            statuses.add(r.status());
            // A miss keeps no row; the EndPayload that follows ends the loop in play.
            if (r.status() == StackerNetworking.RESULT_MISS) return;
            // A row is perfect when its kept width equals the width that swept.
            if (row > 0 && r.keptWidth() == width) perfects++;
            prevLeft = r.keptLeft();
            prevWidth = r.keptWidth();
            rows = ++row;
            if (r.status() == StackerNetworking.RESULT_DECISION) {
                // T, P and M answer the choice for choices 0, 1 and 2 in that order.
                at = press(new int[] {GLFW.GLFW_KEY_T, GLFW.GLFW_KEY_P, GLFW.GLFW_KEY_M}[choice]);
                // Taking a prize ends the run; going on does not.
                if (over()) return;
            }
            width = StackerRules.width(row, prevWidth);
            // The next row starts sweeping 450 ms after the press.
            rowStart = at + 450;
            next = aim(rowStart);
        }

        /** The middle of the first step from {@code notBefore} in which the sweep stands at the column wanted. */
        long aim(long notBefore) {
            int step = StackerRules.stepMs(row);
            // 99 is above any real overlap, so the first column wins when aiming to miss.
            int best = -1, bestOverlap = 99;
            for (int left = 0; left <= StackerRules.COLS - width; left++) {
                int overlap = StackerRules.overlap(left, width, prevLeft, prevWidth)[1];
                // From row 10 on, every run aims to miss, so the run that goes on misses row 11.
                boolean miss = choice < 0 || row >= 10;
                // To miss, take the least overlap. Otherwise take exactly the previous left.
                if (miss ? overlap < bestOverlap : left == prevLeft) {
                    best = left;
                    bestOverlap = overlap;
                }
            }
            // k is the first whole step at or after notBefore, never before step 0. For example,
            // 250 ms past rowStart with 100 ms steps gives k = 3.
            for (long k = Math.max(0, Math.floorDiv(notBefore - rowStart + step - 1, step)); ; k++) {
                if (StackerRules.leftAt(seed, row, width, k * step) == best) return rowStart + k * step + step / 2;
            }
        }
    }
}
