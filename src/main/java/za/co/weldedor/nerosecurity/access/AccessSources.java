package za.co.weldedor.nerosecurity.access;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

/**
 * The source registry. It is a copy-on-write list behind {@link List#copyOf} snapshots, so a
 * registration can never be observed half-made by an in-flight decision.
 */
public final class AccessSources {

    /**
     * Copy-on-write lets all() snapshot without taking the lock, while writes stay synchronized.
     */
    private static final List<AccessSource> SOURCES = new CopyOnWriteArrayList<>();

    private AccessSources() {}

    /** Register the built-ins. Idempotent: a second init must not double-register and throw. */
    public static synchronized void init() {
        // Check-then-register runs under the class lock, so concurrent init calls register each
        // built-in once.
        if (!contains(MembershipSource.ID)) {
            register(MembershipSource.INSTANCE);
        }
        if (!contains(KeycardSource.ID)) {
            register(KeycardSource.INSTANCE);
        }
    }

    /** Addon registration. */
    public static synchronized void register(final AccessSource source) {
        if (source == null) {
            throw new IllegalArgumentException("access source must not be null");
        }
        // Ids are compared with equals against every registered source's id.
        if (contains(source.id())) {
            // Two sources with one id would make the deny list and the lang key ambiguous.
            throw new IllegalStateException("Duplicate access source id: " + source.id());
        }
        SOURCES.add(source);
    }

    public static List<AccessSource> all() {
        // Each call returns a snapshot, so a registration during a resolve does not change that
        // resolve's sources.
        return List.copyOf(SOURCES);
    }

    private static boolean contains(final Identifier id) {
        for (final AccessSource existing : SOURCES) {
            if (existing.id().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clearing also drops the built-ins; init registers them again.
     */
    static synchronized void reset() {
        SOURCES.clear();
    }
}
