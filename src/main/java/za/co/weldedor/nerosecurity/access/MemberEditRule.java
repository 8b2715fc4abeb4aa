package za.co.weldedor.nerosecurity.access;

/**
 * The pure rule deciding whether one member-record edit is allowed: a caller
 * may only change a member ranked strictly below itself to a level strictly
 * below itself. {@link AccessLevel#OWNER} is never grantable by this edit, and
 * an owner row can never be changed by it.
 */
public final class MemberEditRule {

    private MemberEditRule() {}

    /**
     * Whether a caller holding {@code actor} may change a row whose current
     * level is {@code targetCurrent} to level {@code targetNew}.
     *
     * @param actor         the editing caller's access in this installation
     * @param targetCurrent the target row's current access
     * @param targetNew     the level the caller wants to set ({@link
     *                      AccessLevel#PUBLIC} to remove the row)
     */
    public static boolean canEdit(AccessLevel actor, AccessLevel targetCurrent,
                                  AccessLevel targetNew) {
        // Any null level refuses the edit. Ranks are compared by ordinal, so AccessLevel must be
        // declared lowest first.
        if (actor == null || targetCurrent == null || targetNew == null) {
            return false;
        }
        // Equal ranks fail the strict comparison below. An officer can neither edit another
        // officer nor set anyone to officer, but can set a lower member to PUBLIC to remove them.
        if (targetNew == AccessLevel.OWNER || targetCurrent == AccessLevel.OWNER) {
            // Owner is never grantable by a caller, and no caller may touch an
            // owner row through this edit.
            return false;
        }
        // Both the current and the offered rank must be strictly below the
        // actor's own: a member can only ever edit someone ranked below itself.
        return targetCurrent.ordinal() < actor.ordinal()
                && targetNew.ordinal() < actor.ordinal();
    }
}
