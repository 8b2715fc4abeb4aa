/*
 * Defines the three alarm settings packets and their stream codecs: a snapshot the server sends to
 * the client, and configure and silence requests the client sends to the server. declare registers
 * all three with SecurityNetwork once, routing the snapshot to ClientAlarmState and the two
 * requests to AlarmPayloadHandlers. Sets of enum values travel as a count followed by ordinals,
 * and decoding rejects counts or ordinals outside the enum. Each record's write and read sides
 * must keep the same field order.
 */
package za.co.weldedor.nerosecurity.menu.alarm;

import io.netty.handler.codec.DecoderException;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.block.alarm.AlarmResponse;
import za.co.weldedor.nerosecurity.client.screen.alarm.ClientAlarmState;
import za.co.weldedor.nerosecurity.event.SecurityEventType;
import za.co.weldedor.nerosecurity.menu.SnapshotMessages;
import za.co.weldedor.nerosecurity.network.SecurityNetwork;

/**
 * The alarm's settings payloads: a clientbound snapshot of the alarm's state and the serverbound
 * configure and silence requests, together with their codecs.
 */
public final class AlarmPayloads {

    /**
     * Makes declare a no-op after the first call, so the packets are not registered twice.
     */
    private static boolean declared;

    private AlarmPayloads() {
    }

