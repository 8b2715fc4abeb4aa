// Stand-in for Fabric API's ServerPlayNetworking: server-side payload receivers and sending to a player.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * One network in one process. {@link #send} writes the payload with its codec, reads it back and
 * hands it to the client's receiver when {@code player} is the client's player. Payloads from the
 * client arrive through {@link #deliver} and run on the calling (server) thread.
 */
public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile @Nullable BiConsumer<ServerPlayer, CustomPacketPayload> observer;

    private ServerPlayNetworking() {
    }

    /** Registers the receiver of {@code type}; false (and the old one kept) when it already has one. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Sends {@code payload} to {@code player}; fails when its type is not registered server-to-client. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload received = PayloadTypeRegistry.playS2C().roundTrip(payload);
        BiConsumer<ServerPlayer, CustomPacketPayload> watcher = observer;
        if (watcher != null) {
            watcher.accept(player, received);
        }
        ClientPlayNetworking.deliver(player, received);
    }

    /** Host: is told of every payload sent to a player (after the round trip); null stops it. */
    public static void setObserver(@Nullable BiConsumer<ServerPlayer, CustomPacketPayload> watcher) {
        observer = watcher;
    }

    /**
     * Runs the server receiver of a payload that arrived from {@code player}; a payload without a
     * receiver is dropped, as the server would ignore it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(ServerPlayer player, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler != null) {
            handler.receive(payload, new Context(player.level().getServer(), player));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** Where a received payload came from. */
    public record Context(MinecraftServer server, ServerPlayer player) {
    }
}
