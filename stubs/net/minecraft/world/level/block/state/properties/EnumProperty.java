// Stand-in for Minecraft's EnumProperty: a block-state property over (some) constants of an enum.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.util.StringRepresentable;

/**
 * A block-state property over constants of an enum. A constant's saved name is its
 * {@link StringRepresentable#getSerializedName()} when the enum has one, else its lower-case name.
 */
public final class EnumProperty<E extends Enum<E>> extends Property<E> {
    private final List<E> values;

    private EnumProperty(String name, Class<E> type, Collection<E> values) {
        super(name, type);
        if (values.isEmpty()) {
            throw new IllegalArgumentException("Enum property " + name + " has no values");
        }
        this.values = List.copyOf(values);
    }

    /** A property over every constant of {@code type}. */
    public static <E extends Enum<E>> EnumProperty<E> create(String name, Class<E> type) {
        return create(name, type, e -> true);
    }

    /** A property over the constants of {@code type} that pass {@code filter}. */
    public static <E extends Enum<E>> EnumProperty<E> create(String name, Class<E> type, Predicate<E> filter) {
        List<E> kept = new ArrayList<>();
        for (E constant : type.getEnumConstants()) {
            if (filter.test(constant)) {
                kept.add(constant);
            }
        }
        return new EnumProperty<>(name, type, kept);
    }

    /** A property over the given constants of {@code type}. */
    @SafeVarargs
    public static <E extends Enum<E>> EnumProperty<E> create(String name, Class<E> type, E... values) {
        return new EnumProperty<>(name, type, List.of(values));
    }

    @Override
    public List<E> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(E value) {
        return value instanceof StringRepresentable named
                ? named.getSerializedName()
                : value.name().toLowerCase(Locale.ROOT);
    }
}
