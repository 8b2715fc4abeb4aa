// Stand-in for Minecraft's KeyEvent: one key press as the GUI receives it.
package net.minecraft.client.input;

import net.minecraft.client.gui.navigation.CommonInputs;

/** A key press: the GLFW key code, its scancode and the modifier bits (1 = Shift, 2 = Control). */
public record KeyEvent(int key, int scancode, int modifiers) {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_ENTER = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;
    public static final int MOD_SHIFT = 1;

    /** A press of {@code key} with the given modifiers and no scancode. */
    public KeyEvent(int key, int modifiers) {
        this(key, 0, modifiers);
    }

    public boolean isSelection() {
        return CommonInputs.selected(key);
    }

    public boolean isEscape() {
        return key == KEY_ESCAPE;
    }

    public boolean isCycleFocus() {
        return key == KEY_TAB;
    }

    public boolean isLeft() {
        return key == KEY_LEFT;
    }

    public boolean isRight() {
        return key == KEY_RIGHT;
    }

    public boolean hasShiftDown() {
        return (modifiers & MOD_SHIFT) != 0;
    }
}
