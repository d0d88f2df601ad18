/*
 * Starts an in-process host and plays air hockey and Silverfish Smash through the same clicks,
 * looks and attacks a player would send. Each test places a machine and reads its server block
 * entity for phase, seats and score. It then compares tokens and tickets in the player's inventory
 * with what ArcadeEconomy computes from the result. The air hockey loop steers from the latest
 * StatePayload the client received. The smash loop reads hole timing from the client's copy of the
 * block entity, so both tests also depend on state reaching the client.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.block.AirHockeyBlock;
import com.example.block.WhackMachineBlock;
import com.example.block.entity.AirHockeyBlockEntity;
import com.example.block.entity.WhackMachineBlockEntity;
import com.example.network.AirHockeyNetworking;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Air hockey and Silverfish Smash, played from the start as a player would. */
class AirHockeyWhackJobsTest {
    /**
     * Every test places its machine at this spot.
     */
    private static final BlockPos TABLE = new BlockPos(0, 64, 0);

    @Test
    void airHockeyAgainstTheCpuIsPlayedToSevenAndPaidByTheResult() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        Play.place(c, TABLE, ModBlocks.AIR_HOCKEY);
        AirHockeyBlockEntity be = (AirHockeyBlockEntity) h.level().getBlockEntity(TABLE);

        c.player().setShiftKeyDown(true);
        c.useOn(TABLE, Direction.UP); // sneak-clicks cycle the CPU: medium -> hard -> easy
        c.useOn(TABLE, Direction.UP);
        c.player().setShiftKeyDown(false);
        // Two sneak-clicks end the cycle at difficulty 0. The test's own steering below uses entry
        // 2 of AIRHOCKEY_AI, not this setting.
        assertEquals(0, be.difficulty());
        c.useOn(TABLE, Direction.UP); // no tokens yet: the hint, no game
        assertTrue(c.player().messageTexts().contains("You need 2 tokens to play."));
        // Phase 0 is idle: without tokens the click only sends the hint.
        assertEquals(0, be.phase());

        Play.give(c, ModItems.ARCADE_TOKEN, 2);
        c.useOn(TABLE, Direction.UP); // pays 2 and waits at the red end
        assertEquals(0, Play.count(c, ModItems.ARCADE_TOKEN));
        // Phase 1 means the fee is taken and one seat is filled, waiting for an opponent.
        assertEquals(1, be.phase());
        c.useOn(TABLE, Direction.UP); // the CPU button
        assertEquals(2, be.phase());
        // After the CPU button the game is in phase 2, with the CPU in seat 1 and the player in
        // seat 0.
        assertEquals(1, be.cpuSide());

