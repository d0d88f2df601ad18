// Stand-in for Fabric's ClientLevelEvents: fired by the host when a client gets a (new) level at join.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/** Client level changes. */
public final class ClientLevelEvents {
    private ClientLevelEvents() {
    }

    public static final Event<AfterClientLevelChange> AFTER_CLIENT_LEVEL_CHANGE = EventFactory.createArrayBacked(
            AfterClientLevelChange.class, listeners -> (client, level) -> {
                for (AfterClientLevelChange l : listeners) l.afterLevelChange(client, level);
            });

    @FunctionalInterface
    public interface AfterClientLevelChange {
        void afterLevelChange(Minecraft client, ClientLevel level);
    }
}
