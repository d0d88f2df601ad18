// Stand-in for Fabric's PacketSender: sends payloads through one end of the host's in-process connection.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** One end of a connection, as handed to connection events. */
@FunctionalInterface
public interface PacketSender {
    void sendPacket(CustomPacketPayload payload);
}
