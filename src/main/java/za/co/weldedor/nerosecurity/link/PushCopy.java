package za.co.weldedor.nerosecurity.link;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import za.co.weldedor.nerosecurity.event.EventPhrases;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.InstallationNames;

/**
 * Builds the push title, body, alert text and deep link for security alerts. Every shown field
 * passes through cap, so it never carries control characters and never exceeds its limit.
 */
public final class PushCopy {

    public static final String FIELD = "_notify";

    public static final int TITLE_MAX = 120;
    public static final int BODY_MAX = 240;
    public static final int LINK_MAX = 256;

    /** Placeholder for the server segment of a deep link. */
    public static final String SERVER_PLACEHOLDER = "{server}";

    /** The Link module tab this module deep-links into. */
    public static final String APP_MODULE = "security";

    /**
     * The accepted deep-link shape: the server segment, an app segment, an id, and up to two
     * optional extra segments. No other scheme or host, no query, no fragment.
     */
    public static final Pattern DEEP_LINK = Pattern.compile(
            "^nerolink://server/[A-Za-z0-9_-]{1,64}/[a-z0-9_-]{1,32}"
            + "(/[A-Za-z0-9_-]{1,64}){0,2}$");

    private static final String LANG = "/assets/nerosecurity/lang/en_us.json";
    private static final String MORE_KEY = "link.nerosecurity.more";
    private static final String FALLBACK_NAME = "Installation";

    /**
     * Loaded once on first lookup by table(). It is volatile so the double-checked read there sees
     * a fully built map.
     */
    private static volatile Map<String, String> english;

    private PushCopy() {
    }

    /** English phrase for an access-log event type, via the shared map. */
    public static String phrase(SecurityEventType type) {
        // With no shipped entry, the enum name is title-cased, so LASER_TRIPPED gives "Laser
        // tripped".
        return type == null ? "" : english(EventPhrases.key(type), titleCase(type.name()));
    }

    /** English phrase for a push kind — the event phrases plus the link-only ones. */
    public static String phrase(PushKind kind) {
        if (kind == null) {
            return "";
        }
        if (kind.eventType != null) {
            return phrase(kind.eventType);
        }
        String fallback = switch (kind) {
            case REPEATED_DENIED -> "Repeated access denied";
            case SUMMARY -> "Security events";
            default -> titleCase(kind.name());
        };
        return english(kind.phraseKey(), fallback);
    }

    /** Lang lookup (key → shipped string, else fallback). */
    static String english(String key, String fallback) {
        String value = table().get(key);
        // A blank shipped string is treated like a missing one, so a title is never empty because
        // of the lang file.
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * The structured {@code _notify} object for one push. A non-null {@code installationId} also
     * adds an absolute {@code deepLink} to the installation.
     */
    public static JsonObject notify(String installationName, PushKind kind, int extra,
                                    UUID installationId) {
        JsonObject out = new JsonObject();
        out.addProperty("title", cap(phrase(kind), TITLE_MAX));
        // For example, "Vault" with extra 3 gives "Vault (+3 more)". When extra is 0 or less, only
        // the name is used.
        out.addProperty("body", cap(safeName(installationName) + more(extra), BODY_MAX));
        String deepLink = deepLink(installationId);
        if (deepLink != null) {
            out.addProperty("deepLink", deepLink);
        }
        return out;
    }

    /** Single-line alert text: phrase, installation name and the overflow count. */
    public static String alertText(String installationName, PushKind kind, int extra) {
        // The whole line is capped at BODY_MAX, so a long phrase cuts into the name and count, not
        // the other way round.
        return cap(phrase(kind) + " — " + safeName(installationName) + more(extra), BODY_MAX);
    }

    /**
     * The absolute {@code nerolink://} deep link for one installation, or {@code null} when there
     * is no installation id: the {@code {server}} placeholder, the {@code security} app, and the
     * installation id.
     */
    public static String deepLink(UUID installationId) {
        if (installationId == null) {
            return null;
        }
        return "nerolink://server/" + SERVER_PLACEHOLDER + "/" + APP_MODULE + "/" + installationId;
    }

    /** Cleans an installation name, capped at 32 chars, with an "Installation" fallback. */
    static String safeName(String name) {
        String cleaned = InstallationNames.clean(name);
        if (cleaned.isEmpty()) {
            return FALLBACK_NAME;
        }
        // The 32 here counts UTF-16 chars, not code points.
        return cleaned.length() > Installation.NAME_MAX ? cleaned.substring(0, Installation.NAME_MAX) : cleaned;
    }

    /** Dedupe id, scoped to the installation and the kind's lowercase name. */
    public static String alertId(UUID installationId, PushKind kind) {
        // The installation and kind both go into the id, so alerts of one kind on different
        // installations stay apart.
        return "nerosecurity." + installationId + "." + kind.jsonName();
    }

    private static String more(int extra) {
        if (extra <= 0) {
            return "";
        }
        // The shipped pattern gets the count as its one argument. A malformed pattern or a missing
        // argument throws from String.format, and the fixed English text below is used instead.
        String pattern = english(MORE_KEY, " (+%s more)");
        try {
            return String.format(Locale.ROOT, pattern, extra);
        } catch (RuntimeException badPattern) {
            return " (+" + extra + " more)";
        }
    }

    /** Strips control characters and caps length without splitting a surrogate pair. */
    private static String cap(String text, int max) {
        StringBuilder out = new StringBuilder(text.length());
        // Drops C0 controls and DEL, so newlines and tabs never reach a one-line push. Characters
        // from U+0080 up are kept.
        text.codePoints().filter(cp -> cp >= 0x20 && cp != 0x7F).forEach(out::appendCodePoint);
        String clean = out.toString().trim();
        if (clean.length() <= max) {
            return clean;
        }
        // If the cut would leave a lone high surrogate, that char goes too. With max 120 and an
        // emoji at chars 119–120 (0-based), the result is 119 chars.
        int end = max;
        if (Character.isHighSurrogate(clean.charAt(end - 1))) {
            end--;
        }
        return clean.substring(0, end);
    }

    static String titleCase(String enumName) {
        StringBuilder out = new StringBuilder(enumName.length());
        boolean first = true;
        // Empty pieces from doubled, leading or trailing underscores are skipped, so no stray
        // spaces appear.
        for (String word : enumName.toLowerCase(Locale.ROOT).split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (!first) {
                out.append(' ');
            }
            out.append(first ? Character.toUpperCase(word.charAt(0)) + word.substring(1) : word);
            first = false;
        }
        return out.toString();
    }

    private static Map<String, String> table() {
        Map<String, String> local = english;
        if (local == null) {
            // The second read under the lock keeps two racing threads from both loading.
            synchronized (PushCopy.class) {
                local = english;
                if (local == null) {
                    local = load();
                    english = local;
                }
            }
        }
        return local;
    }

    private static Map<String, String> load() {
        Map<String, String> out = new HashMap<>();
        try (InputStream in = PushCopy.class.getResourceAsStream(LANG)) {
            if (in == null) {
                // A missing resource, or JSON that cannot be read below, gives an empty map. Every
                // lookup then uses its fallback, and the empty result is cached, so loading is not
                // retried.
                return Map.of();
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonElement root = JsonParser.parseReader(reader);
                if (root.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
                        // Nested objects and arrays are skipped. Numbers and booleans are stored
                        // as their string form.
                        if (e.getValue().isJsonPrimitive()) {
                            out.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException unreadable) {
            return Map.of();
        }
        return Map.copyOf(out);
    }
}
