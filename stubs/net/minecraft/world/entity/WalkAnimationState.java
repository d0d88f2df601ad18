// Stand-in for Minecraft's WalkAnimationState: the walk cycle's position and speed, advanced by how far a living entity moved each tick.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    /** One tick of movement: the speed eases toward {@code target} and the cycle advances by it. */
    public void update(float target) {
        speedOld = speed;
        speed += (Math.min(1.0F, target) - speed) * 0.4F;
        position += speed;
    }

    public float speed(float partialTick) {
        return Mth.lerp(partialTick, speedOld, speed);
    }

    public float position(float partialTick) {
        return position - speed * (1.0F - partialTick);
    }
}
