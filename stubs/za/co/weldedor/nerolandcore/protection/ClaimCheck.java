// Stand-in for NeroLandCore's ClaimCheck: one mod's say on whether a block is protected.
package za.co.weldedor.nerolandcore.protection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Registered with {@link ClaimChecks}. */
public interface ClaimCheck {

    /** Whether this check protects the block at {@code pos}. */
    boolean isProtected(ServerLevel level, BlockPos pos);

    /** Whether this check lets {@code player} interact with the block at {@code pos}. */
    boolean mayInteract(ServerPlayer player, ServerLevel level, BlockPos pos);
}
