// Stand-in for Minecraft's SoundSource: the sound categories (volume sliders).
package net.minecraft.sounds;

import java.util.Locale;

public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE, UI;

    /** The lowercase name, as options store it. */
    public String getName() {
        // Gives records, blocks, players here; Minecraft names those record, block, player.
        return name().toLowerCase(Locale.ROOT);
    }
}
