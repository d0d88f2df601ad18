package com.example.client;

import com.example.arcade.AmbientMusic;
import com.example.item.SoundTunerItem;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;

import org.jspecify.annotations.Nullable;

/**
 * Client half of the sound tuner: clicking a machine (or disco ball) moves it on to the next
 * track on this client and names the track in the action bar, a plain use in the air shows a
 * hint, and a sneak-use opens {@link ArcadeSoundSettings}.
 */
public final class SoundTunerClient {
    /** The machine this client last used without the tuner; the hint names its track. */
    private static @Nullable BlockPos lastMachine;

    private SoundTunerClient() {
    }

    public static void register() {
        SoundTunerItem.client = new SoundTunerItem.ClientHooks() {
            @Override
            public void openSettings() {
                Minecraft.getInstance().gui.setScreen(new ArcadeSoundSettings());
            }

            @Override
            public void cycleMachine(BlockPos machinePos) {
                String track = AmbientMusicPlayer.cycle(machinePos);
                Minecraft mc = Minecraft.getInstance();
                if (mc.player == null) return;
                mc.player.displayClientMessage(Component.translatable("minigamesarcade.tuner.track",
                        Component.translatable("minigamesarcade.ambient.track." + track))
                        .withStyle(ChatFormatting.AQUA), true);
                mc.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.4f, 1.5f);
            }

            @Override
            public void hint() {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player == null) return;
                MutableComponent msg;
                if (lastMachine != null && mc.level != null
                        && AmbientMusicPlayer.trackAt(lastMachine, mc.level.getBlockState(lastMachine)) instanceof String t
                        && AmbientMusic.isMachine(mc.level.getBlockState(lastMachine))) {
                    msg = Component.translatable("minigamesarcade.tuner.hint_last",
                            Component.translatable("minigamesarcade.ambient.track." + t));
                } else {
                    msg = Component.translatable("minigamesarcade.tuner.hint");
                }
                mc.player.displayClientMessage(msg.withStyle(ChatFormatting.GRAY), true);
            }

            @Override
            public void usedMachine(BlockPos machinePos) {
                lastMachine = machinePos.immutable();
            }
        };
    }
}
