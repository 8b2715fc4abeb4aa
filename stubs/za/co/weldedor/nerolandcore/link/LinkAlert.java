// Stand-in for NeroLandCore's LinkAlert: one alert held for a player in the companion app.
package za.co.weldedor.nerolandcore.link;

/**
 * {@code snoozedUntil} is epoch milliseconds; a value at or before now means not snoozed.
 * {@code createdAt} is epoch milliseconds.
 */
public record LinkAlert(String id, String moduleId, Severity severity, String text, long createdAt, boolean acked,
        long snoozedUntil) {

    /** In rising order. */
    public enum Severity {
        INFO,
        WARN,
        CRITICAL
    }

    /** A new, unacknowledged, unsnoozed alert created now. */
    public static LinkAlert raise(String id, String moduleId, Severity severity, String text) {
        return new LinkAlert(id, moduleId, severity, text, System.currentTimeMillis(), false, 0L);
    }

    LinkAlert withAcked() {
        return new LinkAlert(id, moduleId, severity, text, createdAt, true, snoozedUntil);
    }
}
