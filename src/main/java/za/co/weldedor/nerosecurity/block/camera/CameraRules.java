/*
 * Stateless decisions for a security camera: its range from range modules, whether it is armed,
 * staggered scan timing, per-target report cooldowns, a rotating window over sorted candidates,
 * look angles snapped to 15° with rate-limited syncing, and which event a sensor classification
 * logs. When the caller advances the offset between scans, the window lets a capped scan reach
 * every candidate over time.
 */
package za.co.weldedor.nerosecurity.block.camera;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.sensor.SensorPermission;

public final class CameraRules {

    public static final int RANGE_PER_MODULE = 4;

    public static final int COOLDOWN_PRUNE_SIZE = 64;

    public static final int MAX_CLASSIFIED_PER_SCAN = 32;

    public static final float LOOK_STEP_DEGREES = 15.0F;

    public static final int LOOK_SYNC_MIN_TICKS = 40;

    public static final int LOOK_HOLD_TICKS = 60;

    private CameraRules() {
    }

    /**
     * Adding in long avoids overflow, and negative module counts act as 0. With base 8 and max 32,
     * 3 modules give 20 and 10 modules give 32. A max below 1 still gives 1.
     */
    public static int range(int base, int max, int rangeModules) {
        long wanted = base + (long) RANGE_PER_MODULE * Math.max(0, rangeModules);
        return (int) Math.max(1, Math.min(max, wanted));
    }

    /**
     * A negative power cost counts as 0.
     */
    public static boolean armed(boolean linked, boolean camerasEnabled, long energy, int powerPerTick) {
        return linked && camerasEnabled && energy >= Math.max(0, powerPerTick);
    }

    /**
     * The salt shifts each camera's phase so cameras don't all scan on one tick. With interval 20
     * and salt 7, scans fall on ticks 13, 33, 53 and so on.
     */
    public static boolean scanDue(long gameTime, long posSalt, int intervalTicks) {
        int interval = Math.max(1, intervalTicks);
        return Math.floorMod(gameTime + posSalt, (long) interval) == 0L;
    }

    /**
     * A target never reported counts as elapsed.
     */
    public static boolean cooldownElapsed(@Nullable Long lastReported, long now, int cooldownTicks) {
        return lastReported == null || now - lastReported >= Math.max(0, cooldownTicks);
    }

    /**
     * An empty list, or a cap at or above the size, returns a copy of everything; this also keeps
     * floorMod from dividing by zero. With size 5, cap 3 and offset 4 the window is indices 4, 0,
     * 1. A negative cap on a non-empty list gives an empty list.
     */
    public static <T> List<T> classifyWindow(List<T> sorted, int offset, int cap) {
        int size = sorted.size();
        int limit = Math.max(0, Math.min(size, cap));
        if (limit == size) {
            return List.copyOf(sorted);
        }
        int start = Math.floorMod(offset, size);
        List<T> out = new ArrayList<>(limit);
        for (int i = 0; i < limit; i++) {
            out.add(sorted.get((start + i) % size));
        }
        return out;
    }

    /**
     * Rounds to the nearest 15° and wraps into (-180, 180]. For example, 187 snaps to 180 and
     * stays, while 200 snaps to 195 and wraps to -165. NaN and infinities become 0, and -0 is
     * turned into 0.
     */
    public static float quantiseAngle(float degrees) {
        if (!Float.isFinite(degrees)) {
            return 0.0F;
        }
        float stepped = Math.round(degrees / LOOK_STEP_DEGREES) * LOOK_STEP_DEGREES;
        float wrapped = stepped % 360.0F;
        if (wrapped > 180.0F) {
            wrapped -= 360.0F;
        } else if (wrapped <= -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped == -0.0F ? 0.0F : wrapped;
    }

    /**
     * Long.MIN_VALUE marks a camera that has never synced. A clock that went backwards also forces
     * a sync.
     */
    public static boolean lookSyncDue(long lastSyncAt, long now) {
        return lastSyncAt == Long.MIN_VALUE || now < lastSyncAt
                || now - lastSyncAt >= LOOK_SYNC_MIN_TICKS;
    }

    /**
     * A clock that went backwards also counts as expired.
     */
    public static boolean lookExpired(long lastSeenAt, long now) {
        return now < lastSeenAt || now - lastSeenAt >= LOOK_HOLD_TICKS;
    }

    /**
     * A null classification gives no event. Permitted entities produce an event only when
     * logsMembers is set.
     */
    public static @Nullable SecurityEventType eventFor(SensorPermission.Classification classification,
                                                       boolean logsMembers) {
        if (classification == null) {
            return null;
        }
        return switch (classification) {
            case INTRUDER -> SecurityEventType.MOTION_DETECTED;
            case PERMITTED -> logsMembers ? SecurityEventType.CAMERA_MEMBER_SEEN : null;
            case IGNORE -> null;
        };
    }
}
