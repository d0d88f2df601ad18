// Stand-in for Minecraft's WorldBorder: a fixed square border around the origin.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private final double size;

    public WorldBorder(double size) {
        this.size = size;
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX() + 0.5, pos.getZ() + 0.5);
    }

    public boolean isWithinBounds(double x, double z) {
        double half = size / 2.0;
        return x >= -half && x < half && z >= -half && z < half;
    }
}
