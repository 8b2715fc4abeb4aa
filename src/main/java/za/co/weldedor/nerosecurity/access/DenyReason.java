package za.co.weldedor.nerosecurity.access;

/** Why a decision went the way it did, so the player gets accurate feedback. */
public enum DenyReason {
    /**
     * NONE goes with granted decisions; a denied decision carrying NONE shows the
     * insufficient-level message.
     */
    NONE,
    /** The actor simply does not hold a high enough level. */
    INSUFFICIENT_LEVEL,
    /** Lockdown raised the bar and the actor is below {@link AccessLevel#OWNER}. */
    LOCKDOWN,
    /** An installed source cast a deny vote. */
    SOURCE_DENY,
    /** The action is admin-only and the actor is not. */
    ADMIN_ONLY,
    /** No installation could be resolved, so public access is all there is. */
    UNKNOWN_INSTALLATION
}
