package za.co.weldedor.nerosecurity.compat;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;

/**
 * Level arithmetic for membership-derived authority from the integrations.
 */
public final class CompatLevels {
    /** The highest level a membership-derived authority can reach. */
    public static final AccessLevel CEILING = AccessLevel.OFFICER;

    private CompatLevels() { }

    /** The lower of two levels; {@code null} counts as {@code PUBLIC}. */
    public static AccessLevel min(@Nullable AccessLevel a, @Nullable AccessLevel b) {
        AccessLevel x = a == null ? AccessLevel.PUBLIC : a;
        AccessLevel y = b == null ? AccessLevel.PUBLIC : b;
        // This relies on AccessLevel's declaration order: the lower ordinal wins. Reordering the
        // constants changes every result.
        return x.ordinal() <= y.ordinal() ? x : y;
    }

    /**
     * Clamp a membership-derived authority to {@code max}, and to {@link #CEILING}. {@code null}
     * stays {@code null}.
     */
    public static @Nullable AccessLevel cap(@Nullable AccessLevel level, @Nullable AccessLevel max) {
        if (level == null) return null;
        // A null max falls back to CEILING, and an explicit max above CEILING is still held to it.
        // With MEMBER below OFFICER, cap(OFFICER, MEMBER) is MEMBER.
        return min(level, min(max == null ? CEILING : max, CEILING));
    }
}
