/*
 * Defines the two payloads of the chest settings screen and their codecs. declare() registers
 * ChestSnapshot with ClientChestState::accept and ChestConfigure with
 * ChestPayloadHandlers.handleConfigure. Each codec's reader consumes fields in exactly the order
 * its writer produced them, so a field added on one side must be added at the same position on the
 * other. Access levels always go through AccessLevel.STREAM_CODEC, and a nullable level is
 * preceded by a presence flag.
 */
package za.co.weldedor.nerosecurity.menu.chest;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.block.chest.AutomationWhy;
import za.co.weldedor.nerosecurity.client.screen.chest.ClientChestState;
import za.co.weldedor.nerosecurity.menu.SnapshotMessages;
import za.co.weldedor.nerosecurity.network.SecurityNetwork;

/**
 * Wire format for the secure-chest settings screen: a clientbound snapshot and a serverbound
 * configure request.
 */
public final class ChestPayloads {

    /**
     * The flag is set before anything is registered, so every later call to declare() returns at
     * once.
     */
    private static boolean declared;

    private ChestPayloads() {}

    /** Registers codecs and handlers. Idempotent. */
    public static void declare() {
        if (declared) {
            return;
        }
        declared = true;
        SecurityNetwork.clientbound(ChestSnapshot.TYPE, ChestSnapshot.STREAM_CODEC, ClientChestState::accept);
        SecurityNetwork.serverbound(ChestConfigure.TYPE, ChestConfigure.STREAM_CODEC,
                ChestPayloadHandlers::handleConfigure);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("nerosecurity", path);
    }

    private static AccessLevel readLevel(FriendlyByteBuf buf) {
        return AccessLevel.STREAM_CODEC.decode(buf);
    }

    private static void writeLevel(FriendlyByteBuf buf, AccessLevel level) {
        AccessLevel.STREAM_CODEC.encode(buf, level);
    }

    /**
     * A null level is written as a single false byte. A present level is written as true followed
     * by the encoded level.
     */
    private static void writeOptionalLevel(FriendlyByteBuf buf, @Nullable AccessLevel level) {
        buf.writeBoolean(level != null);
        if (level != null) {
            writeLevel(buf, level);
        }
    }

    @Nullable
    private static AccessLevel readOptionalLevel(FriendlyByteBuf buf) {
        // This mirrors writeOptionalLevel: a false flag yields null and no further bytes are read.
        return buf.readBoolean() ? readLevel(buf) : null;
    }

    /**
     * Everything the settings screen renders. {@code pos} identifies the chest, {@code why} is the
     * server-computed automation reason, and {@code ok}/{@code message} carry the result of the
     * last action.
     */
    public record ChestSnapshot(
            BlockPos pos,
            AccessLevel minLevel,
            boolean keycardOnly,
            @Nullable AccessLevel automation,
            boolean automationAllowed,
            boolean lockdown,
            boolean linked,
            AccessLevel viewerLevel,
            AutomationWhy why,
            boolean ok,
            @Nullable Component message)
            implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<ChestSnapshot> TYPE =
                new CustomPacketPayload.Type<>(id("chest_snapshot"));

        public static final StreamCodec<RegistryFriendlyByteBuf, ChestSnapshot> STREAM_CODEC = StreamCodec.of(
                (buf, v) -> write(buf, v),
                ChestSnapshot::read);

        /**
         * The compact constructor replaces a null why with OFF, so write() can always take an
         * ordinal. For example, a snapshot built with why=null is sent as OFF's ordinal.
         */
        public ChestSnapshot {
            why = why == null ? AutomationWhy.OFF : why;
        }

        /**
         * Fields are written in component order except for the message pair, which
         * SnapshotMessages writes last. read() must follow this same sequence.
         */
        private static void write(RegistryFriendlyByteBuf buf, ChestSnapshot value) {
            buf.writeBlockPos(value.pos);
            writeLevel(buf, value.minLevel);
            buf.writeBoolean(value.keycardOnly);
            writeOptionalLevel(buf, value.automation);
            buf.writeBoolean(value.automationAllowed);
            buf.writeBoolean(value.lockdown);
            buf.writeBoolean(value.linked);
            writeLevel(buf, value.viewerLevel);
            // The reason is sent as its ordinal, so the client and server need the same
            // AutomationWhy constants in the same order.
            buf.writeVarInt(value.why.ordinal());
            // The ok flag and message are written by SnapshotMessages, and read() takes them back
            // with readOk and then readMessage.
            SnapshotMessages.write(buf, value.ok, value.message);
        }

        private static ChestSnapshot read(RegistryFriendlyByteBuf buf) {
            BlockPos pos = buf.readBlockPos();
            AccessLevel minLevel = readLevel(buf);
            boolean keycardOnly = buf.readBoolean();
            @Nullable AccessLevel automation = readOptionalLevel(buf);
            boolean automationAllowed = buf.readBoolean();
            boolean lockdown = buf.readBoolean();
            boolean linked = buf.readBoolean();
            AccessLevel viewerLevel = readLevel(buf);
            int whyOrdinal = buf.readVarInt();
            AutomationWhy[] whys = AutomationWhy.values();
            // A varint outside 0..values().length-1 fails decoding instead of throwing from the
            // array index. With five constants, 5 or -1 is rejected.
            if (whyOrdinal < 0 || whyOrdinal >= whys.length) {
                throw new DecoderException("chest automation reason out of range");
            }
            // The ok flag and message are decoded only after the reason ordinal has passed the
            // range check.
            boolean ok = SnapshotMessages.readOk(buf);
            @Nullable Component message = SnapshotMessages.readMessage(buf);
            return new ChestSnapshot(pos, minLevel, keycardOnly, automation, automationAllowed, lockdown,
                    linked, viewerLevel, whys[whyOrdinal], ok, message);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client → server: the target chest and the requested {@code min_level}/keycard settings. */
    public record ChestConfigure(BlockPos pos, AccessLevel minLevel, boolean keycardOnly)
            implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<ChestConfigure> TYPE =
                new CustomPacketPayload.Type<>(id("chest_configure"));

        /**
         * The codec uses a plain FriendlyByteBuf and writes pos, level and flag in that order. The
         * decoded pos is not trusted by itself: handleConfigure's bound() matches it against the
         * player's open menu before anything is applied.
         */
        public static final StreamCodec<FriendlyByteBuf, ChestConfigure> STREAM_CODEC =
                StreamCodec.of(
                        (buf, v) -> {
                            buf.writeBlockPos(v.pos);
                            writeLevel(buf, v.minLevel);
                            buf.writeBoolean(v.keycardOnly);
                        },
                        buf -> new ChestConfigure(buf.readBlockPos(), readLevel(buf), buf.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
