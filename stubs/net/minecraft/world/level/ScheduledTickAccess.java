// Stand-in for Minecraft's ScheduledTickAccess: scheduling a block tick some game ticks ahead.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

public interface ScheduledTickAccess {
    /** Runs {@code block}'s tick at {@code pos} after {@code delay} game ticks, if the block is still there. */
    void scheduleTick(BlockPos pos, Block block, int delay);
}
