package za.co.weldedor.nerosecurity.access;

import java.util.UUID;

import net.minecraft.resources.Identifier;

import za.co.weldedor.nerosecurity.installation.Installation;

/**
 * Standard membership vote: owner, plus every player listed in the
 * installation's member table at their recorded level.
 *
 * <p>If the actor is the owner, vote {@link AccessLevel#OWNER}; otherwise if
 * they appear in the member table above {@link AccessLevel#PUBLIC}, vote their
 * recorded level; otherwise abstain. Other grant paths, such as keycards, are
 * separate sources.
 */
public final class MembershipSource implements AccessSource {

    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("nerosecurity", "membership");

    /**
     * Stateless, so one shared instance serves every query.
     */
    public static final MembershipSource INSTANCE = new MembershipSource();

    private MembershipSource() {}

    @Override
    public Identifier id() { return ID; }

    @Override
    public AccessVote vote(AccessQuery query) {
        Installation inst = query.installation();
        UUID actor = query.actor();
        // The tombstone owner never gets a vote, even if it is listed as a member.
        if (inst == null || actor == null || Installation.TOMBSTONE_OWNER.equals(actor)) {
            return AccessVote.Abstain.INSTANCE;
        }
        // Ownership is checked before the member table, so an owner who also has a member row
        // always votes OWNER.
        if (inst.isOwner(actor)) {
            return new AccessVote.Grant(AccessLevel.OWNER);
        }
        AccessLevel level = inst.memberLevel(actor);
        // PUBLIC means no membership; abstain instead of granting it.
        return level == AccessLevel.PUBLIC
                ? AccessVote.Abstain.INSTANCE
                : new AccessVote.Grant(level);
    }
}
