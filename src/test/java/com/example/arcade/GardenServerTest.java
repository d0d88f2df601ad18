/*
 * Drives the Garden Defense server handlers through a live example host. Each test sends start,
 * buy and submit payloads from a player's client and reads the status codes and results the server
 * sends back. Every send runs on the client thread and is then flushed, so the reply is already in
 * the connection's received list when the test reads it. The first test checks the refusal codes
 * for starting and buying, and the second checks that an impossible action log or an overlong tick
 * count gives an invalid run that pays nothing. Each host is stopped in a finally block, so a
 * failed assertion does not leave it running.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.network.GardenNetworking;
import com.example.network.GardenNetworking.ResultPayload;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.junit.jupiter.api.Test;

/** The Garden Defense server: what it refuses to start or sell, and the runs its replay refuses to pay. */
class GardenServerTest {
    /**
     * Both tests place the machine here, and every buy is sent to this position; only start takes
     * another position, to check an empty spot.
     */
    private static final BlockPos MACHINE = new BlockPos(0, 64, 0);

    @Test
    void startsAndPurchasesAreRefusedWhenLockedUnpaidOrNotForSale() {
        Host h = ExampleHost.start();
        try {
            Connection c = h.steve();
            Play.place(c, MACHINE, ModBlocks.GARDEN_DEFENSE);
            assertEquals(2, start(h, c, MACHINE, 0)); // no token
            assertEquals(4, start(h, c, MACHINE, 1)); // level 2 is locked
            assertEquals(3, start(h, c, MACHINE, GardenSim.LEVEL_COUNT)); // no such level
            assertEquals(3, start(h, c, MACHINE.east(2), 0)); // no machine there

            assertEquals(3, buy(h, c, 5)); // the piston waits for level 2 to be beaten
            assertEquals(2, buy(h, c, 100)); // a slot costs 150 coins
            // Writes the coin balance straight into the server's saved progress so that the same
            // purchase can be retried with exactly the price; the view then reads 0 coins, so the
            // whole 150 was spent.
            GardenProgressSavedData.get(h.server()).of(c.player().getUUID()).coins = 150;
            assertEquals(1, buy(h, c, 100));
            // The purchase reply carries the updated view, so slots and coins are read from the
            // last progress payload and not from the saved data.
            GardenNetworking.View v = c.lastReceived(GardenNetworking.ProgressPayload.class).view();
            assertEquals(6, v.slots());
            assertEquals(0, v.coins());
            assertEquals(3, buy(h, c, 0)); // owned from the start
        } finally {
            h.stop();
        }
    }

    @Test
    void aForgedActionLogOrARunSubmittedTooSoonIsRefusedAndUnpaid() {
        Host h = ExampleHost.start();
        try {
            Connection steve = h.steve();
            Play.place(steve, MACHINE, ModBlocks.GARDEN_DEFENSE);
            Connection alex = h.join("Alex");
            // Alex stands just south-east of the machine Steve placed, so both players can start
            // runs on the same block.
            Play.stand(alex, MACHINE.south().east(), Direction.NORTH);
            // Each player gets one token, because a start without a token returns status 2.
            for (Connection c : new Connection[] {steve, alex}) Play.give(c, ModItems.ARCADE_TOKEN, 1);

            GardenNetworking.StartedPayload s = started(h, steve);
            // Two seed shooters one tick apart: the slot is still recharging, so the second never happened.
            int[] forged = {0, GardenSim.plant(0, 2, 8), 1, GardenSim.plant(0, 3, 8)};
            // The 10 is the run length the client claims, in ticks; Alex's run below claims 400,
            // which is twenty seconds at twenty ticks a second.
            send(h, steve, new GardenNetworking.SubmitPayload(MACHINE, s.token(), 10, forged));
            assertRefused(steve);
            // Resubmits on the same token with an empty, harmless log; only one ResultPayload ever
            // arrives, so the refused run used up the token.
            send(h, steve, new GardenNetworking.SubmitPayload(MACHINE, s.token(), 10, new int[0]));
            assertEquals(1, steve.received().stream().filter(p -> p instanceof ResultPayload).count()); // spent

            GardenNetworking.StartedPayload a = started(h, alex);
            // Alex claims 400 ticks straight after starting, far more than has passed on the
            // server, so his run is refused even though its empty log is harmless.
            send(h, alex, new GardenNetworking.SubmitPayload(MACHINE, a.token(), 400, new int[0])); // 20 s at once
            assertRefused(alex);
        } finally {
            h.stop();
        }
    }

    /**
     * Checks a refusal from every side: the valid flag, the coins and tickets in the reply, the
     * tickets in the player's inventory and the coin balance in the attached view.
     */
    private static void assertRefused(Connection c) {
        ResultPayload r = c.lastReceived(ResultPayload.class);
        assertFalse(r.valid());
        assertEquals(0, r.coins());
        assertEquals(0, r.tickets());
        assertEquals(0, Play.count(c, ModItems.PRIZE_TICKET));
        assertEquals(0, r.view().coins());
    }

    /**
     * Requires that no StartedPayload has arrived yet, so the one read after the start is this
     * call's reply; each connection can therefore go through this only once.
     */
    private static GardenNetworking.StartedPayload started(Host h, Connection c) {
        assertNull(c.lastReceived(GardenNetworking.StartedPayload.class));
        start(h, c, MACHINE, 0);
        return c.lastReceived(GardenNetworking.StartedPayload.class);
    }

    private static int start(Host h, Connection c, BlockPos pos, int level) {
        send(h, c, new GardenNetworking.StartPayload(pos, level, 0b11));
        return c.lastReceived(GardenNetworking.StartedPayload.class).status();
    }

    private static int buy(Host h, Connection c, int item) {
        send(h, c, new GardenNetworking.BuyPayload(MACHINE, item));
        return c.lastReceived(GardenNetworking.ProgressPayload.class).message();
    }

    /**
     * ClientPlayNetworking.send is called inside onClient so that it runs on the client side;
     * flush then carries the packet to the server and its reply back before the caller reads
     * lastReceived.
     */
    private static void send(Host h, Connection c, CustomPacketPayload p) {
        c.onClient(() -> ClientPlayNetworking.send(p));
        h.flush();
    }
}
