package za.co.weldedor.nerosecurity.access;

/**
 * What one {@link AccessSource} says about one action.
 */
public sealed interface AccessVote {

    /** This source authorises the action. Multiple sources take the <b>maximum</b>. */
    record Grant(AccessLevel level) implements AccessVote {}

    /** This source refuses the action; any deny fails the decision. */
    record Deny(DenyReason reason, String detailKey) implements AccessVote {}

    /** This source has no opinion. */
    enum Abstain implements AccessVote {
        /**
         * A single instance, so every abstain is the same object and costs no allocation.
         */
        INSTANCE
    }
}
