// Stand-in for Forge's PacketDistributor: where a payload sent through a channel goes.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** {@code PLAYER.with(player)} sends to one player's client; {@code SERVER.noArg()} sends to the server. */
public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(NetworkDirection.PLAY_TO_SERVER);

    private final NetworkDirection direction;

    private PacketDistributor(NetworkDirection direction) {
        this.direction = direction;
    }

    public PacketTarget with(T target) {
        if (!(target instanceof ServerPlayer player)) {
            throw new IllegalArgumentException("Not a player: " + target);
        }
        return new PacketTarget(direction, player);
    }

    public PacketTarget noArg() {
        return new PacketTarget(direction, null);
    }

    /** A direction and, towards a client, the player whose client it is. */
    public record PacketTarget(NetworkDirection direction, @Nullable ServerPlayer player) {
    }
}
