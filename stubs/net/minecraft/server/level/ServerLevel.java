// Stand-in for Minecraft's ServerLevel: the server's level: owns the world data, runs scheduled ticks, keeps saved data and syncs block entities to the client levels that view it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.client.multiplayer.ClientLevel;

import org.jspecify.annotations.Nullable;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private long gameTime;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final List<ClientLevel> viewers = new ArrayList<>();
    private final Map<MapId, MapItemSavedData> maps = new HashMap<>();
    private int nextMapId;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this(server, dimension, 0L);
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false, new HashMap<>(), new ArrayList<>(), RandomSource.create(seed));
        this.server = server;
        this.seed = seed;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public long getSeed() {
        return seed;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    /** One game tick passes (the host calls this once per server tick). */
    public void advanceGameTime() {
        gameTime++;
    }

    /** This level's saved data; server-wide data lives in the overworld's. */
    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    // ---------- players ----------

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities)
            if (e instanceof ServerPlayer p && !p.isRemoved()) out.add(p);
        return out;
    }

    /** A player joins this level (same as addFreshEntity). */
    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    /** A player leaves this level (same as removeEntity). */
    public void removePlayer(ServerPlayer player) {
        removeEntity(player);
    }

    // ---------- client sync ----------

    /** The live block state map, shared with the client levels that view this level. */
    public Map<BlockPos, BlockState> blocksView() {
        return blocks;
    }

    /** The live entity list, shared with the client levels that view this level. */
    public List<Entity> entitiesView() {
        return entities;
    }

    /** A client level that views this level registers here to receive block entity updates. */
    public void addViewer(ClientLevel client) {
        viewers.add(client);
    }

    public void removeViewer(ClientLevel client) {
        viewers.remove(client);
    }

    /** Sends the block entity at {@code pos} (its update packet's tag) to every client level. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        for (ClientLevel client : List.copyOf(viewers))
            client.receiveBlockUpdate(pos);
    }

    // ---------- maps (shared by all levels of the server, through the overworld) ----------

    private ServerLevel mapHolder() {
        ServerLevel overworld = server.overworld();
        return overworld == null ? this : overworld;
    }

    public MapId getFreeMapId() {
        ServerLevel holder = mapHolder();
        return new MapId(holder.nextMapId++);
    }

    public void setMapData(MapId id, MapItemSavedData data) {
        mapHolder().maps.put(id, data);
    }

    @Override
    public @Nullable MapItemSavedData getMapData(MapId id) {
        return mapHolder().maps.get(id);
    }

    // ---------- particles: nothing draws them ----------

    /** Returns how many players would have been sent the particles. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter,
            boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return player.level() == this;
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
