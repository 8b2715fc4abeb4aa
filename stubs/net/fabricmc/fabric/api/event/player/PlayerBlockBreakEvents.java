// Stand-in for Fabric API's PlayerBlockBreakEvents: a veto asked before a player breaks a block.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * BEFORE is asked by the server's block breaking ({@link ServerPlayerGameMode#BEFORE_BREAK}) before a
 * player's break goes ahead; it is hooked in when this class is first used. Listeners
 * run in order; the first that returns false cancels the break and the rest are not asked.
 */
public final class PlayerBlockBreakEvents {
    public static final Event<Before> BEFORE = new Event<>(listeners -> (level, player, pos, state, blockEntity) -> {
        for (Before listener : listeners) {
            if (!listener.beforeBlockBreak(level, player, pos, state, blockEntity)) {
                return false;
            }
        }
        return true;
    });

    static {
        // The server's block breaking asks BEFORE once Fabric's event is in use.
        ServerPlayerGameMode.BEFORE_BREAK.add((level, player, pos, state, blockEntity) ->
                BEFORE.invoker().beforeBlockBreak(level, player, pos, state, blockEntity));
    }

    private PlayerBlockBreakEvents() {
    }

    @FunctionalInterface
    public interface Before {
        /** False cancels the break. */
        boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state,
                @Nullable BlockEntity blockEntity);
    }
}
