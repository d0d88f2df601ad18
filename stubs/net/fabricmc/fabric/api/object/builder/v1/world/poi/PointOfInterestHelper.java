// Stand-in for Fabric's PointOfInterestHelper: registers a point-of-interest type made of every state of the given blocks.
package net.fabricmc.fabric.api.object.builder.v1.world.poi;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Registers job sites and other points of interest in {@link BuiltInRegistries#POINT_OF_INTEREST_TYPE}. */
public final class PointOfInterestHelper {
    private PointOfInterestHelper() {
    }

    /** A point of interest made of every state of {@code blocks}, with its ticket count and search distance. */
    public static PoiType register(Identifier id, int ticketCount, int searchDistance, Block... blocks) {
        Set<BlockState> states = new HashSet<>();
        for (Block block : blocks) {
            states.addAll(block.getStateDefinition().getPossibleStates());
        }
        return Registry.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE, id,
                new PoiType(states, ticketCount, searchDistance));
    }
}
