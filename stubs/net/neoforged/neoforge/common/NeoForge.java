// Stand-in for NeoForge's NeoForge class: the game event bus, and the game's hooks that post onto it.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.minecraft.server.level.ServerPlayerGameMode;

/**
 * {@link #EVENT_BUS} carries the game's events (server lifecycle, ticks, players, commands, block
 * breaks). Once NeoForge is in use, the server's block breaking ({@link ServerPlayerGameMode#BEFORE_BREAK})
 * posts a {@link BreakBlockEvent} before every player break; a cancelled event refuses the break.
 */
public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    static {
        ServerPlayerGameMode.BEFORE_BREAK.add((level, player, pos, state, blockEntity) ->
                !EVENT_BUS.post(new BreakBlockEvent(level, pos, state, player)).isCanceled());
    }

    private NeoForge() {
    }
}
