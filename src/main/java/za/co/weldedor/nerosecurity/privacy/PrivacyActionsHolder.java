package za.co.weldedor.nerosecurity.privacy;

/**
 * Holds the active {@link PrivacyActions} implementation: defaults to
 * {@link SecurityPrivacyActions#INSTANCE}, replaced via {@link PrivacyActions#install}. A
 * {@code volatile} single reference.
 */
final class PrivacyActionsHolder {
    /**
     * Volatile, so a swap made by install on one thread is seen by readers on other threads
     * without locking.
     */
    static volatile PrivacyActions current = SecurityPrivacyActions.INSTANCE;

    private PrivacyActionsHolder() {
    }
}
