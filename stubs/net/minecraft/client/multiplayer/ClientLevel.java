// Stand-in for Minecraft's ClientLevel: the client's view of a server level: shares its block states and entities, keeps its own block entity copies loaded from the server's update tags.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.jspecify.annotations.Nullable;

/**
 * The client side of one server level. Block states and entities are the server's own
 * (the client sees what the server has), game time is the server's, and block entities are
 * copies: made with the type's factory and loaded from the server block entity's update
 * packet tag when the server level calls {@code sendBlockUpdated}, or on first look-up (as a
 * chunk load would).
 */
public class ClientLevel extends Level {
    private final ServerLevel server;

    public ClientLevel(ServerLevel server) {
        super(server.dimension(), true, server.blocksView(), server.entitiesView(), net.minecraft.util.RandomSource.create());
        this.server = server;
        server.addViewer(this);
    }

    /** The server level this client level shows. */
    public ServerLevel serverLevel() {
        return server;
    }

    /** Stops receiving updates (the player left). */
    public void disconnect() {
        server.removeViewer(this);
    }

    @Override
    public @Nullable MinecraftServer getServer() {
        return null;
    }

    @Override
    public long getGameTime() {
        return server.getGameTime();
    }

    /** The client does not change blocks itself: the server's changes show here. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        return false;
    }

    /** Nothing to redraw on the client. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** A sound made by this client's own player plays at once on this client (the server plays it for the others). */
    @Override
    public void playSound(@Nullable Entity source, double x, double y, double z, SoundEvent sound,
            SoundSource category, float volume, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        if (source != null && source == mc.player) {
            mc.getSoundManager().play(new SimpleSoundInstance(sound, category, volume, pitch, false,
                    SoundInstance.Attenuation.LINEAR, x, y, z));
        }
    }

    @Override
    public void playSound(@Nullable Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume,
            float pitch) {
        playSound(source, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, category, volume, pitch);
    }

    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities)
            if (e instanceof Player p && !p.isRemoved()) out.add(p);
        return out;
    }

    /** Entities are the server's objects and are ticked by the server level; only removed ones go here. */
    @Override
    public void tickEntities() {
        entities.removeIf(Entity::isRemoved);
    }

    @Override
    public @Nullable MapItemSavedData getMapData(MapId id) {
        return server.getMapData(id);
    }

    /** The client copy of the block entity at {@code pos}, made from the server's when missing. */
    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity serverBe = server.getBlockEntity(pos);
        BlockEntity copy = blockEntities.get(pos);
        if (serverBe == null) {
            if (copy != null) removeBlockEntity(pos);
            return null;
        }
        if (copy == null || copy.isRemoved() || copy.getType() != serverBe.getType()) {
            copy = load(serverBe, null);
        }
        copy.setBlockState(getBlockState(pos));
        return copy;
    }

    /** The server sent the block at {@code pos}: refresh or drop the client copy of its block entity. */
    public void receiveBlockUpdate(BlockPos pos) {
        BlockEntity serverBe = server.getBlockEntity(pos);
        BlockEntity copy = blockEntities.get(pos);
        if (serverBe == null) {
            if (copy != null) removeBlockEntity(pos);
            return;
        }
        if (copy != null && (copy.isRemoved() || copy.getType() != serverBe.getType())) {
            removeBlockEntity(pos);
            copy = null;
        }
        load(serverBe, copy);
    }

    /** Loads {@code copy} (a new one if null) from the server block entity's update packet. */
    private BlockEntity load(BlockEntity serverBe, @Nullable BlockEntity copy) {
        BlockPos pos = serverBe.getBlockPos();
        if (copy == null) {
            copy = serverBe.getType().create(pos, getBlockState(pos));
            setBlockEntity(copy);
        }
        copy.setBlockState(getBlockState(pos));
        Packet<?> packet = serverBe.getUpdatePacket();
        if (packet instanceof ClientboundBlockEntityDataPacket data) copy.loadFrom(data.getTag());
        return copy;
    }

    /** Runs client tickers on the client copies of every server block entity. */
    @Override
    public void tickBlockEntities() {
        for (BlockEntity serverBe : server.blockEntityList()) {
            BlockEntity copy = getBlockEntity(serverBe.getBlockPos());
            if (copy != null) tickBlockEntity(copy);
        }
        for (BlockEntity copy : blockEntityList())
            if (server.getBlockEntity(copy.getBlockPos()) == null) removeBlockEntity(copy.getBlockPos());
    }

    @Override
    public String toString() {
        return "ClientLevel[" + dimension().identifier() + "]";
    }
}
