// Stand-in for Minecraft's MapItemSavedData: a map's centre, scale, dimension, lock and its 128x128 colour bytes.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class MapItemSavedData extends SavedData {
    public static final int SIZE = 128;

    public final int centerX;
    public final int centerZ;
    public final ResourceKey<Level> dimension;
    public final boolean trackingPosition;
    public final boolean unlimitedTracking;
    public final byte scale;
    public final boolean locked;
    /** Row-major colour ids (x + z * 128), written by whoever paints the map. */
    public byte[] colors = new byte[SIZE * SIZE];

    private MapItemSavedData(int centerX, int centerZ, byte scale, boolean trackingPosition, boolean unlimitedTracking,
            boolean locked, ResourceKey<Level> dimension) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.trackingPosition = trackingPosition;
        this.unlimitedTracking = unlimitedTracking;
        this.locked = locked;
        this.dimension = dimension;
    }

    /** A blank map whose square (128 << scale blocks wide, on a grid) holds the point x, z. */
    public static MapItemSavedData createFresh(double x, double z, byte scale, boolean trackingPosition,
            boolean unlimitedTracking, ResourceKey<Level> dimension) {
        int width = SIZE * (1 << scale);
        int cellX = (int) Math.floor((x + 64.0) / width);
        int cellZ = (int) Math.floor((z + 64.0) / width);
        int cx = cellX * width + width / 2 - 64;
        int cz = cellZ * width + width / 2 - 64;
        return new MapItemSavedData(cx, cz, scale, trackingPosition, unlimitedTracking, false, dimension);
    }

    /** A locked copy with the same colours. */
    public MapItemSavedData locked() {
        // Minecraft's locked copy also carries the banner markers and decorations; this stub keeps
        // neither, so only the colours are copied.
        MapItemSavedData copy = new MapItemSavedData(centerX, centerZ, scale, trackingPosition, unlimitedTracking, true,
                dimension);
        copy.colors = colors.clone();
        copy.setDirty();
        return copy;
    }
}
