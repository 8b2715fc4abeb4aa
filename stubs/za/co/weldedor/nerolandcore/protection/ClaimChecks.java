// Stand-in for NeroLandCore's ClaimChecks: asks every registered claim check at once.
package za.co.weldedor.nerolandcore.protection;

import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A block is protected when any check protects it; a player may interact when every check allows it. */
public final class ClaimChecks {
    private static final CopyOnWriteArrayList<ClaimCheck> CHECKS = new CopyOnWriteArrayList<>();

    private ClaimChecks() {
    }

    /** Adds {@code check}; registering the same check again has no effect. */
    public static void register(ClaimCheck check) {
        CHECKS.addIfAbsent(check);
    }

    public static boolean isProtected(ServerLevel level, BlockPos pos) {
        for (ClaimCheck check : CHECKS) {
            if (check.isProtected(level, pos)) {
                return true;
            }
        }
        return false;
    }

    public static boolean mayInteract(ServerPlayer player, ServerLevel level, BlockPos pos) {
        for (ClaimCheck check : CHECKS) {
            if (!check.mayInteract(player, level, pos)) {
                return false;
            }
        }
        return true;
    }
}
