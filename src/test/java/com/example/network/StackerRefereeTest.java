/*
 * Tests the server's checks on Block Stacker messages. The first test calls plausibleStop directly
 * with a fixed seed to probe its timing window and its column check. The second sends start
 * payloads from players' clients through the host and reads the status from the begin payload each
 * one gets back. That covers no tokens, a cooldown, a machine already in use, a position with no
 * machine, and a machine freed when its player disconnects.
 */
package com.example.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.StackerRules;
import com.example.block.entity.StackerMachineBlockEntity;
import com.example.network.StackerNetworking.BeginPayload;
import com.example.network.StackerNetworking.StartPayload;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

/** The Block Stacker referee: which stops it believes, and which starts it refuses. */
class StackerRefereeTest {
    private static final BlockPos MACHINE = new BlockPos(0, 64, 0);

    @Test
    void aStopMustStandWhereTheSweepWasAndComeWithinTheTolerances() {
        long seed = 99L;
        // The column where the row-2, width-3 sweep stands 300 ms into the row is the honest
        // answer; each assertion below changes one argument.
        int left = StackerRules.leftAt(seed, 2, 3, 300);
        assertTrue(StackerNetworking.plausibleStop(seed, 2, 3, left, 300, 300));
        // With the fifth argument held at 300, the sixth is accepted from 260 to 410 and refused
        // at 259 and 411, a window of 40 ms before and 110 ms after.
        assertTrue(StackerNetworking.plausibleStop(seed, 2, 3, left, 300, 410)); // 110 ms late
        assertFalse(StackerNetworking.plausibleStop(seed, 2, 3, left, 300, 411));
        assertTrue(StackerNetworking.plausibleStop(seed, 2, 3, left, 300, 260)); // 40 ms early
        assertFalse(StackerNetworking.plausibleStop(seed, 2, 3, left, 300, 259));
        // A column one off the sweep's, wrapping at 5, is refused even with perfect timing.
        assertFalse(StackerNetworking.plausibleStop(seed, 2, 3, (left + 1) % 5, 300, 300));
        // A negative time is refused, even with the column the sweep shows at time zero.
        assertFalse(StackerNetworking.plausibleStop(seed, 2, 3, StackerRules.leftAt(seed, 2, 3, 0), -1, 0));
    }

    @Test
    void startsAreRefusedWithoutTokensOnABusyMachineTooSoonOrAwayFromAMachine() {
        Host h = ExampleHost.start();
        try {
            Connection steve = h.steve();
            Play.place(steve, MACHINE, ModBlocks.STACKER_MACHINE);
            // With no tokens, the start is refused with the no-funds status.
            assertEquals(StackerNetworking.START_NO_FUNDS, start(h, steve, MACHINE));

            Play.give(steve, ModItems.ARCADE_TOKEN, 2);
            assertEquals(StackerNetworking.START_OK, start(h, steve, MACHINE));
            // An immediate second start is refused as a cooldown, and the count of 1 left shows
            // only the first start took a token.
            assertEquals(StackerNetworking.START_COOLDOWN, start(h, steve, MACHINE));
            assertEquals(1, Play.count(steve, ModItems.ARCADE_TOKEN));

            Connection alex = h.join("Alex");
            Play.stand(alex, MACHINE.south().east(), Direction.NORTH);
            Play.give(alex, ModItems.ARCADE_TOKEN, 1);
            assertEquals(StackerNetworking.START_BUSY, start(h, alex, MACHINE));
            assertEquals(StackerNetworking.START_INVALID, start(h, alex, MACHINE.east(3))); // no machine there
            // Neither refusal spends Alex's token.
            assertEquals(1, Play.count(alex, ModItems.ARCADE_TOKEN));

            h.disconnect(steve); // leaving frees the machine
            assertFalse(((StackerMachineBlockEntity) h.level().getBlockEntity(MACHINE)).busy());
            assertEquals(StackerNetworking.START_OK, start(h, alex, MACHINE));
        } finally {
            h.stop();
        }
    }

    /**
     * The flush makes the server answer, so the latest begin payload read afterwards carries the
     * status for this start.
     */
    private static int start(Host h, Connection c, BlockPos pos) {
        c.onClient(() -> ClientPlayNetworking.send(new StartPayload(pos)));
        h.flush();
        return c.lastReceived(BeginPayload.class).status();
    }
}
