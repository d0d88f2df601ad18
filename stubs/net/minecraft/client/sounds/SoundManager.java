// Stand-in for Minecraft's SoundManager: no audio; keeps the sounds playing (one-shots for one tick, tickable ones until they stop) and every sound ever started.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final List<SoundInstance> active = new ArrayList<>();
    private final List<SoundInstance> played = new ArrayList<>();

    /** Starts a sound: a stopped tickable sound, or a silent one that may not start silently, is refused. */
    public SoundEngine.PlayResult play(SoundInstance sound) {
        if (sound instanceof TickableSoundInstance t && t.isStopped()) return SoundEngine.PlayResult.NOT_STARTED;
        boolean silent = sound.getVolume() <= 0f;
        if (silent && !sound.canStartSilent()) return SoundEngine.PlayResult.NOT_STARTED;
        if (!active.contains(sound)) active.add(sound);
        played.add(sound);
        return silent ? SoundEngine.PlayResult.STARTED_SILENTLY : SoundEngine.PlayResult.STARTED;
    }

    public void stop(SoundInstance sound) {
        active.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }

    /** One client tick: tickable sounds tick, stopped ones end, one-shots that do not loop have played out. */
    public void tick() {
        for (SoundInstance sound : new ArrayList<>(active)) {
            if (sound instanceof TickableSoundInstance t) {
                t.tick();
                if (t.isStopped()) active.remove(sound);
            } else if (!sound.isLooping()) {
                active.remove(sound);
            }
        }
    }

    /** The sounds playing now. */
    public List<SoundInstance> active() {
        return List.copyOf(active);
    }

    /** Every sound started so far, in order. */
    public List<SoundInstance> played() {
        return List.copyOf(played);
    }
}
