// Stand-in for Minecraft's CommonInputs: which keys count as "select this".
package net.minecraft.client.gui.navigation;

/** Key checks shared by the GUI (GLFW key codes). */
public final class CommonInputs {
    public static final int KEY_SPACE = 32;
    public static final int KEY_ENTER = 257;
    public static final int KEY_KP_ENTER = 335;

    private CommonInputs() {
    }

    /** Whether {@code key} selects the focused control: Enter, keypad Enter or Space. */
    public static boolean selected(int key) {
        return key == KEY_ENTER || key == KEY_SPACE || key == KEY_KP_ENTER;
    }
}
