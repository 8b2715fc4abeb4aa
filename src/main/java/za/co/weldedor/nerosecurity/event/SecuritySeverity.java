package za.co.weldedor.nerosecurity.event;

/** Triage severity for a {@link SecurityEvent}. */
public enum SecuritySeverity {
    /**
     * Constants are declared from least to most severe, so ordinal() and compareTo follow
     * severity. Reordering them changes that.
     */
    INFO,
    WARN,
    CRITICAL
}
