/*
 * Plays three arcade machines through one player's real client screens and key presses, on a fresh
 * host for each test. For the claw machine, opening it fills the pit and sends its layout, and
 * space starts a game for two tokens. The test then steers by holding keys while drawing frames
 * and reading the claw position the client reports. After the drop, server ticks run out the show
 * in real time before the stock, layout and prize are checked. The coin pusher and gumball machine
 * are driven by using blocks and ticking the level, checking tokens, tickets, block state and the
 * bubble payload.
 */
package com.example.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModDecor;
import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.block.decor.GumballMachineBlock;
import com.example.block.entity.ClawMachineBlockEntity;
import com.example.client.ClawScreen;
import com.example.item.GumballItem;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The claw machine, the coin pusher and the gumball machine, played from the start as a player would. */
class MachinesJobsTest {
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

    /** One drawn frame of the open screen (the claw screen moves on frames), then what it sent. */
    private void frame() {
        c.onClient(c.client()::extractFrame);
        h.flush();
    }

    /**
     * Rethrows an interrupt as an AssertionError, so callers need no throws clause.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private ClawNetworking.@Nullable ClawSteerPayload lastSteer() {
        // Scans the client's sent packets from newest to oldest; returns null until a steer has
        // been sent.
        List<?> sent = c.sentToServer();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i) instanceof ClawNetworking.ClawSteerPayload s) return s;
        }
        return null;
    }

    /** Holds a steering key, drawing frames, until the claw the client reports has passed {@code target}. */
    private void steer(int key, boolean alongX, int from10, int target10) {
        c.pressKey(key);
        // Gives up after 200 rounds of about 20 ms each, so a claw that never reaches the target
        // still has its key released after roughly four seconds instead of hanging.
        for (int i = 0; i < 200; i++) {
            sleep(20);
            frame();
            ClawNetworking.ClawSteerPayload s = lastSteer();
            // Until a steer arrives, the claw counts as still at from10. The stop test follows the
            // direction: moving up from 500 toward 620 stops at the first report of 620 or more,
            // and moving down stops at the first report at or below the target.
            int at = s == null ? from10 : alongX ? s.x10() : s.z10();
            if (target10 >= from10 ? at >= target10 : at <= target10) break;
        }
        c.releaseKey(key);
    }

