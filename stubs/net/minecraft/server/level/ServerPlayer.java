// Stand-in for Minecraft's ServerPlayer: only the members this mod calls, plus its permission level and open menu.
package net.minecraft.server.level;

import java.util.OptionalInt;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** A player connected to a server, standing in a {@link ServerLevel}. */
public class ServerPlayer extends Player {
    private int permissionLevel;
    private int containerCounter;
    private @Nullable MenuProvider openMenu;

    public ServerPlayer(ServerLevel level, NameAndId profile) {
        super(level, profile);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** The player's operator level, 0 (none) to 4. */
    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = Math.max(0, Math.min(4, permissionLevel));
    }

    /** A command source acting as this player, with the player's permission level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(level().getServer(), this, permissionLevel);
    }

    /** Opens the provider's menu (closing any open one) and returns its container id (1 to 100). */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        closeContainer();
        containerCounter = containerCounter % 100 + 1;
        openMenu = provider;
        return OptionalInt.of(containerCounter);
    }

    /** Closes the open menu, if any. */
    public void closeContainer() {
        openMenu = null;
    }

    /** The menu now open, or null. */
    public @Nullable MenuProvider currentMenu() {
        return openMenu;
    }
}
