/*
 * Plays skee-ball and Hoop Shot through the host the way a real client would. The player starts
 * each machine with tokens, is refused when standing too far away, and then throws. The test reads
 * the score payloads and chat messages the server sends back. Skee-ball rolls nine balls with
 * growing charge, waits for the lane to finish and checks that only the player who played gets
 * tickets. Hoop Shot times its shots against the round clock, so the test jumps the game time into
 * the moving-hoop stretch and to just before the buzzer to see the doubled baskets.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.block.entity.SkeeLaneBlockEntity;
import com.example.entity.SkeeBallEntity;
import com.example.network.HoopNetworking;
import com.example.network.SkeeNetworking;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** Skee-ball and Hoop Shot played from the start, as a player at the lane and at the machine. */
class SkeeHoopJobsTest {
    private static final BlockPos AT = new BlockPos(0, 64, 0);

    /** Holds the use key for {@code ticks} client ticks, then lets go. */
    private static void roll(Host h, Connection c, int ticks) {
        // Holds the key binding down, so the client's own input handling makes the throw; shoot
        // instead calls use and releaseUsingItem on the player.
        c.client().options.keyUse.setDown(true);
        h.tick(ticks);
        c.client().options.keyUse.setDown(false);
        h.tick(1);
    }

    /** Charges the basketball at {@code pitch} for 6 ticks and lets it go. */
    private static void shoot(Host h, Connection c, float pitch) {
        c.player().setXRot(pitch);
        c.use();
        h.tick(6);
        c.player().releaseUsingItem();
        h.tick(1);
    }

    @Test
    void skeeBallNineRollsLandInPocketsAndTheLaneSpitsTheTickets() {
        Host h = ExampleHost.start();
        try {
            Connection c = h.steve();
            Play.place(c, AT, ModBlocks.SKEE_BALL);
            Play.hold(c, new ItemStack(ModItems.ARCADE_TOKEN, 3));
            c.useOn(AT, Direction.UP);
            // Starting the lane takes one of the three tokens.
            assertEquals(2, Play.count(c, ModItems.ARCADE_TOKEN));
            assertEquals(new SkeeNetworking.SessionPayload(AT, true), c.lastReceived(SkeeNetworking.SessionPayload.class));

            // The mistake: rolling from the back of the arcade is refused, and no ball is spent.
            Play.stand(c, AT.south(5), Direction.NORTH);
            roll(h, c, 6);
            assertTrue(c.player().messageTexts().contains("Step up to the lane to roll."));
            Play.stand(c, AT.south(2), Direction.NORTH);

            for (int ball = 0; ball < 9; ball++) {
                // Each ball charges 3 ticks longer than the one before: 4 ticks for the first, 7
                // for the second, and 28 for the ninth.
                roll(h, c, 4 + ball * 3);
                if (ball == 0) {
                    // After the first roll there is exactly one skee ball entity within four
                    // blocks of the lane.
                    assertEquals(1, h.level().getEntities(null, new AABB(AT).inflate(4),
                            e -> e instanceof SkeeBallEntity).size());
                }
                h.tick(14);
            }
            // Ten throws were sent even though nine rolled, because the refused one from five
            // blocks out was sent too and the server turned it down.
            assertEquals(10, c.sentToServer().stream().filter(p -> p instanceof SkeeNetworking.ThrowPayload).count());
            // Alex waits at the chute, but the tickets the lane spits are Steve's alone.
            Connection alex = h.join("Alex");
            Play.stand(alex, AT.south(1), Direction.NORTH);
            SkeeLaneBlockEntity lane = (SkeeLaneBlockEntity) h.level().getBlockEntity(AT);
            // Waits up to 400 ticks for the lane to finish its session.
            for (int t = 0; t < 400 && lane.active(); t++) h.tick();

            List<SkeeNetworking.PocketPayload> pockets = c.received().stream()
                    .filter(p -> p instanceof SkeeNetworking.PocketPayload).map(p -> (SkeeNetworking.PocketPayload) p)
                    .toList();
            assertEquals(9, pockets.size());
            // The score is the sum of the nine pocket payloads and must match the lane's own
            // score; the tickets follow from it through skeeTickets.
            int score = pockets.stream().mapToInt(SkeeNetworking.PocketPayload::points).sum();
            assertTrue(score > 0);
            int tickets = ArcadeEconomy.skeeTickets(score);
            assertEquals(score, lane.score());
            assertEquals(tickets, lane.tickets());
            // Waits up to 100 ticks for the first ticket to reach Steve, then expects the full
            // count to be there.
            for (int t = 0; t < 100 && Play.count(c, ModItems.PRIZE_TICKET) == 0; t++) h.tick();
            assertEquals(tickets, Play.count(c, ModItems.PRIZE_TICKET));
            assertEquals(0, Play.count(alex, ModItems.PRIZE_TICKET));
            assertTrue(c.player().messageTexts().contains("Skee-Ball over! Score: " + score + " - " + tickets
                    + " tickets."));
            assertEquals(new SkeeNetworking.SessionPayload(AT, false), c.lastReceived(SkeeNetworking.SessionPayload.class));
        } finally {
            h.stop();
        }
    }

