package com.example.arcade;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The machines of one level whose ambient music a builder muted, by packed block position of
 * the machine's primary block. At most {@link ArcadeEconomy#AMBIENT_MAX_MUTED} are kept.
 */
public class AmbientMuteSavedData extends SavedData {
    private static final Codec<AmbientMuteSavedData> CODEC = Codec.LONG.listOf()
            .xmap(AmbientMuteSavedData::new, AmbientMuteSavedData::list);

    public static final SavedDataType<AmbientMuteSavedData> TYPE = new SavedDataType<>(
            "minigamesarcade_ambient_muted", AmbientMuteSavedData::new, CODEC, null);

    private final LongSet muted = new LongLinkedOpenHashSet();

    public AmbientMuteSavedData() {
    }

    private AmbientMuteSavedData(List<Long> positions) {
        for (long pos : positions) {
            if (muted.size() >= ArcadeEconomy.AMBIENT_MAX_MUTED) break;
            muted.add(pos);
        }
    }

    /** The level's muted set (kept with that level's data). */
    public static AmbientMuteSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /** The muted positions, as a fresh list. */
    public List<Long> list() {
        return new ArrayList<>(muted);
    }

    public boolean isMuted(long pos) {
        return muted.contains(pos);
    }

    /**
     * Mutes or unmutes a position. A mute past {@link ArcadeEconomy#AMBIENT_MAX_MUTED} is refused.
     *
     * @return true when the set changed
     */
    public boolean set(long pos, boolean mute) {
        boolean changed;
        if (mute) {
            changed = muted.size() < ArcadeEconomy.AMBIENT_MAX_MUTED && muted.add(pos);
        } else {
            changed = muted.remove(pos);
        }
        if (changed) setDirty();
        return changed;
    }

    /** The live set, for iterating. Change it through {@link #set}. */
    public LongSet raw() {
        return muted;
    }
}
