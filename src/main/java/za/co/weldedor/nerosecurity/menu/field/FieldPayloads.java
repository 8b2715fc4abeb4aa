/*
 * Defines the three force field network payloads and registers them with SecurityNetwork: a
 * server-to-client snapshot passed to ClientFieldState, a client-to-server settings request
 * handled by FieldPayloadHandlers.handleConfigure, and a server-to-client passability flag stored
 * per emitter in ClientFieldPassability. Each payload record pairs a type id in the nerosecurity
 * namespace with a stream codec whose writer and reader walk the fields in the same order. The
 * snapshot and configure constructors replace null or negative decoded values, so consumers see
 * defaults instead. The handlers take effect only once declare has run, and repeated calls to it
 * are ignored.
 */
package za.co.weldedor.nerosecurity.menu.field;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.client.ClientFieldPassability;
import za.co.weldedor.nerosecurity.client.screen.field.ClientFieldState;
import za.co.weldedor.nerosecurity.field.FieldSettings;
import za.co.weldedor.nerosecurity.field.FieldState;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.menu.SnapshotMessages;
import za.co.weldedor.nerosecurity.network.SecurityNetwork;

/**
 * The Force Field UI data streams: the snapshot the field screen renders, the settings intent sent back,
 * and the per-emitter passability update.
 */
public final class FieldPayloads {
    private FieldPayloads() {}

    /**
     * Set by the first declare call, so later calls return before registering any stream a second
     * time.
     */
    private static boolean declared;

    public static void declare() {
        if (declared) {
            return;
        }
        declared = true;

        // Snapshots decoded on the client go straight to ClientFieldState.accept; sanitising has
        // already happened in the record constructor.
        SecurityNetwork.clientbound(FieldSnapshot.TYPE, FieldSnapshot.STREAM_CODEC, ClientFieldState::accept);
        // The configure request carries only a position and settings, so handleConfigure gets
        // nothing else from the client to act on.
        SecurityNetwork.serverbound(FieldConfigure.TYPE, FieldConfigure.STREAM_CODEC, FieldPayloadHandlers::handleConfigure);
        // Server → client only: whether an emitter's field is currently passable.
        SecurityNetwork.clientbound(
                FieldPassabilityUpdate.TYPE, FieldPassabilityUpdate.STREAM_CODEC,
                u -> ClientFieldPassability.set(u.emitter(), u.passable()));
    }

    /**
     * Every id here shares one namespace; for example, id("field_snapshot") yields
     * nerosecurity:field_snapshot, and id("invalid") yields the dimension fallback below.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("nerosecurity", path);
    }

    // Bound for the decoded dimension id string.
    private static final int MAX_DIMENSION_CHARS = 256;

    /** Everything the field screen renders, one authoritative read. */
    public record FieldSnapshot(
            BlockPos pos,
            FieldSettings settings,
            int strength,
            int maxStrength,
            int range,
            int area,
            int placed,
            int maxArea,
            int drawPerTick,
            long energy,
            long capacity,
            FieldState state,
            float loadFraction,
            int cooldownSeconds,
            AccessLevel viewerLevel,
            boolean admin,
            boolean breachable,
            boolean serverEnabled,
            /** Outcome of the request this snapshot answers, with an optional message. */
            boolean ok,
            @Nullable Component message) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<FieldSnapshot> TYPE
                = new CustomPacketPayload.Type<>(id("field_snapshot"));

