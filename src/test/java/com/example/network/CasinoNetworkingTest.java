/*
 * Drives the casino's server handlers through a started host with one connected player. It sends
 * payloads from that player's client and reads back what the server answers. Each test gets a
 * fresh host before it runs and stops it afterwards, so placed blocks, tokens and tickets never
 * carry over. The first test sends roulette, blackjack and prize wheel requests the server must
 * refuse, and checks that no tokens or tickets move. The second test lands finished spins directly
 * on the wheel's block entity and checks what its ticker pays for each segment and tier.
 */
package com.example.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.block.entity.PrizeWheelBlockEntity;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The casino's server side: what it refuses from a client, and what each wheel segment pays. */
class CasinoNetworkingTest {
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

    /** Sends a payload from the player's client, as a client that skips the screen's own checks would. */
    private void send(CustomPacketPayload payload) {
        c.onClient(() -> ClientPlayNetworking.send(payload));
        // Flushing delivers the queued packet to the server and lets its replies arrive, so a
        // lastReceived call made right after sees the answer to this payload.
        h.flush();
    }

    /**
     * Puts all the stakes into one commit for the table and returns the status of the roulette
     * reply received last. Each stake is an int whose low eight bits carry the token amount, as
     * the counts below bear out: with five tokens held, 6 is refused for funds, while 1 is
     * accepted and takes one token.
     */
    private int rouletteStatus(BlockPos table, int... stakes) {
        send(new RouletteNetworking.CommitPayload(table, java.util.Arrays.stream(stakes).boxed().toList()));
        return c.lastReceived(RouletteNetworking.MinePayload.class).status();
    }

    @Test
    void tablesRefuseBetsBeyondTheLimitsOrWithoutFunds() {
        BlockPos roulette = Play.place(c, new BlockPos(0, 65, 0), ModBlocks.ROULETTE_TABLE);
        BlockPos blackjack = Play.place(c, new BlockPos(4, 65, 0), ModBlocks.BLACKJACK_TABLE);
        BlockPos wheel = Play.place(c, new BlockPos(8, 65, 0), ModBlocks.PRIZE_WHEEL).above();
        Play.stand(c, new BlockPos(4, 65, 2), Direction.NORTH);
        Play.give(c, ModItems.ARCADE_TOKEN, 5);

        c.useOn(roulette, Direction.SOUTH);
        // A single stake of 11 is reported as over the limit rather than short of funds, although
        // only five tokens are held.
        assertEquals(RouletteNetworking.LIMIT, rouletteStatus(roulette, 17 << 8 | 11));
        // Five stakes of 9 that differ only in their upper bits are refused by the limit as well.
        assertEquals(RouletteNetworking.LIMIT, rouletteStatus(roulette, 1 << 8 | 9, 2 << 8 | 9, 3 << 8 | 9,
                4 << 8 | 9, 5 << 8 | 9));
        assertEquals(RouletteNetworking.NO_FUNDS, rouletteStatus(roulette, 17 << 8 | 6));
        assertEquals(5, Play.count(c, ModItems.ARCADE_TOKEN));
        assertEquals(RouletteNetworking.OK, rouletteStatus(roulette, 17 << 8 | 1));
        // After the betting window's ticks the same bet is refused as closed, and the one token
        // taken by the accepted bet stays taken: 5 − 1 = 4.
        h.tick(ArcadeEconomy.ROULETTE_BETTING_TICKS);
        assertEquals(RouletteNetworking.CLOSED, rouletteStatus(roulette, 17 << 8 | 1));
        assertEquals(4, Play.count(c, ModItems.ARCADE_TOKEN));

        c.useOn(blackjack, Direction.SOUTH);
        send(new BlackjackNetworking.ActionPayload(blackjack, BlackjackNetworking.ACTION_DEAL, 3)); // no such bet
        // The deal with a bet of 3 leaves the table in its betting phase.
        assertEquals(BlackjackNetworking.PHASE_BETTING,
                c.lastReceived(BlackjackNetworking.StatePayload.class).phase());
        // A bet of 10 with four tokens left reports no funds and takes nothing.
        send(new BlackjackNetworking.ActionPayload(blackjack, BlackjackNetworking.ACTION_DEAL, 10));
        assertEquals(BlackjackNetworking.RESULT_NO_FUNDS,
                c.lastReceived(BlackjackNetworking.StatePayload.class).result());
        assertEquals(4, Play.count(c, ModItems.ARCADE_TOKEN));

        Play.give(c, ModItems.PRIZE_TICKET, 100);
        c.useOn(wheel, Direction.SOUTH);
        // The tier-1 spin needs 150 tickets, so with 100 held it only draws a message, keeps every
        // ticket and leaves the wheel idle.
        send(new WheelNetworking.SpinPayload(wheel, 3)); // no such tier
        send(new WheelNetworking.SpinPayload(wheel, 1));
        assertEquals("You need 150 tickets to spin.", c.player().messageTexts().getLast());
        assertEquals(100, Play.count(c, ModItems.PRIZE_TICKET));
        assertFalse(((PrizeWheelBlockEntity) h.level().getBlockEntity(wheel)).busy(h.level().getGameTime()));
    }

