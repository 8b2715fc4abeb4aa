package za.co.weldedor.nerosecurity.client.screen.door;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.menu.door.DoorPayloads;

/**
 * Client cache for the door GUI. The packet handler stores the latest snapshot here;
 * the screen reads it each frame and rebuilds from it when {@link #version()} changes.
 * Fields such as level, keycard and redstone mode only arrive through a snapshot.
 */
public final class ClientDoorState {

    private static DoorPayloads.@Nullable DoorSnapshot current;
    /**
     * Starts at 0 and only grows. SecurityDoorScreen polls it through ClientDoorState::version to
     * know when to rebuild.
     */
    private static long version;

    private ClientDoorState() {}

    /** Apply a snapshot (called from the packet handler on the client thread). */
    public static void accept(DoorPayloads.DoorSnapshot snapshot) {
        current = snapshot;
        // Bumps even for a snapshot equal to the last one, so every arrival counts as a change.
        version++;
    }

    public static DoorPayloads.@Nullable DoorSnapshot current() {
        return current;
    }

    /** Bumps on every {@link #accept} and {@link #clear}; the screen rebuilds when this changes. */
    public static long version() {
        return version;
    }

    /** Drops the cached snapshot. */
    public static void clear() {
        current = null;
        // Clearing bumps too, so a screen left open switches to its waiting state.
        version++;
    }
}
