/*
 * Drives the client's Esc guard from end to end. Pressing Esc in the world with the option on
 * sends a QuitPayload, and the server ends whatever session the player has open. The skee-ball
 * test shows a refund before the first roll and that an Esc which closes a screen is not taken as
 * a quit. The bowling test shows that once a ball has rolled, quitting ends the game with no
 * refund and no tickets.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.block.entity.BowlingLaneBlockEntity;
import com.example.client.ArcadeClientConfig;
import com.example.client.GuideScreen;
import com.example.network.SessionNetworking;
import com.example.network.SkeeNetworking;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Quitting a skee-ball or bowling session with Esc in the world: the client's guard sends the quit. */
class SkeeBowlingQuitJobsTest {
    private static final BlockPos AT = new BlockPos(0, 64, 0);

    /**
     * Turns the option on, then presses and releases Escape with a tick after each, so the client
     * sees a whole key press.
     */
    private static void pressEsc(Host h, Connection c) {
        ArcadeClientConfig.escQuitsSessions = true;
        c.pressKey(GLFW.GLFW_KEY_ESCAPE);
        h.tick();
        c.releaseKey(GLFW.GLFW_KEY_ESCAPE);
        h.tick();
    }

    @Test
    void quittingSkeeBallBeforeTheFirstRollRefundsTheToken() {
        Host h = ExampleHost.start();
        try {
            Connection c = h.steve();
            // The mistake: Esc with no game running sends the quit, and nothing happens.
            pressEsc(h, c);
            // The quit is sent even with no game running, and the server answers with no chat
            // message at all.
            assertEquals(new SessionNetworking.QuitPayload(SessionNetworking.REASON_ESC), c.sentToServer().getLast());
            assertTrue(c.player().messageTexts().isEmpty());

            Play.place(c, AT, ModBlocks.SKEE_BALL);
            Play.hold(c, new ItemStack(ModItems.ARCADE_TOKEN, 3));
            c.useOn(AT, Direction.UP);
            // Starting the lane takes one of the three tokens.
            assertEquals(2, Play.count(c, ModItems.ARCADE_TOKEN));
            // Esc that closes the guide is not pressed in the world: the game goes on.
            c.player().setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.ARCADE_GUIDE));
            c.use(InteractionHand.OFF_HAND);
            h.tick();
            assertInstanceOf(GuideScreen.class, c.screen());
            // This Esc only closes the guide. The unchanged token count and the session payload,
            // still true, show that no quit reached the server.
            pressEsc(h, c);
            assertNull(c.screen());
            assertEquals(2, Play.count(c, ModItems.ARCADE_TOKEN));
            assertEquals(new SkeeNetworking.SessionPayload(AT, true), c.lastReceived(SkeeNetworking.SessionPayload.class));
            // The second Esc is pressed in the world: the token comes back, making 3, and the
            // session payload turns false.
            pressEsc(h, c);
            assertEquals(3, Play.count(c, ModItems.ARCADE_TOKEN));
            assertTrue(c.player().messageTexts().contains("Refunded 1 tokens"));
            assertTrue(c.player().messageTexts().contains("You walked away from the machine, so the game ended"));
            assertEquals(new SkeeNetworking.SessionPayload(AT, false), c.lastReceived(SkeeNetworking.SessionPayload.class));
        } finally {
            h.stop();
        }
    }

    @Test
    void quittingBowlingAfterABallEndsTheGameWithoutRefund() {
        Host h = ExampleHost.start();
        try {
            Connection c = h.steve();
            Play.place(c, AT, ModBlocks.BOWLING_ALLEY);
            Play.hold(c, new ItemStack(ModItems.ARCADE_TOKEN, 2));
            c.useOn(AT, Direction.UP);
            BowlingLaneBlockEntity lane = (BowlingLaneBlockEntity) h.level().getBlockEntity(AT);
            c.use();
            // Charges for BOWL_CHARGE_TICKS and releases to throw, then waits up to 250 ticks for
            // the lane to be ready again; exactly one roll should be on record.
            h.tick(ArcadeEconomy.BOWL_CHARGE_TICKS);
            c.player().releaseUsingItem();
            h.tick(1);
            for (int t = 0; t < 250 && lane.phase() != BowlingLaneBlockEntity.PHASE_READY; t++) h.tick();
            // The score is taken from the rolls before quitting, so that it can be matched against
            // the game-over message.
            int score = BowlingManager.total(lane.rolls());
            assertEquals(1, lane.rolls().size());

            pressEsc(h, c);
            assertFalse(lane.active());
            // Nothing comes back: no tokens, and the bowling ball is gone from the inventory.
            assertEquals(0, Play.count(c, ModItems.ARCADE_TOKEN));
            assertEquals(0, Play.count(c, ModItems.BOWLING_BALL));
            assertTrue(c.player().messageTexts().contains("Game over before the tenth frame: " + score
                    + " points, no tickets."));
            assertFalse(c.player().messageTexts().stream().anyMatch(m -> m.startsWith("Refunded")));
        } finally {
            h.stop();
        }
    }
}
