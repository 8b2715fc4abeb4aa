/*
 * Fabric server-side entry point. It runs common init, network and capability registration, and
 * registers the command tree. It then forwards Fabric server lifecycle, tick and connection events
 * to ServerHooks. A BEFORE break hook vetoes breaking a security hub or force-field block when
 * that block's mayBreak check refuses the player.
 */
package za.co.weldedor.nerosecurity.fabric;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.block.SecurityHubBlock;
import za.co.weldedor.nerosecurity.block.field.ForceFieldBlock;
import za.co.weldedor.nerosecurity.command.SecurityCommands;
import za.co.weldedor.nerosecurity.server.ServerHooks;

public final class NeroSecurityFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        NeroSecurityCommon.LOGGER.info("[NeroSecurity] Fabric bootstrap");
        // Common init runs before the network and capability registration that follow it.
        NeroSecurityCommon.init();
        FabricSecurityNetwork.registerCommon();
        FabricCapabilities.register();
        // Brigadier registration of the SecurityCommands tree.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                SecurityCommands.register(dispatcher));
        // Refuse breaking a hub the player may not break.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) ->
                {
                    // Both vetoes apply only on a ServerLevel with a ServerPlayer. Any other level
                    // or player falls through to the final true.
                    if (state.getBlock() instanceof SecurityHubBlock
                            && level instanceof ServerLevel serverLevel
                            && player instanceof ServerPlayer serverPlayer
                            && !SecurityHubBlock.mayBreak(serverLevel, pos, serverPlayer)) {
                        SecurityHubBlock.refuseBreak(serverPlayer);
                        // Returning false from BEFORE cancels the break. refuseBreak is called
                        // only on this refused path.
                        return false;
                    }
                    // Same for a force field block.
                    if (state.getBlock() instanceof ForceFieldBlock
                            && level instanceof ServerLevel serverLevel
                            && player instanceof ServerPlayer serverPlayer
                            && !ForceFieldBlock.mayBreak(serverLevel, pos, serverPlayer)) {
                        ForceFieldBlock.refuseBreak(serverPlayer);
                        return false;
                    }
                    // Any other block, or a break the checks permit, goes ahead.
                    return true;
                });
        ServerLifecycleEvents.SERVER_STARTED.register(it -> ServerHooks.fireStarted(it));
        ServerLifecycleEvents.SERVER_STOPPING.register(it -> ServerHooks.fireStopping(it));
        ServerTickEvents.END_SERVER_TICK.register(it -> ServerHooks.fireTick(it));
        // Join and disconnect pass handler.player, so ServerHooks receives the ServerPlayer rather
        // than the connection objects.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                ServerHooks.firePlayerJoin(handler.player));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                ServerHooks.firePlayerLeave(handler.player));
    }
}
