/*
 * Defines the wire records for the security hub: one server-to-client HubSnapshot and four
 * client-to-server action payloads, each carrying the installation ID first. Each codec writes its
 * fields in a fixed order, and its reader consumes them in the same order, so any change must
 * touch both sides together. Strings are clipped to the same limit the writer enforces, and enums
 * travel as ordinals that are range-checked on read. Every list count is checked against a ceiling
 * before its list is allocated, and a bad count or ordinal fails with a DecoderException.
 */
package za.co.weldedor.nerosecurity.menu;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.audit.AnonymousEvent;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.LockdownSource;
import za.co.weldedor.nerosecurity.installation.PlayerNames;

/**
 * Wire records for the security hub. The server sends one self-contained {@link HubSnapshot}; the client sends one payload per
 * hub action.
 */
public final class HubPayloads {

    /** Defensive ceilings on deserialization. A hostile length prefix must not allocate. */
    public static final int MAX_ROWS = 1100;

    /**
     * The snapshot constructor cuts the device list to this size, so a written snapshot never
     * carries more devices than read() accepts.
     */
    public static final int MAX_DEVICES = 4096;
    /**
     * Also enforced by truncation in the constructor, which keeps the first five events.
     */
    public static final int MAX_EVENTS = 5;

    private HubPayloads() {}

    /**
     * Every hub payload type lives in the "nerosecurity" namespace; only the path differs.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("nerosecurity", path);
    }

    /**
     * A null becomes the empty string, and longer text is cut to max chars (e.g. 20 chars with max
     * 16 keeps the first 16), so writeUtf with the same limit does not reject it.
     */
    private static String clip(String text, int max) {
        if (text == null) return "";
        return text.length() <= max ? text : text.substring(0, max);
    }

    /**
     * Access levels on both sides go through AccessLevel's own codec, so all hub payloads share
     * one encoding.
     */
    private static AccessLevel readLevel(FriendlyByteBuf buf) {
        return AccessLevel.STREAM_CODEC.decode(buf);
    }

    private static void writeLevel(FriendlyByteBuf buf, AccessLevel level) {
        AccessLevel.STREAM_CODEC.encode(buf, level);
    }

    // =========================================================================
    // S2C snapshot
    // =========================================================================

    /**
     * One ACL row for the hub member list, carrying its display name.
     */
    public record MemberRow(UUID uuid, String displayName, AccessLevel level) {
        /**
         * Writes the UUID, then the clipped name, then the level, in the order read() expects.
         */
        static void write(FriendlyByteBuf buf, MemberRow row) {
            buf.writeUUID(row.uuid);
            buf.writeUtf(clip(row.displayName, PlayerNames.MAX_NAME), PlayerNames.MAX_NAME);
            writeLevel(buf, row.level);
        }

        /**
         * readUtf with MAX_NAME rejects any name longer than the writer could produce.
         */
        static MemberRow read(FriendlyByteBuf buf) {
            return new MemberRow(buf.readUUID(), buf.readUtf(PlayerNames.MAX_NAME), readLevel(buf));
        }
    }

    /** A device row: location, block, and the resolved live status. */
    public record DeviceRow(BlockPos pos, Identifier block, DeviceStates.DeviceState state) {
        /** A missing state reads as UNLOADED. */
        public DeviceRow {
            // Stores an immutable copy, so later changes to a mutable position passed in do not
            // leak into the row.
            pos = pos.immutable();
            // Defaulting here means the writer can always take the state's ordinal without a null
            // check.
            state = state == null ? DeviceStates.DeviceState.UNLOADED : state;
        }
    }