    /**
     * Built on the server by AlarmPayloadHandlers.sendSnapshot; the field order there must match
     * this record.
     */
    public record AlarmSnapshot(
            BlockPos pos,
            java.util.Set<SecurityEventType> subscribed,
            java.util.Set<AlarmResponse> responses,
            int silencedForSeconds,
            AccessLevel viewerLevel,
            boolean admin,
            boolean lockdownResponseAllowedByServer,
            int autoReleaseMinutes,
            boolean ok,
            @Nullable Component message) implements CustomPacketPayload {

        public static final Type<AlarmSnapshot> TYPE =
                new Type<>(id("alarm_snapshot"));

        /**
         * write and read must handle the fields in exactly the same order, or every field after
         * the first mismatch is misread.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AlarmSnapshot> STREAM_CODEC =
                StreamCodec.of((buf, value) -> write(buf, value), AlarmSnapshot::read);

        /**
         * Set.copyOf makes unmodifiable copies and rejects a null set or null elements, so no
         * caller's set can change the record afterwards.
         */
        public AlarmSnapshot {
            subscribed = Set.copyOf(subscribed);
            responses = Set.copyOf(responses);
        }

        private static void write(RegistryFriendlyByteBuf buf, AlarmSnapshot value) {
            buf.writeBlockPos(value.pos);
            // EnumSet.copyOf throws on an empty collection that is not an EnumSet, hence the
            // explicit empty branch. An EnumSet also iterates in ordinal order, so the written
            // order is fixed.
            writeSet(buf, value.subscribed.isEmpty()
                    ? EnumSet.noneOf(SecurityEventType.class) : EnumSet.copyOf(value.subscribed));
            writeSet(buf, value.responses.isEmpty()
                    ? EnumSet.noneOf(AlarmResponse.class) : EnumSet.copyOf(value.responses));
            // A negative value is sent as 0.
            buf.writeVarInt(Math.max(0, value.silencedForSeconds));
            AccessLevel.STREAM_CODEC.encode(buf, value.viewerLevel);
            buf.writeBoolean(value.admin);
            buf.writeBoolean(value.lockdownResponseAllowedByServer);
            buf.writeVarInt(Math.max(0, value.autoReleaseMinutes));
            // The ok flag and optional message are written last, and read reads them back in the
            // same order.
            SnapshotMessages.write(buf, value.ok, value.message);
        }

        private static AlarmSnapshot read(RegistryFriendlyByteBuf buf) {
            BlockPos pos = buf.readBlockPos();
            EnumSet<SecurityEventType> subscribed = readTypes(buf);
            EnumSet<AlarmResponse> responses = readResponses(buf);
            int silenced = buf.readVarInt();
            AccessLevel viewer = AccessLevel.STREAM_CODEC.decode(buf);
            boolean admin = buf.readBoolean();
            boolean allowed = buf.readBoolean();
            int minutes = buf.readVarInt();
            boolean ok = SnapshotMessages.readOk(buf);
            @Nullable Component message = SnapshotMessages.readMessage(buf);
            return new AlarmSnapshot(pos, subscribed, responses, silenced, viewer, admin, allowed,
                    minutes, ok, message);
        }

        /**
         * Whether the viewer may be offered the lockdown toggles at all: the owner, or an admin, and
         * only when the server has not switched the capability off. This only shapes the screen and is
         * never the gate — {@link AlarmPayloadHandlers} re-resolves the viewer on every write.
         */
        public boolean mayEditLockdown() {
            // For example, an OWNER viewer with the server capability on gets true. When the
            // server switch is off it is false for every viewer, admins included.
            return (admin || viewerLevel == AccessLevel.OWNER) && lockdownResponseAllowedByServer;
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

    /**
     * Carries the complete wanted sets, not a change list; the handler compares them with the
     * alarm's current sets.
     */
    public record AlarmConfigure(
            BlockPos pos,
            java.util.Set<SecurityEventType> subscribed,
            java.util.Set<AlarmResponse> responses) implements CustomPacketPayload {

        public static final Type<AlarmConfigure> TYPE =
                new Type<>(id("alarm_configure"));

        public static final StreamCodec<FriendlyByteBuf, AlarmConfigure> STREAM_CODEC =
                StreamCodec.of((buf, v) -> {
                    buf.writeBlockPos(v.pos);
                    writeSet(buf, v.subscribed.isEmpty()
                            ? EnumSet.noneOf(SecurityEventType.class) : EnumSet.copyOf(v.subscribed));
                    writeSet(buf, v.responses.isEmpty()
                            ? EnumSet.noneOf(AlarmResponse.class) : EnumSet.copyOf(v.responses));
                }, buf -> new AlarmConfigure(buf.readBlockPos(), readTypes(buf), readResponses(buf)));

        /**
         * Same defensive copying as the snapshot, so the decoded EnumSets are replaced by
         * unmodifiable copies.
         */
        public AlarmConfigure {
            subscribed = Set.copyOf(subscribed);
            responses = Set.copyOf(responses);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A silence request carries only the duration. The handler clamps it to the configured maximum,
     * so a crafted packet cannot ask for more silence than the server allows.
     */
    public record AlarmSilence(BlockPos pos, int minutes) implements CustomPacketPayload {

        public static final Type<AlarmSilence> TYPE =
                new Type<>(id("alarm_silence"));

        public static final StreamCodec<FriendlyByteBuf, AlarmSilence> STREAM_CODEC =
                StreamCodec.of(
                        (buf, v) -> {
                            buf.writeBlockPos(v.pos);
                            // The minutes go out as a raw varint with no range check, so any int,
                            // negative included, can reach the handler, which clamps it.
                            buf.writeVarInt(v.minutes);
                        },
                        buf -> new AlarmSilence(buf.readBlockPos(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void declare() {
        if (declared) {
            return;
        }
        declared = true;
        // The snapshot is registered as clientbound and the other two packets as serverbound.
        SecurityNetwork.clientbound(AlarmSnapshot.TYPE, AlarmSnapshot.STREAM_CODEC, ClientAlarmState::accept);
        SecurityNetwork.serverbound(AlarmConfigure.TYPE, AlarmConfigure.STREAM_CODEC, AlarmPayloadHandlers::handleConfigure);
        SecurityNetwork.serverbound(AlarmSilence.TYPE, AlarmSilence.STREAM_CODEC, AlarmPayloadHandlers::handleSilence);
    }

    private static Identifier id(String path) {
        // Every packet id lives in the nerosecurity namespace.
        return Identifier.fromNamespaceAndPath("nerosecurity", path);
    }

    // ----------------------------------------------------------------- codec helpers

    static <E extends Enum<E>> void writeSet(FriendlyByteBuf buf, java.util.Set<E> set) {
        // For example, a set holding the constants with ordinals 0 and 2 is written as 2, 0, 2.
        // Because values travel as ordinals, both sides must declare the enum constants in the
        // same order.
        buf.writeVarInt(set.size());
        for (E value : set) {
            buf.writeVarInt(value.ordinal());
        }
    }

    static <E extends Enum<E>> EnumSet<E> readSet(FriendlyByteBuf buf, E[] values, EnumSet<E> into) {
        int count = buf.readVarInt();
        // A set cannot hold more distinct values than the enum has constants, so a larger or
        // negative count is rejected before any entries are read. Repeated ordinals within the
        // count just collapse into one entry.
        if (count < 0 || count > values.length) {
            throw new DecoderException("alarm set too large");
        }
        for (int i = 0; i < count; i++) {
            int ordinal = buf.readVarInt();
            // Each ordinal is checked against the enum's constant count before indexing values.
            // For a 3-constant enum, 3 or -1 fails here.
            if (ordinal < 0 || ordinal >= values.length) {
                throw new DecoderException("alarm set entry out of range");
            }
            into.add(values[ordinal]);
        }
        return into;
    }

    static EnumSet<SecurityEventType> readTypes(FriendlyByteBuf buf) {
        // A fresh empty EnumSet is passed in, so each decode builds its own set.
        return readSet(buf, SecurityEventType.values(), EnumSet.noneOf(SecurityEventType.class));
    }

    static EnumSet<AlarmResponse> readResponses(FriendlyByteBuf buf) {
        return readSet(buf, AlarmResponse.values(), EnumSet.noneOf(AlarmResponse.class));
    }
}
