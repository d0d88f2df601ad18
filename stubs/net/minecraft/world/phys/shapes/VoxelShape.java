// Stand-in for Minecraft's VoxelShape: a block's shape kept as a plain list of boxes (block-local, 0..1 units).
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A union of boxes. Made by {@link Shapes}; never changed after. */
public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /** The boxes, in the shape's own coordinates. */
    public List<AABB> toAabbs() {
        return boxes;
    }

    /** The lowest coordinate along an axis; +infinity when empty. */
    public double min(Direction.Axis axis) {
        double m = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) {
            m = Math.min(m, axis.choose(b.minX, b.minY, b.minZ));
        }
        return m;
    }

    /** The highest coordinate along an axis; -infinity when empty. */
    public double max(Direction.Axis axis) {
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) {
            m = Math.max(m, axis.choose(b.maxX, b.maxY, b.maxZ));
        }
        return m;
    }

    /** The box around all boxes; an error when empty. */
    public AABB bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for an empty shape");
        }
        AABB out = boxes.get(0);
        for (AABB b : boxes) {
            out = out.minmax(b);
        }
        return out;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList());
    }

    /** The nearest hit of the segment {@code from -> to} on this shape placed at {@code pos}; null when it misses. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        double best = Double.MAX_VALUE;
        AABB bestBox = null;
        for (AABB local : boxes) {
            AABB b = local.move(pos);
            double t = b.clipFraction(from, to);
            if (t >= 0 && t < best) {
                best = t;
                bestBox = b;
            }
        }
        if (bestBox == null) {
            return null;
        }
        Vec3 at = from.lerp(to, best);
        boolean inside = best == 0.0 && bestBox.contains(from);
        Direction face = inside ? Direction.UP : bestBox.clipFace(from, at);
        return new BlockHitResult(at, face, pos, inside);
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