    /**
     * Everything the hub surfaces need: the installation's lockdown and member state, a capped device list and at most five
     * anonymous events.
     */
    public record HubSnapshot(
            UUID installationId,
            String name,
            boolean lockdown,
            LockdownSource source,
            int lockdownSinceSeconds,
            int autoReleaseInSeconds,
            boolean lockdownEnabled,
            List<MemberRow> members,
            List<MemberRow> owners,
            AccessLevel viewerLevel,
            boolean admin,
            List<DeviceRow> devices,
            List<AnonymousEvent> events,
            boolean ok,
            @Nullable Component message
    ) implements CustomPacketPayload {

        /**
         * The path "hub_snapshot" identifies this payload on the channel.
         */
        public static final Type<HubSnapshot> TYPE = new Type<>(HubPayloads.id("hub_snapshot"));

        /**
         * Embedded {@link Component}s need the registry-aware buffer.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, HubSnapshot> STREAM_CODEC = StreamCodec.of(HubSnapshot::write, HubSnapshot::read);

        /**
         * Runs both when the server builds a snapshot and when read() rebuilds one, so the same
         * normalisation holds on each side: a null source reads as MANUAL, negative times clamp to
         * zero (e.g. -3 becomes 0), and each list is copied into an unmodifiable list. Devices
         * over the cap keep only the first 4096; member and owner rows are not cut here but in
         * writeRows.
         */
        public HubSnapshot {
            name = name == null ? "" : clip(name, Installation.NAME_MAX);
            source = source == null ? LockdownSource.MANUAL : source;
            lockdownSinceSeconds = Math.max(0, lockdownSinceSeconds);
            autoReleaseInSeconds = Math.max(0, autoReleaseInSeconds);
            members = List.copyOf(members);
            owners = List.copyOf(owners);
            viewerLevel = viewerLevel == null ? AccessLevel.PUBLIC : viewerLevel;
            devices = List.copyOf(devices.size() > MAX_DEVICES ? devices.subList(0, MAX_DEVICES) : devices);
            events = List.copyOf(events.size() > MAX_EVENTS ? events.subList(0, MAX_EVENTS) : events);
        }

        /** Number of bound devices in the snapshot. */
        public int deviceCount() {
            return devices.size();
        }

        /** How many of the bound devices are in the OK state. */
        public int devicesOk() {
            // Counts only rows whose state is exactly OK; e.g. OK, OK, SEALED, UNLOADED gives 2 of
            // 4.
            int ok = 0;
            for (DeviceRow row : devices) {
                if (row.state() == DeviceStates.DeviceState.OK) ok++;
            }
            return ok;
        }

        /**
         * Field order here is the wire format; read() must consume the same sequence.
         */
        private static void write(RegistryFriendlyByteBuf buf, HubSnapshot value) {
            buf.writeUUID(value.installationId);
            buf.writeUtf(value.name, Installation.NAME_MAX);
            buf.writeBoolean(value.lockdown);
            // The source goes as its ordinal, so reordering LockdownSource constants changes what
            // the other side decodes.
            buf.writeVarInt(value.source.ordinal());
            buf.writeVarInt(value.lockdownSinceSeconds);
            buf.writeVarInt(value.autoReleaseInSeconds);
            buf.writeBoolean(value.lockdownEnabled);
            writeRows(buf, value.members);
            writeRows(buf, value.owners);
            writeLevel(buf, value.viewerLevel);
            buf.writeBoolean(value.admin);

            // Each device is written as position, block ID, then state ordinal, after the count;
            // the ordinal depends on DeviceState declaration order.
            buf.writeVarInt(value.devices.size());
            for (DeviceRow row : value.devices) {
                buf.writeBlockPos(row.pos);
                Identifier.STREAM_CODEC.encode(buf, row.block);
                buf.writeVarInt(row.state.ordinal());
            }
            buf.writeVarInt(value.events.size());
            for (AnonymousEvent event : value.events) {
                AnonymousEvent.STREAM_CODEC.encode(buf, event);
            }
            buf.writeBoolean(value.ok);
            // A presence flag comes first so the reader knows whether a component follows.
            buf.writeBoolean(value.message != null);
            if (value.message != null) {
                ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, value.message);
            }
        }

