// Stand-in for Minecraft's Fluid: a kind of fluid (registered in BuiltInRegistries.FLUID), with its still state.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;

public class Fluid {
    private final boolean empty;
    private final FluidState source;

    public Fluid(boolean empty) {
        this.empty = empty;
        this.source = new FluidState(this, empty ? 0 : 8);
    }

    /** The full (source) state of this fluid. */
    public FluidState defaultFluidState() {
        return source;
    }

    public boolean isEmpty() {
        return empty;
    }

    @Override
    public String toString() {
        var key = BuiltInRegistries.FLUID.getKey(this);
        return "Fluid{" + key + "}";
    }
}
