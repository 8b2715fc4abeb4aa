package za.co.weldedor.nerosecurity.installation;

import java.util.Locale;
import java.util.UUID;

/**
 * Installation names: the stored (sanitised) form, the orphan name and the short id that commands
 * and push copy show.
 */
public final class InstallationNames {
    /** Characters of the id shown by commands; the prefix lookup needs at least eight. */
    static final int SHORT_ID_LENGTH = 8;

    private InstallationNames() {
    }

    /** The stored name: cleaned, capped at {@link Installation#NAME_MAX}, never empty. */
    public static String sanitise(String name, UUID id) {
        String cleaned = clean(name == null ? "" : name).strip();
        if (cleaned.isEmpty()) {
            return "Installation " + shortId(id);
        }
        return cleaned.codePointCount(0, cleaned.length()) > Installation.NAME_MAX
                ? cleaned.substring(0, cleaned.offsetByCodePoints(0, Installation.NAME_MAX))
                : cleaned;
    }

    /** The name of an installation whose last owner was erased. */
    public static String orphanedFor(UUID id) {
        return "Orphaned " + shortId(id);
    }

    /** A lower-case prefix of the id, long enough for the prefix lookup. */
    public static String shortId(UUID id) {
        return id.toString().substring(0, SHORT_ID_LENGTH).toLowerCase(Locale.ROOT);
    }

    /** Strips control, formatting and section-sign characters; may return "", never null. */
    public static String clean(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        name.codePoints()
                .filter(cp -> !Character.isISOControl(cp) && cp != 0x00A7
                        && Character.getType(cp) != Character.FORMAT)
                .forEach(out::appendCodePoint);
        return out.toString();
    }
}
