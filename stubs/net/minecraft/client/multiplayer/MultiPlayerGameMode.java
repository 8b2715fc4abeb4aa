// Stand-in for Minecraft's MultiPlayerGameMode: the client's player actions sent to the server (here menu slot clicks).
package net.minecraft.client.multiplayer;

import net.minecraft.world.inventory.ClickType;

/** Sends the local player's clicks on the open menu's slots to the server through the host's sender. */
public class MultiPlayerGameMode {
    /** Host: hands a slot click of menu {@code containerId} to the server, which runs it on its menu. */
    @FunctionalInterface
    public interface ContainerClickSender {
        void send(int containerId, int slotId, int button, ClickType clickType);
    }

    private final ContainerClickSender sender;

    public MultiPlayerGameMode(ContainerClickSender sender) {
        this.sender = sender;
    }

    /** The player clicked slot {@code slotId} of menu {@code containerId}; the server's menu takes the click and sends back what changed. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType) {
        sender.send(containerId, slotId, button, clickType);
    }
}
