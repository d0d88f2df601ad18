// Stand-in for Minecraft's FollowOwnerGoal: a tame animal walks after an owner who is further than the start distance.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

public class FollowOwnerGoal extends Goal {
    private final TamableAnimal mob;
    private final double speed;
    private final float startDistance;
    private final float stopDistance;

    public FollowOwnerGoal(TamableAnimal mob, double speed, float startDistance, float stopDistance) {
        this.mob = mob;
        this.speed = speed;
        this.startDistance = startDistance;
        this.stopDistance = stopDistance;
    }

    @Override
    public boolean canUse() {
        LivingEntity owner = mob.getOwner();
        return owner != null && !owner.isSpectator() && !mob.isOrderedToSit()
                && mob.distanceToSqr(owner) > startDistance * startDistance;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity owner = mob.getOwner();
        return owner != null && !mob.isOrderedToSit() && mob.distanceToSqr(owner) > stopDistance * stopDistance;
    }

    @Override
    public void tick() {
        LivingEntity owner = mob.getOwner();
        if (owner == null) return;
        mob.getLookControl().setLookAt(owner);
        // This always walks, however far away the owner is; Minecraft's goal teleports the animal
        // near the owner once the gap grows too large.
        mob.getNavigation().moveTo(owner, speed);
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }
}
