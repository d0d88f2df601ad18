// Stand-in for Fabric's ClientPlayNetworking: client receivers per payload type, and sending from the current client over the host's in-process connection.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** Client side of play networking. */
public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    /** Registers the client's receiver of a payload type; false if the type already has one. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** The client's receiver for a payload type id, or null. */
    public static @Nullable PlayPayloadHandler<?> receiver(Identifier id) {
        return RECEIVERS.get(id);
    }

    /** Sends a payload from the current client ({@link Minecraft#getInstance()}) to the server. */
    public static void send(CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client.connection == null) {
            throw new IllegalStateException("the current client is not connected");
        }
        client.connection.connection().sendToServer(payload);
    }

    /** Handles one payload received from the server, on the receiving player's client. */
    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** The client that received a payload and its player. */
    public record Context(Minecraft client, LocalPlayer player) {
    }
}
