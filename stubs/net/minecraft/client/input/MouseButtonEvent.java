// Stand-in for Minecraft's MouseButtonEvent: one mouse button press or release at a GUI position.
package net.minecraft.client.input;

/** A mouse button event at GUI position (x, y): button 0 is left, 1 right; modifier bit 1 is Shift. */
public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    public static final int BUTTON_LEFT = 0;

    /** A left-button event with no modifiers. */
    public MouseButtonEvent(double x, double y) {
        this(x, y, BUTTON_LEFT, 0);
    }

    public boolean hasShiftDown() {
        return (modifiers & KeyEvent.MOD_SHIFT) != 0;
    }
}
