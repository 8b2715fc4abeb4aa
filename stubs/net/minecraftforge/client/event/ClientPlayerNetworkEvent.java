// Stand-in for Forge's ClientPlayerNetworkEvent: the client's connection to a server.
package net.minecraftforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.eventbus.api.bus.EventBus;

import org.jetbrains.annotations.Nullable;

public final class ClientPlayerNetworkEvent {
    private ClientPlayerNetworkEvent() {
    }

    /** The client is leaving the server it played on. */
    public record LoggingOut(@Nullable LocalPlayer player) {
        public static final EventBus<LoggingOut> BUS = EventBus.create(LoggingOut.class);
    }
}
