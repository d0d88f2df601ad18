// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal: now and then an idle mob walks to a random dry spot nearby.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;

public class WaterAvoidingRandomStrollGoal extends Goal {
    private final PathfinderMob mob;
    private final double speed;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
    }

    @Override
    public boolean canUse() {
        return mob.getNavigation().isDone() && mob.getRandom().nextInt(120) == 0;
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        // The spot is at most 7 blocks away in x and z, at the mob's own y; Minecraft's goal
        // searches for a random land position whose height can differ.
        double x = mob.getX() + mob.getRandom().nextInt(15) - 7;
        double z = mob.getZ() + mob.getRandom().nextInt(15) - 7;
        BlockPos target = BlockPos.containing(x, mob.getY(), z);
        if (mob.level().getFluidState(target).isEmpty()) {
            mob.getNavigation().moveTo(x, mob.getY(), z, speed);
        }
    }
}
