/*
 * Registers the device feedback payload as clientbound, routing received payloads to
 * ClientFeedbackHook.accept. It also sends denied or accepted feedback to a single server player
 * through the platform network service. Send failures are swallowed, so feedback never interrupts
 * the caller.
 */
package za.co.weldedor.nerosecurity.feedback;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerosecurity.network.SecurityNetwork;
import za.co.weldedor.nerosecurity.platform.Services;

public final class FeedbackPayloads {

    private static boolean declared;

    private FeedbackPayloads() {
    }

    public static void declare() {
        // This guard makes repeated calls register the payload only once.
        if (declared) {
            return;
        }
        declared = true;
        SecurityNetwork.clientbound(
                DeviceFeedback.TYPE, DeviceFeedback.STREAM_CODEC, ClientFeedbackHook::accept);
    }

    public static void denied(ServerPlayer player, BlockPos pos) {
        send(player, pos, DeviceFeedback.DENIED);
    }

    public static void accepted(ServerPlayer player, BlockPos pos) {
        send(player, pos, DeviceFeedback.ACCEPTED);
    }

    private static void send(ServerPlayer player, BlockPos pos, byte kind) {
        // A null player or position sends nothing instead of throwing.
        if (player == null || pos == null) {
            return;
        }
        try {
            Services.NETWORK.sendToPlayer(player, new DeviceFeedback(pos, kind));
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
