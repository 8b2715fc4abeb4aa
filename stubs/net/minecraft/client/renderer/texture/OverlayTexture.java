// Stand-in for Minecraft's OverlayTexture: the packed overlay coordinate a vertex carries.
package net.minecraft.client.renderer.texture;

/** Overlay coordinates tint geometry (e.g. a hurt flash); the stand-in client draws none. */
public final class OverlayTexture {
    /** The overlay coordinate meaning "no tint". */
    public static final int NO_OVERLAY = 0;

    private OverlayTexture() {}
}
