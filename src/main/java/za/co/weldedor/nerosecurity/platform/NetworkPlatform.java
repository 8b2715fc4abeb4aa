package za.co.weldedor.nerosecurity.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Platform-provided packet transport: shared code sends its payloads through this interface and
 * each loader implements the actual dispatch.
 */
public interface NetworkPlatform {
    /** Send {@code payload} to a single player. */
    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

    /** Send {@code payload} from the client to the server. */
    void sendToServer(CustomPacketPayload payload);
}
