// Stand-in for Fabric's ServerPlayNetworking: server receivers per payload type, and sending to a player over the host's in-process connection.
package net.fabricmc.fabric.api.networking.v1;

import host.Connection;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/** Server side of play networking. */
public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {
    }

    /** Registers the server's receiver of a payload type; false if the type already has one. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** The server's receiver for a payload type id, or null. */
    public static @Nullable PlayPayloadHandler<?> receiver(Identifier id) {
        return RECEIVERS.get(id);
    }

    /** Sends a payload to a joined player's client: encoded now, decoded on the client side. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        connection(player).sendToClient(payload);
    }

    /** Whether the player is connected and its client has a receiver for this type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && player.connection.connection().isOpen()
                && PayloadTypeRegistry.clientboundPlay().codec(type.id()) != null
                && ClientPlayNetworking.receiver(type.id()) != null;
    }

    private static Connection connection(ServerPlayer player) {
        if (player.connection == null) {
            throw new IllegalStateException("player " + player.getName().getString() + " has no connection");
        }
        return player.connection.connection();
    }

    /** Handles one payload received from a client. */
    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** Where a payload came from: the sending player and its server. */
    public record Context(ServerPlayer player, MinecraftServer server) {
    }
}