    @Test
    void clawMachineTakesTwoTokensAndWinsOrMissesAToy() {
        BlockPos pos = Play.place(c, new BlockPos(0, 65, 0), ModBlocks.CLAW_MACHINE);
        c.useOn(pos, Direction.SOUTH);
        ClawMachineBlockEntity be = (ClawMachineBlockEntity) h.level().getBlockEntity(pos);
        // Only opening the machine has happened so far, so the full stock shows that opening fills
        // the pit.
        assertEquals(ArcadeEconomy.CLAW_STOCK_MAX, be.stock().size(), "opening stocks the pit");
        List<Integer> layout = c.lastReceived(ClawNetworking.OpenClawPayload.class).layout();
        assertEquals(be.layout(), layout);
        assertInstanceOf(ClawScreen.class, c.screen());

        // No tokens: the screen refuses the start and sends nothing.
        c.pressKey(GLFW.GLFW_KEY_SPACE);
        // The screen refuses the start on the client, so no start packet reaches the server.
        assertTrue(c.sentToServer().stream().noneMatch(p -> p instanceof ClawNetworking.ClawStartPayload));

        Play.give(c, ModItems.ARCADE_TOKEN, 3);
        c.pressKey(GLFW.GLFW_KEY_SPACE);
        assertTrue(c.lastReceived(ClawNetworking.ClawStartedPayload.class).ok());
        // The start takes two of the three tokens.
        assertEquals(1, Play.count(c, ModItems.ARCADE_TOKEN));

        // Steer over the first toy in the pit, then drop.
        int toyX10 = layout.get(1), toyZ10 = layout.get(2);
        frame();
        steer(toyX10 >= 500 ? GLFW.GLFW_KEY_D : GLFW.GLFW_KEY_A, true, 500, toyX10);
        steer(toyZ10 >= 300 ? GLFW.GLFW_KEY_W : GLFW.GLFW_KEY_S, false, 300, toyZ10);
        sleep(300);
        c.pressKey(GLFW.GLFW_KEY_SPACE);
        ClawNetworking.ClawResultPayload result = c.lastReceived(ClawNetworking.ClawResultPayload.class);
        assertNotNull(result);
        assertTrue(result.accepted(), "a drop after steering is plausible");

        // The show runs on the clock; the prize comes out at its end.
        long end = System.currentTimeMillis() + 3_400;
        while (System.currentTimeMillis() < end) {
            h.tick();
            sleep(50);
        }
        h.tick(40);
        // A win needs a grabbed index of 0 or more and no slip. A win leaves one toy fewer in the
        // stock and a miss leaves it full; either way, the server's layout matches the one in the
        // result.
        boolean won = result.grabbed() >= 0 && !result.slipped();
        assertEquals(won ? ArcadeEconomy.CLAW_STOCK_MAX - 1 : ArcadeEconomy.CLAW_STOCK_MAX, be.stock().size());
        assertEquals(result.layout(), be.layout());
        if (won) {
            // The result's prize code maps to a claw prize whose icon gives the toy item. The toy
            // counts as delivered if it is in the inventory or lies as a dropped item within four
            // blocks of the machine.
            ArcadeEconomy.ClawPrize prize = ArcadeEconomy.clawPrizes().get(ArcadeEconomy.clawPrizeIndex(result.prize()));
            Item toy = prize.icon().getItem();
            int loose = h.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(4),
                    e -> e.getItem().is(toy)).size();
            assertTrue(Play.count(c, toy) > 0 || loose > 0, "the toy reaches the player or is thrown to them");
        }
        assertEquals(1, Play.count(c, ModItems.ARCADE_TOKEN), "2 tokens taken, win or miss");
    }

    @Test
    void coinPusherPaysTicketsAsCoinsFall() {
        BlockPos pos = Play.place(c, new BlockPos(0, 65, 0), ModBlocks.COIN_PUSHER);
        c.useOn(pos, Direction.SOUTH); // no token: refused with a hint
        // The refusal message is only checked for containing a 1; on failure all messages are
        // shown.
        assertTrue(c.player().messageTexts().getLast().contains("1"), c.player().messageTexts().toString());

        Play.give(c, ModItems.ARCADE_TOKEN, 30);
        for (int i = 0; i < 30; i++) {
            // Alternates using the block and the one above it, with five ticks between, until all
            // 30 tokens are spent; 200 more ticks then let coins fall.
            c.useOn(i % 2 == 0 ? pos : pos.above(), Direction.SOUTH);
            h.tick(5);
        }
        assertEquals(0, Play.count(c, ModItems.ARCADE_TOKEN));
        h.tick(200);
        assertTrue(Play.count(c, ModItems.PRIZE_TICKET) > 0, "coins pushed off the front pay tickets");
        assertNotNull(c.lastReceived(CoinPusherNetworking.StatePayload.class));
    }

    @Test
    void gumballBoughtWithATokenIsEatenAndBlowsABubble() {
        BlockPos pos = Play.place(c, new BlockPos(0, 65, 0), ModDecor.GUMBALL_MACHINE);
        c.useOn(pos, Direction.SOUTH); // empty hand: a hint to insert a token
        assertTrue(c.player().messageTexts().getLast().contains("1"), c.player().messageTexts().toString());

        Play.hold(c, new ItemStack(ModItems.ARCADE_TOKEN, 2));
        c.useOn(pos, Direction.SOUTH);
        // One of the two held tokens is spent and TURN rises above 0; 40 ticks later it is back at
        // 0.
        assertEquals(1, Play.count(c, ModItems.ARCADE_TOKEN));
        assertTrue(h.level().getBlockState(pos).getValue(GumballMachineBlock.TURN) > 0);
        h.tick(40);
        assertEquals(0, h.level().getBlockState(pos).getValue(GumballMachineBlock.TURN));
        int slot = -1;
        // Searches only hotbar slots 0 to 8; if several hold gumballs, the last one found is used.
        for (int i = 0; i < 9; i++) {
            if (c.player().getInventory().getItem(i).getItem() instanceof GumballItem) slot = i;
        }
        assertTrue(slot >= 0, "the gumball rolled to the buyer");
        Item gumball = c.player().getInventory().getItem(slot).getItem();

        // Selecting and using the gumball eats it within 30 ticks. The bubble payload must carry
        // the player's entity id and the gumball's rgb.
        c.player().getInventory().setSelectedSlot(slot);
        c.use();
        h.tick(30);
        assertEquals(0, Play.count(c, gumball), "eaten");
        GumballNetworking.BubblePayload bubble = c.lastReceived(GumballNetworking.BubblePayload.class);
        assertNotNull(bubble);
        assertEquals(c.player().getId(), bubble.entityId());
        assertEquals(((GumballItem) gumball).rgb(), bubble.rgb());
        assertFalse(c.player().getActiveEffects().isEmpty(), "its flavour's effect");
    }
}
