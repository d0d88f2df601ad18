// Stand-in for Fabric's PlayerLookup: the players that can see an entity or a block position (same level, within view distance).
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Finds players that would be sent updates about something. */
public final class PlayerLookup {
    /** Chunks a player sees in every direction. */
    public static final int VIEW_DISTANCE = 10;

    private PlayerLookup() {
    }

    /** Players (other than the entity itself) in its level whose view reaches the entity's chunk. */
    public static Collection<ServerPlayer> tracking(Entity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            throw new IllegalArgumentException("only server-side entities are tracked");
        }
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : near(level, entity.blockPosition())) {
            if (p != entity) out.add(p);
        }
        return out;
    }

    /** Players in the level whose view reaches the chunk of this position. */
    public static Collection<ServerPlayer> tracking(ServerLevel level, BlockPos pos) {
        return near(level, pos);
    }

    private static List<ServerPlayer> near(ServerLevel level, BlockPos pos) {
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            BlockPos at = p.blockPosition();
            if (Math.abs((at.getX() >> 4) - cx) <= VIEW_DISTANCE && Math.abs((at.getZ() >> 4) - cz) <= VIEW_DISTANCE) {
                out.add(p);
            }
        }
        return out;
    }
}
