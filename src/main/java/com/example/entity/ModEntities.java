package com.example.entity;

import com.example.MiniGamesArcade;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * The mod's own entity types: the two arcade balls (skee-ball and basketball), whose paths are
 * scripted by their sims, and the invisible seat anchor of stools and seat blocks.
 */
public final class ModEntities {

    public static final EntityType<SkeeBallEntity> SKEE_BALL = register("skee_ball",
            EntityType.Builder.<SkeeBallEntity>of(SkeeBallEntity::new, MobCategory.MISC)
                    .sized(0.18f, 0.18f).clientTrackingRange(8).updateInterval(1).noSave());

    public static final EntityType<HoopBallEntity> HOOP_BALL = register("hoop_ball",
            EntityType.Builder.<HoopBallEntity>of(HoopBallEntity::new, MobCategory.MISC)
                    .sized(0.24f, 0.24f).clientTrackingRange(8).updateInterval(1).noSave());

    public static final EntityType<SeatEntity> SEAT = register("seat",
            EntityType.Builder.<SeatEntity>of(SeatEntity::new, MobCategory.MISC)
                    .sized(0.001f, 0.001f).clientTrackingRange(10).noSave());

    private ModEntities() {}

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath(MiniGamesArcade.MOD_ID, name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    /** Loads the class, which registers the types above. */
    public static void register() {}
}
