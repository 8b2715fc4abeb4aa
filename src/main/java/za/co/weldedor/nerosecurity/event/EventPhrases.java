package za.co.weldedor.nerosecurity.event;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Maps a {@link SecurityEventType} to its translation key. The keys are
 * {@code event.nerosecurity.type.<name>} (lowercased enum constant).
 */
public final class EventPhrases {
    private static final String PREFIX = "event.nerosecurity.type.";

    private EventPhrases() {
    }

    /** Translation key for an event type, e.g. {@code event.nerosecurity.type.door_denied}. */
    public static String key(SecurityEventType type) {
        // Locale.ROOT keeps the key independent of the JVM's default locale. For example,
        // DOOR_DENIED becomes event.nerosecurity.type.door_denied. Renaming a constant changes its
        // key, so the language entry must be renamed too.
        return PREFIX + type.name().toLowerCase(Locale.ROOT);
    }

    /** Translatable human phrase for an event type. */
    public static Component phrase(SecurityEventType type) {
        // The result is a translatable component, so the text is resolved on the side that renders
        // it, using the key alone.
        return Component.translatable(key(type));
    }
}
