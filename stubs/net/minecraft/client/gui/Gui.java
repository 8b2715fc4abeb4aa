// Stand-in for Minecraft's Gui: the client's in-game GUI, through which a screen is shown.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/** The client's GUI layer. */
public class Gui {
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Shows {@code screen} (null: none); see {@link Minecraft#setScreen}. */
    public void setScreen(@Nullable Screen screen) {
        minecraft.setScreen(screen);
    }
}
