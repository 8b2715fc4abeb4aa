// Stand-in for NeoForge's RenderFrameEvent: posted on the game bus around each rendered frame.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Listeners pick the phase: {@link Post} runs after the frame is drawn. */
public abstract class RenderFrameEvent extends Event {
    /** The end of one rendered frame. */
    public static class Post extends RenderFrameEvent {
    }
}
