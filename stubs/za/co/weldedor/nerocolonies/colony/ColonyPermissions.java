// Stand-in for NeroColonies' ColonyPermissions: a player's role in a colony.
package za.co.weldedor.nerocolonies.colony;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class ColonyPermissions {

    public enum Role {
        STRANGER,
        ENEMY,
        ALLY,
        CHIEF,
        OWNER
    }

    private ColonyPermissions() {
    }

    /** The player's role in the colony; STRANGER when none was given. */
    public static Role roleOf(MinecraftServer server, Colony colony, UUID player) {
        Map<UUID, Role> members = ColonyState.get(server).roles.get(colony.colonyId());
        Role role = members == null || player == null ? null : members.get(player);
        return role == null ? Role.STRANGER : role;
    }
}
