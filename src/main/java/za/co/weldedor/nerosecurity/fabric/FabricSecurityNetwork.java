/*
 * Registers the shared SecurityNetwork table with Fabric: every payload type in its direction,
 * server receivers for client-to-server types and, in a separate pass, client receivers for
 * server-to-client types. Both passes read declarations() as it is at call time.
 * SecurityNetwork.registerCommon must fill the table first, or nothing is registered.
 */
package za.co.weldedor.nerosecurity.fabric;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import za.co.weldedor.nerosecurity.network.SecurityNetwork;

/** Replays the {@link SecurityNetwork} table on Fabric's networking. */
final class FabricSecurityNetwork {
    private FabricSecurityNetwork() {
    }

    /** Registers every payload type, and a server receiver per client-to-server type. */
    static void registerCommon() {
        for (SecurityNetwork.Declaration<?> declaration : SecurityNetwork.declarations()) {
            registerCommon(declaration);
        }
    }

    /**
     * The generic helper binds one T, so the type, codec and handler of a wildcard Declaration
     * line up for Fabric's typed registration calls.
     */
    private static <T extends CustomPacketPayload> void registerCommon(SecurityNetwork.Declaration<T> declaration) {
        // Each declaration goes to exactly one direction. A clientbound one gets no server
        // receiver here; registerClient adds its receiver.
        if (declaration.toClient()) {
            PayloadTypeRegistry.playS2C().register(declaration.type(), declaration.codec());
            return;
        }
        PayloadTypeRegistry.playC2S().register(declaration.type(), declaration.codec());
        // Fabric runs global receivers on the server thread.
        ServerPlayNetworking.registerGlobalReceiver(declaration.type(),
                (payload, context) -> declaration.serverHandler().accept(payload, context.player()));
    }

    /** Registers a client receiver per server-to-client type. */
    static void registerClient() {
        for (SecurityNetwork.Declaration<?> declaration : SecurityNetwork.declarations()) {
            registerClient(declaration);
        }
    }

    private static <T extends CustomPacketPayload> void registerClient(SecurityNetwork.Declaration<T> declaration) {
        if (declaration.toClient()) {
            ClientPlayNetworking.registerGlobalReceiver(declaration.type(),
                    (payload, context) -> declaration.clientHandler().accept(payload));
        }
    }
}
