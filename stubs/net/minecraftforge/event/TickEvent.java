// Stand-in for Forge's TickEvent: the ends of server and client ticks and of rendered frames.
package net.minecraftforge.event;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Tick events; only the ends of ticks are posted here. */
public final class TickEvent {
    private TickEvent() {
    }

    public static final class ServerTickEvent {
        private ServerTickEvent() {
        }

        /** The end of one server tick. */
        public record Post(MinecraftServer server) {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }

    public static final class ClientTickEvent {
        private ClientTickEvent() {
        }

        /** The end of one client tick. */
        public record Post(Minecraft minecraft) {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }

    public static final class RenderTickEvent {
        private RenderTickEvent() {
        }

        /** The end of one rendered frame. */
        public record Post() {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }
}
