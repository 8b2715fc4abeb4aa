package za.co.weldedor.nerosecurity.client.screen.sensor;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.menu.sensor.SensorPayloads.SensorSnapshot;

/**
 * Latest {@link SensorSnapshot} from the server, plus a {@linkplain #version version} counter that
 * bumps on every accept/clear so the screen can tell when to refresh.
 */
public final class ClientSensorState {

    private static @Nullable SensorSnapshot current;
    private static long version;

    private ClientSensorState() {
    }

    public static void accept(SensorSnapshot snapshot) {
        current = snapshot;
        // Bumped on every accept, even for an identical snapshot, so each server reply counts as a
        // change for the screen.
        version++;
    }

    public static @Nullable SensorSnapshot current() {
        return current;
    }

    public static long version() {
        return version;
    }

    /** Cleared on menu close so a stale snapshot isn't shown later. */
    public static void clear() {
        current = null;
        // Clearing bumps the version too, so a screen still watching sees the empty state as new.
        version++;
    }
}
