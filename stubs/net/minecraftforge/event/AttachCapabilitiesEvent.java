// Stand-in for Forge's AttachCapabilitiesEvent: providers are attached to a new object (a block entity here).
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.eventbus.api.bus.EventBus;

/**
 * Posted once per object before its capabilities are first asked. Listeners attach providers under
 * keys (a key may be used once) and add listeners that run when the object's capabilities are
 * invalidated.
 */
public abstract class AttachCapabilitiesEvent<T> {
    private final T object;
    private final Map<Identifier, ICapabilityProvider> providers = new LinkedHashMap<>();
    private final List<Runnable> listeners = new ArrayList<>();

    protected AttachCapabilitiesEvent(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    public void addCapability(Identifier key, ICapabilityProvider provider) {
        if (providers.putIfAbsent(key, provider) != null) {
            throw new IllegalStateException("Duplicate capability key " + key + " on " + object);
        }
    }

    /** {@code listener} runs when the object's capabilities are invalidated. */
    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    /** The attached providers, in the order they were attached. */
    public Map<Identifier, ICapabilityProvider> getCapabilities() {
        return Collections.unmodifiableMap(providers);
    }

    public List<Runnable> getListeners() {
        return Collections.unmodifiableList(listeners);
    }

    /** Attaching to a block entity. */
    public static final class BlockEntities extends AttachCapabilitiesEvent<BlockEntity> {
        public static final EventBus<BlockEntities> BUS = EventBus.create(BlockEntities.class);

        public BlockEntities(BlockEntity blockEntity) {
            super(blockEntity);
        }
    }
}
