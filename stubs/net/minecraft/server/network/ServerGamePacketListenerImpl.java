// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server end of a player's in-process connection (its player, latency, teleports).
package net.minecraft.server.network;

import host.Connection;

import net.minecraft.server.level.ServerPlayer;

/** The server's handler of one player's connection. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** The host's connection behind this handler. */
    public Connection connection() {
        return connection;
    }

    /** Round-trip time in milliseconds: nothing travels a wire here. */
    public int latency() {
        return 0;
    }

    /** Moves the player and turns it; the client sees it at once (its player reads the server player). */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.teleportTo(x, y, z);
        player.setYRot(yRot);
        player.setXRot(xRot);
    }
}
