/*
 * Server rules attached to NeoForge's game bus. register adds a command-registration listener and
 * a break-block gate that can cancel breaking the Security Hub or a force-field panel. It also
 * adds listeners that forward server start, stop, post-tick, and player login and logout to
 * ServerHooks. Each call adds another copy of every listener, so it is meant to run once.
 */
package za.co.weldedor.nerosecurity.neoforge;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import za.co.weldedor.nerosecurity.block.SecurityHubBlock;
import za.co.weldedor.nerosecurity.block.field.ForceFieldBlock;
import za.co.weldedor.nerosecurity.command.SecurityCommands;
import za.co.weldedor.nerosecurity.server.ServerHooks;

/**
 * Security rules hooked onto the NeoForge lifecycle:
 * <ul>
 *   <li>command registration,</li>
 *   <li>break gate for the Security Hub and force-field panels,</li>
 *   <li>server start, stop, tick and player join/leave hooks.</li>
 * </ul>
 */
public final class NeoForgeSecurityEvents {
    private NeoForgeSecurityEvents() {}

    /**
     * Unlike the client and capability setup, this takes no bus argument, because all of these are
     * game-bus events.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
                SecurityCommands.register(event.getDispatcher()));

        // A break passes untouched unless the block is a hub or field panel, the level is a
        // ServerLevel and the breaker is a ServerPlayer, so client-side and non-player breaks are
        // never gated.
        NeoForge.EVENT_BUS.addListener((BreakBlockEvent event) -> {
            if (event.getState().getBlock() instanceof SecurityHubBlock
                    && event.getLevel() instanceof ServerLevel level
                    && event.getPlayer() instanceof ServerPlayer player
                    && !SecurityHubBlock.mayBreak(level, event.getPos(), player)) {
                // Cancelling keeps the block in the world; refuseBreak then tells the player.
                event.setCanceled(true);
                SecurityHubBlock.refuseBreak(player);
                // Returning here stops a refused hub break from also running the force-field
                // check.
                return;
            }
            // A force-field panel break is refused unless ForceFieldBlock allows it.
            if (event.getState().getBlock() instanceof ForceFieldBlock
                    && event.getLevel() instanceof ServerLevel level
                    && event.getPlayer() instanceof ServerPlayer player
                    && !ForceFieldBlock.mayBreak(level, event.getPos(), player)) {
                event.setCanceled(true);
                ForceFieldBlock.refuseBreak(player);
            }
        });

        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) ->
                ServerHooks.fireStarted(event.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) ->
                ServerHooks.fireStopping(event.getServer()));
        // The Post phase fires once per server tick, after that tick's world updates.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) ->
                ServerHooks.fireTick(event.getServer()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            // The instanceof check keeps non-server player entities away from ServerHooks.
            if (event.getEntity() instanceof ServerPlayer player) {
                ServerHooks.firePlayerJoin(player);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                ServerHooks.firePlayerLeave(player);
            }
        });
    }
}