        // Runs up to 20,000 ticks, until phase 5 (finished). Before any StatePayload arrives, the
        // player aims at side 0's home line. After that, the player aims where aiTarget picks for
        // side 0 from the payload's puck and mallet values, and toWorld turns that point into a
        // world position on the north-facing table.
        for (int t = 0; t < 20_000 && be.phase() != 5; t++) {
            AirHockeyNetworking.StatePayload s = c.lastReceived(AirHockeyNetworking.StatePayload.class);
            double[] aim = s == null ? new double[] {0, AirHockeySim.home(0)}
                    : AirHockeySim.aiTarget(0, ArcadeEconomy.AIRHOCKEY_AI[2], s.puck()[0], s.puck()[1], s.puck()[2],
                            s.puck()[3], s.mallets()[0], s.mallets()[1], 0, 0);
            Play.lookAt(c, AirHockeyBlock.toWorld(TABLE, Direction.NORTH, aim[0], 0, aim[1]));
            h.tick();
        }
        assertEquals(5, be.phase());
        int winner = be.winner();
        assertEquals(7, be.score(winner));
        // Only a win for side 0 pays. The last argument to airHockeyTickets is true when blue
        // scored nothing, as in 7 - 0, and a loss expects 0 tickets.
        int expected = winner == 0 ? ArcadeEconomy.airHockeyTickets(true, 0, be.score(1) == 0) : 0;
        assertEquals(expected, Play.count(c, ModItems.PRIZE_TICKET));
        assertTrue(c.player().messageTexts().contains(winner == 0
                ? "You win 7 - " + be.score(1) + "! +" + expected + " tickets"
                : "You lose " + be.score(0) + " - 7."));
    }

    @Test
    void airHockeySecondPlayerTakesTheOpenSeatAndStartsTheMatch() {
        Host h = ExampleHost.start();
        Connection steve = h.steve();
        Play.place(steve, TABLE, ModBlocks.AIR_HOCKEY);
        AirHockeyBlockEntity be = (AirHockeyBlockEntity) h.level().getBlockEntity(TABLE);
        Play.give(steve, ModItems.ARCADE_TOKEN, 2);
        steve.useOn(TABLE, Direction.UP);

        Connection alex = h.join("Alex");
        // Alex stands three blocks north facing south, so the click lands on the red end.
        Play.stand(alex, TABLE.north(3), Direction.SOUTH);
        Play.give(alex, ModItems.ARCADE_TOKEN, 3);
        alex.useOn(TABLE, Direction.UP); // clicks the red end: the open seat is blue
        // Alex started with 3 tokens, so 1 left means the 2-token fee was taken once.
        assertEquals(1, Play.count(alex, ModItems.ARCADE_TOKEN));
        assertEquals(1, alex.lastReceived(AirHockeyNetworking.SeatPayload.class).side());
        assertEquals(2, be.phase());
        // A cpuSide of -1 means two humans. The countdown starts as soon as the second seat fills.
        assertEquals(-1, be.cpuSide());
        assertEquals("Alex", be.name(1));

        Play.stand(alex, TABLE.north(12), Direction.SOUTH); // walks off during the countdown: both refunded
        h.tick();
        // One tick at twelve blocks away cancels the match back to phase 0 and returns each
        // player's fee.
        assertEquals(0, be.phase());
        assertEquals(2, Play.count(steve, ModItems.ARCADE_TOKEN));
        assertEquals(3, Play.count(alex, ModItems.ARCADE_TOKEN));
        assertEquals(ArcadeEconomy.JACKPOT_SEED, ArcadeJackpotSavedData.get(h.server()).pot()); // the refunded fees fed nothing
    }

    @Test
    void silverfishSmashRoundIsPlayedByAttackingPestsAndPaidByScore() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        BlockPos m = Play.place(c, TABLE, ModBlocks.WHACK_MACHINE);
        WhackMachineBlockEntity be = (WhackMachineBlockEntity) h.level().getBlockEntity(m);

        c.useOn(m, Direction.UP); // bare hand, survival: the hint
        assertTrue(c.player().messageTexts().contains("Insert 2 tokens to play Silverfish Smash (30 seconds)."));
        assertFalse(be.active());

        // Holding 3 tokens, the click pays 2 and starts the round.
        Play.hold(c, new ItemStack(ModItems.ARCADE_TOKEN, 3));
        c.useOn(m, Direction.UP);
        assertTrue(be.active());
        assertEquals(1, Play.count(c, ModItems.ARCADE_TOKEN));
        // The pot is read after the fee has gone in, because a top-tier score is expected to
        // collect exactly this amount.
        int pot = ArcadeJackpotSavedData.get(h.server()).pot();

        // The client's synced copy of the block entity is what the player sees, so targets come
        // from it.
        WhackMachineBlockEntity seen = (WhackMachineBlockEntity) c.clientLevel().getBlockEntity(m);
        // The round is 30 seconds, 600 ticks, and 620 leaves a margin.
        for (int t = 0; t < 620 && be.active(); t++) {
            long now = h.level().getGameTime();
            for (int i = 0; i < WhackMachineBlockEntity.HOLES; i++) {
                // Targets the first hole of kind 1 or 2 that is not yet hit and lies strictly
                // between its up and down times. Holes of other kinds are left alone, and there is
                // at most one attack per tick.
                if ((seen.kind(i) == 1 || seen.kind(i) == 2) && seen.hit(i) < 0 && now > seen.up(i) && now < seen.down(i)) {
                    Play.lookAt(c, WhackMachineBlock.holeWorld(m, Direction.SOUTH, i, 0));
                    c.attack(m, Direction.UP);
                    break;
                }
            }
            h.tick();
        }
        assertFalse(be.active());
        assertTrue(be.score() > 0);
        int tickets = ArcadeEconomy.whackSmashTickets(be.score());
        int jackpot = ArcadeEconomy.whackSmashJackpotTier(be.score()) ? pot : 0; // the top tier claims the pot
        // The player receives the score's tickets plus the pot at the top tier, while be.tickets()
        // records only the score part.
        assertEquals(tickets + jackpot, Play.count(c, ModItems.PRIZE_TICKET));
        assertEquals(tickets, be.tickets());
    }
}
