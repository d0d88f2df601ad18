package com.example.client;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The arcade's sound settings (opened by sneak-using the sound tuner): ambient music on/off,
 * its volume and range, the arcade master, music and effect faders, mute all machines and the
 * disco quality. Each button steps its option; closing saves {@link ArcadeClientConfig}.
 * Also the volume an arcade sound of each {@link Tagged#arcadeKind() kind} plays at.
 */
public class ArcadeSoundSettings extends Screen {
    /** An arcade sound that the settings apply to: its kind and the block it belongs to. */
    public interface Tagged {
        /** 0 a machine's ambient loop, 1 a jukebox loop, 2 the disco shimmer. */
        int arcadeKind();

        BlockPos arcadePos();
    }

    private static final int ACCENT = 0xFF3EF0FF;
    private static final int ROW_W = 200;
    private static final int ROW_H = 18;

    public ArcadeSoundSettings() {
        super(Component.translatable("minigamesarcade.sound_settings.title"));
    }

    /** Volume factor of an arcade sound kind: the master fader times the music (0, 1) or effects (2) fader; 0 while all machines are muted. */
    public static float gain(int kind) {
        if (ArcadeClientConfig.muteAllMachines) return 0f;
        float fader = kind == 2 ? ArcadeClientConfig.sfxVolume : ArcadeClientConfig.musicVolume;
        return ArcadeClientConfig.arcadeVolume * fader;
    }

    /** The volume factor of a tagged sound. */
    public static float gain(Tagged sound) {
        return gain(sound.arcadeKind());
    }

    @Override
    protected void init() {
        int x = (width - ROW_W) / 2;
        int y = 32;
        row(x, y, "ambient_music", () -> onOff(ArcadeClientConfig.ambientMusic),
                () -> ArcadeClientConfig.ambientMusic = !ArcadeClientConfig.ambientMusic);
        row(x, y += ROW_H + 2, "ambient_volume", () -> percent(ArcadeClientConfig.ambientVolume),
                () -> ArcadeClientConfig.ambientVolume = step(ArcadeClientConfig.ambientVolume));
        row(x, y += ROW_H + 2, "ambient_range", () -> Component.literal(String.valueOf(ArcadeClientConfig.ambientRange)),
                () -> ArcadeClientConfig.ambientRange = ArcadeClientConfig.ambientRange >= 16 ? 4 : ArcadeClientConfig.ambientRange + 2);
        row(x, y += ROW_H + 2, "arcade_volume", () -> percent(ArcadeClientConfig.arcadeVolume),
                () -> ArcadeClientConfig.arcadeVolume = step(ArcadeClientConfig.arcadeVolume));
        row(x, y += ROW_H + 2, "music_volume", () -> percent(ArcadeClientConfig.musicVolume),
                () -> ArcadeClientConfig.musicVolume = step(ArcadeClientConfig.musicVolume));
        row(x, y += ROW_H + 2, "sfx_volume", () -> percent(ArcadeClientConfig.sfxVolume),
                () -> ArcadeClientConfig.sfxVolume = step(ArcadeClientConfig.sfxVolume));
        row(x, y += ROW_H + 2, "mute_all", () -> onOff(ArcadeClientConfig.muteAllMachines),
                () -> ArcadeClientConfig.muteAllMachines = !ArcadeClientConfig.muteAllMachines);
        row(x, y += ROW_H + 2, "disco_quality",
                () -> Component.translatable("minigamesarcade.sound_settings.disco_quality." + ArcadeClientConfig.discoQuality),
                () -> ArcadeClientConfig.discoQuality = (ArcadeClientConfig.discoQuality + 1) % 3);
        addRenderableWidget(new NeonButton(x, y + ROW_H + 10, ROW_W, ROW_H,
                Component.translatable("gui.done"), ACCENT, this::onClose));
    }

    /** One option button: "label: value", stepping the option on each press. */
    private void row(int x, int y, String key, Supplier<Component> value, Runnable step) {
        NeonButton[] b = new NeonButton[1];
        b[0] = addRenderableWidget(new NeonButton(x, y, ROW_W, ROW_H, label(key, value.get()), ACCENT, () -> {
            step.run();
            b[0].setMessage(label(key, value.get()));
        }));
    }

    private static Component label(String key, Component value) {
        return Component.translatable("minigamesarcade.sound_settings." + key, value);
    }

    private static Component onOff(boolean on) {
        return Component.translatable(on ? "options.on" : "options.off");
    }

    private static Component percent(float v) {
        return Component.literal(Math.round(v * 100) + "%");
    }

    /** The next 10% step, wrapping from 100% to 0%. */
    private static float step(float v) {
        int p = Math.round(v * 10) + 1;
        return p > 10 ? 0f : p / 10f;
    }

    @Override
    public void onClose() {
        ArcadeClientConfig.save();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xC0101018);
        g.centeredText(font, title, width / 2, 14, 0xFFFFFFFF);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
