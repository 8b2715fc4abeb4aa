package za.co.weldedor.nerosecurity.menu.monitor;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import za.co.weldedor.nerosecurity.client.screen.monitor.ClientMonitorState;
import za.co.weldedor.nerosecurity.network.SecurityNetwork;

/**
 * The monitor's data streams: the snapshot to the client, and the refresh request back, which is
 * re-authorised and throttled server-side.
 */
public final class MonitorPayloads {
    private MonitorPayloads() {}

    private static boolean declared;

    /**
     * Idempotent: only the first call registers the monitor payloads.
     */
    public static void declare() {
        if (declared) {
            return;
        }
        declared = true;

        SecurityNetwork.clientbound(MonitorSnapshot.TYPE, MonitorSnapshot.STREAM_CODEC,
                ClientMonitorState::accept);
        // The server handler re-checks the open menu, the throttle and access, so nothing in this
        // payload is relied on beyond the position.
        SecurityNetwork.serverbound(MonitorRefresh.TYPE, MonitorRefresh.STREAM_CODEC,
                MonitorPayloadHandlers::handleRefresh);
    }

    /**
     * "Send me a snapshot now." Carries only the monitor's position; everything else is re-derived
     * server-side, and the reply goes to the sender alone.
     */
    public record MonitorRefresh(BlockPos pos) implements CustomPacketPayload {
        /**
         * Same "nerosecurity" namespace as the field payload ids.
         */
        public static final CustomPacketPayload.Type<MonitorRefresh> TYPE = new CustomPacketPayload.Type<>(
                Identifier.fromNamespaceAndPath("nerosecurity", "monitor_refresh"));

        /** {@link BlockPos} needs no registry access. */
        public static final StreamCodec<FriendlyByteBuf, MonitorRefresh> STREAM_CODEC = StreamCodec.of(
                (buf, v) -> buf.writeBlockPos(v.pos),
                buf -> new MonitorRefresh(buf.readBlockPos()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
