// Stand-in for Minecraft's JukeboxSongPlayer: which song plays and for how many ticks; it stops itself at the song's end.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Holds the current song and counts ticks until the song reports it has finished, then clears it.
 * Unlike vanilla, play and stop send no sound or level event.
 */
public class JukeboxSongPlayer {
    private final Runnable onSongChanged;
    private final BlockPos pos;
    private @Nullable Holder<JukeboxSong> song;
    private long ticksSinceSongStarted;

    public JukeboxSongPlayer(Runnable onSongChanged, BlockPos pos) {
        this.onSongChanged = onSongChanged;
        this.pos = pos;
    }

    public boolean isPlaying() {
        return song != null;
    }

    public long getTicksSinceSongStarted() {
        return ticksSinceSongStarted;
    }

    public void setSongWithoutPlaying(Holder<JukeboxSong> song, long ticksSinceSongStarted) {
        this.song = song;
        this.ticksSinceSongStarted = ticksSinceSongStarted;
    }

    public void play(LevelAccessor level, Holder<JukeboxSong> song) {
        this.song = song;
        this.ticksSinceSongStarted = 0;
        onSongChanged.run();
    }

    public void stop(LevelAccessor level, @Nullable BlockState state) {
        if (song == null) return;
        song = null;
        ticksSinceSongStarted = 0;
        onSongChanged.run();
    }

    public void tick(LevelAccessor level, @Nullable BlockState state) {
        if (song == null) return;
        if (song.value().hasFinished(ticksSinceSongStarted)) {
            stop(level, state);
        } else {
            ticksSinceSongStarted++;
        }
    }
}
