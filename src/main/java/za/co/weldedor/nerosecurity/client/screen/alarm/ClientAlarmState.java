package za.co.weldedor.nerosecurity.client.screen.alarm;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.menu.alarm.AlarmPayloads;

/** Client-side cache of the last alarm snapshot and a version counter to repaint on. */
public final class ClientAlarmState {
    @Nullable
    private static AlarmPayloads.AlarmSnapshot current;
    private static long version;

    private ClientAlarmState() {
    }

    /** Store a freshly received snapshot and bump the version. */
    public static void accept(AlarmPayloads.AlarmSnapshot snapshot) {
        current = snapshot;
        // Every accept bumps the version, even when the content is unchanged.
        version++;
    }

    @Nullable
    public static AlarmPayloads.AlarmSnapshot current() {
        return current;
    }

    public static long version() {
        return version;
    }

    public static void clear() {
        current = null;
        // Clearing also bumps it, so a watcher sees the cache go empty.
        version++;
    }
}
