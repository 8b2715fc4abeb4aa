/*
 * Immutable key press record whose helpers classify the stored key code, either against fixed
 * constants or through the game's CommonInputs.selected, and test the lowest modifier bit.
 */
package za.co.weldedor.nerosecurity.client.compat;

import net.minecraft.client.gui.navigation.CommonInputs;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean isSelection() {
        return CommonInputs.selected(this.key);
    }

    public boolean isEscape() {
        return this.key == 256;
    }

    public boolean isCycleFocus() {
        return this.key == 258;
    }

    public boolean isLeft() {
        return this.key == 263;
    }

    public boolean isRight() {
        return this.key == 262;
    }

    public boolean hasShiftDown() {
        // Only the lowest bit is tested, so other modifier bits set alongside it never change the
        // result.
        return (this.modifiers & 1) != 0;
    }
}
