/*
 * ColoniesBridge backed by the NeroColonies API. Each method answers null input or a thrown error
 * with a neutral result (false, STRANGER or null) instead of propagating it. Role lookup finds the
 * colony through ColonyState; position lookup asks the colony API first and falls back to
 * outposts.
 */
package za.co.weldedor.nerosecurity.compat.colonies;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerocolonies.colony.Colony;
import za.co.weldedor.nerocolonies.colony.ColonyApi;
import za.co.weldedor.nerocolonies.colony.ColonyPermissions;
import za.co.weldedor.nerocolonies.colony.ColonyState;
import za.co.weldedor.nerocolonies.colony.Outpost;

public final class NeroColoniesBridge implements ColoniesBridge {

    @Override
    public boolean exists(@Nullable MinecraftServer server, UUID colony) {
        if (server == null || colony == null) {
            return false;
        }
        try {
            return ColonyApi.exists(server, colony);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    @Override
    public ColoniesBridge.Role roleOf(@Nullable MinecraftServer server, UUID colony, UUID player) {
        if (server == null || colony == null || player == null) {
            return ColoniesBridge.Role.STRANGER;
        }
        try {
            Colony found = ColonyState.get(server).colony(colony);
            if (found == null) {
                return ColoniesBridge.Role.STRANGER;
            }
            ColonyPermissions.Role role = ColonyPermissions.roleOf(server, found, player);
            // Role names are shared between both enums.
            return role == null ? ColoniesBridge.Role.STRANGER : ColoniesBridge.Role.valueOf(role.name());
        } catch (RuntimeException | LinkageError e) {
            return ColoniesBridge.Role.STRANGER;
        }
    }

    @Override
    @Nullable
    public UUID colonyAt(ServerLevel level, BlockPos pos) {
        // A level without a server cannot reach ColonyState, which the outpost fallback needs.
        if (level == null || pos == null || level.getServer() == null) {
            return null;
        }
        try {
            // A colony found directly at the position is returned before any outpost is checked.
            Colony colony = ColonyApi.colonyAt(level, pos);
            if (colony != null) {
                return colony.colonyId();
            }
            // Outposts count as part of their parent colony.
            Outpost outpost = ColonyState.get(level.getServer()).outpostAt(level.dimension(), pos);
            return outpost == null ? null : outpost.parentColonyId();
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }
}
