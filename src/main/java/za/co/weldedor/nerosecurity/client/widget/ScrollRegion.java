package za.co.weldedor.nerosecurity.client.widget;

/**
 * A scroll-wheel handler, independent of what it scrolls.
 */
public interface ScrollRegion {

    /**
     * Handle the wheel at ({@code mouseX}, {@code mouseY}).
     *
     * @return whether the event was consumed
     */
    boolean mouseScrolled(double mouseX, double mouseY, double amount);
}
