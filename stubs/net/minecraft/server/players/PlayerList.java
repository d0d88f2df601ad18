// Stand-in for Minecraft's PlayerList: the server's joined players, looked up by UUID, and system message broadcasts.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/** Who is on the server. The host adds players at join and removes them at disconnect. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public @Nullable ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) {
            if (p.getUUID().equals(id)) return p;
        }
        return null;
    }

    /** Sends a system message (chat, or the action bar when {@code overlay}) to every player. */
    /** The online player of that name (case-insensitive), or null. */
    public @Nullable ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : getPlayers()) {
            if (p.getPlainTextName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : List.copyOf(players)) {
            p.sendSystemMessage(message, overlay);
        }
    }

    /** Host: a player joined. */
    public void add(ServerPlayer player) {
        if (getPlayer(player.getUUID()) != null) {
            throw new IllegalStateException("a player with UUID " + player.getUUID() + " is already on the server");
        }
        players.add(player);
    }

    /** Host: a player left. */
    public void remove(ServerPlayer player) {
        players.remove(player);
    }
}
