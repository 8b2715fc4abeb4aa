// Stand-in for NeroColonies' ColonyState: a server's colonies, outposts and member roles, kept in memory.
package za.co.weldedor.nerocolonies.colony;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class ColonyState {

    private static final Map<MinecraftServer, ColonyState> BY_SERVER = new WeakHashMap<>();

    /** In the order added; the first colony covering a position wins. */
    private final Map<UUID, Colony> colonies = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    private final List<Outpost> outposts = new CopyOnWriteArrayList<>();
    final Map<UUID, Map<UUID, ColonyPermissions.Role>> roles = new ConcurrentHashMap<>();

    private ColonyState() {
    }

    public static ColonyState get(MinecraftServer server) {
        synchronized (BY_SERVER) {
            return BY_SERVER.computeIfAbsent(server, s -> new ColonyState());
        }
    }

    @Nullable
    public Colony colony(UUID colonyId) {
        return colonyId == null ? null : colonies.get(colonyId);
    }

    /** The outpost covering the position, or null. */
    @Nullable
    public Outpost outpostAt(ResourceKey<Level> dimension, BlockPos pos) {
        for (Outpost outpost : outposts) {
            if (outpost.covers(dimension, pos)) {
                return outpost;
            }
        }
        return null;
    }

    /** For the host and tests: adds (or replaces) a colony. */
    public void addColony(Colony colony) {
        colonies.put(colony.colonyId(), colony);
    }

    /** For the host and tests: adds an outpost of an existing colony. */
    public void addOutpost(Outpost outpost) {
        if (!colonies.containsKey(outpost.parentColonyId())) {
            throw new IllegalArgumentException("no colony " + outpost.parentColonyId());
        }
        outposts.add(outpost);
    }

    /** For the host and tests: removes a colony with its outposts and roles. */
    public void removeColony(UUID colonyId) {
        colonies.remove(colonyId);
        outposts.removeIf(o -> o.parentColonyId().equals(colonyId));
        roles.remove(colonyId);
    }

    /** For the host and tests: gives a player a role in a colony (STRANGER removes it). */
    public void setRole(UUID colonyId, UUID player, ColonyPermissions.Role role) {
        Map<UUID, ColonyPermissions.Role> members = roles.computeIfAbsent(colonyId, c -> new ConcurrentHashMap<>());
        if (role == null || role == ColonyPermissions.Role.STRANGER) {
            members.remove(player);
        } else {
            members.put(player, role);
        }
    }

    @Nullable
    Colony colonyAt(ResourceKey<Level> dimension, BlockPos pos) {
        synchronized (colonies) {
            for (Colony colony : colonies.values()) {
                if (colony.covers(dimension, pos)) {
                    return colony;
                }
            }
        }
        return null;
    }

    static boolean covers(ResourceKey<Level> dimension, BlockPos centre, int radius, ResourceKey<Level> dim,
            BlockPos pos) {
        return dimension.equals(dim)
                && Math.abs(pos.getX() - centre.getX()) <= radius
                && Math.abs(pos.getZ() - centre.getZ()) <= radius;
    }
}
