/*
 * Fabric client entry point. It registers client networking and binds each device menu type to its
 * screen constructor. It registers block-entity renderers and client commands, and hooks the
 * client tick, the end of each world frame and disconnect. Renderer groups from
 * DoorChestHubRenderers and SensorFieldRenderers pass through a Sink adapter into Fabric's
 * BlockEntityRendererRegistry. Disconnect clears SecurityNetwork's client caches.
 */
package za.co.weldedor.nerosecurity.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.client.BerCommand;
import za.co.weldedor.nerosecurity.client.BerStats;
import za.co.weldedor.nerosecurity.client.GalleryCaptureHarness;
import za.co.weldedor.nerosecurity.client.feedback.ClientDeviceFeedback;
import za.co.weldedor.nerosecurity.client.render.ClientBlockEntityRenderers;
import za.co.weldedor.nerosecurity.client.render.DoorChestHubRenderers;
import za.co.weldedor.nerosecurity.client.render.SensorFieldRenderers;
import za.co.weldedor.nerosecurity.client.screen.KeycardProgrammerScreen;
import za.co.weldedor.nerosecurity.client.screen.SecurityHubScreen;
import za.co.weldedor.nerosecurity.client.screen.alarm.AlarmScreen;
import za.co.weldedor.nerosecurity.client.screen.chest.SecureChestSettingsScreen;
import za.co.weldedor.nerosecurity.client.screen.door.SecurityDoorScreen;
import za.co.weldedor.nerosecurity.client.screen.field.FieldSettingsScreen;
import za.co.weldedor.nerosecurity.client.screen.monitor.MonitorScreen;
import za.co.weldedor.nerosecurity.client.screen.sensor.SensorSettingsScreen;
import za.co.weldedor.nerosecurity.network.SecurityNetwork;
import za.co.weldedor.nerosecurity.registry.AlarmRegistrations;
import za.co.weldedor.nerosecurity.registry.ChestRegistrations;
import za.co.weldedor.nerosecurity.registry.DoorRegistrations;
import za.co.weldedor.nerosecurity.registry.FieldRegistrations;
import za.co.weldedor.nerosecurity.registry.LaserRegistrations;
import za.co.weldedor.nerosecurity.registry.MonitorRegistrations;
import za.co.weldedor.nerosecurity.registry.NeroSecurityMenus;
import za.co.weldedor.nerosecurity.registry.ProgrammerRegistrations;

public final class NeroSecurityFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        NeroSecurityCommon.LOGGER.info("[NeroSecurity] Fabric client bootstrap");
        // Client-side network registration runs before any screen or renderer binding.
        FabricSecurityNetwork.registerClient();
        // Each MenuScreens.register pairs a menu type with the constructor of the screen shown
        // when that menu opens on the client. This initializer binds eight menu types in all.
        MenuScreens.register(NeroSecurityMenus.SECURITY_HUB.get(), SecurityHubScreen::new);
        MenuScreens.register(ProgrammerRegistrations.MENU.get(), KeycardProgrammerScreen::new);
        MenuScreens.register(DoorRegistrations.SECURITY_DOOR_MENU.get(), SecurityDoorScreen::new);
        MenuScreens.register(ChestRegistrations.SECURE_CHEST_SETTINGS_MENU.get(),
                SecureChestSettingsScreen::new);
        // Sensor settings screen.
        MenuScreens.register(LaserRegistrations.SENSOR_MENU.get(), SensorSettingsScreen::new);
        // Alarm settings screen.
        MenuScreens.register(AlarmRegistrations.ALARM_MENU.get(), AlarmScreen::new);
        // Monitor screen.
        MenuScreens.register(MonitorRegistrations.MENU.get(), MonitorScreen::new);
        // Force-field settings screen.
        MenuScreens.register(FieldRegistrations.FIELD_MENU.get(), FieldSettingsScreen::new);
        // Device block-entity renderers, registered through Fabric's renderer registry.
        ClientBlockEntityRenderers.registerAll(new ClientBlockEntityRenderers.Sink() {
            // Adapts the Sink of ClientBlockEntityRenderers to Fabric. Each type and provider pair
            // handed over by the two group registrars is forwarded unchanged to
            // BlockEntityRendererRegistry.
            @Override
            public <T extends BlockEntity, S extends BlockEntityRenderState> void register(
                    BlockEntityType<? extends T> type,
                    BlockEntityRendererProvider<T, S> provider) {
                BlockEntityRendererRegistry.register(type, provider);
            }
        }, DoorChestHubRenderers::register, SensorFieldRenderers::register);
        // Device feedback is initialised once here, after the screens and renderers are bound.
        ClientDeviceFeedback.init();
        // Two separate callbacks add two command sets to the same client dispatcher. Both run each
        // time the client command callback fires.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                BerCommand.register(dispatcher));
        // Client commands and tick hook of the component gallery capture harness.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                GalleryCaptureHarness.registerClientCommands(dispatcher));
        // The harness tick is called at the end of every client tick, whether or not any harness
        // command has been used.
        ClientTickEvents.END_CLIENT_TICK.register(it -> GalleryCaptureHarness.tick());
        // Closes the BER stats frame at the end of every rendered frame.
        WorldRenderEvents.END.register(context -> BerStats.endFrame());
        // Drop replicated caches on disconnect so single-player re-entry
        // can't present a stale installation from the previous world.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> SecurityNetwork.clearClientCaches());
    }
}
