/*
 * Defines the network payloads for the programmer screen: one snapshot sent from server to client
 * and three requests (write, clone, wipe) sent from client to server, each tied to a block
 * position. declare() registers all four with SecurityNetwork, sending snapshots to
 * ClientProgrammerState::accept and the requests to the matching ProgrammerPayloadHandlers method.
 * Each stream codec writes its fields in a fixed order and reads them back in that same order, so
 * any change to one side must be made on the other. Access levels are encoded through
 * AccessLevel.STREAM_CODEC via the shared helpers.
 */
package za.co.weldedor.nerosecurity.menu;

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
import za.co.weldedor.nerosecurity.client.ClientProgrammerState;
import za.co.weldedor.nerosecurity.network.SecurityNetwork;

public final class ProgrammerPayloads {
    /**
     * Set on the first declare() call so that later calls return early instead of registering the
     * same payload types again.
     */
    private static boolean declared;

    private ProgrammerPayloads() {
    }

    public static void declare() {
        if (declared) {
            return;
        }
        // The flag is set before the registration calls, so if one of them throws, a later call to
        // declare() will not retry.
        declared = true;
        SecurityNetwork.clientbound(ProgrammerSnapshot.TYPE, ProgrammerSnapshot.STREAM_CODEC, ClientProgrammerState::accept);
        SecurityNetwork.serverbound(ProgrammerWrite.TYPE, ProgrammerWrite.STREAM_CODEC, ProgrammerPayloadHandlers::handleWrite);
        SecurityNetwork.serverbound(ProgrammerClone.TYPE, ProgrammerClone.STREAM_CODEC, ProgrammerPayloadHandlers::handleClone);
        SecurityNetwork.serverbound(ProgrammerWipe.TYPE, ProgrammerWipe.STREAM_CODEC, ProgrammerPayloadHandlers::handleWipe);
    }

    /**
     * Every payload id shares the "nerosecurity" namespace; for example, "programmer_wipe" becomes
     * nerosecurity:programmer_wipe.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("nerosecurity", path);
    }

    /**
     * Takes a FriendlyByteBuf so it serves both the plain codecs and the snapshot's
     * RegistryFriendlyByteBuf codec, since the latter is a subclass of the former.
     */
    private static void writeLevel(FriendlyByteBuf buf, AccessLevel level) {
        AccessLevel.STREAM_CODEC.encode(buf, level);
    }

    private static AccessLevel readLevel(FriendlyByteBuf buf) {
        return AccessLevel.STREAM_CODEC.decode(buf);
    }

    /**
     * Server-side state of the programmer at pos: the viewer's level, whether a module is present,
     * the basic maximum level, cards issued against the card cap, and an ok flag with an optional
     * message.
     */
    public record ProgrammerSnapshot(
            BlockPos pos,
            AccessLevel viewerLevel,
            boolean hasModule,
            AccessLevel basicMaxLevel,
            int cardsIssued,
            int cardCap,
            boolean ok,
            @Nullable Component message
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ProgrammerSnapshot> TYPE = new CustomPacketPayload.Type<>(id("programmer_snapshot"));
        /**
         * Uses a RegistryFriendlyByteBuf because ComponentSerialization.TRUSTED_STREAM_CODEC,
         * which encodes the message, requires that buffer type.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ProgrammerSnapshot> STREAM_CODEC = StreamCodec.of(
                (buf, value) -> write(buf, value),
                buf -> read(buf)
        );

        private static void write(RegistryFriendlyByteBuf buf, ProgrammerSnapshot value) {
            buf.writeBlockPos(value.pos);
            writeLevel(buf, value.viewerLevel);
            buf.writeBoolean(value.hasModule);
            writeLevel(buf, value.basicMaxLevel);
            // Negative counts are clamped to zero before writing and clamped again when read, so a
            // decoded snapshot never holds a negative count; for example, cardsIssued -3 arrives
            // as 0.
            buf.writeVarInt(Math.max(0, value.cardsIssued));
            buf.writeVarInt(Math.max(0, value.cardCap));
            buf.writeBoolean(value.ok);
            // A presence flag goes before the component, and read() checks the same flag, so a
            // null message costs one boolean and adds no component bytes.
            buf.writeBoolean(value.message != null);
            if (value.message != null) {
                ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, value.message);
            }
        }

        private static ProgrammerSnapshot read(RegistryFriendlyByteBuf buf) {
            BlockPos pos = buf.readBlockPos();
            AccessLevel viewer = readLevel(buf);
            boolean hasModule = buf.readBoolean();
            AccessLevel basicMax = readLevel(buf);
            int issued = Math.max(0, buf.readVarInt());
            int cap = Math.max(0, buf.readVarInt());
            boolean ok = buf.readBoolean();
            Component message = buf.readBoolean() ? ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf) : null;
            return new ProgrammerSnapshot(pos, viewer, hasModule, basicMax, issued, cap, ok, message);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        @Override
        @Nullable public Component message() {
            return message;
        }
    }

    /**
     * Carries the chosen level and the encrypted and bind flags for the programmer at pos; the
     * server acts on it in ProgrammerPayloadHandlers.handleWrite.
     */
    public record ProgrammerWrite(
            BlockPos pos,
            AccessLevel level,
            boolean encrypted,
            boolean bind
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ProgrammerWrite> TYPE = new CustomPacketPayload.Type<>(id("programmer_write"));
        public static final StreamCodec<FriendlyByteBuf, ProgrammerWrite> STREAM_CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeBlockPos(value.pos);
                    writeLevel(buf, value.level);
                    buf.writeBoolean(value.encrypted);
                    buf.writeBoolean(value.bind);
                },
                buf -> new ProgrammerWrite(
                        buf.readBlockPos(),
                        readLevel(buf),
                        buf.readBoolean(),
                        buf.readBoolean()
                )
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries only the position; what a clone does is decided in
     * ProgrammerPayloadHandlers.handleClone.
     */
    public record ProgrammerClone(BlockPos pos) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ProgrammerClone> TYPE = new CustomPacketPayload.Type<>(id("programmer_clone"));
        public static final StreamCodec<FriendlyByteBuf, ProgrammerClone> STREAM_CODEC = StreamCodec.of(
                (buf, value) -> buf.writeBlockPos(value.pos),
                buf -> new ProgrammerClone(buf.readBlockPos())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries only the position; ProgrammerPayloadHandlers.handleWipe decides what it does.
     */
    public record ProgrammerWipe(BlockPos pos) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ProgrammerWipe> TYPE = new CustomPacketPayload.Type<>(id("programmer_wipe"));
        public static final StreamCodec<FriendlyByteBuf, ProgrammerWipe> STREAM_CODEC = StreamCodec.of(
                (buf, value) -> buf.writeBlockPos(value.pos),
                buf -> new ProgrammerWipe(buf.readBlockPos())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
