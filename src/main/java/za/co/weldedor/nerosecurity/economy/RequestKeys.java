package za.co.weldedor.nerosecurity.economy;

import java.util.regex.Pattern;

/**
 * Producer-side filter for per-action economy request keys.
 *
 * <p>Only a conservative token alphabet is accepted, and keys that embed a
 * UUID or a long hex run are rejected.
 */
public final class RequestKeys {

    /**
     * Between 1 and 64 characters from letters, digits and _ . : / # -; an empty key fails.
     */
    private static final Pattern ALLOWED = Pattern.compile("[A-Za-z0-9_.:/#-]{1,64}");

    /** An embedded UUID anywhere in the key. */
    private static final Pattern UUID_LIKE = Pattern.compile(
            "(?i).*[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}.*");

    /** A 32+ char hex run, e.g. a UUID without dashes. */
    private static final Pattern HEX_RUN = Pattern.compile("(?i).*[0-9a-f]{32}.*");

    private RequestKeys() {
    }

    /** Whether the key is an acceptable request key. */
    public static boolean isValid(String key) {
        // Null fails here; use isValidOrNull where the key is optional.
        return key != null
                && ALLOWED.matcher(key).matches()
                && !UUID_LIKE.matcher(key).matches()
                && !HEX_RUN.matcher(key).matches();
    }

    /** {@code null} passes: the key may be omitted entirely. */
    public static boolean isValidOrNull(String key) {
        return key == null || isValid(key);
    }
}
