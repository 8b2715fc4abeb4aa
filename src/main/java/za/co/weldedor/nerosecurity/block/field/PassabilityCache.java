package za.co.weldedor.nerosecurity.block.field;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import za.co.weldedor.nerosecurity.access.AccessResolver;
import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.field.FieldVerdict;

/**
 * Per-prober passability memo, invalidated whenever the level's game time or the
 * passability decision generation changes, so repeated probes within one tick
 * reuse the verdict instead of recomputing it.
 *
 * <p>Not synchronized; it relies on being used from the server thread.
 */
final class PassabilityCache {

    /** Verdicts beyond this many probers per tick are computed but not cached. */
    static final int MAX_ENTRIES = 256;

    /**
     * Sentinels force a reset on the first probe, since game time starts at zero and counts up.
     */
    private long tick = Long.MIN_VALUE;
    private long generation = Long.MIN_VALUE;
    /**
     * Keyed by prober only, so one cache instance must serve a single emitter.
     */
    private final Map<UUID, Boolean> verdicts = new HashMap<>();

    boolean isPassable(ServerLevel level, ForceFieldEmitterBlockEntity emitter, UUID probe) {
        long now = level.getGameTime();
        long gen = FieldPassability.GENERATION;
        // A new tick or a bumped generation drops every cached verdict at once.
        if (tick != now || generation != gen) {
            verdicts.clear();
            tick = now;
            generation = gen;
        }
        Boolean cached = verdicts.get(probe);
        if (cached != null) {
            return cached;
        }
        // On a miss, installation, settings and the global enable flag are all read fresh.
        boolean verdict = FieldVerdict.decide(AccessResolver.DEFAULT,
                level.getServer(), emitter.installationNow(level), emitter.devicePos(level),
                probe, emitter.settings(), NeroSecurityConfig.isForceFieldsEnabled());
        // Once 256 probers are cached, the rest recompute on every probe until the next reset.
        if (verdicts.size() < MAX_ENTRIES) {
            verdicts.put(probe, verdict);
        }
        return verdict;
    }

    /**
     * Resetting the sentinels makes the next probe start a fresh tick even within the same game
     * time.
     */
    void clear() {
        verdicts.clear();
        tick = Long.MIN_VALUE;
        generation = Long.MIN_VALUE;
    }
}
