/*
 * Declares the two network payloads behind the sensor settings screen and registers them once. One
 * is a clientbound snapshot handed to ClientSensorState. The other is a serverbound configure
 * request routed to SensorPayloadHandlers.handleConfigure. Each record carries its own type id in
 * the nerosecurity namespace and a stream codec whose writer and reader must handle fields in the
 * same order. Compact constructors replace null fields with defaults, so both hand-built and
 * decoded payloads always hold non-null settings and viewer level.
 */
package za.co.weldedor.nerosecurity.menu.sensor;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.client.screen.sensor.ClientSensorState;
import za.co.weldedor.nerosecurity.menu.SnapshotMessages;
import za.co.weldedor.nerosecurity.network.SecurityNetwork;
import za.co.weldedor.nerosecurity.sensor.SensorSettings;

public final class SensorPayloads {

    /**
     * Makes declare idempotent: a second call returns before registering anything again.
     */
    private static boolean declared;

    private SensorPayloads() {}

    public static void declare() {
        if (declared) return;
        declared = true;
        SecurityNetwork.clientbound(SensorSnapshot.TYPE, SensorSnapshot.STREAM_CODEC,
                ClientSensorState::accept);
        SecurityNetwork.serverbound(SensorConfigure.TYPE, SensorConfigure.STREAM_CODEC,
                SensorPayloadHandlers::handleConfigure);
    }

    /**
     * Builds every payload id in the nerosecurity namespace, for example "sensor_snapshot".
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("nerosecurity", path);
    }

    /** Server -> client sync after open/configure. */
    public record SensorSnapshot(BlockPos pos, SensorSettings settings, boolean laser, boolean linked,
            AccessLevel viewerLevel, boolean ok, @Nullable Component message) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<SensorSnapshot> TYPE =
                new CustomPacketPayload.Type<>(id("sensor_snapshot"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SensorSnapshot> STREAM_CODEC =
                StreamCodec.of(
                        (buf, v) -> {
                            // Wire order is position, settings, laser, linked, viewer level, then
                            // the ok flag and message through SnapshotMessages. The reader below
                            // must follow exactly this order.
                            buf.writeBlockPos(v.pos);
                            SensorSettings.STREAM_CODEC.encode(buf, v.settings);
                            buf.writeBoolean(v.laser);
                            buf.writeBoolean(v.linked);
                            AccessLevel.STREAM_CODEC.encode(buf, v.viewerLevel);
                            SnapshotMessages.write(buf, v.ok, v.message);
                        },
                        buf -> {
                            BlockPos pos = buf.readBlockPos();
                            SensorSettings settings = SensorSettings.STREAM_CODEC.decode(buf);
                            boolean laser = buf.readBoolean();
                            boolean linked = buf.readBoolean();
                            AccessLevel viewer = AccessLevel.STREAM_CODEC.decode(buf);
                            // The ok flag is read before the message, matching the order
                            // SnapshotMessages.write uses.
                            boolean ok = SnapshotMessages.readOk(buf);
                            Component message = SnapshotMessages.readMessage(buf);
                            return new SensorSnapshot(pos, settings, laser, linked, viewer, ok, message);
                        });

        /** Missing settings or viewer level fall back to defaults. */
        public SensorSnapshot {
            // A null settings becomes SensorSettings.DEFAULT and a null viewer level becomes
            // PUBLIC, so the client never sees nulls in these fields.
            settings = settings == null ? SensorSettings.DEFAULT : settings;
            viewerLevel = viewerLevel == null ? AccessLevel.PUBLIC : viewerLevel;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        @Override
        @Nullable
        public Component message() {
            // Declared explicitly only to mark the record's message as nullable; it returns the
            // field unchanged.
            return message;
        }
    }

    /** Client -> server apply of the panel's settings. */
    public record SensorConfigure(BlockPos pos, SensorSettings settings) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<SensorConfigure> TYPE =
                new CustomPacketPayload.Type<>(id("sensor_configure"));
        /**
         * Only a position and settings travel, so a plain FriendlyByteBuf is enough. The reader
         * takes them in the same order the writer puts them.
         */
        public static final StreamCodec<FriendlyByteBuf, SensorConfigure> STREAM_CODEC =
                StreamCodec.of(
                        (buf, v) -> {
                            buf.writeBlockPos(v.pos);
                            SensorSettings.STREAM_CODEC.encode(buf, v.settings);
                        },
                        buf -> new SensorConfigure(buf.readBlockPos(), SensorSettings.STREAM_CODEC.decode(buf)));

        public SensorConfigure {
            // A null settings becomes DEFAULT, so handleConfigure always receives a non-null
            // value.
            settings = settings == null ? SensorSettings.DEFAULT : settings;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
