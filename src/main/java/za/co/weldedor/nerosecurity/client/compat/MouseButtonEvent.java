/*
 * Mouse click record whose shift check asks Screen for the current keyboard state.
 */
package za.co.weldedor.nerosecurity.client.compat;

import net.minecraft.client.gui.screens.Screen;

public record MouseButtonEvent(double x, double y, int button) {
    public boolean hasShiftDown() {
        return Screen.hasShiftDown();
    }
}
