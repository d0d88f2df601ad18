// Stand-in for Minecraft's MinecraftServer: the host's in-process server: levels by dimension, the player list, a task queue and the tick loop that fires Fabric's tick events.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** One running server: created by the host with the overworld, more dimensions on demand. */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private int tickCount;
    private int receiving;
    private boolean runningTask;
    private boolean running = true;
    private net.minecraft.commands.@Nullable Commands commands;
    private final ReloadableServerRegistries.Holder reloadableRegistries;

    public MinecraftServer() {
        createLevel(Level.OVERWORLD);
        // The worldgen data a datapack load would give: the vanilla village house pools.
        net.minecraft.data.worldgen.VillagePools.bootstrap();
        // The mod's advancements (data/minigamesarcade/advancement/**.json), as a datapack load would give them.
        advancements.loadFromClasspath(MinecraftServer.class.getClassLoader(), "minigamesarcade");
        // The loot tables, as a datapack load gives them (firing Fabric's LootTableEvents.MODIFY for each).
        reloadableRegistries = new ReloadableServerRegistries.Holder(registryAccess());
    }

    /** The loot tables loaded when the server opened. */
    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    /** The command tree, built on first use (firing Fabric's CommandRegistrationCallback). */
    public net.minecraft.commands.Commands getCommands() {
        if (commands == null) commands = new net.minecraft.commands.Commands(net.minecraft.commands.Commands.CommandSelection.INTEGRATED);
        return commands;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** Opens a level for a dimension (the host's way to add the Nether, the End or a test dimension). */
    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
    }

    /** The server's registries: the built-in ones, which here also keep the data-driven kinds. */
    public net.minecraft.core.RegistryAccess registryAccess() {
        return net.minecraft.core.RegistryAccess.BUILT_IN;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    /** Server ticks run so far. */
    public int getTickCount() {
        return tickCount;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Runs a task on the server thread. Called as the server thread (tick listeners, host actions) it runs at once;
     * called from a payload receiver (the network side) or from inside a running task it waits in the queue, which
     * runs right after that receiver and at the start of the next tick.
     */
    public void execute(Runnable task) {
        if (receiving > 0 || runningTask) {
            tasks.add(task);
        } else {
            runTask(task);
        }
    }

    /** Runs every queued task, including tasks these queue. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            runTask(task);
        }
    }

    private void runTask(Runnable task) {
        boolean outer = runningTask;
        runningTask = true;
        try {
            task.run();
        } finally {
            runningTask = outer;
        }
    }

    /** The host marks the span in which a payload receiver runs (network side, so execute() queues). */
    public void receiving(boolean on) {
        receiving += on ? 1 : -1;
    }

    /**
     * One server tick: queued tasks, START_SERVER_TICK, then for each level START_WORLD_TICK, game time, block
     * entity tickers, entity ticks and END_WORLD_TICK, then END_SERVER_TICK.
     */
    public void tickServer() {
        if (!running) {
            throw new IllegalStateException("the server has stopped");
        }
        runTasks();
        tickCount++;
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        for (ServerLevel level : levels.values()) {
            ServerTickEvents.START_WORLD_TICK.invoker().onStartTick(level);
            level.advanceGameTime();
            level.tickBlockEntities();
            level.tickEntities();
            ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(level);
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Marks the server stopped (the host fires the lifecycle events around it). */
    public void halt() {
        running = false;
        tasks.clear();
    }
}
