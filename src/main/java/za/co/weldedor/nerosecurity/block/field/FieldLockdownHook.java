package za.co.weldedor.nerosecurity.block.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.lockdown.LockdownHooks;
import za.co.weldedor.nerosecurity.registry.FieldRegistrations;

/**
 * Lockdown coupling: forwards a lockdown change to every loaded force-field emitter registered in
 * the installation, each in its own dimension. The emitter decides how to react.
 */
public final class FieldLockdownHook implements LockdownHooks.LockdownHook {
    @Override
    public void onLockdown(MinecraftServer server, Installation installation, boolean active) {
        // A null server or installation makes this a no-op.
        if (server == null || installation == null) return;
        // Snapshot the emitters first so the dispatch below does not iterate the live device map.
        Identifier emitterId = FieldRegistrations.EMITTER_ID;
        List<DevicePos> emitters = new ArrayList<>();
        // Only devices registered under the emitter id are collected.
        for (Map.Entry<DevicePos, Identifier> device : installation.devices().entrySet()) {
            if (emitterId.equals(device.getValue())) emitters.add(device.getKey());
        }
        for (DevicePos at : emitters) {
            // Each emitter is resolved in its own dimension; a dimension the server does not have
            // yields null and is skipped.
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, at.dimension()));
            // Loaded is checked before the block-entity lookup; an unloaded emitter gets no call
            // for this change.
            if (level == null || !level.isLoaded(at.pos())) continue; // unloaded emitters are skipped
            // Skip a block entity that has already been removed.
            if (level.getBlockEntity(at.pos()) instanceof ForceFieldEmitterBlockEntity emitter && !emitter.isRemoved()) {
                emitter.onLockdownChanged(level, active);
            }
        }
    }
}
