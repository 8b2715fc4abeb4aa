package za.co.weldedor.nerosecurity.client.screen.chest;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.menu.chest.ChestPayloads;

/**
 * Client cache for the chest settings screen — same shape as {@link za.co.weldedor.nerosecurity.client.screen.door.ClientDoorState}.
 * The packet handler stores the latest snapshot here; the screen reads it each frame
 * and rebuilds from it when the version changes.
 */
public final class ClientChestState {

    private static ChestPayloads.@Nullable ChestSnapshot current;
    /**
     * Counts every change, starting at 0. The screen polls this through ClientChestState::version
     * and rebuilds whenever the number moves.
     */
    private static long version;

    private ClientChestState() {}

    /** Apply a snapshot (called from the packet handler on the client thread). */
    public static void accept(ChestPayloads.ChestSnapshot snapshot) {
        current = snapshot;
        // Bumps even when the snapshot is equal to the last one, so every arrival counts as a
        // change.
        version++;
    }

    public static ChestPayloads.@Nullable ChestSnapshot current() {
        return current;
    }

    /** Bumps on every {@link #accept} and {@link #clear}; the screen rebuilds when this changes. */
    public static long version() {
        return version;
    }

    /** Drops the cached snapshot. */
    public static void clear() {
        current = null;
        // Clearing also bumps, so an open screen notices the snapshot is gone and falls back to
        // its waiting state.
        version++;
    }
}
