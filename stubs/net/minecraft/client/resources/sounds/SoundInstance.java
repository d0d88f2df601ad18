// Stand-in for Minecraft's SoundInstance: one sound to play (event, category, volume, pitch, place, looping).
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    SoundEvent getSound();

    SoundSource getSource();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    boolean isLooping();

    Attenuation getAttenuation();

    /** Whether the sound may start while its volume is 0 (it fades in later). */
    default boolean canStartSilent() {
        return false;
    }

    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    /** How a sound fades with distance. */
    enum Attenuation {
        NONE,
        LINEAR
    }
}
