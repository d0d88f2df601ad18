// Stand-in for Minecraft's Shapes: makes and combines VoxelShapes (as box lists) and turns them about the vertical.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    /** The full block. */
    public static VoxelShape block() {
        return BLOCK;
    }

    /** One box, in block units (0..1). */
    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        return new VoxelShape(List.of(new AABB(x0, y0, z0, x1, y1, z1)));
    }

    public static VoxelShape create(AABB box) {
        return new VoxelShape(List.of(box));
    }

    /** The union of the shapes (their boxes together). */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> all = new ArrayList<>(first.toAabbs());
        for (VoxelShape s : others) {
            all.addAll(s.toAabbs());
        }
        return new VoxelShape(all);
    }

    /**
     * The shape for each horizontal facing, taking {@code north} as the shape facing north; each clockwise step (seen
     * from above) turns the boxes a quarter turn about the block's vertical centre line.
     */
    public static Map<Direction, VoxelShape> rotateHorizontal(VoxelShape north) {
        Map<Direction, VoxelShape> out = new EnumMap<>(Direction.class);
        VoxelShape shape = north;
        Direction facing = Direction.NORTH;
        for (int i = 0; i < 4; i++) {
            out.put(facing, shape);
            shape = quarterTurn(shape);
            facing = facing.getClockWise();
        }
        return out;
    }

    /** One clockwise quarter turn seen from above: north goes to east, x' = 1 - z, z' = x. */
    private static VoxelShape quarterTurn(VoxelShape shape) {
        List<AABB> turned = new ArrayList<>();
        for (AABB b : shape.toAabbs()) {
            turned.add(new AABB(1 - b.maxZ, b.minY, b.minX, 1 - b.minZ, b.maxY, b.maxX));
        }
        return new VoxelShape(turned);
    }

}
