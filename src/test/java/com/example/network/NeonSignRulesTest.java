/*
 * Calls the neon sign handler's two static rules directly, without a client screen: how an edited
 * line is cleaned, and who counts as within reach of the sign.
 */
package com.example.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ExampleHost;
import host.Host;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** What the server takes from a neon sign edit: clean lines, and only from a player within reach. */
class NeonSignRulesTest {
    @Test
    void linesAreCleanedAndCutToTwentyCharacters() {
        // The section sign is dropped while the letter after it stays, the tab and DEL go, and the
        // trailing space is trimmed. Twenty-six letters keep their first 20, and a line of only
        // spaces becomes empty.
        assertEquals("credtext", DecorNetworking.clean("\u00a7cred\ttext\u007f "), "the section sign, tab and DEL go");
        assertEquals("abcdefghijklmnopqrst", DecorNetworking.clean("abcdefghijklmnopqrstuvwxyz"));
        assertEquals("", DecorNetworking.clean("   "));
    }

    @Test
    void reachIsEightBlocksAndNeverForSpectators() {
        Host h = ExampleHost.start();
        ServerPlayer p = h.steve().player();
        BlockPos sign = new BlockPos(0, 64, 0);
        // These two positions lie 0.1 block apart on z, on either side of the eight-block limit. A
        // spectator only two blocks away is still refused.
        p.snapTo(0.5, 64.5, 8.5, 0, 0);
        assertTrue(DecorNetworking.inReach(p, sign));
        p.snapTo(0.5, 64.5, 8.6, 0, 0);
        assertFalse(DecorNetworking.inReach(p, sign));
        p.snapTo(0.5, 64.5, 2.5, 0, 0);
        p.setSpectator(true);
        assertFalse(DecorNetworking.inReach(p, sign));
        h.stop();
    }
}
