package za.co.weldedor.nerosecurity.block.field;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.menu.field.FieldPayloads;
import za.co.weldedor.nerosecurity.platform.Services;

/**
 * Sends targeted {@code FieldPassabilityUpdate} packets to nearby players only when their
 * passability or entity id changes, and prunes the per-emitter record of players that left.
 */
public final class FieldSync {
    /** Extra blocks beyond the emitter's range within which players are tracked. */
    public static final int RADIUS_MARGIN = 16;

    /**
     * One player's last-sent state. The {@code entityId} is tracked so a new entity id for the
     * same player triggers a fresh update.
     */
    record Sent(boolean passable, int entityId) {}

    private FieldSync() {
    }

    /** Sends targeted updates to players whose passability changed; prunes out-of-range entries. */
    public static void pass(ServerLevel level, ForceFieldEmitterBlockEntity emitter) {
        // The emitter's own map, updated in place across calls.
        Map<UUID, Sent> lastSent = emitter.lastSent();
        BlockPos origin = emitter.getBlockPos();
        DevicePos at = emitter.devicePos(level);
        // "Near" is a per-axis box around the emitter, not a sphere.
        int radius = emitter.range() + RADIUS_MARGIN;
        // An emitter that holds no blocks reports every player as not passable.
        boolean holding = emitter.holdsBlocks();
        Set<UUID> near = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            // Spectators are never near, so a player who turns spectator is dropped and any open
            // passage is closed.
            if (player.isSpectator()) continue;
            BlockPos p = player.blockPosition();
            if (Math.abs(p.getX() - origin.getX()) > radius
                    || Math.abs(p.getY() - origin.getY()) > radius
                    || Math.abs(p.getZ() - origin.getZ()) > radius) continue;
            UUID id = player.getUUID();
            near.add(id);
            boolean passable = holding && emitter.isPassableFor(level, id);
            Sent previous = lastSent.get(id);
            if (previous == null || previous.passable() != passable || previous.entityId() != player.getId()) {
                lastSent.put(id, new Sent(passable, player.getId()));
                // A first entry that is not passable is not sent: no update means not passable.
                if (previous != null || passable) {
                    Services.NETWORK.sendToPlayer(player, new FieldPayloads.FieldPassabilityUpdate(at, passable));
                }
            }
        }
        // Drop players no longer near; those last told "passable" get an explicit close.
        Iterator<Map.Entry<UUID, Sent>> it = lastSent.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Sent> entry = it.next();
            if (near.contains(entry.getKey())) continue;
            boolean wasPassable = entry.getValue().passable();
            // The entry is removed whether or not the close can be delivered.
            it.remove();
            if (wasPassable) {
                // Looked up server-wide because the player may now be in another level; an offline
                // player gets nothing.
                ServerPlayer gone = level.getServer().getPlayerList().getPlayer(entry.getKey());
                if (gone != null) Services.NETWORK.sendToPlayer(gone, new FieldPayloads.FieldPassabilityUpdate(at, false));
            }
        }

        // Prune cooled-off breach cooldown entries so they cannot accumulate.
        emitter.breachCooldowns().prune(level.getGameTime(), NeroSecurityConfig.fieldBreachEventCooldownTicks());
    }
}
