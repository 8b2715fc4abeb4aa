package za.co.weldedor.nerosecurity.compat;

import net.minecraft.resources.Identifier;

import za.co.weldedor.nerosecurity.access.AccessSource;
import za.co.weldedor.nerosecurity.access.AccessSources;
import za.co.weldedor.nerosecurity.compat.claims.ClaimSource;
import za.co.weldedor.nerosecurity.compat.claims.ClaimsCompat;
import za.co.weldedor.nerosecurity.compat.colonies.ColoniesCompat;
import za.co.weldedor.nerosecurity.compat.colonies.ColonySource;
import za.co.weldedor.nerosecurity.compat.factions.FactionSource;
import za.co.weldedor.nerosecurity.compat.factions.FactionsCompat;
import za.co.weldedor.nerosecurity.compat.nerospace.NerospaceCompat;
import za.co.weldedor.nerosecurity.compat.nerospace.StationSource;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;

/**
 * Wires every optional-integration {@link AccessSource} into the registry.
 *
 * <p>Each source reaches its bridge lazily and is gated by its own config switch.
 *
 * <p>Idempotent per source id: registration here must not stack duplicates.
 */
public final class CompatSources {
    /**
     * These shared instances are the ones registered by init and cleared by clearSessionState.
     * Replacing one would detach the two.
     */
    public static final FactionSource FACTION = new FactionSource(
            FactionsCompat::bridgeOrNull, NeroSecurityConfig::isFactionsIntegrationEnabled);
    public static final ColonySource COLONY = new ColonySource(
            ColoniesCompat::bridgeOrNull, NeroSecurityConfig::isColoniesIntegrationEnabled);
    public static final StationSource STATION = new StationSource(
            NerospaceCompat::bridgeOrNull, NeroSecurityConfig::isNerospaceIntegrationEnabled);
    /** See {@link ClaimsCompat}. Its gate is separate from {@code FACTION}'s. */
    public static final ClaimSource CLAIM = new ClaimSource(
            ClaimsCompat::providers, NeroSecurityConfig::isClaimsIntegrationEnabled);

    private CompatSources() { }

    /** Install the optional sources, once each. */
    public static synchronized void init() {
        // Synchronized so concurrent init calls cannot both pass the id scan and register twice.
        // This does not cover callers of AccessSources.register elsewhere.
        registerOnce(FACTION);
        registerOnce(COLONY);
        registerOnce(STATION);
        registerOnce(CLAIM);
    }

    /**
     * Forget the faction and colony sources' reported suspensions, so each one still suspended is
     * announced again.
     */
    public static void clearSessionState() {
        // Only faction and colony sources keep session state here. Station and claim sources are
        // not cleared.
        FACTION.clearSession();
        COLONY.clearSession();
    }

    /**
     * Register {@code source} only if no source with the same id is already present, so a repeated
     * call cannot double-register the access method.
     */
    private static void registerOnce(AccessSource source) {
        Identifier id = source.id();
        // This matches on id, not instance, so any source already holding the same id blocks this
        // one.
        for (AccessSource existing : AccessSources.all()) {
            if (existing.id().equals(id)) return;
        }
        AccessSources.register(source);
    }
}
