// Stand-in for Minecraft's LookControl: turns a mob's head toward a point it was told to look at.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class LookControl {
    private final Mob mob;
    private @Nullable Vec3 wanted;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Entity entity) {
        this.wanted = entity.getEyePosition();
    }

    public void setLookAt(Vec3 point) {
        this.wanted = point;
    }

    /** Points head yaw and pitch at the wanted point, then forgets it. */
    public void tick() {
        if (wanted == null) return;
        Vec3 eye = mob.getEyePosition();
        double dx = wanted.x - eye.x, dy = wanted.y - eye.y, dz = wanted.z - eye.z;
        mob.setYHeadRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        mob.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        wanted = null;
    }
}
