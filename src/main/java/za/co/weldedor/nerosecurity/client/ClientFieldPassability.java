package za.co.weldedor.nerosecurity.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import za.co.weldedor.nerosecurity.installation.DevicePos;

/**
 * Client-side mirror of which fields are passable, keyed by the emitter {@link DevicePos}. Only
 * passable emitters are stored; anything absent reads as not passable.
 */
public final class ClientFieldPassability {

    /**
     * Holds only TRUE. An absent key reads as false, so size() counts the passable emitters.
     */
    private static final Map<DevicePos, Boolean> PASSABLE = new ConcurrentHashMap<>();

    private ClientFieldPassability() {}

    /** Records one emitter's passability. A {@code null} position is ignored; {@code false} clears it. */
    public static void set(DevicePos emitter, boolean passable) {
        if (emitter == null) {
            return;
        }
        if (passable) {
            PASSABLE.put(emitter, Boolean.TRUE);
        } else {
            // Removing instead of storing false keeps absent and not-passable as one state.
            PASSABLE.remove(emitter);
        }
    }

    /** Is this emitter's field currently passable? */
    public static boolean isPassable(DevicePos emitter) {
        return emitter != null && PASSABLE.getOrDefault(emitter, Boolean.FALSE);
    }

    /** Convenience overload keying the lookup by level + block position. */
    public static boolean isPassable(Level level, BlockPos emitterPos) {
        if (level == null || emitterPos == null) {
            return false;
        }
        // The key is built from the dimension identifier and the position. A lookup matches only
        // entries recorded with that same pair.
        return isPassable(new DevicePos(level.dimension().identifier(), emitterPos));
    }

    /** Clears the mirror. */
    public static void clear() {
        PASSABLE.clear();
    }

    /**
     * Number of emitters currently mirrored as passable.
     */
    public static int size() {
        return PASSABLE.size();
    }
}
