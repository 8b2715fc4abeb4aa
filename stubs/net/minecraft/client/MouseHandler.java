// Stand-in for Minecraft's MouseHandler: the state of the mouse buttons.
package net.minecraft.client;

/** Which mouse buttons are down; set as the host presses and releases them. */
public class MouseHandler {
    private boolean leftPressed;

    public boolean isLeftPressed() {
        return leftPressed;
    }

    /** Host: the left button went down (true) or up (false). */
    public void setLeftPressed(boolean pressed) {
        this.leftPressed = pressed;
    }
}
