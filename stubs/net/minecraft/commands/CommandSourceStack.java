// Stand-in for Minecraft's CommandSourceStack: who runs a command, with what permission, and where replies go.
package net.minecraft.commands;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The source of a command: a player (made by {@link ServerPlayer#createCommandSourceStack()}) or the
 * console (a null player). Replies are recorded in {@link #messages()} and also shown to the player.
 */
public class CommandSourceStack {
    /** One reply sent to this source. */
    public record Message(boolean failure, Component text) {
    }

    private final MinecraftServer server;
    private final @Nullable ServerPlayer player;
    private final int permissionLevel;
    private final List<Message> messages = new CopyOnWriteArrayList<>();

    /** A source on {@code server} acting as {@code player} (null for the console) with this permission level (0-4). */
    public CommandSourceStack(MinecraftServer server, @Nullable ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** The player running the command, or null for the console. */
    public @Nullable ServerPlayer getPlayer() {
        return player;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * Replies with a success line. With {@code broadcastToAdmins}, the line is also shown to the other
     * online gamemasters.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        reply(new Message(false, text));
        if (broadcastToAdmins) {
            for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                if (other != player && other.getPermissionLevel() >= Commands.LEVEL_GAMEMASTERS) {
                    other.sendSystemMessage(text);
                }
            }
        }
    }

    /** Replies with a failure line. */
    public void sendFailure(Component message) {
        reply(new Message(true, message));
    }

    /** Every reply sent to this source, oldest first (a read-only view). */
    public List<Message> messages() {
        return Collections.unmodifiableList(messages);
    }

    private void reply(Message message) {
        messages.add(message);
        if (player != null) {
            player.sendSystemMessage(message.text());
        }
    }
}
