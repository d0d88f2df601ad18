// Stand-in for Minecraft's Property: a named block state property with a fixed, ordered list of possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A block state property: its name, value class and the values a state may take, in order. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    /** Every value of this property, in declaration order; the first is the default of {@code any()}. */
    public abstract List<T> getPossibleValues();

    /** The serialized name of a value. */
    public abstract String getName(T value);

    @Override
    public String toString() {
        return name;
    }
}
