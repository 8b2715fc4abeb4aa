package za.co.weldedor.nerosecurity.alarm;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.event.SecuritySeverity;

/**
 * What actually fired.
 *
 * <p>A firing may be a burst of several signals. This record carries the primary signal as
 * {@code type} plus the full {@code types} set of everything that rang, so a rule keyed on any of
 * them can act on the burst.
 *
 * <p>Severity is carried per signal: {@link #severities} holds a severity for every type in
 * {@code types}. The constructor fills any missing entry with the type's
 * {@code SecurityEventType.defaultSeverity}, and the primary keeps at least its event severity.
 *
 * @param type the primary event type
 * @param severity the primary event severity
 * @param extra count of additional coalesced events beyond the primary (never negative)
 * @param types every type that rang (always includes {@code type})
 * @param severities the severity of each type in {@code types}
 */
public record AlarmFiring(
        SecurityEventType type,
        SecuritySeverity severity,
        int extra,
        Set<SecurityEventType> types,
        Map<SecurityEventType, SecuritySeverity> severities) {

    public AlarmFiring {
        if (type == null || severity == null) {
            throw new IllegalArgumentException("type and severity are required");
        }
        // Seeding with the primary guarantees {@code types} contains it even when the caller's set
        // is null or omits it.
        EnumSet<SecurityEventType> copy = EnumSet.of(type);
        if (types != null) {
            copy.addAll(types);
        }
        EnumMap<SecurityEventType, SecuritySeverity> per = new EnumMap<>(SecurityEventType.class);
        for (SecurityEventType t : copy) {
            SecuritySeverity seen = severities == null ? null : severities.get(t);
            // A null map, or no entry for a type, falls back to that type's default severity.
            per.put(t, seen != null ? seen : t.defaultSeverity);
        }
        // Merging with max means the primary's severity is at least {@code severity}: a lower
        // recorded value is raised, a higher one is kept.
        per.merge(type, severity, AlarmFiring::max); // the primary always carries its event severity
        // The copies are immutable. Set.copyOf has no defined iteration order, so any
        // ordinal-ordered walk must go back through an EnumSet.
        types = Set.copyOf(copy);
        severities = Map.copyOf(per);
        // A negative count is clamped to 0.
        extra = Math.max(0, extra);
    }

    /** Constructor for firings with no per-type severity info; every type gets its default. */
    public AlarmFiring(SecurityEventType type, SecuritySeverity severity, int extra, Set<SecurityEventType> types) {
        this(type, severity, extra, types, Map.of());
    }

    /** A lone firing of one event type. */
    public static AlarmFiring single(SecurityEventType type, SecuritySeverity severity) {
        return new AlarmFiring(type, severity, 0, Set.of(type));
    }

    /** {@code true} if this firing carries any type in {@code subscribed}. */
    public boolean matches(Collection<SecurityEventType> subscribed) {
        return forSubscriptions(subscribed) != null;
    }

    /** The recorded severity for {@code t} in this firing, or {@code null} if it did not ring. */
    @Nullable
    public SecuritySeverity severityOf(@Nullable SecurityEventType t) {
        return t == null ? null : severities.get(t);
    }

    /**
     * The sub-firing a rule keyed on {@code subscribed} should act on: only the matching types, each
     * with its recorded severity. The severity is the highest among the matched types; the primary is
     * this firing's primary if it matched at that severity, otherwise the first matched type (by
     * {@link SecurityEventType} ordinal) at that severity. Returns {@code null} if nothing matched or
     * {@code subscribed} is null or empty.
     */
    @Nullable
    public AlarmFiring forSubscriptions(Collection<SecurityEventType> subscribed) {
        if (subscribed == null || subscribed.isEmpty()) {
            return null;
        }
        EnumSet<SecurityEventType> matched = EnumSet.noneOf(SecurityEventType.class);
        for (SecurityEventType t : types) {
            if (subscribed.contains(t)) {
                matched.add(t);
            }
        }
        if (matched.isEmpty()) {
            return null;
        }
        SecuritySeverity maxSeverity = null;
        for (SecurityEventType t : matched) {
            // Enum compareTo ranks by declaration order, so a later SecuritySeverity constant
            // counts as more severe.
            maxSeverity = maxSeverity == null ? severities.get(t) : max(maxSeverity, severities.get(t));
        }
        // Keep this firing's primary when it matched at the top severity; otherwise the first matched
        // type at that severity leads.
        SecurityEventType primary = null;
        // Identity comparison is exact for enum constants.
        if (matched.contains(type) && severities.get(type) == maxSeverity) {
            primary = type;
        } else {
            // {@code matched} is an EnumSet, so the first hit is the lowest-ordinal type at the
            // top severity.
            for (SecurityEventType t : matched) {
                if (severities.get(t) == maxSeverity) {
                    primary = t;
                    break;
                }
            }
        }
        EnumMap<SecurityEventType, SecuritySeverity> sub = new EnumMap<>(SecurityEventType.class);
        for (SecurityEventType t : matched) {
            sub.put(t, severities.get(t));
        }
        // {@code extra} is carried over unchanged. The constructor's merge is a no-op here because
        // the primary already holds {@code maxSeverity}.
        return new AlarmFiring(primary, maxSeverity, extra, matched, sub);
    }

    private static SecuritySeverity max(@Nullable SecuritySeverity a, @Nullable SecuritySeverity b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.compareTo(b) >= 0 ? a : b;
    }
}
