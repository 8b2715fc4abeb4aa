/*
 * Client-only setup. init subscribes two mod-bus listeners: when their events fire, one binds each
 * menu type to its screen constructor and the other forwards block-entity renderers to the loader.
 * init also starts ClientDeviceFeedback at once and adds game-bus handlers for client commands,
 * the per-tick capture driver, end-of-frame stats and clearing caches on logout. It must run once
 * during client startup, before the mod-bus registration events fire, or those listeners miss
 * them.
 */
package za.co.weldedor.nerosecurity.neoforge;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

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

/**
 * NeoForge client wiring: menu-screen registration, block-entity renderers
 * and the client-side event hooks.
 */
public final class NeoForgeClientSetup {
    private NeoForgeClientSetup() {}

    /**
     * Registration listeners go on modEventBus and runtime listeners on NeoForge.EVENT_BUS; a
     * listener put on the wrong bus never receives its event.
     */
    public static void init(IEventBus modEventBus) {
        modEventBus.addListener(NeoForgeClientSetup::onRegisterScreens);
        // BER providers - the cross-platform bridge registry, wired through to
        // the loader's own renderer registration event.
        modEventBus.addListener(NeoForgeClientSetup::onRegisterRenderers);
        // Runs immediately during init, unlike the listeners around it, which run only when their
        // events fire.
        ClientDeviceFeedback.init();
        // Client /ber command, registered on the NeoForge event bus.
        NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent e) ->
                BerCommand.register(e.getDispatcher()));
        // Gallery capture harness: client commands and per-tick driver.
        NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent e) ->
                GalleryCaptureHarness.registerClientCommands(e.getDispatcher()));
        // Using the Post phase means the harness sees the state left by this tick's own updates.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) ->
                GalleryCaptureHarness.tick());
        // Closes the BER stats frame at the end of every rendered frame.
        NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Post e) -> BerStats.endFrame());
        // Drop the client-side caches when leaving a world.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) ->
                SecurityNetwork.clearClientCaches());
    }

    /**
     * ClientBlockEntityRenderers keeps its renderer list apart from the loader; this method adapts
     * that list to NeoForge's renderer registration event.
     */
    private static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // registerAll gets the sink together with DoorChestHubRenderers::register and
        // SensorFieldRenderers::register. Every renderer it registers reaches the event through
        // the sink's single method.
        ClientBlockEntityRenderers.registerAll(new ClientBlockEntityRenderers.Sink() {
            @Override
            public <T extends BlockEntity, S extends BlockEntityRenderState>
            void register(BlockEntityType<? extends T> type,
                          BlockEntityRendererProvider<T, S> renderer) {
                // The generic signature matches the event's, so each type and provider pair passes
                // straight through without casts.
                event.registerBlockEntityRenderer(type, renderer);
            }
        }, DoorChestHubRenderers::register, SensorFieldRenderers::register);
    }

    /**
     * Each factory is called when the server opens that menu on this client, with the synced menu,
     * the player's inventory and the title.
     */
    private static void onRegisterScreens(RegisterMenuScreensEvent event) {
        event.register(NeroSecurityMenus.SECURITY_HUB.get(),
                (menu, inventory, title) -> new SecurityHubScreen(menu, inventory, title));
        event.register(ProgrammerRegistrations.MENU.get(),
                (menu, inventory, title) -> new KeycardProgrammerScreen(menu, inventory, title));
        event.register(DoorRegistrations.SECURITY_DOOR_MENU.get(),
                (menu, inventory, title) -> new SecurityDoorScreen(menu, inventory, title));
        event.register(ChestRegistrations.SECURE_CHEST_SETTINGS_MENU.get(),
                (menu, inventory, title) -> new SecureChestSettingsScreen(menu, inventory, title));
        event.register(LaserRegistrations.SENSOR_MENU.get(),
                (menu, inventory, title) -> new SensorSettingsScreen(menu, inventory, title));
        event.register(AlarmRegistrations.ALARM_MENU.get(),
                (menu, inventory, title) -> new AlarmScreen(menu, inventory, title));
        event.register(MonitorRegistrations.MENU.get(),
                (menu, inventory, title) -> new MonitorScreen(menu, inventory, title));
        event.register(FieldRegistrations.FIELD_MENU.get(),
                (menu, inventory, title) -> new FieldSettingsScreen(menu, inventory, title));
    }
}
