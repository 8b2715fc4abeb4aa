// Stand-in for NeoForge's NetworkRegistry: the registered payload types, and one network in one process.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.jetbrains.annotations.Nullable;

/**
 * A payload travels only in a direction its type was registered for: it is written with its codec
 * into a buffer and read back, as the connection would. Server-to-client payloads for the client's
 * player (named by the host with {@link #setClientPlayer}) wait for the client's thread
 * ({@link #flushClient()}); client-to-server payloads are handled at once on the calling thread,
 * which in the host is the server's thread.
 */
public final class NetworkRegistry {
    private record Channel<T extends CustomPacketPayload>(String version,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    private static final Map<Identifier, Channel<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static final Map<Identifier, Channel<?>> TO_SERVER = new ConcurrentHashMap<>();
    private static final Queue<Runnable> CLIENT_PENDING = new ConcurrentLinkedQueue<>();
    private static volatile @Nullable ServerPlayer clientPlayer;
    private static volatile @Nullable BiConsumer<ServerPlayer, CustomPacketPayload> observer;

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(boolean toClient, String version, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Map<Identifier, Channel<?>> table = toClient ? TO_CLIENT : TO_SERVER;
        if (table.putIfAbsent(type.id(), new Channel<>(version, codec, handler)) != null) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered");
        }
    }

    /** Sends {@code payload} to {@code player}; fails when its type is not registered server-to-client. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Channel<CustomPacketPayload> channel = channel(TO_CLIENT, payload);
        CustomPacketPayload received = roundTrip(channel, payload);
        BiConsumer<ServerPlayer, CustomPacketPayload> watcher = observer;
        if (watcher != null) {
            watcher.accept(player, received);
        }
        if (player == clientPlayer) {
            CLIENT_PENDING.add(() -> channel.handler().handle(received, () -> Minecraft.getInstance().player));
        }
    }

    /** Sends {@code payload} from the client's player to the server; fails with no client or an unregistered type. */
    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer sender = clientPlayer;
        if (sender == null) {
            throw new IllegalStateException("No client is connected");
        }
        Channel<CustomPacketPayload> channel = channel(TO_SERVER, payload);
        channel.handler().handle(roundTrip(channel, payload), () -> sender);
    }

    /** Host: the player the client plays as, or null when no client is connected. */
    public static void setClientPlayer(@Nullable ServerPlayer player) {
        clientPlayer = player;
    }

    /** Host: is told of every payload sent to a player (after the round trip); null stops it. */
    public static void setObserver(@Nullable BiConsumer<ServerPlayer, CustomPacketPayload> watcher) {
        observer = watcher;
    }

    /** Host: the client handles the payloads that reached it, in order. */
    public static void flushClient() {
        for (Runnable next = CLIENT_PENDING.poll(); next != null; next = CLIENT_PENDING.poll()) {
            next.run();
        }
    }

    @SuppressWarnings("unchecked")
    private static Channel<CustomPacketPayload> channel(Map<Identifier, Channel<?>> table, CustomPacketPayload payload) {
        Channel<?> channel = table.get(payload.type().id());
        if (channel == null) {
            throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered "
                    + (table == TO_CLIENT ? "server-to-client" : "client-to-server"));
        }
        return (Channel<CustomPacketPayload>) channel;
    }

    /** Writes the payload into a fresh buffer and reads it back; every written byte must be read. */
    private static CustomPacketPayload roundTrip(Channel<CustomPacketPayload> channel, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        try {
            channel.codec().encode(buf, payload);
            CustomPacketPayload decoded = channel.codec().decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " unread bytes");
            }
            return decoded;
        } finally {
            buf.release();
        }
    }
}
