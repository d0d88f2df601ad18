// Stand-in for Minecraft's ServerPlayer: a joined player on the server, keeping every message it was sent, its stats, advancements and permission level.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

public class ServerPlayer extends Player {
    /** One message shown to the player: chat (overlay false) or the action bar (overlay true). */
    public record Message(Component text, boolean overlay) {
        public String string() {
            return text.getString();
        }
    }

    /** Every message sent to this player, oldest first. */
    public final List<Message> messages = new ArrayList<>();
    /** The player's end of the connection; the host sets it when the player joins. */
    public @Nullable ServerGamePacketListenerImpl connection;

    private final MinecraftServer server;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private int permissionLevel;
    private boolean spectator;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, UUID uuid) {
        super(level, name, uuid);
        this.server = server;
        setPos(0.5, 64, 0.5);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public ServerLevel serverLevel() {
        return level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    // -- messages ---------------------------------------------------------------

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        messages.add(new Message(message, overlay));
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        displayClientMessage(message, overlay);
    }

    /** The messages as the player reads them (keys resolved). */
    public List<String> messageTexts() {
        return messages.stream().map(Message::string).toList();
    }

    // -- permissions, mode, connection -------------------------------------------------

    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    @Override
    public boolean isSpectator() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    /** The host marks the player gone when its connection closes. */
    public void disconnect() {
        this.disconnected = true;
    }

    // -- progress -------------------------------------------------------------------

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    /**
     * Minecraft's minecraft:inventory_changed trigger, fired as the inventory changes: meets each loaded criterion
     * of that trigger whose items are all held.
     */
    public void inventoryChanged() {
        Identifier trigger = Identifier.withDefaultNamespace("inventory_changed");
        for (AdvancementHolder holder : server.getAdvancements().getAllAdvancements()) {
            holder.value().criteria().forEach((name, c) -> {
                if (c.trigger().equals(trigger) && c.items().stream().allMatch(item -> getInventory()
                        .contains(s -> item.equals(BuiltInRegistries.ITEM.getKey(s.getItem()))))) {
                    advancements.award(holder, name);
                }
            });
        }
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    @Override
    public void awardStat(Stat<?> stat, int amount) {
        stats.increment(this, stat, amount);
    }

    // -- moving -----------------------------------------------------------------------

    /**
     * Moves the player to (x, y, z) in {@code level}, turned to yaw/pitch; the coordinates named in {@code relative}
     * are added to the current ones. Changing levels moves the player between the levels' player lists.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relative,
                              float yRot, float xRot, boolean resetCamera) {
        double nx = relative.contains(Relative.X) ? getX() + x : x;
        double ny = relative.contains(Relative.Y) ? getY() + y : y;
        double nz = relative.contains(Relative.Z) ? getZ() + z : z;
        float ny2 = relative.contains(Relative.Y_ROT) ? getYRot() + yRot : yRot;
        float nx2 = relative.contains(Relative.X_ROT) ? getXRot() + xRot : xRot;
        if (isPassenger()) stopRiding();
        ServerLevel old = level();
        if (old != level) {
            old.removePlayer(this);
            setLevel(level);
            level.addNewPlayer(this);
        }
        snapTo(nx, ny, nz, ny2, nx2);
        setDeltaMovement(0, 0, 0);
        return true;
    }

    public void teleportTo(double x, double y, double z) {
        teleportTo(level(), x, y, z, Set.of(), getYRot(), getXRot(), true);
    }
}
