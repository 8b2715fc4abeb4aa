package za.co.weldedor.nerosecurity.access;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.platform.VersionCompat;

/**
 * Whether an actor may bypass arbitration as administrator. Injected so command sources that are
 * not players still have a sane answer.
 */
@FunctionalInterface
public interface AdminCheck {

    /**
     * Never grants admin, so every query goes through arbitration.
     */
    AdminCheck NONE = (server, actor) -> false;

    /** The production check: server truth, via the version-aware permission seam. */
    AdminCheck SERVER = (server, actor) -> {
        if (server == null || actor == null) {
            return false;
        }
        // Only online players can be admin; an offline UUID gets false.
        final ServerPlayer player = server.getPlayerList().getPlayer(actor);
        return player != null && VersionCompat.gamemasters().test(player.createCommandSourceStack());
    };

    boolean isAdmin(@Nullable MinecraftServer server, UUID actor);

    /** Admin for a command source that passes the gamemaster check (console, command block). */
    static AdminCheck forSource(final CommandSourceStack source) {
        // The check ignores the server and actor it is given and tests the captured source, so the
        // result only fits queries made for that source.
        return (server, actor) -> VersionCompat.gamemasters().test(source);
    }
}
