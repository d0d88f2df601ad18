// Stand-in for Minecraft's PathNavigation: walks a mob straight toward a target point or entity (no path finding).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class PathNavigation {
    private final Mob mob;
    private @Nullable Vec3 target;
    private @Nullable Entity targetEntity;
    private double speed;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.targetEntity = null;
        this.speed = speed;
        // This is always true here; Minecraft returns false when no path can be built.
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        this.targetEntity = entity;
        this.target = null;
        this.speed = speed;
        return true;
    }

    public void stop() {
        target = null;
        targetEntity = null;
    }

    public boolean isDone() {
        return target == null && targetEntity == null;
    }

    /** One tick of walking: horizontal velocity toward the target at the mob's speed; done within half a block. */
    public void tick() {
        if (targetEntity != null && targetEntity.isRemoved()) stop();
        Vec3 to = targetEntity != null ? targetEntity.position() : target;
        if (to == null) return;
        double dx = to.x - mob.getX(), dz = to.z - mob.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist < 0.5) {
            if (targetEntity == null) stop();
            return;
        }
        double step = Math.min(dist, mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speed);
        Vec3 v = mob.getDeltaMovement();
        // This sets the velocity directly; Minecraft's navigation steers through the mob's
        // MoveControl instead.
        mob.setDeltaMovement(dx / dist * step, v.y, dz / dist * step);
        mob.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        if (mob.horizontalCollision && mob.onGround()) mob.push(0, 0.42, 0);
    }
}
