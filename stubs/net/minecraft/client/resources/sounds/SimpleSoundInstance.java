// Stand-in for Minecraft's SimpleSoundInstance: a one-shot sound; forUI makes a non-positional UI sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance extends AbstractSoundInstance {

    /**
     * Unlike Minecraft's constructor, this one takes no random, looping flag or delay: the random
     * is unseeded and looping stays false.
     */
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, boolean relative,
                               Attenuation attenuation, double x, double y, double z) {
        super(sound, source, SoundInstance.createUnseededRandom());
        this.volume = volume;
        this.pitch = pitch;
        this.relative = relative;
        this.attenuation = attenuation;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, SoundSource.UI, volume, pitch, true, Attenuation.NONE, 0, 0, 0);
    }
}
