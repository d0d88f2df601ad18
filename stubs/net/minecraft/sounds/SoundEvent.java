// Stand-in for Minecraft's SoundEvent: a sound's id and optional fixed range; nothing plays here.
package net.minecraft.sounds;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/** A sound by id; a fixed range, when set, replaces the volume-based hearing distance. */
public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location, Optional.empty());
    }

}
