// Stand-in for Minecraft's RandomLookAroundGoal: an idle mob now and then turns to a random heading.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class RandomLookAroundGoal extends Goal {
    private final Mob mob;

    public RandomLookAroundGoal(Mob mob) {
        this.mob = mob;
    }

    @Override
    public boolean canUse() {
        return mob.getRandom().nextFloat() < 0.02F;
    }

    @Override
    public boolean canContinueToUse() {
        return false;
    }

    @Override
    public void start() {
        float yaw = mob.getYRot() + (mob.getRandom().nextFloat() - 0.5F) * 180F;
        mob.setYHeadRot(yaw);
    }
}
