// Stand-in for Minecraft's ItemOwner: whoever holds an item stack (for item model properties).
package net.minecraft.world.entity;

import org.jspecify.annotations.Nullable;

public interface ItemOwner {
    /** The holder as a living entity, or null when it is not one. */
    default @Nullable LivingEntity asLivingEntity() {
        return this instanceof LivingEntity living ? living : null;
    }
}
