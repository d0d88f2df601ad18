// Stand-in for Minecraft's integrated server and clients: the running host: one server, its levels, and each joined player's connection and client; ticks, joins, level changes and stop, fired as Minecraft fires them.
package host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * A running host: made by {@link ExampleHost#start()}. Tests act through it and through each player's
 * {@link Connection}: {@code h.join("Alex")}, {@code h.tick()}, {@code c.useOn(pos, Direction.UP)},
 * {@code c.pressKey(GLFW.GLFW_KEY_SPACE)}.
 */
public final class Host {
    /** Runs one command line as a player through the server's command tree. */
    @FunctionalInterface
    public interface CommandLine {
        int run(ServerPlayer source, String line);
    }

    /** The command hook {@link Connection#command} runs lines through; set when a host opens. */
    public static @Nullable CommandLine commands;

    private final MinecraftServer server;
    private final List<Connection> connections = new ArrayList<>();
    private boolean stopped;

    private Host(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Opens a new server (overworld only, the mod's advancements read from the classpath), fires SERVER_STARTING
     * and SERVER_STARTED
     * and joins the first player with {@code firstClient} as its client (a new one if null).
     */
    static Host open(String modId, String firstPlayer, @Nullable Minecraft firstClient) {
        MinecraftServer server = new MinecraftServer();
        server.getAdvancements().loadFromClasspath(Host.class.getClassLoader(), modId);
        Host host = new Host(server);
        server.getCommands();
        commands = (player, line) -> player.getServer().getCommands()
                .performPrefixedCommand(new net.minecraft.commands.CommandSourceStack(player), line);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        host.join(firstPlayer, firstClient != null ? firstClient : new Minecraft());
        return host;
    }

    public MinecraftServer server() {
        return server;
    }

    /** The overworld. */
    public ServerLevel level() {
        return server.overworld();
    }

    /** The first player who joined. */
    public Connection steve() {
        return connections.getFirst();
    }

    /** The joined players' connections, in join order. */
    public List<Connection> connections() {
        return Collections.unmodifiableList(connections);
    }

    /** The client whose code runs now, or null before any. */
    public static @Nullable Minecraft currentClient() {
        try {
            return Minecraft.getInstance();
        } catch (IllegalStateException none) {
            return null;
        }
    }

    /** Joins another player (offline-mode UUID from the name) with a client of its own. */
    public Connection join(String name) {
        return join(name, new Minecraft());
    }

    private Connection join(String name, Minecraft client) {
        if (stopped) throw new IllegalStateException("the host has stopped");
        ServerLevel level = server.overworld();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, level, name, id);
        server.getPlayerList().add(player);
        level.addNewPlayer(player);
        Connection connection = new Connection(this, player, client);
        connections.add(connection);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(connection.serverEnd(), connection::sendToClient,
                server);
        Minecraft.setInstance(client);
        giveLevel(connection, level);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection.clientEnd(), connection::sendToServer,
                client);
        settle(connection);
        return connection;
    }

    /** Gives the client its view of a level and a player in it, and fires AFTER_CLIENT_LEVEL_CHANGE. */
    private static void giveLevel(Connection connection, ServerLevel level) {
        Minecraft client = connection.client();
        if (client.level != null) client.level.disconnect();
        ClientLevel view = new ClientLevel(level);
        client.level = view;
        client.player = new LocalPlayer(view, connection.player());
        connection.onClient(() -> ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.invoker().afterLevelChange(client, view));
    }

    /** A player leaves: its pending payloads arrive, DISCONNECT fires on its client and on the server. */
    public void disconnect(Connection connection) {
        if (!connection.isOpen()) return;
        Connection.pump();
        Minecraft client = connection.client();
        connection.onClient(() -> {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection.clientEnd(), client);
            client.runTasks();
        });
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection.serverEnd(), server);
        server.runTasks();
        ServerPlayer player = connection.player();
        connection.close();
        server.getPlayerList().remove(player);
        player.level().removePlayer(player);
        if (client.level != null) client.level.disconnect();
        client.level = null;
        client.player = null;
        connections.remove(connection);
        Connection.pump();
    }

    /** One server tick, then one tick of each client. */
    public void tick() {
        serverTick();
        for (Connection c : List.copyOf(connections)) clientTick(c);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** One server tick (MinecraftServer.tickServer), then the payloads it sent. */
    public void serverTick() {
        server.tickServer();
        Connection.pump();
    }

    /**
     * One tick of a player's client, with it current: START_CLIENT_TICK, its queued tasks and open screen
     * (Minecraft.tick), its block entity copies' client tickers, END_CLIENT_TICK; then the payloads it sent.
     */
    public void clientTick(Connection connection) {
        Minecraft client = connection.client();
        connection.onClient(() -> {
            ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
            client.tick();
            if (client.level != null) client.level.tickBlockEntities();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        });
        Connection.pump();
    }

    /** Delivers every queued payload both ways (after calling a screen or ClientPlayNetworking.send directly). */
    public void flush() {
        Connection.pump();
    }

    /** Disconnects everyone, then SERVER_STOPPING, the server halts, SERVER_STOPPED. */
    public void stop() {
        if (stopped) return;
        for (Connection c : List.copyOf(connections)) disconnect(c);
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        server.halt();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    private void settle(Connection connection) {
        Connection.pump();
        connection.onClient(connection.client()::runTasks);
        Connection.pump();
    }
}
