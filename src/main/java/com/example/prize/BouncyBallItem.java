/*
 * On right-click, spawns a bouncy ball entity carrying one copy of the held item on the server,
 * launched along the player's look, then takes one item from the held stack. The client skips the
 * spawn but still consumes the item and reports success.
 */
package com.example.prize;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Bouncy ball: right-click throws it ({@link BouncyBallEntity}); it bounces about and settles as an item. */
public class BouncyBallItem extends NoveltyItem {
    /**
     * Launch velocity passed to shootFromRotation, whose last argument of 1.0 adds a little random
     * spread.
     */
    private static final float SPEED = 1.2f;

    public BouncyBallItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server creates the entity and plays the sound, so the client never spawns a
        // duplicate ball.
        if (level instanceof ServerLevel server) {
            // copyWithCount(1) gives the ball its own one-item stack, separate from the held stack
            // shrunk below.
            BouncyBallEntity ball = new BouncyBallEntity(server, player, stack.copyWithCount(1));
            ball.shootFromRotation(player, player.getXRot(), player.getYRot(), 0f, SPEED, 1.0f);
            server.addFreshEntity(ball);
            server.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                    SoundEvents.SLIME_JUMP_SMALL, SoundSource.PLAYERS, 0.5f, 1.4f);
            // Four ticks before this item can be thrown again.
            player.getCooldowns().addCooldown(stack, 4);
        }
        stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }
}
