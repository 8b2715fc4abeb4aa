// Stand-in for Minecraft's LocalPlayer: the player this client controls.
package net.minecraft.client.player;

import java.util.OptionalInt;
import java.util.function.IntConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jetbrains.annotations.Nullable;

/**
 * The client's own player, in the client's level. Menus are opened by the server, never by the
 * client; closing the open container tells the host's closer its container id, so the server can
 * close its side.
 */
public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    private @Nullable IntConsumer containerCloser;

    public LocalPlayer(ClientLevel level, NameAndId profile) {
        super(level, profile);
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    /** The client opens no menus itself: the server opens them and the client follows. */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return OptionalInt.empty();
    }

    /** Closes the open container, if any, and tells the host's closer its id. */
    public void closeContainer() {
        AbstractContainerMenu open = containerMenu;
        containerMenu = null;
        if (open != null && containerCloser != null) {
            containerCloser.accept(open.containerId);
        }
    }

    /** Host: told the container id whenever this player closes a container. */
    public void setContainerCloser(@Nullable IntConsumer closer) {
        this.containerCloser = closer;
    }
}
