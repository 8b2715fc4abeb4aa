package za.co.weldedor.nerosecurity.neoforge;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.network.SecurityNetwork;

/** The NeoForge start: FML constructs this with the mod's event bus and the physical side. */
@Mod(NeroSecurityCommon.MOD_ID)
public final class NeroSecurityNeoForge {
    public NeroSecurityNeoForge(IEventBus modEventBus, Dist dist) {
        NeroSecurityCommon.LOGGER.info("[NeroSecurity] NeoForge bootstrap");
        NeroSecurityCommon.init();
        NeoForgeSecurityEvents.register();
        NeoForgeCapabilities.register(modEventBus);
        modEventBus.addListener(NeroSecurityNeoForge::registerPayloads);
        // Screens and renderers exist only on the client; a dedicated server never loads them.
        if (dist.isClient()) {
            NeoForgeClientSetup.init(modEventBus);
        }
    }

    /** Replays the SecurityNetwork table; NeoForge runs both sides' handlers on their main thread. */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        SecurityNetwork.declarations().forEach(declaration -> register(registrar, declaration));
    }

    private static <T extends CustomPacketPayload> void register(PayloadRegistrar registrar,
            SecurityNetwork.Declaration<T> declaration) {
        if (declaration.toClient()) {
            registrar.playToClient(declaration.type(), declaration.codec(),
                    (payload, context) -> declaration.clientHandler().accept(payload));
        } else {
            registrar.playToServer(declaration.type(), declaration.codec(),
                    (payload, context) -> declaration.serverHandler().accept(payload, (ServerPlayer) context.player()));
        }
    }
}
