// Stand-in for Minecraft's NarrationElementOutput: where a widget says what it is, for narration.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Receives the sentences that narrate one element. */
@FunctionalInterface
public interface NarrationElementOutput {
    void add(Component text);
}
