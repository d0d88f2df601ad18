/*
 * Tests Snake's pure rules first, then the server's handling of a cabinet run. The first test pins
 * step intervals, the check of a score against elapsed run time, and the tier and payout lookups.
 * The second opens one cabinet's menu and sends start and submit packets as the client would.
 * Refused are a start for another cabinet, an unknown game, a repeat start within the cooldown, a
 * wrong token, an implausible score and a reused token; a token is charged only for the one
 * accepted start.
 */
package com.example.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeGame;
import com.example.arcade.SnakeRules;
import com.example.block.entity.ArcadeCabinetBlockEntity;
import com.example.client.ArcadeMenuScreen;
import com.example.client.NeonButton;
import com.example.client.SnakePilot;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

/** Snake's rules and the checks a cabinet run's start and submit pass on the server. */
class CabinetRulesTest {
    @Test
    void snakeSpeedsUpPerAppleToAFloorAndTrustsOnlyScoresTheRunTimeAllows() {
        // The step interval starts at 130 ms, 10 apples take 20 ms off it, it stops at a 60 ms
        // floor, and a negative count gives the same as zero.
        assertEquals(130_000_000L, SnakeRules.stepIntervalNanos(0));
        assertEquals(110_000_000L, SnakeRules.stepIntervalNanos(10));
        assertEquals(60_000_000L, SnakeRules.stepIntervalNanos(500));
        assertEquals(130_000_000L, SnakeRules.stepIntervalNanos(-3));
        // With no time elapsed FLAT_ALLOWANCE is the highest plausible score and one more is not;
        // a negative score, or one above MAX_SCORE, fails however long the run.
        assertTrue(SnakeRules.plausible(SnakeRules.FLAT_ALLOWANCE, 0));
        assertFalse(SnakeRules.plausible(SnakeRules.FLAT_ALLOWANCE + 1, 0));
        assertTrue(SnakeRules.plausible(190, 1000));
        assertFalse(SnakeRules.plausible(-1, 10_000));
        assertFalse(SnakeRules.plausible(SnakeRules.MAX_SCORE + 1, Long.MAX_VALUE / 2));
        // A score of 500 already reaches the top tier, while 99 pays nothing.
        assertEquals(ArcadeGame.SNAKE.tiers().size() - 1, ArcadeGame.SNAKE.tierIndex(500));
        assertEquals(0, ArcadeGame.SNAKE.payoutFor(99));
    }

    /**
     * Sends a payload from the client and ticks twice before the caller reads the reply.
     */
    static void send(Host h, Connection c, net.minecraft.network.protocol.common.custom.CustomPacketPayload p) {
        c.onClient(() -> ClientPlayNetworking.send(p));
        h.tick(2);
    }

    @Test
    void startsAndSubmitsAreCheckedForCabinetCooldownTokenAndPlausibility() {
        Host h = ExampleHost.start();
        Connection c = h.steve();
        BlockPos pos = Play.place(c, new BlockPos(0, 64, 0), ModBlocks.ARCADE_CABINET);
        BlockPos other = Play.place(c, new BlockPos(3, 64, 0), ModBlocks.ARCADE_CABINET);
        Play.stand(c, new BlockPos(0, 64, 2), Direction.NORTH);
        Play.give(c, ModItems.ARCADE_TOKEN, 5);
        c.useOn(pos, Direction.SOUTH);
        AbstractWidget snake = ((ArcadeMenuScreen) c.screen()).renderables().stream()
                .filter(w -> w instanceof NeonButton).findFirst().orElseThrow();
        c.click(snake.getX() + 2, snake.getY() + 2);
        // A cabinet the session did not open is refused before any charge.
        send(h, c, new ArcadeNetworking.StartRunPayload(other, "snake"));
        // The refusal comes back as a RunStartedPayload with START_INVALID as its status.
        assertEquals(ArcadeNetworking.START_INVALID, c.lastReceived(ArcadeNetworking.RunStartedPayload.class).status());
        // A game the cabinet does not play gets no answer at all.
        int seen = c.received().size();
        send(h, c, new ArcadeNetworking.StartRunPayload(pos, "bear_snip"));
        assertFalse(c.received().subList(seen, c.received().size()).stream()
                .anyMatch(p -> p instanceof ArcadeNetworking.RunStartedPayload));
        // Neither refused start charged a token, so all five are still there.
        assertEquals(5, Play.count(c, ModItems.ARCADE_TOKEN));

        SnakePilot.start(h, c);
        ArcadeNetworking.RunStartedPayload run = c.lastReceived(ArcadeNetworking.RunStartedPayload.class);
        assertTrue(run.ok());
        // A second start inside 750 ms is the cooldown, uncharged.
        send(h, c, new ArcadeNetworking.StartRunPayload(pos, "snake"));
        assertEquals(ArcadeNetworking.START_COOLDOWN, c.lastReceived(ArcadeNetworking.RunStartedPayload.class).status());
        // Only the accepted start was charged: 5 - 1 = 4.
        assertEquals(4, Play.count(c, ModItems.ARCADE_TOKEN));
        // A wrong token is refused and keeps the run; an implausible score ends it unpaid.
        send(h, c, new ArcadeNetworking.SubmitScorePayload(pos, "snake", 10, run.token() + 1));
        assertFalse(c.lastReceived(ArcadeNetworking.ScoresPayload.class).accepted());
        // A submit with a wrong token leaves the cabinet busy, so the run can still be finished.
        assertTrue(((ArcadeCabinetBlockEntity) h.level().getBlockEntity(pos)).busy());
        send(h, c, new ArcadeNetworking.SubmitScorePayload(pos, "snake", 5000, run.token()));
        ArcadeNetworking.ScoresPayload scores = c.lastReceived(ArcadeNetworking.ScoresPayload.class);
        assertFalse(scores.accepted());
        // A refused score gets rank -1, and no tickets are paid.
        assertEquals(-1, scores.rank());
        assertEquals(0, Play.count(c, ModItems.PRIZE_TICKET));
        // The implausible score ended the run, so the cabinet is no longer busy.
        assertFalse(((ArcadeCabinetBlockEntity) h.level().getBlockEntity(pos)).busy());
        // The same token cannot be used twice.
        send(h, c, new ArcadeNetworking.SubmitScorePayload(pos, "snake", 10, run.token()));
        assertFalse(c.lastReceived(ArcadeNetworking.ScoresPayload.class).accepted());
        assertTrue(ArcadeNetworking.isCabinet(h.level(), pos));
        // isCabinet is true for the placed position and false for the block above it.
        assertFalse(ArcadeNetworking.isCabinet(h.level(), pos.above()), "only the lower half is the cabinet");
        // Garden defense cannot be played at this cabinet position.
        assertFalse(ArcadeNetworking.playableAt(h.level(), pos, ArcadeGame.GARDEN_DEFENSE));
        h.stop();
    }
}
