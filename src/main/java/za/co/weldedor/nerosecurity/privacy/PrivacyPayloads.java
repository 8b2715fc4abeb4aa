/*
 * Defines the three custom payloads of the privacy screen and registers them on the shared
 * security channel: a server-to-client snapshot of privacy settings, a field-less client request
 * for that snapshot, and a client action carrying one enum value. declare() wires each type id and
 * codec to its handler, so it must run before these payloads are sent or received. Each record
 * pairs a type id with a stream codec, and the snapshot and action records check their fields in
 * compact constructors, which decoding also passes through.
 */
package za.co.weldedor.nerosecurity.privacy;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.client.ClientHubState;
import za.co.weldedor.nerosecurity.network.SecurityNetwork;

/** Codecs and type ids for the privacy payloads. */
public final class PrivacyPayloads {

    private PrivacyPayloads() {}

    /**
     * Builds ids in the "nerosecurity" namespace; each payload's path must be unique on the
     * channel.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("nerosecurity", path);
    }

    /**
     * Set on the first call to declare(), so later calls return before registering anything a
     * second time.
     */
    private static boolean declared;

    /** Hooks this subsystem's payloads into the hub channel. Idempotent. */
    public static void declare() {
        if (declared) {
            return;
        }
        declared = true;
        // The snapshot is handled on the client by ClientHubState, while the request and the
        // action go to PrivacyPayloadHandlers on the server.
        SecurityNetwork.clientbound(
                PrivacySnapshot.TYPE, PrivacySnapshot.STREAM_CODEC, ClientHubState::acceptPrivacy);
        SecurityNetwork.serverbound(
                HubPrivacyRequest.TYPE,
                HubPrivacyRequest.STREAM_CODEC,
                PrivacyPayloadHandlers::handleRequest);
        SecurityNetwork.serverbound(
                HubPrivacyAction.TYPE,
                HubPrivacyAction.STREAM_CODEC,
                PrivacyPayloadHandlers::handleAction);
    }

    /** Server → client: the privacy state, with an optional message. */
    public record PrivacySnapshot(
            boolean auditEnabled,
            int retentionDays,
            int maxEntries,
            int entryCount,
            int oldestAgeSeconds,
            boolean camerasEnabled,
            boolean cameraLogsMembers,
            boolean viewerOptedOut,
            boolean actionsAvailable,
            boolean ok,
            @Nullable Component message)
            implements CustomPacketPayload {

        public static final Type<PrivacySnapshot> TYPE = new Type<>(id("privacy_snapshot"));
        public static final StreamCodec<RegistryFriendlyByteBuf, PrivacySnapshot> STREAM_CODEC =
                StreamCodec.of(PrivacySnapshot::write, PrivacySnapshot::read);

        /**
         * Negative counts become zero, for example retentionDays -5 becomes 0. read() also builds
         * through this constructor, so a decoded negative VarInt is clamped the same way.
         */
        public PrivacySnapshot {
            retentionDays = Math.max(0, retentionDays);
            maxEntries = Math.max(0, maxEntries);
            entryCount = Math.max(0, entryCount);
            oldestAgeSeconds = Math.max(0, oldestAgeSeconds);
        }

        /**
         * Field order here must match read() exactly, because the buffer holds no field names or
         * tags.
         */
        private static void write(RegistryFriendlyByteBuf buf, PrivacySnapshot v) {
            buf.writeBoolean(v.auditEnabled);
            buf.writeVarInt(v.retentionDays);
            buf.writeVarInt(v.maxEntries);
            buf.writeVarInt(v.entryCount);
            buf.writeVarInt(v.oldestAgeSeconds);
            buf.writeBoolean(v.camerasEnabled);
            buf.writeBoolean(v.cameraLogsMembers);
            buf.writeBoolean(v.viewerOptedOut);
            buf.writeBoolean(v.actionsAvailable);
            buf.writeBoolean(v.ok);
            // Presence flag: false means no component bytes follow, and read() then yields a null
            // message.
            buf.writeBoolean(v.message != null);
            if (v.message != null) {
                ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, v.message);
            }
        }

        private static PrivacySnapshot read(RegistryFriendlyByteBuf buf) {
            boolean auditEnabled = buf.readBoolean();
            int retentionDays = buf.readVarInt();
            int maxEntries = buf.readVarInt();
            int entryCount = buf.readVarInt();
            int oldestAgeSeconds = buf.readVarInt();
            boolean camerasEnabled = buf.readBoolean();
            boolean cameraLogsMembers = buf.readBoolean();
            boolean viewerOptedOut = buf.readBoolean();
            boolean actionsAvailable = buf.readBoolean();
            boolean ok = buf.readBoolean();
            // Reads the component only when the presence flag written by write() is true.
            Component message =
                    buf.readBoolean()
                            ? ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf)
                            : null;
            return new PrivacySnapshot(
                    auditEnabled,
                    retentionDays,
                    maxEntries,
                    entryCount,
                    oldestAgeSeconds,
                    camerasEnabled,
                    cameraLogsMembers,
                    viewerOptedOut,
                    actionsAvailable,
                    ok,
                    message);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        @Override
        public @Nullable Component message() {
            return message;
        }
    }

    /** Client → server: "please send me my privacy data". No fields. */
    public record HubPrivacyRequest() implements CustomPacketPayload {

        /**
         * Shared empty value; the unit codec below returns it when decoding.
         */
        public static final HubPrivacyRequest INSTANCE = new HubPrivacyRequest();
        public static final Type<HubPrivacyRequest> TYPE = new Type<>(id("hub_privacy_request"));
        /**
         * The unit codec writes no bytes. The type id alone makes up the request.
         */
        public static final StreamCodec<FriendlyByteBuf, HubPrivacyRequest> STREAM_CODEC =
                StreamCodec.unit(INSTANCE);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The actions the client can ask the server to perform. */
    public enum PrivacyAction {
        EXPORT,
        OPT_OUT,
        OPT_IN;

        /** The byte written on the wire. */
        public byte code() {
            // The wire code is the ordinal: EXPORT=0, OPT_OUT=1, OPT_IN=2. Reordering or inserting
            // constants changes what existing codes mean.
            return (byte) ordinal();
        }

        /** Decodes a wire byte; an unknown code is a malformed packet, not a silent default. */
        public static PrivacyAction byCode(int code) {
            PrivacyAction[] all = values();
            // readByte is signed, so a stray byte such as 0xFF arrives as -1 and fails here, as
            // does 3. The packet is rejected as malformed instead of mapping to some action.
            if (code < 0 || code >= all.length) {
                throw new DecoderException("unknown privacy action");
            }
            return all[code];
        }
    }

    /** Client → server: apply a privacy action. */
    public record HubPrivacyAction(PrivacyAction action) implements CustomPacketPayload {

        public static final Type<HubPrivacyAction> TYPE = new Type<>(id("hub_privacy_action"));
        /**
         * Encodes the action as a single byte and decodes through byCode, which rejects unknown
         * codes.
         */
        public static final StreamCodec<FriendlyByteBuf, HubPrivacyAction> STREAM_CODEC =
                StreamCodec.of(
                        (buf, value) -> buf.writeByte(value.action.code()),
                        buf -> new HubPrivacyAction(PrivacyAction.byCode(buf.readByte())));

        public HubPrivacyAction {
            // A null action would otherwise only fail later inside the encoder, where
            // action.code() is called.
            if (action == null) {
                throw new IllegalArgumentException("action must not be null");
            }
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
