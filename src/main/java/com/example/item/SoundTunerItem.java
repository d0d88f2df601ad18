package com.example.item;

import com.example.arcade.AmbientMusic;
import com.example.block.decor.DiscoBallBlock;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Sound Tuner: clicking an arcade machine or a disco ball with it cycles the
 * song of that machine. Using it in the air shows a hint, or opens the
 * settings screen while sneaking.
 */
public class SoundTunerItem extends Item {
    /** Client-side actions; may be null. */
    public interface ClientHooks {
        void openSettings();
        void cycleMachine(BlockPos machinePos);
        /** Called when the tuner is used in the air without sneaking. */
        void hint();
        /** Called on the client when an arcade machine is clicked with the main hand without a tuner. */
        void usedMachine(BlockPos machinePos);
    }

    /**
     * Null unless a client sets it, so every call below checks it first.
     */
    public static ClientHooks client;

    public SoundTunerItem(Properties properties) {
        super(properties);
    }

    /** Registers the block-use hook. */
    public static void registerEvents() {
        // The callback runs on both sides, but only the client calls the hooks. PASS lets the
        // block handle the click as usual. SUCCESS consumes it, so a machine clicked with the
        // tuner does not also run its own use.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Spectators never interact with machines.
            if (player.isSpectator()) return InteractionResult.PASS;
            BlockPos clicked = hit.getBlockPos();
            BlockState state = level.getBlockState(clicked);
            boolean discoClick = state.getBlock() instanceof DiscoBallBlock;
            if (!discoClick && !AmbientMusic.isMachine(state)) return InteractionResult.PASS;
            ItemStack held = player.getItemInHand(hand);
            if (!(held.getItem() instanceof SoundTunerItem)) {
                // Clicked a machine without the tuner: notify the client (main hand only)
                // and let the block handle the click.
                if (!discoClick && level.isClientSide() && client != null
                        && hand == InteractionHand.MAIN_HAND) {
                    // Disco balls never report usedMachine, only arcade machines do.
                    client.usedMachine(AmbientMusic.primary(state, clicked));
                }
                return InteractionResult.PASS;
            }
            // The server takes no action here and only returns SUCCESS, so the click is consumed
            // on both sides.
            if (level.isClientSide() && client != null) {
                // Cycle the song of this machine; a disco ball is tuned at its own position.
                client.cycleMachine(discoClick ? clicked.immutable()
                        : AmbientMusic.primary(state, clicked));
            }
            return InteractionResult.SUCCESS;
        });
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // On the server this does nothing but still returns SUCCESS.
        if (level.isClientSide() && client != null) {
            // Sneak-use opens the settings, a plain use shows a hint.
            if (player.isSecondaryUseActive()) {
                client.openSettings();
            } else {
                client.hint();
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.minigamesarcade.sound_tuner.tooltip1").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.minigamesarcade.sound_tuner.tooltip2").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.minigamesarcade.sound_tuner.tooltip3").withStyle(ChatFormatting.DARK_AQUA));
    }
}
