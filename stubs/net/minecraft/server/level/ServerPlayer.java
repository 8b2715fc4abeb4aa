// Stand-in for Minecraft's ServerPlayer: only the members this mod calls, plus its permission level and the open-menu upkeep the host drives.
package net.minecraft.server.level;

import java.util.OptionalInt;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jetbrains.annotations.Nullable;

/** A player connected to a server, standing in a {@link ServerLevel}. */
public class ServerPlayer extends Player {
    /** Container ids run from 1 to this, then start again. */
    private static final int MAX_CONTAINER_ID = 100;

    private int permissionLevel;
    private int containerCounter;
    private @Nullable Component containerTitle;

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

    /**
     * Closes any open menu, then has the provider build a menu for the next container id (1 to
     * 100) and keeps it as {@link #containerMenu}. Empty when there is no provider or it built
     * no menu.
     */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != null) {
            closeContainer();
        }
        containerCounter = containerCounter % MAX_CONTAINER_ID + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        containerTitle = provider.getDisplayName();
        return OptionalInt.of(menu.containerId);
    }

    /** Closes the open menu, if any, telling the menu it was closed. */
    public void closeContainer() {
        AbstractContainerMenu menu = containerMenu;
        containerMenu = null;
        containerTitle = null;
        if (menu != null) {
            menu.removed(this);
        }
    }

    /** The title of the open menu, or null when none is open. */
    public @Nullable Component containerTitle() {
        return containerTitle;
    }

    /**
     * The per-tick upkeep of the open menu: closes it once it is no longer valid for this
     * player, otherwise sends its changes to its listeners. The host calls this every tick.
     */
    public void tickOpenMenu() {
        AbstractContainerMenu menu = containerMenu;
        if (menu == null) {
            return;
        }
        if (!menu.stillValid(this)) {
            closeContainer();
            return;
        }
        menu.broadcastChanges();
    }
}