    /** Lands a finished spin on {@code seg} at {@code tier} and lets the wheel's ticker pay it. */
    private void land(PrizeWheelBlockEntity wheel, int seg, int tier) {
        // The spin starts at the current game time, so the asserts expect five ticks to be enough
        // for it to finish and for the ticker to pay.
        long now = h.level().getGameTime();
        wheel.startSpin(now, 1, 0f, 0f, seg, tier, "Steve", c.player().getUUID());
        assertTrue(wheel.busy(now));
        h.tick(5);
        assertFalse(wheel.busy(h.level().getGameTime()));
    }

    @Test
    void wheelPaysEachSegmentKindOnceByItsTier() {
        BlockPos pos = Play.place(c, new BlockPos(0, 65, 0), ModBlocks.PRIZE_WHEEL).above();
        PrizeWheelBlockEntity wheel = (PrizeWheelBlockEntity) h.level().getBlockEntity(pos);
        List<ArcadeEconomy.WheelSegment> segs = ArcadeEconomy.WHEEL_SEGMENTS;

        // Silver pays three times the segment's amount; the 60 checked after the bankrupt spin
        // shows that this amount is 20.
        land(wheel, 1, 1); // 20 tickets, silver x3
        assertEquals(segs.get(1).amount() * 3, Play.count(c, ModItems.PRIZE_TICKET));
        // Gold pays eight times the segment's five tokens: 5 × 8 = 40.
        land(wheel, 3, 2); // 5 tokens, gold x8
        assertEquals(40, Play.count(c, ModItems.ARCADE_TOKEN));
        land(wheel, 9, 0); // a diamond
        assertEquals(1, Play.count(c, Items.DIAMOND));
        // The message count is taken before the bankrupt spin, so the bankrupt line is the first
        // message that spin adds.
        int said = c.player().messages.size();
        land(wheel, 4, 2); // bankrupt: nothing
        assertEquals(60, Play.count(c, ModItems.PRIZE_TICKET));
        assertEquals(40, Play.count(c, ModItems.ARCADE_TOKEN));
        assertEquals("Bankrupt! Better luck next spin.", c.player().messageTexts().get(said));
        // 200 more ticks confirm that the payment does not repeat.
        h.tick(200); // paid once: nothing more comes
        assertEquals(60, Play.count(c, ModItems.PRIZE_TICKET));

        // A spin-again segment landed at tier 1 makes the wheel offer tier 1 free. The tier-1 spin
        // then starts with only 60 tickets, below the 150 that tier otherwise needs, and takes
        // none of them.
        land(wheel, 7, 1); // spin again: the next silver spin is free
        c.useOn(pos, Direction.SOUTH);
        assertEquals(1, c.lastReceived(WheelNetworking.OpenPayload.class).freeTier());
        send(new WheelNetworking.SpinPayload(pos, 1));
        assertTrue(wheel.spinning(h.level().getGameTime()));
        assertEquals(60, Play.count(c, ModItems.PRIZE_TICKET));
    }
}
