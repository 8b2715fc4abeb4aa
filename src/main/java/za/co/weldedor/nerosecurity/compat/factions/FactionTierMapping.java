package za.co.weldedor.nerosecurity.compat.factions;

import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.compat.CompatLevels;

/**
 * Pure mapping from a faction {@link FactionsBridge.Tier} onto an {@link
 * AccessLevel}. Static and dependency-free so it is unit-testable without a world.
 *
 * <pre>
 *   outsider      → (nothing)
 *   associate     → PUBLIC
 *   member        → MEMBER
 *   trusted       → OFFICER
 *   inner-circle  → OFFICER
 *   result        → capped by the installation's factionMaxLevel binding
 * </pre>
 */
public final class FactionTierMapping {

    private FactionTierMapping() {}

    /**
     * Resolves a tier id onto a {@link FactionsBridge.Tier}, ignoring case and
     * surrounding whitespace. An unknown, blank or null id resolves to nothing.
     */
    public static Optional<FactionsBridge.Tier> tierFromId(@Nullable String wireId) {
        if (wireId == null) {
            return Optional.empty();
        }
        // Locale.ROOT keeps lowercasing independent of the server's default locale. For example, "
        // Inner_Circle " becomes "inner_circle" and matches INNER_CIRCLE.
        String wanted = wireId.trim().toLowerCase(Locale.ROOT);
        if (wanted.isEmpty()) {
            return Optional.empty();
        }
        // Ids are matched against enum constant names, so renaming a constant changes which ids
        // are accepted.
        for (FactionsBridge.Tier tier : FactionsBridge.Tier.values()) {
            if (tier.name().toLowerCase(Locale.ROOT).equals(wanted)) {
                return Optional.of(tier);
            }
        }
        return Optional.empty();
    }

    /**
     * The level a tier is worth on one installation, or {@code null} for none at all.
     *
     * @param factionCap the binding's own ceiling
     */
    @Nullable
    public static AccessLevel level(@Nullable FactionsBridge.Tier tier, @Nullable AccessLevel factionCap) {
        // This must come before the switch, because switching on a null enum throws
        // NullPointerException.
        if (tier == null) {
            return null;
        }
        // There is no default branch, so adding a Tier constant fails compilation here until it is
        // mapped.
        AccessLevel raw = switch (tier) {
            case OUTSIDER -> null;
            case ASSOCIATE -> AccessLevel.PUBLIC;
            case MEMBER -> AccessLevel.MEMBER;
            case TRUSTED, INNER_CIRCLE -> AccessLevel.OFFICER;
        };
        // The cap is applied last, and may receive null for OUTSIDER.
        return CompatLevels.cap(raw, factionCap);
    }
}
