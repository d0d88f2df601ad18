/*
 * Plays Plinko and pinball through their client screens and key presses, on a fresh host for each
 * test, drawing frames in real time so the screens advance. In the Plinko test, the client refuses
 * a five-ball drop the player cannot pay for, then sends one with a set aim. The server's payout
 * for each ball is recomputed from the multiplier table, and the screen's private ball objects are
 * read by reflection to check that each client replay lands where the server said. In the pinball
 * test, an instant quit is refused by the server. A full game is then played with a fixed key
 * routine until its score is submitted and paid by tier.
 */
package com.example.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.client.PinballScreen;
import com.example.client.PlinkoScreen;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Plinko and pinball, played from the start as a player would. */
class PlinkoPinballJobsTest {
    private Host h;
    private Connection c;

    @BeforeEach
    void start() {
        h = ExampleHost.start();
        c = h.steve();
    }

    @AfterEach
    void stop() {
        h.stop();
    }

    /** Draws frames of the open screen (its balls and tables move on frames) for about {@code ms}. */
    private void frames(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The do-while draws at least one frame even for an ms of 0, and each frame is flushed so
        // its packets reach the server at once.
        do {
            c.onClient(c.client()::extractFrame);
            h.flush();
            sleep(15);
        } while (System.currentTimeMillis() < end);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private <T extends CustomPacketPayload> List<T> sent(Class<T> type) {
        // Every payload of the given type sent so far, oldest first.
        return c.sentToServer().stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        // Finds only fields declared on the object's own class, private or not; a field inherited
        // from a superclass is not found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The balls the Plinko screen has landed so far: {client replay's slot, server's slot}. */
    private static void landed(Object screen, Map<Object, int[]> out) throws ReflectiveOperationException {
        // Balls are keyed by identity and only the first landing of each is kept, so calling this
        // every frame adds each ball once. A sim slot that is not an Integer is recorded as -2.
        for (Object ball : (List<?>) field(screen, "balls")) {
            if ((boolean) field(ball, "landed")) {
                int replayed = field(field(ball, "sim"), "slot") instanceof Integer s ? s : -2;
                out.putIfAbsent(ball, new int[]{replayed, (int) field(ball, "slot")});
            }
        }
    }

    @Test
    void plinkoDropsFiveBallsAndPaysTheirSlots() throws ReflectiveOperationException {
        BlockPos pos = Play.place(c, new BlockPos(0, 65, 0), ModBlocks.PLINKO_MACHINE);
        c.useOn(pos, Direction.SOUTH);
        assertInstanceOf(PlinkoScreen.class, c.screen());
        Play.give(c, ModItems.ARCADE_TOKEN, 3);

        c.pressKey(GLFW.GLFW_KEY_2); // five balls
        // The 2 key chose five balls; three tokens cannot pay for them, so the screen sends no
        // drop.
        c.pressKey(GLFW.GLFW_KEY_SPACE); // three tokens for five balls: the screen refuses
        assertTrue(sent(PlinkoNetworking.DropPayload.class).isEmpty());

        Play.give(c, ModItems.ARCADE_TOKEN, 4);
        // Six presses of 2 units each aim 12 right of 172, giving the 184 in the payload. The five
        // balls take five of the seven tokens, leaving 2.
        for (int i = 0; i < 6; i++) c.pressKey(GLFW.GLFW_KEY_D); // aim 12 units right of the middle
        c.pressKey(GLFW.GLFW_KEY_SPACE);
        assertEquals(new PlinkoNetworking.DropPayload(pos, 184, 5), sent(PlinkoNetworking.DropPayload.class).getLast());
        PlinkoNetworking.ResultPayload result = c.lastReceived(PlinkoNetworking.ResultPayload.class);
        assertEquals(PlinkoNetworking.OK, result.status());
        assertEquals(2, Play.count(c, ModItems.ARCADE_TOKEN));
        int paid = 0;
        for (int i = 0; i < 5; i++) {
            int slot = result.slots().get(i);
            boolean golden = result.golden().get(i) != 0;
            // A ball with a negative slot pays nothing; any other ball pays 2 × its slot's
            // multiplier, doubled if golden, so a multiplier of 3 on a golden ball pays 12. The
            // sum must equal the tickets held.
            int expected = slot < 0 ? 0 : 2 * ArcadeEconomy.PLINKO_MULTIPLIERS[slot] * (golden ? 2 : 1);
            assertEquals(expected, result.tickets().get(i));
            paid += expected;
        }
        assertEquals(paid, Play.count(c, ModItems.PRIZE_TICKET));

        // The screen replays each ball on its own sim and lands it in the server's slot.
        Map<Object, int[]> landings = new IdentityHashMap<>();
        // Draws frames for up to 15 seconds, until all five balls have landed.
        long end = System.currentTimeMillis() + 15_000;
        while (landings.size() < 5 && System.currentTimeMillis() < end) {
            frames(20);
            landed(c.screen(), landings);
        }
        assertEquals(5, landings.size());
        for (int[] l : landings.values()) assertEquals(l[1], l[0], "replayed slot vs server slot");
    }

    @Test
    void pinballGameIsPaidByTierAndAnEarlyQuitIsRefused() {
        BlockPos pos = Play.place(c, new BlockPos(0, 65, 0), ModBlocks.PINBALL_MACHINE);
        c.useOn(pos, Direction.SOUTH);
        assertInstanceOf(PinballScreen.class, c.screen());
        Play.give(c, ModItems.ARCADE_TOKEN, 2);

        // Start, then quit at once: the closing screen submits a game too short to believe.
        c.pressKey(GLFW.GLFW_KEY_SPACE);
        assertTrue(c.lastReceived(PinballNetworking.StartedPayload.class).ok());
        assertEquals(1, Play.count(c, ModItems.ARCADE_TOKEN));
        // Escape closes the screen, which submits the game at once; the server refuses it, so the
        // token is gone and no tickets are paid.
        c.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertFalse(c.lastReceived(PinballNetworking.ResultPayload.class).accepted());
        assertEquals(0, Play.count(c, ModItems.PRIZE_TICKET));

        sleep(800);
        // The escape closed the screen, so the machine is opened again before the last token
        // starts a second game.
        c.useOn(pos, Direction.SOUTH);
        c.pressKey(GLFW.GLFW_KEY_SPACE);
        assertTrue(c.lastReceived(PinballNetworking.StartedPayload.class).ok());
        assertEquals(0, Play.count(c, ModItems.ARCADE_TOKEN));
        // Each ball: pull and let go of the plunger, flip, then nudge the cabinet into a tilt, till game over.
        long end = System.currentTimeMillis() + 40_000;
        // The early quit already sent one submit, so the loop runs until a second one arrives at
        // game over, or for 40 seconds.
        while (sent(PinballNetworking.SubmitPayload.class).size() < 2 && System.currentTimeMillis() < end) {
            c.pressKey(GLFW.GLFW_KEY_SPACE);
            frames(300);
            c.releaseKey(GLFW.GLFW_KEY_SPACE);
            frames(100);
            for (int key : new int[]{GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_D}) {
                c.pressKey(key);
                frames(60);
                c.releaseKey(key);
            }
            for (int i = 0; i < 3; i++) c.pressKey(GLFW.GLFW_KEY_W);
            frames(600);
        }
        PinballNetworking.SubmitPayload game = sent(PinballNetworking.SubmitPayload.class).getLast();
        PinballNetworking.ResultPayload result = c.lastReceived(PinballNetworking.ResultPayload.class);
        assertNotNull(result);
        assertTrue(result.accepted(), "a whole game to its end is plausible");
        // The payout is the tier pinballTickets gives for the submitted score. The screen is still
        // open after the game ends.
        assertEquals(ArcadeEconomy.pinballTickets(game.score()), result.tickets());
        assertEquals(result.tickets(), Play.count(c, ModItems.PRIZE_TICKET));
        assertInstanceOf(PinballScreen.class, c.screen());
    }
}
