// Stand-in for Minecraft's LightCoordsUtil: packed block/sky light for drawing; the world is always fully lit here.
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

/** Packs a block light and a sky light (0..15 each) into one int, as renderers take it. */
public final class LightCoordsUtil {
    public static final int FULL_BRIGHT = pack(15, 15);

    private LightCoordsUtil() {
    }

    public static int pack(int block, int sky) {
        return (block & 15) << 4 | (sky & 15) << 20;
    }

    public static int block(int packed) {
        return packed >> 4 & 15;
    }

    public static int sky(int packed) {
        return packed >> 20 & 15;
    }

    /** The brighter of each part. */
    public static int max(int a, int b) {
        return pack(Math.max(block(a), block(b)), Math.max(sky(a), sky(b)));
    }

    /** The light at a position: no light engine here, so full brightness. */
    public static int getLightCoords(BlockGetter level, BlockPos pos) {
        return FULL_BRIGHT;
    }
}
