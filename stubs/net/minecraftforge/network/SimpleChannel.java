// Stand-in for Forge's SimpleChannel: a network channel carrying play-phase payloads each way.
package net.minecraftforge.network;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * One network in one process. A payload type is added for one direction with its codec and its
 * handler. Sending writes the payload with its codec and reads it back, as the wire would. A
 * payload to the client's player is queued and handled on the client thread when the client
 * handles its network ({@link #flushClient}); any other player's is dropped. A payload to the
 * server comes from the client's player; its handler's enqueued work runs on the server thread.
 */
public final class SimpleChannel {
    private record Entry<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            BiConsumer<T, CustomPayloadEvent.Context> handler) {
    }

    private static volatile @Nullable ServerPlayer clientPlayer;
    private static volatile @Nullable BiConsumer<ServerPlayer, CustomPacketPayload> observer;
    private static final Queue<Runnable> CLIENT_PENDING = new ConcurrentLinkedQueue<>();

    private final Identifier name;
    private final int version;
    private final Map<Identifier, Entry<?>> toClient = new ConcurrentHashMap<>();
    private final Map<Identifier, Entry<?>> toServer = new ConcurrentHashMap<>();

    SimpleChannel(Identifier name, int version) {
        this.name = name;
        this.version = version;
    }

    public Identifier getName() {
        return name;
    }

    public int getProtocolVersion() {
        return version;
    }

    /** Adds {@code type} for {@code direction}; a type may be added once per direction. */
    public <T extends CustomPacketPayload> SimpleChannel add(NetworkDirection direction, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, CustomPayloadEvent.Context> handler) {
        Map<Identifier, Entry<?>> table = direction == NetworkDirection.PLAY_TO_CLIENT ? toClient : toServer;
        if (table.putIfAbsent(type.id(), new Entry<>(codec, handler)) != null) {
            throw new IllegalArgumentException("Payload " + type.id() + " is already on " + name + " " + direction);
        }
        return this;
    }

    /** Sends {@code payload} to {@code target}; fails when its type is not added for that direction. */
    public void send(CustomPacketPayload payload, PacketDistributor.PacketTarget target) {
        if (target.direction() == NetworkDirection.PLAY_TO_CLIENT) {
            ServerPlayer player = target.player();
            Delivery<?> delivery = travel(toClient, payload, NetworkDirection.PLAY_TO_CLIENT);
            BiConsumer<ServerPlayer, CustomPacketPayload> watcher = observer;
            if (watcher != null) {
                watcher.accept(player, delivery.payload());
            }
            if (player != null && player == clientPlayer) {
                CLIENT_PENDING.add(() -> delivery.handle(new CustomPayloadEvent.Context(null, Runnable::run)));
            }
            return;
        }
        ServerPlayer sender = clientPlayer;
        if (sender == null) {
            throw new IllegalStateException("No client is connected");
        }
        travel(toServer, payload, NetworkDirection.PLAY_TO_SERVER)
                .handle(new CustomPayloadEvent.Context(sender, ServerLifecycleHooks::execute));
    }

    /** A payload read back off the wire with the handler of its type. */
    private record Delivery<T extends CustomPacketPayload>(T payload, BiConsumer<T, CustomPayloadEvent.Context> handler) {
        void handle(CustomPayloadEvent.Context context) {
            handler.accept(payload, context);
            context.setPacketHandled(true);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> Delivery<T> travel(Map<Identifier, Entry<?>> table, T payload,
            NetworkDirection direction) {
        Identifier id = payload.type().id();
        Entry<T> entry = (Entry<T>) table.get(id);
        if (entry == null) {
            throw new IllegalArgumentException("Payload " + id + " is not on " + name + " " + direction);
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        try {
            entry.codec().encode(buf, payload);
            T decoded = entry.codec().decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " unread bytes");
            }
            return new Delivery<>(decoded, entry.handler());
        } finally {
            buf.release();
        }
    }

    /** Host: the player the client plays as, or null when no client is connected. */
    public static void setClientPlayer(@Nullable ServerPlayer player) {
        clientPlayer = player;
    }

    /** Host: is told of every payload sent to a player (after the round trip); null stops it. */
    public static void setObserver(@Nullable BiConsumer<ServerPlayer, CustomPacketPayload> watcher) {
        observer = watcher;
    }

    /** Host, on the client thread: the client handles the payloads that reached it, in order. */
    public static void flushClient() {
        for (Runnable next = CLIENT_PENDING.poll(); next != null; next = CLIENT_PENDING.poll()) {
            next.run();
        }
    }
}
