/*
 * Pairs a message with the kind of outcome it reports. The compact constructor rejects a null kind
 * or text, and ok, deny and hint build one of each kind.
 */
package za.co.weldedor.nerosecurity.client.widget;

import java.util.Objects;

import net.minecraft.network.chat.Component;

/**
 * A line of feedback text, tagged with the kind of outcome it reports.
 */
public record Feedback(Kind kind, Component text) {

    public enum Kind { OK, DENY, HINT }

    public Feedback {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(text, "text");
    }

    public static Feedback ok(Component text) {
        return new Feedback(Kind.OK, text);
    }

    public static Feedback deny(Component text) {
        return new Feedback(Kind.DENY, text);
    }

    public static Feedback hint(Component text) {
        return new Feedback(Kind.HINT, text);
    }
}
