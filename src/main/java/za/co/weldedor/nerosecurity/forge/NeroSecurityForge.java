package za.co.weldedor.nerosecurity.forge;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.SimpleChannel;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.network.SecurityNetwork;

/** Forge's start of the mod: common init, the payload channel, server events and capabilities, then the client. */
@Mod(NeroSecurityCommon.MOD_ID)
public final class NeroSecurityForge {
    /** Carries every payload of the {@link SecurityNetwork} table. */
    static final SimpleChannel CHANNEL = ChannelBuilder
            .named(Identifier.fromNamespaceAndPath(NeroSecurityCommon.MOD_ID, "main"))
            .networkProtocolVersion(1)
            .simpleChannel();

    public NeroSecurityForge(FMLJavaModLoadingContext context) {
        NeroSecurityCommon.LOGGER.info("[NeroSecurity] Forge bootstrap");
        NeroSecurityCommon.init();
        SecurityNetwork.declarations().forEach(NeroSecurityForge::addToChannel);
        ForgeSecurityEvents.register();
        ForgeCapabilities.register();
        // The client setup names screens and renderers: never load it on a dedicated server.
        if (FMLLoader.getDist().isClient()) {
            ForgeClientSetup.init(context.getModBusGroup());
        }
    }

    /** Handlers run on the network thread, so each hands its work to the receiving side's main thread. */
    private static <T extends CustomPacketPayload> void addToChannel(SecurityNetwork.Declaration<T> declaration) {
        if (declaration.toClient()) {
            CHANNEL.add(NetworkDirection.PLAY_TO_CLIENT, declaration.type(), declaration.codec(),
                    (payload, context) -> context.enqueueWork(() -> declaration.clientHandler().accept(payload)));
        } else {
            CHANNEL.add(NetworkDirection.PLAY_TO_SERVER, declaration.type(), declaration.codec(), (payload, context) -> {
                ServerPlayer sender = context.getSender();
                context.enqueueWork(() -> declaration.serverHandler().accept(payload, sender));
            });
        }
    }
}
