// Stand-in for Minecraft's ModelFeatureRenderer: only its CrumblingOverlay, the break overlay handed to extraction.
package net.minecraft.client.renderer.feature;

/** Holds the break-overlay type that block-entity extraction receives. */
public final class ModelFeatureRenderer {
    private ModelFeatureRenderer() {}

    /**
     * The crack overlay drawn over a block while it is being mined. The stand-in client mines
     * nothing, so extraction always receives null.
     */
    public static final class CrumblingOverlay {
        private CrumblingOverlay() {}
    }
}
