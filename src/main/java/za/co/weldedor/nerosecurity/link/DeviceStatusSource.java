package za.co.weldedor.nerosecurity.link;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;

/**
 * Live-state reads of one registered device. The server-side implementation
 * ({@link DeviceStatusReader}) reads block entities.
 */
@FunctionalInterface
public interface DeviceStatusSource {

    /**
     * Readings for a position whose chunk is not loaded carry no live fields (see
     * Status.UNLOADED).
     */
    Status status(Installation installation, DevicePos pos, Identifier blockId, long now);

    /**
     * One device reading. {@code powered} is {@code null} when the power state
     * is unknown or does not apply; {@code state} is {@code null} when no
     * state applies.
     */
    record Status(boolean loaded, @Nullable Boolean powered, @Nullable String state,
                  boolean tripped, long silencedUntil) {
        /** Chunk not loaded: no live fields at all. */
        public static final Status UNLOADED = new Status(false, null, null, false, 0L);

        /**
         * A loaded reading with no trip and no silence deadline.
         */
        public static Status of(@Nullable Boolean powered, @Nullable String state) {
            return new Status(true, powered, state, false, 0L);
        }
    }
}
