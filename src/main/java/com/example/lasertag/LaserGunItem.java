/*
 * Right-clicking the gun runs use on both sides. The client asks CLIENT_CAN_FIRE, runs CLIENT_FIRE
 * and starts the cooldown at once, while the server asks LaserTagManager.fire and starts the
 * cooldown only when that returns true. Both sides return CONSUME whether or not a shot happened.
 */
package com.example.lasertag;

import com.example.arcade.ArcadeEconomy;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Fires on right-click; the client gives instant feedback, the server resolves the real hit. */
public class LaserGunItem extends Item {

    /** Client-side hooks; by default they do nothing and always allow firing. */
    public static Consumer<Player> CLIENT_FIRE = p -> {};
    /**
     * Checked before CLIENT_FIRE. When it returns false the client neither fires nor starts a
     * local cooldown, but the click is still consumed.
     */
    public static Predicate<Player> CLIENT_CAN_FIRE = p -> true;

    public LaserGunItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) {
            if (CLIENT_CAN_FIRE.test(player)) {
                CLIENT_FIRE.accept(player);
                player.getCooldowns().addCooldown(stack, ArcadeEconomy.LASERTAG_GUN_COOLDOWN_TICKS);
            }
            return InteractionResult.CONSUME;
        }
        // A server-side user that is not a ServerPlayer never fires. The gun goes on cooldown only
        // when LaserTagManager.fire reports that a shot was taken.
        if (player instanceof ServerPlayer sp && LaserTagManager.fire(sp)) {
            player.getCooldowns().addCooldown(stack, ArcadeEconomy.LASERTAG_GUN_COOLDOWN_TICKS);
        }
        return InteractionResult.CONSUME;
    }
}
