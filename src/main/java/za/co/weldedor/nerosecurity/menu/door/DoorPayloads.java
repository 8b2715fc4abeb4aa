/*
 * Defines the two door packets and their wire format. DoorSnapshot goes server to client with the
 * door's full state and an optional result message. DoorConfigure goes client to server with the
 * requested settings. declare registers both with SecurityNetwork, binding the snapshot to the
 * client door state and the configure packet to DoorPayloadHandlers.handleConfigure. Each codec
 * writes and reads its fields in one fixed order; changing either side alone would misread every
 * field after the change.
 */
package za.co.weldedor.nerosecurity.menu.door;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.network.SecurityNetwork;

/** Door packet codecs and their registration. */
public final class DoorPayloads {
    /**
     * Guard so that calling declare again does not register the packets a second time.
     */
    private static boolean declared;
    private DoorPayloads() {}

    public static void declare() {
        if (declared) return;
        declared = true;
        SecurityNetwork.clientbound(DoorSnapshot.TYPE, DoorSnapshot.STREAM_CODEC,
                za.co.weldedor.nerosecurity.client.screen.door.ClientDoorState::accept);
        SecurityNetwork.serverbound(DoorConfigure.TYPE, DoorConfigure.STREAM_CODEC,
                DoorPayloadHandlers::handleConfigure);
    }

    /**
     * Server → client: the door's settings and state in one compound packet.
     */
    public record DoorSnapshot(BlockPos pos, za.co.weldedor.nerosecurity.access.AccessLevel minLevel, boolean keycardOnly,
                               za.co.weldedor.nerosecurity.block.door.RedstoneMode mode, boolean residentsPass,
                               long energy, long capacity,
                               boolean lockdown, boolean linked,
                               za.co.weldedor.nerosecurity.access.AccessLevel viewerLevel,
                               String installationName,
                               boolean redstoneAllowed,
                               boolean ok,
                               @Nullable net.minecraft.network.chat.Component message) implements CustomPacketPayload {
        /**
         * Packet ids live in the "nerosecurity" namespace.
         */
        public static final Type<DoorSnapshot> TYPE = new Type<>(id("door_snapshot"));
        public static final StreamCodec<RegistryFriendlyByteBuf, DoorSnapshot> STREAM_CODEC =
                StreamCodec.of((buf, v) -> {
                    buf.writeBlockPos(v.pos);
                    writeLevel(buf, v.minLevel);
                    buf.writeBoolean(v.keycardOnly);
                    za.co.weldedor.nerosecurity.block.door.RedstoneMode.STREAM_CODEC.encode(buf, v.mode);
                    buf.writeBoolean(v.residentsPass);
                    buf.writeVarLong(Math.max(0, v.energy));
                    buf.writeVarLong(Math.max(0, v.capacity));
                    buf.writeBoolean(v.lockdown);
                    buf.writeBoolean(v.linked);
                    writeLevel(buf, v.viewerLevel);
                    buf.writeUtf(v.installationName, Installation.NAME_MAX);
                    buf.writeBoolean(v.redstoneAllowed);
                    // The ok flag and optional message are written by SnapshotMessages and read
                    // back by readOk then readMessage, in that order.
                    za.co.weldedor.nerosecurity.menu.SnapshotMessages.write(buf, v.ok, v.message);
                }, buf -> new DoorSnapshot(
                        buf.readBlockPos(), readLevel(buf),
                        buf.readBoolean(),
                        za.co.weldedor.nerosecurity.block.door.RedstoneMode.STREAM_CODEC.decode(buf),
                        buf.readBoolean(),
                        Math.max(0, buf.readVarLong()), Math.max(0, buf.readVarLong()),
                        buf.readBoolean(), buf.readBoolean(),
                        readLevel(buf),
                        buf.readUtf(Installation.NAME_MAX),
                        buf.readBoolean(),
                        za.co.weldedor.nerosecurity.menu.SnapshotMessages.readOk(buf),
                        za.co.weldedor.nerosecurity.menu.SnapshotMessages.readMessage(buf)));

        /**
         * Runs for snapshots built on the server and for decoded ones. A null name becomes empty,
         * and a name longer than NAME_MAX keeps only its first NAME_MAX characters; for example,
         * NAME_MAX + 5 characters lose the last 5.
         */
        public DoorSnapshot {
            installationName = installationName == null ? ""
                    : installationName.length() > Installation.NAME_MAX ? installationName.substring(0, Installation.NAME_MAX) : installationName;
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        @Override
        @Nullable
        public Component message() {
            return message;
        }
    }

    /** Client → server: new door settings. */
    public record DoorConfigure(BlockPos pos, za.co.weldedor.nerosecurity.access.AccessLevel minLevel, boolean keycardOnly,
                                za.co.weldedor.nerosecurity.block.door.RedstoneMode mode,
                                boolean residentsPass) implements CustomPacketPayload {
        public static final Type<DoorConfigure> TYPE = new Type<>(id("door_configure"));
        /**
         * Encodes position, minimum level, keycard flag, mode and residents flag in that order, on
         * a plain FriendlyByteBuf.
         */
        public static final StreamCodec<FriendlyByteBuf, DoorConfigure> STREAM_CODEC =
                StreamCodec.of((buf, v) -> {
                    buf.writeBlockPos(v.pos);
                    writeLevel(buf, v.minLevel);
                    buf.writeBoolean(v.keycardOnly);
                    za.co.weldedor.nerosecurity.block.door.RedstoneMode.STREAM_CODEC.encode(buf, v.mode);
                    buf.writeBoolean(v.residentsPass);
                }, buf -> new DoorConfigure(
                        buf.readBlockPos(), readLevel(buf), buf.readBoolean(),
                        za.co.weldedor.nerosecurity.block.door.RedstoneMode.STREAM_CODEC.decode(buf),
                        buf.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("nerosecurity", path);
    }

    /**
     * Both packets share the AccessLevel codec through these two helpers.
     */
    private static za.co.weldedor.nerosecurity.access.AccessLevel readLevel(FriendlyByteBuf buf) {
        return za.co.weldedor.nerosecurity.access.AccessLevel.STREAM_CODEC.decode(buf);
    }

    private static void writeLevel(FriendlyByteBuf buf, za.co.weldedor.nerosecurity.access.AccessLevel level) {
        za.co.weldedor.nerosecurity.access.AccessLevel.STREAM_CODEC.encode(buf, level);
    }
}
