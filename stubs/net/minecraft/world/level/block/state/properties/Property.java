// Stand-in for Minecraft's Property: a named block-state property with a fixed list of values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named property of a block state, taking one of a fixed, ordered list of values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    /** Every value this property can take, in order. */
    public abstract List<T> getPossibleValues();

    /** The saved name of {@code value}. */
    public abstract String getName(T value);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "=" + getPossibleValues() + "]";
    }
}
