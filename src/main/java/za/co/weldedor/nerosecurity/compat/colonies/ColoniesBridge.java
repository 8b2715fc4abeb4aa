/*
 * Contract for a colony integration: whether a colony exists, a player's role in it, and which
 * colony, if any, covers a position.
 */
package za.co.weldedor.nerosecurity.compat.colonies;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

public interface ColoniesBridge {

    boolean exists(@Nullable MinecraftServer server, UUID colony);

    Role roleOf(@Nullable MinecraftServer server, UUID colony, UUID player);

    @Nullable
    UUID colonyAt(ServerLevel level, BlockPos pos);

    enum Role {
        STRANGER,
        ENEMY,
        ALLY,

        CHIEF,

        OWNER;

        /**
         * ENEMY counts as outside the colony, just like STRANGER.
         */
        public boolean member() {
            return this == ALLY || this == CHIEF || this == OWNER;
        }
    }
}
