// Stand-in for Minecraft's ClientPacketListener: the client end of a player's in-process connection.
package net.minecraft.client.multiplayer;

import host.Connection;

/** The client's handler of its connection to the server. */
public class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    /** The host's connection behind this handler. */
    public Connection connection() {
        return connection;
    }
}
