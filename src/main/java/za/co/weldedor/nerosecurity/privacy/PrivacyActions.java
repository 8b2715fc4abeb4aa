package za.co.weldedor.nerosecurity.privacy;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The player privacy actions — data <b>export</b>, the per-player <b>opt-out</b> toggle and the
 * opt-out <b>status</b> — behind a plain interface. Callers use {@link #current()}; the active
 * implementation can be swapped with {@link #install(PrivacyActions)}.
 */
public interface PrivacyActions {

    /** {@code privacy.nerosecurity.unavailable} — the "not available right now" fallback key. */
    String UNAVAILABLE_KEY = "privacy.nerosecurity.unavailable";

    /** The result of one privacy action: success flag + a player-facing line (never null). */
    record Outcome(boolean ok, Component message) {
        public Outcome {
            // A null message becomes an empty component, so callers can send an Outcome's message
            // without checking it.
            message = message == null ? Component.empty() : message;
        }
    }

    /** The opt-out state for {@link #status}. */
    record Status(boolean optedOut) {
    }

    /** Whether the privacy actions are currently available. */
    boolean available();

    /** Exports the player's data. */
    Outcome export(ServerPlayer player);

    /** Stores / clears the per-player opt-out preference. */
    Outcome setOptOut(ServerPlayer subject, boolean optOut);

    /** The subject player's current opt-out state. */
    Status status(ServerPlayer subject);

    /** The one active implementation — the default until {@link #install(PrivacyActions)} swaps it. */
    static PrivacyActions current() {
        // Interface fields are implicitly final, so the swappable reference lives in the holder
        // class. Its volatile field makes an install visible to every reader.
        return PrivacyActionsHolder.current;
    }

    /** Installs the active privacy-actions implementation ({@code null} reverts to the default). */
    static void install(PrivacyActions actions) {
        // Null falls back to the default, so current() never returns null.
        PrivacyActionsHolder.current = actions == null ? SecurityPrivacyActions.INSTANCE : actions;
    }
}
