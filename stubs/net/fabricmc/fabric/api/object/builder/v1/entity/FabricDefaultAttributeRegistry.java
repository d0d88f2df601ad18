// Stand-in for Fabric's FabricDefaultAttributeRegistry: registers a living entity type's base attributes with DefaultAttributes.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

/** Default attributes of modded living entities. */
public final class FabricDefaultAttributeRegistry {
    private FabricDefaultAttributeRegistry() {
    }

    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier.Builder builder) {
        if (DefaultAttributes.hasSupplier(type)) {
            throw new IllegalStateException("attributes for " + type + " are already registered");
        }
        DefaultAttributes.register(type, builder.build());
    }
}
