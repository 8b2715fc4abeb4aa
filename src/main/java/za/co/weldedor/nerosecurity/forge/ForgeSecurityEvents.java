/*
 * Registers the mod's server-side Forge listeners. It adds the security commands and vetoes
 * breaking a security hub or force field when the block's own mayBreak check refuses the player.
 * It also forwards server start, stop and post-tick events, and player login and logout, to
 * ServerHooks. Login and logout are forwarded only for ServerPlayer entities.
 */
package za.co.weldedor.nerosecurity.forge;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

import za.co.weldedor.nerosecurity.block.SecurityHubBlock;
import za.co.weldedor.nerosecurity.block.field.ForceFieldBlock;
import za.co.weldedor.nerosecurity.command.SecurityCommands;
import za.co.weldedor.nerosecurity.server.ServerHooks;

public final class ForgeSecurityEvents {
    private ForgeSecurityEvents() {
    }

    public static void register() {
        RegisterCommandsEvent.BUS.addListener(event -> SecurityCommands.register(event.getDispatcher()));
        // Deny breaking protected hubs and force fields for players the block refuses.
        BlockEvent.BreakEvent.BUS.addListener(event -> {
            // Only breaks in a ServerLevel by a ServerPlayer are checked. A break that fails
            // either test goes through unchanged.
            if (event.getState().getBlock() instanceof SecurityHubBlock) {
                if (event.getLevel() instanceof ServerLevel level
                        && event.getPlayer() instanceof ServerPlayer player
                        && !SecurityHubBlock.mayBreak(level, event.getPos(), player)) {
                    // The break is denied first and the player is told why. The return skips the
                    // force-field check, because this block is a hub.
                    event.setResult(Result.DENY);
                    SecurityHubBlock.refuseBreak(player);
                    return;
                }
            }
            if (event.getState().getBlock() instanceof ForceFieldBlock) {
                if (event.getLevel() instanceof ServerLevel level
                        && event.getPlayer() instanceof ServerPlayer player
                        && !ForceFieldBlock.mayBreak(level, event.getPos(), player)) {
                    event.setResult(Result.DENY);
                    ForceFieldBlock.refuseBreak(player);
                }
            }
        });
        ServerStartedEvent.BUS.addListener(event -> ServerHooks.fireStarted(event.getServer()));
        ServerStoppingEvent.BUS.addListener(event -> ServerHooks.fireStopping(event.getServer()));
        // ServerHooks.fireTick runs once per server tick, after the tick's work.
        TickEvent.ServerTickEvent.Post.BUS.addListener(event -> ServerHooks.fireTick(event.server()));
        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                ServerHooks.firePlayerJoin(player);
            }
        });
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                ServerHooks.firePlayerLeave(player);
            }
        });
    }
}