        /**
         * Mirrors write() field by field; any mismatch shifts every later field.
         */
        private static HubSnapshot read(RegistryFriendlyByteBuf buf) {
            UUID installationId = buf.readUUID();
            String name = buf.readUtf(Installation.NAME_MAX);
            boolean lockdown = buf.readBoolean();
            // byOrdinal throws on an ordinal outside LockdownSource's range instead of indexing
            // past it.
            LockdownSource source = byOrdinal(LockdownSource.values(), buf.readVarInt());
            int lockdownSince = buf.readVarInt();
            int autoRelease = buf.readVarInt();
            boolean lockdownEnabled = buf.readBoolean();
            List<MemberRow> members = readRows(buf);
            List<MemberRow> owners = readRows(buf);
            AccessLevel viewerLevel = readLevel(buf);
            boolean admin = buf.readBoolean();

            // The count is validated before the list is sized, so an oversized prefix fails
            // instead of allocating.
            int deviceCount = count(buf, MAX_DEVICES, "devices");
            List<DeviceRow> devices = new ArrayList<>(deviceCount);
            for (int i = 0; i < deviceCount; i++) {
                devices.add(new DeviceRow(buf.readBlockPos(), Identifier.STREAM_CODEC.decode(buf), byOrdinal(DeviceStates.DeviceState.values(), buf.readVarInt())));
            }
            // The writer truncated to five, so any count above MAX_EVENTS is rejected here.
            int eventCount = count(buf, MAX_EVENTS, "events");
            List<AnonymousEvent> events = new ArrayList<>(eventCount);
            for (int i = 0; i < eventCount; i++) {
                events.add(AnonymousEvent.STREAM_CODEC.decode(buf));
            }
            boolean ok = buf.readBoolean();
            // Reads the flag, then the component only when the flag is true, matching the writer.
            Component message = buf.readBoolean() ? ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf) : null;
            // The decoded values pass through the constructor again, so the same clamping and
            // defaults apply on the client.
            return new HubSnapshot(installationId, name, lockdown, source, lockdownSince, autoRelease, lockdownEnabled, members, owners, viewerLevel, admin, devices, events, ok, message);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Writes at most MAX_ROWS rows and writes that same count, so the prefix always matches the
     * rows that follow; e.g. 1200 rows send 1100.
     */
    private static void writeRows(FriendlyByteBuf buf, List<MemberRow> rows) {
        int count = Math.min(rows.size(), MAX_ROWS);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            MemberRow.write(buf, rows.get(i));
        }
    }

    /**
     * A negative count or one above 1100 fails before any row is read or the list is sized.
     */
    private static List<MemberRow> readRows(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count < 0 || count > MAX_ROWS) throw new DecoderException("Too many hub rows");
        List<MemberRow> rows = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            rows.add(MemberRow.read(buf));
        }
        return rows;
    }

    /**
     * Shared bound check for the device and event counts; the label only names the list in the
     * error.
     */
    private static int count(FriendlyByteBuf buf, int max, String what) {
        int n = buf.readVarInt();
        if (n < 0 || n > max) throw new DecoderException("Too many hub " + what);
        return n;
    }

    /**
     * Rejects ordinals outside 0 to length-1; with eight DeviceState values, ordinal 8 throws
     * rather than raising an index error.
     */
    private static <E extends Enum<E>> E byOrdinal(E[] values, int ordinal) {
        if (ordinal < 0 || ordinal >= values.length) throw new DecoderException("hub snapshot value out of range");
        return values[ordinal];
    }

    // =========================================================================
    // C2S hub actions
    // =========================================================================

    public record HubSetMember(UUID installationId, UUID target, AccessLevel level) implements CustomPacketPayload {
        /**
         * Encodes installation ID, target UUID, then level; the decoder reads the same three in
         * that order.
         */
        public static final Type<HubSetMember> TYPE = new Type<>(HubPayloads.id("hub_set_member"));
        public static final StreamCodec<FriendlyByteBuf, HubSetMember> STREAM_CODEC = StreamCodec.of((buf, v) -> {
            buf.writeUUID(v.installationId);
            buf.writeUUID(v.target);
            writeLevel(buf, v.level);
        }, buf -> new HubSetMember(buf.readUUID(), buf.readUUID(), readLevel(buf)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record HubAddMember(UUID installationId, String playerName, AccessLevel level) implements CustomPacketPayload {
        /**
         * Encodes installation ID, the player name clipped to MAX_NAME, then the level; the
         * decoder reads them back in that order.
         */
        public static final Type<HubAddMember> TYPE = new Type<>(HubPayloads.id("hub_add_member"));
        public static final StreamCodec<FriendlyByteBuf, HubAddMember> STREAM_CODEC = StreamCodec.of((buf, v) -> {
            buf.writeUUID(v.installationId);
            buf.writeUtf(clip(v.playerName, PlayerNames.MAX_NAME), PlayerNames.MAX_NAME);
            writeLevel(buf, v.level);
        }, buf -> new HubAddMember(buf.readUUID(), buf.readUtf(PlayerNames.MAX_NAME), readLevel(buf)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record HubLockdown(UUID installationId, boolean enabled) implements CustomPacketPayload {
        /**
         * Only the installation ID and the on/off flag go on the wire.
         */
        public static final Type<HubLockdown> TYPE = new Type<>(HubPayloads.id("hub_lockdown"));
        public static final StreamCodec<FriendlyByteBuf, HubLockdown> STREAM_CODEC = StreamCodec.of((buf, v) -> {
            buf.writeUUID(v.installationId);
            buf.writeBoolean(v.enabled);
        }, buf -> new HubLockdown(buf.readUUID(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record HubRename(UUID installationId, String name) implements CustomPacketPayload {
        /**
         * The new name is clipped to Installation.NAME_MAX on write, and the reader enforces the
         * same limit.
         */
        public static final Type<HubRename> TYPE = new Type<>(HubPayloads.id("hub_rename"));
        public static final StreamCodec<FriendlyByteBuf, HubRename> STREAM_CODEC = StreamCodec.of((buf, v) -> {
            buf.writeUUID(v.installationId);
            buf.writeUtf(clip(v.name, Installation.NAME_MAX), Installation.NAME_MAX);
        }, buf -> new HubRename(buf.readUUID(), buf.readUtf(Installation.NAME_MAX)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
