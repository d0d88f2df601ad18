// Stand-in for Minecraft's HitResult: where a ray stopped, and what it met.
package net.minecraft.world.phys;

/** The result of a ray: a location and whether it met a block, an entity or nothing. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();

    /** What a ray met. */
    public enum Type {
        MISS, BLOCK, ENTITY
    }
}
