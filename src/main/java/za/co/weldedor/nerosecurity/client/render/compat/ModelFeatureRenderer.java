/*
 * Holder whose nested CrumblingOverlay cannot be created outside this class, so renderLegacy
 * passes null for it.
 */
package za.co.weldedor.nerosecurity.client.render.compat;

public final class ModelFeatureRenderer {
    private ModelFeatureRenderer() {
    }

    public static final class CrumblingOverlay {
        private CrumblingOverlay() {
        }
    }
}
