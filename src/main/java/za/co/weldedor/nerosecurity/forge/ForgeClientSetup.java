/*
 * Hooks client-only features onto Forge's event buses. init takes the mod bus group and uses it
 * only for client setup, where each mod menu type is bound to the constructor of its screen. The
 * remaining listeners go on the global event buses. They register block-entity renderers and
 * client commands, drive the gallery harness once per client tick, end the BER stats frame after
 * each render tick, and clear the network caches on logout.
 */
package za.co.weldedor.nerosecurity.forge;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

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

public final class ForgeClientSetup {
    private ForgeClientSetup() {
    }

    public static void init(BusGroup modBusGroup) {
        // enqueueWork runs the screen bindings on the main thread after the parallel setup phase
        // rather than on a setup worker. By client setup the menu registry objects are populated,
        // so their get() calls succeed.
        FMLClientSetupEvent.getBus(modBusGroup).addListener(event -> event.enqueueWork(() -> {
            // Each binding maps a menu type to a factory that builds its screen from the menu, the
            // player inventory and the title.
            MenuScreens.register(NeroSecurityMenus.SECURITY_HUB.get(),
                    (menu, inventory, title) -> new SecurityHubScreen(menu, inventory, title));
            MenuScreens.register(ProgrammerRegistrations.MENU.get(),
                    (menu, inventory, title) -> new KeycardProgrammerScreen(menu, inventory, title));
            MenuScreens.register(DoorRegistrations.SECURITY_DOOR_MENU.get(),
                    (menu, inventory, title) -> new SecurityDoorScreen(menu, inventory, title));
            MenuScreens.register(ChestRegistrations.SECURE_CHEST_SETTINGS_MENU.get(),
                    (menu, inventory, title) -> new SecureChestSettingsScreen(menu, inventory, title));
            MenuScreens.register(LaserRegistrations.SENSOR_MENU.get(),
                    (menu, inventory, title) -> new SensorSettingsScreen(menu, inventory, title));
            MenuScreens.register(AlarmRegistrations.ALARM_MENU.get(),
                    (menu, inventory, title) -> new AlarmScreen(menu, inventory, title));
            MenuScreens.register(MonitorRegistrations.MENU.get(),
                    (menu, inventory, title) -> new MonitorScreen(menu, inventory, title));
            MenuScreens.register(FieldRegistrations.FIELD_MENU.get(),
                    (menu, inventory, title) -> new FieldSettingsScreen(menu, inventory, title));
        }));

        // Renderer registration happens on Forge's own RegisterRenderers event rather than during
        // client setup.
        EntityRenderersEvent.RegisterRenderers.BUS.addListener(ForgeClientSetup::onRegisterRenderers);
        ClientDeviceFeedback.init();
        // Two separate listeners on the same event each add their commands to the dispatcher that
        // event provides.
        RegisterClientCommandsEvent.BUS.addListener(event -> BerCommand.register(event.getDispatcher()));
        RegisterClientCommandsEvent.BUS.addListener(event -> GalleryCaptureHarness.registerClientCommands(event.getDispatcher()));
        // The gallery harness advances once at the end of each client tick.
        TickEvent.ClientTickEvent.Post.BUS.addListener(event -> GalleryCaptureHarness.tick());
        // Closes the BER stats frame at the end of every rendered frame.
        TickEvent.RenderTickEvent.Post.BUS.addListener(event -> BerStats.endFrame());
        // Clearing the caches on logout keeps client-side network data from one connection out of
        // the next.
        ClientPlayerNetworkEvent.LoggingOut.BUS.addListener(event -> SecurityNetwork.clearClientCaches());
    }

    /**
     * ClientBlockEntityRenderers.registerAll receives a sink plus two registration functions and
     * sends every renderer through the sink. An anonymous class is used because Sink.register is
     * generic, and a lambda cannot implement a generic method.
     */
    private static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        ClientBlockEntityRenderers.registerAll(
                new ClientBlockEntityRenderers.Sink() {
                    @Override
                    public <T extends BlockEntity, S extends BlockEntityRenderState> void register(
                            BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
                        // Forwards each renderer type and provider pair to Forge's registration
                        // event.
                        event.registerBlockEntityRenderer(type, provider);
                    }
                },
                DoorChestHubRenderers::register,
                SensorFieldRenderers::register);
    }
}
