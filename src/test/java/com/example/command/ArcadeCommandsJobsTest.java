/*
 * Drives the /arcade duel subcommands on a started host with a cabinet and three connections. A
 * word the command does not know and an accept with nothing pending both return 0 and answer in
 * chat. A challenge sent as a client packet is then denied: the deny returns 1, tells the
 * challenger, sends no start packet to the denier and leaves the challenger's token in place.
 */
package com.example.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.network.DuelNetworking;

import host.Connection;
import host.ExampleHost;
import host.Host;
import host.Play;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

/** The /arcade command from the start: a challenged player denies a duel. */
class ArcadeCommandsJobsTest {
    private static final BlockPos CABINET = new BlockPos(0, 64, 0);

    /**
     * Sends the challenge the way the challenger's client would, naming the shared cabinet, the
     * game id and the target's UUID, then pumps so the server has handled it before the next
     * command.
     */
    private static void challenge(Connection from, Connection to) {
        from.onClient(() -> net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                new DuelNetworking.ChallengePayload(CABINET, "pearl_pong", to.player().getUUID())));
        Connection.pump();
    }

    @Test
    void duelDenyDeclinesAndAnUnknownSubcommandIsRefused() {
        Host h = ExampleHost.start();
        Play.place(h.steve(), CABINET, ModBlocks.ARCADE_CABINET);
        Connection ivy = h.join("Ivy");
        Connection jon = h.join("Jon");
        Play.stand(ivy, CABINET.south(2), Direction.NORTH);
        Play.stand(jon, CABINET.south(2).east(), Direction.NORTH);
        // Every connection gets one token, so Ivy still holding one at the end shows the deny took
        // nothing from her.
        for (Connection c : h.connections()) Play.give(c, ModItems.ARCADE_TOKEN, 1);

        // The command result is the count the command returns: 0 when it is refused, 1 when it
        // succeeds.
        assertEquals(0, jon.command("/arcade duel maybe"));
        assertTrue(jon.player().messageTexts().getLast().startsWith("Unknown or incomplete command"));
        assertEquals(0, jon.command("/arcade duel accept")); // nothing to accept yet
        assertEquals("You have no duel to answer", jon.player().messageTexts().getLast());

        challenge(ivy, jon);
        assertEquals(1, jon.command("/arcade duel deny"));
        assertTrue(ivy.player().messageTexts().contains("Jon turned down your duel"));
        assertNull(jon.lastReceived(DuelNetworking.StartPayload.class));
        assertEquals(1, Play.count(ivy, ModItems.ARCADE_TOKEN));
    }
}
