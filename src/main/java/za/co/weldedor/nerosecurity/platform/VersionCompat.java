package za.co.weldedor.nerosecurity.platform;

import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The platform seam for calls that vary by Minecraft version. Call sites route through here, so
 * a version migration only needs to edit this file.
 */
public final class VersionCompat {
    private VersionCompat() {
    }

    /** Shows an action-bar / overlay message to the player. */
    public static void overlay(Player player, Component message) {
        // Goes to the action bar rather than chat, so repeated notices do not fill the chat log.
        player.sendOverlayMessage(message);
    }

    /** Sends a chat/system-line message to the player. */
    public static void systemMessage(Player player, Component message) {
        player.sendSystemMessage(message);
    }

    /** The predicate for "a gamemaster running the command". */
    public static Predicate<CommandSourceStack> gamemasters() {
        // Limits the command to sources at the gamemaster permission level.
        return Commands.hasPermission(Commands.LEVEL_GAMEMASTERS);
    }

    /** The player's server level. */
    public static ServerLevel serverLevel(ServerPlayer player) {
        // Relies on ServerPlayer#level() returning a ServerLevel. If that return type changes,
        // only this line needs editing.
        return player.level();
    }
}
