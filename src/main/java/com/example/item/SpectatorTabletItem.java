/*
 * Item that, when used on the server, sends the player the list of watchable matches through
 * SpectateNetworking and plays a short note; its tooltip has two lines.
 */
package com.example.item;

import com.example.network.SpectateNetworking;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * The Spectator Tablet: using it sends the player the list of matches that
 * can be watched.
 */
public class SpectatorTabletItem extends Item {
    public SpectatorTabletItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Runs only for the server's player object, so the list is sent once; on the client the
        // call just returns SUCCESS.
        if (player instanceof ServerPlayer sp) {
            SpectateNetworking.sendTabletList(sp);
            // With a null player the sound goes to everyone nearby, the user included; volume 0.4
            // and pitch 1.8 make it a quiet, high bit note.
            level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_BIT.value(),
                    SoundSource.PLAYERS, 0.4f, 1.8f);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        // Two translated lines, gray then dark aqua.
        tooltip.accept(Component.translatable("item.minigamesarcade.spectator_tablet.tooltip1").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.minigamesarcade.spectator_tablet.tooltip2").withStyle(ChatFormatting.DARK_AQUA));
    }
}
