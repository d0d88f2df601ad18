// Stand-in for Minecraft's Animal: an ageable mob with food it likes.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /** The attributes every animal has: living ones plus a follow range. */
    public static AttributeSupplier.Builder createAnimalAttributes() {
        // The game's animals also get a tempt range; it is left out here.
        return createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    public abstract boolean isFood(ItemStack stack);
}