    @Test
    void hoopShotRoundScoresSwishesBanksAndTheMovingHoopDouble() {
        Host h = ExampleHost.start();
        try {
            Connection c = h.steve();
            Play.place(c, AT, ModBlocks.HOOP_SHOT);
            Play.hold(c, new ItemStack(ModItems.ARCADE_TOKEN, 2));
            c.useOn(AT, Direction.UP);
            long start = h.level().getGameTime();
            // Both tokens are spent, and the player is handed one basketball to shoot with.
            assertEquals(0, Play.count(c, ModItems.ARCADE_TOKEN));
            assertEquals(1, Play.count(c, ModItems.ARCADE_BASKETBALL));

            // The mistake: a shot from six blocks out is refused.
            Play.stand(c, AT.south(6), Direction.NORTH);
            shoot(h, c, -61);
            assertTrue(c.player().messageTexts().contains("Too far! Shoot from in front of the machine."));

            Play.stand(c, AT.south(2), Direction.NORTH);
            // Five shots at pitch -61 from two blocks out, each a swish worth 3, with 20 ticks
            // after each for the ball to settle; the on-fire message is checked after them.
            for (int i = 0; i < 5; i++) {
                shoot(h, c, -61);
                h.tick(20);
            }
            assertTrue(c.player().messageTexts().contains("You're on fire!"));
            // Pitch -45 gives the sixth basket, worth 2 and not a swish.
            shoot(h, c, -45);
            h.tick(20);
            // Jumps to 20 ticks into the moving-hoop stretch: round start plus round length minus
            // moving length plus 20, less the current time. The basket there scores 6.
            h.tick((int) (start + ArcadeEconomy.HOOP_ROUND_TICKS - ArcadeEconomy.HOOP_MOVING_TICKS + 20
                    - h.level().getGameTime()));
            shoot(h, c, -61);
            h.tick(20);
            // Jumps to 24 ticks before the round ends; this shot also scores 6 and earns the
            // buzzer beater, and the 80 ticks after it let the round close and pay out.
            h.tick((int) (start + ArcadeEconomy.HOOP_ROUND_TICKS - 24 - h.level().getGameTime()));
            shoot(h, c, -61);
            h.tick(80);

            List<HoopNetworking.ScorePayload> baskets = c.received().stream()
                    .filter(p -> p instanceof HoopNetworking.ScorePayload).map(p -> (HoopNetworking.ScorePayload) p)
                    .toList();
            // 5 × 3 + 2 + 6 + 6 = 29, which the last score payload and the final message both
            // show.
            assertEquals(List.of(3, 3, 3, 3, 3, 2, 6, 6), baskets.stream().map(HoopNetworking.ScorePayload::points).toList());
            assertFalse(baskets.get(5).swish());
            assertEquals(29, baskets.getLast().score());
            assertTrue(c.player().messageTexts().contains("Buzzer beater!"));
            assertTrue(c.player().messageTexts().contains("Time! Hoop Shot score: 29 - 3 tickets."));
            assertEquals(ArcadeEconomy.hoopTickets(29), Play.count(c, ModItems.PRIZE_TICKET));
            // The basketball is taken back when the round ends.
            assertEquals(0, Play.count(c, ModItems.ARCADE_BASKETBALL));
        } finally {
            h.stop();
        }
    }
}
