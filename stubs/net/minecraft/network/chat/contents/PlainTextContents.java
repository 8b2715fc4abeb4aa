// Stand-in for Minecraft's PlainTextContents: the literal-text content behind Component.literal.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** Fixed text, shown as is. */
public record PlainTextContents(String text) implements ComponentContents {
}
