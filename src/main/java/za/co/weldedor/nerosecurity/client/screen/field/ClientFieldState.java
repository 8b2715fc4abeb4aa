package za.co.weldedor.nerosecurity.client.screen.field;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.menu.field.FieldPayloads;

/**
 * Latches the most recent {@link FieldPayloads.FieldSnapshot} pushed to this client, plus a
 * version counter. {@link FieldSettingsScreen} reads it to refresh its widgets.
 */
public final class ClientFieldState {

    /**
     * Shared across all screens. Null until the first snapshot arrives and again after clear().
     */
    @Nullable
    private static FieldPayloads.FieldSnapshot current;
    private static long version;

    private ClientFieldState() {
    }

    /**
     * Every call counts as new, even when the snapshot equals the previous one, because the
     * counter always advances.
     */
    public static void accept(FieldPayloads.FieldSnapshot snapshot) {
        current = snapshot;
        version++;
    }

    @Nullable
    public static FieldPayloads.FieldSnapshot current() {
        return current;
    }

    /**
     * Monotonic counter bumped by every {@link #accept} and {@link #clear} — screens compare it to
     * their own baseline to detect that a fresh server confirmation arrived.
     */
    public static long version() {
        return version;
    }

    public static void clear() {
        current = null;
        // Bumped here too, so a screen waiting on the counter sees the reset as a change and can
        // drop its stale widgets.
        version++;
    }
}
