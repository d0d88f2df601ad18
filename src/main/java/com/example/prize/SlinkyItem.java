package com.example.prize;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

/**
 * Slinky: set it on top of a block and it walks away from you, down any steps in its path
 * ({@link SlinkyEntity}). When it stops it comes back to you.
 */
public class SlinkyItem extends NoveltyItem {

    public SlinkyItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getClickedFace() != Direction.UP) {
            return InteractionResult.PASS;
        }
        if (context.getLevel() instanceof ServerLevel server) {
            Vec3 at = context.getClickLocation();
            server.addFreshEntity(SlinkyEntity.place(server, at, context.getHorizontalDirection(),
                    context.getPlayer()));
            server.playSound(null, at.x, at.y, at.z, SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 0.5f, 1.6f);
            context.getItemInHand().consume(1, context.getPlayer());
        }
        return InteractionResult.SUCCESS;
    }
}
