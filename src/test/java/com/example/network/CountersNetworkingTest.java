/*
 * Drives the change machine, the prize counter and the operator's prize list from one player's
 * client, on a fresh host for each test. It checks the result payloads the server sends back and
 * the items that move. send returns the newest shop result after flushing, so each assertion reads
 * the answer to the payload just sent. For the operator's edits, the test reads the server's saved
 * prize data and the client's copy of the list instead.
 */
package com.example.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.CustomPrizes;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The counters' server side: change limits, stock and the operator's list. */
class CountersNetworkingTest {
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

    private ShopNetworking.ShopResultPayload send(CustomPacketPayload payload) {
        c.onClient(() -> ClientPlayNetworking.send(payload));
        h.flush();
        // Returns the shop result received last, after the flush has delivered the server's
        // answer.
        return c.lastReceived(ShopNetworking.ShopResultPayload.class);
    }

    @Test
    void changeIsClampedPerClickAndOnlyAtAChangeMachine() {
        BlockPos pos = Play.place(c, new BlockPos(0, 65, 0), ModBlocks.CHANGE_MACHINE);
        Play.give(c, Items.EMERALD, 10);
        // A request for 100 is cut to the per-click maximum, and the next click of 1 gives one
        // emerald's worth; together the two clicks take five of the ten emeralds.
        assertEquals(ArcadeEconomy.MAX_CHANGE_PER_CLICK, send(new ShopNetworking.ChangePayload(pos, 100)).amount());
        assertEquals(ArcadeEconomy.TOKENS_PER_EMERALD, send(new ShopNetworking.ChangePayload(pos, 1)).amount());
        assertEquals(5, Play.count(c, Items.EMERALD));
        // One block east holds no change machine, and the next request is made from 20 blocks
        // south of it; both are INVALID and leave the emeralds at 5.
        assertEquals(ShopNetworking.INVALID, send(new ShopNetworking.ChangePayload(pos.east(), 4)).status());
        Play.stand(c, pos.south(20), Direction.NORTH);
        assertEquals(ShopNetworking.INVALID, send(new ShopNetworking.ChangePayload(pos, 4)).status());
        assertEquals(5, Play.count(c, Items.EMERALD));
    }

    @Test
    void operatorListKeepsStockAndCanHideTheBuiltIns() {
        BlockPos pos = Play.place(c, new BlockPos(0, 65, 0), ModBlocks.PRIZE_COUNTER);
        c.player().setPermissionLevel(PrizeAdminNetworking.ADMIN_LEVEL);
        // With nothing in hand, the add is refused with a message and makes no entry, which is why
        // the next two adds become custom_1 and custom_2.
        send(new PrizeAdminNetworking.EditPayload(PrizeAdminNetworking.ACTION_ADD, "", 10, 1));
        assertEquals("Hold the item to put on the counter", c.player().messageTexts().getLast());

        Play.hold(c, new ItemStack(Items.DIAMOND));
        Play.give(c, ModItems.PRIZE_TICKET, 200);
        // A price of 0 is raised to 1 and stored with stock 1; the next add's stock of -5 is
        // stored as -1, which stays unchanged however often it sells.
        send(new PrizeAdminNetworking.EditPayload(PrizeAdminNetworking.ACTION_ADD, "", 0, 1)); // price at least 1
        send(new PrizeAdminNetworking.EditPayload(PrizeAdminNetworking.ACTION_ADD, "", 10, -5)); // unlimited
        CustomPrizes data = CustomPrizes.get(h.server());
        assertEquals(1, data.entries().get(0).price());
        assertEquals(-1, data.entries().get(1).stock());

        // custom_1 holds one in stock, so its first sale empties it. custom_2 sells twice at 10
        // each: 200 − 1 − 10 − 10 = 179 tickets.
        assertEquals(ShopNetworking.OK, send(new ShopNetworking.BuyPayload(pos, "custom_1")).status());
        assertEquals(ShopNetworking.SOLD_OUT, send(new ShopNetworking.BuyPayload(pos, "custom_1")).status());
        assertEquals(ShopNetworking.OK, send(new ShopNetworking.BuyPayload(pos, "custom_2")).status());
        assertEquals(ShopNetworking.OK, send(new ShopNetworking.BuyPayload(pos, "custom_2")).status());
        assertEquals(-1, data.entries().get(1).stock());
        assertEquals(179, Play.count(c, ModItems.PRIZE_TICKET));
        assertTrue(CustomPrizes.clientPrizes().getLast().stock() < 0, "clients hear of every change");

        // Replacing the built-ins leaves only the two custom entries, so a built-in id such as
        // glow_ink is INVALID. Removing custom_1 then drops it on the server and from the client's
        // list.
        send(new PrizeAdminNetworking.EditPayload(PrizeAdminNetworking.ACTION_REPLACE_BUILTIN, "", 0, 0));
        assertEquals(2, CustomPrizes.prizes(h.server()).size());
        assertEquals(ShopNetworking.INVALID, send(new ShopNetworking.BuyPayload(pos, "glow_ink")).status());
        send(new PrizeAdminNetworking.EditPayload(PrizeAdminNetworking.ACTION_REMOVE, "custom_1", 0, 0));
        assertNull(CustomPrizes.prize(h.server(), "custom_1"));
        assertEquals(1, CustomPrizes.clientPrizes().size());
    }
}
