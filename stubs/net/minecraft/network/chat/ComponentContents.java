// Stand-in for Minecraft's ComponentContents: the type of a component's own content (literal or translatable).
package net.minecraft.network.chat;

/** What a component shows itself, before its style: see PlainTextContents and TranslatableContents. */
public interface ComponentContents {
}
