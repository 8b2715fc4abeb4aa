package za.co.weldedor.nerosecurity.installation;

/**
 * The installation-wide lockdown state. Only an active alarm lockdown carries an {@code autoReleaseAt};
 * for every other state it is normalised to {@code 0}.
 */
public record Lockdown(boolean active, long since, boolean enteredByOwner,
                       LockdownSource source, long autoReleaseAt) {
    /**
     * Inactive. The source is MANUAL only because the constructor never allows a null source.
     */
    public static final Lockdown NONE = new Lockdown(false, 0L, false, LockdownSource.MANUAL, 0L);

    /**
     * Every construction path runs this normalisation, including withEnteredByOwner. For example,
     * a copy of alarm(now, 5000) with active=false ends with autoReleaseAt 0.
     */
    public Lockdown {
        if (source == null) {
            source = LockdownSource.MANUAL;
        }
        if (!active || source != LockdownSource.ALARM) {
            autoReleaseAt = 0L;
        }
    }

    /** Manual-lockdown constructor without source and release time. */
    public Lockdown(boolean active, long since, boolean enteredByOwner) {
        this(active, since, enteredByOwner, LockdownSource.MANUAL, 0L);
    }

    /** An active manual lockdown. */
    public static Lockdown manual(long now, boolean byOwner) {
        return new Lockdown(true, now, byOwner, LockdownSource.MANUAL, 0L);
    }

    /** An active alarm lockdown that releases at {@code autoReleaseAt}. */
    public static Lockdown alarm(long now, long autoReleaseAt) {
        // An alarm lockdown is never marked as entered by an owner.
        return new Lockdown(true, now, false, LockdownSource.ALARM, autoReleaseAt);
    }

    /** An active manual lockdown keeping this one's start time, entered by an owner. */
    public Lockdown confirmed() {
        return confirmed(true);
    }

    /** An active manual lockdown keeping this one's start time. */
    public Lockdown confirmed(boolean byOwner) {
        // Turns an alarm lockdown into a manual one. The source becomes MANUAL and autoReleaseAt
        // drops to 0, while since is kept.
        return new Lockdown(true, since, byOwner, LockdownSource.MANUAL, 0L);
    }

    /** A copy with {@code enteredByOwner} changed. */
    public Lockdown withEnteredByOwner(boolean byOwner) {
        return new Lockdown(active, since, byOwner, source, autoReleaseAt);
    }

    /**
     * Also requires active, because an inactive record may still carry source ALARM.
     */
    public boolean isAlarm() {
        return active && source == LockdownSource.ALARM;
    }
}