        /**
         * Writer and reader must list the fields in the same order and with the same widths
         * (varint, varlong, float, boolean). Moving one line on only one side shifts every later
         * field and corrupts the decode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FieldSnapshot> STREAM_CODEC = StreamCodec.of(
                (buf, v) -> {
                    buf.writeBlockPos(v.pos);
                    FieldSettings.STREAM_CODEC.encode(buf, v.settings);
                    buf.writeVarInt(v.strength);
                    buf.writeVarInt(v.maxStrength);
                    buf.writeVarInt(v.range);
                    buf.writeVarInt(v.area);
                    buf.writeVarInt(v.placed);
                    buf.writeVarInt(v.maxArea);
                    buf.writeVarInt(v.drawPerTick);
                    buf.writeVarLong(v.energy);
                    buf.writeVarLong(v.capacity);
                    FieldState.STREAM_CODEC.encode(buf, v.state);
                    buf.writeFloat(v.loadFraction);
                    buf.writeVarInt(v.cooldownSeconds);
                    AccessLevel.STREAM_CODEC.encode(buf, v.viewerLevel);
                    buf.writeBoolean(v.admin);
                    buf.writeBoolean(v.breachable);
                    buf.writeBoolean(v.serverEnabled);
                    // The outcome flag and optional message are encoded last, by SnapshotMessages,
                    // and are read back by its two separate read calls below.
                    SnapshotMessages.write(buf, v.ok, v.message);
                },
                buf -> {
                    BlockPos pos = buf.readBlockPos();
                    FieldSettings settings = FieldSettings.STREAM_CODEC.decode(buf);
                    int strength = buf.readVarInt();
                    int maxStrength = buf.readVarInt();
                    int range = buf.readVarInt();
                    int area = buf.readVarInt();
                    int placed = buf.readVarInt();
                    int maxArea = buf.readVarInt();
                    int drawPerTick = buf.readVarInt();
                    long energy = buf.readVarLong();
                    long capacity = buf.readVarLong();
                    FieldState state = FieldState.STREAM_CODEC.decode(buf);
                    float loadFraction = buf.readFloat();
                    int cooldownSeconds = buf.readVarInt();
                    AccessLevel viewer = AccessLevel.STREAM_CODEC.decode(buf);
                    boolean admin = buf.readBoolean();
                    boolean breachable = buf.readBoolean();
                    boolean serverEnabled = buf.readBoolean();
                    boolean ok = SnapshotMessages.readOk(buf);
                    Component message = SnapshotMessages.readMessage(buf);
                    // The raw values go through the compact constructor, so a malformed buffer
                    // holding, say, a negative area becomes 0 there rather than here.
                    return new FieldSnapshot(pos, settings, strength, maxStrength, range, area, placed, maxArea,
                            drawPerTick, energy, capacity, state, loadFraction, cooldownSeconds, viewer, admin,
                            breachable, serverEnabled, ok, message);
                });

        /**
         * Runs on every construction, including decode and withOutcome, so no snapshot ever holds
         * a negative count or a non-finite load. Only lower bounds are applied: placed can still
         * exceed maxArea, and loadFraction can exceed 1.
         */
        public FieldSnapshot {
            // Decoded values are sanitised: null enums/settings get defaults, and numbers are never negative.
            settings = settings == null ? FieldSettings.DEFAULT : settings;
            state = state == null ? FieldState.IDLE : state;
            // A missing viewer level becomes AccessLevel.PUBLIC.
            viewerLevel = viewerLevel == null ? AccessLevel.PUBLIC : viewerLevel;
            strength = Math.max(0, strength);
            maxStrength = Math.max(0, maxStrength);
            range = Math.max(0, range);
            area = Math.max(0, area);
            placed = Math.max(0, placed);
            maxArea = Math.max(0, maxArea);
            drawPerTick = Math.max(0, drawPerTick);
            energy = Math.max(0L, energy);
            capacity = Math.max(0L, capacity);
            // NaN/Infinity collapse to zero.
            loadFraction = Float.isFinite(loadFraction) ? Math.max(0f, loadFraction) : 0f;
            cooldownSeconds = Math.max(0, cooldownSeconds);
        }

        /** A copy carrying the given outcome and message. */
        public FieldSnapshot withOutcome(boolean ok, @Nullable Component message) {
            // Copies every other component unchanged. The constructor runs again, but the values
            // are already in range, so only the outcome and message differ.
            return new FieldSnapshot(
                    pos, settings, strength, maxStrength, range, area, placed, maxArea, drawPerTick,
                    energy, capacity, state, loadFraction, cooldownSeconds, viewerLevel, admin, breachable,
                    serverEnabled, ok, message);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        @Override
        public @Nullable Component message() {
            return message;
        }
    }

    /** Settings intent for the emitter at {@code pos}. */
    public record FieldConfigure(BlockPos pos, FieldSettings settings) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<FieldConfigure> TYPE
                = new CustomPacketPayload.Type<>(id("field_configure"));

        /**
         * Only a position and settings are encoded, so a plain FriendlyByteBuf is enough.
         */
        public static final StreamCodec<FriendlyByteBuf, FieldConfigure> STREAM_CODEC = StreamCodec.of(
                (buf, v) -> {
                    buf.writeBlockPos(v.pos);
                    FieldSettings.STREAM_CODEC.encode(buf, v.settings);
                },
                buf -> new FieldConfigure(buf.readBlockPos(), FieldSettings.STREAM_CODEC.decode(buf)));

        /**
         * Only settings is defaulted; the position is kept exactly as decoded, so the handler must
         * still match it against a real emitter.
         */
        public FieldConfigure {
            // See FieldSnapshot: validated at the decode boundary, so nothing downstream re-checks for null.
            settings = settings == null ? FieldSettings.DEFAULT : settings;
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Whether one emitter's field is passable, keyed by the emitter's device position. */
    public record FieldPassabilityUpdate(
            DevicePos emitter,
            boolean passable) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<FieldPassabilityUpdate> TYPE
                = new CustomPacketPayload.Type<>(id("field_passability"));

        /** Stands in for a dimension id that fails to parse on decode. */
        private static final Identifier INVALID_DIMENSION = id("invalid");

        /**
         * The dimension is sent as its id string, capped at MAX_DIMENSION_CHARS (256), followed by
         * the position and the flag.
         */
        public static final StreamCodec<FriendlyByteBuf, FieldPassabilityUpdate> STREAM_CODEC = StreamCodec.of(
                (buf, v) -> {
                    buf.writeUtf(v.emitter.dimension().toString(), MAX_DIMENSION_CHARS);
                    buf.writeBlockPos(v.emitter.pos());
                    buf.writeBoolean(v.passable);
                },
                buf -> {
                    // readUtf with the same cap rejects longer input. tryParse returns null for a
                    // malformed id such as "Bad Dim!", which maps to nerosecurity:invalid, so
                    // DevicePos never receives a null dimension.
                    Identifier dimension = Identifier.tryParse(buf.readUtf(MAX_DIMENSION_CHARS));
                    BlockPos pos = buf.readBlockPos();
                    boolean passable = buf.readBoolean();
                    return new FieldPassabilityUpdate(
                            new DevicePos(dimension == null ? INVALID_DIMENSION : dimension, pos),
                            passable);
                });

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
