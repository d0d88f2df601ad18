/*
 * Places a toy entity where the player is looking. A ray trace finds a block or fluid source; on
 * the server it creates the entity whose type the supplier gives, snaps it to the hit point facing
 * the player, winds up chattering teeth, spawns it and plays a sound. One item is then consumed on
 * both sides.
 */
package com.example.prize;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Using it on a block places the matching toy entity (rubber duck, chattering teeth, …)
 * there and uses up one item.
 */
public class PlaceableToyItem extends NoveltyItem {
    /**
     * A supplier so the entity type is read only when the item is used.
     */
    private final java.util.function.Supplier<net.minecraft.world.entity.EntityType<? extends Entity>> type;

    public PlaceableToyItem(Item.Properties props,
                            java.util.function.Supplier<net.minecraft.world.entity.EntityType<?
                                    extends Entity>> type) {
        super(props);
        this.type = type;
    }

    @Override
    public InteractionResult use(Level world, Player user, InteractionHand hand) {
        // SOURCE_ONLY lets the ray stop at fluid source blocks, so a toy can be placed on a water
        // surface.
        BlockHitResult hit = getPlayerPOVHitResult(world, user, ClipContext.Fluid.SOURCE_ONLY);
        // Missing everything passes the use on to other handlers without consuming the item.
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) {
            return InteractionResult.PASS;
        }
        ItemStack stack = user.getItemInHand(hand);
        if (world instanceof ServerLevel level) {
            Entity entity = type.get().create(level, net.minecraft.world.entity.EntitySpawnReason.SPAWN_ITEM_USE);
            if (entity == null) {
                // Returning before the consume step leaves the stack unchanged when the entity
                // cannot be created.
                return InteractionResult.FAIL;
            }
            Vec3 pos = hit.getLocation();
            // Adding 180 degrees to the player's yaw turns the toy to face the player.
            entity.snapTo(pos.x, pos.y, pos.z, user.getYRot() + 180f, 0f);
            if (entity instanceof ChatteringTeethEntity teeth) {
                // Wound up before addFreshEntity, so the teeth enter the world already wound.
                teeth.windUp();
            }
            level.addFreshEntity(entity);
            level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.CHICKEN_EGG,
                    SoundSource.PLAYERS, 0.6f, 1.6f);
        }
        // Runs on client and server alike; consume does not shrink the stack for players with
        // infinite materials, such as those in creative mode.
        stack.consume(1, user);
        return InteractionResult.SUCCESS;
    }
}
