// Stand-in for Minecraft's JukeboxSong: a disc's sound, name, length and comparator strength; discs are bound to songs by item.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;

public record JukeboxSong(Holder<SoundEvent> soundEvent, Component description, float lengthInSeconds,
                          int comparatorOutput) {
    private static final Map<Item, Holder<JukeboxSong>> BY_ITEM = new HashMap<>();

    /** Makes {@code disc} play {@code song} in a jukebox. */
    public static void bind(Item disc, Holder<JukeboxSong> song) {
        BY_ITEM.put(disc, song);
    }

    /** The song a stack plays, if it is a disc. */
    public static Optional<Holder<JukeboxSong>> fromStack(ItemStack stack) {
        return Optional.ofNullable(BY_ITEM.get(stack.getItem()));
    }

    public int lengthInTicks() {
        return (int) (lengthInSeconds * 20);
    }

    public boolean hasFinished(long ticksSinceStart) {
        return ticksSinceStart >= lengthInTicks() + 20;
    }
}
