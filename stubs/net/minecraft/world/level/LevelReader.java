// Stand-in for Minecraft's LevelReader: a BlockGetter that knows its side, height limits and what is loaded.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    boolean isClientSide();

    int getMinY();

    int getMaxY();

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }

    /** Every position inside the build height is loaded here. */
    default boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }
}
