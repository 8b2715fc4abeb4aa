package za.co.weldedor.nerosecurity.audit;

/**
 * The privacy state of an audit entry's actor.
 *
 * <ul>
 *   <li>{@link #NONE} — the entry never captured an actor;</li>
 *   <li>{@link #PLAYER} — a known actor;</li>
 *   <li>{@link #WITHHELD} — an actor that existed but was cleared; presence is recorded, identity
 *       is gone.</li>
 * </ul>
 *
 * @see #of(AuditEntry)
 */
public enum ActorKind {
    NONE,
    PLAYER,
    WITHHELD;

    /** Classifies a stored entry into its kind. */
    public static ActorKind of(AuditEntry entry) {
        // This must be checked before the actor, because a withheld entry always has a null actor
        // and would otherwise read as NONE.
        if (entry.actorWithheld()) {
            return WITHHELD;
        }
        return entry.actor() == null ? NONE : PLAYER;
    }

    /**
     * The identity-free counterpart of this kind: {@link #WITHHELD} folds to {@link #PLAYER}, so a
     * reader can tell only whether an actor existed, not whether it was withheld. {@link #NONE} and
     * {@link #PLAYER} are unchanged.
     */
    public ActorKind identityFree() {
        // NONE and PLAYER map to themselves, so applying this twice gives the same result.
        return this == WITHHELD ? PLAYER : this;
    }
}
