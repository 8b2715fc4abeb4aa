package za.co.weldedor.nerosecurity.access;

import net.minecraft.resources.Identifier;

/**
 * Contract for an access source. An implementation casts a vote for each query; the resolver
 * takes the maximum of all grants and fails on any deny.
 * <p>
 * Implementations should be thread-safe; a source that throws has its vote counted as a deny.
 */
public interface AccessSource {

    /** Stable identity: the deny list and the per-source lang key both derive from it. */
    Identifier id();

    /**
     * A null return matches neither Grant nor Deny, so the resolver treats it as an abstain.
     */
    AccessVote vote(AccessQuery query);
}
