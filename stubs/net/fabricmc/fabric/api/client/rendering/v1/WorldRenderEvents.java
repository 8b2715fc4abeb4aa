// Stand-in for Fabric API's WorldRenderEvents: the end of each rendered frame.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

/**
 * The host fires END after it has drawn a frame. The argument (the frame's render context) is not
 * read by this mod; the host passes null.
 */
public final class WorldRenderEvents {
    public static final Event<End> END = new Event<>(listeners -> context -> {
        for (End listener : listeners) {
            listener.onEnd(context);
        }
    });

    private WorldRenderEvents() {
    }

    @FunctionalInterface
    public interface End {
        void onEnd(Object context);
    }
}
