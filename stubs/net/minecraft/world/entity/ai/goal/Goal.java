// Stand-in for Minecraft's Goal: one behaviour a mob runs while it can.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    /** Whether the goal wants to run this tick. */
    public abstract boolean canUse();

    /** Whether a running goal goes on; by default, as long as it could start. */
    public boolean canContinueToUse() {
        return canUse();
    }

    public void start() {
    }

    public void stop() {
    }

    public void tick() {
    }
}
