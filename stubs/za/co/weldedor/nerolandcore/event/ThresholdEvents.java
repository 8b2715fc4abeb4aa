// Stand-in for NeroLandCore's ThresholdEvents: a shared bus of threshold crossings between sibling mods.
package za.co.weldedor.nerolandcore.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThresholdEvents {

    private static final Logger LOGGER = LoggerFactory.getLogger("WeldedorThresholds");
    private static final List<Consumer<SourcedCrossing>> LISTENERS = new CopyOnWriteArrayList<>();

    /** A metric on {@code channel} (scoped by {@code key}) moved across {@code threshold}. */
    public record ThresholdCrossing(Identifier channel, String key, long value, long threshold, boolean rising) {
    }

    /** A crossing together with the mod that fired it. */
    public record SourcedCrossing(String sourceModId, ThresholdCrossing crossing) {
    }

    private ThresholdEvents() {
    }

    /** Delivers the crossing to every listener, in registration order; a throwing listener is logged and skipped. */
    public static void fire(String sourceModId, ThresholdCrossing crossing) {
        if (sourceModId == null || sourceModId.isBlank() || crossing == null || crossing.channel() == null) {
            throw new IllegalArgumentException("a crossing needs a source mod id and a channel");
        }
        SourcedCrossing event = new SourcedCrossing(sourceModId, crossing);
        for (Consumer<SourcedCrossing> listener : LISTENERS) {
            try {
                listener.accept(event);
            } catch (RuntimeException e) {
                LOGGER.warn("Threshold listener failed on {} from {}: {}", crossing.channel(), sourceModId, e.toString());
            }
        }
    }

    public static void onSourcedCrossing(Consumer<SourcedCrossing> listener) {
        LISTENERS.add(java.util.Objects.requireNonNull(listener));
    }

    /** For the host: stops delivering crossings to {@code listener}. */
    public static void removeSourcedCrossingListener(Consumer<SourcedCrossing> listener) {
        LISTENERS.remove(listener);
    }
}
