// Stand-in for Minecraft's SoundEngine: only the outcome of starting a sound.
package net.minecraft.client.sounds;

public class SoundEngine {
    public enum PlayResult {
        STARTED,
        STARTED_SILENTLY,
        NOT_STARTED
    }
}
