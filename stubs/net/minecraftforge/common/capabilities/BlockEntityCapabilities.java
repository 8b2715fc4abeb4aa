// Stand-in for the capability support Forge adds to block entities (getCapability, invalidateCaps).
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The capabilities of block entities. A block entity's providers are gathered the first time it
 * is asked ({@link AttachCapabilitiesEvent.BlockEntities} is posted for it then), and asked in the
 * order they were attached. A block entity that has been removed answers nothing; its
 * invalidation listeners run on the next query of any block entity.
 */
public final class BlockEntityCapabilities {
    private static final Map<BlockEntity, Attached> ATTACHED = new WeakHashMap<>();

    private record Attached(List<ICapabilityProvider> providers, List<Runnable> listeners) {
    }

    private BlockEntityCapabilities() {
    }

    /** What {@code blockEntity} offers of {@code cap} through {@code side}; empty when nothing. */
    public static <T> LazyOptional<T> getCapability(BlockEntity blockEntity, Capability<T> cap, @Nullable Direction side) {
        Attached attached;
        synchronized (ATTACHED) {
            invalidateRemoved();
            if (blockEntity.isRemoved()) {
                return LazyOptional.empty();
            }
            attached = ATTACHED.get(blockEntity);
        }
        if (attached == null) {
            AttachCapabilitiesEvent.BlockEntities event = new AttachCapabilitiesEvent.BlockEntities(blockEntity);
            AttachCapabilitiesEvent.BlockEntities.BUS.post(event);
            attached = new Attached(List.copyOf(event.getCapabilities().values()), List.copyOf(event.getListeners()));
            synchronized (ATTACHED) {
                Attached raced = ATTACHED.putIfAbsent(blockEntity, attached);
                attached = raced == null ? attached : raced;
            }
        }
        for (ICapabilityProvider provider : attached.providers()) {
            LazyOptional<T> answer = provider.getCapability(cap, side);
            if (answer.isPresent()) {
                return answer;
            }
        }
        return LazyOptional.empty();
    }

    /** Runs the invalidation listeners of every gathered block entity that has since been removed. */
    private static void invalidateRemoved() {
        List<Runnable> due = new ArrayList<>();
        for (Iterator<Map.Entry<BlockEntity, Attached>> it = ATTACHED.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<BlockEntity, Attached> entry = it.next();
            if (entry.getKey().isRemoved()) {
                due.addAll(entry.getValue().listeners());
                it.remove();
            }
        }
        due.forEach(Runnable::run);
    }
}
