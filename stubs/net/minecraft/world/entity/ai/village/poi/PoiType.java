// Stand-in for Minecraft's PoiType: a point-of-interest kind (a job site): the block states that are it, how many villagers may claim one, how far they look.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;

/** The block states that make this point of interest, its ticket count and its valid range. */
public record PoiType(Set<BlockState> matchingStates, int maxTickets, int validRange) {
    public PoiType {
        matchingStates = Set.copyOf(matchingStates);
    }

    /** Whether {@code state} is one of this point of interest's block states. */
    public boolean is(BlockState state) {
        return matchingStates.contains(state);
    }
}
