// Stand-in for Minecraft's LevelChunk: a 16x16 column view of a level, listing the block entities inside it.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A window on the level's storage: chunks are not stored separately here, so every chunk is "loaded". */
public class LevelChunk {
    private final Level level;
    private final int chunkX;
    private final int chunkZ;

    public LevelChunk(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    /** The block entities whose positions fall in this chunk, by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : level.blockEntityList()) {
            BlockPos p = be.getBlockPos();
            if ((p.getX() >> 4) == chunkX && (p.getZ() >> 4) == chunkZ) out.put(p, be);
        }
        return out;
    }
}
