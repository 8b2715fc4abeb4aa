package za.co.weldedor.nerosecurity.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerosecurity.client.ClientFieldPassability;
import za.co.weldedor.nerosecurity.client.ClientHubState;
import za.co.weldedor.nerosecurity.client.ClientProgrammerState;
import za.co.weldedor.nerosecurity.client.feedback.ClientDeviceFeedback;
import za.co.weldedor.nerosecurity.client.screen.alarm.ClientAlarmState;
import za.co.weldedor.nerosecurity.client.screen.chest.ClientChestState;
import za.co.weldedor.nerosecurity.client.screen.door.ClientDoorState;
import za.co.weldedor.nerosecurity.client.screen.field.ClientFieldState;
import za.co.weldedor.nerosecurity.client.screen.monitor.ClientMonitorState;
import za.co.weldedor.nerosecurity.client.screen.sensor.ClientSensorState;
import za.co.weldedor.nerosecurity.feedback.FeedbackPayloads;
import za.co.weldedor.nerosecurity.menu.HubPayloadHandlers;
import za.co.weldedor.nerosecurity.menu.HubPayloads;
import za.co.weldedor.nerosecurity.menu.ProgrammerPayloads;
import za.co.weldedor.nerosecurity.menu.alarm.AlarmPayloads;
import za.co.weldedor.nerosecurity.menu.chest.ChestPayloads;
import za.co.weldedor.nerosecurity.menu.door.DoorPayloads;
import za.co.weldedor.nerosecurity.menu.field.FieldPayloads;
import za.co.weldedor.nerosecurity.menu.monitor.MonitorPayloads;
import za.co.weldedor.nerosecurity.menu.sensor.SensorPayloads;
import za.co.weldedor.nerosecurity.privacy.PrivacyPayloads;

/**
 * The hub channel: one table of every payload the mod sends, filled by each subsystem's
 * {@code declare()} and replayed by the running loader's network glue.
 */
public final class SecurityNetwork {
    private static final List<Declaration<?>> DECLARATIONS = new ArrayList<>();
    private static boolean registered;

    private SecurityNetwork() {
    }

    /** One payload type: its codec and the handler on the receiving side. */
    public record Declaration<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            boolean toClient,
            Consumer<T> clientHandler,
            BiConsumer<T, ServerPlayer> serverHandler) {
    }

    /** Declares a server-to-client payload handled by {@code handler} on the client. */
    public static <T extends CustomPacketPayload> void clientbound(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Consumer<T> handler) {
        DECLARATIONS.add(new Declaration<>(type, codec, true, handler, null));
    }

    /**
     * Declares a client-to-server payload. The handler runs on the server thread with the sending
     * player; the loader glue makes sure of the thread.
     */
    public static <T extends CustomPacketPayload> void serverbound(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, ServerPlayer> handler) {
        DECLARATIONS.add(new Declaration<>(type, codec, false, null, handler));
    }

    /** Fills the table once: the hub payloads and every subsystem's declarations. */
    public static void registerCommon() {
        if (registered) {
            return;
        }
        registered = true;
        clientbound(HubPayloads.HubSnapshot.TYPE, HubPayloads.HubSnapshot.STREAM_CODEC, ClientHubState::accept);
        serverbound(HubPayloads.HubSetMember.TYPE, HubPayloads.HubSetMember.STREAM_CODEC, HubPayloadHandlers::handleSetMember);
        serverbound(HubPayloads.HubAddMember.TYPE, HubPayloads.HubAddMember.STREAM_CODEC, HubPayloadHandlers::handleAddMember);
        serverbound(HubPayloads.HubLockdown.TYPE, HubPayloads.HubLockdown.STREAM_CODEC, HubPayloadHandlers::handleLockdown);
        serverbound(HubPayloads.HubRename.TYPE, HubPayloads.HubRename.STREAM_CODEC, HubPayloadHandlers::handleRename);
        FeedbackPayloads.declare();
        ProgrammerPayloads.declare();
        DoorPayloads.declare();
        SensorPayloads.declare();
        FieldPayloads.declare();
        AlarmPayloads.declare();
        MonitorPayloads.declare();
        ChestPayloads.declare();
        PrivacyPayloads.declare();
    }

    /** Every declared payload, in declaration order. */
    public static List<Declaration<?>> declarations() {
        return Collections.unmodifiableList(DECLARATIONS);
    }

    /** Forgets every client-side mirror, on disconnect or logout. */
    public static void clearClientCaches() {
        ClientHubState.clear();
        ClientProgrammerState.clear();
        ClientDoorState.clear();
        ClientSensorState.clear();
        ClientFieldState.clear();
        ClientAlarmState.clear();
        ClientMonitorState.clear();
        ClientChestState.clear();
        ClientFieldPassability.clear();
        ClientDeviceFeedback.clear();
    }
}
