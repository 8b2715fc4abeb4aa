// Stand-in for NeroColonies' ColonyApi: colony lookups by id and by position.
package za.co.weldedor.nerocolonies.colony;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class ColonyApi {

    private ColonyApi() {
    }

    public static boolean exists(MinecraftServer server, UUID colonyId) {
        return ColonyState.get(server).colony(colonyId) != null;
    }

    /** The colony whose own area covers the position (outposts not counted), or null. */
    @Nullable
    public static Colony colonyAt(ServerLevel level, BlockPos pos) {
        return ColonyState.get(level.getServer()).colonyAt(level.dimension(), pos);
    }
}
