package za.co.weldedor.nerosecurity.client;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.menu.ProgrammerPayloads;

/**
 * Client-side mirror of the latest programmer snapshot pushed by the server. Same bare
 * static-holder shape as {@link ClientHubState}.
 */
public final class ClientProgrammerState {

    @Nullable
    private static ProgrammerPayloads.ProgrammerSnapshot current;
    private static long version;

    private ClientProgrammerState() {}

    /** Replaces the mirrored snapshot. */
    public static void accept(ProgrammerPayloads.ProgrammerSnapshot snapshot) {
        current = snapshot;
        // Bumps on every push, equal data or not.
        version++;
    }

    /** The latest snapshot, or null before the first push has arrived. */
    @Nullable
    public static ProgrammerPayloads.ProgrammerSnapshot current() {
        return current;
    }

    /** Bumps on every push — screens compare against it to notice fresh data. */
    public static long version() {
        return version;
    }

    /** Wipes the mirror. */
    public static void clear() {
        current = null;
        // Bumps so screens notice the wipe and drop their cached view.
        version++;
    }
}
