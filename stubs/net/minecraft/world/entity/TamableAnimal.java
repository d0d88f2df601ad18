// Stand-in for Minecraft's TamableAnimal: an owner (by UUID) and an ordered-to-sit flag, both saved.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public abstract class TamableAnimal extends Animal {
    private @Nullable UUID owner;
    private boolean orderedToSit;
    private boolean inSittingPose;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public void tame(Player player) {
        // Only the owner is set here; Minecraft's tame also sets the tame flag and fires the
        // tame-animal trigger for a server player.
        this.owner = player.getUUID();
    }

    public boolean isTame() {
        // Tameness follows the owner here; Minecraft keeps a separate tame flag.
        return owner != null;
    }

    /** The owner, if it is in this level. */
    public @Nullable LivingEntity getOwner() {
        if (owner == null) return null;
        Player player = level().getPlayerByUUID(owner);
        return player;
    }

    public boolean isOwnedBy(LivingEntity entity) {
        return owner != null && owner.equals(entity.getUUID());
    }

    public boolean isOrderedToSit() {
        return orderedToSit;
    }

    public void setOrderedToSit(boolean sit) {
        this.orderedToSit = sit;
    }

    public boolean isInSittingPose() {
        return inSittingPose;
    }

    public void setInSittingPose(boolean sitting) {
        this.inSittingPose = sitting;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (owner != null) output.putString("Owner", owner.toString());
        output.putBoolean("Sitting", orderedToSit);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.owner = input.getString("Owner").map(UUID::fromString).orElse(null);
        this.orderedToSit = input.getBooleanOr("Sitting", false);
        this.inSittingPose = orderedToSit;
    }
}
