package za.co.weldedor.nerosecurity.lockdown;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.block.chest.SecureChestBlockEntity;
import za.co.weldedor.nerosecurity.block.door.SecurityDoorBlockEntity;
import za.co.weldedor.nerosecurity.block.entity.SecurityHubBlockEntity;
import za.co.weldedor.nerosecurity.block.monitor.SecurityMonitorBlockEntity;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.sound.SecuritySounds;

/**
 * The server half of the lockdown visual: on every lockdown state
 * transition, refresh the hub and every loaded monitor, door and chest of
 * the installation so clients see the new state.
 *
 * <h2>Sound</h2>
 *
 * <p>Entering a lockdown plays {@link SecuritySounds#LOCKDOWN_ON}, clearing
 * it plays {@code LOCKDOWN_OFF}, both at the hub position.
 */
public final class VisualLockdownHook implements LockdownHooks.LockdownHook {

    @Override
    public void onLockdown(MinecraftServer server, Installation installation, boolean active) {
        // Per the LockdownHook contract the server may be null; without it no level can be
        // reached.
        if (server == null || installation == null) {
            return;
        }
        // The hub: refresh its visual and sound the transition.
        DevicePos hubAt = installation.hubPos();
        if (hubAt != null) {
            ServerLevel level = loaded(server, hubAt);
            // The hub is refreshed and the sound played only when the hub's position is loaded and
            // holds a hub entity that is not removed. Otherwise neither happens.
            if (level != null
                    && level.getBlockEntity(hubAt.pos()) instanceof SecurityHubBlockEntity hub
                    && !hub.isRemoved()) {
                hub.refreshVisual(level);
                (active ? SecuritySounds.LOCKDOWN_ON : SecuritySounds.LOCKDOWN_OFF)
                        .play(level, hubAt.pos());
            }
        }
        // Every enrolled device: refresh its visual.
        for (Map.Entry<DevicePos, Identifier> device : installation.devices().entrySet()) {
            DevicePos at = device.getKey();
            // Devices in unloaded or unknown levels are skipped; nothing is loaded to refresh
            // them.
            ServerLevel level = loaded(server, at);
            if (level == null) {
                continue;
            }
            BlockEntity be = level.getBlockEntity(at.pos());
            // Any other block entity, or none, at an enrolled position is ignored.
            if (be instanceof SecurityMonitorBlockEntity monitor) {
                monitor.refreshVisual(level);
            } else if (be instanceof SecurityDoorBlockEntity door) {
                door.refreshVisual(level);
            } else if (be instanceof SecureChestBlockEntity chest) {
                chest.refreshVisual(level);
            }
        }
    }

    /** The device's level when it exists and the position is loaded, else {@code null}. */
    @Nullable
    private static ServerLevel loaded(MinecraftServer server, @Nullable DevicePos at) {
        if (at == null) {
            return null;
        }
        // The device's dimension id becomes a level key; an unknown dimension yields no level.
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, at.dimension()));
        // The loaded check comes before any getBlockEntity call by the callers, so only loaded
        // positions are read.
        return level != null && level.isLoaded(at.pos()) ? level : null;
    }
}
